package com.cyrevik.ayat_alkursi;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import stub.StubServer;

/**
 * Base of the screen tests: the screen opened as the launcher opens it, its playback and cache
 * services bound, the stand-in server up; and the steps the tests take on a screen.
 */
public abstract class ScreenTestSupport<A extends Activity> {
    protected static final String EXTRA = "com.cyrevik.ayat_alkursi.extra.";
    protected static final String FROM_URI = EXTRA + "FROM_URI";
    protected static final String RINGTONE = "com.cyrevik.ayat_alkursi.SetRingtoneService.";
    private static int startId;

    protected Application app;
    protected StubServer server;
    protected AudioService audioService;
    protected AudioCacheService cacheService;
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final List<ActivityController<A>> screens = new ArrayList<>();
    private final Class<A> screenClass;
    private final boolean expandable;

    /** expandable: the screen's list goes through its playlist manager (LOAD, else EXPAND). */
    protected ScreenTestSupport(Class<A> screenClass, boolean expandable) {
        this.screenClass = screenClass;
        this.expandable = expandable;
    }

    @Before
    public void bindServices() {
        app = RuntimeEnvironment.getApplication();
        // Static state another test may have left
        forgetCacheMaps(screenClass.getSimpleName() + "_cache.dat", "audio_cache.dat");
        server = StubServer.start(StubServer.DEFAULT_PORT);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // names an asset's descriptor without reflecting into java.io (closed on JDK 17)
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        audioService = Robolectric.buildService(AudioService.class).create().get();
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        cacheService = cache.get();
        running.put(AudioCacheService.class.getName(), cache);
        bind(app, audioService, cacheService);
    }

    @After
    public void stopServices() {
        // Closed, the screens leave the shared LocalBroadcastManager for the next test.
        for (ActivityController<A> screen : screens) {
            screen.close();
        }
        audioService.onDestroy();
        cacheService.onDestroy();
        server.stop();
    }

    /** The system's part: the screens' bindService calls reach these two services. */
    static void bind(Application app, AudioService audio, AudioCacheService cache) {
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** Drops the static cache maps of these files, as a fresh process holds none. */
    static void forgetCacheMaps(String... files) {
        for (String file : files) {
            AudioCacheService.putCacheMap(file, null);
        }
    }

    // ---- the screen ----

    /** Opens the screen from the launcher's intent and lets the manager load, else expand, its list. */
    protected A launch() {
        A screen = open();
        if (expandable) {
            manage("LOAD");
            manage("EXPAND");
        }
        return screen;
    }

    protected A open() {
        return controller().get();
    }

    protected ActivityController<A> controller() {
        ActivityController<A> controller =
                Robolectric.buildActivity(screenClass, new Intent(app, screenClass)).setup();
        screens.add(controller);
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    protected String managerAction(String name) {
        return screenClass.getName() + ".PlaylistManager.action." + name;
    }

    /** Runs the screen's next playlist-manager request (LOAD, EXPAND...) on this thread, then delivers its broadcasts. */
    protected void manage(String action) {
        manage(nextService(null, managerAction(action)));
    }

    /** Runs this playlist-manager request on this thread, then delivers its broadcasts. */
    protected void manage(Intent intent) {
        try {
            Class<? extends Service> cls = Class.forName(screenClass.getName() + "_PlaylistManager").asSubclass(Service.class);
            Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(Robolectric.buildService(cls).create().get(), intent);
        } catch (InvocationTargetException e) {
            // onHandleIntent throws nothing checked
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw (RuntimeException) e.getCause();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        shadowOf(getMainLooper()).idle();
    }

    /** Has the stand-in server answer path with this text from now on. */
    protected void serve(String path, String text) {
        server.server.createContext(path, exchange -> {
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /** Hands a screen's intent to the audio service, as the system would, and lets its work run. */
    protected void run(Intent intent) {
        audioService.onStartCommand(intent, 0, 1);
        shadowOf(getMainLooper()).idle();
    }

    /** The next service started for cls (any, if null) with that action (any, if null), skipping others. */
    protected Intent nextService(Class<?> cls, String action) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (matches(intent, cls, action)) {
                return intent;
            }
        }
        fail("no " + (cls != null ? cls.getSimpleName() : "service") + " " + action + " started");
        return null;
    }

    /** Checks that none of the services started since matches cls and action (either may be null). */
    protected void assertNotStarted(Class<?> cls, String action) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            assertFalse(intent.toString(), matches(intent, cls, action));
        }
    }

    private static boolean matches(Intent intent, Class<?> cls, String action) {
        return (cls == null || cls.getName().equals(intent.getComponent().getClassName()))
                && (action == null || action.equals(intent.getAction()));
    }

    // ---- waiting ----

    /** Runs the started cache services and main-thread work until the condition holds. */
    protected void runUntil(BooleanSupplier condition) {
        runUntil(running, null, condition);
    }

    /** As runUntil(condition), keeping the other services started meanwhile in others. */
    protected void runUntil(List<Intent> others, BooleanSupplier condition) {
        runUntil(running, others, condition);
    }

    /** Runs main-thread work, and nothing started, until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) {
        runUntil(null, null, condition);
    }

    /**
     * Runs main-thread work until the condition holds (10 s at most). With running, first hands each
     * started cache service (and FileDownloader) its intent, one instance per class as the system
     * would; other starts go to others, if given.
     */
    static void runUntil(Map<String, ServiceController<? extends Service>> running, List<Intent> others,
            BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Intent next;
            while (running != null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                String name = next.getComponent() != null ? next.getComponent().getClassName() : "";
                // Robolectric lists the screens' binds too: those have no action.
                if (next.getAction() == null && name.equals(AudioCacheService.class.getName())) {
                    continue;
                }
                if (!name.startsWith("com.cyrevik.ayat_alkursi.AudioCache") && !name.equals(FileDownloader.class.getName())) {
                    if (others != null) {
                        others.add(next);
                    }
                    continue;
                }
                ServiceController<? extends Service> controller = running.get(name);
                if (controller == null) {
                    try {
                        controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create();
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                    running.put(name, controller);
                }
                controller.withIntent(next).startCommand(0, ++startId);
            }
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep();
        }
        fail("timed out");
    }

    /** Waits for the lookup's worker thread, then for the track-info dialog. */
    protected static Dialog awaitTrackInfo() {
        for (int i = 0; i < 400; i++) {
            shadowOf(getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            sleep();
        }
        fail("no track-info dialog");
        return null;
    }

    private static void sleep() {
        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    // ---- lookups ----

    protected static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** The row at position, the list laid out tall enough to hold every row. */
    protected static View row(Activity screen, int position) {
        RecyclerView list = list(screen);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The options menu, created and prepared as the action bar does it. */
    protected static Menu optionsMenu(Activity screen) {
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The row's context menu, built the way a long press builds it. */
    private static Menu contextMenu(Activity screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        return menu;
    }

    protected static List<String> labels(Activity screen, int position) {
        Menu menu = contextMenu(screen, position);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            labels.add(menu.getItem(i).getTitle().toString());
        }
        return labels;
    }

    /** Picks the row's context-menu entry with that label. */
    protected static void choose(Activity screen, int position, int labelRes) {
        Menu menu = contextMenu(screen, position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (screen.getString(labelRes).equals(item.getTitle().toString())) {
                assertTrue(screen.onContextItemSelected(item));
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        fail("no context-menu entry " + screen.getString(labelRes) + " on row " + position + ": " + labels(screen, position));
    }

    // ---- steps the screens share ----

    /** Taps the row and checks the screen asks for it to be played, and shows it playing. */
    protected void assertRowTapPlays(A screen, int position, String title) {
        row(screen, position).performClick();
        Intent play = nextService(AudioService.class, audioService.getPlayAction());
        assertEquals(position, play.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        run(play);

        assertTrue(audioService.isPlaying());
        assertEquals(title, text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    protected void assertPauses(A screen) {
        screen.findViewById(R.id.pause).performClick();
        run(nextService(AudioService.class, audioService.getPauseAction()));
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    protected void assertSkips(A screen, String nextTitle, String previousTitle) {
        screen.findViewById(R.id.next).performClick();
        run(nextService(AudioService.class, audioService.getNextAction()));
        assertEquals(nextTitle, text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        run(nextService(AudioService.class, audioService.getPreviousAction()));
        assertEquals(previousTitle, text(screen, R.id.track_title));
    }

    /** Seeks to 0:03 with the seek bar, then stops from the options menu. */
    protected void assertSeeksAndStops(A screen) {
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        shadowOf(getMainLooper()).idle();
        assertEquals(3000, audioService.getPosition());
        assertEquals("0:03", text(screen, R.id.time_current));

        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        run(nextService(AudioService.class, audioService.getStopAction()));
        assertTrue(audioService.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    /** Opens row 2's (the live stream's) track info and checks its title and station status. */
    protected static Dialog assertStreamInfo(Activity screen, String title) {
        choose(screen, 2, R.string.audio_context_menu_track_info);
        Dialog dialog = awaitTrackInfo();
        assertTrue(text(dialog, R.id.title_text).startsWith(title));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 64)));
        return dialog;
    }

    /**
     * Opens row 0's (the bundled file's) track info and recreates the screen while the lookup waits;
     * the system restores the progress dialog (id 3) before the manager has loaded the list again.
     */
    protected void assertBundledTrackInfoSurvivesRecreation(String title) {
        ActivityController<A> controller = controller();
        manage("LOAD");
        manage("EXPAND");
        List<Runnable> lookups = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        choose(controller.get(), 0, R.string.audio_context_menu_track_info);
        controller.recreate();
        // Robolectric keeps no managed dialogs, so the test shows it as that restore would.
        controller.get().showDialog(3);
        manage("LOAD");
        lookups.forEach(Runnable::run);
        assertEquals(title, text(awaitTrackInfo(), R.id.title_text));
    }

    /**
     * With the server down, opens row 2's (the live stream's) track info; back up, the server is not
     * asked again: the dialog shows no station status.
     */
    protected void assertStreamNotAskedAgain(A screen, String title) {
        server.stop();
        choose(screen, 2, R.string.audio_context_menu_track_info);
        Dialog dialog = awaitTrackInfo();
        assertEquals(title, text(dialog, R.id.title_text));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        server = StubServer.start(StubServer.DEFAULT_PORT);
        choose(screen, 2, R.string.audio_context_menu_track_info);
        dialog = awaitTrackInfo();
        assertEquals(title, text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** Shares row 1 from its context menu, then (nothing chosen yet) the app from the options menu. */
    protected static void assertShares(Activity screen, String row1Text) {
        choose(screen, 1, R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(row1Text, send.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        send = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to " + screen.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Grants the storage permission the screen asked for. */
    protected static void grantStorage(Activity screen) {
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", asked[0]);
        shadowOf(screen).grantPermissions(asked);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_GRANTED});
    }

    /** Checks the next SetRingtoneService start sets the asset or address uri as a sound of that type. */
    protected void assertSetsSound(String uri, int type) {
        Intent set = nextService(SetRingtoneService.class, null);
        AudioItem item = set.getParcelableExtra(RINGTONE + "AUDIO_ITEM");
        assertEquals(uri, item.uri);
        assertEquals("audio", set.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
        assertEquals(type, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
    }

    /** Downloads row 1 (the remote file) from its context menu and cancels it; returns the request. */
    protected Intent assertDownloadsAndCancels(A screen, String remote, int downloadRes, int cancelRes) {
        String download = screen.getString(downloadRes);
        assertFalse(labels(screen, 2).contains(download));

        choose(screen, 1, downloadRes);
        Intent request = nextService(FileDownloader.class, null);
        assertEquals(remote, request.getStringExtra(FROM_URI));

        assertFalse(labels(screen, 1).contains(download));
        choose(screen, 1, cancelRes);
        Intent cancel = nextService(FileDownloader.class, "com.cyrevik.ayat_alkursi.FileDownloader.action.CANCEL");
        assertEquals(remote, cancel.getStringExtra(FROM_URI));
        return request;
    }

    /** The PLAY intent a download-and-play request carries for when it is done, checked to play that row. */
    protected Intent assertAutoplay(Intent request, int position) {
        PendingIntent autoplay = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        Intent play = shadowOf(autoplay).getSavedIntent();
        assertEquals(audioService.getPlayAction(), play.getAction());
        assertEquals(position, play.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        return play;
    }
}
