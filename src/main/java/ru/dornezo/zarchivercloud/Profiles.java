package ru.dornezo.zarchivercloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import crypto.CryptoHelper;

import java.util.ArrayList;
import java.util.List;

public class Profiles {

	/**
	 * Stored in slot mId under keys prefix+mId. Server, user and password go through R2d2; title
	 * and protocol are stored as given.
	 */
	public static class Profile {
		public String mId; // Position in all list
		public String mTitle;
		public String mServer;
		public String mUser;
		public String mPwd;
		public int    mProtocol;
		Profile() {
		}
		Profile(String id, String title, String serv, String user, String pwd, int prot) {
			mId = id;
			mTitle = title;
			mServer = serv;
			mUser = user;
			mPwd = pwd;
			mProtocol = prot;
		}
	}

	/**
	 * Returns only title and protocol for slots 0..pcount-1. Slots with an empty title are
	 * skipped, so a list index can differ from mId.
	 */
	public static List<Profile> getList(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("ZArchiverCloud", Context.MODE_PRIVATE);
		int  count = prefs.getInt("pcount", 0);
		List<Profile> list = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			Profile mProfile = new Profile();
			mProfile.mId = "" + i;
			mProfile.mTitle = prefs.getString("ptitle" + i, null);
			mProfile.mProtocol = prefs.getInt("pprot" + i, 0);
			if (!TextUtils.isEmpty(mProfile.mTitle)) list.add(mProfile);
		}
		return list;
	}

	/**
	 * Returns null if reading or decrypting any field throws.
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
		// The new profile takes the next free slot. pcount only grows if saving succeeded.
		profile.mId = "" + count;
		if (save(context, profile)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("pcount", ++ count);
			editor.apply();
		}
	}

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
			// A non-numeric id throws here, and the method then returns false.
			int z = Integer.parseInt(id);
			if (count <= 0 || z >= count) return false;

			SharedPreferences.Editor editor = prefs.edit();
			int x, y;
			// Shift the following profiles down; the last slot gets cleared
			for (x = z, y = x + 1; y <= count; x = y ++) {
				editor.putString("ptitle" + x, prefs.getString("ptitle" + y, null));
				editor.putInt("pprot" + x, prefs.getInt("pprot" + y, 0));
				editor.putString("pserver" + x, prefs.getString("pserver" + y, null));
				editor.putString("puser" + x, prefs.getString("puser" + y, null));
				editor.putString("ppwd" + x, prefs.getString("ppwd" + y, null));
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

	public static String toString(Profile profile) {
		// A field that contains "~`" will not read back with fromString.
		return profile.mTitle + "~`" + profile.mServer + "~`" +
			profile.mUser + "~`" + profile.mPwd + "~`" + profile.mProtocol;
	}

	public static Profile fromString(String value) {
		String[] v = Utils.split(value, "~`");
		if (v.length != 5) return null;
		// Imported profiles get id "0". A non-numeric protocol field throws NumberFormatException.
		return new Profile("0", v[0], v[1], v[2], v[3], Integer.parseInt(v[4]));
	}
}
