/*
 * Keeps a screen's tracks in fixed row order together with the current row, the shuffle and repeat
 * modes and the player state. moveToNext and moveToPrevious map the current row to a play
 * position, step it, and map back through the shuffled order when shuffleMode is SHUFFLE and
 * shuffle has run. PlaylistExpander builds a list from resource arrays and fetches .m3u entries
 * over HTTP. PlaylistLoader writes a list to a JSON file in private storage and rebuilds it from
 * there, current row and order included. Both helpers keep a volatile state that another thread
 * may set to CANCELLED.
 */
package com.mivorio.dev633959.app858346;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one audio screen, with the current track and the modes it is played in. Rows are
 * always in the order of the resource arrays; shuffling changes only the order the tracks are
 * played in.
 */
public class Playlist
{
    public enum ShuffleMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum FallbackStrategy
    {
        AUTOMATIC
    }

    /**
     * MANUAL is a user's next; COMPLETED is the move at the end of a track, which repeats the
     * track under ONE_TRACK and stops after the last one under OFF.
     */
    public enum MoveReason
    {
        MANUAL,
        COMPLETED
    }

    private static final String TAG = "Playlist";

    /**
     * Lists with the same id are the same list, even when loaded or expanded again.
     */
    public String id;
    /**
     * The asset folder that asset tracks' names are relative to.
     */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public FallbackStrategy fallbackStrategy = FallbackStrategy.AUTOMATIC;
    public String tag;
    /**
     * Saved and restored by name in the JSON file.
     */
    public AudioService.PlayState playerState = AudioService.PlayState.Stopped;

    /**
     * Never changed after construction, so row numbers held in currentIndex and order stay valid.
     */
    private final List<AudioItem> items;
    /**
     * Either -1 or a row that was valid when set.
     */
    private int currentIndex = -1;
    /**
     * Row indexes in play order while shuffled, null until shuffle() runs.
     */
    private int[] order;

    private Playlist(String id, String folder, List<AudioItem> items)
    {
        this.id = id;
        this.folder = folder;
        this.items = items;
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * -1 means no current track.
     */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /**
     * An index out of range leaves no current track.
     */
    public void setCurrentIndex(int index)
    {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /**
     * The -1 check makes asking about -1 return false even when no track is current.
     */
    public boolean isCurrentIndex(int index)
    {
        return index != -1 && index == currentIndex;
    }

    /**
     * Matches with AudioItem.isSameItem and returns the first matching row, or -1.
     */
    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).isSameItem(item))
            {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // A null uri matches nothing. With duplicate uris, the first row wins.
            if (uri != null && uri.equals(items.get(i).uri))
            {
                return i;
            }
        }
        return -1;
    }

    public boolean isSamePlaylist(Playlist other)
    {
        // Only ids are compared, so a list with a null id is not the same as any list, itself
        // included.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean sharesOrderWith(Playlist other)
    {
        // Apart from the same object, both lists need an order with equal contents, so {2,0,1}
        // matches {2,0,1}, and two unshuffled lists do not match.
        return other == this || (other != null && order != null && Arrays.equals(order, other.order));
    }

    /**
     * Makes a new random play order that starts at the current track.
     */
    public void shuffle()
    {
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
        {
            // The current row is left out of the shuffle and put first afterwards. For 4 rows with
            // current row 2, [0,1,3] might shuffle to [3,0,1] and give [2,3,0,1], so the next
            // track continues from the current one.
            if (i != currentIndex)
            {
                rows.add(i);
            }
        }
        Collections.shuffle(rows);
        // With no current track, all rows are shuffled and none is pinned first.
        if (isValidIndex(currentIndex))
        {
            rows.add(0, currentIndex);
        }
        order = new int[rows.size()];
        for (int i = 0; i < order.length; i++)
        {
            order[i] = rows.get(i);
        }
    }

    private int rowAt(int playPosition)
    {
        // Play position and row are the same unless shuffled with an order.
        return shuffleMode == ShuffleMode.SHUFFLE && order != null ? order[playPosition] : playPosition;
    }

    private int playPositionOf(int row)
    {
        if (shuffleMode == ShuffleMode.SHUFFLE && order != null)
        {
            // Linear search. A row missing from the order, such as -1 for no current track, gives
            // -1.
            for (int i = 0; i < order.length; i++)
            {
                if (order[i] == row)
                {
                    return i;
                }
            }
            return -1;
        }
        return row;
    }

    /**
     * Returns false when there is no next track: past the last one, unless all tracks repeat.
     */
    public boolean moveToNext(MoveReason reason)
    {
        if (items.isEmpty())
        {
            return false;
        }
        // Only a completed track repeats under ONE_TRACK. A MANUAL next still moves on.
        if (reason == MoveReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
        {
            return true;
        }
        // With no current track, -1 + 1 starts at position 0. With 3 tracks and position 2, next
        // is 3: that fails under OFF or ONE_TRACK and wraps to 0 under ALL_TRACKS.
        int next = playPositionOf(currentIndex) + 1;
        if (next >= items.size())
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
            {
                return false;
            }
            next = 0;
        }
        currentIndex = rowAt(next);
        return true;
    }

    /**
     * From the first track, goes round to the last one only when all tracks repeat.
     */
    public boolean moveToPrevious()
    {
        if (items.isEmpty())
        {
            return false;
        }
        // With no current track, previous is -2, which goes to the last position only under
        // ALL_TRACKS. ONE_TRACK has no effect here.
        int previous = playPositionOf(currentIndex) - 1;
        if (previous < 0)
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
            {
                return false;
            }
            previous = items.size() - 1;
        }
        currentIndex = rowAt(previous);
        return true;
    }

    /**
     * A list is expandable when one of its entries is a list of tracks, which only a background
     * expansion can read.
     */
    public static boolean isExpandable(Context context, int typesId, int filesId)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesId);
        String[] files = resources.getStringArray(filesId);
        // Stops at the shorter array. Only the types are checked, through AudioItem.Type.fromName.
        for (int i = 0; i < types.length && i < files.length; i++)
        {
            if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.LIST)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs that a service's list is being matched against a new copy.
     */
    public static void trace()
    {
        Log.d(TAG, "remapping the current track onto a new copy of the list");
    }

    /**
     * Reads a playlist from, or writes it to, a JSON file in the app's private files. Its state
     * may be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState
        {
            IDLE,
            LOADING,
            LOADED,
            SAVING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile, so a cancel set on another thread is seen. Through begin and end, nothing in
         * this class moves the state out of CANCELLED.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /**
         * When the loaded file was last written, in milliseconds.
         */
        public long lastModified;

        /**
         * The list that save writes. Only the second constructor sets it.
         */
        private Playlist playlist;
        /**
         * The text read by load and parsed by createPlaylist, so createPlaylist needs a successful
         * load first.
         */
        private String json;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        private boolean begin(LoaderState newState)
        {
            // A cancelled loader makes load and save return quietly, without throwing and without
            // touching any file.
            if (state == LoaderState.CANCELLED)
            {
                return false;
            }
            state = newState;
            return true;
        }

        private void end(LoaderState newState)
        {
            // A cancel that arrives mid-step wins over the step's final state.
            if (state != LoaderState.CANCELLED)
            {
                state = newState;
            }
        }

        /**
         * Throws FileNotFoundException when there is no such file.
         */
        public void load(Context context, String fileName) throws IOException
        {
            if (!begin(LoaderState.LOADING))
            {
                return;
            }
            // Resolves the name inside the app's private files directory.
            File file = context.getFileStreamPath(fileName);
            try
            {
                if (!file.exists())
                {
                    throw new FileNotFoundException(file.getPath());
                }
                lastModified = file.lastModified();
                try (InputStream in = new FileInputStream(file))
                {
                    json = new String(readAll(in), StandardCharsets.UTF_8);
                }
                end(LoaderState.LOADED);
            } catch (IOException e)
            {
                end(LoaderState.FAILED);
                // The state becomes FAILED and the caller still gets the error.
                throw e;
            }
        }

        public Playlist createPlaylist(Context context) throws IOException
        {
            try
            {
                JSONObject root = new JSONObject(json);
                JSONArray array = root.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject o = array.getJSONObject(i);
                    // org.json's put drops keys whose value is null, so absent text fields read
                    // back as null. The type is required and must equal an enum name, as written
                    // by name().
                    AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                            o.optString("description", null), AudioItem.Type.valueOf(o.getString("type")));
                    item.album = o.optString("album", null);
                    item.artist = o.optString("artist", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                Playlist result = new Playlist(root.optString("id", null), root.optString("folder", null), items);
                // Missing keys throw JSONException and unknown names throw
                // IllegalArgumentException. Both end as one IOException with state FAILED.
                result.shuffleMode = ShuffleMode.valueOf(root.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(root.getString("repeatMode"));
                result.fallbackStrategy = FallbackStrategy.valueOf(root.getString("fallbackStrategy"));
                result.tag = root.optString("tag", null);
                result.playerState = AudioService.PlayState.valueOf(root.getString("playerState"));
                // A stored index outside the rows becomes -1, meaning no current track.
                result.setCurrentIndex(root.getInt("currentIndex"));
                // Optional because it is written only when the list has an order.
                JSONArray order = root.optJSONArray("order");
                if (order != null)
                {
                    result.order = new int[order.length()];
                    for (int i = 0; i < order.length(); i++)
                    {
                        result.order[i] = order.getInt(i);
                    }
                }
                end(LoaderState.FINISHED);
                return result;
            } catch (JSONException | IllegalArgumentException | NullPointerException e)
            {
                end(LoaderState.FAILED);
                throw new IOException("Unreadable playlist", e);
            }
        }

        /**
         * Writes to a temporary file first, so a failed save leaves the old file whole.
         */
        public void save(Context context, String fileName) throws IOException
        {
            if (!begin(LoaderState.SAVING))
            {
                return;
            }
            File file = context.getFileStreamPath(fileName);
            // The temp file sits beside the target, so the rename stays within one directory.
            File temp = new File(file.getPath() + ".tmp");
            try
            {
                byte[] bytes = toJson(playlist).toString().getBytes(StandardCharsets.UTF_8);
                try (FileOutputStream out = new FileOutputStream(temp))
                {
                    out.write(bytes);
                }
                // renameTo reports failure by returning false, not by throwing, hence the explicit
                // check.
                if (!temp.renameTo(file))
                {
                    throw new IOException("Unable to write " + file);
                }
                end(LoaderState.FINISHED);
            } catch (IOException | JSONException e)
            {
                // Removes a partial temp file. The old file is left as it was.
                temp.delete();
                end(LoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException
        {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items)
            {
                items.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("type", item.type.name())
                        .put("album", item.album)
                        .put("artist", item.artist)
                        .put("year", item.year));
            }
            // A null id, folder or tag puts no key, which createPlaylist reads back as null.
            JSONObject root = new JSONObject()
                    .put("id", playlist.id)
                    .put("folder", playlist.folder)
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("fallbackStrategy", playlist.fallbackStrategy.name())
                    .put("tag", playlist.tag)
                    .put("playerState", playlist.playerState.name())
                    .put("currentIndex", playlist.currentIndex)
                    .put("items", items);
            if (playlist.order != null)
            {
                JSONArray order = new JSONArray();
                for (int row : playlist.order)
                {
                    order.put(row);
                }
                root.put("order", order);
            }
            return root;
        }

        public boolean isLoading()
        {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving()
        {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }

        /**
         * True once a playlist was made from the loaded file, or the save is done.
         */
        public boolean isFinished()
        {
            return state == LoaderState.FINISHED;
        }
    }

    /**
     * Builds a playlist from the four parallel resource arrays of a screen. An entry of type list
     * names an .m3u list on the stream server and is replaced by the tracks it lists.
     */
    public static class PlaylistExpander
    {
        /**
         * PENDING moves to RUNNING and then to DONE or FAILED. cancel forces CANCELLED at any
         * point, and build sets DONE.
         */
        private enum ExpanderState
        {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * The asset folder of the list; it is also the id of a list built without one.
         */
        public String subfolder;
        public FallbackStrategy fallbackStrategy = FallbackStrategy.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String tag;

        /**
         * When null, build uses subfolder as the list's id.
         */
        private final String id;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that cancel from another thread is seen. expand checks it between entries
         * and readList between lines.
         */
        private volatile ExpanderState state = ExpanderState.PENDING;

        public PlaylistExpander(Context context)
        {
            this(null, null);
        }

        public PlaylistExpander(String id, String folder)
        {
            this.id = id;
            this.subfolder = folder;
        }

        public PlaylistExpander withAssets(Context context, int filesId, int titlesId, int descriptionsId, int typesId)
        {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        }

        /**
         * Runs only once. Later calls return unchanged. The arrays are parallel and indexed by
         * files, so a shorter titles, descriptions or types array throws and the expansion fails.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            if (state != ExpanderState.PENDING)
            {
                return this;
            }
            state = ExpanderState.RUNNING;
            try
            {
                for (int i = 0; i < files.length && state == ExpanderState.RUNNING; i++)
                {
                    AudioItem.Type type = AudioItem.Type.fromName(types[i]);
                    if (type == AudioItem.Type.LIST)
                    {
                        // A list entry uses only its file address. Its title and description are
                        // ignored.
                        items.addAll(readList(files[i]));
                    } else
                    {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                // Only RUNNING turns into DONE, so a cancel that arrived during the loop is kept.
                if (state == ExpanderState.RUNNING)
                {
                    state = ExpanderState.DONE;
                }
            } catch (IOException | RuntimeException e)
            {
                Log.w(TAG, "Unable to expand the playlist", e);
                if (state == ExpanderState.RUNNING)
                {
                    state = ExpanderState.FAILED;
                }
            }
            return this;
        }

        /**
         * Each "#EXTINF:seconds,title" line titles the track on the line after it; the tracks'
         * addresses may be relative to the list's.
         */
        private List<AudioItem> readList(String listUri) throws IOException
        {
            List<AudioItem> tracks = new ArrayList<>();
            URL listUrl = new URL(listUri);
            HttpURLConnection connection = (HttpURLConnection) listUrl.openConnection();
            try
            {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + listUri);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String title = null;
                String line;
                // A cancel stops the reading, and the tracks read so far are still returned.
                while ((line = reader.readLine()) != null && state == ExpanderState.RUNNING)
                {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:"))
                    {
                        int comma = line.indexOf(',');
                        // "#EXTINF:215,Band - Song" gives "Band - Song". A line with no comma
                        // gives no title, and the track then takes its own address as its title.
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#"))
                    {
                        String uri = new URL(listUrl, line).toString();
                        tracks.add(new AudioItem(uri, title != null ? title : uri, "", AudioItem.Type.FILE));
                        // Reset so that a title never carries over to the next track.
                        title = null;
                    }
                }
            } finally
            {
                connection.disconnect();
            }
            return tracks;
        }

        /**
         * Null when the expansion failed or was cancelled.
         */
        public Playlist build()
        {
            // A PENDING expander still builds, and gives an empty list if expand never ran.
            if (state == ExpanderState.FAILED || state == ExpanderState.CANCELLED)
            {
                return null;
            }
            // Copies the rows, so building again does not share a list with the first result.
            Playlist playlist = new Playlist(id != null ? id : subfolder, subfolder, new ArrayList<>(items));
            playlist.fallbackStrategy = fallbackStrategy;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.tag = tag;
            // Setting DONE here also makes any later expand call do nothing.
            state = ExpanderState.DONE;
            return playlist;
        }

        public void cancel()
        {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == ExpanderState.CANCELLED;
        }

        public boolean isPending()
        {
            return state == ExpanderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == ExpanderState.RUNNING;
        }

        public boolean isDone()
        {
            return state == ExpanderState.DONE;
        }
    }

    /**
     * Reads until end of stream in 8192-byte chunks and leaves the stream open for the caller to
     * close. An empty stream gives an empty array.
     */
    static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
