/*
 * Keeps one shared handle on a SQLite file of resource records and reads those records back as
 * ResourceRec objects. getResourceDB hands out a cached instance, and rebuilds it when the file
 * has been deleted or its path no longer matches; the constructor creates the directory, the file
 * and the table when they are missing. Each public lookup opens its own read-write connection,
 * runs a select on the single table, turns each row into a ResourceRec through createResRec, then
 * closes the cursor and the connection. Rows that name a dbname get their data from a per-instance
 * cache of ResEXRDB readers; other rows carry their bytes in the blob column.
 */
package com.quanetix.android.resource;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PropsLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class ResourceDB
{
    /**
     * Joined to the data directory by plain concatenation, so no separator is added here.
     */
    public static final String DB_NAME = "res.db";
    public static final String DB_TABLE_NAME = "resources";
    /**
     * Shared by all callers; getResourceDB replaces it and resetInstance clears it.
     */
    private static ResourceDB instance = null;
    /**
     * Each constant's name() is used as the SQL column name, both when creating the table and when
     * reading cursors, so renaming a constant changes the column looked up in existing files.
     */
    public enum ColumnName { id, type, version, extra, blob, dbname, filepos, blobsize }
    /**
     * Stays null when the directory cannot be created, which makes getSQLDB return null and every
     * lookup come back empty.
     */
    private File dbFile = null;
    /**
     * One ResEXRDB per dbname, created on first use in createResRec and kept for the life of this
     * instance.
     */
    private HashMap<String, ResEXRDB>    exrResDBCache = new HashMap<String, ResEXRDB>();;

    public static ResourceDB getResourceDB(Context ctx)
    {
        String dbDir = UBActivity.getDataDir(ctx);
        File dbFile = new File(dbDir+DB_NAME);

        // Dropping the instance here makes the constructor below run again, which recreates the
        // file and an empty table.
        if (!dbFile.exists())
        {
            instance = null; // db file has been deleted
        }
        if (instance != null)
        {
            File curFile = instance.getDBFile();
            // Absolute paths are compared, so a context whose data directory resolves elsewhere
            // gets a fresh instance.
            if ((curFile == null) || (! curFile.getAbsolutePath().equals(dbFile.getAbsolutePath())) )
            {
                instance = null; // db file path has changed
            }
        }
        if (instance == null)
        {
            instance = new ResourceDB(dbDir);
        }
        return instance;
    }

    /**
     * The next getResourceDB call then builds a new object, which also starts with an empty
     * ResEXRDB cache.
     */
    public static void resetInstance() { instance = null; }

    /**
     * Never throws: if the directory cannot be made the object is returned with dbFile still null.
     */
    private ResourceDB(String dbDir)
    {
        File dbDirFile = new File(dbDir);
        if (! dbDirFile.exists())
            dbDirFile.mkdirs(); // make the directory
        if (! dbDirFile.exists())
            return; // could not make the directory?

        dbFile = new File(dbDir+DB_NAME);
        // The table is created only for a new file; an existing file is used as it is, with no
        // check of its columns.
        if (!dbFile.exists())
            makeDBFile();
  	}

    /**
     * Failures are logged rather than thrown, and the finally block closes the connection on both
     * paths.
     */
    private void makeDBFile()
    {
        SQLiteDatabase db = null;
        try
        {
            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            if (null != db)
            {
                // IF NOT EXISTS keeps this harmless if the file already holds the table.
                String q = "CREATE TABLE IF NOT EXISTS  "+DB_TABLE_NAME+" ("
                    +ColumnName.id.name()+" INTEGER"
                    +", "+ColumnName.type.name()+" STRING"
                    +", "+ColumnName.version.name()+" INTEGER"
                    +", "+ColumnName.extra.name()+" STRING"
                    +", "+ColumnName.blob.name()+" BLOB"
                    // the following are used for file based resources
                    +", "+ColumnName.dbname.name()+" STRING"
                    +", "+ColumnName.filepos.name()+" INTEGER"
                    +", "+ColumnName.blobsize.name()+" INTEGER"
                + ")";
                db.execSQL(q);
            }
        }
        catch (SQLiteException e) { Log.e("jjj","ResourceDB.<init>, SQLiteException: "+e.toString()); }
        finally
        {
            if (db != null)
                db.close();
        }
    }

    public File getDBFile() { return dbFile; }

    /**
     * Opens a new connection on every call; the caller owns it and must close it. Returns null
     * when there is no file or opening fails.
     */
    private SQLiteDatabase getSQLDB()
    {
        if (dbFile == null)
            return null;

        SQLiteDatabase res = null;
        try
        {
            res = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        }
        catch (SQLiteException e)
        {
            Log.e("ub", "ResourceDB.getSQLDB, "+e);
            res = null;
        }
        return res;
    }

    /**
     * Returns null after a NullPointerException or an SQLiteException (the latter without
     * logging), so every caller checks for null before using the cursor. No ORDER BY is given, so
     * row order is whatever SQLite returns.
     */
    private Cursor query(SQLiteDatabase db, String[] columns, String where, String[] whereArgs)
    {
        Cursor c = null;
		try
		{
		    c = db.query(DB_TABLE_NAME, columns, where, whereArgs, null, null, null);
		}
		catch (NullPointerException e)
		{
			Log.e("ub", "DB query "+e.toString());
			c = null;
		}
		catch (SQLiteException e) { }

		return c;
    }

    private ResourceRec createResRec(Context ctx, Cursor c)
    {
        return createResRec(ctx, c, true);
    }

    /**
     * Reads the row the cursor is on; id and version are turned into strings for the record. With
     * blob false only the metadata is filled in. With blob true the data comes either from a
     * ResEXRDB file, when dbname is set, or from the blob column passed through setBlob.
     */
    private ResourceRec createResRec(Context ctx, Cursor c, boolean blob)
    {
        int id = c.getInt(c.getColumnIndex(ColumnName.id.name()));
        String type = c.getString(c.getColumnIndex(ColumnName.type.name()));
        int version = c.getInt(c.getColumnIndex(ColumnName.version.name()));
        String extra = c.getString(c.getColumnIndex(ColumnName.extra.name()));
        String dbname = c.getString(c.getColumnIndex(ColumnName.dbname.name()));
        int filepos = c.getInt(c.getColumnIndex(ColumnName.filepos.name()));
        int blobsize = c.getInt(c.getColumnIndex(ColumnName.blobsize.name()));
        ResourceRec rr = new ResourceRec(""+id, type, ""+version, extra, dbname, filepos, blobsize);

        if (blob)
        {
            String customerKey = PropsLoader.getProperties(ctx).getCustomerKey();

            byte[] b = null;
            if (dbname != null)
            {
                ResEXRDB rdb;
                // Two rows with the same dbname share one reader, so a second lookup reuses the
                // instance built for the first.
                if (exrResDBCache.containsKey(dbname))
                {
                    rdb = exrResDBCache.get(dbname);
                }
                else
                {
                    rdb = new ResEXRDB(dbname);
                    exrResDBCache.put(dbname, rdb);
                }
                // The record itself is passed in, so the data is filled into rr here and b stays
                // null in this branch.
                rdb.getBlob(ctx, rr, customerKey, PropsLoader.getCreatorId(ctx));
            }
            else
            {
                b = c.getBlob(c.getColumnIndex(ColumnName.blob.name()));
                rr.setBlob(ctx, b, customerKey);
            }
        }
        return rr;
    }

	/**
	 * Appends to al without clearing it; nothing is added when the database cannot be opened or
	 * the query fails.
	 */
	public void getResourcesByType(Context ctx, String type, ArrayList<ResourceRec> al, boolean blob)
	{
		SQLiteDatabase db = getSQLDB();
		if (db != null)
		{
			Cursor c = query(db, new String[]{"*"}, ColumnName.type.name()+"=?", new String[]{String.valueOf(type)});
			if (c == null) { db.close(); return; }
			// The loop is bounded by the row count, so an empty result adds nothing even though
			// moveToFirst fails.
			c.moveToFirst();
			int total = c.getCount();
			for (int i=0; i<total; i++)
			{
				ResourceRec rr = createResRec(ctx, c, blob);
				al.add(rr);
				c.moveToNext();
			}
			c.close();
			db.close();
		}
	}

    /**
     * A null extra filters on type alone: type "X" gives "type=?" with ["X"], while extra "e"
     * gives "type=? AND extra=?" with ["X","e"]. Returns true when at least one row matched, even
     * if al is null; matched rows are always built with their data.
     */
    public boolean getResourcesByTypeExtra(Context ctx, String type, String extra, ArrayList<ResourceRec> al) 
	{
		boolean res = false;
		SQLiteDatabase db = getSQLDB();
		if (db != null)
		{
		    String q = ColumnName.type.name()+"=?";
		    q += (extra == null) ? "" : (" AND " + ColumnName.extra.name()+"=?");
		    String[] args = (extra == null) ? new String[]{String.valueOf(type)} : new String[]{String.valueOf(type), extra};

		    Cursor c = query(db, new String[]{"*"}, q, args);
			if (c == null) { db.close(); return res; }
			c.moveToFirst();
			int total = c.getCount();
			res = (total > 0);
			if (al != null)
			{
				for (int i=0; i<total; i++)
				{
		            ResourceRec rr = createResRec(ctx, c);
		            al.add(rr);
		            c.moveToNext();
				}
			}
			c.close();
			db.close();
		}
		return res;
	}
	/**
	 * Same filter as getResourcesByTypeExtra but selects only the id column, so no Context is
	 * needed and no data is loaded.
	 */
	public boolean getResIdsByTypeExtra(String type, String extra, ArrayList<Integer> al) 
	{
        boolean res = false;
        SQLiteDatabase db = getSQLDB();
        if (db != null)
        {
            String q = ColumnName.type.name()+"=?";
            q += (extra == null) ? "" : (" AND " + ColumnName.extra.name()+"=?");
            String[] args = (extra == null) ? new String[]{String.valueOf(type)} : new String[]{String.valueOf(type), extra};

            Cursor c = query(db, new String[]{ColumnName.id.name()}, q, args);
            if (c == null) { db.close(); return res; }
            c.moveToFirst();
            int total = c.getCount();
            res = (total > 0);
            if (al != null)
            {
                for (int i=0; i<total; i++)
                {
                    int id = c.getInt(c.getColumnIndex(ColumnName.id.name()));
                    al.add(id);
                    c.moveToNext();
                }
            }
            c.close();
            db.close();
        }
        return res;
    }

    /**
     * Returns only the first matching row, with its data, or null when none matches or the
     * database cannot be opened.
     */
    public ResourceRec getResourceByType(Context ctx, String type)
    {
        ResourceRec rr = null;
        SQLiteDatabase db = getSQLDB();
        if (db != null)
        {
            Cursor c = query(db, new String[]{"*"}, ColumnName.type.name()+"=?", new String[]{String.valueOf(type)});
            if (c != null)
            {
                c.moveToFirst();
                int total = c.getCount();
                if (total > 0)
                {
                    rr = createResRec(ctx,c);
                }
                c.close();
            }
            db.close();
        }
        return rr;
    }

	public ResourceRec getResourceByExtra(Context ctx, String extra, String type)
	{
        // A null extra is rejected before any database work; type is optional.
        if (extra == null)
            return null;
		ResourceRec rr = null;
		SQLiteDatabase db = getSQLDB();
		if (db != null)
		{
		    String q = ColumnName.extra.name()+"=?";
		    q += (type == null) ? "" : (" AND " + ColumnName.type.name()+"=?");
		    String[] args = (type == null) ? new String[]{extra} : new String[]{extra, type};

		    Cursor c = query(db, new String[]{"*"}, q, args);
		    if (c != null)
			{
				c.moveToFirst();
				int total = c.getCount();
				if (total > 0)
				{
					rr = createResRec(ctx,c);
				}
				c.close();
			}
			db.close();
		}
		return rr;
	}

	public boolean hasResourceByExtraType(Context ctx, String extra, String type)
	{
        // Builds the full record, data included, only to test that one exists.
        return (getResourceByExtra(ctx, extra, type) != null);
    }

    public ResourceRec getResourceByID(Context ctx, int id)
    {
        ResourceRec rr = null;
        SQLiteDatabase db = getSQLDB();
        if (db != null)
        {
            // The int id is written straight into the where clause, so no arguments are passed.
            Cursor c = query(db, new String[]{"*"}, ColumnName.id.name()+"="+id, null);
            if (c != null)
            {
                c.moveToFirst();
                int total = c.getCount();
                if (total > 0)
                {
                    rr = createResRec(ctx, c);
                }
                c.close();
            }
            db.close();
        }
        return rr;
    }

    /**
     * The rows are read once, without data, when the adapter is built; later changes to the table
     * do not show in it.
     */
    public BaseAdapter getResourcesListModel(final Context ctx)
    {
        final Vector<ResourceRec> rrs = new Vector<ResourceRec>();

        SQLiteDatabase db = getSQLDB();
        if (db != null)
        {
            Cursor c = query(db, new String[]{"*"}, null, null);
            if (c != null)
            {
                c.moveToFirst();
                int total = c.getCount();
                for (int i=0; i<total; i++)
                {
                    rrs.add(createResRec(ctx, c, false));
                    c.moveToNext();
                }
                c.close();
            }
            db.close();
        }

        BaseAdapter m = new BaseAdapter()
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View res = convertView;
                
                // A new TextView is made only when the list has none to reuse.
                if (res == null)
                {
                    TextView tv = new TextView(ctx);
                    tv.setTextColor(Color.BLACK);
                    tv.setTextSize(14);
                    res = tv;
                    res.setPadding(5, 5, 5, 5);
                }
                TextView tv = (TextView)res;
                // getItem returns the id|type|version|extra string built below, so this cast
                // holds.
                String item = (String)getItem(position); 
                tv.setText(item);
                return res;
            }
            @Override
            public Object getItem(int pos)
            {
                ResourceRec rr = rrs.get(pos);
                return rr.getIDasInt()+"|"+rr.getType()+"|"+rr.getVer()+"|"+rr.getExtra();
            }
            @Override
            public int getCount()               { return rrs.size(); }
            @Override
            public long getItemId(int position) { return position; }
        };
        return m;
    }

	/**
	 * Deletes rows with ids strictly between 20000 and 30000, the range setBlob decrypts, and rows
	 * of type TST. Returns an empty string on success, or the exception text.
	 */
	private String removeEncryptedResources()
	{
		String msg = "";
		try
		{
			SQLiteDatabase db = getSQLDB();
			if (db != null)
			{
			    String idName = ColumnName.id.name();
				db.delete(DB_TABLE_NAME, idName+">20000 AND "+idName+"<30000", null);	// remove all encrypted resources
                db.delete(DB_TABLE_NAME, ColumnName.type.name()+"=\"TST\"", null); // remove test strings
				db.close();
			}
		}
		catch (Exception e)
		{
			msg = "removeEncryptedResources(), exception: "+e.toString();
		}
        return msg;
    }
}
