/*
 * Represents a note attached to a span of content, located by type, catcode, code, start location
 * and length, with a highlight color, text, time, title and screen name. getID builds a
 * caret-separated key ending in "|" and a UTC date. toJSON writes a small subset of the fields,
 * while toNote builds a Note from a fuller JSON object. The parcel form carries only id, catcode,
 * code, length and the four strings, so type, color and time come back as FTD, yellow and 0.
 * toFavMedRec turns a note into a favourites record: a citation for the Medline catcode, a
 * category record otherwise.
 */
package com.quanetix.android.notes;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.savables.SavedItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @param type 		 - type of content the note resides in, i.e. FTD, PBN, MLU, MLC, MLS.
 * @param catcode 	 - the catcode the note resides in.
 * @param code 		  - the code the note resides in.
 * @param length 		- length of text that the note is attached to.
 * @param startLocation  - the start position of the text that the note is attached to.
 * @param color        - the highlight color associated with the note.
 * @param time         - the time at which the note was originally created.
 */
public class Note extends SavedItem implements Parcelable  {

	public static final String TAG = "NOTES";
	
	public final static String
		URL_PREFIX = "note://";
		
	/**
	 * Script tags that load jQuery and the notes scripts from app assets; the *_SRC constants hold
	 * the same asset file names.
	 */
	public static final String JQUERY_INCLUDE = "<script src='file:///android_asset/jquery-3.4.1.min.js' type='text/javascript'></script>";
	public static final String JQUERY_JS_SRC = "jquery-3.4.1.min.js";
	public static final String NOTES_JS_INCLUDES = "<script src='file:///android_asset/notes.js' type='text/javascript'></script>" + 
			"<script src='file:///android_asset/notes_an.js' type='text/javascript'></script>";
	public static final String NOTES_JS_SRC = "notes.js";
	public static final String NOTES_AN_JS_SRC = "notes_an.js";
	
	/**
	 * Stays -1 until setDBId assigns a database row id.
	 */
	private int id = -1; 				// optional param. used for reading/writing to local database.
	private int length;
	private int catcode;
	private int code;
	/**
	 * Milliseconds since the epoch; getDate formats it in UTC.
	 */
	private long time;
	private String note = "";
	private Color color = Color.yellow;
	private Type type = Type.FTD;
	private String startLocation;
	private String title = "";
	private String screenName = "";
	
	public static final Parcelable.Creator<Note> CREATOR = new Parcelable.Creator<Note>() {
		public Note createFromParcel(Parcel in) {
			return new Note(in);
		}
		public Note[] newArray(int size) {
			return new Note[size];
		}
	};
	
	/**
	 * Keeps the field defaults: id -1, type FTD, color yellow, time 0, empty note, title and
	 * screen name, and a null startLocation.
	 */
	public Note() { }
	
	public Note(int id, Type type, int catcode, int code, int length, String startLocation, Color clr, long filerTimeInMillis, String note, String title, String screenName) {
		super();
		this.id = id;
		this.type = type;
		this.catcode = catcode;
		this.code = code;
		this.length = length;
		this.startLocation = startLocation;
		this.color = clr;
		this.time = filerTimeInMillis;
		this.note = note;
		this.title = title;
		this.screenName = screenName;
	}
	
	/**
	 * Read order must match the writer.
	 */
	public Note(Parcel in) {
		super();
		// Type, color and time are not in the parcel, so they keep their defaults FTD, yellow and
		// 0.
		this.id = in.readInt();
		this.catcode = in.readInt();
		this.code =  in.readInt();
		this.length =  in.readInt();
		this.startLocation =  in.readString();
		this.note = in.readString();
		this.title = in.readString();
		this.screenName = in.readString();
	}
		
	public Note(Type type, int catcode, int code, int length, String startLocation, Color clr, long filerTimeInMillis, String note, String title, String screenName) {
		super();
		this.type = type;
		this.catcode = catcode;
		this.code = code;
		this.length = length;
		this.startLocation = startLocation;
		this.color = clr;
		this.time = filerTimeInMillis;
		this.note = note;
		this.title = title;
		this.screenName = screenName;
	}
	
	public String getID(boolean reset) {
		// Create the ID used to present to the client.		
		String date = (reset) ? getCurrentDate() : getDate();
		// For example, an FTD note with catcode 12, code 34, start "a", length 5, color yellow and
		// text "x^y" gives "FTD^12^34^a^5^yellow^x y|" followed by the date.
		return type + "^" + catcode + "^" + code + "^" + startLocation + "^" + length + "^" + color.name() + "^" + escapeSpecialChars(note) + "|" + date;
	}
	
	private String escapeSpecialChars(String note) {
		// replaceAll takes a regex, so the caret must be escaped. Carets in the text become spaces
		// so they cannot add fields to the key; pipes are left as they are.
		return note.replaceAll("\\^", " ");
	}

	public String getID() {
		return getID(false);
	}
	
	public int getDBID() {
		return id;
	}
	
	public int getLength() {
		return this.length;
	}
		
	public String getStartLocation() {
		return this.startLocation;
	}	
	
	public int getCatcode() {
		return this.catcode;
	}	
	
	public int getCode() {
		return this.code;
	}
	
	public Type getType() {
		return this.type;
	}
	
	public long getTime() {
		return this.time;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getTitle() {
		return title;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}
	
	public String getScreenName() {
		return screenName;
	}

	public String getDate() {
		
        Date date = new Date(this.time);
        // Seconds precision in UTC, the same pattern toNote parses, so times 1000 and 1500 format
        // identically.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormatter.format(date);
	}

	
	public String getCurrentDate() {
		
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormatter.format(date);
	}
	
	public Color getColor() {
		return color;
	}
	
	public String getNote() {
		return note;
	}

	public void setColor(Color clr) {
		this.color= clr;
	}
	
	public void setNote(String note) {
		this.note = note;
	}
	
	public void setType(Type type) {
		this.type = type;
	}
	
	public void setCatcode(int catcode) {
		this.catcode = catcode;
	}
	
	public void setCode(int code) {
		this.code = code;
	}

	public void setLength(int length) {
		this.length = length;
	}
	
	public void setStartLocation(String startLocation) {
		this.startLocation = startLocation;
	}	
	
	public void setDBId(int id) {
		this.id = id;
	}
		
	public boolean isEditable() {
		// Only PBN notes are read-only.
		if(type == Type.PBN)
			return false;
		else
			return true;	
	}
	
	public JSONObject toJSON() {
		
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", this.id);
			obj.put("startLocation", this.startLocation);
			obj.put("length", this.length);
			obj.put("note", this.note);
			obj.put("color", this.color);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
		}
		return obj;
	}
	
	public enum Type {
		FTD,
		MLC,
		MLS,
		MLU,
		PBN,
		MBN;
	}

	public enum Color {
		pink,
		green,
		yellow,
		blue;
	}
	
	public static boolean isNoteUrl(String url) {
			
		// url must be non-null, since startsWith is called on it directly.
		if(url.startsWith(URL_PREFIX))
		{		
			return true;
		}
		else
			return false;
	}

	// write your object's data to the passed-in Parcel
	public void writeToParcel(Parcel out, int flags) {
		// Must stay in the same order as the Parcel constructor reads. Type, color and time are
		// not written.
		out.writeInt(id);
		out.writeInt(catcode);
		out.writeInt(code);
		out.writeInt(length);
		out.writeString(startLocation);
		out.writeString(note);
		out.writeString(title);
		out.writeString(screenName);
	}

	public FavMedRecord toFavMedRec(final Context context) {
		
		FavMedRecord favMedRecord;

		// Handle the necessary classes that need to be instantiated
		// so this can be saved to the FavMedRecs database.
		if (catcode == MedlineCategory.MEDLINE_CATCODE)
		{
			int cmc = this.code;
			String title = this.title;
			Citation cit = new Citation(cmc, title);
			favMedRecord = new FavMedRecord(context, cit);
		}
		else
		{
			CategoriesDB category = CategoriesDB.getCategoriesDB(context);		
			RecordUrl ru = new RecordUrl(this.code, 0);
			int cmc = this.code;
			int recType = Record.getRecordType(context, cmc, 0);
			Record aRec = Record.createRecord(recType, ru, category.getCategory(context, this.catcode), null, 0);
			favMedRecord = new FavMedRecord(context, aRec);
		}
		
		return favMedRecord;
	}

	public int describeContents() {
		return 0;
	}
	
	public String toString() {
		return getID();
	}
	
	public static Note toNote(JSONObject obj) throws JSONException, ParseException 
	{	
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    fmt.setTimeZone(TimeZone.getTimeZone("UTC"));		
	    	
		Color clr;
	    String typeStr = obj.getString("type");
	    int code = obj.getInt("code");
	    int catCode = obj.getInt("catcode");
	    String startLocation = obj.getString("startLocation");
	    int length = obj.getInt("length");
	    String highlightColorStr = obj.getString("highlightColor");
	    String dateStr = obj.getString("date");
	    String note = obj.getString("note");
		long filerTimeInMillis = 0;
		
		try {
			filerTimeInMillis = fmt.parse(dateStr).getTime();
		} catch (ParseException e) {
			// If it fails to parse, fall back to 0.
			e.printStackTrace();
		}

		try {
			clr = Color.valueOf(highlightColorStr);
		} catch (Exception e) {
			// The color may contain something that wasn't defined.
			// Choose yellow for now.
			Log.i(TAG, e.getMessage());
			clr = Color.yellow;
		}
		
		String screenName = "";
	    
		try {
	    	screenName = obj.getString("screenName");
	    } catch (JSONException j) {
	    	// log it and move on.
	    	Log.e(TAG, j.getMessage());
	    }
	   	    
		Note savable =  null;

	    // An unrecognised type returns null rather than throwing, so callers must check the
	    // result.
	    try {
	    	Type type = Type.valueOf(typeStr);			    	
	    	savable = new Note(type, catCode, code, length, startLocation, clr, filerTimeInMillis, note, "", screenName);

	    } catch(Exception e) {
	    	// type is not any of the valid types.
	    }

	    return savable;
	}
	
	private static long dateToTime(String date) throws ParseException {
		// Unlike getDate, this pattern has milliseconds and no UTC zone, so it parses in the
		// default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).parse(date).getTime();
	}

	/**
	 * Returns a resolved color value from resources, not a resource id, for each highlight color.
	 */
	public static int getColor(Note.Color clr, Context context) {
        int drawableResId;

        switch(clr) {
            case pink: {
                drawableResId = context.getResources().getColor(R.color.notes_pink);
            } break;
            case green: {
                drawableResId = context.getResources().getColor(R.color.notes_green);
            } break;
            case yellow: {
                drawableResId = context.getResources().getColor(R.color.notes_yellow);
            } break;
            case blue: {
                drawableResId = context.getResources().getColor(R.color.notes_blue);
            } break;
            default: {
                drawableResId = context.getResources().getColor(R.color.notes_pink);
            } break;
        }

		return drawableResId;  
	}

    /**
     * Compares the other note's time with this one's, which reverses the order so that newer notes
     * sort first. With this at 100 and the other at 200, the result is positive.
     */
    public int compareDateTo(Note savable) {
        java.sql.Date date = new java.sql.Date(this.getTime());
        java.sql.Date date2 = new java.sql.Date(savable.getTime());

        return date2.compareTo(date);
    }
}
