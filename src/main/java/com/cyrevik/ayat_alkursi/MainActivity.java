/*
 * Builds the launcher's content as a plain ListView of category titles and starts the activity of
 * the row that is tapped.
 */
package com.cyrevik.ayat_alkursi;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** Launcher: lists the audio categories and opens the one chosen. */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
    /**
     * SCREENS and TITLES are parallel: row i shows TITLES[i] and opens SCREENS[i], so both arrays
     * must keep the same length and order, and a shorter TITLES throws while the list is built.
     */
    static final Class<?>[] SCREENS = {Audio23816.class, Audio23818.class, Audio23819.class, Audio23820.class};
    static final int[] TITLES = {R.string.Audio23816_activity_title, R.string.Audio23818_activity_title,
            R.string.Audio23819_activity_title, R.string.Audio23820_activity_title};

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Main";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected void setContentView() {
        String[] titles = new String[SCREENS.length];
        for (int i = 0; i < SCREENS.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position indexes SCREENS directly, which works because the adapter's titles were
        // built in SCREENS order.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
