/*
 * Loads, queries and writes .pdb database files made of a DatabaseHdrType header, then an 8-byte
 * entry per record (a 4-byte start offset, one attribute byte and three unused bytes), then the
 * record bytes back to back. The six-argument constructor reads every record into an in-memory
 * list. The two-argument constructor plus open reads only the header count, which readNthItem and
 * deleteNthItem then use to reach single records on disk. writeToFile rebuilds the whole file from
 * the list and numRecords. File names are made from path plus the database name, with ':' and '/'
 * replaced by 'a' and ".pdb" appended. A name starting with "z_" has an "i_" companion index that
 * is written and deleted along with it.
 */
package com.quanetix.android.utility;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

public class DatabaseFile {
	/***************************************************
	 * 
	 * PRIVATE DETAILS
	 * 
	 ***************************************************/
	public String path;
	/**
	 * The record count that writeToFile and readNthItem trust; add, deleteRec and removeAll keep
	 * it equal to the list size.
	 */
	private int numRecords = 0;
	private boolean databaseok = true;
	/**
	 * Holds DatabaseRec objects typed as Object, so every reader casts.
	 */
	private ArrayList<Object> records = new ArrayList<Object>();
	private String creatorId;
	/**
	 * When true, writeToFile sorts the list with DatabaseRecComparator before writing.
	 */
	private boolean sortit;
	/**
	 * Name written into the header; the loading constructor replaces it with the name read from an
	 * existing header.
	 */
	private String dhtname;
	private String dbname;
	/**
	 * Absolute file path used by readNthItem and deleteNthItem; it is set only by the six-argument
	 * constructor, open or a successful renameDB.
	 */
	private String fullName;
	private String packageName;

	/***************************************************
	 * 
	 * PUBLIC INTERFACE
	 * 
	 ***************************************************/
	public String getPath() {
		return path;
	}

	/**
	 * Sets only path and creator, so dbname and fullName stay null until open is called, and
	 * methods that build file names from them need open first.
	 */
	public DatabaseFile(String path, String creatorid) {
		this.path = path;
		creatorId = creatorid;
	}

	/**
	 * For example, path "data/app" and name "a:b" give dbname "aab.pdb" and fullName
	 * "/data/app/aab.pdb"; the file is then read fully into memory.
	 */
	public DatabaseFile(String dhtname, String path, String creatorid,
			boolean sort, int blocksize, String packageNamez) {
		this.path = path;
		creatorId = creatorid;
		sortit = sort;
		this.dhtname = dhtname;
		dbname = dhtname;
		fullName = File.separator + path;
		packageName = packageNamez;
		// Colons and slashes in the name would otherwise form invalid or nested paths, so both
		// become 'a'.
		dbname = dbname.replace(':', 'a');
			dbname = dbname.replace('/', 'a');
		if (!fullName.endsWith("/")) {
			fullName += "/";
		}
		fullName = fullName + dbname;
		// fullName takes its suffix from the still-unsuffixed dbname, and dbname gets its own
		// suffix afterward, so each ends in exactly one ".pdb".
		if (!fullName.endsWith(".pdb")) {
			fullName += ".pdb";
		}
		if (!dbname.endsWith(".pdb")) {
			dbname += ".pdb";
		}
		databaseok = true;
		DataInputStream in = null;
		File file = new File(fullName);
		FileInputStream dbfInputStream;
		try {
			dbfInputStream = new FileInputStream(fullName);
			long length = file.length();
			// An empty file marks the database not OK and leaves in null, so both record loops are
			// skipped; a header that fails to read leaves numRecords at 0.
			if (length > 0) {
				DatabaseHdrType header = new DatabaseHdrType();
				in = new DataInputStream(new BufferedInputStream(
						dbfInputStream, 64000));
				// The mark at file start lets the record pass reset and skip to absolute offsets;
				// it holds only while at most 64000 bytes have been read since it, which bounds
				// the header plus entry table.
				in.mark(64000);
				if (header.read(in)) {
					numRecords = header.getNumRecords();
					this.dhtname = header.getName();
				} else {
					this.dhtname = dhtname;
				}
			} else {
				databaseok = false;
			}
			// now read in the records
			int i;
			// Each entry is read as offset, attribute byte and three ignored bytes, in file order,
			// so posInFile equals the entry index.
			for (i = 0; i < numRecords && in != null; i++) {
				DatabaseRec rec = new DatabaseRec();
				int temp = in.readInt();
				byte attr = in.readByte();
				in.readByte();
				in.readByte();
				in.readByte();
				rec.setOffset(temp);
				rec.setPosInFile(i);
				rec.setAttributes(attr);
				records.add(rec);
			}
			if (databaseok && in != null) {
				for (i = 0; i < numRecords; i++) {
					DatabaseRec rec = (DatabaseRec) records.get(i);
					if (i == 0) {
						// Only the first record seeks; later records are read straight on, which
						// relies on offsets being ascending and contiguous.
						in.reset();
						in.skipBytes(rec.getOffset());
					}
					int diff;
					// A record's length is the gap to the next offset, and the last record runs to
					// end of file; offsets 100 and 150 in a 200-byte file give lengths 50 and 50.
					if (i < numRecords - 1) {
						diff = ((DatabaseRec) records.get(i + 1)).getOffset()
								- rec.getOffset();
					} else {
						diff = (int) length - rec.getOffset(); // reclen
					}
					// a nonzero blocksize limits how many bytes of each record are kept
					int add = (blocksize == 0) ? diff : Math.min(blocksize, diff);
					byte[] temp = new byte[add];
					int bytesread = in.read(temp);
					if (blocksize != 0) {
						in.skipBytes(diff - add);
					}
					// A short read stops loading and marks the database not OK; the record at that
					// position keeps no bytes.
					if (bytesread != add) {
						Log.e("ub", "unexpected end of file");
						databaseok = false;
						break;
					} else {
						rec.setRecordBytes(temp);
						rec.setSize(add);
					}
				}
			}
			if (in != null) {
				in.close();
			}
			dbfInputStream.close();
		} catch (Exception e) {
			Log.e("ub", e.getMessage() + " (1)");
			databaseok = false;
			numRecords = records.size();
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
					;
				}
			}
		}
		return;
	}

	/**
	 * Builds the same path as the loading constructor and returns true only for a non-empty file;
	 * File.length gives 0 for a missing file.
	 */
	public static boolean checkDatabaseFile(String path, String dbname) {
		String databasePathInternal = File.separator + path;
		String serverdbname = dbname.replace(':', 'a');
		serverdbname = serverdbname.replace('/', 'a');
		if (!databasePathInternal.endsWith("/")) {
			databasePathInternal += "/";
		}
		databasePathInternal = databasePathInternal + serverdbname;
		if (!databasePathInternal.endsWith(".pdb")) {
			databasePathInternal += ".pdb";
		}
		if (!serverdbname.endsWith(".pdb")) {
			serverdbname += ".pdb";
		}
		File f = new File(databasePathInternal);
		long len = 0;
		try {
			len = f.length();
		} catch (Exception e) {
		}
		return (len != 0);
	}

	/**
	 * Opens a database file and reads its record count from the header.
	 * 
	 * @param dbname
	 *            name of palm database
	 * @param creatorid
	 *            unique identifier for each database
	 * @param appendPdb
	 *            whether ".pdb" is appended to the file name
	 */
	public void open(String dbname, String creatorid, boolean sort,
			boolean appendPdb) {
		creatorId = creatorid;
		this.dbname = dbname;
		sortit = sort;
		numRecords = 0;
		// Same directory scheme as the constructor, but the separator is added only if absent.
		String databasePathInternal = File.separator + path;
		fullName = databasePathInternal;
		databaseok = true;
		if (fullName.length() > 0) {
			if (!fullName.endsWith("" + File.separatorChar)) {
				fullName += File.separatorChar;
			}
		}
		// replace the : in the name with a
		this.dbname = this.dbname.replace(':', 'a');
		this.dbname = this.dbname.replace('/', 'a');
		fullName = fullName + this.dbname;
		// Unlike the constructor, fullName gets ".pdb" only when appendPdb is true, while dbname
		// is always normalized to end in ".pdb".
		if (appendPdb)
			fullName = fullName + ".pdb";

		if (!this.dbname.endsWith(".pdb")) {
			this.dbname += ".pdb";
		}
		DataInputStream in = null;
		try {
			in = new DataInputStream(new BufferedInputStream(
					new FileInputStream(new File(fullName)), 64000));
			// Only the header count is read; the record list stays as it was, so records are
			// reached through readNthItem.
			if (in.available() > 0) {
				DatabaseHdrType header = new DatabaseHdrType();
				in.mark(64000);
				if (header.read(in)) {
					numRecords = header.getNumRecords();
				}
			}
			in.close();
		} catch (Exception e) {
			Log.e("ub", e.getMessage() + " (2)");
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
					;
				}
			}
		}
		return;
	}

	public boolean isOK() {
		return databaseok;
	}

	// Get index-th record. Indexing is zero based
	public DatabaseRec get(int index) {
		return (DatabaseRec) records.get(index);
	}

	/**
	 * The count is bumped with each add so writeToFile's header and entry table match the list.
	 */
	public void add(DatabaseRec rec) {
		records.add(rec);
		numRecords++;
	}

	public void deleteRec(int index) {
		records.remove(index);
		numRecords--;
	}

	public void removeAll() {
		records.clear();
		numRecords = 0;
	}

	/**
	 * The name is not run through the ':' and '/' replacement, so callers pass the name as it
	 * appears on disk.
	 */
	public static void deleteDB(String path, String creator, String dbnameUnfixed) {
		deleteDB(path, creator, dbnameUnfixed, false);
	}

	public static void deleteDB(String path, String creator, String dbnameUnfixed, boolean appendCreator) {
		String databasePathInternal = File.separator + path;
		if (databasePathInternal.length() > 0) {
			if (!databasePathInternal.endsWith("" + File.separatorChar)) {
				databasePathInternal += File.separatorChar;
			}
		}
		// With appendCreator, "notes" and creator "abcd" become "notes_abcd.pdb", the same form
		// readFromFile opens.
		if (appendCreator) {
			dbnameUnfixed += "_";
			dbnameUnfixed += creator;
		}

		if (!dbnameUnfixed.endsWith(".pdb")) {
			dbnameUnfixed += ".pdb";
		}
		databasePathInternal += dbnameUnfixed;
		File file = new File(databasePathInternal);
		boolean deleted = false;
		if (file.exists()) {
			deleted = file.delete();
			// make sure the file got deleted.
			if (!deleted) {
				Log.e("ub", "Failed to delete '" + dbnameUnfixed + "' (1)");
			}
		}
		// Deleting "z_words.pdb" also deletes "i_words.pdb"; the recursion ends because the "i_"
		// name never starts with "z_".
		if (dbnameUnfixed.startsWith("z_")) {
			String indexName = "i_"+dbnameUnfixed.substring(2, dbnameUnfixed.length());
			deleteDB(path, creator, indexName);
		}
	}
	public void deleteDatabase() {
		String databasePathInternal = File.separator + path;
		if (databasePathInternal.length() > 0) {
			if (!databasePathInternal.endsWith("" + File.separatorChar)) {
				databasePathInternal += File.separatorChar;
			}
		}
		// Uses dbname as set by the constructor, open or renameDB, so it already carries its
		// ".pdb" suffix.
		databasePathInternal += dbname;
		File file = new File(databasePathInternal);
		boolean deleted = false;
		if (file.exists()) {
			deleted = file.delete();
			// make sure the file got deleted.
			if (!deleted) {
				Log.e("ub", "Failed to delete '" + dbname + "' (2)");
			}
		}
		if (dbname.startsWith("z_")) {
			String indexName = "i_"+dbname.substring(2, dbname.length());
			DatabaseFile.deleteDB(path, creatorId, indexName);
		}
	}

	/**
	 * Opens "name_creator.pdb" and fills the whole buffer from the given offset; a file too short
	 * for the buffer makes readFully throw EOFException, which returns false.
	 */
	public static boolean readFromFile(String path, String creatorId,
			String dbName, int offset, byte[] buffer, int buf_len) {
		String filePath = File.separator + path;
		if (filePath.length() > 0)
			if (!filePath.endsWith("" + File.separatorChar))
				filePath += File.separatorChar;

		dbName = dbName.replace(':', 'a');
		dbName = dbName.replace('/', 'a');
		dbName += "_";
		dbName += creatorId;

		if (!dbName.endsWith(".pdb"))
			dbName += ".pdb";

		FileInputStream dbfIStream = null;
		DataInputStream in = null;

		try {
			dbfIStream = new FileInputStream(new File(filePath + dbName));
			in = new DataInputStream(new BufferedInputStream(dbfIStream, 64000));

			// For an empty file nothing is skipped, and readFully then fails unless the buffer has
			// length zero.
			if (in.available() > 0) {
				in.skipBytes(offset);
			}
			in.readFully(buffer);

			dbfIStream.close();
			in.close();

		} catch (IOException ex) {
			try {
				if (dbfIStream != null)
					dbfIStream.close();
				if (in != null)
					in.close();
			} catch (Exception ex2) {

			}
			return false;
		}

		return true;
	}

	/**
	 * Reads a single record straight from disk using numRecords from open or the constructor,
	 * without touching the in-memory list.
	 */
	public DatabaseRec readNthItem(int itemNo) {
		DatabaseRec rec = new DatabaseRec();
		DataInputStream in = null;
		try {
			File file = new File(fullName);

			if (!dbname.endsWith(".pdb"))
				dbname += ".pdb";

			FileInputStream fis = new FileInputStream(file);
			in = new DataInputStream(new BufferedInputStream(fis, 64000));

			if (in.available() > 0) {
				long length = file.length();

				in.mark(64000);
				// Entry n starts at HEADER_SIZE + 8n, so item 2 is read at HEADER_SIZE + 16.
				in.skipBytes(DatabaseHdrType.HEADER_SIZE + itemNo * 8);
				int add = 0;
				if (itemNo < numRecords) {
					rec.setOffset(in.readInt());
					rec.setPosInFile(itemNo);
					if (itemNo < numRecords - 1) {
						// This read consumes the attribute byte and three unused bytes, so the
						// next int is the following entry's offset.
						in.readInt();
						add = (in.readInt() - rec.getOffset());
					} else {
						add = (int) (length - rec.getOffset()); // reclen
					}
				} else {
					// An out-of-range index sets the object-wide flag, so every later readNthItem
					// call on this object also returns null.
					databaseok = false;
				}
				if (databaseok) {
					// Resetting to the file-start mark works only while fewer than 64000 bytes
					// have been read; beyond that reset throws and null is returned.
					in.reset();
					in.skipBytes(rec.getOffset());
					byte[] temp = new byte[add];
					int bytesread = in.read(temp);
					if (in != null)
						in.close();
					// A short read returns null; otherwise a new record with the bytes, offset and
					// position is returned.
					if (bytesread == add) {
						DatabaseRec result = new DatabaseRec(temp, bytesread);
						result.setOffset(rec.getOffset());
						result.setPosInFile(rec.getPosInFile());
						return result;
					}
				}
			} else {
				Log.i("ub", "Unable to open database.");
			}
			fis.close();
			if (in != null) {
				in.close();
			}
		} catch (IOException e) {
			Log.e("ub", e.getMessage() + " (4)");
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex) {
					;
				}
			}
		}
		return null;
	}

	/**
	 * Marks a record deleted by overwriting its whole attribute byte with 1; the record bytes and
	 * the in-memory list are left untouched.
	 */
	public boolean deleteNthItem(int itemNo) {
		RandomAccessFile in = null;

		try {
			File file = new File(fullName);

			// A missing file also fails canWrite, so it returns false before any stream is opened.
			if (!file.canWrite()) {
				return false;
			}

			long length = file.length();
			in = new RandomAccessFile(file, "rw");

			if (length > 0) {
				final int ATTRIBUTES_OFFSET = 4;

				// Set delete bit in attributes field.
				byte[] array = new byte[1];
				array[0] = (byte) 1;

				// Item 3's attribute byte is at HEADER_SIZE + 24 + 4.
				in.seek(DatabaseHdrType.HEADER_SIZE + itemNo * 8 + ATTRIBUTES_OFFSET);
				in.write(array, 0, 1);

				in.close();
			}
		} catch (IOException e) {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex) {
					;
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Builds one record of 4-byte big-endian ints: the count followed by each record's code, so
	 * two records give 12 bytes.
	 */
	private void writeIndex() {
		byte[] temp = new byte[(numRecords + 1) * 4];
		int added = (numRecords + 1) * 4;
		temp[3] = (byte)((numRecords >> 0) & 0xff);
		temp[2] = (byte)((numRecords >> 8) & 0xff);
		temp[1] = (byte)((numRecords >> 16) & 0xff);
		temp[0] = (byte)((numRecords >> 24) & 0xff);
		for (int i = 0; i < numRecords; i++) {
			DatabaseRec rec = (DatabaseRec)records.get(i);
			int code = rec.getCode();
			int k = i + 1;
			temp[k * 4 + 3] = (byte)((code >> 0) & 0xff);
			temp[k * 4 + 2] = (byte)((code >> 8) & 0xff);
			temp[k * 4 + 1] = (byte)((code >> 16) & 0xff);
			temp[k * 4 + 0] = (byte)((code >> 24) & 0xff);
		}
		DatabaseRec drec = new DatabaseRec(temp, added);
		// Drops the first two characters, so "z_words.pdb" gives "i_words.pdb"; the only caller
		// checks the "z_" prefix first.
		String indexName = "i_"+dbname.substring(2, dbname.length());
		// The loading constructor reads any existing index file, and removeAll discards it so only
		// the new record is written.
		DatabaseFile df = new DatabaseFile(indexName, path, creatorId, false, 0, packageName);
		df.removeAll();
		df.add(drec);
		df.writeToFile();
	}
	
	byte[] getRecordBytes(int recnum) {
		DatabaseRec dbr = (DatabaseRec)records.get(recnum);
		return dbr.getRecordBytes();
	}
	
	public void sort() {
		Object[] temp = records.toArray();
		try {
			Arrays.sort(temp, new DatabaseRecComparator());
		}catch (ClassCastException ex) {
			throw ex;
		}
		records.clear();
		for (int i=0;i<temp.length;i++) {
			records.add(temp[i]);
		}
	}

	public boolean writeToFile() {		
		return writeToFile("");
	}
	/**
	 * Sorts if requested, deletes the old file, writes the header, the entry table, a two-byte gap
	 * and the record bytes, and writes the index for "z_" names only on success.
	 */
	public boolean writeToFile(String newDbname) {
		DatabaseHdrType hdr = new DatabaseHdrType();
		if (sortit) {
			sort();
		}

		hdr.setNumRecords(numRecords);
		hdr.setCreator(PalmHelper.getInt(creatorId));
		hdr.setName(dhtname);
		String targetDbname = newDbname;
		// An empty argument writes under the current dbname; a new name changes only the target
		// file, and the dbname field stays as it was.
		if (targetDbname.length() <=0) {
			targetDbname = dbname;
		}
		// Removes the existing target file and, for "z_" names, its "i_" index before rewriting.
		deleteDB(path, creatorId, targetDbname);
		boolean writeHadError = false;
		int offset = DatabaseHdrType.HEADER_SIZE + numRecords * 8 + 2;
		for (long i = 0; i < numRecords; i++) {
			DatabaseRec temp = (DatabaseRec)records.get((int) i);
			offset += temp.getSize();
		}
		int extra = offset % 16;

		String fileName = targetDbname;
		if (!fileName.endsWith(".pdb")) {
			fileName = fileName + ".pdb";}
		DataOutputStream out = null;
		FileOutputStream os = null;
		String databasePathInternal = File.separator + path;
		if (!databasePathInternal.endsWith("" + File.separatorChar)) {
			databasePathInternal += File.separatorChar;
		}
		try {
			// If the stream cannot be opened, for example because the directory is missing, the
			// directories and file are created and the open is retried.
			try {
				os = new FileOutputStream(databasePathInternal
						+ fileName);
				out = new DataOutputStream(os);
			} catch (IOException ex) {
				File dirs = new File(databasePathInternal);
				dirs.mkdirs();
				File file = new File(databasePathInternal + fileName);
				file.createNewFile();
				os = new FileOutputStream(file); // rewrite the
																// file
				out = new DataOutputStream(os);
			}
			// write file
			int native_int = 0;
			// Record data starts after the header, the 8-byte entries and a 2-byte gap; with
			// record sizes 10 and 20 the offsets written are HEADER_SIZE + 18 and HEADER_SIZE +
			// 28.
			int offsetToFirstRecord = DatabaseHdrType.HEADER_SIZE + numRecords * 8 + 2;
			offset = offsetToFirstRecord;
			hdr.writeHeader(out);
			for (int i = 0; i < numRecords; i++) {
				out.writeInt(offset);
				// Attribute bytes are written as zero, so delete marks set by deleteNthItem are
				// cleared on rewrite.
				out.writeByte(0);
				out.writeByte(0);
				out.writeByte(0);
				out.writeByte(0);
				DatabaseRec temp = (DatabaseRec)records.get(i);
				offset += temp.getSize();
			}
			// The two zero bytes that the +2 in the offset calculation accounts for.
			out.writeShort(native_int);
			// write records
			for (int i = 0; i < numRecords; i++) {
				DatabaseRec temp = (DatabaseRec)records.get(i);
				// The bytes written must be exactly getSize() long, or every later offset in the
				// entry table points to the wrong place.
				byte[] b = temp.getRecordBytes();
				out.write(b);
			}
			out.flush();
			out.close();
			os.close();
		} catch (IOException ex) {
			writeHadError = true;
			Log.e("ub", ex.getMessage() + " (5)");
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (IOException e) {
                    ;
                }
			}
		}
		if (writeHadError) {
			// A failed write deletes the file named by dbname and reports false; no index is
			// written.
			deleteDatabase();
			return false;
		}
		if (dbname.startsWith("z_")) {
			writeIndex();
		}
		return true;
	}

	public int getNumberOfRecords() {
		return numRecords;
	}
	/**
	 * Both names get ".pdb"; dbname and fullName are updated only when the rename succeeds, and a
	 * failed rename changes nothing and reports nothing.
	 */
	public void renameDB(String newdbname) {
		String dbnameA = dbname;
		if (!dbnameA.endsWith(".pdb")) {
			dbnameA += ".pdb";
		}
		if (!newdbname.endsWith(".pdb")) {
			newdbname += ".pdb";
		}
		String dir = File.separator + path;
		if (!dir.endsWith("" + File.separatorChar)) {
			dir += File.separatorChar;
		}
		File from = new File(dir + dbnameA);
		File to = new File(dir + newdbname);
		if (from.renameTo(to)) {
			dbname = newdbname;
			fullName = dir + newdbname;
		}
	}
}
