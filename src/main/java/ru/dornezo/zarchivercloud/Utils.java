/*
 * String and path helpers: an array lookup, a split that keeps empty pieces as null, path parent,
 * name and normalization, host extraction, URL re-encoding and quiet closing. Caught errors go to
 * DebugLog.
 */
package ru.dornezo.zarchivercloud;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Utils {

	public static int foundIndex(String[] array, String element) {
		for (int i = 0; i < array.length; i ++) {
			if (array[i].equals(element)) return i;
		}
		return -1;
	}

	/**
	 * Example: split("a~`~`b", "~`") gives ["a", null, "b"]. A trailing separator adds no final
	 * element, and an empty text gives an empty array.
	 */
	public static String[] split(String text, String separator) {
		int sepLength = separator.length();
		List<String> list = new ArrayList<>();

		int start = 0;
		while (true) {
			int end = text.indexOf(separator, start);
			if (end <= -1) break;
			if (start != end) list.add(text.substring(start, end));
			else list.add(null);
			start = end + sepLength;
		}
		if (start < text.length()) list.add(text.substring(start));

		String[] result = new String[list.size()];
		list.toArray(result);
		return result;
	}

	public static String getFileParent(String path) {
		int i = path.lastIndexOf('/');
		// An index below 1 covers both a path with no slash and a root-level path such as "/a",
		// and both give "".
		if (i < 1) return "";
		else return path.substring(0, i);
	}

	public static String getFileName(String path) {
		int i = path.lastIndexOf('/');
		if (i == -1) return path;
		else return path.substring(i + 1);
	}

	public static String getNormalPath(String path, boolean fold) {
		if (path.isEmpty() || "/".equals(path)) {
			return "";
		}
		String val;
		// Replaces each pair of slashes with one; "///" becomes "//", not "/".
		val = path.replaceAll("//", "/");
		if (val.startsWith("/")) val = val.substring(1);
		// With fold false, "/a/b" becomes "a/b/"; with fold true, it becomes "a/b".
		if (!fold && !val.endsWith("/")) {
			val = val + '/';
		}
		return val;
	}

	public static String getNormalPath(String path) {
		return getNormalPath(path, false);
	}

	public static String getServerHost(String url) {
		int start = url.indexOf("://");
		if (start < 0) start = 0;
		else start += 3;
		int end = url.indexOf("/", start);
		if (end < 0) end = url.length();
		return url.substring(start, end);
	}

	public static String getUrl(String path) {
		try {
			URL url = new URL(path);
			// The multi-argument URI constructor quotes illegal characters, so a space in the path
			// becomes %20. On any failure, the input is returned unchanged.
			URI uri = new URI(url.getProtocol(),
					null, url.getHost(), url.getPort(), url.getPath(), url.getQuery(), null);
			return uri.toURL().toString();
		} catch (Exception e) {
			DebugLog.e(e);
		}
		return path;
	}

	public static void closeSilently(java.io.Closeable closeable) {
		try {
			if (closeable != null) closeable.close();
		} catch (Exception e) {
			DebugLog.e(e);
		}
	}

	// Encodes a path for a URL, keeping its slashes: "/My docs" gives "/My%20docs".
	public static String encodePath(String path) {
		return android.net.Uri.encode(path, "/");
	}
}
