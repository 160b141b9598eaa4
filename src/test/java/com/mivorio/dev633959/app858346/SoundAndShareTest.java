/*
 * Drives both screens through the row context menu and the options menu to set sounds, share and
 * find the current track. setUp starts the stream server, builds a Host, mounts storage and grants
 * the write-storage permission, so set-sound choices go ahead unless a test takes one of these
 * back. rowMenu long-presses a row and choose clicks an entry by its title, then settles. answer
 * checks and presses a confirm dialog. assertSoundSet follows the default sound's URI to its
 * MediaStore row and compares the copied file with the asset. Most tests loop over both screens on
 * one Host and reset what they changed before the next screen.
 */
package com.mivorio.dev633959.app858346;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Setting a row's track as ringtone, notification or alarm sound, sharing, and "go to current
 * track", on both screens, as a user reaches them: the row's context menu and the options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundAndShareTest
{
    /**
     * One array serves to grant, to deny and as the expected permission request.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Host host;

    @Before
    public void setUp() throws Exception
    {
        Host.streamServer();
        host = new Host();
        Host.mountStorage();
        shadowOf(host.app).grantPermissions(STORAGE);
    }

    private static List<Class<? extends Activity>> screens()
    {
        // Loops visit Audio448390 first, then Audio448395.
        return Arrays.asList(Audio448390.class, Audio448395.class);
    }

    /**
     * Long-presses a row and returns the context menu it opens.
     */
    private static AlertDialog rowMenu(Activity screen, int row)
    {
        // row is a child index among the laid-out rows. The latest dialog must be the framework
        // AlertDialog that the long press opened, or the cast fails.
        Host.list(screen).getChildAt(row).performLongClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void choose(AlertDialog menu, int titleId)
    {
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++)
        {
            // Matches each entry's text against the resolved title string, clicks it by position,
            // then settles so the work the choice starts is done before any assertion.
            if (menu.getContext().getString(titleId).equals(items.getItemAtPosition(i).toString()))
            {
                shadowOf(items).performItemClick(i);
                host.settle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + menu.getContext().getString(titleId));
    }

    private void choose(Activity screen, int row, int titleId)
    {
        choose(rowMenu(screen, row), titleId);
    }

    /**
     * Checks the open confirm dialog's question and presses one of its buttons.
     */
    private void answer(int questionId, int button)
    {
        // Confirm dialogs are appcompat AlertDialogs, unlike the framework one the row menu opens.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.app.getString(questionId), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        host.settle();
    }

    private static AudioItem item(Activity screen, int row)
    {
        return ((PlaylistAdapter) Host.list(screen).getAdapter()).getItem(row);
    }

    /**
     * A row's asset under its screen's folder, e.g. Audio448395/playlist_858346_633959_448395/dusk.wav.
     */
    private static String assetPath(Activity screen, int row)
    {
        String name = screen.getClass().getSimpleName();
        // substring(5) keeps the part of the simple name after "Audio", which names the screen's
        // playlist folder.
        return name + "/playlist_858346_633959_" + name.substring(5) + "/" + item(screen, row).uri;
    }

    private Uri defaultSound(int type)
    {
        // Null when no default of that type is set; assertNothingSet relies on this for all three
        // types.
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    private void assertNothingSet()
    {
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM})
        {
            assertNull(defaultSound(type));
        }
    }

    /**
     * The default sound of the type is a MediaStore row of that kind, whose file in the type's
     * shared folder holds the asset's bytes.
     */
    private void assertSoundSet(int type, String folder, String flag, String asset) throws IOException
    {
        // The default URI must lead to a MediaStore row whose flag column is 1. Its _data path
        // must be a file directly in the type's public folder and must hold the same bytes as the
        // asset.
        try (Cursor row = host.app.getContentResolver().query(defaultSound(type), null, null, null, null);
             InputStream expected = host.app.getAssets().open(asset))
        {
            row.moveToFirst();
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(flag)));
            File copy = new File(row.getString(row.getColumnIndexOrThrow("_data")));
            assertEquals(Environment.getExternalStoragePublicDirectory(folder), copy.getParentFile());
            assertArrayEquals(expected.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
    }

    private static String toast()
    {
        // Only the latest toast is read, so each assertion must follow the choice that shows it.
        return ShadowToast.getTextOfLatestToast();
    }

    private static String sentText(Activity screen)
    {
        // Takes the next started activity off the queue, so each call uses up one share intent;
        // that intent must be a plain-text SEND.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void rowMenuSetsItsTrackAsAlarmNotificationAndRingtoneOnEachScreen() throws IOException
    {
        // The receiver keeps the last segment of each action, "RINGTONE_SET" or "ERROR". Three
        // sounds on each of two screens must give six RINGTONE_SET and no ERROR.
        final List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.mivorio.dev633959.app858346.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.dev633959.app858346.SetRingtoneService.ERROR");
        // The category is added to the filter along with the two actions.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        for (Class<? extends Activity> screenClass : screens())
        {
            Activity screen = host.open(screenClass);
            choose(screen, 0, R.string.audio_context_menu_alarm_sound);
            assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "is_alarm", assetPath(screen, 0));
            choose(screen, 1, R.string.audio_context_menu_notification_sound);
            assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "is_notification", assetPath(screen, 1));
            choose(screen, 0, R.string.audio_context_menu_ringtone);
            assertSoundSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "is_ringtone", assetPath(screen, 0));
        }
        assertEquals(Collections.nCopies(6, "RINGTONE_SET"), broadcasts);
    }

    @Test
    public void liveStreamNoStorageAndNoPhoneAreRefusedWithTheirToasts()
    {
        for (Class<? extends Activity> screenClass : screens())
        {
            Activity screen = host.open(screenClass);
            // Row 3 holds a live stream on both screens, and choosing it for a sound is refused
            // with a toast.
            choose(screen, 3, R.string.audio_context_menu_alarm_sound);
            assertEquals("A live stream cannot be set as the alarm sound.", toast());

            // With storage unmounted the notification choice is refused; storage is mounted again
            // before the phone check.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
            choose(screen, 0, R.string.audio_context_menu_notification_sound);
            assertEquals("Unable to set the notification sound: no external storage.", toast());
            Host.mountStorage();

            // The phone goes while the menu is open; a menu opened without one offers no ringtone.
            AlertDialog menu = rowMenu(screen, 0);
            TelephonyManager phone = host.app.getSystemService(TelephonyManager.class);
            // The phone type changes after the menu has opened, so the ringtone entry is still
            // there to choose and the choice is refused. A menu opened afterwards has no ringtone
            // entry.
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            choose(menu, R.string.audio_context_menu_ringtone);
            assertEquals("This device has no phone, so no ringtone can be set.", toast());
            ListView items = rowMenu(screen, 0).getListView();
            for (int i = 0; i < items.getCount(); i++)
            {
                assertFalse(screen.getString(R.string.audio_context_menu_ringtone).equals(items.getItemAtPosition(i).toString()));
            }
            // The phone comes back before the loop moves on, so the next screen offers a ringtone
            // again.
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        }
        // None of the refusals above may have left a default sound set.
        assertNothingSet();
    }

    @Test
    public void aChoiceBeforeTheListIsThereFindsNoPlaylist()
    {
        // The morning list comes from its playlist manager, which has not run yet.
        Audio448390 screen = Robolectric.buildActivity(Audio448390.class).setup().get();
        RoboMenuItem alarm = new RoboMenuItem(0);
        alarm.setGroupId(3);
        screen.onContextItemSelected(alarm);
        assertEquals("No playlist.", toast());
    }

    @Test
    public void writeSettingsScreenComesFirstAndItsAnswerDecides() throws IOException
    {
        // With write settings refused, every set-sound choice asks for it first. Each screen goes
        // through three answers, refused, cancelled and granted, and at the end the alarm default
        // is cleared and the refusal restored for the next screen.
        host.allowWriteSettings(false);
        for (Class<? extends Activity> screenClass : screens())
        {
            Activity screen = host.open(screenClass);
            ShadowActivity shadow = shadowOf(screen);

            // Refused on the settings screen: nothing is set.
            choose(screen, 0, R.string.audio_context_menu_alarm_sound);
            answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
            // The settings screen is opened for this package with request code 50, and returning
            // from it with RESULT_CANCELED sets nothing.
            ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertEquals(Uri.parse("package:com.mivorio.dev633959.app858346"), settings.intent.getData());
            assertEquals(50, settings.requestCode);
            shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            host.settle();
            assertNothingSet();

            // Cancelled: a late grant resumes nothing.
            choose(screen, 0, R.string.audio_context_menu_alarm_sound);
            // Cancelling the question instead of answering it drops the pending choice. A later
            // code-50 result with permission granted therefore finds nothing to set.
            ShadowDialog.getLatestDialog().cancel();
            host.settle();
            host.allowWriteSettings(true);
            shadow.callOnActivityResult(50, Activity.RESULT_OK, null);
            host.settle();
            assertNothingSet();
            host.allowWriteSettings(false);

            // Granted: the sound is set on return.
            choose(screen, 0, R.string.audio_context_menu_alarm_sound);
            answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
            settings = shadow.getNextStartedActivityForResult();
            host.allowWriteSettings(true);
            // Here the grant comes before the result returns, so the alarm is set from row 0's
            // asset once the screen has settled.
            shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
            host.settle();
            assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "is_alarm", assetPath(screen, 0));
            // Clears the alarm default so the next screen's first case again starts with nothing
            // set.
            Settings.System.putString(host.app.getContentResolver(), Settings.System.ALARM_ALERT, null);
            host.allowWriteSettings(false);
        }
    }

    @Test
    public void storagePermissionIsAskedAndItsAnswerDecides() throws IOException
    {
        // The request code depends on the sound chosen. Here it is 2 for notification and 1 for
        // ringtone, and in the rationale test the alarm request uses 3.
        shadowOf(host.app).denyPermissions(STORAGE);
        for (Class<? extends Activity> screenClass : screens())
        {
            Activity screen = host.open(screenClass);
            choose(screen, 0, R.string.audio_context_menu_notification_sound);
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            assertArrayEquals(STORAGE, request.requestedPermissions);
            assertEquals(2, request.requestCode);
            // A denied request sets nothing; a granted one, below, sets the ringtone from row 1's
            // asset.
            host.answerPermissions(screen, false);
            assertNothingSet();

            choose(screen, 1, R.string.audio_context_menu_ringtone);
            assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
            host.answerPermissions(screen, true);
            assertSoundSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "is_ringtone", assetPath(screen, 1));
            // Clears the ringtone and denies storage again so the next screen asks again.
            Settings.System.putString(host.app.getContentResolver(), Settings.System.RINGTONE, null);
            shadowOf(host.app).denyPermissions(STORAGE);
        }
    }

    @Test
    public void rationaleAsksAgainOrDropsTheRequest()
    {
        shadowOf(host.app).denyPermissions(STORAGE);
        // With a rationale due, the choice first shows the file_save question. A positive answer
        // sends the permission request with code 3.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        for (Class<? extends Activity> screenClass : screens())
        {
            Activity screen = host.open(screenClass);
            choose(screen, 1, R.string.audio_context_menu_alarm_sound);
            answer(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
            assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);

            // Declined the second time: the track is dropped, so the grant that answers the first
            // request finds no item.
            choose(screen, 1, R.string.audio_context_menu_alarm_sound);
            answer(R.string.file_save_permission_request, DialogInterface.BUTTON_NEGATIVE);
            host.answerPermissions(screen, true);
            // The grant answers the first request, but the track was dropped by the negative
            // answer, so only a toast follows.
            assertEquals("Could not get the selected track.", toast());
            // Storage is denied again so the next screen starts from the same state.
            shadowOf(host.app).denyPermissions(STORAGE);
        }
        assertNothingSet();
    }

    @Test
    public void shareMenuSendsThePlayingTrackWithItsAddress()
    {
        for (Class<? extends Activity> screenClass : screens())
        {
            Activity screen = host.open(screenClass);
            // Row 2 holds a remote track. Playing it makes the options-menu share send its title
            // followed by its address.
            AudioItem remote = item(screen, 2);
            Host.list(screen).getChildAt(2).performClick();
            host.settle();
            shadowOf(screen).clickMenuItem(R.id.share);
            assertEquals("Listening to " + remote.title + " " + remote.uri, sentText(screen));
        }
    }

    @Test
    public void shareMenuWithoutAShareableTrackPlayingSaysWhatItCan()
    {
        for (Class<? extends Activity> screenClass : screens())
        {
            Activity screen = host.open(screenClass);
            shadowOf(screen).clickMenuItem(R.id.share);
            // With nothing played yet, both screens share the same fallback text.
            assertEquals("Listening to Sessions", sentText(screen));

            // The playing asset has no address to add; once stopped, the list's current track is
            // described in full.
            item(screen, 0).album = "Tones";
            Host.list(screen).getChildAt(0).performClick();
            host.settle();
            shadowOf(screen).clickMenuItem(R.id.share);
            assertEquals("Listening to " + item(screen, 0).title, sentText(screen));
            shadowOf(screen).clickMenuItem(R.id.stop);
            host.settle();
            shadowOf(screen).clickMenuItem(R.id.share);
            assertEquals("Listening to " + item(screen, 0).title + " (Tones)", sentText(screen));
        }
    }

    @Test
    public void rowShareSendsTheRowsTrack()
    {
        for (Class<? extends Activity> screenClass : screens())
        {
            Activity screen = host.open(screenClass);
            AudioItem remote = item(screen, 2);
            choose(screen, 2, R.string.audio_context_menu_share);
            assertEquals("Listening to " + remote.title + " " + remote.uri, sentText(screen));
        }
    }

    @Test
    public void rowShareTextHoldsTitleAlbumArtistYearAndAddressAsPresent()
    {
        // The parentheses list the album, artist and year that are neither null nor empty, joined
        // by ", ". The http address is appended while the plain file name is not. A null title is
        // replaced by the uri without details, and all-empty fields leave "Listening to ".
        String[][] cases = {
                // title, album, artist, year, uri, text
                {"Song", "A", "B", "2000", "http://host/song.wav", "Listening to Song (A, B, 2000) http://host/song.wav"},
                {"Song", "A", null, "2000", "song.wav", "Listening to Song (A, 2000)"},
                {"Song", "", "B", "2000", "song.wav", "Listening to Song (B, 2000)"},
                {"Song", null, null, "2000", "song.wav", "Listening to Song (2000)"},
                {null, "A", "B", "2000", "song.wav", "Listening to song.wav"},
                {"", null, null, null, null, "Listening to "},
        };
        for (Class<? extends Activity> screenClass : screens())
        {
            Activity screen = host.open(screenClass);
            // The adapter's item is changed in place, and each share choice reads its fields as
            // they are at that moment.
            AudioItem track = item(screen, 0);
            for (String[] c : cases)
            {
                track.title = c[0];
                track.album = c[1];
                track.artist = c[2];
                track.year = c[3];
                track.uri = c[4];
                choose(screen, 0, R.string.audio_context_menu_share);
                assertEquals(c[5], sentText(screen));
            }
        }
    }

    @Test
    public void goToCurrentTrackShowsItsToast()
    {
        for (Class<? extends Activity> screenClass : screens())
        {
            Activity screen = host.open(screenClass);
            // Nothing has played yet, so both screens answer with the same toast.
            shadowOf(screen).clickMenuItem(R.id.goto_current_track);
            assertEquals("No current track.", toast());
        }
    }
}
