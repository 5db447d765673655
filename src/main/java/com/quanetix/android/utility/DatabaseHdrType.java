package com.quanetix.android.utility;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The 78-byte header of a Palm database (.pdb) file: a 32-byte zero-padded name, attributes,
 * version, three dates, modification number, app info and sort info ids, type, creator, unique
 * id seed, next record list id and, at bytes 76-77, the number of records. All values are
 * big-endian.
 */
public class DatabaseHdrType {

    /**
     * 32 (name) + 2 + 2 + 10 four-byte fields + 2 (record count) = 78.
     */
    public static final int HEADER_SIZE = 78;
    private static final int NAME_SIZE = 32;

    private String name = "";
    private int attributes;
    private int version;
    private int creationDate;
    private int modificationDate;
    private int type;
    private int creator;
    private int numRecords;

    // reads the header; false when the stream ends before the whole header
    public boolean read(DataInputStream in) {
        try {
            byte[] nameBytes = new byte[NAME_SIZE];
            in.readFully(nameBytes);
            name = PalmHelper.getString(nameBytes, 0);
            attributes = in.readUnsignedShort();
            version = in.readUnsignedShort();
            creationDate = in.readInt();
            modificationDate = in.readInt();
            in.readInt();   // last backup date
            in.readInt();   // modification number
            in.readInt();   // app info id
            in.readInt();   // sort info id
            type = in.readInt();
            creator = in.readInt();
            in.readInt();   // unique id seed
            in.readInt();   // next record list id
            numRecords = in.readUnsignedShort();
            return true;
        } catch (IOException e) {
            // An EOFException lands here too. Fields read before the stream ended keep their new
            // values.
            return false;
        }
    }

    public void writeHeader(DataOutputStream out) throws IOException {
        byte[] nameBytes = new byte[NAME_SIZE];
        // Names of 32 or more characters are cut to their first 31.
        PalmHelper.putString(name.length() < NAME_SIZE ? name : name.substring(0, NAME_SIZE - 1),
                nameBytes, 0);
        out.write(nameBytes);
        out.writeShort(attributes);
        out.writeShort(version);
        // Seconds since 1970, cast to int.
        int now = (int) (System.currentTimeMillis() / 1000);
        // A creation date that was read is kept. 0 means unset, and "now" is written instead.
        out.writeInt(creationDate != 0 ? creationDate : now);
        out.writeInt(now);
        // Backup date, modification number, and app-info and sort-info ids are always written as
        // 0; the values read are not kept.
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(type);
        out.writeInt(creator);
        out.writeInt(0);
        out.writeInt(0);
        // writeShort keeps only the low 16 bits, so counts above 65535 wrap.
        out.writeShort(numRecords);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public int getNumRecords() {
        return numRecords;
    }

    public void setNumRecords(int numRecords) {
        this.numRecords = numRecords;
    }

    public void setCreator(int creator) {
        this.creator = creator;
    }
}
