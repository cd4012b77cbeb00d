/*
 * Base list adapter for playlists that can reload data and report their pager.
 */
package com.android.changting.adapter;

import android.widget.BaseAdapter;

public abstract class AbsPlayListAdapter extends BaseAdapter{
	public AbsPlayListAdapter(int currentPager) {
		super();
	}

	public abstract void refresh();
	public abstract int getCurrentPager();
}
