/*
 * Holds shared string constants for configuration type codes, file URI pieces and a
 * shared-instance key. It also provides one helper that drains an InputStream into a String.
 */
package com.mellano.config.central;

import com.mellano.config.central.exceptions.DoxConfigException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * DoxConfigUtils provides shared constants and utility methods for the configuration API.
 */

public class DoxConfigUtils {

    private static final int STREAM_BUFF_SIZE = 4096;
    public static final String FILE_URI_SEPARATOR = "/";
    public static final String FILE_URI_PFX = "file://";
    public static final String COMMA = ",";

    public static final String SHARED_INSTANCE = "SHARED_INSTANCE";

    public static final String DATA_TYPE_STRING = "TXT";
    public static final String PROPERTIES_TYPE_STRING = "PRP";
    public static final String ASC_CONFIGURATION_TYPE_STRING = "ASC";

    /**
     * Read From InputStream to String.
     */
    public static String inputStreamToString(InputStream inStream) throws DoxConfigException{

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[STREAM_BUFF_SIZE];
        int n;
        try {
        // Reads in chunks of up to 4096 bytes until read returns -1, appending exactly n bytes
        // each time. The stream is left open, so the caller still owns it and must close it.
        while ((n = inStream.read(b)) != -1) {
            out.write(b, 0, n);
        }
        }catch (IOException ioe) {
            // An IOException is rethrown as DoxConfigException with the same message and the
            // original exception as its cause.
            throw new DoxConfigException(ioe.getMessage(),ioe);
        }
        // The bytes are decoded with the platform default charset.
        return out.toString();
    }
}
