/*
 * Downloads a batch of files, one after another, on a single background thread, then reports the
 * whole batch to its listener on the main thread. The instance download method starts the thread.
 * The static download fetches one URL into its destination file, and its boolean result is stored
 * in that item's mCompleted, which the listener reads through completed(). The listener is called
 * once per batch, after every item has been tried, with the same items array.
 */
package com.solvefen.lib.propeller;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads files off the main thread and reports the items to its listener on the main thread.
 */
final class PropellerSDKDownloader {

    /**
     * Told of the downloaded items, each completed or not.
     */
    interface PropellerSDKDownloaderListener {
        void onCompleted(PropellerSDKDownloaderItem... downloaderItems);
    }

    /**
     * One file to download: its URL and where it goes.
     */
    static final class PropellerSDKDownloaderItem {
        private final String mUrl;
        private final File mDestinationFile;
        /**
         * Set by the download thread before the listener is posted. It is false until then and
         * stays false when the download fails.
         */
        private boolean mCompleted;

        PropellerSDKDownloaderItem(String url, File destinationFile) {
            mUrl = url;
            mDestinationFile = destinationFile;
        }

        boolean completed() {
            return mCompleted;
        }

        File destinationFile() {
            return mDestinationFile;
        }
    }

    private final PropellerSDKDownloaderListener mListener;

    PropellerSDKDownloader(PropellerSDKDownloaderListener listener) {
        mListener = listener;
    }

    void download(final PropellerSDKDownloaderItem... downloaderItems) {
        // Bound to the main looper, so the listener runs on the main thread whichever thread calls
        // download.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (PropellerSDKDownloaderItem downloaderItem : downloaderItems) {
                    // A failed item does not stop the rest; each item gets its own result.
                    downloaderItem.mCompleted = PropellerSDKDownloader.download(downloaderItem);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onCompleted(downloaderItems);
                    }
                });
            }
        }, "PropellerSDKDownloader").start();
    }

    private static boolean download(PropellerSDKDownloaderItem downloaderItem) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(downloaderItem.mUrl).openConnection();
            // Any status other than 200 counts as a failure, and no destination file is created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(downloaderItem.mDestinationFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
            } finally {
                // Both streams are closed even when a read or write throws. That exception then
                // reaches the catch below and the item fails, possibly leaving a partly written
                // file.
                output.close();
                input.close();
            }
            return true;
        } catch (Exception exception) {
            // Every Exception is caught, including a malformed URL or a destination directory that
            // does not exist, so the thread goes on to the next item and then to the listener.
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, exception,
                    "Problem downloading " + downloaderItem.mUrl);
            return false;
        } finally {
            // connection is null only when building or opening the URL threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
