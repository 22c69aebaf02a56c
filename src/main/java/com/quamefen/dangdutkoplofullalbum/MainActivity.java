/*
 * Fills the dashboard's list with the album titles and, on a tap, starts the activity named at the
 * same position in ALBUM_CLASSES.
 */
package com.quamefen.dangdutkoplofullalbum;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: the dashboard that lists the albums and opens the one tapped.
 */
public class MainActivity extends ActionBarListDashboardActivity {

	/**
	 * Parallel to ALBUM_TITLES: the tapped row's position picks an entry of each, so both arrays
	 * must keep the same order and length.
	 */
	static final String[] ALBUM_CLASSES = {
		"Audio218470", "Audio218472", "Audio218476", "Audio218477",
		"Audio223453", "Audio223454", "Audio223455", "Audio223457" };
	static final int[] ALBUM_TITLES = {
		R.string.Audio218470_activity_title, R.string.Audio218472_activity_title,
		R.string.Audio218476_activity_title, R.string.Audio218477_activity_title,
		R.string.Audio223453_activity_title, R.string.Audio223454_activity_title,
		R.string.Audio223455_activity_title, R.string.Audio223457_activity_title };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String[] titles = new String[ALBUM_TITLES.length];
		for (int i = 0; i < titles.length; i++)
			titles[i] = getString(ALBUM_TITLES[i]);
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.dashboard);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The class name is prefixed with the app's package name: position 0 starts
		// <package>.Audio218470, so each listed class must sit in that package and be declared as
		// an activity.
		startActivity(new Intent().setClassName(this, getPackageName() + "." + ALBUM_CLASSES[position]));
	}
}
