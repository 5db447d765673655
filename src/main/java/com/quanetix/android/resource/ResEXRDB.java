package com.quanetix.android.resource;

import android.content.Context;

import com.quanetix.android.UBActivity;
import com.quanetix.android.sync.SyncStatus;
import com.quanetix.android.utility.DatabaseFile;
import com.quanetix.android.utility.DatabaseRec;
import com.quanetix.android.utility.PalmHelper;

import java.io.FileOutputStream;
import java.util.Vector;

/**
 * A container (EXR) of many resources in one Palm database file, "<name>_<creatorId>.pdb" in the
 * data folder. Each record is a resource's "id|type|version|extra|" header followed by its blob;
 * res.db keeps each resource's row with the container's name, the blob's position and its size.
 */
public class ResEXRDB {

    private final String dbName;

    public ResEXRDB(String dbName) {
        this.dbName = dbName;
    }

    /**
     * Without ".pdb": the DatabaseFile helpers take this name, and download adds the extension
     * itself.
     */
    private String fileName(String creatorId) {
        return dbName + "_" + creatorId;
    }

    public void deleteDBFile(String dataDir, String creatorId) {
        DatabaseFile.deleteDB(dataDir, creatorId, fileName(creatorId));
    }

    public boolean checkDBFileOK(String dataDir, String creatorId) {
        return DatabaseFile.checkDatabaseFile(dataDir, fileName(creatorId));
    }

    // fetches the container file from the server into the data folder
    public boolean download(Context context, SyncStatus status, String baseUrl, String customerKey, String creatorId) {
        String dataDir = UBActivity.getDataDir(context);
        // The container is asked for by dbName. The file is stored under dbName plus creatorId.
        String url = baseUrl + "cogniq/update/exr?id=" + customerKey + "&name=" + dbName;
        boolean ok = false;
        try (FileOutputStream fos = new FileOutputStream(dataDir + fileName(creatorId) + ".pdb")) {
            // 4 * 1024 * 1024 = 4,194,304 bytes is the most that one download can read.
            byte[] buf = new byte[4 * 1024 * 1024];
            int n = PalmHelper.readBinaryUrl(url, buf, 0, buf.length, status);
            // A negative n makes write throw, which is caught like any other failure.
            fos.write(buf, 0, n);
            // A download of zero bytes counts as a failure.
            ok = n > 0;
        } catch (Exception e) {
            if (status != null)
                status.reportError("ResEXRDB.download: " + e, false);
        }
        // Any failure removes the file written so far.
        if (!ok)
            deleteDBFile(dataDir, creatorId);
        return ok;
    }

    // the container's resources, each with its blob's position in the file and no blob loaded
    public Vector<ResourceRec> getResRecs(Context context, String creatorId) {
        Vector<ResourceRec> recs = new Vector<ResourceRec>();
        DatabaseFile df = new DatabaseFile(fileName(creatorId), UBActivity.getDataDir(context), creatorId,
                false, 0, context.getPackageName());
        for (int i = 0; i < df.getNumberOfRecords(); i++) {
            DatabaseRec rec = df.get(i);
            // i is the record's index in the container; false means the blob is not loaded here.
            recs.add(new ResourceRec(rec.getRecordBytes(), rec.getSize(), rec.getOffset(), i, false, dbName));
        }
        return recs;
    }

    // reads the resource's blob from the container and hands it to the record, which decodes it
    public void getBlob(Context context, ResourceRec rec, String decodeKey, String creatorId) {
        // The buffer is sized from the blob size recorded for the resource.
        byte[] blob = new byte[rec.getBlobSize()];
        // When the read fails, the record's blob is left as it was.
        if (DatabaseFile.readFromFile(UBActivity.getDataDir(context), creatorId, dbName, rec.getFilePos(),
                blob, blob.length))
            rec.setBlob(context, blob, decodeKey);
    }
}
