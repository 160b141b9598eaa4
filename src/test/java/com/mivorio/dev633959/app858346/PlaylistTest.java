/*
 * Runs two screens' playlists under Robolectric, each test with the stream server started and a
 * new Host. Host records actions in its ran list. Filtering that list to the MANAGER_390 prefix
 * shows whether Audio448390's playlist manager loaded or expanded its list, and adapter row counts
 * show the result. Audio448395 must build its rows without that manager. Its shuffle and repeat
 * choices must come back when the screen is opened again from a new Host.
 */
package com.mivorio.dev633959.app858346;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * Prefix of every action recorded for Audio448390's PlaylistManager; adding "LOAD" or "EXPAND"
     * gives the exact action strings the tests compare.
     */
    private static final String MANAGER_390 = "com.mivorio.dev633959.app858346.Audio448390.PlaylistManager.action.";

    /**
     * Replaced before each test, and once more mid-test when a screen must be reopened as from a
     * fresh start.
     */
    private Host host;

    @Before
    public void setUp() throws Exception
    {
        // The server is running before any screen opens, because the morning list's last entry is
        // a list on that server.
        Host.streamServer();
        host = new Host();
    }

    private List<String> managerActions()
    {
        // Keeps the manager actions in the order they ran, so index 0 is the first manager action
        // since ran was last cleared.
        return host.ran.stream().filter(action -> action.startsWith(MANAGER_390)).collect(Collectors.toList());
    }

    private static Menu optionsMenu(Activity activity)
    {
        // Reads the menu from the appcompat action_bar Toolbar and lets the screen prepare it
        // first, so checked items and present items reflect the screen's state when asked.
        Menu menu = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void expandableScreenExpandsAndSavesThenLoadsItsFileWithinADay()
    {
        Audio448390 first = host.open(Audio448390.class);
        // A first open runs LOAD then EXPAND, and the expanded list is then saved as
        // Audio448390_playlist.json in the app's files folder.
        assertEquals(List.of(MANAGER_390 + "LOAD", MANAGER_390 + "EXPAND"), managerActions().subList(0, 2));
        assertTrue(host.app.getFileStreamPath("Audio448390_playlist.json").exists());
        host.close(first);

        // With ran cleared, only the second open's actions are checked: the saved file is loaded,
        // no EXPAND runs, and the list still has its 6 expanded rows.
        host.ran.clear();
        Audio448390 again = host.open(Audio448390.class);
        assertTrue(host.ran.contains(MANAGER_390 + "LOAD"));
        assertFalse(host.ran.contains(MANAGER_390 + "EXPAND"));
        assertEquals(6, Host.list(again).getAdapter().getItemCount());
    }

    @Test
    public void refreshExpandsAgainWhileItsProgressShows()
    {
        Audio448390 screen = host.open(Audio448390.class);
        MenuItem refresh = optionsMenu(screen).findItem(R.id.refresh);
        host.ran.clear();

        // The refresh item's action view stays expanded while the expand runs; after settle it is
        // collapsed and EXPAND is the first manager action since the clear.
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertEquals(MANAGER_390 + "EXPAND", managerActions().get(0));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(6, Host.list(screen).getAdapter().getItemCount());
    }

    @Test
    public void plainScreenIsBuiltAtOnceWithoutItsManager()
    {
        Audio448395 screen = host.open(Audio448395.class);
        assertEquals(4, Host.list(screen).getAdapter().getItemCount());
        for (String action : host.ran)
        {
            assertFalse(action, action.contains("PlaylistManager"));
        }
        // The plain screen's menu has no refresh item, so findItem gives null.
        assertEquals(null, optionsMenu(screen).findItem(R.id.refresh));
    }

    @Test
    public void shuffleAndRepeatSurviveReopeningTheScreen()
    {
        Audio448395 screen = host.open(Audio448395.class);
        // Shuffle is set through its indicator view and repeat through the options menu, and then
        // the screen is closed before a new Host reopens it.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        host.close(screen);

        host = new Host();
        Audio448395 again = host.open(Audio448395.class);
        Menu menu = optionsMenu(again);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        Playlist played = host.service(AudioService.class).getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, played.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, played.repeatMode);
    }
}
