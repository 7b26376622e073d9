/*
 * Thread that hands the readable side of a descriptor to the cloud client as the body of an upload
 * into the given folder. A nonzero result code or any exception closes the descriptor with an
 * error message; otherwise it is closed normally. Finally the thread removes itself from the
 * provider's transfers collection while locking that collection.
 */
package accounts;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

import app.drive.CloudProvider;
import ru.dornezo.zarchivercloud.RemoteFSProvider;

public final class UploadThread extends Thread {
    public final RemoteFSProvider provider;
    public final String folder;
    public final String folderId;
    public final String fileName;
    public final ParcelFileDescriptor pipe;
    public final CloudProvider client;
    public final long length;

    public UploadThread(RemoteFSProvider fsProvider, String dir, String dirId, String file, ParcelFileDescriptor fd, CloudProvider cloudProvider, long size) {
        provider = fsProvider;
        folder = dir;
        folderId = dirId;
        fileName = file;
        pipe = fd;
        client = cloudProvider;
        length = size;
    }

    @Override
    public final void run() {
        int res = 0;
        FileInputStream in = new FileInputStream(pipe.getFileDescriptor());
        String err = null;
        try {
            Log.e(UploadThread.class.getSimpleName(), "Start put: " + fileName + "  /  " + length);
            res = client.uploadFile(folder, folderId, fileName, in, length);
            Log.e(UploadThread.class.getSimpleName(), "Put end");
            // A nonzero return from uploadFile counts as failure and its code goes into the
            // message, for example Upload error: 5 for code 5.
            if (res != 0)
                err = "Upload error: " + res;
        } catch (Exception e) {
            Log.e(UploadThread.class.getSimpleName(), "Exception transferring file", e);
            err = "Upload error";
        }
        try {
            if (err != null)
                pipe.closeWithError(err);
            else
                pipe.close();
        } catch (Exception e) {
        }
        try {
            in.close();
        } catch (IOException e) { }

        // Removal runs under the collection's monitor, and only after the descriptor and stream
        // are closed.
        synchronized (provider.transfers) {
            provider.transfers.remove(this);
        }
    }
}
