/*
 * Holds one resource's id, type, version and extra fields together with its data bytes, or with
 * where those bytes sit in another file. Records are built from a database row, from a
 * pipe-delimited text header, or from a byte buffer whose header is followed by the data. setBlob
 * stores a copy of the data and decrypts it with DanFish when the id is strictly between 20000 and
 * 30000, while getRecord and toString write the header back in the same id|type|version|extra
 * order.
 */
package com.quanetix.android.resource;

import android.content.Context;

import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.DanFish;
import com.quanetix.android.utility.PalmHelper;

import java.util.StringTokenizer;

public class ResourceRec 
{
    /**
     * Kept as text; getIDasInt parses it on each call and throws NumberFormatException if it is
     * not numeric.
     */
    private String rid;       // resource id
    private String type;      // resource type
    private byte[] blob;
    private int blobSize = 0;
    private String version;   // resource data version
    private String extra = "";    // extra information, if any
    private int filepos = 0;    // position of the resource data in its file
	private int posinfile = 0;	// used while filling blob from a file
    private String dbname = null;
    private boolean cached = false; // marks this resource as cached

    public ResourceRec()
	{
		rid = null; type = null; version = null;
		blob = null;
		dbname = null;
		blobSize = 0;
	}
    /**
     * Needs all four fields in the first 255 bytes; StringTokenizer skips empty fields, so
     * "1||2|3" yields only three tokens and the fourth nextToken throws.
     */
    public ResourceRec(byte[] b)
	{
        String line = PalmHelper.getString(b, 0, 255);
        // id|type|ver|extra
        StringTokenizer st = new StringTokenizer(line, "|");
        rid = st.nextToken();
        type = st.nextToken();
        version = st.nextToken();
        extra = st.nextToken();
    }
    /**
     * The header takes its four fields plus four delimiters: for "12|TXT|1|x|" that is 2+3+1+1+4 =
     * 11, so with headersize 50 the data is 39 bytes starting at offset 11 of b, and filepos moves
     * 11 ahead to point at the data.
     */
    public ResourceRec(byte[] b, int headersize, int filepos, int curFilePos, boolean loadBlob, String dbname)
    {
        this.dbname = dbname;
        cached = false;
        posinfile = curFilePos;
        this.filepos = filepos;
        String line = PalmHelper.getString(b, 0);
        StringTokenizer st = new StringTokenizer(line, "|");
        rid = st.nextToken();
        type = st.nextToken();
        version = st.nextToken();
        extra = st.nextToken();
        int hsize = rid.length()+type.length()+version.length()+extra.length()+4;
        blobSize = headersize - hsize;
        this.filepos += hsize;
        if (loadBlob)
        {
            blob = new byte[blobSize];
            System.arraycopy(b, hsize, blob, 0, blobSize);
		}
    }
    /**
     * Holds metadata only; the data is filled in later by setBlob or by a ResEXRDB.
     */
    public ResourceRec(String rid, String type, String ver, String extra, String dbname, int filepos, int blobSize)
    {
        this.rid = rid;
        this.type = type;
        version = ver;
        this.extra = extra;
        this.dbname = dbname;
        this.filepos = filepos;
        this.blobSize = blobSize;
    }
    /**
     * Reads only the first three fields, so extra keeps its default of "".
     */
    public ResourceRec(String line)
    {
        // line must begin with  rid|type|version|
        StringTokenizer st = new StringTokenizer(line, "|");
        rid = st.nextToken();
        type = st.nextToken();
        version = st.nextToken();
    }
    /**
     * The data array is copied, not shared; cached is not copied, so the copy starts uncached.
     */
    public ResourceRec(ResourceRec src)
    {
        blobSize = src.getBlobSize();
        if (src.getBlob() != null)
        {
            blob = new byte[blobSize];
            System.arraycopy(src.getBlob(), 0, blob, 0, blobSize);
        }
        else
            blob = null;
        rid = src.getRID();
        blobSize = getBlobSize();
        type = src.getType();
        version = src.getVer();
        extra = src.getExtra();
        filepos = src.getFilePos();
        posinfile = src.getPosInFile();
        dbname = src.getDBName();
    }
    public int getFilePos() { return filepos; }
    
    /**
     * Keeps a private copy of src. A null src fails at src.length, and the id check parses rid, so
     * a non-numeric id throws.
     */
    public void setBlob(Context ctx, byte[] src, String customerKey)
    {
        blobSize = src.length;

        int id = getIDasInt();
        if ((id > 20000) && (id < 30000))
        {
            byte[] dest = new byte[blobSize];
            String deviceID = UBActivity.getDeviceID(ctx);

	        DanFish fish = new DanFish();
			customerKey.toLowerCase();
            fish.decit(blobSize, src, dest, deviceID, customerKey); // decrypt the resource
            src = dest;
        }
        blob = new byte[blobSize];
        System.arraycopy(src, 0, blob, 0, blobSize);
    }
    
    public byte[] getBlob() 
    { 
        return blob; 
	}
	
    public String getBlobAsString()
    {
        try
        {
            // Surrounding whitespace is trimmed; returns null when no data has been loaded.
            return new String(blob).trim();
        }
        catch (NullPointerException e)
        {
        	return null;
        }
    }
    /**
     * Parses the leading run of ASCII digits: bytes "42;x" give 42. A leading non-digit, a minus
     * sign included, leaves an empty string and parseInt throws.
     */
    public int getBlobAsInt()
    {
        for (int i=0; i<blob.length; i++)
        {
            if (! Character.isDigit((char) blob[i]))
            {
                String s = new String(blob, 0, i);
                return Integer.parseInt(s);
            }
        }
        return Integer.parseInt(new String(blob, 0, blob.length));
    }
    public int getPosInFile() { return posinfile; }
    public boolean isCached() { return cached; }
    public void setCached() { cached = true; }
    public int getHeaderSize() 
    { 
        // One delimiter per field: "12","TXT","1","x" gives 2+1+3+1+1+1+1+1 = 11, the same size
        // the byte-buffer constructor computes.
        return rid.length()+1+type.length()+1+version.length()+1+extra.length()+1;
    }
    public int getBlobSize() { return blobSize; }
    public String getDBName() { return dbname; }
    public String getExtra() { return extra; }
    public String getType() { return type; }
    public String getRID()  { return rid; }
    public int    getIDasInt() 
    {
        return Integer.parseInt(rid);
    }
    public String getVer() { return version; }
    
    // writes the header to the start of the buffer, returns the header length
	public int getRecord(byte[] buffer)
	{
		// For "12","TXT","1","x" this gives 2+3+1+1+3 = 10.
		int hsize = rid.length()+type.length()+version.length()+extra.length()+3; 	// plus 3 delimiters

		int curPos = PalmHelper.putString(rid, buffer, 0, (byte) '|');
		curPos = PalmHelper.putString(type, buffer, curPos, (byte) '|');
		curPos = PalmHelper.putString(version, buffer, curPos, (byte) '|');
		curPos = PalmHelper.putString(extra, buffer, curPos, (byte) '|');	// last delimiter
		buffer[curPos+1] = 0;
		
		return hsize;
	}
	
    @Override
    public String toString()
	{
		// Uses the same field order that the byte-header constructors parse.
		return rid+"|"+type+"|"+version+"|"+extra;
	}
}
