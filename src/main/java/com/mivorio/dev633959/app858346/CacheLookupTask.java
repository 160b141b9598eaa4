/*
 * Fetches a stream server's one-line stats page in the background and turns it into a
 * ResolvedTrack carrying listener counts, status, bitrate and the current title. doInBackground
 * builds the page address, fetch reads it as UTF-8 and parse splits it into fields, and any
 * failure becomes an empty result.
 */
package com.mivorio.dev633959.app858346;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream server's stats page, SHOUTcast's /7.html: one line, "current listeners,
 * status, peak listeners, max listeners, unique listeners, bitrate, song title".
 */
public class CacheLookupTask extends TrackInfoTask<String>
{
    public CacheLookupTask(TrackInfoCallback callback)
    {
        super(callback);
    }

    @Override
    protected ResolvedTrack doInBackground(String... uris)
    {
        try
        {
            return parse(fetch(new URL(new URL(uris[0]), "/7.html")));
        } catch (IOException | RuntimeException e)
        {
            // Network errors, a short line and non-numeric counts all land here, because
            // NumberFormatException is a RuntimeException, so the caller always gets a track and
            // never an exception.
            return ResolvedTrack.empty();
        }
    }

    private static String fetch(URL url) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // A SHOUTcast server answers a player with the stream and a browser with the page.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try
        {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            try (InputStream in = connection.getInputStream())
            {
                return new String(Playlist.readAll(in), StandardCharsets.UTF_8);
            }
        } finally
        {
            // Runs on success and on failure, so the connection is released either way.
            connection.disconnect();
        }
    }

    static ResolvedTrack parse(String page) throws IOException
    {
        // Tags are stripped first, then the split is capped at seven fields so that commas in the
        // title stay in it. For example, "<body>12,1,30,100,9,128,Band, Live</body>" gives the
        // title "Band, Live" and a bitrate of 128.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
        {
            throw new IOException("Not a stats line: " + page);
        }
        ResolvedTrack track = new ResolvedTrack(fields[6].trim());
        track.currentListeners = Integer.parseInt(fields[0].trim());
        track.status = Integer.parseInt(fields[1].trim());
        track.peakListeners = Integer.parseInt(fields[2].trim());
        track.maxListeners = Integer.parseInt(fields[3].trim());
        track.uniqueListeners = Integer.parseInt(fields[4].trim());
        track.bitrate = Integer.parseInt(fields[5].trim());
        return track;
    }
}
