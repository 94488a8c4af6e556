package com.prirevel.ekey;

public  interface ServerResultHandler {
    /**
     * Data is never null; it is empty when the call failed.
     */
    void completion(int statusCode, String data); // define call back
}
