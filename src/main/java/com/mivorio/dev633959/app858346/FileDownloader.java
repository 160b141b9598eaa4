/*
 * Runs queued file downloads on the IntentService worker thread and reports each stage through
 * local broadcasts. onHandleIntent reads the source URI, target path and options from the intent.
 * downloadFile then resolves the target file, holds a Wi-Fi lock and hands a ProgressListener to
 * Downloader, and the outcome becomes a DOWNLOADED, ERROR or CANCELLED broadcast. Cancel requests
 * arrive in onStartCommand on the main thread, which sets the volatile cancelled flags shared with
 * the worker and the listener. Every broadcast copies the request's extras, so receivers see their
 * own request data alongside the results.
 */
package com.mivorio.dev633959.app858346;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Start action for a cancel; it is acted on in onStartCommand and still queued, where
     * onHandleIntent ignores it.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev633959.app858346.FileDownloader.action.CANCEL";

    public static final String PFX_BROADCAST = "com.mivorio.dev633959.app858346.FileDownloader.broadcast";

    public static final String BCAST_CANCELLED = PFX_BROADCAST + ".CANCELLED";

    public static final String BCAST_DOWNLOADING = PFX_BROADCAST + ".DOWNLOADING";

    public static final String BCAST_DOWNLOADED = PFX_BROADCAST + ".DOWNLOADED";

    public static final String BCAST_PROGRESS = PFX_BROADCAST + ".PROGRESS";

    /**
     * Carries EXTRA_ERROR_MESSAGE and the source URI.
     */
    public static final String BCAST_ERROR = PFX_BROADCAST + ".ERROR";

    public static final String PFX_EXTRA = "com.mivorio.dev633959.app858346.extra";

    public static final String EXTRA_ACCEPT_HEADER = PFX_EXTRA + ".ACCEPT_HEADER";

    public static final String EXTRA_FROM_URI = PFX_EXTRA + ".FROM_URI";

    public static final String EXTRA_TO_PATH = PFX_EXTRA + ".TO_PATH";

    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PFX_EXTRA + ".UNACCEPTABLE_MIME_TYPES";

    /**
     * Read with a default of true; when false, an existing target file is returned without
     * downloading.
     */
    public static final String EXTRA_OVERWRITE = PFX_EXTRA + ".OVERWRITE";

    public static final String EXTRA_ERROR_MESSAGE = PFX_EXTRA + ".ERROR_MESSAGE";

    public static final String EXTRA_PROGRESS_BYTES = PFX_EXTRA + ".PROGRESS_BYTES";

    public static final String EXTRA_TOTAL_BYTES = PFX_EXTRA + ".TOTAL_BYTES";

    /**
     * Request time used to decide whether a cancel applies to the running download; 0 means unset.
     */
    public static final String EXTRA_TIMESTAMP = PFX_EXTRA + ".TIMESTAMP";

    /**
     * Listener of the current download; onDestroy and onStartCommand flag it from the main thread
     * while the worker uses it.
     */
    volatile ProgressListener progressListener;

    /**
     * Set in onCreate, before any intent is handled.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Set to true by a cancel or by onDestroy; onHandleIntent checks it after downloadFile returns
     * to choose the CANCELLED broadcast.
     */
    private volatile boolean cancelled;

    /**
     * Written by the worker for each request and read by onStartCommand to match cancel requests.
     */
    private volatile String fromUri;

    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Callback given to Downloader for one download: it keeps the total size and turns each
     * progress report into a PROGRESS broadcast until cancelled.
     */
    private final class ProgressListener implements Downloader.DownloadCallback {

        private long totalBytes;

        private String fromUri;

        private Intent intent;

        /**
         * Set from the main thread; onProgress returns it to the caller.
         */
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // 5% of the total, but at least 2 MiB. 100 MB gives 5 MB, while 10 MB gives 0.5 MB,
            // which is raised to 2097152 bytes. A total of 0 also yields the minimum.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // After a cancel no more progress is sent, and true is returned.
            if (!cancelled) {
                sendProgressBroadcast(fromUri, progressBytes, totalBytes, intent);
            }
            return cancelled;
        }
    }

    /**
     * The later putExtra calls override same-named extras copied from the request.
     */
    private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Announces the resolved absolute target path before the transfer starts.
     */
    private void sendDownloadingBroadcast(String fromUri, String toPath, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendDownloadedBroadcast(String fromUri, String toPath, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Extras are copied only when the request has a bundle.
        if (intent != null && intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries no target path, only the URI.
     */
    private void sendCancelledBroadcast(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the target file, either already present or freshly downloaded, or null for missing
     * arguments or an IOException, which is reported as ERROR. When toPath is a directory, the
     * name comes from the URI. For example, a URI ending in /files/report.pdf with toPath
     * /sdcard/Download gives /sdcard/Download/report.pdf.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            String filenameFromPath = URLUtil.guessFileName(fromUri, null, null);
            if (filenameFromPath == null) {
                // Thrown before the try block, so it leaves downloadFile without an ERROR
                // broadcast.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            toFile = new File(toFile, filenameFromPath);
        }

        // An existing file counts as done: onHandleIntent sends DOWNLOADED with no DOWNLOADING or
        // PROGRESS broadcast.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release below frees it.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String targetFileAbsolutePath = toFile.getAbsolutePath();
            sendDownloadingBroadcast(fromUri, targetFileAbsolutePath, intent);
            // Kept in the field so cancel paths can flag this listener; it gets its own copy of
            // the request intent.
            progressListener = new ProgressListener(fromUri, new Intent(intent));
            Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
        } catch (IOException e) {
            e.printStackTrace();
            sendErrorBroadcast(fromUri, e.getMessage(), intent);
            // Null keeps onHandleIntent from sending DOWNLOADED.
            toFile = null;
        } finally {
            // Runs in finally, so the lock is dropped on success, on IOException and on any other
            // exception.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return toFile;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running download as cancelled when the service is torn down.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect while the worker is still busy.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    boolean cancel;
                    String eventFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long eventTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // Applies when either timestamp is 0 or the cancel is no older than the
                    // running request. A cancel stamped 1000 against a running 1500 is ignored,
                    // while 1500 against 1000 applies.
                    if (eventTimestamp == 0L || timestamp == 0L || eventTimestamp >= timestamp) {
                        cancel = true;
                    } else {
                        cancel = false;
                    }
                    // A cancel without a URI always applies. Otherwise the URI must be non-empty,
                    // equal the running download's URI, and pass the timestamp check.
                    if (eventFromUri == null || (eventFromUri.length() > 0 && eventFromUri.equals(fromUri) && cancel)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        // Reports the running URI with the cancel intent's extras.
                        sendCancelledBroadcast(fromUri, intent);
                        // stopSelf without a start id stops the service even when other requests
                        // are queued.
                        stopSelf();
                    }
                }
            }
        }

        // Every intent, including a cancel, is still queued; onHandleIntent skips a cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels were already handled in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Stored in fields so onStartCommand can match cancels against this request.
        fromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(FileDownloader.EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(FileDownloader.EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(FileDownloader.EXTRA_OVERWRITE, true);
        // A missing URI or path ends with only an ERROR broadcast.
        if (fromUri == null || toPath == null) {
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File downloaded = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation wins: a cancel during the transfer yields CANCELLED even if
            // downloadFile returned a file.
            if (cancelled) {
                sendCancelledBroadcast(fromUri, intent);
            } else if (downloaded != null) {
                sendDownloadedBroadcast(fromUri, downloaded.getAbsolutePath(), intent);
            }
        }
    }
}
