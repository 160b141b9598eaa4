/*
 * Runs each request on the IntentService worker thread, one at a time. onHandleIntent reads the
 * track, its asset folder and the sound type from extras. addToMediaStore copies the audio through
 * open and copy into the shared folder and registers it with the MediaStore. A non-null content
 * uri is then set as the system default, and the outcome goes out as a local broadcast whose
 * action ends in RINGTONE_SET or ERROR.
 */
package com.mivorio.dev633959.app858346;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: it copies the track's
 * audio into the shared folder for that kind of sound, adds the copy to the MediaStore and sets it
 * as the default of its type.
 */
public class SetRingtoneService extends IntentService
{
    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.mivorio.dev633959.app858346.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Defaults to a ringtone when the extra is absent; the same int picks the folder, the
        // MediaStore flags and the default to replace.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless every step succeeds; a null item fails as a NullPointerException,
        // which the RuntimeException catch reports the same way.
        String result = "ERROR";
        try
        {
            Uri uri = addToMediaStore(item, folder, type);
            if (uri != null)
            {
                // Writes a system setting; a SecurityException thrown here is a RuntimeException
                // and ends as ERROR.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e)
        {
            Log.w(TAG, "Unable to set the sound", e);
        }
        Intent broadcast = new Intent(PREFIX + result);
        // Receivers must list CATEGORY_DEFAULT to match, because every category of the intent has
        // to appear in the filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * From Android 10 on, the MediaStore makes the file in the shared folder and the app writes
     * into it; before that, the app writes the file and gives its path to the MediaStore.
     */
    private Uri addToMediaStore(AudioItem item, String folder, int type) throws IOException
    {
        // Alarm and notification types get their own folders; any other type, ringtone included,
        // goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        // The file name is the text after the last slash, so "media/bell.mp3" gives "bell.mp3";
        // with no slash, lastIndexOf gives -1 and the whole uri is kept.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        // Guessed from the name's extension; it is null when the extension is not recognised.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // Exactly one of the three kind flags is true, matching the chosen folder, and the copy is
        // kept out of the music library.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        if (Build.VERSION.SDK_INT >= 29)
        {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            // The row is inserted before any bytes exist, and the MediaStore creates the file
            // under RELATIVE_PATH; a null uri skips the copy and is returned, leaving ERROR.
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null)
            {
                copy(open(item, folder), resolver.openOutputStream(uri));
            }
            return uri;
        }
        File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        // The folder is made only when missing; if mkdirs fails and no folder exists, an
        // IOException stops the request.
        if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs())
        {
            throw new IOException("Unable to make " + target.getParent());
        }
        copy(open(item, folder), new FileOutputStream(target));
        // DATA gives the MediaStore the written file's path, and getContentUriForPath picks the
        // table that matches that path.
        values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
        return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
    }

    /**
     * An asset is read from the playlist's folder, a remote file from its address, any other
     * track from its path.
     */
    private InputStream open(AudioItem item, String folder) throws IOException
    {
        if (item.isAsset())
        {
            // Asset names are relative: folder "audio" with uri "bell.mp3" opens "audio/bell.mp3",
            // while a null or empty folder opens the uri as it is.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else if (item.hasShareableUri())
        {
            // new URL throws MalformedURLException, an IOException, for a uri it cannot parse.
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(item.uri);
    }

    private static void copy(InputStream in, OutputStream to) throws IOException
    {
        // Both streams are closed when the copy ends or fails, so callers hand over fresh streams
        // and never close them.
        try (InputStream source = in; OutputStream out = to)
        {
            byte[] buffer = new byte[8192];
            int count;
            // Reads up to 8 KB at a time until read returns -1, and writes only the count bytes
            // each read gave.
            while ((count = source.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
        }
    }
}
