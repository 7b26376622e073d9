/*
 * Stores connection profiles as numbered slots in the private "ZArchiverCloud" SharedPreferences,
 * with keys such as "ptitle3" and "pprot3", and with "pcount" holding the slot count. add appends
 * a profile at slot pcount, and del shifts the later slots down. getList reads only the title and
 * protocol of each slot, while get also decrypts the server, user and password through
 * CryptoHelper. toString and fromString turn a profile into a single "~`"-joined string and back.
 */
package ru.dornezo.zarchivercloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import crypto.CryptoHelper;

import java.util.ArrayList;
import java.util.List;

public class Profiles {

	/**
	 * Stored in slot mId under keys prefix+mId. Server, user and password go through CryptoHelper; title
	 * and protocol are stored as given.
	 */
	public static class Profile {
		/**
		 * Used as the key suffix, so it must be the decimal slot number that get, save and del
		 * expect.
		 */
		public String mId; // Position in all list
		public String mTitle;
		public String mServer;
		public String mUser;
		public String mPwd;
		public int    mProtocol;
		Profile() {
		}
		Profile(String id, String title, String server, String user, String pwd, int protocol) {
			mId = id;
			mTitle = title;
			mServer = server;
			mUser = user;
			mPwd = pwd;
			mProtocol = protocol;
		}
	}

	/**
	 * mId is set from the loop index, and slots with a null or empty title are skipped. After such
	 * a skip, a profile's list position no longer equals its mId.
	 */
	public static List<Profile> getList(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("ZArchiverCloud", Context.MODE_PRIVATE);
		int  count = prefs.getInt("pcount", 0);
		List<Profile> list = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			Profile profile = new Profile();
			profile.mId = "" + i;
			profile.mTitle = prefs.getString("ptitle" + i, null);
			profile.mProtocol = prefs.getInt("pprot" + i, 0);
			if (!TextUtils.isEmpty(profile.mTitle)) list.add(profile);
		}
		return list;
	}

	/**
	 * Any exception, including one from CryptoHelper, is printed and turned into a null return.
	 */
	public static Profile get(Context context, String id) {
		try {
			CryptoHelper coder = new CryptoHelper(context);
			SharedPreferences prefs = context.getSharedPreferences("ZArchiverCloud", Context.MODE_PRIVATE);
			Profile profile = new Profile();
			profile.mId = id;
			profile.mTitle = prefs.getString("ptitle" + id, null);
			profile.mProtocol = prefs.getInt("pprot" + id, 0);
			profile.mServer = coder.decryptData(prefs.getString("pserver" + id, null));
			profile.mUser = coder.decryptData(prefs.getString("puser" + id, null));
			profile.mPwd = coder.decryptData(prefs.getString("ppwd" + id, null));
			return profile;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void add(Context context, Profile profile) {
		SharedPreferences prefs = context.getSharedPreferences("ZArchiverCloud", Context.MODE_PRIVATE);
		int count = prefs.getInt("pcount", 0);
		// The new slot number is the current count; with pcount 2 the profile is written to slot
		// "2", and pcount becomes 3.
		profile.mId = "" + count;
		// The count is raised only if save succeeded, so a failed encryption leaves pcount
		// unchanged.
		if (save(context, profile)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("pcount", ++ count);
			editor.apply();
		}
	}

	/**
	 * Overwrites all five keys of slot mId in one editor. apply writes in the background, so true
	 * only means the edits were queued without an exception.
	 */
	public static boolean save(Context context, Profile profile) {
		try {
			CryptoHelper coder = new CryptoHelper(context);
			SharedPreferences prefs = context.getSharedPreferences("ZArchiverCloud", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("ptitle" + profile.mId, profile.mTitle);
			editor.putInt("pprot" + profile.mId, profile.mProtocol);
			editor.putString("pserver" + profile.mId, coder.encryptData(profile.mServer));
			editor.putString("puser" + profile.mId, coder.encryptData(profile.mUser));
			editor.putString("ppwd" + profile.mId, coder.encryptData(profile.mPwd));
			editor.apply();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean del(Context context, String id) {
		try {
			SharedPreferences prefs = context.getSharedPreferences("ZArchiverCloud", Context.MODE_PRIVATE);
			int count = prefs.getInt("pcount", 0);
			// A non-numeric id throws here and is caught, giving false.
			int index = Integer.parseInt(id);
			if (count <= 0 || index >= count) return false;

			SharedPreferences.Editor editor = prefs.edit();
			// Example with count 3 and id "1": slot 1 takes slot 2's values, then slot 2 takes
			// slot 3's values. Slot 3 is empty, so null strings remove slot 2's string keys and
			// its protocol becomes 0. pcount then drops to 2.
			int slot, next;
			// Shift the following profiles down; the last slot gets cleared
			for (slot = index, next = slot + 1; next <= count; slot = next ++) {
				editor.putString("ptitle" + slot, prefs.getString("ptitle" + next, null));
				editor.putInt("pprot" + slot, prefs.getInt("pprot" + next, 0));
				editor.putString("pserver" + slot, prefs.getString("pserver" + next, null));
				editor.putString("puser" + slot, prefs.getString("puser" + next, null));
				editor.putString("ppwd" + slot, prefs.getString("ppwd" + next, null));
			}
			editor.putInt("pcount", -- count);
			editor.apply();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static int count(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("ZArchiverCloud", Context.MODE_PRIVATE);
		return prefs.getInt("pcount", 0);
	}

	/**
	 * Produces "title~`server~`user~`pwd~`protocol". The values are joined as plain text without
	 * encryption, and a field that itself holds "~`" would break fromString.
	 */
	public static String toString(Profile profile) {
		return profile.mTitle + "~`" + profile.mServer + "~`" +
			profile.mUser + "~`" + profile.mPwd + "~`" + profile.mProtocol;
	}

	public static Profile fromString(String value) {
		String[] fields = Utils.split(value, "~`");
		// Utils.split turns an empty field into null, so "t~`s~`u~`~`0" still gives five fields,
		// with a null password.
		if (fields.length != 5) return null;
		// The result always gets id "0". A fifth field that is not an integer makes parseInt
		// throw.
		return new Profile("0", fields[0], fields[1], fields[2], fields[3], Integer.parseInt(fields[4]));
	}
}
