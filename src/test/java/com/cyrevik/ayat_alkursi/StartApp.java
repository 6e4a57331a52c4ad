/*
 * Walks the app the way a user would and renders each screen to a PNG. It starts a StubServer on
 * the default port, binds the playback and cache services for the screens, and launches
 * MainActivity. For each entry of the launcher's list it clicks the entry, builds the screen from
 * the recorded intent, runs the playlist managers that screen started, and saves the drawing.
 */
package com.cyrevik.ayat_alkursi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stub.StubServer;

/**
 * The host's part, under Robolectric: starts the launcher, opens each screen it lists, and saves a
 * PNG of each into target/. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The system's part: the screens bind the playback and cache services.
        Application app = RuntimeEnvironment.getApplication();
        StubServer server = StubServer.start(StubServer.DEFAULT_PORT);
        ScreenTestSupport.bind(app, Robolectric.buildService(AudioService.class).create().get(),
                Robolectric.buildService(AudioCacheService.class).create().get());
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        save(launcher, "target/launcher.png");
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        // Entry i is taken to open MainActivity.SCREENS[i], so the list and that array must be in
        // the same order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            list.performItemClick(null, i, i);
            // Robolectric records the started intent instead of starting the screen, so the screen
            // is built from it on the next lines.
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            @SuppressWarnings("unchecked")
            Class<Activity> screenClass = (Class<Activity>) MainActivity.SCREENS[i];
            Activity screen = Robolectric.buildActivity(screenClass, intent).setup().get();
            runPlaylistManagers(app);
            save(screen, "target/" + MainActivity.SCREENS[i].getSimpleName() + ".png");
        }
        server.stop();
    }

    /** The system's part for the playlist managers the screen starts: runs them and delivers their replies. */
    private static void runPlaylistManagers(Application app) throws Exception {
        // 40 rounds with a 50 ms pause give background work about two seconds; each round runs the
        // newly started managers, then idles the main looper to deliver their replies.
        for (int i = 0; i < 40; i++) {
            Intent started;
            // getNextStartedService removes each intent it returns, so services other than
            // playlist managers are dropped without running.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (started.getComponent().getClassName().endsWith("_PlaylistManager")) {
                    @SuppressWarnings("unchecked")
                    Class<Service> manager = (Class<Service>) Class.forName(started.getComponent().getClassName());
                    Robolectric.buildService(manager, started).create().startCommand(0, 1);
                }
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void save(Activity activity, String path) throws Exception {
        View view = activity.getWindow().getDecorView();
        // setup has laid out the decor view, so its width and height size the bitmap; NATIVE
        // graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // FileOutputStream does not create directories, so target/ must already exist.
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
