/* Stand-in for tjerkw's SlideExpandableListView library (not served by any registry): the listener an adapter implements to hear rows expand and collapse. */
package com.tjerkw.slideexpandable.library;

import android.view.View;

public interface OnItemExpandListener {

	void onItemExpand(View button, View target, int position);

	void onItemCollapse(View button, View target, int position);
}
