/*
 * Provides static helpers for byte buffers and HTTP transfers. The buffer helpers pack and unpack
 * big-endian integers and copy strings one byte per char. The download methods share a common
 * pattern: a non-200 reply gets one immediate reconnect, and exceptions are retried up to
 * NUM_TRIES times. readBinaryUrlToFile and downloadFile stream into a FileOutputStream,
 * readBinaryUrl fills a caller's array, and readUrl returns text. getWebDataInThread runs its
 * fetch on a new thread and reports each try to a Handler, and readPost sends a UTF-8 body with
 * POST.
 */
package com.quanetix.android.utility;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quanetix.android.sync.SyncStatus;
import com.quanetix.android.sync.UpdateStatus;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

// HTTP helpers and byte buffer conversions

public class PalmHelper {
    public static int failCtr = 0;

    /**
     * Shared limit on exception-driven attempts for every download method below.
     */
    public static final int NUM_TRIES = 3;
    public static final int MAX_WEBPAGE_SIZE = 10000;

    private static final String TAG = "UB_PalmHelper";

    /**
     * Joins four bytes big-endian after masking each to 0..255, so bytes 0x01, 0x02, 0x03, 0x04
     * give 0x01020304.
     */
    public static final int getInt(byte b1, byte b2, byte b3, byte b4) {
        int low1 = b1 & 0xff;
        int low2 = b2 & 0xff;
        int low3 = b3 & 0xff;
        int low4 = b4 & 0xff;

        return ((((((low1 << 8) | low2) << 8) | low3) << 8) | low4);
    }

    /**
     * Uses the low byte of each char in reverse order, so chars with codes 1, 2, 3, 4 give
     * 0x04030201. Strings longer than four chars return -1.
     */
    public static final int getInt(String src) {
        if (src.length() > 4)
            return -1;
        return getInt((byte)src.charAt(3), (byte)src.charAt(2),
                (byte)src.charAt(1), (byte)src.charAt(0));
    }

    /**
     * Joins two unsigned bytes big-endian, giving 0..65535; for example, 0x12, 0x34 gives 0x1234.
     */
    public static final int getShort(byte b1, byte b2) {
        return ((b1 & 0xff) << 8) | (b2 & 0xff);
    }

    /**
     * Reads b[index] through b[index + 3] as a big-endian int; all four positions must be inside
     * the array.
     */
    public static final int syncHHToHostDWord(byte[] b, int index) {
        return getInt(b[index], b[index + 1], b[index + 2], b[index + 3]);
    }

    /**
     * Inverse of syncHHToHostDWord: 0x01020304 stores 1, 2, 3, 4 from b[index] up.
     */
    public static final void syncHostToHHDWord(byte[] b, int index, int dw) {
        // break out as components
        b[index + 3] = (byte)(dw & 255);
        b[index + 2] = (byte)((dw >> 8) & 255);
        b[index + 1] = (byte)((dw >> 16) & 255);
        b[index] = (byte)((dw >> 24) & 255);
    }

    /**
     * Copies bytes as chars from index until the first zero byte or the array end; the zero byte
     * is not included.
     */
    public static String getString(byte[] aBuffer, int index) {
        StringBuffer sb = new StringBuffer(aBuffer.length - index);
        while ((index < aBuffer.length) && (aBuffer[index] != 0)) {
            sb.append((char)aBuffer[index]);
            index++;
        }
        return sb.toString();
    }

    /**
     * Copies up to maxLen bytes without stopping at zeros, and fewer if the array ends first.
     */
    public static String getString(byte[] aBuffer, int index, int maxLen) {
        StringBuffer sb = new StringBuffer(maxLen);
        int i = index;
        while ((i < aBuffer.length) && (i - index < maxLen)) {
            sb.append((char)aBuffer[i++]);
        }
        return sb.toString();
    }

    /**
     * Same as the four-argument form with a zero-byte terminator.
     */
    static int putString(String s, byte[] buf, int offset) {
        return putString(s, buf, offset, (byte)0);
    }

    // returns updated offset
    public static int putString(String s, byte[] buf, int offset, byte terminator) {
        // Stores only the low byte of each char. There is no bounds check for the characters
        // themselves, so buf must have room for s.
        for (int i = 0; i < s.length(); i++)
            buf[offset++] = (byte)s.charAt(i);
        // add terminator that's passed in
        if (offset < buf.length)
            buf[offset++] = terminator;
        // Example: "ab" at offset 0 in a 4-byte buf fills 0 and 1, puts the terminator at 2 and
        // returns 3. In a 2-byte buf the terminator is dropped and 2 is returned.
        return offset;
    }

    // always reads with the length prefix, statusLabel and addPrefixData are not used
    public static boolean readBinaryUrlToFile(FileOutputStream fos,
                                              String urlString, UpdateStatus status,
                                              String statusLabel, boolean addPrefixData) {
        // Delegates with statusLabel -1 and the length prefix always on.
        return readBinaryUrlToFile(fos, urlString, status, -1,
                true);
    }

    // with addPrefixData the stream starts with the file length followed by a '|'
    public static boolean readBinaryUrlToFile(FileOutputStream fos,
                                              String urlString, UpdateStatus status,
                                              int statusLabel, boolean addPrefixData) {
        long cumBytes = 0;
        long fileLen = 1;
        final int FILE_BUFSIZ = 10000;
        int tries = 0;
        // Only SocketException retries, up to NUM_TRIES; each retry restarts the download from
        // byte zero after discarding the bytes already written to fos by the failed try.
        long fosStart = -1;
        // Leaves the loop through break after the stream ends; every failure path returns false
        // from inside it.
        while (true) {
            try {
                if (fosStart < 0)
                    fosStart = fos.getChannel().position();
                else
                    fos.getChannel().truncate(fosStart);
                // Reset per try so the count covers only the current attempt.
                cumBytes = 0;
                byte[] bytes = new byte[FILE_BUFSIZ];
                URL url = new URL(urlString);
                HttpsURLConnection urlc = (HttpsURLConnection)url.openConnection();

                // A 2-second connect timeout is set on the first connection only; the reconnect
                // below uses the default.
                urlc.setConnectTimeout(2000);

                // A non-200 reply gets exactly one reconnect. A second non-200 reply returns false
                // at once and does not count as a try.
                int dwRet = urlc.getResponseCode();
                if (dwRet != HttpURLConnection.HTTP_OK) {
                    urlc = (HttpsURLConnection)url.openConnection();
                    dwRet = urlc.getResponseCode();
                    if (dwRet != HttpURLConnection.HTTP_OK) {
                        Log.i("ub", "dwret:" + dwRet);
                        return false;
                    }
                }
                InputStream is = urlc.getInputStream();
                int nBytesRead;
                int startPos = 0;

                // get content length
                if (addPrefixData) {
                    int totalBytes = 0;

                    // get length of file, string up to pipe
                    nBytesRead = is.read(bytes, startPos, 20);
                    // get string up to '|', ending with 20 bytes, that's it
                    int i;
                    boolean foundPipe = false;
                    String counterString = "";
                    // Example: a stream starting "1234|" stops at i = 4 with counterString "1234".
                    for (i = 0; i <= 20; i++) {
                        if (bytes[i] == '|') {
                            foundPipe = true;
                            break;
                        }
                        counterString += (char)bytes[i];
                    }
                    if (foundPipe) {
                        // Digits that fail to parse throw NumberFormatException, which the general
                        // catch turns into false.
                        fileLen = Integer.parseInt(counterString);
                        i++;    // jump past pipe
                        // Continuing the example: i becomes 5, so a 20-byte read leaves 15 payload
                        // bytes, which are counted and written here.
                        totalBytes = nBytesRead - i;
                        cumBytes += totalBytes;
                        startPos = i;
                        // write the data that followed the pipe in the first read
                        fos.write(bytes, startPos, totalBytes);
                    }
                    else {
                        Log.i("sync", "readBinaryUrlToFile, no pipe");
                        Log.i("ub", "readBinaryUrlToFile, no pipe");
                        return false;
                    }
                }
                else {
                    // Is -1 when the server sends no length; progress is then skipped, and the
                    // final check passes because cumBytes + 10 >= -1.
                    fileLen = urlc.getContentLength();
                }

                long lastProgCt = -1;
                while ((nBytesRead = is.read(bytes, 0, FILE_BUFSIZ)) != -1) {
                    cumBytes += nBytesRead;
                    fos.write(bytes, 0, nBytesRead);

                    // only update the progress every 5 percent
                    if (status != null && fileLen > 0) {
                        // Example: fileLen 1000 and cumBytes 50 give 5, which meets lastProgCt + 5
                        // = 4, so 5 percent is reported and becomes the new mark.
                        long progCt = (cumBytes * 100) / fileLen;
                        if (progCt >= lastProgCt + 5) {
                            // don't show if it's completed
                            if (progCt < 100)
                                status.setProg(statusLabel, (int) progCt);
                            lastProgCt = progCt;
                        }
                    }
                }
                // Leaves the retry loop only after the stream reaches its end.
                break;
            } catch (SocketException sockex) {
                Log.e("ub", "socket exception: " + sockex);
                tries++;
                if (tries >= NUM_TRIES) {
                    // After all retries fail the download is reported as failed.
                    return false;
                }
            } catch (Exception ex) {
                // Any other failure, such as a bad URL, a failed cast or a bad length prefix, is
                // not retried.
                Log.e("ub", "readBinaryUrlToFile, urlstring: " + urlString + ", e: " + ex);
                return false;
            }
        }

        // allows a shortfall of less than 10 bytes
        if (cumBytes + 10 >= fileLen)
            return true;

        // or of less than a tenth of the length
        if (cumBytes + (fileLen / 10) > fileLen)
            return true;

        // Example with fileLen 1000: 990 bytes pass the first check, 901 pass the second, and 900
        // fails both.
        return false;
    }

    // returns the number of bytes read into buf
    public static int readBinaryUrl(String urlString, byte[] buf, int pos, int nBytesMax,
                                    SyncStatus status) {
        int tries = 0;
        // Keeps the starting offset so each try resets pos and the result counts only bytes from
        // the final try.
        int prevPos = pos;
        while (true) {
            try {
                pos = prevPos;
                URL url = new URL(urlString);
                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                InputStream is = null;
                try {
                    int dwRet = urlc.getResponseCode();
                    // A non-200 reply gets one reconnect; a second non-200 reply returns 0 without
                    // a retry or an error report.
                    if (dwRet != HttpURLConnection.HTTP_OK) {
                        // retry
                        urlc = (HttpURLConnection) url.openConnection();
                        dwRet = urlc.getResponseCode();
                        if (dwRet == HttpURLConnection.HTTP_OK) {
                        } else {
                            // put it in the log
                            Log.i("ub", "dwRet: " + dwRet + " " + urlString);
                            return 0;
                        }
                    }
                    is = urlc.getInputStream();
                    // Reading ends at end of stream or when buf is full, because a zero-length
                    // read returns 0 and stops the loop.
                    int nBytesRead = is.read(buf, pos, buf.length - pos);
                    while (nBytesRead > 0) {
                        pos += nBytesRead;
                        nBytesRead = is.read(buf, pos, buf.length - pos);
                    }
                    is.close();
                    urlc.disconnect();
                } catch (MalformedURLException ex) {
                    Log.i("ub", "PalmHelper.readBinaryUrl() 1: " + ex.getMessage());
                    if (is != null)
                        is.close();
                    status.reportError("PalmHelper.readBinaryUrl(), " + urlString + ", me: " + ex, true);
                    return 0;
                }
                // A retry after a partial read restarts at the original pos, replacing the earlier
                // bytes.
                break;
            } catch (Exception ex) {
                tries++;
                if (tries >= NUM_TRIES) {
                    Log.e("ub", "" + ex);
                    Log.i("ub", "PalmHelper.readBinaryUrl() 2: " + ex.getMessage());
                    ex.printStackTrace();
                    status.reportError("PalmHelper.readBinaryUrl(), " + urlString + ", e: " + ex, true);
                    return 0;
                }
                Log.i("ub", "readBinaryUrl try: " + tries);
            }
        }
        // Number of bytes placed in buf starting at the caller's pos.
        return pos - prevPos;
    }

    // returns true when the download completes
    public static boolean downloadFile(FileOutputStream fos, String urlString) {
        // Any exception is retried up to NUM_TRIES times, while a repeated non-200 reply fails at
        // once.
        int tries = 0;
        long fosStart = -1;
        while (true) {
            try {
                // Records the stream position on the first try and truncates back to it on
                // retries, so bytes from a failed try are dropped.
                if (fosStart < 0)
                    fosStart = fos.getChannel().position();
                else
                    fos.getChannel().truncate(fosStart);
                final int FILE_BUFSIZ = 10000;
                byte[] bytes = new byte[FILE_BUFSIZ];
                URL url = new URL(urlString);
                HttpURLConnection urlc = (HttpURLConnection)url.openConnection();
                int dwRet = urlc.getResponseCode();
                if (dwRet != HttpURLConnection.HTTP_OK) {
                    urlc = (HttpURLConnection)url.openConnection();
                    dwRet = urlc.getResponseCode();
                    if (dwRet != HttpURLConnection.HTTP_OK)
                        return false;
                }
                InputStream is = urlc.getInputStream();
                int nBytesRead = 0;
                // No length is checked, so reaching end of stream always counts as success.
                while ((nBytesRead = is.read(bytes, 0, FILE_BUFSIZ)) != -1) {
                    fos.write(bytes, 0, nBytesRead);
                }
                return true;
            } catch (Exception ex) {
                tries++;
                if (tries >= NUM_TRIES) {
                    Log.e("ub", "exception: " + ex);
                    return false;
                }
                Log.i("ub", "downloadFile try: " + tries);
            }
        }
    }

    // returns the page text, or an empty string on failure
    public static String readUrl(SyncStatus status, String urlString) {
        // status may be null here; errors are then only lost, not reported.
        int tries = 0;
        StringBuffer sb = new StringBuffer();
        while (true) {
            try {
                // Clears text kept from a failed earlier try before the next attempt.
                sb.setLength(0);
                URL url = new URL(urlString);
                try {
                    HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                    urlc.setUseCaches(false);
                    int dwRet = urlc.getResponseCode();
                    // One reconnect on a non-200 reply; a second failure returns "" without
                    // reporting an error.
                    if (dwRet != HttpURLConnection.HTTP_OK) {
                        urlc = (HttpURLConnection) url.openConnection();
                        dwRet = urlc.getResponseCode();
                        if (dwRet != HttpURLConnection.HTTP_OK)
                            return "";
                    }
                    // Decodes with the platform default charset and rebuilds the text with '\n'
                    // after every line, including the last.
                    LineNumberReader dis = new LineNumberReader(new InputStreamReader(urlc.getInputStream()));
                    String line = dis.readLine();
                    while (line != null) {
                        sb.append(line);
                        sb.append('\n');
                        line = dis.readLine();
                    }
                    dis.close();
                } catch (MalformedURLException ex) {
                    if (status != null)
                        status.reportError(ex.toString(), true);
                    return "";
                }
                break;
            } catch (Exception ex) {
                // Exceptions are retried up to NUM_TRIES, and the last one is reported through
                // status when it is present.
                tries++;
                if (tries >= NUM_TRIES) {
                    if (status != null)
                        status.reportError(ex.toString(), true);
                    return "";
                }
                // put it in the log as well!
                Log.i("ub", "readUrl try: " + tries);
            }
        }
        return sb.toString();
    }

    public static void getWebDataInThread(String url, final Handler postThreadHandler) {
        // Makes a single attempt.
        getWebDataInThread(url, postThreadHandler, 1);
    }

    // sends a message after each try, with a null obj when the try failed
    public static void getWebDataInThread(
            final String url, final Handler postThreadHandler, int maxNumTries) {
        // A value of 1 or less still gives one attempt because the do-while body runs before the
        // count is checked.
        final int MAX_NUM_TRIES = maxNumTries;
        // The network work runs on a new thread; results reach the caller only through
        // postThreadHandler's looper.
        new Thread(new Runnable() {
            public void run() {
                Log.i(TAG, "getWebDataInThread, url: " + url);
                String dataFromWeb = null;
                HttpURLConnection connection = null;
                boolean bDone;
                int ctr = 0;
                do {
                    bDone = true;
                    try {
                        connection = (HttpURLConnection) new URL(url).openConnection();
                        connection.setUseCaches(false);

                        InputStream in = new BufferedInputStream(connection.getInputStream());
                        StringBuilder sb = new StringBuilder();
                        byte[] contents = new byte[2048];
                        int bytesRead;
                        do {
                            bytesRead = in.read(contents, 0, contents.length);
                            if (bytesRead > 0) {
                                // Each chunk is decoded on its own with the platform default
                                // charset.
                                String s = new String(contents, 0, bytesRead);
                                sb.append(s);
                            }
                        } while (bytesRead > 0);
                        dataFromWeb = sb.toString();

                    } catch (MalformedURLException ue) {
                        bDone = false;
                        Log.e(TAG, "getWebDataInThread: " + ue.toString());
                    } catch (IOException e) {
                        bDone = false;
                        Log.e(TAG, "getWebDataInThread: " + e.toString());
                    } finally {
                        ctr++;
                        Message msg = new Message();
                        // A message is sent after every try, successful or not, so a caller with
                        // three tries can receive up to three messages.
                        msg.obj = bDone ? dataFromWeb : null;
                        postThreadHandler.sendMessage(msg);
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                    // Waits one second only when another try will follow.
                    if (!bDone && ctr < MAX_NUM_TRIES) {
                        try {
                            Thread.sleep(1000); // wait before the next try
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } while (!bDone && ctr < MAX_NUM_TRIES);
                // Logs at most the first 50 characters of the result.
                Log.i(TAG, "getWebDataInThread, dataFromWeb: " +
                        (dataFromWeb == null ? "null" : dataFromWeb.substring(0, Math.min(50, dataFromWeb.length()))));
            }
        }).start();
    }

    /**
     * Uses 15-second connect and read timeouts and writes the body as UTF-8. Returns the response
     * lines joined without separators, or "" on a non-200 reply or any exception.
     */
    public static String readPost(String str_url, String jsonBody) {
        String serverResponse = "";
        try {
            URL url = new URL(str_url);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            OutputStream outputStream = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(outputStream, "UTF-8"));
            writer.write(jsonBody);
            writer.flush();
            writer.close();
            outputStream.close();
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    serverResponse += line;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serverResponse;
    }

    /**
     * Builds key=value pairs joined by '&', each part URL-encoded as UTF-8; for example, {"a": "b
     * c"} becomes "a=b+c". Pair order follows HashMap iteration order.
     */
    private static String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }
}
