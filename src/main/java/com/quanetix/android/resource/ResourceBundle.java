package com.quanetix.android.resource;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.images.BundleImage;
import com.quanetix.android.images.ContentImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A bundle of named files (images, PDF and CAD files, style sheets, forms) kept as one resource
 * whose blob is a zip archive; bundle 0 holds the index icons. Bundles are read once and kept
 * until clearImageCache().
 */
public class ResourceBundle {

	private static final String TAG = "UB_ResourceBundle";
	private static final String[] TEXT_TYPES = {".css", ".xml", ".html", ".htm", ".js", ".txt"};
	/**
	 * This one cache, keyed by resource id, serves every context; the synchronized static methods
	 * guard it.
	 */
	private static final SparseArray<ResourceBundle> cache = new SparseArray<ResourceBundle>();

	private final int resId;
	private final HashMap<String, byte[]> files = new HashMap<String, byte[]>();
	private boolean error = false;

	/** The bundle of resource bundleResId; never null (hadError() tells when it is unreadable). */
	public static synchronized ResourceBundle getResourceBundle(Context context, int bundleResId) {
		// An unreadable bundle is cached too, so it is not read again until clearImageCache().
		ResourceBundle rb = cache.get(bundleResId);
		if (rb == null) {
			rb = new ResourceBundle(context, bundleResId);
			cache.put(bundleResId, rb);
		}
		return rb;
	}

	public static synchronized void clearImageCache() {
		cache.clear();
	}

	private ResourceBundle(Context context, int resId) {
		this.resId = resId;
		ResourceRec rec = ResourceDB.getResourceDB(context).getResourceByID(context, resId);
		// A missing resource or blob leaves the bundle empty and marked as unreadable.
		if (rec == null || rec.getBlob() == null) {
			error = true;
			return;
		}
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(rec.getBlob()))) {
			ZipEntry e;
			byte[] buf = new byte[8192];
			// Directory entries are skipped; each file is stored under its full path in the
			// archive.
			while ((e = zip.getNextEntry()) != null) {
				if (e.isDirectory())
					continue;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				int n;
				// read returns -1 at the end of the current entry.
				while ((n = zip.read(buf)) > 0)
					out.write(buf, 0, n);
				// When two entries share a name, the later one replaces the earlier.
				files.put(e.getName(), out.toByteArray());
			}
		} catch (IOException e) {
			Log.e(TAG, "bundle " + resId + ": " + e);
			error = true;
		}
		// An archive without files counts as unreadable.
		if (files.isEmpty())
			error = true;
	}

	public boolean hadError() {
		return error;
	}

	/** A file of the bundle: text files as a String, others as bytes; null when absent. */
	public Object get(String name) {
		byte[] b = files.get(name);
		if (b == null)
			return null;
		// The extension test ignores case, so ".CSS" is returned as text.
		String lower = name.toLowerCase();
		for (String t : TEXT_TYPES)
			if (lower.endsWith(t))
				return new String(b, StandardCharsets.UTF_8);
		return b;
	}

	/**
	 * Writes an image out for display: type "cat" takes property name of category id (a catCode),
	 * any other type takes file name of this bundle. err gets a message when there is no such
	 * image; the returned image then names a file that does not exist.
	 */
	public ContentImage createImage(Context context, String type, String id, String name, StringBuilder err) {
		byte[] bytes = null;
		// An id that is not a number finds no bytes, and err gets the message.
		if ("cat".equals(type)) {
			try {
				bytes = ContentCategory.getPropertyBytes(context, Integer.parseInt(id.trim()), name);
			} catch (NumberFormatException e) {
				bytes = null;
			}
		} else {
			bytes = files.get(name);
		}
		if (bytes == null && err != null)
			err.append("no image ").append(name).append(" in ").append(type).append(' ').append(id);
		// An image is returned even without bytes.
		return new BundleImage(context, type, id, name, bytes);
	}

	/**
	 * Writes the icon of a category (its property icon108, icon72 or icon, else its ACI, ICI or
	 * ICO resource) for use in a page; null when it has none.
	 */
	public ContentImage createCatIconContentImage(Context context, String catName, int catCode, StringBuilder err) {
		byte[] bytes = null;
		// The first key that has bytes wins, so icon108 comes before icon72 and icon.
		for (String key : new String[]{"icon108", "icon72", "icon"}) {
			if (bytes == null)
				bytes = ContentCategory.getPropertyBytes(context, catCode, key);
		}
		ResourceDB resDB = ResourceDB.getResourceDB(context);
		// Resources are searched only when no property had an icon, in the order ACI, ICI, ICO.
		for (String resType : new String[]{"ACI", "ICI", "ICO"}) {
			if (bytes == null) {
				ResourceRec rec = resDB.getResourceByExtra(context, catName, resType);
				if (rec != null)
					bytes = rec.getBlob();
			}
		}
		if (bytes == null) {
			if (err != null)
				err.append("no icon for ").append(catName);
			return null;
		}
		return new BundleImage(context, "caticon", "" + catCode, "icon.png", bytes);
	}

	@Override
	public String toString() {
		return "bundle " + resId + (error ? " (unreadable)" : " " + files.keySet());
	}
}
