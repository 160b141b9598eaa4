package com.mivorio.dev633959.app858346;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        try
        {
            File copy = copyToSharedFolder(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : copy.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(copy.getName()));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), values);
            if (uri != null)
            {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e)
        {
            Log.w(TAG, "Unable to set the sound", e);
        }
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * An asset is read from the playlist's folder, a remote file from its address, any other
     * track from its path.
     */
    private File copyToSharedFolder(AudioItem item, String folder, int type) throws IOException
    {
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        File target = new File(Environment.getExternalStoragePublicDirectory(directory), item.uri.substring(item.uri.lastIndexOf('/') + 1));
        if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs())
        {
            throw new IOException("Unable to make " + target.getParent());
        }
        InputStream in;
        if (item.isAsset())
        {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else if (item.hasShareableUri())
        {
            in = new URL(item.uri).openStream();
        } else
        {
            in = new FileInputStream(item.uri);
        }
        try (InputStream source = in; OutputStream out = new FileOutputStream(target))
        {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = source.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
        }
        return target;
    }
}
