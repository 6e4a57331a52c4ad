/*
 * Tests three shared pieces of the UI: TimeFormat's minutes-and-seconds text, BlinkController's
 * repeating tick on the main looper, and AudioListAdapter's rows. The adapter binds a Playlist's
 * titles, descriptions and cache states, and hands taps and long presses to its listeners with the
 * row position.
 */
package com.cyrevik.ayat_alkursi;

import static com.cyrevik.ayat_alkursi.ScreenTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharedUiTest {

    @Test public void timeFormatGivesMinutesAndPaddedSeconds() {
        // 65000 ms is 1 minute and 5 seconds, printed as 1:05 with the seconds padded; 59999 ms
        // truncates to 59 seconds, minutes do not roll into hours, and a negative time prints as
        // 0:00.
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("75:00", TimeFormat.format(75 * 60000));
        assertEquals("0:00", TimeFormat.format(-1));
    }

    @Test public void secondStartDoesNotDoubleTheTicksAndStopEndsThem() {
        // An array, so the anonymous Runnable can change the count.
        final int[] ticks = {0};
        BlinkController blinker = new BlinkController(new Runnable() {
            @Override public void run() {
                ticks[0]++;
            }
        });
        blinker.start();
        // A second start must not add another chain of ticks: three periods give 3 ticks, not 6.
        blinker.start();
        // The main looper's clock only moves as idleFor advances it, here by exactly three
        // periods.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkController.PERIOD_MS * 3));
        assertEquals(3, ticks[0]);
        // stop removes the pending tick, so the same span afterwards leaves the count at 3.
        blinker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkController.PERIOD_MS * 3));
        assertEquals(3, ticks[0]);
    }

    @Test public void rowsHandTapsAndContextMenusToTheScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> clicks = new ArrayList<>();
        final List<Integer> menus = new ArrayList<>();
        // The four arrays are parallel per track: file, title, description and type; the second
        // track has an empty description.
        Playlist playlist = new Playlist.PlaylistBuilder(activity)
            .addTracks(new String[] {"a.wav", "b.wav"}, new String[] {"First", "Second"},
                new String[] {"one", ""}, new String[] {"asset", "asset"})
            .build();
        AudioListAdapter adapter = new AudioListAdapter(activity, new AudioListAdapter.ItemClickListener() {
            @Override public void onItemClick(int position) {
                clicks.add(position);
            }
        }, new AudioListAdapter.ContextMenuListener() {
            @Override public void onCreateItemContextMenu(ContextMenu menu, int position) {
                menus.add(position);
                menu.add(6, position, 0, "info");
            }
        }, playlist, R.layout.audio_list_row_audio23816);
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        // Idling lets the RecyclerView lay out and bind both rows.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, recycler.getChildCount());
        View second = recycler.getChildAt(1);
        assertEquals("Second", text(second, R.id.row_title));
        // An empty description hides its view.
        assertEquals(View.GONE, second.findViewById(R.id.row_description).getVisibility());
        second.performClick();
        second.performLongClick();
        assertEquals(1, (int) clicks.get(0));
        assertEquals(1, (int) menus.get(0));
        assertEquals("Second", adapter.getItem(1).title);
        // Positions outside 0 to size-1 give null instead of throwing.
        assertNull(adapter.getItem(2));
        assertNull(adapter.getItem(-1));

        // The rows show the state in the cache map registered under the screen's cache file.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setState("a.wav", CacheItem.CacheState.DOWNLOADING);
        AudioCacheService.putCacheMap("Activity_cache.dat", cache);
        adapter.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        // Removed once the rows have rebound, so the static registration does not reach other
        // tests; the bound row keeps its downloading text.
        AudioCacheService.putCacheMap("Activity_cache.dat", null);
        assertEquals(activity.getString(R.string.ui_cache_downloading), text(recycler.getChildAt(0), R.id.row_state));
    }
}
