/*
 * Opens "Track info" on rows of both screens and checks the progress dialog, the lookup, and the
 * info dialog that follows. setUp restarts the stream server so listener counts and the song begin
 * fresh, and tearDown stops it. trackInfo picks the menu entry and returns the progress dialog.
 * infoShown settles, reads the title, stats and description views, and closes with OK. stats
 * builds the expected stats text for a server state and listener counts.
 */
package com.mivorio.dev633959.app858346;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/**
 * "Track info" from a row's context menu on both screens, against the stand-in stream server.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    /**
     * Both screens, visited in this order by the loops.
     */
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio448390.class, Audio448395.class);
    /**
     * Adapter position of the live stream row on both screens.
     */
    private static final int LIVE_ROW = 3;
    /**
     * Dialog text is split by the platform line separator, so the expected strings are built with
     * it.
     */
    private static final String NL = System.lineSeparator();
    /**
     * Expected when the lookup gets nothing from the server: title and description are shown and
     * the stats view is hidden, read as null.
     */
    private static final String[] LIVE_TITLE_ONLY = {"Harbour Radio", null, "The harbour live stream."};

    private Host host;

    @Before
    public void setUp() throws IOException
    {
        // Each test starts with a fresh server: no listeners yet, and the first song.
        Host.stopStreamServer();
        Host.streamServer();
        host = new Host();
    }

    @After
    public void tearDown()
    {
        Host.stopStreamServer();
    }

    /**
     * Picks "Track info" in the row's context menu, as a long press offers it, and answers the
     * progress dialog that then shows.
     */
    private static Dialog trackInfo(Activity screen, int row)
    {
        // Goes through the view holder, so row is an adapter position; showContextMenu must report
        // that a menu opened.
        assertTrue(Host.list(screen).findViewHolderForAdapterPosition(row).itemView.showContextMenu());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        int entry = 0;
        // Scans the menu entries by title until the track info entry is found; the menu must
        // contain one.
        while (!screen.getString(R.string.audio_context_menu_track_info).contentEquals(((MenuItem) entries.getItem(entry)).getTitle()))
        {
            entry++;
        }
        shadowOf(menu).clickOnItem(entry);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Picking the entry shows a ProgressDialog at once; the lookup itself finishes only when
        // the caller settles.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    /**
     * Runs the lookup and answers what the info dialog shows (title, stats, description; null for
     * a hidden part), then closes it with OK.
     */
    private String[] infoShown(Dialog progress)
    {
        // Settling runs the lookup. After it, the progress dialog must be gone and the latest
        // dialog must be the appcompat info dialog.
        host.settle();
        assertFalse(progress.isShowing());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof android.support.v7.app.AlertDialog && info.isShowing());
        String[] shown = {text(info, R.id.title_text), text(info, R.id.shoutcast_text), text(info, R.id.description_text)};
        ((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return shown;
    }

    private String[] lookUp(Activity screen, int row)
    {
        return infoShown(trackInfo(screen, row));
    }

    private static String text(Dialog dialog, int id)
    {
        TextView view = dialog.findViewById(id);
        // A view that is gone or invisible reads as null, so hidden parts compare as null in the
        // arrays.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static String stats(String status, int listeners, int unique, int peak)
    {
        // For example, stats("Server is online", 0, 0, 0) gives five lines. The last two, "Max
        // listeners: 32" and "Bitrate: 64 kbps", are the same for every state.
        return status + NL + "Listeners: " + listeners + " (" + unique + " unique)" + NL + "Peak listeners: " + peak + NL
                + "Max listeners: 32" + NL + "Bitrate: 64 kbps";
    }

    private static AudioItem item(Activity screen, int row)
    {
        return ((PlaylistAdapter) Host.list(screen).getAdapter()).getItem(row);
    }

    /**
     * Tunes in to the live stream as a player does; the server counts a listener while it is open.
     */
    private static void listen(Activity screen) throws IOException
    {
        // The connection is left open after its input stream is fetched, so the server keeps
        // counting it. Stopping the server is what ends it.
        HttpURLConnection connection = (HttpURLConnection) new URL(screen.getString(R.string.live_stream)).openConnection();
        connection.setRequestProperty("User-Agent", "TrackInfoTest");
        connection.getInputStream();
    }

    @Test
    public void liveStreamInfoShowsTheServersSongAndStatsOnEachScreen() throws IOException
    {
        for (Class<? extends Activity> screenClass : SCREENS)
        {
            // A fresh server for each screen; stopping the last one hangs up its listeners.
            Host.stopStreamServer();
            StreamServer server = Host.streamServer();
            Activity screen = host.open(screenClass);
            // The live title is the station name, a blank line, and the server's current song.
            assertArrayEquals(new String[]{"Harbour Radio" + NL + NL + "Harbour at noon", stats("Server is online", 0, 0, 0),
                    "The harbour live stream."}, lookUp(screen, LIVE_ROW));

            // Two players tune in from one place, the song changes and the stream goes off the
            // air: the next look shows that state.
            listen(screen);
            listen(screen);
            server.setSongTitle("Tide at dusk");
            server.setOnAir(false);
            // Two connections from the same address count as 2 listeners, 1 unique and a peak of
            // 2.
            assertArrayEquals(new String[]{"Harbour Radio" + NL + NL + "Tide at dusk", stats("Server is offline", 2, 1, 2),
                    "The harbour live stream."}, lookUp(screen, LIVE_ROW));
        }
    }

    @Test
    public void otherTracksShowTheirTitleAndDescription()
    {
        // An asset row and a remote file row on each screen; none has tags to add.
        assertArrayEquals(new String[]{"Morning", null, "A short morning tone."}, lookUp(host.open(Audio448390.class), 0));
        assertArrayEquals(new String[]{"Harbour", null, "A tone from the harbour server."}, lookUp(host.open(Audio448390.class), 2));
        assertArrayEquals(new String[]{"Dusk", null, "A short evening tone."}, lookUp(host.open(Audio448395.class), 0));
        assertArrayEquals(new String[]{"Lighthouse", null, "A tone from the harbour server."}, lookUp(host.open(Audio448395.class), 2));
    }

    @Test
    public void withTheServerDownEachScreenShowsTheTitleOnlyAndAudio448390DoesNotAskAgain() throws IOException
    {
        Audio448390 morning = host.open(Audio448390.class);
        Audio448395 evening = host.open(Audio448395.class);
        // The server stops after both screens are open, so only the lookups fail.
        Host.stopStreamServer();
        assertArrayEquals(LIVE_TITLE_ONLY, lookUp(morning, LIVE_ROW));
        assertArrayEquals(LIVE_TITLE_ONLY, lookUp(evening, LIVE_ROW));

        // With the server back, Audio448390 does not query the stream that failed; Audio448395 does.
        Host.streamServer();
        // With the server back, Audio448390 still shows the title only, while Audio448395 gets
        // fresh stats.
        assertArrayEquals(LIVE_TITLE_ONLY, lookUp(morning, LIVE_ROW));
        assertEquals(stats("Server is online", 0, 0, 0), lookUp(evening, LIVE_ROW)[1]);
    }

    @Test
    public void aStreamServerAnsweringAnErrorIsAFailedLookup() throws IOException
    {
        // Port 0 takes any free loopback port, and every request is answered 503 with no body.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange ->
        {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.start();
        try
        {
            Audio448390 morning = host.open(Audio448390.class);
            AudioItem live = item(morning, LIVE_ROW);
            // Points the live row at the failing server; after the lookup, lastBadHtml holds that
            // address.
            live.uri = "http://127.0.0.1:" + failing.getAddress().getPort() + "/live";
            assertArrayEquals(LIVE_TITLE_ONLY, lookUp(morning, LIVE_ROW));
            assertEquals(live.uri, morning.lastBadHtml);
        } finally
        {
            // Stopped even when an assertion fails, so the port is freed.
            failing.stop(0);
        }
    }

    @Test
    public void anAssetThatCannotBeOpenedDropsTheProgressDialog()
    {
        // Resets toasts so the count below covers this loop only.
        ShadowToast.reset();
        for (Class<? extends Activity> screenClass : SCREENS)
        {
            Activity screen = host.open(screenClass);
            // With an asset name that cannot be opened, the progress dialog closes and no info
            // dialog replaces it.
            item(screen, 0).uri = "missing.wav";
            Dialog progress = trackInfo(screen, 0);
            host.settle();
            assertFalse(progress.isShowing());
            assertSame(progress, ShadowDialog.getLatestDialog());
        }
        // Only Audio448395 says so.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Could not get info for Dusk.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup()
    {
        for (Class<? extends Activity> screenClass : SCREENS)
        {
            Dialog progress = trackInfo(host.open(screenClass), LIVE_ROW);
            // Cancelling before settle means no info dialog follows; the latest dialog is still
            // the cancelled progress.
            progress.cancel();
            host.settle();
            assertFalse(progress.isShowing());
            assertSame(progress, ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void aRestoredScreenRunsItsPendingLookup()
    {
        for (Class<? extends Activity> screenClass : SCREENS)
        {
            // Built directly rather than through host.open and then settled, so the list is in
            // place before the menu opens.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass).setup();
            host.settle();
            trackInfo(controller.get(), LIVE_ROW);
            // Recreating while the lookup is pending shows a new progress dialog, and settling it
            // gives the live stats.
            controller.recreate();
            Dialog restored = ShadowDialog.getLatestDialog();
            assertTrue(restored instanceof ProgressDialog && restored.isShowing());
            assertEquals(stats("Server is online", 0, 0, 0), infoShown(restored)[1]);
        }

        // Audio448390 loads its list again after a restore, so a pending asset lookup has no
        // folder to open the asset from: its progress dialog is dropped.
        ActivityController<Audio448390> controller = Robolectric.buildActivity(Audio448390.class).setup();
        host.settle();
        trackInfo(controller.get(), 0);
        controller.recreate();
        Dialog restored = ShadowDialog.getLatestDialog();
        // The restored progress dialog closes without an info dialog or any other dialog after it.
        host.settle();
        assertFalse(restored.isShowing());
        assertSame(restored, ShadowDialog.getLatestDialog());
    }
}
