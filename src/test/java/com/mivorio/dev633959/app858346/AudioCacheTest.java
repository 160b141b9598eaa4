/*
 * Robolectric tests that drive AudioCacheService, and FileDownloader where needed, through intents
 * and direct calls. Each test then checks the broadcasts heard, the files in the cache directory
 * and each CacheItem's state. setUp builds the host and service, and listen flattens every
 * broadcast into a string in seen, in arrival order, keeping the last intent for its extras. Tests
 * call host.settle after each request before asserting.
 */
package com.mivorio.dev633959.app858346;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    private static final String P = "com.mivorio.dev633959.app858346.";
    private static final String CACHE = "audio_cache.dat";

    private Host host;
    private AudioCacheService service;
    private String track;
    /**
     * The broadcasts heard, as "AudioCache.DOWNLOADED" or "AudioCache.SAVED audio_cache.dat".
     */
    private final List<String> seen = new ArrayList<>();
    /**
     * The last broadcast intent, kept so a test can read extras other than the file name.
     */
    private Intent lastHeard;

    @Before
    public void setUp() throws Exception
    {
        Host.streamServer();
        host = new Host();
        service = host.service(AudioCacheService.class);
        // The remote track that the tests download and compare byte for byte with a direct fetch.
        track = host.app.getString(R.string.audio448395_remote_file);
        listen(host);
    }

    private void listen(Host host)
    {
        IntentFilter filter = new IntentFilter();
        // Seven service actions, each named P + "AudioCache.broadcast." + action, plus the
        // downloader's own three.
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"})
        {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(FileDownloader.BCAST_PROGRESS);
        filter.addAction(FileDownloader.BCAST_CANCELLED);
        filter.addAction(FileDownloader.BCAST_ERROR);
        // Needed for broadcasts sent with CATEGORY_DEFAULT, since every category of an intent must
        // be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Strips P and ".broadcast", so "…AudioCache.broadcast.DOWNLOADED" becomes
                // "AudioCache.DOWNLOADED"; the downloader's actions also start with P.
                String name = intent.getAction().substring(P.length()).replace(".broadcast", "");
                String file = intent.getStringExtra(P + "extra.FILENAME");
                // A FILENAME extra is appended after a space, as the save tests expect.
                seen.add(file == null ? name : name + " " + file);
                lastHeard = intent;
            }
        }, filter);
    }

    private Intent request(String action, String extra, String value)
    {
        // An explicit intent to the service with action P + "AudioCache.action." + action and one
        // extra P + "extra." + extra, such as DOWNLOAD with FROM_URI.
        return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class).putExtra(P + "extra." + extra, value);
    }

    private void download(String uri)
    {
        host.run(request("DOWNLOAD", "FROM_URI", uri));
        host.settle();
    }

    private static String describe(CacheItem item)
    {
        // Four fields joined by spaces, such as "true <temp path> DOWNLOADED 0", so two items
        // compare as one string.
        return item.cached + " " + item.fileName + " " + item.state + " " + item.value;
    }

    private static byte[] fetch(String uri) throws Exception
    {
        // Reads the bytes straight from the address, as the reference the cached file must equal.
        try (InputStream in = new URL(uri).openStream())
        {
            return in.readAllBytes();
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException
    {
        // Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper each time so
        // broadcasts posted from the downloader's worker are delivered.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition never came true within the limit.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void downloadKeepsTheServersBytesInTheCacheThenAnswersAlreadyInCache() throws Exception
    {
        download(track);
        // The downloader's progress reaches this receiver before the service relays DOWNLOADING.
        assertEquals(Arrays.asList("FileDownloader.PROGRESS", "AudioCache.DOWNLOADING", "AudioCache.DOWNLOADED"), seen);
        // The cached file must sit in the table's directory and hold exactly the fetched bytes.
        File file = new File(service.getCachePath(track));
        assertEquals(service.cacheMap.getDirectory(), file.getParent());
        assertArrayEquals(fetch(track), Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(track).state);
        // The service has left the foreground once the download has ended.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Cleared so the second request is judged alone: it fetches nothing and only reports the
        // file as already cached.
        seen.clear();
        download(track);
        assertEquals(Collections.singletonList("AudioCache.ALREADY_IN_CACHE"), seen);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aTextHtmlAnswerEndsInErrorWithNothingKept()
    {
        // The local server's root answers text/html, which the download refuses.
        String page = "http://127.0.0.1:8633/";
        download(page);
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).state);
        // As with progress, the downloader's error is heard before the service relays DOWNLOADING.
        assertEquals(Arrays.asList("FileDownloader.ERROR", "AudioCache.DOWNLOADING", "AudioCache.ERROR"), seen);
        assertEquals(page, lastHeard.getStringExtra(P + "extra.FILE"));
        assertEquals("Unacceptable content type text/html for " + page, lastHeard.getStringExtra(P + "extra.ERROR_MESSAGE"));
        // No file of any kind is left in the cache directory after the refusal.
        assertEquals(0, new File(service.cacheMap.getDirectory()).list().length);
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted()
    {
        download(track);
        File file = new File(service.getCachePath(track));
        seen.clear();
        // The delete goes through an intent with the uri in FROM_URI.
        host.run(request("DELETE", "FROM_URI", track));
        host.settle();
        assertFalse(file.exists());
        assertEquals(Collections.singletonList("AudioCache.DELETED"), seen);
        assertFalse(service.isCached(track));
        // The entry stays tracked but goes back to READY.
        assertEquals(CacheItem.Status.READY, service.getItem(track).state);

        // A delete that ends after the service is destroyed is still reported.
        download(track);
        seen.clear();
        // true means the delete was started; its DELETED broadcast arrives only after onDestroy.
        assertTrue(service.deleteCache(track));
        service.onDestroy();
        host.settle();
        assertEquals(Collections.singletonList("AudioCache.DELETED"), seen);
    }

    @Test
    public void aCachedFileThatIsGoneIsFetchedAgainAndItsDeleteOnlyResetsTheEntry()
    {
        download(track);
        File file = new File(service.getCachePath(track));
        // The file is removed directly, leaving the service's entry as it was.
        assertTrue(file.delete());
        seen.clear();
        download(track);
        // The full fetch sequence, not ALREADY_IN_CACHE, shows the service found the file gone and
        // fetched it again.
        assertEquals(Arrays.asList("FileDownloader.PROGRESS", "AudioCache.DOWNLOADING", "AudioCache.DOWNLOADED"), seen);
        assertTrue(file.exists());

        assertTrue(file.delete());
        seen.clear();
        assertTrue(service.deleteCache(track));
        host.settle();
        // With no file to remove, deleteCache still returns true and resets the entry to READY,
        // but no DELETED is sent.
        assertEquals(Collections.emptyList(), seen);
        assertFalse(service.isCached(track));
        assertEquals(CacheItem.Status.READY, service.getItem(track).state);
    }

    @Test
    public void nothingIsFetchedOrDeletedOfflineNorFetchedTwiceWhilePending()
    {
        assertTrue(service.downloadFile(track));
        // A second call while the first is pending also returns true, yet only one DOWNLOADED
        // follows.
        assertTrue(service.downloadFile(track));
        host.settle();
        assertEquals(1, Collections.frequency(seen, "AudioCache.DOWNLOADED"));

        // With no active network, the service is offline for the calls below.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Offline, the delete is refused and the cached file is kept.
        assertFalse(service.deleteCache(track));
        String other = host.app.getString(R.string.audio448390_remote_file);
        assertFalse(service.downloadFile(other));
        // An empty uri is refused as well, and the service leaves the foreground.
        assertFalse(service.downloadFile(""));
        assertTrue(shadowOf(service).isForegroundStopped());
        host.settle();
        assertTrue(new File(service.getCachePath(track)).exists());
        // The refused download leaves no entry for the other uri.
        assertFalse(service.isTracked(other));
    }

    /**
     * The downloader runs on its own worker as on a device, so a cancel meets a running download.
     */
    @Test
    public void cancelStopsTheRunningDownloadOnlyForItsUriAndNotOlderThanItsRequest() throws Exception
    {
        // The live stream keeps the download running long enough for a cancel to meet it.
        String live = host.app.getString(R.string.live_stream);
        assertTrue(service.downloadFile(live));
        // The service's start request for FileDownloader is run through a ServiceController, so
        // the download happens on the downloader's own worker.
        Intent download = shadowOf(host.app).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        await(() -> seen.contains("FileDownloader.PROGRESS"));
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem(live).state);

        // The download request's timestamp; a cancel carries one that must not be older than the
        // request it stops.
        long timestamp = download.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class);
        // A cancel stamped one less than the request must be ignored.
        downloader.get().onStartCommand(new Intent(cancel).putExtra(FileDownloader.EXTRA_FROM_URI, live).putExtra(FileDownloader.EXTRA_TIMESTAMP, timestamp - 1), 0, 2);
        // A cancel for another uri, even with the right timestamp, must be ignored too.
        downloader.get().onStartCommand(new Intent(cancel).putExtra(FileDownloader.EXTRA_FROM_URI, track).putExtra(FileDownloader.EXTRA_TIMESTAMP, timestamp), 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(seen.contains("FileDownloader.CANCELLED"));

        // cancelDownload starts a cancel intent for the live uri, which is then delivered by hand
        // to the running downloader.
        service.cancelDownload(live);
        downloader.get().onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 4);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        // Stopped, the service is destroyed, and its queued intents go with it.
        downloader.destroy();
        File file = new File(service.getCachePath(live));
        // Waits for two CANCELLED broadcasts and for the partial file to be removed; only then
        // does the entry read CANCELLED.
        await(() -> Collections.frequency(seen, "FileDownloader.CANCELLED") == 2 && !file.exists());
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(live).state);

        // A cancel with no extras at all is reported once and not run as a download.
        seen.clear();
        // A bare cancel intent is started, then also handed to onHandleIntent directly, as the
        // worker would receive it.
        ServiceController<FileDownloader> idle = Robolectric.buildService(FileDownloader.class, cancel).create().startCommand(0, 1);
        idle.get().onHandleIntent(cancel);
        idle.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("FileDownloader.CANCELLED"), seen);
    }

    @Test
    public void saveCacheThenLoadCacheInAFreshProcessGivesBackTheSameTable()
    {
        // Making CACHE current first means its save is the one that gets reported.
        service.setCurrentFile(CACHE);
        download(track);
        service.setItemValue(track, 4000);
        // SAVE_CACHE names the file in the FILENAME extra, which comes back on the SAVED
        // broadcast.
        host.run(request("SAVE_CACHE", "FILENAME", CACHE));
        host.settle();
        assertEquals("AudioCache.SAVED " + CACHE, seen.get(seen.size() - 1));
        String saved = describe(service.getItem(track));

        // A second Host with its own service and receiver loads the file written above.
        Host fresh = new Host();
        AudioCacheService restarted = fresh.service(AudioCacheService.class);
        listen(fresh);
        fresh.run(request("LOAD_CACHE", "FILENAME", CACHE));
        fresh.settle();
        // Not yet current, the loaded table waits until a screen makes its file current.
        restarted.setCurrentFile(CACHE);
        // The restored entry matches in cached flag, file name, state and value.
        assertEquals(saved, describe(restarted.getItem(track)));
    }

    @Test
    public void aSaveOrLoadForAnotherFileIsIgnored()
    {
        // Entries tracked before the first current file are kept, though that file is not found.
        service.setItemValue(track, 4000);
        service.setCurrentFile(CACHE);
        host.settle();
        assertEquals(4000, service.getItem(track).value);
        seen.clear();
        // Two saves in a row; only the one for the current file is answered.
        host.run(request("SAVE_CACHE", "FILENAME", "other.dat"));
        host.run(request("SAVE_CACHE", "FILENAME", CACHE));
        host.settle();
        // Both files are written, but the first save's result is no longer awaited.
        assertTrue(host.app.getFileStreamPath("other.dat").exists());
        assertEquals(Collections.singletonList("AudioCache.SAVED " + CACHE), seen);

        // Held to show that the load below keeps the same table object.
        AudioCacheMap table = service.cacheMap;
        host.run(request("LOAD_CACHE", "FILENAME", "other.dat"));
        host.settle();
        // A load for a file that is not current neither swaps the table nor broadcasts.
        assertSame(table, service.cacheMap);
        assertEquals(Collections.singletonList("AudioCache.SAVED " + CACHE), seen);
    }

    @Test
    public void aDownloadThatOutlivesItsCacheFileIsRecordedThereByTheUpdater() throws Exception
    {
        // The download starts while earlier.dat is current and ends after CACHE has replaced it.
        service.setCurrentFile("earlier.dat");
        host.settle();
        service.downloadFile(track);
        service.setCurrentFile(CACHE);
        host.settle();
        // earlier.dat, read back from storage, records the download as cached under its temp path,
        // DOWNLOADED, with value 0.
        assertEquals("true " + service.cacheMap.getTempPath(track) + " DOWNLOADED 0", describe(AudioCacheMap.read(host.app, "earlier.dat").getItem(track)));
        assertTrue(seen.contains("AudioCache.DOWNLOADED"));
        // The new current table does not track the finished download.
        assertFalse(service.isTracked(track));
    }

    @Test
    public void aScreenMakesTheSharedTableCurrentMergesItsOldTableOnceAndSyncs() throws Exception
    {
        // A shared table is registered under CACHE before the screen opens, with its track marked
        // PLAYING.
        AudioCacheMap shared = new AudioCacheMap(null);
        shared.setStatus(track, CacheItem.Status.PLAYING);
        AudioCacheService.putCacheMap(CACHE, shared);
        String older = host.app.getString(R.string.audio448390_remote_file);
        AudioCacheMap screenTable = new AudioCacheMap(null);
        screenTable.setItemValue(older, 7000);
        // The screen's own older file, holding a value for a second uri, is what gets merged in.
        screenTable.write(host.app, "Audio448395_cache.dat");

        host.open(Audio448395.class);
        // The service now holds the very table registered under CACHE.
        assertSame(AudioCacheService.getCacheMap(CACHE), service.cacheMap);
        // Nothing plays, so the sync task stops the track the table had as playing.
        assertEquals(CacheItem.Status.STOPPED, service.getItem(track).state);
        assertEquals(7000, service.getItem(older).value);
        // The screen's file is removed once merged.
        assertFalse(host.app.getFileStreamPath("Audio448395_cache.dat").exists());

        // Merged once, the screen's file name is marked not found and never merged again.
        screenTable.setItemValue(older, 9000);
        // Rewritten with a new value, which the second open must not merge.
        screenTable.write(host.app, "Audio448395_cache.dat");
        host.open(Audio448395.class);
        assertEquals(7000, service.getItem(older).value);
        assertTrue(host.app.getFileStreamPath("Audio448395_cache.dat").exists());

        // Offline, a track whose file is in the cache stays cached.
        service.downloadFile(track);
        service.downloadFile(older);
        host.settle();
        // Offline from here; both tracks were downloaded just before.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.open(Audio448395.class);
        host.open(Audio448390.class);
        assertTrue(service.getItem(track).cached && service.getItem(older).cached);
    }
}
