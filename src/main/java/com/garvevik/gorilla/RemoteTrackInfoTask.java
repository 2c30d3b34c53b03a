package com.garvevik.gorilla;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast server: the page /7.html on the stream's host
 * and port, whose body is one comma-separated line: current listeners, stream status (1 online),
 * peak listeners, max listeners, unique listeners, bitrate, song title. Gives a ShoutcastInfo; a
 * page that is no such line fails with the page as bad content, an unreachable one with none.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {
    public RemoteTrackInfoTask(AudioItem item, Listener listener) {
        super(item, listener);
    }

    @Override
    protected Object doInBackground(String... params) {
        String html;
        try {
            URL stream = new URL(params[0]);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            // The server answers clients that are no browser with the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                html = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        ShoutcastInfo info = parse(html);
        if (info == null) {
            badContent = html;
        }
        return info;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return bytes.toString("UTF-8");
    }

    /**
     * The status line of the page's text, or null when the page holds none. For example,
     * "&lt;body&gt;3,1,9,50,2,128,Song X&lt;/body&gt;" gives 3 listeners (2 unique), online, peak 9,
     * max 50, 128 kbps, "Song X". The title keeps any commas of its own.
     */
    private static ShoutcastInfo parse(String html) {
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.onlineStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.nowPlaying = fields[6].trim();
        return info;
    }
}
