package com.quanetix.android.category;

import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.index.IndexNode;

/**
 * One top-level index tab of a content category, shown as its own entry on the home list when
 * the app has a single content category.
 */
public class IndexNodeCategory extends ContentCategory {

	private IndexNode indexNode;
	private int indexNodePosition;

	public static final Parcelable.Creator<IndexNodeCategory> CREATOR = new Parcelable.Creator<IndexNodeCategory>() {
		public IndexNodeCategory createFromParcel(Parcel in) {
			return new IndexNodeCategory(in);
		}

		public IndexNodeCategory[] newArray(int size) {
			return new IndexNodeCategory[size];
		}
	};

	public IndexNodeCategory(ContentCategory cat, IndexNode node, int pos) {
		// Copies the category's identity and paths but not levelStyles.
		super(cat);
		indexNode = node;
		indexNodePosition = pos;
	}

	protected IndexNodeCategory(Parcel in) {
		super(in);
		String nodeName = in.readString();
		int code = in.readInt();
		// writeToParcel stores the node's code. A code of 0 or less comes back through the
		// name-only constructor.
		indexNode = code > 0 ? new IndexNode(nodeName, code) : new IndexNode(nodeName);
		indexNodePosition = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		// indexNode must not be null when parcelled.
		out.writeString(indexNode.getName());
		out.writeInt(indexNode.getCode());
		out.writeInt(indexNodePosition);
	}

	public IndexNode getIndexNode() {
		return indexNode;
	}

	public int getIndexNodePosition() {
		return indexNodePosition;
	}

	public String getIndexNodeName() {
		return indexNode.getName();
	}
}
