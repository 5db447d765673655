/*
 * Stores user tags in two SQLite tables. The tags table gives each unique name an integer id, and
 * tag_matches links tag ids to key strings with one row per pair. The constructor creates both
 * tables if they are absent. The public methods add or remove links, list tags or keys, and prune
 * tag rows left without links. Each public method given a non-null database closes it in its
 * finally block, so callers must pass a newly opened database for every call. An SQLException
 * inside a try block is swallowed, leaving the default or partial result.
 */
package com.quanetix.android.savables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.record.RecordDB;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TagTable {

    /**
     * Constant names are used verbatim as table names through name(). Renaming a constant changes
     * the SQL identifier, which then no longer matches tables already on disk.
     */
    private enum Table{
        tags,
        tag_matches
    }

    private enum TagsTableCols {
        tag_id,
        tag_name
    }

    /**
     * Both tables name their id column tag_id. The join in getTagsForSavable and the reused where
     * clauses in cleanUnusedTagsFromTagsTable and getTagIdsForRec depend on this shared name.
     */
    private enum TagMatchesTableCols{
        tag_id,
        key_string
    }

    public TagTable(SQLiteDatabase database) {
        // tag_name is UNIQUE, so each name maps to exactly one id.
        String tagsTable = " (" + TagsTableCols.tag_id.name() + " INTEGER PRIMARY KEY, "
                + TagsTableCols.tag_name.name() + " STRING UNIQUE);";
        // The composite primary key allows each tag and key pair only once, which the
        // CONFLICT_IGNORE insert in addTagsToDB relies on.
        String tagMatches = " (" + TagMatchesTableCols.tag_id.name() + " INTEGER, "
                + TagMatchesTableCols.key_string.name() + " STRING, " + "PRIMARY KEY("
                + TagMatchesTableCols.tag_id.name() + ", "
                + TagMatchesTableCols.key_string.name() + "));";
        // IF NOT EXISTS means creating this object against an existing database keeps its rows.
        database.execSQL("CREATE TABLE IF NOT EXISTS " + Table.tags.name() + tagsTable);
        database.execSQL("CREATE TABLE IF NOT EXISTS " + Table.tag_matches.name() + tagMatches);
    }

    /**
     * Builds an IN list with one placeholder per name and binds the names as arguments. It returns
     * a cursor already on its first row, which the caller must close. The database is left open.
     */
    private Cursor selectSet(ArrayList<String> tagNames, SQLiteDatabase database) {

        String placeholders = RecordDB.makePlaceholders(tagNames.size());
        if (placeholders == null)
            placeholders = "";

        String[] args = tagNames.toArray(new String[tagNames.size()]);
        String query = "SELECT * FROM " + Table.tags.name() + " WHERE " + TagsTableCols.tag_name.name() +
                " IN (" + placeholders + ")";

        Cursor cursor = database.rawQuery(query, args);
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Looks up or creates each tag by name, then links it to keyString. Returns true once at least
     * one tag has been processed without an SQLException. An empty list returns false.
     */
    public boolean addTagsToDB(SQLiteDatabase database, String keyString, ArrayList<String> tags) {
        if (database == null) {
            return false;
        }

        boolean status = false;
        try {
            int size = tags.size();
            for (int i = 0; i < size; i++) {
                String tagString = tags.get(i);
                Cursor cursor = database.query(Table.tags.name(), new String[]{"*"}, TagsTableCols.tag_name
                        .name() + "=?", new String[]{tagString}, null, null, null);
                cursor.moveToFirst();
                int tagId;
                // An existing name reuses its id, so the tags table gains no duplicate.
                if (cursor.getCount() > 0) {
                    tagId = cursor.getInt(cursor.getColumnIndexOrThrow(TagsTableCols.tag_id.name()));
                    cursor.close();
                } else {
                    // A new id is the current maximum plus one. For example, with ids 1, 2 and 5
                    // present, the new tag gets 6.
                    Cursor c2 = database.query(Table.tags.name(), new String[]{"max(" + TagsTableCols.tag_id
                            .name() + ")"}, null, null, null, null, null);
                    c2.moveToFirst();
                    tagId = c2.getInt(0) + 1;
                    c2.close();
                    ContentValues values = new ContentValues();
                    values.put(TagsTableCols.tag_id.name(), tagId);
                    values.put(TagsTableCols.tag_name.name(), tags.get(i));
                    database.insert(Table.tags.name(), TagsTableCols.tag_name.name(), values);
                }
                ContentValues values = new ContentValues();
                values.put(TagMatchesTableCols.tag_id.name(), tagId);
                values.put(TagMatchesTableCols.key_string.name(), keyString);
                // Because of CONFLICT_IGNORE, linking the same tag and key twice keeps one row and
                // raises no error.
                database.insertWithOnConflict(Table.tag_matches.name(), null, values,
                        SQLiteDatabase.CONFLICT_IGNORE);
                status = true;
            }
        } catch (SQLException e) {
        }finally {
            // The database closes on success or failure, so the caller's handle is unusable
            // afterwards.
            database.close();
        }

        return status;
    }

    /**
     * Unlinks keyString from the named tags. selectSet returns only names that exist in the tags
     * table, so unknown names are skipped. Returns true if at least one named tag exists, whether
     * or not the key was linked to it.
     */
    public boolean removeRecFromSpecificTags(SQLiteDatabase database, String keyString,
                                             ArrayList<String> tags) {
        if (database == null) {
            return false;
        }

        ArrayList<Integer> tagIds = new ArrayList<>();
        Cursor newObj = selectSet(tags, database);
        int rows = newObj.getCount();
        boolean status = false;
        try {
            String whereClause = TagMatchesTableCols.tag_id.name() + "=? AND "
                    + TagMatchesTableCols.key_string.name() + "=?";
            for (int i = 0; i < rows; i++) {
                int tagId = newObj.getInt(newObj.getColumnIndexOrThrow(TagsTableCols.tag_id.name()));
                String[] whereArgs = new String[]{"" + tagId, keyString};
                database.delete(Table.tag_matches.name(), whereClause, whereArgs);
                status = true;
                // These ids are collected so that tags left with no links can be pruned in the
                // finally block.
                tagIds.add(tagId);
                newObj.moveToNext();
            }
        } catch (SQLException e) {
        }finally {
            if(newObj != null){
                newObj.close();
            }

            // Pruning uses the open database, so it must run before the close on the next line.
            cleanUnusedTagsFromTagsTable(database, tagIds);
            database.close();
        }

        return status;
    }

    public boolean removeRecFromAllTags(SQLiteDatabase database, String keyString) {
        if (database == null) {
            return false;
        }
        // The ids are gathered before the delete, because afterwards no links remain to find them.
        ArrayList<Integer> tagIds = getTagIdsForRec(database, keyString);
        try {
            String whereClause = TagMatchesTableCols.key_string.name() + "=?";
            String[] whereArgs = new String[]{keyString};
            database.delete(Table.tag_matches.name(), whereClause, whereArgs);
        } catch (SQLException e) {
        }finally {
            cleanUnusedTagsFromTagsTable(database, tagIds);
            database.close();
        }
        return false;
    }

    /**
     * Empties both tables but keeps them in place.
     */
    public void removeAll(SQLiteDatabase database) {

        if(database == null){
            return;
        }

        try {
            database.delete(Table.tags.name(), null, null);
            database.delete(Table.tag_matches.name(), null, null);
        } catch (SQLException e) {
        } finally {
            database.close();
        }
    }

    /**
     * For each id, counts the links that remain and deletes the tag row when none are left. For
     * example, if tag 3 was linked only to key "a", removing that link leaves a count of 0 and tag
     * 3 is deleted. The database is left open for the caller to close.
     */
    private void cleanUnusedTagsFromTagsTable(SQLiteDatabase database, ArrayList<Integer> tagIds) {
        Cursor cursor;
        String whereClause = TagMatchesTableCols.tag_id.name() + "=?";
        try {
            for (int tagId : tagIds) {
                String[] whereArgs = new String[]{"" + tagId};
                cursor = database.query(Table.tag_matches.name(), new String[]{"*"}, whereClause, whereArgs,
                        null, null, null);
                cursor.moveToFirst();
                int results = cursor.getCount();
                cursor.close();
                if (results == 0) {
                    // The new clause text is identical to the old one, because both tables use the
                    // tag_id column name. The next iteration's tag_matches query therefore still
                    // works.
                    whereClause = TagsTableCols.tag_id.name() + "=?";
                    database.delete(Table.tags.name(), whereClause, whereArgs);
                }
            }
        } catch (SQLException e) {
        }
    }

    /**
     * Finds the tag by exact name and returns every key linked to it. Returns an empty list when
     * the database is null or no tag has that name.
     */
    public ArrayList<String> getRecsForTag(SQLiteDatabase database, String tagText) {
        ArrayList<String> keys = new ArrayList<>();

        if (database == null) {
            return keys;
        }

        Cursor cursor = null;
        // -1 marks that no tag with this name was found, which skips the second query.
        int tagId = -1;
        try {
            String whereClause = TagsTableCols.tag_name.name() + "=?";
            String[] whereArgs = new String[]{tagText};
            cursor = database.query(Table.tags.name(), new String[]{TagsTableCols.tag_id.name()},
                    whereClause, whereArgs, null, null, null);
            cursor.moveToFirst();
            int results = cursor.getCount();
            if (results > 0) {
                tagId = cursor.getInt(cursor.getColumnIndexOrThrow(TagsTableCols.tag_id.name()));
            }
            cursor.close();

            if (tagId != -1) {
                whereClause = TagMatchesTableCols.tag_id.name() + "=?";
                String[] whereArgs2 = new String[]{"" + tagId};
                cursor = database.query(Table.tag_matches.name(),
                        new String[]{TagMatchesTableCols.key_string.name()}, whereClause, whereArgs2, null, null,
                        null);
                cursor.moveToFirst();
                results = cursor.getCount();
                for (int i = 0; i < results; i++) {
                    keys.add(cursor.getString(cursor.getColumnIndexOrThrow(TagMatchesTableCols.key_string
                            .name())));
                    cursor.moveToNext();
                }
            }


        } catch (SQLException e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }

        return keys;
    }

    /**
     * True when keyString has at least one link to any tag.
     */
    public boolean getIsTagged(SQLiteDatabase database, String keyString) {
        boolean result = false;
        if (database == null) {
            return result;
        }
        Cursor cursor = null;
        try {
            String whereClause = TagMatchesTableCols.key_string.name() + "=?";
            String[] whereArgs = new String[]{keyString};
            cursor = database.query(Table.tag_matches.name(), new String[]{"*"}, whereClause, whereArgs,
                    null, null, null);
            cursor.moveToFirst();
            result = (cursor.getCount() > 0);
        } catch (SQLException e) {
        } catch (Throwable e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        return result;
    }

    /**
     * Reads the ids of every tag linked to keyString. It does not close the database, because
     * removeRecFromAllTags still needs it for the delete and the pruning.
     */
    private ArrayList<Integer> getTagIdsForRec(SQLiteDatabase database, String keyString) {
        ArrayList<Integer> tagIdsForRec = new ArrayList<>();
        Cursor cursor = null;
        try {
            String whereClause = TagMatchesTableCols.key_string.name() + "=?";
            String[] whereArgs = new String[]{keyString};
            cursor = database.query(Table.tag_matches.name(), new String[]{TagsTableCols.tag_id.name()},
                    whereClause, whereArgs, null, null, null);
            cursor.moveToFirst();
            int results = cursor.getCount();
            for (int i = 0; i < results; i++) {
                tagIdsForRec.add(cursor.getInt(cursor.getColumnIndexOrThrow(TagsTableCols.tag_id.name())));
                cursor.moveToNext();
            }
        } catch (SQLException e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tagIdsForRec;
    }

    /**
     * Joins the two tables to return the distinct names of tags linked to savableString, sorted
     * case-insensitively. For example, a key linked to "beta" and "Alpha" yields Alpha, beta.
     */
    public List<String> getTagsForSavable(SQLiteDatabase database, String savableString) {
        ArrayList<String> tag = new ArrayList<>();
        if (database == null) {
            return tag;
        }

        Cursor cursor = null;
        try {
            ArrayList<Integer> tagIdsForRef = new ArrayList<>();
            String colName = TagsTableCols.tag_name.name();
            final String sql =
                    String.format("SELECT DISTINCT %s FROM %s t INNER JOIN %s tt ON t.%s = tt.%s " +
                                    "WHERE tt.%s = ? ORDER BY %s COLLATE NOCASE ASC", colName,
                            Table.tags.name(),
                            Table.tag_matches.name(),
                            TagsTableCols.tag_id.name(),
                            TagMatchesTableCols.tag_id.name(),
                            TagMatchesTableCols.key_string.name(),
                            TagsTableCols.tag_name.name());

            cursor = database.rawQuery(sql, new String[]{savableString});
            if (cursor != null) {
                cursor.moveToFirst();
                int results = cursor.getCount();
                for (int i = 0; i < results; i++) {
                    tag.add(cursor.getString(cursor.getColumnIndexOrThrow(TagsTableCols.tag_name.name())));
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (SQLException e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }

        return tag;
    }

    /**
     * Returns one boolean per tag, in the same case-insensitive name order that it appends to
     * allTags. For example, with tags "b" and "A" and the key linked only to "b", allTags gains A,
     * b and the result is false, true.
     */
    public ArrayList<Boolean> getTagsForSavable(SQLiteDatabase database, String keyString,
                                                ArrayList<String> allTags) {
        ArrayList<Boolean> isTagged = new ArrayList<>();
        if (database == null) {
            // A null database yields null here, whereas the two-argument overload returns an empty
            // list.
            return null;
        }
        try {
            ArrayList<Integer> tagIdsForRef = new ArrayList<>();
            Cursor cursor = database.query(Table.tags.name(), new String[]{TagsTableCols.tag_id.name(),
                    TagsTableCols.tag_name.name()}, null, null, null, null, TagsTableCols.tag_name.name()
                    + " COLLATE NOCASE ASC");
            cursor.moveToFirst();
            int results = cursor.getCount();
            for (int i = 0; i < results; i++) {
                tagIdsForRef.add(cursor.getInt(cursor.getColumnIndexOrThrow(TagsTableCols.tag_id.name())));
                // Names are appended to the caller's list, so it should start empty or its indices
                // will not line up with the returned booleans.
                allTags.add(cursor.getString(cursor.getColumnIndexOrThrow(TagsTableCols.tag_name.name())));
                cursor.moveToNext();
            }
            cursor.close();
            String whereClause = TagMatchesTableCols.tag_id.name() + "=? AND "
                    + TagMatchesTableCols.key_string.name() + "=?";
            // Runs one lookup per tag to test whether the pair (tag, keyString) exists.
            for (int tagId : tagIdsForRef) {
                String[] whereArgs = new String[]{"" + tagId, keyString};
                cursor = database.query(Table.tag_matches.name(), new String[]{"*"}, whereClause, whereArgs,
                        null, null, null);
                cursor.moveToFirst();
                int count = cursor.getCount();
                if (count > 0) {
                    isTagged.add(true);
                } else {
                    isTagged.add(false);
                }
                cursor.close();
            }
        } catch (SQLException e) {
        } catch (Throwable e) {
        } finally {
            database.close();
        }
        return isTagged;
    }

    /**
     * Returns every tag name, sorted case-insensitively. A null database yields null rather than
     * an empty list.
     */
    public ArrayList<String> getAllTags(SQLiteDatabase database) {
        ArrayList<String> allTags = new ArrayList<>();
        Cursor cursor = null;

        if (database == null) {
            return null;
        }
        try {
            cursor = database.query(Table.tags.name(), new String[]{TagsTableCols.tag_name.name()},
                    null, null, null, null, TagsTableCols.tag_name.name() + " COLLATE NOCASE ASC");
            cursor.moveToFirst();
            int results = cursor.getCount();
            for (int i = 0; i < results; i++) {
                allTags.add(cursor.getString(0));
                cursor.moveToNext();
            }
            cursor.close();
        } catch (SQLException e) {

        } catch (Throwable e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        // collate to sort case insensitive
        return allTags;
    }
}
