/*
 * Holds one CacheItem per track uri in a ConcurrentHashMap, and CacheItems are created on first
 * write by any setter. Readers get CacheItem.empty() for unknown uris, so lookups never return
 * null. read and fromJson load a table from a JSON file in the app's private files, and write and
 * toJson save it back. setStatus also tells an attached status callback. A table loaded from disk
 * starts with no callbacks, so the caller must attach them.
 */
package com.mivorio.dev633959.app858346;

import android.app.ActivityThread;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache table: one CacheItem per track uri, and where downloaded files are kept.
 */
public class AudioCacheMap
{
    public interface MapCallback
    {
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    /**
     * Stands for "no table yet"; it is compared by identity.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    public MapCallback mapCallback;
    /**
     * Told of every setStatus call, on the caller's thread, after the new status is stored.
     */
    public CacheListener.Callback statusCallback;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(MapCallback mapCallback)
    {
        this.mapCallback = mapCallback;
    }

    /**
     * The get-then-put is two separate map calls, so the map's thread safety does not make this
     * pair of steps atomic.
     */
    private CacheItem itemFor(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public boolean contains(String uri)
    {
        return uri != null && items.containsKey(uri);
    }

    /**
     * Unknown and null uris get CacheItem.empty(), so getStatus, isCached and getPath never see a
     * null item.
     */
    public CacheItem getItem(String uri)
    {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String uri)
    {
        return getItem(uri).state;
    }

    public boolean isCached(String uri)
    {
        return getItem(uri).cached;
    }

    public String getPath(String uri)
    {
        return getItem(uri).fileName;
    }

    public void setPath(String uri, String path)
    {
        itemFor(uri).fileName = path;
    }

    public void setPinned(String uri, boolean pinned)
    {
        itemFor(uri).cached = pinned;
    }

    public void setItemValue(String uri, int value)
    {
        itemFor(uri).value = value;
    }

    public void setStatus(String uri, CacheItem.Status status)
    {
        itemFor(uri).state = status;
        if (statusCallback != null)
        {
            statusCallback.onStatusChanged(uri, status);
        }
    }

    /**
     * The other table's entries are copied in, replacing entries for the same uri.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        // putAll copies references, so both tables then share the same CacheItem objects, and a
        // setter on either one changes the item in both.
        items.putAll(other.items);
    }

    /**
     * The folder downloaded files are kept in, in the app's private files.
     */
    public String getDirectory()
    {
        // Built from the running application on each call, not from a Context passed in.
        return new File(ActivityThread.currentApplication().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * Where a track is downloaded to: a name made from its uri, so two tracks never share one.
     */
    public String getTempPath(String uri)
    {
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * Reads a table saved in the app's private files; FileNotFoundException when there is none.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException
    {
        File file = context.getFileStreamPath(fileName);
        // Checked first so that callers such as AudioCacheLoader can tell a missing table from an
        // unreadable one.
        if (!file.exists())
        {
            throw new FileNotFoundException(file.getPath());
        }
        try (InputStream in = new FileInputStream(file))
        {
            return fromJson(new JSONObject(new String(Playlist.readAll(in), StandardCharsets.UTF_8)));
        } catch (JSONException | IllegalArgumentException e)
        {
            // IllegalArgumentException comes from Status.valueOf on an unknown state name.
            // Wrapping it means callers only ever handle IOException.
            throw new IOException("Unreadable cache table " + fileName, e);
        }
    }

    /**
     * Writes through a temporary file, so a failed save leaves the old table whole.
     */
    void write(Context context, String fileName) throws IOException
    {
        File file = context.getFileStreamPath(fileName);
        // The temporary file sits beside the target, so the rename stays within one folder.
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp))
        {
            out.write(toJson().toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e)
        {
            throw new IOException(e);
        }
        if (!temp.renameTo(file))
        {
            // The leftover temporary file is removed, and the old table stays as it was.
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    private JSONObject toJson() throws JSONException
    {
        JSONObject root = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            // The state is stored by enum name so fromJson can read it back with valueOf. A null
            // fileName makes org.json drop that key, which optString in fromJson turns back into
            // null.
            root.put(entry.getKey(), new JSONObject()
                    .put("cached", item.cached)
                    .put("fileName", item.fileName)
                    .put("state", item.state.name())
                    .put("value", item.value));
        }
        return root;
    }

    private static AudioCacheMap fromJson(JSONObject root) throws JSONException
    {
        // The loaded table has no map or status callback until the caller sets them.
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> keys = root.keys();
        while (keys.hasNext())
        {
            String uri = keys.next();
            JSONObject o = root.getJSONObject(uri);
            CacheItem item = new CacheItem();
            item.cached = o.getBoolean("cached");
            item.fileName = o.optString("fileName", null);
            item.state = CacheItem.Status.valueOf(o.getString("state"));
            item.value = o.getInt("value");
            map.items.put(uri, item);
        }
        return map;
    }
}
