/*
 * Robolectric tests that run each of the six IntentService playlist managers through LOAD, EXPAND,
 * SAVE and CANCEL intents, checking the status each one reports and the local broadcasts it sends.
 * The Manager table wraps each class's differently named static accessors, so a single loop body
 * covers all six. Actions and broadcast names come from a per-manager prefix derived from the
 * class name, while extras share one EXTRA namespace. listen() records each broadcast as its short
 * name plus any status. handle() runs an intent through Host.run and then idles the main looper so
 * those broadcasts are delivered before the assertions.
 */
package com.mivorio.dev633959.app858346;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The six playlist managers, each started by intent as the screens (and the screens this program
 * does not hold) start them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Every manager reads its extras under this one prefix, whatever its own action prefix is.
     */
    private static final String EXTRA = "com.mivorio.dev633959.app858346.PlaylistManager.extra.";
    private static final String FILE = "manager_test.json";

    private static final class Manager
    {
        final Class<? extends IntentService> type;
        final String prefix;
        final Consumer<Playlist> setList;
        final Supplier<Playlist> getList;
        final Function<ContextWrapper, PlaylistStatus> status;

        Manager(Class<? extends IntentService> type, Consumer<Playlist> setList, Supplier<Playlist> getList,
                Function<ContextWrapper, PlaylistStatus> status)
        {
            this.type = type;
            // For example, Audio448390_PlaylistManager gives
            // "com.mivorio.dev633959.app858346.Audio448390.PlaylistManager.".
            this.prefix = "com.mivorio.dev633959.app858346." + type.getSimpleName().replace("_", ".") + ".";
            this.setList = setList;
            this.getList = getList;
            this.status = status;
        }
    }

    /**
     * One entry per manager; the lambdas cover names that differ, such as readStatus, setPlaylist
     * and setCachedPlaylist.
     */
    private static final Manager[] MANAGERS = {
            new Manager(Audio431461_PlaylistManager.class, Audio431461_PlaylistManager::setCurrentPlaylist,
                    Audio431461_PlaylistManager::getCurrentPlaylist, Audio431461_PlaylistManager::getStatus),
            new Manager(Audio441432_PlaylistManager.class, Audio441432_PlaylistManager::setCurrentPlaylist,
                    Audio441432_PlaylistManager::getCurrentPlaylist, Audio441432_PlaylistManager::readStatus),
            new Manager(Audio448382_PlaylistManager.class, Audio448382_PlaylistManager::setPlaylist,
                    Audio448382_PlaylistManager::getPlaylist, Audio448382_PlaylistManager::getStatus),
            new Manager(Audio448386_PlaylistManager.class, Audio448386_PlaylistManager::setCurrentPlaylist,
                    Audio448386_PlaylistManager::getCurrentPlaylist, Audio448386_PlaylistManager::getStatus),
            new Manager(Audio448390_PlaylistManager.class, Audio448390_PlaylistManager::setCachedPlaylist,
                    Audio448390_PlaylistManager::getCachedPlaylist, Audio448390_PlaylistManager::getStatus),
            new Manager(Audio448395_PlaylistManager.class, Audio448395_PlaylistManager::setCurrentPlaylist,
                    Audio448395_PlaylistManager::getCurrentPlaylist, Audio448395_PlaylistManager::getStatus),
    };

    private Host host;
    /**
     * Filled by listen()'s receiver in delivery order, which is the order the tests assert.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        Host.streamServer();
        host = new Host();
    }

    private void listen(Manager manager)
    {
        // Earlier receivers stay registered, but their filters carry another manager's prefix, so
        // only this manager's broadcasts reach heard.
        heard.clear();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
        {
            filter.addAction(manager.prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // For example, prefix + "broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND is
                // recorded as "PLAYLIST_NOT_LOADED NOT_FOUND"; a broadcast with no status is
                // recorded by name alone.
                heard.add(intent.getAction().substring(manager.prefix.length() + "broadcast.".length()) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private Intent request(Manager manager, String action)
    {
        // The explicit class lets Host.run resolve the service; the action is, for example, prefix
        // + "action.LOAD".
        return new Intent(manager.prefix + "action." + action).setClassName(host.app, manager.type.getName());
    }

    private static Intent expand(Intent intent, int files, int titles, int descriptions, int types)
    {
        // The four string-array resources that the expansion reads the tracks from.
        return intent.putExtra(EXTRA + "FILES_RES_ID", files).putExtra(EXTRA + "TITLES_RES_ID", titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", types);
    }

    private void handle(Intent intent)
    {
        // Host.run does not idle the looper, and local broadcasts reach receivers only after the
        // main looper runs, so handle() idles it.
        host.run(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Playlist template(String folder)
    {
        // Returns a list with no tracks, only a subfolder and SHUFFLE, so a test can check that
        // expansion keeps the mode.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(host.app);
        builder.subfolder = folder;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        return builder.build();
    }

    @Test
    public void eachManagerLoadsExpandsAndSavesByIntent()
    {
        for (Manager manager : MANAGERS)
        {
            // Deleting the file first makes the first LOAD end in NOT_FOUND.
            host.app.deleteFile(FILE);
            listen(manager);
            handle(request(manager, "LOAD").putExtra(EXTRA + "FILENAME", FILE));
            assertEquals(manager.type.getSimpleName(), PlaylistStatus.NOT_FOUND, manager.status.apply(host.app));

            // The manager has to hold the template before EXPAND can fill it.
            manager.setList.accept(template("Audio448395/playlist_858346_633959_448395"));
            handle(expand(request(manager, "EXPAND"), R.array.Audio448395_track_files, R.array.Audio448395_track_titles,
                    R.array.Audio448395_track_descriptions, R.array.Audio448395_track_types)
                    .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            // Four tracks come from the Audio448395 arrays, and SAVE_AFTER_EXPANDING also writes
            // the file, which gives the SAVED status.
            Playlist expanded = manager.getList.get();
            assertEquals(4, expanded.size());
            assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
            assertEquals(PlaylistStatus.SAVED, manager.status.apply(host.app));

            // A second save adds a second PLAYLIST_SAVED. Clearing the list then makes the LOAD
            // read the file back, giving FRESH.
            handle(request(manager, "SAVE").putExtra(EXTRA + "FILENAME", FILE));
            manager.setList.accept(null);
            handle(request(manager, "LOAD").putExtra(EXTRA + "FILENAME", FILE));
            assertEquals(PlaylistStatus.FRESH, manager.status.apply(host.app));
            assertEquals("Nightfall", manager.getList.get().getItem(1).title);
            assertEquals(manager.type.getSimpleName(),
                    List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), heard);
        }
    }

    /**
     * A play request for a list that is only now being expanded: the service plays from the list
     * the manager has expanded.
     */
    @Test
    public void eachManagerHandsTheExpandedListToAPendingPlay()
    {
        for (Manager manager : MANAGERS)
        {
            // A fresh host per manager gives each manager a new AudioService with no list.
            host = new Host();
            Playlist source = template("Audio448390/playlist_858346_633959_448390");
            // The PLAY arrives before any manager holds the list, so the service waits on that id.
            host.run(new Intent(AudioService.ACTION_PLAY).setClass(host.app, AudioService.class)
                    .putExtra(AudioService.EXTRA_TRACK_INDEX, 4).putExtra(AudioService.EXTRA_PLAYLIST_ID, source.id));
            manager.setList.accept(source);
            handle(expand(request(manager, "EXPAND"), R.array.Audio448390_track_files, R.array.Audio448390_track_titles,
                    R.array.Audio448390_track_descriptions, R.array.Audio448390_track_types));
            AudioService service = host.service(AudioService.class);
            // assertSame shows the service plays the very object the manager expanded, not a copy.
            assertSame(manager.type.getSimpleName(), manager.getList.get(), service.getPlaylist());
            assertEquals(AudioService.PlayState.Playing, service.getState());
        }
    }

    @Test
    public void eachManagerReportsItsErrors()
    {
        for (Manager manager : MANAGERS)
        {
            listen(manager);
            // An empty file name gives ERROR_LOADING.
            handle(request(manager, "LOAD").putExtra(EXTRA + "FILENAME", ""));

            File stale = host.app.getFileStreamPath(FILE);
            manager.setList.accept(template("stale"));
            handle(request(manager, "SAVE").putExtra(EXTRA + "FILENAME", FILE));
            // Moving the file's time back two days, 2 × 86400000 ms, makes the next LOAD report
            // STALE.
            assertTrue(stale.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
            handle(request(manager, "LOAD").putExtra(EXTRA + "FILENAME", FILE));

            // With no list held, EXPAND gives ERROR_EXPANDING and the following SAVE gives
            // ERROR_SAVING.
            manager.setList.accept(null);
            handle(expand(request(manager, "EXPAND"), R.array.Audio448395_track_files, R.array.Audio448395_track_titles,
                    R.array.Audio448395_track_descriptions, R.array.Audio448395_track_types));
            handle(request(manager, "SAVE").putExtra(EXTRA + "FILENAME", FILE));

            // A CANCEL before a job: the flag holds for every later intent of that instance.
            IntentService service = Robolectric.buildIntentService(manager.type).create().get();
            service.onStartCommand(request(manager, "CANCEL"), 0, 1);
            Intent load = request(manager, "LOAD").putExtra(EXTRA + "FILENAME", FILE);
            // Calling onHandleIntent directly runs the LOAD on the test thread, on the same
            // instance that received the CANCEL.
            invokeHandle(service, load);
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(manager.type.getSimpleName(), List.of("ERROR ERROR_LOADING", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE",
                    "ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING", "ERROR CANCELLED_LOADING"), heard);
        }
    }

    private static void invokeHandle(IntentService service, Intent intent)
    {
        try
        {
            // getDeclaredMethod looks only at the concrete class, so each manager has to declare
            // onHandleIntent itself.
            Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        } catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * Volatile because the test thread sets these latches and the server's handler threads read
     * them.
     */
    private volatile CountDownLatch asked;
    private volatile CountDownLatch answer;

    /**
     * A list on a server that answers only when let go: the CANCEL arrives while the manager
     * expands.
     */
    @Test
    public void cancelStopsARunningExpansion() throws Exception
    {
        // The shared server is stopped for this test; the finally block starts it again for later
        // tests.
        Host.stopStreamServer();
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8633), 0);
        slow.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        // The handler signals asked, blocks until answer is released or 10 s pass, and then
        // replies with a two-entry M3U list.
        slow.createContext("/", exchange ->
        {
            asked.countDown();
            try
            {
                answer.await(10, TimeUnit.SECONDS);
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream out = exchange.getResponseBody())
                {
                    out.write("#EXTM3U\n/files/tide.wav\n/files/reef.wav\n".getBytes());
                }
            } catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        });
        slow.start();
        try
        {
            for (Manager manager : MANAGERS)
            {
                asked = new CountDownLatch(1);
                answer = new CountDownLatch(1);
                listen(manager);
                manager.setList.accept(template("Audio448390/playlist_858346_633959_448390"));
                IntentService service = Robolectric.buildIntentService(manager.type).create().get();
                Intent intent = expand(request(manager, "EXPAND"), R.array.Audio448390_track_files, R.array.Audio448390_track_titles,
                        R.array.Audio448390_track_descriptions, R.array.Audio448390_track_types);
                // A worker thread runs the expansion so the test thread is free to send CANCEL
                // while the request blocks.
                Thread worker = new Thread(() -> invokeHandle(service, intent));
                worker.start();
                // Waiting for asked makes the CANCEL land while the request is in flight.
                assertTrue(asked.await(10, TimeUnit.SECONDS));
                service.onStartCommand(request(manager, "CANCEL"), 0, 2);
                // The answer is released only after CANCEL, so the manager sees the flag once the
                // response arrives.
                answer.countDown();
                worker.join(10000);
                shadowOf(Looper.getMainLooper()).idle();
                // Only the cancellation is broadcast, with no PLAYLIST_EXPANDED, and the status
                // stays CANCELLED_EXPANDING.
                assertEquals(manager.type.getSimpleName(), List.of("ERROR CANCELLED_EXPANDING"), heard);
                assertEquals(PlaylistStatus.CANCELLED_EXPANDING, manager.status.apply(host.app));
            }
        } finally
        {
            slow.stop(0);
            Host.streamServer();
        }
    }
}
