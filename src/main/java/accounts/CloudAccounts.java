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
     * The new account takes the current count as its slot key. The count grows only when the save
     * succeeds, so a failed save reuses the slot.
     */
    public static void addAccount(Context context, CloudAccount cloudAccount) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ZArchiverCloud", 0);
        int i = sharedPreferences.getInt("pcount", 0);
        cloudAccount.key = Integer.toString(i);
        if (saveAccount(context, cloudAccount)) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            i++;
            edit.putInt("pcount", i);
            edit.apply();
        }
    }

    /**
     * Requires exactly five parts, else null; the last must be an integer or parseInt throws. The
     * key is always "0".
     */
    public static CloudAccount parseAccount(String s) {
        String[] split = Utils.split(s, "~`");
        if (split.length != 5) {
            return null;
        }
        String str = split[0];
        String str2 = split[1];
        String str3 = split[2];
        String str4 = split[3];
        int providerType = Integer.parseInt(split[4]);
        CloudAccount cloudAccount = new CloudAccount();
        cloudAccount.key = "0";
        cloudAccount.title = str;
        cloudAccount.server = str2;
        cloudAccount.user = str3;
        cloudAccount.password = str4;
        cloudAccount.providerType = providerType;
        return cloudAccount;
    }

    /**
     * Any failure, including a failed decryption, yields null rather than a partly filled account.
     */
    public static CloudAccount loadAccount(Context context, String str) {
        try {
            CryptoHelper cryptoHelper = new CryptoHelper(context);
            SharedPreferences sharedPreferences = context.getSharedPreferences("ZArchiverCloud", 0);
            byte[] bytes = getOrCreateIv(sharedPreferences).getBytes();
            CloudAccount cloudAccount = new CloudAccount();
            cloudAccount.key = str;
            cloudAccount.title = sharedPreferences.getString("ptitle" + str, null);
            cloudAccount.providerType = sharedPreferences.getInt("pprot" + str, 0);
            cloudAccount.server = cryptoHelper.decrypt(sharedPreferences.getString("pserver" + str, null), bytes);
            cloudAccount.user = cryptoHelper.decrypt(sharedPreferences.getString("puser" + str, null), bytes);
            cloudAccount.password = cryptoHelper.decrypt(sharedPreferences.getString("ppwd" + str, null), bytes);
            return cloudAccount;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Once stored, this value never changes and every account shares it; changing it leaves
     * existing ciphertexts undecryptable. A store that already has accounts gets a constant, an
     * empty one gets a generated value.
     */
    public static String getOrCreateIv(SharedPreferences sharedPreferences) {
        String string = sharedPreferences.getString("iv", null);
        if (string == null) {
            if (sharedPreferences.getInt("pcount", 0) > 0) {
                string = "fixed_direct";
            } else {
                string = CryptoHelper.generateIv();
            }
            sharedPreferences.edit().putString("iv", string).apply();
        }
        return string;
    }

    /**
     * Reads only title and protocol, and skips slots with empty titles, so list positions can
     * differ from keys.
     */
    public static ArrayList loadAccounts(Context context) {
        CloudAccount cloudAccount;
        SharedPreferences sharedPreferences = context.getSharedPreferences("ZArchiverCloud", 0);
        int i = sharedPreferences.getInt("pcount", 0);
        ArrayList arrayList = new ArrayList(i);
        for (int i2 = 0; i2 < i; i2++) {
            cloudAccount = new CloudAccount();
            cloudAccount.key = "" + i2;
            cloudAccount.title = sharedPreferences.getString("ptitle" + i2, null);
            cloudAccount.providerType = sharedPreferences.getInt("pprot" + i2, 0);
            if (!TextUtils.isEmpty(cloudAccount.title)) {
                arrayList.add(cloudAccount);
            }
        }
        return arrayList;
    }

    /**
     * Overwrites the slot named by the account's key. Because apply comes last, an exception
     * writes nothing and returns false.
     */
    public static boolean saveAccount(Context context, CloudAccount cloudAccount) {
        try {
            CryptoHelper cryptoHelper = new CryptoHelper(context);
            SharedPreferences sharedPreferences = context.getSharedPreferences("ZArchiverCloud", 0);
            byte[] bytes = getOrCreateIv(sharedPreferences).getBytes();
            SharedPreferences.Editor edit = sharedPreferences.edit();
            CloudAccount cloudAccount2 = cloudAccount;
            edit.putString("ptitle" + cloudAccount2.key, cloudAccount2.title);
            edit.putInt("pprot" + cloudAccount2.key, cloudAccount2.providerType);
            edit.putString("pserver" + cloudAccount2.key, cryptoHelper.encrypt(cloudAccount2.server, bytes));
            edit.putString("puser" + cloudAccount2.key, cryptoHelper.encrypt(cloudAccount2.user, bytes));
            edit.putString("ppwd" + cloudAccount2.key, cryptoHelper.encrypt(cloudAccount2.password, bytes));
            edit.apply();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Field order must match parseAccount: title, summary, host, root, then provider type.
     */
    public static String serializeAccount(CloudAccount cloudAccount) {
        return cloudAccount.title + "~`" + cloudAccount.server + "~`" + cloudAccount.user + "~`" + cloudAccount.password + "~`" + cloudAccount.providerType;
    }
}
