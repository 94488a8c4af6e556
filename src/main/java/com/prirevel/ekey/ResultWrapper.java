package com.prirevel.ekey;

import java.io.File;

// carries the result of the background call to onPostExecute
class ResultWrapper {
    File fileResult;
    /**
     * Stays -1 when no status was read.
     */
    int code=-1; // -1 when no response code was received
    String result=null;
}
