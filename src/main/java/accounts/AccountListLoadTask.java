/*
 * Builds the account screen's list off the main thread and installs it in the activity's list
 * view. onPreExecute detaches the current adapter, doInBackground assembles the items from string
 * resources and the stored accounts, and onPostExecute wraps the result in a new ItemAdapter. The
 * list always starts with the add entry and ends with the profiles and about entries, with one
 * entry per stored account between them.
 */
package accounts;

import android.os.AsyncTask;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ru.dornezo.zarchivercloud.PluginActivity;
import ru.dornezo.zarchivercloud.R;

public final class AccountListLoadTask extends AsyncTask<Void, Void, Object> {

    public final PluginActivity activity;

    public AccountListLoadTask(PluginActivity pluginActivity) {
        activity = pluginActivity;
    }

    @Override
    public final Object doInBackground(Void... params) {
        ArrayList<ListItem> ret = new ArrayList<ListItem>();
        PluginActivity pluginActivity = activity;
        // Items are tagged by type: 0 for the add entry, 2 for each account, 3 for profiles and 1
        // for about.
        ret.add(new ListItem(0, pluginActivity.getString(R.string.add_account_title), pluginActivity.getString(R.string.add_account_summary), pluginActivity.getDrawable(R.drawable.ic_add)));
        ArrayList<CloudAccount> accounts = CloudAccounts.loadAccounts(pluginActivity);
        for (CloudAccount acc : accounts) {
            ListItem item = new ListItem();
            item.type = 2;
            // The provider type selects both the icon and the subtitle; any type outside 0 to 8
            // leaves the subtitle empty.
            item.icon = PluginActivity.getProviderIcon(pluginActivity, acc.providerType);
            item.title = acc.title;
            String providerName = "";
            switch (acc.providerType) {
            case 0:
                providerName = "WebDAV";
                break;
            case 1:
                providerName = "Yandex Disk";
                break;
            case 2:
                providerName = "Box.com";
                break;
            case 3:
                providerName = "Dropbox";
                break;
            case 4:
                providerName = "Mail.ru";
                break;
            case 5:
                providerName = "4shared";
                break;
            case 6:
                providerName = "Google Drive";
                break;
            case 7:
                providerName = "FTP";
                break;
            case 8:
                providerName = "MediaFire";
                break;
            default:
                break;
            }
            item.subtitle = providerName;
            item.key = acc.key;
            ret.add(item);
        }
        ret.add(new ListItem(3, pluginActivity.getString(R.string.profiles_title), pluginActivity.getString(R.string.profiles_summary), null));
        ret.add(new ListItem(1, pluginActivity.getString(R.string.about_title), pluginActivity.getString(R.string.about_summary), null));
        return ret;
    }

    @Override
    public final void onPreExecute() {
        PluginActivity pluginActivity = activity;
        ((ListView)pluginActivity.findViewById(R.id.list)).setAdapter(null);
    }

    @Override
    public final void onPostExecute(Object result) {
        PluginActivity pluginActivity = activity;
        ItemAdapter adapter = new ItemAdapter(pluginActivity);
        // doInBackground never returns null, so the else branch is only a fallback that empties
        // the new adapter's list.
        if (result != null)
            adapter.items = (List<ListItem>)result;
        else
            adapter.items.clear();
        ((ListView)pluginActivity.findViewById(R.id.list)).setAdapter(adapter);
    }
}
