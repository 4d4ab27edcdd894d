/*
 * Drains an InputStream fully into a byte array and always closes the stream. Failures come out as
 * XGException with NETWORK_EXCEPTION, so callers handle file reads and network reads the same way.
 */
package com.peldevo.mobile.util;

import com.peldevo.mobile.XGException;
import com.peldevo.mobile.XGExceptionType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a whole stream into memory.
 */
public class StreamTool {

    /**
     * Reads to the end and closes the stream. A null stream or a read error throws XGException.
     */
    public static byte[] readInputStream(InputStream in) throws XGException {
        if (in == null) {
            throw new XGException(XGExceptionType.NETWORK_EXCEPTION, new IOException("null stream"));
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 4096-byte chunks. A read may return fewer bytes, so only len bytes are
            // copied each time.
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new XGException(XGExceptionType.NETWORK_EXCEPTION, e);
        } finally {
            try {
                // Close errors are ignored, because by now the data has been read or the read
                // error is already on its way out.
                in.close();
            } catch (IOException e) {
            }
        }
    }
}
