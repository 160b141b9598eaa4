/*
 * Builds a per-test model of the Android host around Robolectric, so tests can drive the app's
 * screens and services as a device would. The constructor clears the app statics, gives every
 * media source a fixed length, sends AsyncTask work to a queue, and creates the bound services
 * whose binders the screens receive. Tests open and close screens and then call settle(). settle()
 * idles the main looper, runs each started-service intent through run(), and drains the queued
 * tasks, repeating until a full pass finds nothing left. The services map is shared by the
 * constructor and run(), so a started intent reaches the same instance a screen bound to. The
 * stream server is static and outlives each Host.
 */
package com.mivorio.dev633959.app858346;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;

/**
 * The host's part that Android does and Robolectric leaves to the test: it runs the services the
 * app starts (one long-lived instance of each plain service, a fresh one per intent for intent
 * services), hands out the bound services' binders, knows the media the players open, and runs
 * background tasks when asked.
 */
public class Host
{
    /**
     * Every track the host's players open lasts this long.
     */
    public static final int TRACK_MILLIS = 30000;

    /**
     * Shared by every Host in the run: streamServer() creates it lazily and stopStreamServer()
     * clears it.
     */
    private static StreamServer streamServer;

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class: it holds the bound services made in the constructor and the plain services
     * that run() creates on first use, so every later start reaches that same instance.
     */
    public final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * The actions of the intents the host ran, in order; the service's name for one without.
     */
    public final List<String> ran = new ArrayList<>();
    /**
     * AsyncTask work waits here in arrival order until settle() polls it and runs it on the test
     * thread.
     */
    private final Queue<Runnable> background = new ArrayDeque<>();
    /**
     * Lets close() finish the lifecycle of an activity that open() built.
     */
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();
    /**
     * Incremented before each onStartCommand, so start ids begin at 1 and never repeat within this
     * host, whatever the service.
     */
    private int startId;

    public Host()
    {
        // A new host is a new process: Robolectric keeps the app's statics from test to test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The reset must come before bindable(AudioCacheService.class) below, because creating
        // that service runs its onCreate against this static.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // MediaInfo takes a duration and a preparation delay; a delay of 0 means a prepare
        // completes without waiting on the clock.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Queuing instead of running means AsyncTask bodies run only inside settle(), between
        // main-looper passes, on the test thread.
        ShadowPausedAsyncTask.overrideExecutor(new Executor()
        {
            @Override
            public void execute(Runnable task)
            {
                background.add(task);
            }
        });
        // The services are created here, once per host, so screens opened later bind to instances
        // that run() will also use.
        bindable(AudioService.class);
        bindable(AudioCacheService.class);
    }

    /**
     * Starts the stand-in stream server where the track data points, once per test run.
     */
    public static synchronized StreamServer streamServer() throws IOException
    {
        // The check runs under the class lock, so concurrent callers still share one server.
        if (streamServer == null)
        {
            // The server listens on the port in the app's live_stream URL, so the app's requests
            // reach it without changing that resource.
            int port = new URL(RuntimeEnvironment.getApplication().getString(R.string.live_stream)).getPort();
            streamServer = new StreamServer(port);
            streamServer.start();
        }
        return streamServer;
    }

    /**
     * Stops the stand-in stream server, as when the stream host is down; the next streamServer()
     * starts a fresh one.
     */
    public static synchronized void stopStreamServer()
    {
        if (streamServer != null)
        {
            streamServer.stop();
            // Clearing the field is what lets the next streamServer() start a new server.
            streamServer = null;
        }
    }

    /**
     * Mounts shared storage as a device has it: one root holds the public folders and the files
     * the MediaStore makes.
     */
    public static void mountStorage()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    /**
     * The user's answer on the system screen that lets an app modify system settings.
     */
    public void allowWriteSettings(boolean allowed)
    {
        // The op is set for this process's uid and the app's package, the pair that AppOpsManager
        // checks; a denial is recorded as MODE_ERRORED.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * The user's answer in the system's permission dialog to the screen's oldest unanswered
     * request; it reaches the screen as Android delivers it.
     */
    public void answerPermissions(Activity screen, boolean granted)
    {
        // Precondition: the screen has requested permissions and no other activity-for-result was
        // started after that request, since this takes the oldest one still queued.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Every requested name gets the same answer; for example, two names denied give the
        // results {DENIED, DENIED}.
        int[] results = new int[names.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (granted)
        {
            // Granting on the application lets later permission checks pass. A denial leaves the
            // permission state as it was.
            shadowOf(app).grantPermissions(names);
        }
        // Passing the original request intent lets the shadow match the result to the request code
        // that the request was started with.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        // Runs whatever the screen starts in response to the answer.
        settle();
    }

    /**
     * Creates one instance of the service and registers its binder for each intent the screens
     * bind with.
     */
    private void bindable(Class<? extends Service> serviceClass)
    {
        Service service = Robolectric.buildService(serviceClass).create().get();
        services.put(serviceClass, service);
        ComponentName name = new ComponentName(app, serviceClass);
        // The screens bind with no action, or with the audio service's START or PLAY intent.
        for (String action : new String[]{null, AudioService.ACTION_START, AudioService.ACTION_PLAY})
        {
            // onBind is called once per intent, and only these exact action-plus-component intents
            // are matched to this service.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setComponent(name), name, service.onBind(null));
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass)
    {
        // Each value was built from its own key class, so the cast holds; a class that was never
        // bound or run gives null.
        return (T) services.get(serviceClass);
    }

    public <T extends Activity> T open(Class<T> activityClass)
    {
        // setup() takes the activity through create, start, post-create, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        controllers.put(controller.get(), controller);
        // Runs the starts and binds the screen issued while it came up.
        settle();
        return controller.get();
    }

    public void close(Activity activity)
    {
        // Precondition: the activity came from open() and has not been closed yet, since only then
        // does a controller remain in the map.
        controllers.remove(activity).pause().stop().destroy();
        settle();
    }

    /**
     * Runs what the app started, background tasks and the main looper until nothing is left.
     */
    public void settle()
    {
        ShadowApplication shadowApp = shadowOf(app);
        // Running a service or a task can post looper messages or start more services, so passes
        // repeat until one finds nothing. For example, a service that queues a task which then
        // starts another service needs three passes.
        boolean busy = true;
        while (busy)
        {
            // The looper goes first, so messages posted by the last pass are handled before new
            // starts are collected.
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            // getNextStartedService consumes each intent, so every intent runs exactly once.
            while ((intent = shadowApp.getNextStartedService()) != null)
            {
                run(intent);
                busy = true;
            }
            Runnable task;
            while ((task = background.poll()) != null)
            {
                task.run();
                busy = true;
            }
        }
    }

    /**
     * Runs one started service intent as Android would.
     */
    @SuppressWarnings("unchecked")
    public void run(Intent intent)
    {
        Class<? extends Service> serviceClass;
        try
        {
            // Only explicit intents work: the component's class must load from the test classpath,
            // and any other intent fails the test.
            serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
        // For the bound services, an intent with no action or with the START action is taken as a
        // bind and skipped, so such an intent never runs as a start; PLAY and other actions do
        // run.
        if (services.containsKey(serviceClass) && (intent.getAction() == null || AudioService.ACTION_START.equals(intent.getAction())))
        {
            // Robolectric lists the screens' bind intents among the started ones.
            return;
        }
        // For example, a PLAY intent records its action string, while an intent with no action
        // records the service's simple name.
        ran.add(intent.getAction() != null ? intent.getAction() : serviceClass.getSimpleName());
        if (IntentService.class.isAssignableFrom(serviceClass))
        {
            // Each intent gets a fresh IntentService that is created, handles the intent and is
            // destroyed synchronously on the test thread.
            Robolectric.buildIntentService((Class<? extends IntentService>) serviceClass, intent).create().handleIntent().destroy();
        } else
        {
            Service service = services.get(serviceClass);
            if (service == null)
            {
                service = Robolectric.buildService(serviceClass).create().get();
                services.put(serviceClass, service);
            }
            // The flags argument is 0, and the start id comes from the shared counter.
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /**
     * Measures and lays the RecyclerView out at a fixed 480 by 2000 size so that it creates its
     * row views; a child index is then a visible row position.
     */
    public static RecyclerView list(Activity activity)
    {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /**
     * Android's own managed dialogs, for every test (robolectric.properties names it): showDialog
     * prepares the dialog on every show, removeDialog dismisses it, and a recreated screen gets its
     * showing dialogs back. Robolectric's ShadowActivity keeps a map of its own that does none of
     * this.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity
    {
        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args)
        {
            // A @Direct reflector call runs Activity's own method instead of this shadow, so the
            // framework's managed-dialog code handles the call.
            return reflector(Dialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id)
        {
            reflector(Dialogs.class, realActivity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id)
        {
            reflector(Dialogs.class, realActivity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Dialogs
        {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }
    }
}
