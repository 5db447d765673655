package com.quanetix.android.images;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.quanetix.android.UBActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * An image (or other file: PDF, CAD) taken out of a resource bundle or a category, written to
 * the images folder under the data temp dir as "<type>_<id>_<name>". Record pages name such
 * images "img:<bundle id>/<name>" (a bundle resource) or "cat:<catCode>/<name>" (a category
 * property), or by the written file's URL.
 */
public class BundleImage extends ContentImage {

	/** Writes bytes (when not null) and points this image at the file. */
	public BundleImage(Context context, String type, String id, String name, byte[] bytes) {
		File dir = getImagesDir(context);
		// A '/' in the name becomes '_' so the file stays inside the images folder. type and id
		// must hold no '_', or processWrittenFileUrl cannot split the name back out.
		fileName = type + "_" + id + "_" + name.replace('/', '_');
		imageFile = new File(dir, fileName);
		fileUri = Uri.fromFile(imageFile);
		// With null bytes, no file is written; this object only points at the file.
		if (bytes != null) {
			dir.mkdirs();
			try (FileOutputStream out = new FileOutputStream(imageFile)) {
				out.write(bytes);
			} catch (IOException e) {
				Log.e("UB_BundleImage", "write " + imageFile + ": " + e);
			}
		}
	}

	private static File getImagesDir(Context context) {
		return new File(UBActivity.getDataTempDir(context) + IMAGE_DIR_NAME);
	}

	public static void deleteImagesDir(Context context) {
		UBActivity.deleteDir(getImagesDir(context));
	}

	/** A URL of a written image file: ".../images/<type>_<id>_<name>". */
	public static boolean isProperImageUrl(String url) {
		return processWrittenFileUrl(url) != null;
	}

	/** {type, bundle id or catCode, name} of an image URL ("img:", "cat:" or a written file), or null. */
	public static String[] processImageUrl(String url) {
		if (url.startsWith("img:") || url.startsWith("cat:")) {
			String rest = url.substring(4);
			int slash = rest.indexOf('/');
			// Rejects an empty id ("img:/a.png") and an empty name ("img:12/").
			if (slash <= 0 || slash == rest.length() - 1)
				return null;
			// "img:12/a.png" gives {"img", "12", "a.png"}: the type is without its colon.
			return new String[]{url.substring(0, 3), rest.substring(0, slash), rest.substring(slash + 1)};
		}
		return processWrittenFileUrl(url);
	}

	private static String[] processWrittenFileUrl(String url) {
		int dir = url.lastIndexOf("/" + IMAGE_DIR_NAME);
		// Only "file:" URLs count, and only the last images segment of the path is used.
		if (!url.startsWith("file:") || dir < 0)
			return null;
		// The split limit of 3 keeps any '_' in the name: "img_12_a_b.png" gives {"img", "12",
		// "a_b.png"}.
		String[] parts = url.substring(dir + 1 + IMAGE_DIR_NAME.length()).split("_", 3);
		return parts.length == 3 && parts[2].length() > 0 ? parts : null;
	}
}
