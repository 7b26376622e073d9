/*
 * Keeps cloud accounts in numbered slots of the private "ZArchiverCloud" preferences: "pcount"
 * holds the slot count, title and provider type are stored as they are, and server, user and
 * password are encrypted with CryptoHelper. All encryption and decryption use the bytes of one
 * stored "iv" string from getOrCreateIv. addAccount picks the next slot and counts it only after
 * saveAccount succeeds. loadAccounts lists slots without decrypting, and serializeAccount and
 * parseAccount map an account to and from a "~`"-joined string.
 */
package accounts;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;


import java.util.ArrayList;

import crypto.CryptoHelper;
import ru.dornezo.zarchivercloud.Utils;

public abstract class CloudAccounts {
    public static final String[] SUPPORTED_LANGUAGES = {"ru", "bg", "hi", "hr", "hu", "ja"};

    /**
     * Example: with pcount 3 the account gets key "3" and pcount becomes 4; if saving fails,
     * pcount stays 3 and the next add reuses slot 3.
     */
    public static void addAccount(Context context, CloudAccount cloudAccount) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ZArchiverCloud", Context.MODE_PRIVATE);
        int count = sharedPreferences.getInt("pcount", 0);
        cloudAccount.key = Integer.toString(count);
        if (saveAccount(context, cloudAccount)) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            count++;
            edit.putInt("pcount", count);
            edit.apply();
        }
    }

    /**
     * Returns null unless there are exactly five fields; a non-numeric fifth field throws
     * NumberFormatException to the caller.
     */
    public static CloudAccount parseAccount(String serialized) {
        String[] split = Utils.split(serialized, "~`");
        if (split.length != 5) {
            return null;
        }
        String title = split[0];
        String server = split[1];
        String user = split[2];
        String password = split[3];
        int providerType = Integer.parseInt(split[4]);
        CloudAccount cloudAccount = new CloudAccount();
        // Every parsed account gets key "0", and saveAccount writes to the slot its key names.
        cloudAccount.key = "0";
        cloudAccount.title = title;
        cloudAccount.server = server;
        cloudAccount.user = user;
        cloudAccount.password = password;
        cloudAccount.providerType = providerType;
        return cloudAccount;
    }

    /**
     * Returns null if any step throws, instead of a partly filled account.
     */
    public static CloudAccount loadAccount(Context context, String key) {
        try {
            CryptoHelper cryptoHelper = new CryptoHelper(context);
            SharedPreferences sharedPreferences = context.getSharedPreferences("ZArchiverCloud", Context.MODE_PRIVATE);
            byte[] secret = getOrCreateIv(sharedPreferences).getBytes();
            CloudAccount cloudAccount = new CloudAccount();
            cloudAccount.key = key;
            cloudAccount.title = sharedPreferences.getString("ptitle" + key, null);
            cloudAccount.providerType = sharedPreferences.getInt("pprot" + key, 0);
            cloudAccount.server = cryptoHelper.decrypt(sharedPreferences.getString("pserver" + key, null), secret);
            cloudAccount.user = cryptoHelper.decrypt(sharedPreferences.getString("puser" + key, null), secret);
            cloudAccount.password = cryptoHelper.decrypt(sharedPreferences.getString("ppwd" + key, null), secret);
            return cloudAccount;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Creates and stores the value on the first call and returns it unchanged after that. If slots
     * already exist but no value is stored, a fixed string is saved instead of a generated one,
     * and those slots are decrypted with it from then on.
     */
    public static String getOrCreateIv(SharedPreferences sharedPreferences) {
        String iv = sharedPreferences.getString("iv", null);
        if (iv == null) {
            if (sharedPreferences.getInt("pcount", 0) > 0) {
                iv = "fixed_direct";
            } else {
                iv = CryptoHelper.generateIv();
            }
            sharedPreferences.edit().putString("iv", iv).apply();
        }
        return iv;
    }

    /**
     * Uses only title and provider type, so nothing is decrypted. Keys are slot indices, and slots
     * with a null or empty title are skipped, so the list can be shorter than pcount.
     */
    public static ArrayList loadAccounts(Context context) {
        CloudAccount cloudAccount;
        SharedPreferences sharedPreferences = context.getSharedPreferences("ZArchiverCloud", Context.MODE_PRIVATE);
        int count = sharedPreferences.getInt("pcount", 0);
        ArrayList arrayList = new ArrayList(count);
        for (int i = 0; i < count; i++) {
            cloudAccount = new CloudAccount();
            cloudAccount.key = "" + i;
            cloudAccount.title = sharedPreferences.getString("ptitle" + i, null);
            cloudAccount.providerType = sharedPreferences.getInt("pprot" + i, 0);
            if (!TextUtils.isEmpty(cloudAccount.title)) {
                arrayList.add(cloudAccount);
            }
        }
        return arrayList;
    }

    /**
     * Overwrites the slot named by the account's key. If any encryption throws, apply is never
     * reached, nothing is written and false is returned. apply commits to disk asynchronously.
     */
    public static boolean saveAccount(Context context, CloudAccount cloudAccount) {
        try {
            CryptoHelper cryptoHelper = new CryptoHelper(context);
            SharedPreferences sharedPreferences = context.getSharedPreferences("ZArchiverCloud", Context.MODE_PRIVATE);
            byte[] secret = getOrCreateIv(sharedPreferences).getBytes();
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString("ptitle" + cloudAccount.key, cloudAccount.title);
            edit.putInt("pprot" + cloudAccount.key, cloudAccount.providerType);
            edit.putString("pserver" + cloudAccount.key, cryptoHelper.encrypt(cloudAccount.server, secret));
            edit.putString("puser" + cloudAccount.key, cryptoHelper.encrypt(cloudAccount.user, secret));
            edit.putString("ppwd" + cloudAccount.key, cryptoHelper.encrypt(cloudAccount.password, secret));
            edit.apply();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Field order must match parseAccount: title, server, user, password, then provider type.
     */
    public static String serializeAccount(CloudAccount cloudAccount) {
        return cloudAccount.title + "~`" + cloudAccount.server + "~`" + cloudAccount.user + "~`" + cloudAccount.password + "~`" + cloudAccount.providerType;
    }
}
