package com.quanetix.android.model;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

/**
 * The items of an XML resource whose elements below the root each carry attributes (the
 * registration form's professions: code, then name), as a spinner's adapter. Each item shows its
 * last attribute; the first item is the prompt.
 */
public class ProfXmlListModel extends BaseAdapter
{
	private static final String TAG = "UB_ProfXmlListModel";

	// one element: its attribute values, in the order the XML gives them
	public static class SingleXMLTag
	{
		private final String name;
		private final ArrayList<String> attrs = new ArrayList<>();

		public SingleXMLTag(String name)
		{
			this.name = name;
		}

		public String getName()
		{
			return name;
		}

		public String getAttr(int index)
		{
			// An index out of range gives null rather than throwing.
			return index >= 0 && index < attrs.size() ? attrs.get(index) : null;
		}

		public int getNumAttrs()
		{
			return attrs.size();
		}

		// what the spinner shows: the last attribute (the name)
		public String getDisplayText()
		{
			// An element without attributes shows as empty text.
			return attrs.isEmpty() ? "" : attrs.get(attrs.size() - 1);
		}

		@Override
		public String toString()
		{
			return getDisplayText();
		}
	}

	private final Activity activity;
	private final ArrayList<SingleXMLTag> tags = new ArrayList<>();

	public ProfXmlListModel(Activity activity, int xmlResId)
	{
		this.activity = activity;
		XmlResourceParser parser = activity.getResources().getXml(xmlResId);
		try
		{
			// depth counts the elements open now: 1 is the root, 2 its children, the items. Deeper
			// elements are not items, and neither are their attributes.
			int depth = 0;
			// The loop starts from the parser's current event rather than calling next() first, so
			// the first event is not skipped.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
			{
				if (event == XmlPullParser.START_TAG)
				{
					depth++;
					if (depth == 2)
					{
						SingleXMLTag tag = new SingleXMLTag(parser.getName());
						for (int i = 0; i < parser.getAttributeCount(); i++)
							tag.attrs.add(parser.getAttributeValue(i));
						tags.add(tag);
					}
				}
				else if (event == XmlPullParser.END_TAG)
				{
					depth--;
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "reading the list: " + e);
		}
		finally
		{
			// Closed on every path, including after a parse error.
			parser.close();
		}
	}

	@Override
	public int getCount()
	{
		return tags.size();
	}

	@Override
	public Object getItem(int position)
	{
		return tags.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return getRow(android.R.layout.simple_spinner_item, position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		return getRow(android.R.layout.simple_spinner_dropdown_item, position, convertView, parent);
	}

	private View getRow(int layoutId, int position, View convertView, ViewGroup parent)
	{
		// A recycled row is reused only if it is a TextView. The cast of the inflated row relies
		// on both spinner layouts being a single TextView.
		TextView tv = convertView instanceof TextView ? (TextView) convertView
				: (TextView) activity.getLayoutInflater().inflate(layoutId, parent, false);
		tv.setText(tags.get(position).getDisplayText());
		return tv;
	}
}
