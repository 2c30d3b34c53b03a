package com.garvevik.gorilla;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after another, and tells of it through local
 * broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each carrying the
 * request's extras on. A reply whose content type is one of UNACCEPTABLE_MIME_TYPES is refused.
 * The CANCEL action stops the downloads of its FROM_URI requested before it, queued or running;
 * a download that does not finish leaves no file.
 */
public class FileDownloader extends IntentService {
    private static final String
            ACTION_CANCEL = "com.garvevik.gorilla.FileDownloader.action.CANCEL",
            BROADCAST_PREFIX = "com.garvevik.gorilla.FileDownloader.broadcast.",
            EXTRA_FROM_URI = "com.garvevik.gorilla.extra.FROM_URI",
            EXTRA_TO_PATH = "com.garvevik.gorilla.extra.TO_PATH",
            EXTRA_TIMESTAMP = "com.garvevik.gorilla.extra.TIMESTAMP";

    /**
     * When the downloads of each URI were last cancelled (ms); downloads requested until then stop.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is noted at once, on the main thread, so that it reaches the download running on
     * the worker thread; it is still queued so that the service stops once all work is done.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        long requestTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        String result = "DOWNLOADED";
        String message = null;
        if (isCancelled(uri, requestTime)) {
            result = "CANCELLED";
        } else {
            send(broadcast(intent, "DOWNLOADING"));
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
                try {
                    String accept = intent.getStringExtra("com.garvevik.gorilla.extra.ACCEPT_HEADER");
                    if (accept != null) {
                        connection.setRequestProperty("Accept", accept);
                    }
                    String type = connection.getContentType();
                    type = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
                    List<String> refused = intent.getStringArrayListExtra("com.garvevik.gorilla.extra.UNACCEPTABLE_MIME_TYPES");
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        result = "ERROR";
                        message = uri + ": " + connection.getResponseCode() + " " + connection.getResponseMessage();
                    } else if (refused != null && refused.contains(type)) {
                        result = "ERROR";
                        message = uri + ": " + type;
                    } else {
                        result = copy(intent, connection, file, uri, requestTime);
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException | RuntimeException e) {
                result = "ERROR";
                message = uri + ": " + e;
            }
        }

        if (!"DOWNLOADED".equals(result)) {
            file.delete();
        }
        Intent broadcast = broadcast(intent, result);
        if (message != null) {
            broadcast.putExtra("com.garvevik.gorilla.extra.ERROR_MESSAGE", message);
        }
        send(broadcast);
    }

    /**
     * Writes the reply's body to file, with a PROGRESS broadcast for each piece; DOWNLOADED, or
     * CANCELLED when a cancel came meanwhile.
     */
    private String copy(Intent request, HttpURLConnection connection, File file, String uri, long requestTime)
            throws IOException {
        long totalBytes = connection.getContentLength();
        long bytes = 0;
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[16384];
            for (int count; (count = in.read(buffer)) > 0; ) {
                if (isCancelled(uri, requestTime)) {
                    return "CANCELLED";
                }
                out.write(buffer, 0, count);
                bytes += count;

                Intent progress = broadcast(request, "PROGRESS");
                progress.putExtra("com.garvevik.gorilla.extra.PROGRESS_BYTES", bytes);
                progress.putExtra("com.garvevik.gorilla.extra.TOTAL_BYTES", totalBytes);
                send(progress);
            }
        } finally {
            out.close();
            in.close();
        }
        return isCancelled(uri, requestTime) ? "CANCELLED" : "DOWNLOADED";
    }

    private boolean isCancelled(String uri, long requestTime) {
        Long cancelTime = (uri != null) ? cancelTimes.get(uri) : null;
        return cancelTime != null && cancelTime >= requestTime;
    }

    private Intent broadcast(Intent request, String name) {
        Intent broadcast = new Intent(BROADCAST_PREFIX + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        return broadcast;
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
