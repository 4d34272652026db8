/*
 * Uploads a local file to Dropbox on a background task, using the access token saved by
 * DropBoxLoginActivity. upload() builds the remote path. The task then creates a client, streams
 * the file in overwrite mode and prints any Dropbox or I/O exception. Afterwards the caller's
 * callback runs on the UI thread.
 */
package quarorex.PET;

import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class DropBoxUploader {

    public void upload(File file, String folder, String target_file, Runnable success) {
        // With Android's '/' separator, folder "PET" and name "a.csv" give the path "/PET/a.csv".
        String targetPath = File.separator + folder + File.separator + target_file;
        UploadTask uploadTask = new UploadTask(file, targetPath, success);
        uploadTask.execute();
    }

    /**
     * Returns null when no token is stored, so callers must check the result before using it.
     */
    public static DbxClientV2 getClient() {
        if (!DropBoxLoginActivity.isConnected())
            return null;
        DbxRequestConfig config = new DbxRequestConfig("dropbox/PET", "en_US");
        return new DbxClientV2(config,DropBoxLoginActivity.getToken());
    }

    private class UploadTask extends AsyncTask {

        private File file;
        private String targetPath;
        private Runnable onSuccess;

        UploadTask(File file, String targetPath, Runnable onSuccess) {
            this.file = file;
            this.targetPath = targetPath;
            this.onSuccess = onSuccess;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                DbxClientV2 dbxClient = getClient();
                if (dbxClient==null)
                    return null;
                // try-with-resources closes the file stream after the upload, whether it succeeds
                // or throws.
                try (FileInputStream inputStream = new FileInputStream(file)) {
                    // OVERWRITE replaces any file already stored at targetPath.
                    dbxClient.files().uploadBuilder(targetPath)
                            .withMode(WriteMode.OVERWRITE)
                            .uploadAndFinish(inputStream);
                }
                Log.d("Upload Status", "Success");

            } catch (DbxException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (onSuccess!=null)
                onSuccess.run();
        }
    }
}
