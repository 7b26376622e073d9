/*
 * Thread that copies an input stream into a file descriptor and then closes both. The input and
 * output fields must be set before start. On any exception the descriptor is closed with an error
 * message, so the reading side learns that the copy failed.
 */
package accounts;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamCopyThread extends Thread {
    public InputStream input;
    public ParcelFileDescriptor output;

    @Override
    public final void run() {
        InputStream inputStream = input;
        byte[] buf = new byte[8192];
        OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(output.getFileDescriptor()));
        String err = null;
        try {
            int len;
            // Copies in 8 KB chunks until read returns -1; a read of 0 bytes just loops again.
            while ((len = inputStream.read(buf)) >= 0) {
                outputStream.write(buf, 0, len);
            }
            inputStream.close();
            outputStream.flush();
        } catch (IOException e) {
            Log.e(StreamCopyThread.class.getSimpleName(), "Exception transferring file", e);
            err = "Transfer error";
        } catch (Exception e) {
            Log.e(StreamCopyThread.class.getSimpleName(), "Exception transferring file", e);
            err = "Transfer error";
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
            }
            try {
                // closeWithError passes the failure on to the other end of the descriptor instead
                // of a plain end of data.
                if (err != null)
                    output.closeWithError(err);
                else
                    output.close();
                outputStream.close();
            } catch (Exception e) {
            }
        }
    }
}
