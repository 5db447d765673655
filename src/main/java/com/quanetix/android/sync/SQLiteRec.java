package com.quanetix.android.sync;

/**
 * A downloadable SQLite file of the account, such as a category's content: key (for a category,
 * catCode + "0000" + version), version, type ("cat"), name key (the catCode), its URL when known,
 * and its size (-1 unknown). The file is kept in the data dir as "<name key>.db".
 */
public class SQLiteRec {

	private String key;
	private String version;
	private String type;
	private String nameKey;
	private String url;
	private int size;

	public SQLiteRec(String key, String version, String type, String nameKey, String url, int size) {
		this.key = key;
		this.version = version;
		this.type = type;
		this.nameKey = nameKey;
		this.url = url;
		this.size = size;
	}

	public String getDBName() {
		// Catcode 12 gives "12.db". Key and version are not part of the file name.
		return nameKey + ".db";
	}

	public String getKey() {
		return key;
	}

	public String getVersion() {
		return version;
	}
}
