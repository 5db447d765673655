/*
 * Represents one entry in an index list: a display name plus either a content target (id, page,
 * optional anchor) or a link to a sub-index (file, offset). Entries are built from explicit fields
 * or decoded from a 4-byte record. They sort by a string key made from the name, category and
 * target, and getUrl turns the content target into an id-toc-page string. Level, expansion,
 * position and header flags are set by callers and only stored here.
 */
package com.quanetix.android.index;

import com.quanetix.android.utility.PalmHelper;

public class IndexEntry implements Comparable<IndexEntry>{
	
	private boolean isalpha = false;
	private boolean subindex;
	private boolean expanded=false;
	private int level = 0;
	private int id;   					// code, tid
	private String name;
	private int catcode = 0;
	private int page=0;

	/**
	 * Bit masks for the first byte of a record; the byte constructor tests only PAGELINK and
	 * INDEXLINK.
	 */
	public static byte PAGELINK=1;   	//bit 1: 0=use plain id for id 1=id is page,id split up
	public static byte INDEX_TREE=16;   	//bit 5: 1 = this is tree entry
	public static byte INDEX_INTERACTION=32;   	//bit 6: 0=significance, 1=interaction
	public static byte INDEX_NONALPHA=64;   	//bit 7: 0 = not in alpha order in tree
	public static byte INDEXLINK=-128;
	/**
	 * Only the index-link branch of the byte constructor assigns this, keeping the whole first
	 * byte so callers can test the tree, interaction and non-alpha bits; elsewhere it stays 0.
	 */
	private byte type;					//bits: link=128,0=page 1=idx, 16=tree, 32=intrx, 64=nonalph
	private int file;
	private int offset;
	private int toc = 0;						//Section's TOC for page
	/**
	 * Stays -1 until setIndexPosition is called.
	 */
	private int indexPosition = -1;
	private boolean isSignificanceHeader = false;
	private boolean isSelectedDrugsHeader = false;
	private boolean isInteractionsHeader = false;
	private boolean isInteraction = false;
	private String imgName = null;	// image name
	private String parentName = null;	// parent name
	private String anchor = null;		// anchor within file
	private int catindType = 1;

	private String searchString = null; 	//search string

	//CONSTRUCTORS
	public IndexEntry(String name, 
				int id, 
				int page, 
				int catcode, 
				boolean subindex, 
				boolean isalpha, 
				String imgName,
				String parentName,
				String anchor,
				int catindType) {
		this.isalpha = isalpha;
		this.subindex = subindex;
		this.name = name;
		this.id = id;
		this.page = page;
		this.catcode = catcode;
		this.imgName = imgName;
		this.parentName = parentName;
		this.anchor = anchor;
		this.catindType = catindType;
	}
	/**
	 * Decodes the four bytes starting at pos; the bounds are not checked, so trx must hold pos+3.
	 */
	public IndexEntry(byte[] trx, int pos, String name, int catcode) {
		this.catcode=catcode;
		this.name=name;
		pos+=0;
		
		// PAGELINK is tested first, so a byte with both bit 0 and bit 7 set is read as a page
		// link. Example: first byte 0x07 gives 7 & 0xfe = 6, shifted to page 3; the mask also
		// strips sign extension, so page is 0..127.
		if ((trx[pos] & PAGELINK ) != 0) {
			page=trx[pos] & 0xfe;
			page>>=1;
			id=PalmHelper.getInt((byte)0,trx[pos+1],trx[pos+2],trx[pos+3]);
			subindex=false;
		} else {
			// INDEXLINK is -128, so this tests bit 7 of the first byte.
			if ((trx[pos] & INDEXLINK) != 0) {
				type=trx[pos];
				subindex=true;
				file=trx[pos+1];
				offset=PalmHelper.getShort(trx[pos+2],trx[pos+3]);
			} else {
				// With neither flag set, all four bytes form the id and there is no page.
				page=0;
				id=PalmHelper.getInt(trx[pos],trx[pos+1],trx[pos+2],trx[pos+3]);
				subindex=false;
			}
		}	
	}
	public IndexEntry(String name, int id, int page, int catcode, String imgName) {
		this(name,
				id,
				page,
				catcode,  
				false, 
				false, 
				imgName,
				null,
				null,
				1);
	}
	/**
	 * Leaves id, page and type at 0, subindex false and catindType 1.
	 */
	public IndexEntry(String name) {
		this.name=name;
	}
	public boolean isAlpha() {
		return isalpha;
	}
	
	public String toString() {
		return name;
	}
	public String getInfo() {
		String inf = (subindex ? "+" : "")+name;
		if (!subindex) 
			return inf+" code:"+id+" page:"+page;
		else 
			return inf+" offset:"+offset+" file:"+file;
	}



	public String getName() {
		return name;
	}
	public boolean isSubindex() {
		return subindex;
	}
	public int getId() {
		return id;
	}

	
	public void setLevel(int level) {this.level=level;}
	public int getLevel() {return level;}		
	public byte getType() {return type;}
	public int getOffset() {return offset;}
	public int getFile() {return file;}

	public void setName(String name) {this.name=name;}

	void setExpanded(boolean expanded) {
		this.expanded=expanded;
	}

	public int getToc() {return toc;}
	public int getPage() {return page;}
	public boolean isExpanded() {return expanded;}
	public void setIndexPosition(int pos) {this.indexPosition=pos;}
	public int getIndexPosition() {return this.indexPosition;}
	public void setIsSignificanceHeader(boolean isSignificance) {this.isSignificanceHeader = isSignificance;}
	public void setIsSelectedDrugsHeader(boolean isSelDrugs) {this.isSelectedDrugsHeader = isSelDrugs;}
	public void setIsIntearctionsHeader(boolean isIntr) {this.isInteractionsHeader = isIntr;}
	public boolean getIsSignificanceHeader() {return isSignificanceHeader;}
	public boolean getIsSelectedDrugsHeader() {return isSelectedDrugsHeader;}
	public boolean getIsInteractionsHeader() {return isInteractionsHeader;}
	public void setIsInteraction(boolean isInteraction) {this.isInteraction = isInteraction;}
	public boolean getIsInteraction() {return isInteraction;}
	
	/**
	 * Example: name "Aspirin", catcode 5, id 12, page 3 gives "aspirin   5 123". The key is
	 * compared as text, so numbers sort digit by digit.
	 */
	public String toComp() {
		// sort key: lowercased name, category code, then link target
		String rc=name.toLowerCase()+"   "+catcode;
		return (subindex ? rc+" "+offset+file : rc+" "+id+page);
	
	}
	/**
	 * Example: id 42, toc -1, page 3, anchor "sec" gives "42-0-3#sec"; a toc of -1 is written as
	 * 0.
	 */
	public String getUrl() {
		int toc = getToc();
		String anchor=getAnchor();
		if (toc == -1) toc=0; 
		if (anchor!=null) {
			return (getId()+"-"+toc+"-"+getPage()+"#"+anchor);
		}
		else {
			return (getId()+"-"+toc+"-"+getPage());
		}
	}

	public int compareTo(IndexEntry other) {
		return toComp().compareTo(other.toComp());
	}

	public int getCatCode() {
		return catcode;
	}
	public boolean hasImageName() {
		return (imgName!=null && imgName.length()>0);
	}
	public String getImageName() {
		// Without an image name the id is used instead, e.g. id 42 gives "42".
		if(!hasImageName()) return ""+getId();
		return imgName;
	}
	public String getParentName() {
		return parentName;
	}
	public String getAnchor() {
		return anchor;
	}

	public String getSearchString() {
		return searchString;
	}
	public void setSearchString(String str) {
		searchString=str;
	}
	public int getCatindType() {
		return catindType;
	}


}
