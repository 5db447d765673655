/*
 * Logs messages to the Android log and appends each one, with a UTC timestamp, to a per-tag file
 * under dataDir/logr. init must set the base directory first; until then every file operation is
 * skipped or returns null. After each append, a file that has grown past twice HALF_THRESHOLD is
 * cut down to its newer half, so log files stay bounded. getLogURI and getStringFromFile read the
 * files back by tag.
 */
package com.quanetix.android.utility;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Logr {

    /**
     * Size limit used by halveFile: a file is cut only when it exceeds 2 * 100 KiB = 204800 bytes.
     */
    private static int HALF_THRESHOLD = 100 * 1024;

    public static final String LOG_DATA_DIR_NAME = "logr";
    /**
     * Null until init is called; while null, i and e write only to the Android log.
     */
    private static String dataDir;

    // sets the directory the log files are written under
    public static void init(String dataDir) {
        Logr.dataDir = dataDir;
    }

    // writes to both Android log and log file, in data dir
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        writeToFile(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        writeToFile(tag, msg);
    }

    /**
     * The tag is used directly as the file name, so the same tag passed to i or e locates its file
     * here. Returns null when no file exists yet.
     */
    public static Uri getLogURI(String tag) {
        if (dataDir != null) {
            String dir = dataDir + "/" + LOG_DATA_DIR_NAME;
            File file = new File(dir, tag);
            if (file.exists())
                return Uri.fromFile(file);
        }
        return null;
    }

    /**
     * Returns the whole file with each line ending in '\n', or null if init was not called or the
     * tag has no file.
     */
    public static String getStringFromFile(String tag) throws Exception {
        if (dataDir != null) {
            String dir = dataDir + "/" + LOG_DATA_DIR_NAME;
            File file = new File(dir, tag);
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                String text = convertStreamToString(fis);
                fis.close();
                return text;
            }
        }
        return null;
    }

    /**
     * Rebuilds text line by line, so any line ending becomes '\n' and a final newline is added
     * even if the file lacked one.
     */
    private static String convertStreamToString(InputStream is)
            throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = reader.readLine();
        while (line != null) {
            sb.append(line).append("\n");
            line = reader.readLine();
        }
        reader.close();
        return  sb.toString();
    }

    /**
     * Each call opens the file in append mode, writes one "[timestamp]: data" line and closes it
     * before halving. Any failure is caught and reported to the Android log under the same tag, so
     * logging never throws to callers.
     */
    private static void writeToFile(String tag, String data) {
        try {
            if (dataDir != null) {
                String dir = dataDir + "/" + LOG_DATA_DIR_NAME;
                File dirFile = new File(dir);
                // mkdir creates only the last directory level, so dataDir itself must already
                // exist.
                if (!dirFile.exists())
                    dirFile.mkdir();
                String filename = dir + "/" + tag;
                File writeFile = new File(filename);
                FileWriter writer = new FileWriter(writeFile, true);
                writer.write("[" + Logr.getCurrentDate() + "]: " + data + "\n");
                writer.flush();
                writer.close();
                halveFile(filename);
            }
        } catch(Exception ex) {
            Log.e(tag, "logr error: " + ex.toString());
        }
    }

    private static String getCurrentDate() {
        Date datetime = new Date(System.currentTimeMillis());
        // A new formatter is made per call with millisecond precision, fixed to UTC regardless of
        // device time zone.
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return timeFormat.format(datetime);
    }

    /**
     * Works on the file as bytes, so the cut may fall in the middle of a line or a multibyte
     * character.
     */
    private static void halveFile(String filename) throws Exception {
        File file = new File(filename);
        if (!file.exists())
            return;
        RandomAccessFile raf = new RandomAccessFile(filename, "r");
        // check to see if file longer then threshold
        int len = (int)raf.length();
        if (len <= 2 * HALF_THRESHOLD) {
            raf.close();
            return;
        }
        // Example: len 204801 gives partialLen 102400 and lenWithExtra 102401, so the kept part
        // ends exactly at the last byte.
        int partialLen = len / 2;
        int lenWithExtra = (len % 2) + partialLen;
        // skip the first half, keep the second
        byte[] bytes = new byte[partialLen];
        // The first read only advances the file pointer past the older half; the buffer is then
        // replaced for the half that is kept.
        raf.readFully(bytes);
        bytes = new byte[lenWithExtra];
        raf.readFully(bytes);
        raf.close();
        // The file is deleted and recreated, so the kept bytes become the new start of the file.
        file.delete();
        // save second half to original file
        BufferedOutputStream os = new BufferedOutputStream(
                new FileOutputStream(filename));
        os.write(bytes);
        os.flush();
        os.close();
    }
}
