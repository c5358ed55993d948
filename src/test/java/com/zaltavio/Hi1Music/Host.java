/*
 * Plays the system's part for Robolectric tests. It builds one ServiceController per service class
 * on demand, registers the binders for the BINDS intents at construction, and records each
 * launched screen. It also pumps the main looper while forwarding started intents to
 * onStartCommand and destroying services that stop. Tests call launch, drive the UI, then call
 * run, advance or waitFor so that queued work reaches its target. close must come last to shut
 * screens, services and the radio server. The services map, lastStartIds and startId are the state
 * that run, service and destroy keep in step.
 */
package com.zaltavio.Hi1Music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import radio.RadioServer;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the Android system's part for the tests and the start example, and no more: it launches the
 * app's screen as the launcher does, creates the services that are bound or started, hands each
 * started intent to its service, destroys services that stop, and runs what falls due on the main
 * thread. Services run their own worker threads and tasks as on a device.
 */
final class Host {
    /**
     * The intents that the app binds services with. Robolectric records a bind among the started
     * intents; those with a START action are only ever bound, so they are not handed on as starts.
     * AudioService binds AudioCacheService as it is created, so that binder is registered first.
     */
    private static final Object[][] BINDS = {
        {AudioCacheService.class, "com.zaltavio.Hi1Music.AudioCache.action.START"},
        {AudioService.class, "com.zaltavio.Hi1Music.audio.action.START"},
        {AudioService.class, "com.zaltavio.Hi1Music.audio.action.PLAY"},
    };

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name in creation order; a service is created on first lookup and removed when
     * destroyed, so a later start creates a new instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * The last start id handed to each service, used to check an IntentService's stopSelf id
     * against it.
     */
    private final Map<String, Integer> lastStartIds = new LinkedHashMap<>();
    /**
     * One counter for all services, rising with every start.
     */
    private int startId;
    private RadioServer radio;
    private final List<ActivityController<Audio530178>> screens = new ArrayList<>();

    Host() {
        // Stands in for the device's decoder: every source is a two-second track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The device's shared storage, where downloads and sounds go, is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each bind intent gets the binder of a service created here, so the BINDS services exist
        // from construction on, in the order listed.
        for (Object[] bind : BINDS) {
            Class<?> type = (Class<?>) bind[0];
            Intent intent = new Intent((String) bind[1], null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service(type.getName()).onBind(intent));
        }
    }

    /** Starts the launcher's activity for this package, up to resumed and visible; run() goes on. */
    ActivityController<Audio530178> launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return launch(intent);
    }

    ActivityController<Audio530178> launch(Intent intent) {
        // setup() takes the activity through create, start, resume and visible.
        ActivityController<Audio530178> controller = Robolectric.buildActivity(Audio530178.class, intent).setup();
        // Recorded so that close() can tear down any screen a test left open.
        screens.add(controller);
        return controller;
    }

    /** Starts the stand-in radio server (stubs/radio) where the radio_server setting points. */
    RadioServer startRadio() throws IOException {
        // Listens on the port from the radio_server URL and serves files from stubs/radio,
        // relative to the working directory.
        radio = new RadioServer(new URL(app.getString(R.string.radio_server)).getPort(), new File("stubs/radio"));
        return radio;
    }

    /** The playlist's row at index, laid out as on a phone's screen. */
    View row(Audio530178 screen, int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measuring and laying out at 480 × 1600 makes the RecyclerView create row views; rows
        // outside that area give null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.getLayoutManager().findViewByPosition(index);
    }

    /** The titles of the row's context menu, as a long press shows them. */
    String[] contextMenu(Audio530178 screen, int index) {
        row(screen, index).performLongClick();
        // Reads the entries of the latest alert dialog, which the long press is expected to open.
        ListAdapter entries = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        String[] titles = new String[entries.getCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = entries.getItem(i).toString();
        }
        return titles;
    }

    /** Long-presses the row and chooses the context menu's entry with that title. */
    void choose(Audio530178 screen, int index, String title) {
        String[] titles = contextMenu(screen, index);
        ListView entries = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // indexOf takes the first match, so when titles repeat, the earlier entry is chosen.
        int position = Arrays.asList(titles).indexOf(title);
        if (position < 0) {
            throw new AssertionError("no entry " + title + " in " + Arrays.toString(titles));
        }
        shadowOf(entries).performItemClick(position);
        // Delivers whatever intents or main-thread work the chosen entry queued.
        run();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) service(type.getName());
    }

    private Service service(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(className);
                // create() runs onCreate only; starts reach the service only through run().
                controller = Robolectric.buildService(type).create();
            } catch (ClassNotFoundException e) {
                // A class name that can't be loaded fails the test here.
                throw new IllegalStateException(e);
            }
            services.put(className, controller);
        }
        return controller.get();
    }

    /** Hands out started intents and runs the main thread until nothing more is waiting. */
    void run() {
        // Each round drains the main looper, then takes at most one started and one stopped
        // intent; 1000 rounds cap services that keep starting each other.
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            Intent stopped = shadowOf(app).getNextStoppedService();
            if (started == null && stopped == null) {
                break;
            }
            // Bind-only intents are skipped because their binders were registered in the
            // constructor.
            if (started != null && !isBindOnly(started)) {
                String name = started.getComponent().getClassName();
                Service service = service(name);
                // Ids rise across all services: a first start to AudioService gets 1, and a later
                // start to another service gets 2.
                lastStartIds.put(name, ++startId);
                // Flags of 0 mark a fresh delivery, not a redelivery or retry.
                service.onStartCommand(started, 0, startId);
            }
            if (stopped != null) {
                destroy(stopped.getComponent().getClassName());
            }
        }
        // A started service that stopped itself after its last intent is destroyed, as on a device;
        // bound ones live while the host does.
        for (String name : services.keySet().toArray(new String[0])) {
            Service service = services.get(name).get();
            // An IntentService is destroyed only if its stopSelf id equals its last start. For
            // example, after starts 3 and 4, stopSelf(3) leaves it alive for 4; the default of -1
            // never matches a real id.
            if (!isBound(name) && shadowOf(service).isStoppedBySelf()
                && (!(service instanceof IntentService) || shadowOf(service).getStopSelfId() == lastStartIds.getOrDefault(name, -1))) {
                destroy(name);
            }
        }
    }

    private static boolean isBound(String name) {
        // Services in BINDS count as bound for the host's whole life, so run() never destroys
        // them.
        for (Object[] bind : BINDS) {
            if (((Class<?>) bind[0]).getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isBindOnly(Intent intent) {
        // Any action ending in .action.START is treated as a bind, which matches the first two
        // BINDS entries.
        return intent.getAction() != null && intent.getAction().endsWith(".action.START");
    }

    private void destroy(String className) {
        ServiceController<? extends Service> controller = services.remove(className);
        // Destroying a class that isn't in the map, or was already removed, does nothing.
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Runs the host until the condition holds; fails after ten seconds. */
    void waitFor(String what, BooleanSupplier condition) {
        // Uses wall time rather than the looper clock, because service worker threads run in real
        // time; the 10 ms sleep lets them progress between rounds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            run();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Moves the clock on, running what falls due on the main thread. */
    void advance(long millis) {
        // idleFor moves the main looper's clock and runs the messages that fall due; run() then
        // delivers the intents they sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    /** Closes the screens that are still open and destroys every service, as when the app ends. */
    void close() {
        if (radio != null) {
            radio.stop();
        }
        for (ActivityController<Audio530178> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        // Runs once more so that intents sent while the screens close reach their services before
        // every service is destroyed.
        run();
        // The keys are copied because destroy removes entries while the loop runs; bound services
        // are destroyed here too.
        for (String name : services.keySet().toArray(new String[0])) {
            destroy(name);
        }
    }
}
