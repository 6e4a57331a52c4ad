/*
 * Builds the launcher and checks that each list row shows MainActivity.TITLES[i] and, when
 * clicked, starts the activity SCREENS[i], so both arrays must stay in step with the list.
 */
package com.cyrevik.ayat_alkursi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void listsTheCategoriesAndOpensTheOneChosen() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        assertEquals(MainActivity.SCREENS.length, list.getAdapter().getCount());
        for (int i = 0; i < MainActivity.SCREENS.length; i++) {
            assertEquals(launcher.getString(MainActivity.TITLES[i]), list.getAdapter().getItem(i));
            // A click with no view is enough, since only the position and id are read.
            list.performItemClick(null, i, i);
            // getNextStartedActivity consumes the intent, so each loop sees only the start caused
            // by its own click.
            Intent started = shadowOf(launcher).getNextStartedActivity();
            assertEquals(MainActivity.SCREENS[i].getName(), started.getComponent().getClassName());
        }
    }
}
