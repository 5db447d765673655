package com.quanetix.android.utility;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Unpacks the compressed texts of Palm-style records: each text is one zlib stream of UTF-8,
 * starting at a given offset and ending where the stream ends, so several texts can follow one
 * another in one record.
 */
public class DeCompressor {

    public static final String ERROR_PREFIX = "$Error$";

    public enum DecompressResult {
        SUCCESS, NOT_ENOUGH_PIPES, BAD_DATA
    }

    private DecompressResult error = DecompressResult.SUCCESS;

    /**
     * Returns a new instance each time, so the error state belongs to that instance alone.
     */
    public static DeCompressor getDecompressor(Context context, byte[] data, int offset, boolean header) {
        return new DeCompressor();
    }

    public DecompressResult getError() {
        return error;
    }

    // the text whose stream starts at offset; "$Error$..." when the bytes are not a stream
    public String decompress(Context context, byte[] data, int offset, int kind) {
        Inflater inflater = new Inflater();
        try {
            // Expects a zlib header. Input runs to the end of data, and inflation stops at the
            // stream's end, so any following texts are left alone.
            inflater.setInput(data, offset, data.length - offset);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                // With no output and more input or a dictionary needed, the loop could never
                // finish, so this is treated as bad data.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                    throw new DataFormatException("truncated");
                out.write(buf, 0, n);
            }
            // Reset on every call, so getError reflects only the last call.
            error = DecompressResult.SUCCESS;
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (DataFormatException | RuntimeException e) {
            error = DecompressResult.BAD_DATA;
            // A RuntimeException, such as an offset past the array, also lands here. A null
            // message gives "$Error$null".
            return ERROR_PREFIX + e.getMessage();
        } finally {
            // Frees the inflater's native memory on every path.
            inflater.end();
        }
    }

    // characters outside ASCII become HTML character references
    public String convertSpecial(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Works per char, not per code point: "é" becomes "&#233;", and a surrogate pair
            // becomes two references.
            if (c < 128)
                sb.append(c);
            else
                sb.append("&#").append((int) c).append(';');
        }
        return sb.toString();
    }
}
