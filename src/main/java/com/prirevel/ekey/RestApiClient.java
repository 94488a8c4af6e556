/*
 * An AsyncTask that runs one HTTPS request in the background and delivers the status and body, or
 * a downloaded file, on the UI thread. Each verb method stores a callback, builds default JSON
 * headers with prepareHeaders, wraps everything in RequestArgs and calls execute. doInBackground
 * hands that to ServerCall, whose ResultWrapper onPostExecute routes to the file or string
 * callback. Relative URIs resolve against the static BASE_URL, which every constructor overwrites,
 * and GetHost and setHost keep the chosen host in private shared preferences. As with any
 * AsyncTask, an instance runs only once.
 */
package com.prirevel.ekey;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class RestApiClient extends AsyncTask<RequestArgs, Void, ResultWrapper> {

    /**
     * API_URL is the host GetHost falls back to when none is stored.
     */
    static final String API_URL = "https://api.smartlock.example";
    static final String DEV_API_URL = "https://dev.api.smartlock.example";
    static String FW_SERVICE_URL = "https://firmware-upgrade.lockfirmware.example"; // production
    static String FW_SERVICE_URL_STAGING = "https://firmware-upgrade-staging.lockfirmware.example"; // staging

    /**
     * Preference key under which setHost stores the chosen host, inside the KEY preference file.
     */
    static final String PERSISTED_HOST = "ekey.pelratro.persisted_host";
    static final String QUOTES_EKEY_URL = "https://api.smartlock.example";

    /**
     * Shared by every instance and overwritten by each constructor, so the last client built
     * decides where relative URIs resolve; ServerCall reads it on the background thread when the
     * request runs.
     */
    static String BASE_URL;

    private final static String POST = "POST";
    private final static String PUT = "PUT";
    private final static String DELETE = "DELETE";
    private final static String GET = "GET";
    private final static String PATCH = "PATCH";

    /**
     * Each verb method sets one of these two; onPostExecute takes the file branch whenever
     * fileCompletion is non-null.
     */
    private RestCompletion completion;
    private ServerResultFileHandler fileCompletion;

    // Constants
    private static final String KEY = "com.welviro.ekey.ApiV3.ServerV3Async.SHARED_PREFERENCE_ID";

    /**
     * Reads the persisted host, falling back to API_URL when setHost never stored one or cleared
     * it; a null context yields null.
     */
    public static String GetHost(Context context) {
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences(KEY,
                    Context.MODE_PRIVATE);
            //get host from shared preferences, or the default one
            return preferences.getString(PERSISTED_HOST, API_URL);
        }
        return null;
    }

    /**
     * A null host removes the stored entry so GetHost falls back to API_URL; apply writes to disk
     * asynchronously, but later reads in the same process see the change at once.
     */
    public static void setHost(Context context, String host) {
        if (host == null) { // no host to set, clear all
            context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit().remove(PERSISTED_HOST).apply();
        } else {
            context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit().putString(PERSISTED_HOST, host).apply();
        }
    }

    /**
     * Sets the static BASE_URL rather than an instance field, so it changes resolution for every
     * client whose request has not yet started.
     */
    RestApiClient(String host) {
        RestApiClient.BASE_URL = host;
    }

    /**
     * Each verb method stores its callback before execute, since onPostExecute reads the field;
     * execute may be called only once per instance, so each request needs a new RestApiClient.
     */
    void post(String uri, String authorizationBase64,
              HashMap<String, String> params, RestCompletion completion) {
        this.completion = completion;
        HashMap<String, String> headers = prepareHeaders(authorizationBase64);

        RequestArgs args = new RequestArgs(uri, POST, headers, params);
        execute(args);
    }

    void put(String uri, String authorizationBase64,
             HashMap<String, String> params, RestCompletion completion) {
        this.completion = completion;
        HashMap<String, String> headers = prepareHeaders(authorizationBase64);
        RequestArgs args = new RequestArgs(uri, PUT, headers, params);
        execute(args);
    }

    // this one is for the file download requests via get
    void get(Context context, String uri, String authorizationBase64, ServerResultFileHandler completion) {
        // Setting fileCompletion sends the result down onPostExecute's file branch, and the
        // context lets ServerCall write a .zip into the app's files directory.
        this.fileCompletion = completion;
        HashMap<String, String> headers = prepareHeaders(authorizationBase64);
        RequestArgs args = new RequestArgs(context, uri, GET, headers, new HashMap<String, String>());
        execute(args);
    }

    void get(String uri, String authorizationBase64, RestCompletion completion) {
        this.completion = completion;
        HashMap<String, String> headers = prepareHeaders(authorizationBase64);
        RequestArgs args = new RequestArgs(uri, GET, headers, new HashMap<String, String>());

        execute(args);
    }

    void delete(String uri, String authorizationBase64,
                HashMap<String, String> params, RestCompletion completion) {
        this.completion = completion;
        HashMap<String, String> headers = prepareHeaders(authorizationBase64);
        RequestArgs args = new RequestArgs(uri, DELETE, headers, params);
        execute(args);
    }

    void patch(String uri, String authorizationBase64,
               HashMap<String, String> params, RestCompletion completion) {
        this.completion = completion;
        HashMap<String, String> headers = prepareHeaders(authorizationBase64);
        RequestArgs args = new RequestArgs(uri, PATCH, headers, params);
        execute(args);
    }


    /**
     * Every request announces a JSON body and accepts gzip, which ServerCall undoes; the
     * authorization value is sent exactly as given, and a null one leaves the header out.
     */
    private HashMap<String, String> prepareHeaders(String authorizationBase64) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Cache-Control", "no-cache");
        headers.put("Accept-Charset", "utf-8");
        headers.put("Accept-Encoding", "gzip, deflate");
        headers.put("Accept", "application/json");
        if (authorizationBase64 != null) {
            headers.put("Authorization", authorizationBase64);
        }
        return headers;
    }

    @Override
    protected void onPostExecute(ResultWrapper response) { // in the UI thread
        if (response != null) {
            if (this.fileCompletion != null) { // file result handling, e.g. firmware download
                if (response.fileResult != null) {
                    this.fileCompletion.completion(response.code, response.fileResult);
                } else {
                    // A missing file with a code of 0 or below reports -1; for example an
                    // IOException leaves code at -1, so the handler gets -1 and null.
                    this.fileCompletion.completion((response.code > 0) ? response.code : -1, null);
                }
                // Callbacks are cleared after one delivery.
                this.fileCompletion = null;
            } else { // string result handling
                if (response.result != null) {
                    completion.completion(response.code, response.result);
                } else {
                    // A missing body is passed as an empty string, never null.
                    completion.completion((response.code > 0) ? response.code : -1, "");
                }

                this.completion = null;
            }
        }
    }

    @Override
    // in the background thread
    protected ResultWrapper doInBackground(RequestArgs... args) {
        // Only the first RequestArgs is used; the verb methods always pass exactly one.
        return ServerCall(args[0]);
    }

    /**
     * Static and free of instance state, it performs the whole request synchronously and never
     * returns null; the status goes into code, which stays -1 when none was received.
     */
    static ResultWrapper ServerCall(RequestArgs args) {
        String result;
        HttpsURLConnection connection;
        int responseCode;

        ResultWrapper serverCallResult = new ResultWrapper();

        try {
            EkeyUtils.d("args.uri ", args.uri);
            URL url;
            // Any URI containing "https" anywhere counts as absolute; e.g.
            // "/harmony/v2/locks/42/url" becomes BASE_URL plus that path, while a string built
            // from FW_SERVICE_URL is used as is.
            if (!args.uri.contains("https")) { // we append host
                url = new URL(RestApiClient.BASE_URL + args.uri);
            } else { // we have all
                url = new URL(args.uri);
            }

            // The cast fails for a plain http URL, and the outer catch then returns code -1.
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod(args.method);

            connection.setDoInput(true);
            EkeyUtils.d("protocol: ", url.getProtocol(), ", method: ", args.method, ", host: ", url.getHost(), ", path: ", url.getPath());
            // Populate request headers from headers list
            for (String header : args.headers.keySet()) {
                // keep the authorization token out of the log
                EkeyUtils.d("header: ", header, " -> ",
                        "Authorization".equals(header) ? "***" : args.headers.get(header));
                connection.setRequestProperty(header, args.headers.get(header));
            }
            // Populate request params from params list
            JSONObject requestParams = new JSONObject();
            for (String key : args.params.keySet()) {
                try {
                    // Null values are left out of the JSON body rather than sent as null.
                    if (args.params.get(key) != null) {
                        EkeyUtils.d("params: ", key, " -> ", args.params.get(key));
                        requestParams.put(key, args.params.get(key));
                    } else {
                        EkeyUtils.d("post param value for '", key, "' is empty");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // With no usable params the body is empty, so a POST without params sends zero bytes.
            String jsonPayload = "";
            if (requestParams.length() > 0) {
                jsonPayload = requestParams.toString();
            }
            connection.setChunkedStreamingMode(1);
            // The connect phase and each read share the same timeout.
            connection.setConnectTimeout(5 * 1000);
            connection.setReadTimeout(5 * 1000);

            try {
                if (!GET.equals(args.method) && !DELETE.equals(args.method)) {
                    // no request body on get and delete; the JDK's connection (unlike Android's)
                    // gives an output stream only when asked for output
                    connection.setDoOutput(true);
                    BufferedOutputStream out = new BufferedOutputStream(connection.getOutputStream());

                    // getBytes uses the platform default charset, which is UTF-8 on Android.
                    out.write(jsonPayload.getBytes());
                    out.flush();
                    out.close();
                }
                connection.connect();
                responseCode = connection.getResponseCode();
                EkeyUtils.d("uri: ", url.toString(), ", code: ", responseCode);

                // a successful .zip request is a firmware download, saved to a file
                if ((url.getPath().endsWith(".zip")) && responseCode <= 299)
                {
                    // The name is the last path segment, e.g. "/files/firmware.zip" is saved as
                    // "firmware.zip" in the files directory.
                    String filename = RestApiClient.removeSlashesAndGetFileName(url);
                    // args.context is set only by the context overload of get; a .zip URI sent
                    // through any other verb fails here and ends in the general catch below.
                    File tmpFile = new File(args.context.getFilesDir().getPath(), filename);
                    tmpFile.deleteOnExit();
                    // Any earlier download with the same name is deleted before the new one is
                    // written, and deleteOnExit also marks the file for removal when the VM exits.
                    tmpFile.delete();
                    if (!tmpFile.exists()) {
                        tmpFile.createNewFile();
                    }

                    InputStream input = new BufferedInputStream(connection.getInputStream());
                    OutputStream output = new FileOutputStream(tmpFile);

                    // Copies in 1024-byte blocks and writes only count bytes, so the short final
                    // block is not padded.
                    byte[] data = new byte[1024];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }

                    output.flush();
                    output.close();
                    input.close();
                    // File results carry no result string, which is why onPostExecute checks
                    // fileResult first.
                    serverCallResult.fileResult = tmpFile;
                    serverCallResult.code = responseCode;
                    return serverCallResult; // the file then, and the status
                }

                BufferedReader responseReader;
                // Error statuses are read from getErrorStream, since getInputStream throws for
                // them.
                if (responseCode > 299) {
                    // Read the error from the response body.
                    if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                        responseReader = new BufferedReader(
                                new InputStreamReader(new GZIPInputStream(connection.getErrorStream())
                                ));
                    } else {
                        responseReader = new BufferedReader(
                                new InputStreamReader(connection.getErrorStream())
                        );
                    }
                } else {
                    // Decompress only when the server reports gzip encoding.
                    if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                        responseReader = new BufferedReader(
                                new InputStreamReader(new GZIPInputStream(connection.getInputStream())
                                ));
                    } else {
                        responseReader = new BufferedReader(
                                new InputStreamReader(connection.getInputStream())
                        );
                    }

                }
                result = "";
                String line;
                // readLine drops line breaks, so a multi-line body is joined into one string with
                // no separators.
                while ((line = responseReader.readLine()) != null) {
                    result += line;
                }
                responseReader.close();

                if (responseCode > 299) {
                    EkeyUtils.e("Bad times, code: ", responseCode, ", result: ", result);
                } else {
                    {
                        EkeyUtils.d("Good times, code: ", responseCode, ", result: ", result);
                    }
                }
                serverCallResult.result = result;
                serverCallResult.code = responseCode;
                return serverCallResult;
            } catch (FileNotFoundException e) {
                // The status is still taken from the connection; if reading it throws again, that
                // escapes to the outer catch and the code becomes -1.
                e.printStackTrace();
                int code = connection.getResponseCode();
                serverCallResult.code = code;
                return serverCallResult;
            } catch (UnknownHostException e) {
                e.printStackTrace();
                int code = connection.getResponseCode();
                serverCallResult.code = code;
                return serverCallResult;
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                EkeyUtils.e("time out exception");
                // 1001 is the status DLServerResponse maps to TIME_OUT; it covers both connect and
                // read timeouts.
                serverCallResult.code = 1001;

                return serverCallResult;

            } catch (IOException e) {
                e.printStackTrace();
                return serverCallResult; // code stays -1
            } catch (Exception e) {
                e.printStackTrace();
                int code = connection.getResponseCode();
                serverCallResult.code = code;
                return serverCallResult;
            }
        } catch (Exception e) {
            // Reached when building the URL or opening the connection fails, or when an inner
            // catch throws again; the code is reported as -1.
            e.printStackTrace();
            serverCallResult.code = -1;
            return serverCallResult;
        }
    }


    /**
     * getFile includes any query, so "/files/firmware.zip?x=1" yields "firmware.zip?x=1", and a
     * path ending in '/' yields an empty name.
     */
    private static String removeSlashesAndGetFileName(URL url) {
        return url.getFile().substring(url.getFile().lastIndexOf('/') + 1);
    }

    /**
     * Receives the HTTP status, 1001 on timeout or -1 when none arrived, plus the body, which is
     * empty when there was none.
     */
    interface RestCompletion {
        void completion(int response, String message);
    }
}
