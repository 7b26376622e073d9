package accounts;

import android.os.AsyncTask;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ru.dornezo.zarchivercloud.PluginActivity;

public final class AccountListLoadTask extends AsyncTask<Void, Void, Object> {

    public final PluginActivity activity;

    public AccountListLoadTask(PluginActivity a) {
        activity = a;
    }

    @Override
    public final Object doInBackground(Void... params) {
        ArrayList<ListItem> ret = new ArrayList<ListItem>();
        PluginActivity a = activity;
        ret.add(new ListItem(0, a.getString(2131623983), a.getString(2131623984), a.getDrawable(2131165213)));
        ArrayList<CloudAccount> arr = CloudAccounts.loadAccounts(a);
        for (CloudAccount acc : arr) {
            ListItem i = new ListItem();
            i.position = 2;
            i.icon = PluginActivity.getProviderIcon(a, acc.providerType);
            i.title = acc.title;
            String s = "";
            switch (acc.providerType) {
            case 0:
                s = "WebDAV";
                break;
            case 1:
                s = "Yandex Disk";
                break;
            case 2:
                s = "Box.com";
                break;
            case 3:
                s = "Dropbox";
                break;
            case 4:
                s = "Mail.ru";
                break;
            case 5:
                s = "4shared";
                break;
            case 6:
                s = "Google Drive";
                break;
            case 7:
                s = "FTP";
                break;
            case 8:
                s = "MediaFire";
                break;
            default:
                break;
            }
            i.subtitle = s;
            i.key = acc.key;
            ret.add(i);
        }
        ret.add(new ListItem(3, a.getString(2131623966), a.getString(2131623967), null));
        ret.add(new ListItem(1, a.getString(2131623936), a.getString(2131623937), null));
        return ret;
    }

    @Override
    public final void onPreExecute() {
        PluginActivity a = activity;
        ((ListView)a.findViewById(2131230788)).setAdapter(null);
    }

    @Override
    public final void onPostExecute(Object result) {
        PluginActivity a = activity;
        ItemAdapter adapter = new ItemAdapter(a);
        if (result != null)
            adapter.items = (List<ListItem>)result;
        else
            adapter.items.clear();
        ((ListView)a.findViewById(2131230788)).setAdapter(adapter);
    }
}
