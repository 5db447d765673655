package com.quanetix.android.search;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;

public class FTSearch {
	
	// Given a search string and a list of categories, this method will loop through the categories,
	// call search(context,cat,sql) and aggregate the results
	public ArrayList<SearchResult> multiSearch(Context context, ArrayList<ContentCategory> cats,String sql) {

        if (sql == null) sql = "";
        // strip out quotes if they are unbalanced
        int quotecount =0;
        for (int i=0; i < sql.length(); i++)
            if (sql.charAt(i)=='"')
                quotecount++;
        // An odd number of double quotes would leave an open phrase in the MATCH query, so all
        // quotes are dropped. For example, ab"c has one quote and becomes abc.
        if ((quotecount % 2) != 0)
            sql = sql.replaceAll("\"","");

        // Punctuation becomes spaces, so "community-acquired" looks for both words rather than
        // reading '-' as NOT.
        sql = sql.replaceAll("[-,.?+=!@#$%^]"," ");

		ArrayList<SearchResult> sr = new ArrayList<SearchResult>();
		for(int i=0;i<cats.size();i++)
			sr.addAll(search(context, cats.get(i),sql));
		// Each category's list is already ranked by search(). Sorting the combined list orders
		// results from all categories by the SearchResult ordering.
		Collections.sort(sr);

        return sr;
	}

	// Searches the full-text table of one category for the given search string and returns the ranked results
	private ArrayList<SearchResult> search( Context context, ContentCategory cat, String sqlString) {
		ArrayList<SearchResult> searchResults = new ArrayList<SearchResult>();
		String limitedfts=CategoriesDB.getCategoriesDB(context).getCategory(context, cat.getCatCode()).getProperty(context,"limitedfts");
		int catCode = cat.getCatCode();
		SQLiteDatabase db=null;
		Cursor cursor = null;
        Cursor cursor2 = null;
        // Starts at 1 so that avgDocLength never divides by zero when the count query returns no
        // row.
        int numTitles  = 1;
        double avgDocLength=0;
		try {
			db = SQLiteDatabase.openDatabase(cat.getSQLStyleDBPath(context), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            cursor = db.query( "docs",
                    new String[] {"count(title) AS numTitles"},
                    null,
                    null,
                    null,
                    null,
                    null);
            // This cursor is reused for the limited query below, so it is closed here before being
            // reassigned.
            if (cursor != null) {
                if (cursor.getCount()> 0 && cursor.moveToFirst()) {
                    numTitles=cursor.getInt(cursor.getColumnIndex("numTitles"));
                }
                cursor.close();
            }
            if (limitedfts!=null && limitedfts.equalsIgnoreCase("true")) { //A limited fts has no snippet, the title is used instead
                cursor = db.query( "docs",
                        new String[] {"docid", "matchinfo(docs,\"pcx\") AS matchinfo", "title","wordcount"},
                        "docs MATCH ?",
                        new String[] {sqlString},
                        null,
                        null,
                        null );
                // In limited mode both names refer to the same cursor, so closing cursor2 at the
                // end also closes it.
                cursor2 = cursor;
            } else {
                cursor2 = db.query( "docs",
                        new String[] {"docid", "snippet(docs, '', '', '', 0,6) AS snippet", "matchinfo(docs,\"pcx\") AS matchinfo", "title","wordcount"},
                        "docs MATCH ?",
                        new String[] {sqlString},
                        null,
                        null,
                        null );

            }

            // The first pass over the rows sums wordcount for the average document length. The
            // second pass builds the results. Both passes rewind with moveToFirst.
            if ( cursor2!= null && cursor2.getCount()>0) {
                double totalWordCount=0;
				if (cursor2.moveToFirst())
					while (true) {
                        // A non-numeric wordcount throws NumberFormatException, which the
                        // SQLiteException catch does not handle.
                        totalWordCount+=Integer.parseInt(cursor2.getString(cursor2.getColumnIndex("wordcount")));
						if(!cursor2.moveToNext())
							break;
					}
                // Only matching rows are summed, and the total is divided by the count of those
                // rows. For example, 3 hits of 100 words give 100.
                avgDocLength=totalWordCount/cursor2.getCount();
                boolean endOfResults=false;
				if (cursor2.moveToFirst())
					while (!endOfResults) {
						int docid = cursor2.getInt(cursor2.getColumnIndex("docid"));
						byte[] matchinfo = cursor2.getBlob(cursor2.getColumnIndex("matchinfo"));
                        int numTokens=Integer.parseInt(cursor2.getString(cursor2.getColumnIndex("wordcount")));

						String s = cursor2.getString(cursor2.getColumnIndex("title"));
                        String resultSnippet;
                        // The check here is case insensitive, like the equalsIgnoreCase above. A
                        // value such as "TRUE" runs the limited query, which has no snippet
                        // column.
                        if (limitedfts!=null && limitedfts.equalsIgnoreCase("true"))
                            resultSnippet=s;
						else resultSnippet=cursor2.getString(cursor2.getColumnIndex("snippet"));;

						// matchinfo is an array of little-endian 32 bit integers
						int[] mi = convertToIntArray(matchinfo);
						searchResults.add(new SearchResult(catCode, docid, mi, resultSnippet, s,numTokens));

						if (!cursor2.moveToNext())
							break;

					}
			}
			else
				Log.e("fts", "No Results Found for search string: "+sqlString);

		} catch (SQLiteException e) {
			Log.e("fts", "Error: searching sqlite fts "+e);
		}

		if (cursor2 != null)
			cursor2.close();

		if (db != null)
			db.close();
        // Ranking still runs after an error or when there are no hits. In that case avgDocLength
        // stays 0 and the list is empty.
        BMSearchRanker rankingFunction =
                new BMSearchRanker(avgDocLength,numTitles);
		rankingFunction.rankList(searchResults);
		Collections.sort(searchResults);
		return searchResults;
	}
	
	private int[] convertToIntArray(byte[] input)
	{
		// Any trailing bytes that do not fill a 4-byte int are dropped.
		IntBuffer intBuf =
			ByteBuffer.wrap(input)
				      .order(ByteOrder.LITTLE_ENDIAN)
				      .asIntBuffer();
		int[] array = new int[intBuf.remaining()];
		intBuf.get(array);
		return array;
	}

	/**
	 * This has a return type, so it is an ordinary method named FTSearch, not a constructor.
	 */
	public void FTSearch() {}

}
