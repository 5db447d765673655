package com.quanetix.android.utility;

/**
 * One record of a Palm database file: its bytes, where it sits in the file, and the sort string
 * and code that DatabaseFile sorts by and writes into the "i_" index.
 */
public class DatabaseRec {

    private byte[] recordBytes = new byte[0];
    /**
     * size can be less than recordBytes.length, so use getSize and not the array length.
     */
    private int size;
    private int offset;
    private int posInFile;
    private byte attributes;
    private int code;
    private String sortString = "";

    public DatabaseRec() {
    }

    public DatabaseRec(byte[] bytes) {
        this(bytes, bytes.length);
    }

    public DatabaseRec(byte[] bytes, int len) {
        // The array is stored as given, so later changes by the caller show up in the record.
        recordBytes = bytes;
        size = len;
    }

    public byte[] getRecordBytes() {
        return recordBytes;
    }

    public void setRecordBytes(byte[] recordBytes) {
        this.recordBytes = recordBytes;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getPosInFile() {
        return posInFile;
    }

    public void setPosInFile(int posInFile) {
        this.posInFile = posInFile;
    }

    public void setAttributes(byte attributes) {
        this.attributes = attributes;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getSortString() {
        return sortString;
    }

    public void setSortString(String sortString) {
        // null becomes "", so the comparator never meets a null.
        this.sortString = sortString == null ? "" : sortString;
    }
}
