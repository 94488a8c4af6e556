package com.prirevel.ekey;

import android.content.Context;

public class ServerFirmwareUpgrade {
    /**
     * Firmware lookups go to FW_SERVICE_URL, so BASE_URL must be restored afterwards for the other
     * APIs.
     */
    public static void  lookupFwBySerialNumber(Context context, String serial, final ServerResultHandler completion) {
        String url = String.format("%s/Firmware/v1/by-serial-number/%s/latest", RestApiClient.FW_SERVICE_URL, serial);
        EkeyUtils.d("url: ", url);

        // Overwrites the shared BASE_URL until the callback resets it to the persisted host.
        RestApiClient client = new RestApiClient(RestApiClient.FW_SERVICE_URL);
        client.get(url, null, (result, response) -> {
            // result is the response code, response is the json string
            //restore API host url for the other apis
            RestApiClient.BASE_URL = RestApiClient.GetHost(context);

            completion.completion(result, response);
        });
    }

    public static void downloadFirmware(Context context, String url, ServerResultFileHandler completion){
        // The URL is used as is when it contains "https", so the host given here only matters for
        // relative URLs.
        RestApiClient client = new RestApiClient(RestApiClient.GetHost(context));
        client.get(context, url, null, (result, file) -> {
            // result is the response code, file is the firmware file!
            //restore API host url for the other apis
            RestApiClient.BASE_URL = RestApiClient.GetHost(context);
            completion.completion(result, file);
        });
    }
}
