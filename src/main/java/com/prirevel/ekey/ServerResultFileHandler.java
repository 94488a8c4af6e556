package com.prirevel.ekey;

import java.io.File;

public interface ServerResultFileHandler {
    /**
     * The file is null unless the download succeeded; the status is -1 when none was received.
     */
    void completion(int statusCode, File file); // define call back
}
