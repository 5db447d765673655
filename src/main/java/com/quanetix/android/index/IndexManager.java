package com.quanetix.android.index;

import android.content.Context;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.sync.SQLiteRec;

import java.util.Vector;

/**
 * IndexManager 1. reads in indices from mirror merge (Resource 'MIR', has the
 * chapter id of another monograph from which this monograph is 'mirrored')
 * 2. reads in indices, PALM or Sqlite, from current monograph.
 */
public class IndexManager {
    /**
     * Both vectors are filled together by the tab readers, so index i and node i belong to the
     * same tab.
     */
    private Vector<IndexNode> indexNodes = new Vector<IndexNode>();
    private IndexManager merge = null;
    private int numberOfNodes = 0;
    private Vector<Index> indexes = new Vector<Index>();

    public IndexManager() {
    }

    public boolean read(Context cx, String chapter, boolean isInteractions, String contentId) {
        indexes.clear();
        indexNodes.clear();
        // Clearing first lets one manager be read again for another chapter without mixing in old
        // tabs.
        merge = null;

        ResourceRec mrec = ResourceDB.getResourceDB(cx).getResourceByExtra(
                cx, chapter, "MIR");
        if (mrec != null) {
            // there is merge
            String mergeChapterId = mrec.getBlobAsString().trim();
            merge = new IndexManager();
            // The mirror chapter is read in full, including its own mirror, so merges can chain; a
            // failed read drops the merge but the local index still loads.
            if (!merge.read(cx, mergeChapterId, isInteractions, contentId)) {
                // could not form IndexManager based on MirrorMerge chapter id
                this.merge = null;
            }
        }
        
        // See if can get a SQLiteIndex. If not, try a PalmIndex
        CategoriesDB catsDB = CategoriesDB.getCategoriesDB(cx);
        int catCode = catsDB.getCatCode(chapter);
        SQLiteRec rec = catsDB.getSQLiteRec(catCode);
        if (rec != null) {
            // SQLite index
            String dbName = rec.getDBName();
            String filePath = UBActivity.getDataDir(cx) + dbName;

            if (isInteractions)
                numberOfNodes = SQLiteIndex.getInteractionTabs(filePath, catCode, indexNodes, indexes);
            else
                numberOfNodes = SQLiteIndex.getTabs(filePath, catCode, indexNodes, indexes);
        } else {
            // PALM index
            numberOfNodes = PalmIndex.getTabs(cx, chapter, catCode, indexNodes,
                    indexes);
            // Only the Palm path fails on zero tabs; an empty SQLite index still returns true.
            if (numberOfNodes == 0)
                return false; // nothing here
        }

        return true;
    }

    public static Index getSearchableIndex(
            Context cx,
            String chapterId,
            int catCode,
            int indexNum,
            String contentId) {
        Index index = null;
        ResourceDB rdb = ResourceDB.getResourceDB(cx);
        ResourceRec irec = rdb.getResourceByExtra(cx, chapterId, "INT");
        // Interaction indexes are found by an "INT" resource; in Palm form they give no searchable
        // index and null is returned.
        boolean isInteractionIndex = irec != null;
        String rootDir = UBActivity.getDataDir(cx);
        CategoriesDB catsDB = CategoriesDB.getCategoriesDB(cx);
        SQLiteRec rec = catsDB.getSQLiteRec(catCode);
        if (rec != null) {
            // SQLite index
            String dbName = rec.getDBName();
            String filePath = rootDir + dbName;
            index = new SQLiteIndex(filePath, catCode);
        } else {
            // PALM index
            if (!isInteractionIndex) {
                index = new PalmIndex(cx, chapterId, catCode, indexNum);
                // A Palm index that failed to open is returned as null rather than half built.
                if (!((PalmIndex) index).isOK())
                    index = null;
            }
        }
        return index;
    }

    public Index getIndex(int tab) {
        Index rc = null;
        // Local tabs come first, then the merge tabs numbered on after them; with 3 local tabs,
        // tab 4 is merge tab 1.
        if (tab >= 0 && tab < numberOfNodes)
            // asked for some number<numberOfNodes
            rc = indexes.elementAt(tab);
        else if (merge != null && tab >= numberOfNodes
                && tab < numberOfNodes + merge.getNumberOfTabs())
            // asked for tab that must be in merge
            rc = merge.getIndex(tab - numberOfNodes);
        // A tab outside both ranges gives null.
        return rc;
    }

    public int getNumberOfTabs() {
        if (merge == null)
            return numberOfNodes;
        else
            return numberOfNodes + merge.getNumberOfTabs();
    }

    public IndexNode getIndexNode(int tab) {
        if (tab >= 0 && tab < numberOfNodes)
            // asked for some number<numberOfNodes
            return indexNodes.elementAt(tab);
        else if (merge != null && tab >= numberOfNodes
                && tab < numberOfNodes + merge.getNumberOfTabs())
            // asked for tab that must be in merge
            return merge.getIndexNode(tab - numberOfNodes);
        // A tab out of range gives an empty node instead of null.
        return new IndexNode("");
    }

    public int getSize() {
        // This counts local indexes only, unlike getNumberOfTabs which adds the merge.
        return indexes.size();
    }

}
