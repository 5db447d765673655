package com.quanetix.android.sync;

import android.util.Log;

import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.utility.DatabaseFile;
import com.quanetix.android.utility.DatabaseRec;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/***********************************************************************************************************/
/**
 * Stores a list of the journals in a category (or index).
 * This list is used to create the Category on the device, and used again in syncing
 * to determine if the category is the same as what's on the server (update == false).
 * If the list of journals on the device don't match
 * the JournalDBs in the list, the category is updated with the more current version.
 *
 * The Category or index DB is built from and stored as its name, with prefixes indicating its type.
 * Category will have prefix z_, and index names, i_
 * creatorId is added to end to avoid conflict with same configs at different customers
 */
public class SyncCat {
	//prefixes for DB file names
	public static final String CAT_PREFIX = "z_";
	public static final String INDEX_PREFIX = "i_";

	ResourceBundle m_rb = null;
	private String m_catName;
	private Hashtable<String, JournalDB> m_contents = new Hashtable<String, JournalDB>();
	private int syncStatus;
	private int m_version = 0;
	private int catCode = 0;
	private int m_metaid = 0;
	private String identifier;
	private DatabaseFile m_dbf = null;
	private String dataDir;
	private String packageName;
	private String creatorId = null;

	/****
	 * cascade new item up to category. 
	 * Called on FastSync download.
	 * Just store vars here, don't create the device DSB yet.
	 * @param n	category name
	 * @param v	version number
	 * @param cc	category code
	 */
	public SyncCat(String n, int v, int cc, int metaid, String packageName, String dataDir, String creatorId){
		this.dataDir = dataDir;
		catCode = cc;
		m_metaid = metaid;
		m_catName = n;
		m_version = v;
		// non-standard DB name includes creatorId to avoid conflict with same configs on different servers
		this.creatorId = creatorId;
		this.packageName = packageName;
		// identifier is "catCode^version", e.g. 7 and 3 give "7^3". The name-only constructor
		// leaves it null.
		identifier = catCode + "^" + m_version;
	}

	/**
	 * Constructor for cat name with no cat code. Used for new article download 
	 * @param catName
	 */
	public SyncCat(String catName, String packageName, String dataDir, String creatorId){
		this.dataDir = dataDir;
		m_catName = catName;
		this.creatorId = creatorId;
		this.packageName = packageName;
	}


	/****
	 * clean up
	 */
	public void clean(){
		if (m_contents != null){
			m_contents.clear();
			m_contents = null;
		}
		m_dbf = null;
	}
	/****
	 * Get the cat/index name.
	 */
	public String getName(){
		return m_catName;
	}
	
	/***
	 * Get DB name for an article type, which prepends prefix, truncates names longer than 24 characters
	 * and appends creatorId
	 * @param catName
	 * @param creatorId
	 * @return
	 */
	public static String getDBNAME(String catName, String creatorId) {
		String dbName;
		// Truncation means two names that share their first 24 characters map to the same file.
		// Example: a 30-character name keeps chars 0..23.
		if (catName.length() > 24) {
			dbName = SyncCat.CAT_PREFIX + catName.substring(0, 24);
		} else {
			dbName = SyncCat.CAT_PREFIX + catName; 
		}
		dbName = dbName + "_" + creatorId; 
		return dbName;
	}

	public int getCatCode(){
		return catCode;
	}
	
	/****
	 * get category MetaID (same as index number)
	 */
	public int getMetaID(){
		return m_metaid;
	}
	
	/***
	 * Get identifier used to track existing article DB file versions
	 * @return
	 */
	public String getIdentifier() {
		return identifier;
	}

	/**
	 * Compare contents of server with contents of local category DB.
	 */
	public boolean updateCheck(int version){
		// The check only compares contents when m_metaid is 0; otherwise it is always false and
		// nothing is deleted.
		int bContentsDiff = 0;

		if (  m_metaid == 0 )	{//MetaID strategy when dealing with FastSync frame.
			DatabaseFile sourceDB = new DatabaseFile(dataDir, creatorId);
			String dbName = getDBNAME(m_catName, creatorId);
			sourceDB.open(dbName, creatorId, true, true);
			int size  = sourceDB.getNumberOfRecords();

			//if file catalog version number is different, something's up
			//if number in cat.db different than number in dest, something's up
			bContentsDiff  = (m_version != version ||  m_contents.size() != size) ? 1 : 0;

			//fetch raw records from cat.db (src) and create a JournalDB from each
			//then check source RID against the one in the journal
			//get an issue from both the journalDB from the Server (source) and
			// the journalDB from the table on the device (dest)
			//If the on device RID exists (dest), check that against
			//database source version. If the journal is already on the device,
			//only download it in the case in which it needs to be updated
			//Also check that the article database exists on the phone,
			//even though an entry in the journal table is present.
			DatabaseRec rawrec;
			JournalDB dest;
			JournalDB source;
			Vector<JournalDB> journalsToDeleteFiles = new Vector<JournalDB>();
			for (int loop = 0; loop < size; loop++) {
				rawrec = sourceDB.readNthItem(loop);
				if(rawrec != null){
					source = new JournalDB(rawrec.getRecordBytes(), dataDir, creatorId, false);
					// m_contents is keyed by getIDasString(), so a lookup misses unless addJournal
					// was used with the same key.
					dest = m_contents.get(source.getIDasString());

					if(dest != null){
						if(!dest.getIssue().equals(source.getIssue())){
							// The journal files of any new or changed issue are deleted below,
							// before update runs, so a later failed update leaves those journals
							// missing.
							journalsToDeleteFiles.add(source);
							// have new journal, so flag for update
							bContentsDiff =  1;
						}
					}else{
						// there's a journal db but a new journal, so flag for update
						journalsToDeleteFiles.add(source);
						bContentsDiff =  1;
					}
					// A missing journal file forces an update but is not added to the delete list.
					if(!source.dbExists(creatorId)){
						// if underlying db file is missing, even if journal is current, flag for update
						bContentsDiff =  1;
					}
				}
			}
			
			// get rid of old journal files
			for (JournalDB j: journalsToDeleteFiles){
				String jdbName = JournalDB.getDBName(j.getIDasString(), creatorId);
				DatabaseFile.deleteDB(dataDir, creatorId, jdbName);
			}
		}
		Log.i("sync", "Category: " + m_catName	+ " " 
				+ (bContentsDiff == 1 ? "will update" : "will not update"));
		return bContentsDiff==1? true : false;
	}


	/**************************************************************************************/
	/**
	 * Update category. return success/failure
	 */
	public boolean update(String categoryStorage, SyncStatus status,  String subURL, String athName)
	{
		// Overwrites creatorId with categoryStorage, so every later name uses the storage value
		// passed in.
		creatorId = categoryStorage;
		//server side database: download the whole DB
		if  (m_metaid != 0)	{
			return updateWholeDB(subURL, athName, categoryStorage);
		} 
		String dbName = getDBNAME(m_catName, categoryStorage);
		m_dbf = new DatabaseFile(dbName, dataDir, creatorId, true, 0, 
				packageName);
		
		// The index is emptied before journals load, so a failure part way leaves only the
		// journals written so far.
		m_dbf.removeAll();
		//For each Journal in category....
		Log.i("sync",m_catName + ", num journals to write: " + m_contents.keySet().size() );

		Iterator<String> e = m_contents.keySet().iterator();
		int numJournals = m_contents.size();
		String k;
		JournalDB j;
		DatabaseFile journal;  //just a placeholder
		DatabaseRec r;	
		while (e.hasNext()) {	
			//read i (RME) or z (CQ) file and update upto...
			k = e.next();
			//	get journal
			j = m_contents.get(k);
			//	read journal from server
			if (!j.load(status, subURL, athName) && status != null) {
				// A load error is only reported when status is non-null; the loop then continues
				// with the next journal.
				status.reportError("journal error", false);
			}
			//	if successfully brought down from server...
			if (j.okLoad()) {	
				//	add entry to cat index table
				//		name, rid, issue	(from JournalDB)...
				r = new DatabaseRec(j.toRawRecord());
				r.setSortString( j.getName() );
				r.setCode( j.getJournalID() );
				m_dbf.add(r);
				
				// Same "J" + id + "_" + storage name as JournalDB.getDBName is assumed to produce;
				// both must stay in step so deletion finds the files.
				String jdbName = "J" + j.getIDasString() + "_" + categoryStorage;
				DatabaseFile.deleteDB(dataDir, categoryStorage, jdbName);
				journal = new DatabaseFile(jdbName, dataDir, categoryStorage, false, 0, packageName);
				if (!j.write(journal)) {
					// Returns before m_dbf.writeToFile, so journals added earlier are not saved to
					// the index file.
					return false;
				}
				journal.writeToFile();
			}	
		}
		if (!m_dbf.writeToFile())
		{
			return false;
		}

		return true;		
	}
	
	/**
	 * Check if categoryDatabase file exists and OK
	 * @return
	 */
	public boolean databaseFileIsOK() {
		return DatabaseFile.checkDatabaseFile(dataDir, getDBNAME(m_catName, creatorId));
	}

	/**
	 * Delete category database file
	 * @param dataDir
	 * @param creatorId
	 * @param catName
	 */
	public static void deleteDBFile(String dataDir, String creatorId, String catName){
		DatabaseFile.deleteDB(dataDir, creatorId, SyncCat.getDBNAME(catName, creatorId));
	}


	public boolean removeAll() {
		// when removing entire database, also remove journal databases, but only if there are fewer than 100 of them
		DatabaseFile sourceDB = new DatabaseFile(dataDir, creatorId);
		String dbName = getDBNAME(m_catName, creatorId);
		sourceDB.open(dbName, creatorId, true, true);
		int size  = sourceDB.getNumberOfRecords();
		// Journal files are deleted only when the index holds fewer than 100 records. With more,
		// only the index is removed and those journal files stay on disk.
		if (size < 100) {
			DatabaseFile injdb = new DatabaseFile(dbName, dataDir, creatorId, true, 0, 
					packageName);

			JournalDB  journal;
			DatabaseRec r;
			for (int loop = 0; loop < size; loop++) {
				r = injdb.get(loop);
				journal = new  JournalDB(r.getRecordBytes(), dataDir, creatorId);
				String jdbName = "J" + journal.getIDasString() + "_" + creatorId;
				DatabaseFile.deleteDB(dataDir, creatorId, jdbName);
			}
		}
		// this deletes the journal index, which is what's used to figure out which journals to download
		sourceDB.deleteDatabase();
		return true;
	}	

	/**
	 * Used when checking if category db is OK. 
	 */
	public void addJournal(JournalDB j){
		m_contents.put(j.getIDasString(), j);
	}
	/**
	 * Get category version.
	 */
	public int getVersion(){
		return m_version;
	}
	
	/**************************************************************************************/
	/**
	 * this is for the server side marking database.
	 */
	private boolean updateWholeDB(String subURL, String athName, String localdirectory) {
		FastDB fdb = new FastDB();
		String localName;
		String catName;
		
		if (m_catName.length() > 24) {
			catName = m_catName.substring(0, 24);
		} else {
			catName = m_catName;
		}
		
		localName = CAT_PREFIX + catName;
		String indexName = INDEX_PREFIX + catName;
		String metaId = "" + m_metaid;
		// The index ("i") file is fetched before the category ("z") file; if the first fails the
		// second is not tried. clean() runs only when both succeed.
		if (fdb.updateWholeDB(null, dataDir, subURL, athName, indexName, "i", metaId, localdirectory, m_catName, false))
		{
			if (fdb.updateWholeDB(null, dataDir, subURL, athName, localName, "z", metaId, localdirectory, m_catName, false))
			{
				clean();
				return true;
			}
		} 
		return false;	
	}
	
	public String toString(){
		return m_catName;
	}
	
}
