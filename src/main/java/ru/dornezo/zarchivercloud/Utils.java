package ru.dornezo.zarchivercloud;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Utils {

	public static int foundIndex(String[] arr, String el) {
		for (int i = 0; i < arr.length; i ++) {
			if (arr[i].equals(el)) return i;
		}
		return -1;
	}

	/**
	 * Empty fields become null, and a trailing empty field is dropped. Example: "a~`~`b" gives [a,
	 * null, b], and "a~`" gives [a].
	 */
	public static String[] split(String str, String rp) {
		int s = rp.length();
		List<String> list = new ArrayList<>();

		int j = 0;
		while (true) {
			int i = str.indexOf(rp, j);
			if (i <= -1) break;
			if (j != i) list.add(str.substring(j, i));
			else list.add(null);
			j = i + s;
		}
		if (j < str.length()) list.add(str.substring(j));

		String[] result = new String[list.size()];
		list.toArray(result);
		return result;
	}

	public static String getFileParent(String path) {
		int i = path.lastIndexOf('/');
		// Paths with no slash, or only a leading one, have no parent: "/a" and "a" both give "".
		if (i < 1) return "";
		else return path.substring(0, i);
	}

	public static String getFileName(String path) {
		int i = path.lastIndexOf('/');
		if (i == -1) return path;
		else return path.substring(i + 1);
	}

	/**
	 * Example: "/a//b" gives "a/b/", or "a/b" when fold is true. Each pass collapses only pairs,
	 * so "///" becomes "//".
	 */
	public static String getNormalPath(String path, boolean fold) {
		if (path.isEmpty() || "/".equals(path)) {
			return "";
		}
		String val;
		val = path.replaceAll("//", "/");
		if (val.startsWith("/")) val = val.substring(1);
		if (!fold && !val.endsWith("/")) {
			val = val + '/';
		}
		return val;
	}

	public static String getNormalPath(String path) {
		return getNormalPath(path, false);
	}

	public static String getServerHost(String host) {
		int i = host.indexOf("://");
		if (i < 0) i = 0;
		else i += + 3;
		int j = host.indexOf("/", i);
		if (j < 0) j = host.length();
		return host.substring(i, j);
	}

	public static String getUrl(String path) {
		try {
			URL url = new URL(path);
			// The multi-argument URI constructor quotes illegal characters such as spaces. User
			// info and the fragment are dropped.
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
