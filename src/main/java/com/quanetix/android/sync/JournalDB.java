/*
 * Holds one journal issue's metadata and its citation records, built either from field strings or
 * from a raw byte record whose layout toRawRecord writes back. Records come in through load, which
 * downloads them over HTTP, or loadFromBytes, which reads an in-memory copy; both use the same
 * format of a 4-byte record count followed, for each record, by a 4-byte length and that many
 * bytes. Records are kept newest-first, and write emits them back in download order into a
 * DatabaseFile. A raw record for issue number 1 can also embed a single citation (oneRec):
 * getRecord returns it instead of reading the stored database, and getSize counts it as one record
 * when none are loaded. getHtmlDisplay reads the stored database into HTML and sets size, which
 * getNumTOCs reads.
 */
package com.quanetix.android.sync;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quanetix.android.utility.DatabaseFile;
import com.quanetix.android.utility.DatabaseRec;
import com.quanetix.android.utility.DeCompressor;
import com.quanetix.android.utility.PalmHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class JournalDB {

	private String name;
	private String issueAbbr;
	private String issue;
	private String message;
	private String category;
	private String dataDir;
	private int journalID;
	/**
	 * Set only by getHtmlDisplay to one more than the number of records it rendered; getNumTOCs
	 * subtracts that one.
	 */
	private int size;
	private int flags;
	private boolean deleted;
	/**
	 * Result of the last load attempt: starts true and is cleared by any load failure.
	 */
	private boolean okload;
	private CitationRecord oneRec;
	/**
	 * Upper bound on a downloaded record's declared length, and the size of the scratch buffer
	 * toRawRecord writes into.
	 */
	public static final int KMAXRECORDSIZE = 66000;
	/**
	 * Largest number of bytes requested from the stream in one read while a record is being
	 * filled.
	 */
	private final int READAMOUNT = 1024;
	/**
	 * Null until load or loadFromBytes runs; holds records newest-first because each one is
	 * inserted at index 0.
	 */
	private ArrayList<CitationRecord> records = null;
	
	/**
	 * A non-null ji must parse as an int, otherwise NumberFormatException propagates, while a bad
	 * f is logged and becomes 0. No embedded citation is created, so oneRec stays null.
	 */
	public JournalDB(String dd, String n, String ia, String ji, String m, String i, String c, String f, String pf) 
	{
		deleted = false;
		okload = true;
		name = n;
		message = m;
		issueAbbr = ia;
		issue = i;
		category = c;
		if(ji != null)
			journalID = Integer.parseInt(ji);
		else
			journalID = 0;
		if(f != null){
			try{
				flags = Integer.parseInt(f);
			}catch(NumberFormatException ne){
				Log.e("ub", "bad flag:" + f);
				flags = 0;
			}
		}
		else
			flags = 0;
		dataDir = dd;
	}
	
	public JournalDB(byte[] rawRecord, String dd, String palmCompatibleFlag) 
	{
		deleted = false;
		okload = true;
		init(rawRecord, dd, palmCompatibleFlag, true);
	}
	
	public JournalDB(byte[] rawRecord, String dd, String palmCompatibleFlag, boolean loadOneRecord) 
	{
		deleted = false;
		okload = true;
		init(rawRecord, dd, palmCompatibleFlag, loadOneRecord);
	}
	
	private void init(byte[] rawRecord, String dd, String palmCompatibleFlag, boolean loadOneRecord)
	{
		int counter = 0;
		int sz = rawRecord.length;
		
		// Raw layout: bytes 0-3 hold the journal ID, bytes 4-7 the flags, then four
		// zero-terminated strings (name, short title, issue, message) with one char per byte, then
		// optional citation bytes. The four counter++ calls consume bytes 0 to 3 in order.
		journalID = PalmHelper.getInt(rawRecord[counter++], rawRecord[counter++], rawRecord[counter++], rawRecord[counter++]);
		flags = PalmHelper.syncHHToHostDWord(rawRecord, 4);
		name = "";
		counter = 8;
		while(rawRecord[counter] != 0) name += (char) rawRecord[counter++];  //read in name
		issueAbbr = "";
		counter++;  //advance past 0
		while(rawRecord[counter] != 0) issueAbbr += (char) rawRecord[counter++]; //read in short title
		issueAbbr = issueAbbr.trim();
		counter++;
		issue = "";
		while(rawRecord[counter] != 0) issue += (char) rawRecord[counter++]; //read in issue
		issue = issue.trim();
		counter++;
		// The message in a raw record is read into the message field, so toRawRecord can write
		// it back.
		message = "";
		while(rawRecord[counter] != 0) message += (char) rawRecord[counter++]; //read in message
		counter++;
		
		// The last three characters of issue are parsed as the issue number, so issue must be at
		// least three characters long and end in digits, or an exception propagates. For example
		// "V12N001" gives "001", which is 1, so an embedded citation is read when loadOneRecord is
		// set.
		String orgIss = issue.substring(issue.length() - 3, issue.length());
		int orgIssInt = Integer.parseInt(orgIss);
		if(loadOneRecord && orgIssInt == 1){
			int citrecsize = sz - counter;
			// Accepts a citation of 10 to 64000 bytes. For example, a 120-byte record whose
			// strings end at offset 40 leaves 80 bytes; any other size marks issue as "BAD"
			// instead.
			if(citrecsize > 9 && citrecsize < 64001){
				oneRec = new CitationRecord(rawRecord, counter, citrecsize, true);
			}else{
				oneRec = null;
				issue = "BAD";
			}
		}
		else
			oneRec = null;

		dataDir = dd;
	}
	
	public boolean hasOneRecord()
	{
		return oneRec == null  ?  false  :  true;
	}
	
	/**
	 * Loops until four bytes are read or the stream ends, and returns how many arrived. The result
	 * is below 4 only at end of stream, and 0 if the stream had already ended; bytes of buf past
	 * that count keep their old values.
	 */
	private static int readFour(InputStream in, byte[] buf) throws IOException
	{
		int total = 0;
		while(total < 4){
			int n = in.read(buf, total, 4 - total);
			if(n < 0) break;
			total += n;
		}
		return total;
	}
	
	/**
	 * The URL is syncRoot + "cogniq/update/data/<journalID>/<issue>.edm?id=<password>", so
	 * syncRoot must end with a separator. The method returns okload, except that an unexpected
	 * exception outside the inner handlers returns false.
	 */
	public boolean load(SyncStatus status, String syncRoot, String currPassword)
	{
		try{
			StringBuffer strFileName = new StringBuffer(syncRoot);
			strFileName.append("cogniq");
			strFileName.append("/update/data/"+journalID);
			strFileName.append("/");
			strFileName.append(issue);
			strFileName.append(".edm?id=");
			// logged form of the URL, without the password
			String logFileName = strFileName.toString();
			strFileName.append(currPassword);
			Log.i("sync", "Downloading " + logFileName);
			
			try{
				URL url = new URL(strFileName.toString());
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setUseCaches(false);
	
				InputStream in = null;
				try{
					if (urlConnection.getResponseCode() == 200) {
						in = urlConnection.getInputStream();
						byte fourbyte[] = new byte[4];
						
						int currRec = 0;
						records = new ArrayList<CitationRecord>();
						int howmany;
						
						// The count and first length headers are each read in full, across several
						// reads if the stream delivers them in pieces.
						readFour(in, fourbyte);
						int numRecs = PalmHelper.syncHHToHostDWord(fourbyte, 0);
						howmany = readFour(in, fourbyte);
						int bytes = PalmHelper.syncHHToHostDWord(fourbyte, 0);
						// An empty second header means the body held nothing after the count, so
						// the load is marked failed.
						if(howmany <= 0){
							if(status!=null) status.reportError("problem content:" + getName(), false);
							okload = false;
						}
						// Reads at most numRecs records and stops early if a length header comes
						// back empty. For numRecs 2: after the first record currRec is 1 and 2 <=
						// 2, so the next length is read; after the second, currRec is 2 and 3 > 2,
						// so the loop breaks.
						while(howmany > 0 && currRec+1 <= numRecs){  
							currRec++;
							// A declared length outside 0..KMAXRECORDSIZE stops the loop before
							// any allocation; the records already read are kept, but okload is
							// false.
							if(bytes>KMAXRECORDSIZE){
								okload = false;
								break;
							}
							if(bytes<0){
								okload = false;
								break;
							}
							byte[] datablock = new byte[bytes];
							int pos = 0;
							int num = 0;
							// Fills the record in chunks of at most READAMOUNT bytes; a premature
							// end of stream throws, and the catch below turns that into a failed
							// load.
							while(pos < bytes){
								num = Math.min(READAMOUNT, bytes - pos);
								int got = in.read(datablock,pos,num);
								if(got < 0) throw new IOException("record shorter than declared length");
								pos += got;
							}
						CitationRecord cr = new CitationRecord(datablock);
						// Inserting at the front reverses the download order; write walks the list
						// backwards to restore it.
						records.add(0,cr);
						howmany = readFour(in, fourbyte);
						if (howmany != 0 && currRec+1 <= numRecs)
							  bytes = PalmHelper.syncHHToHostDWord(fourbyte, 0);
						else
							break;
						}
						in.close();
					}
					else{
						if(status!=null) status.reportError("Data Problem Loading :" + strFileName + " " + urlConnection.getResponseCode(), false);
						Log.e("ubsync","JournalDB.load(): " + logFileName + " " + urlConnection.getResponseCode());
						okload = false;
					}
				} catch (IOException e) {
					// Only unknown-host failures are reported to status, with true as the second
					// argument; other I/O errors are just logged.
					if (e.toString().contains("UnknownHostException") && status != null)
					    status.reportError(e.toString(), true);
					okload = false;
					if (in != null) {
						try {
							in.close();
						} catch (Exception eClose) {
						}
					}
					Log.e("ubsync","JournalDB.load(): " + e);
				} 
			}catch(MalformedURLException e){
				okload = false;
				if(status!=null) status.reportError(e.toString(), true);
				Log.e("ubsync","JournalDB.load(): " + e);
			}
			
		}catch(Exception e){
			if (status != null)
			    status.reportError(e.toString(), true);
			Log.e("ubsync","JournalDB.load(): " + e);
			return false;
		}
		
		return okload;
	}
	
	/**
	 * Same format and checks as load, but reads from a byte array and logs problems instead of
	 * reporting them. okload is reset first, so an earlier failure does not carry over. A
	 * ByteArrayInputStream hands back every requested byte that remains, so the plain 4-byte reads
	 * are complete unless the array runs out.
	 */
	public boolean loadFromBytes(byte[] downloadedBytes){
		okload = true;
		InputStream in = null;
		try{
			in = new ByteArrayInputStream(downloadedBytes);

			byte fourbyte[] = new byte[4];
			
			int currRec = 0;
			records = new ArrayList<CitationRecord>();
			int howmany;
			
			in.read(fourbyte,0,4);
			int numRecs = PalmHelper.syncHHToHostDWord(fourbyte, 0);
			howmany = in.read(fourbyte,0,4);
			int bytes = PalmHelper.syncHHToHostDWord(fourbyte, 0);
			if(howmany <= 0){
				Log.e("ub", "problem content:" + getName());
				okload = false;
			}
			while(howmany > 0 && currRec+1 <= numRecs){  
				currRec++;
				if(bytes>KMAXRECORDSIZE){
					Log.e("ub", "value: " +bytes +" greater than "+KMAXRECORDSIZE);
					okload = false;
					break;
				}
				if(bytes<0){
					Log.e("ub", "value: " +bytes +" < than 0");
					okload = false;
					break;
				}
				byte[] datablock = new byte[bytes];
				int pos = 0;
				int num = 0;
				while(pos < bytes){
					num = Math.min(READAMOUNT, bytes - pos);
					int got = in.read(datablock,pos,num);
					if(got < 0) throw new IOException("record shorter than declared length");
					pos += got;
				}
			CitationRecord cr = new CitationRecord(datablock);
			records.add(0,cr);
			howmany = in.read(fourbyte,0,4);
			if (howmany != 0 && currRec+1 <= numRecs)
				  bytes = PalmHelper.syncHHToHostDWord(fourbyte, 0);
			else
				break;
			}
			in.close();
		}catch (IOException e) {
			Log.e("ub","Data Problem Loading :" + e.getMessage());
			okload = false;
			if (in != null) {
				try {
					in.close();
				} catch (Exception eClose) {
				}
			}
		} 		
		
		return okload;
	}
	
	/**
	 * Inverse of the raw-record parsing in init: fields go into a KMAXRECORDSIZE scratch buffer,
	 * which is then trimmed to the bytes used, and each char is narrowed to one byte. For example,
	 * name "AB", an empty short title, issue "001" and an empty message take 8+3+1+4+1 = 17 bytes
	 * before any citation.
	 */
	public byte[] toRawRecord()
	{
		 byte rawRecord[] = new byte[KMAXRECORDSIZE];
		 int counter = 0;
		 PalmHelper.syncHostToHHDWord(rawRecord, 0, journalID);  // set journal ID
		 counter += 4;
		 PalmHelper.syncHostToHHDWord(rawRecord, counter, flags);  // set flags
		 counter += 4;
		 for(int i=0; i<name.length(); i++,counter++) rawRecord[8+i] = (byte) name.charAt(i);  //write name
		 rawRecord[counter] = 0;
		 counter++;
		 for(int i=0; i<issueAbbr.length(); i++,counter++) rawRecord[counter] = (byte) issueAbbr.charAt(i);  //write short title
		 rawRecord[counter] = 0;
		 counter++;
		 for(int i=0; i<issue.length(); i++,counter++) rawRecord[counter] = (byte) issue.charAt(i);  //write issue
		 rawRecord[counter] = 0;
		 counter++;
		 for(int i=0; i<message.length(); i++,counter++) rawRecord[counter] = (byte) message.charAt(i);  //write message
		 rawRecord[counter] = 0;
		 counter++;
		 // The citation record is embedded only when exactly one exists. The embedded oneRec is
		 // used if the size came from it while records is still null.
		 if(getSize()==1){
			 // The citation writes itself at counter, and its return value becomes the new end
			 // offset used for trimming.
			 counter = (records != null ? records.get(0) : oneRec).toRawRecord(rawRecord, counter);
		 }
		 byte tmp[] = new byte[counter];
		 System.arraycopy(rawRecord, 0, tmp, 0, counter);

		 return tmp;
	}
	
	/**
	 * Does nothing when no records are loaded. Iterating from the last index to the first undoes
	 * the front insertion in load, so records are added in download order; the result is true in
	 * every case.
	 */
	public boolean write(DatabaseFile out)
	{
		if(records==null) return true;
		Log.i("sync", name + " (" + journalID +") writing " + records.size() + " recs");
		int counter = records.size();
    	for(int i=counter; i > 0; i--){
    		CitationRecord cr = records.get(i-1);
			out.add(new DatabaseRec(cr.toRawRecord()));
    	}
    	return true;
    }
	
	public void setDeleted(boolean value)
	{
		deleted = value;
	}
	
	public boolean wasDeleted()
	{
		return deleted;
	}

	public boolean okLoad()
	{
		return okload;
	}

    public String getCategory()
    {
		return category;
	}
    
   /**
    * After this, getSize falls back to the embedded record or 0.
    */
   public void clear() 
    {
    	records = null;
	}

    public String getIDasString()
    {
		return "" + journalID;
	}
 
    public String getName()
    {
    	return name;
    }
    
    public String getIssue()
    {
    	return issue;
    }
    
    public int getJournalID()
    {
    	return journalID;
    }
    
    /**
     * Loaded records take priority; the embedded citation counts as one only when nothing has been
     * loaded.
     */
    public int getSize()
    {
    	if(records != null){
    		return records.size();
    	}else if(oneRec != null){
    		return 1;
    	}
    	return 0;
    }

    /**
     * An embedded citation is decompressed through decompressOnce and returned only on SUCCESS,
     * otherwise null, and num is ignored in that case. Without one, record num is read from the
     * stored database, opened read-only with currPassword.
     */
    public CitationRecord getRecord(Context context, int num, DeCompressor deComp, String userID, String currPassword)
    {
    	if(oneRec != null){
    		DeCompressor.DecompressResult result = oneRec.decompressOnce(context, deComp);
    		if(result==DeCompressor.DecompressResult.SUCCESS){
    			return oneRec;
    		}
    		else
    			return null;
    	}
    	String dbName = JournalDB.getDBName("" + journalID, userID);
        DatabaseFile readOnly = new DatabaseFile(dbName, dataDir, userID, false, 0, currPassword);
    	DatabaseRec rec = readOnly.get(num);
    	
    	return new CitationRecord(context, rec.getRecordBytes(), rec.getSize(), deComp);
    }
    
    /**
     * Renders every record in the stored database, using size as a 1-based counter that stops once
     * size - 1 equals the record count, so getNumTOCs afterwards returns that count. Record 1 gets
     * even because (1 + 1) % 2 == 0, record 2 gets odd, and so on. $HASAB$ or $NOAB$ is filled
     * according to the abstract, $FT$ gets ft or an empty string, and $JID$, $JN$ and $JA$ are
     * replaced across the whole output, including header and footer.
     */
    public String getHtmlDisplay(Context context, DeCompressor deComp, String header, String footer, String even, String noab, String ab, String ft, String odd, String userID, String currPassword) 
    {
    	StringBuffer sb = new StringBuffer(header);

        	String dbName = JournalDB.getDBName("" + journalID, userID);
            DatabaseFile readOnly = new DatabaseFile(dbName, dataDir, userID, false, 0, currPassword);
        	int num = readOnly.getNumberOfRecords();
        	size = 1;
         	while(!(num == size - 1)){
        		DatabaseRec rec = readOnly.get(size - 1);
        		CitationRecord cr = new CitationRecord(context, rec.getRecordBytes(), rec.getSize(), deComp);
        		String odoreve = "";
        		odoreve = (size + 1) % 2 == 0 ? even : odd;
        		String recnum = "" + size;
        		String default_abs = "";
    			String up = "";
    			if(cr.hasAbstract())
    				up = odoreve.replace("$NOAB$","").replace("$HASAB$", ab);
    			else
    				up = odoreve.replace("$HASAB$","").replace("$NOAB$", noab);
    			if(cr.hasFulltext())
    				up = up.replace("$FT$", ft);
    			else
    				up = up.replace("$FT$",default_abs);
        		sb.append(
        				up.replace("$RECNUM$",recnum).replace(
        				"$TITLE$", TextUtils.htmlEncode(cr.getTitle()))
        				.replace("$UI$", cr.getUI()));
        		size++;
        	}
    	sb.append(footer);
    	return sb.toString().replace("$JID$", "" + getJournalID()).replace("$JN$", TextUtils.htmlEncode("" + getName())).replace("$JA$", TextUtils.htmlEncode("" + getAbbr()));
    }   

    /**
     * The short title is used only if it has at least two characters; "J" alone falls back to the
     * name, or to "" when name is null.
     */
    public String getAbbr()
    {
		if(issueAbbr.length() > 1) return this.issueAbbr;
		return name == null ? "" : name;
    }
    
    /**
     * Meaningful only after getHtmlDisplay; before that size is 0 and this returns -1.
     */
    public int getNumTOCs()
    {
    	return size - 1;	
    }
    
    /**
     * Database name for a journal and user, for example id "42" and userID "u7" give "J42_u7";
     * getRecord, getHtmlDisplay and dbExists all use it.
     */
    public static String getDBName(final String id, final String userID)
    {
        return "J" + id + "_" + userID;
    }
    
    public boolean dbExists(String userID)
    {
    	String dbName = JournalDB.getDBName("" + journalID, userID);
		return DatabaseFile.checkDatabaseFile(dataDir, dbName);
    }    
}
