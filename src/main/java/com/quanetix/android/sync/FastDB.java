package com.quanetix.android.sync;

import android.util.Log;

import com.quanetix.android.utility.PalmHelper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Downloads a whole server-side category or index database (a Palm .pdb file) in one request,
 * for categories that the server keeps as one file (a non-zero meta id).
 */
public class FastDB {

    private static final String TAG = "UB_FastDB";

    /**
     * Fetches BASE/syncdb/profile?key=<athName>&type=<i|z>&id=<metaId> into
     * dataDir/<dbName>_<localDir>.pdb, replacing the old file only when the download is complete.
     */
    public boolean updateWholeDB(SyncStatus status, String dataDir, String subURL, String athName,
                                 String dbName, String type, String metaId, String localDir,
                                 String catName, boolean unused) {
        String url = subURL + SyncService.BASE_URL_DB_APPEND + "/profile?key=" + athName + "&type=" + type
                + "&id=" + metaId;
        String fileName = dbName + "_" + localDir;
        // Writes go to a .part file, so a failed download never replaces the old .pdb.
        File tmp = new File(dataDir + fileName + ".part");
        boolean ok;
        try (FileOutputStream fos = new FileOutputStream(tmp)) {
            ok = PalmHelper.readBinaryUrlToFile(fos, url, null, -1, false);
        } catch (Exception e) {
            ok = false;
        }
        // An empty file counts as a failure even when the read reports success.
        if (ok && tmp.length() > 0) {
            // A failed rename returns false but reports no error to status.
            ok = tmp.renameTo(new File(dataDir + fileName + ".pdb"));
        } else {
            ok = false;
            if (status != null)
                status.reportError("could not download " + catName + " (" + type + ")", false);
            Log.e(TAG, "updateWholeDB failed: " + url);
        }
        // After a successful rename the .part file no longer exists, so this only clears failed
        // downloads.
        tmp.delete();
        return ok;
    }
}
