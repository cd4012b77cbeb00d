/* Stand-in for tjerkw's SlideExpandableListView library (not served by any registry): only the members this app calls, without animation. */
package com.tjerkw.slideexpandable.library;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.android.changting.R;

import java.util.HashSet;
import java.util.Set;

/**
 * A ListView whose rows have a toggle button (R.id.expandable_toggle_button) that shows or hides
 * the row's R.id.expandable view, and action views whose clicks go to an OnActionClickListener.
 */
public class ActionSlideExpandableListView extends ListView {

	public interface OnActionClickListener {
		void onClick(View itemView, View clickedView, int position);
	}

	private OnActionClickListener listener;
	private int[] buttonIds;
	private final Set<Integer> expanded = new HashSet<Integer>();

	public ActionSlideExpandableListView(Context context) {
		super(context);
	}

	public ActionSlideExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ActionSlideExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setItemActionListener(OnActionClickListener listener, int... buttonIds) {
		this.listener = listener;
		this.buttonIds = buttonIds;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		expanded.clear();
		super.setAdapter(adapter == null ? null : new Wrapper(adapter));
	}

	private void bind(final View row, final int position, final ListAdapter adapter) {
		final View button = row.findViewById(R.id.expandable_toggle_button);
		final View target = row.findViewById(R.id.expandable);
		if (button != null && target != null) {
			target.setVisibility(expanded.contains(position) ? View.VISIBLE : View.GONE);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Several rows can be open at the same time in this stub, whereas the library
					// collapses the last opened row before it expands another.
					boolean open = !expanded.contains(position);
					if (open) {
						expanded.add(position);
					} else {
						expanded.remove(position);
					}
					target.setVisibility(open ? View.VISIBLE : View.GONE);
					if (adapter instanceof OnItemExpandListener) {
						if (open) {
							((OnItemExpandListener) adapter).onItemExpand(button, target, position);
						} else {
							((OnItemExpandListener) adapter).onItemCollapse(button, target, position);
						}
					}
				}
			});
		}
		if (buttonIds != null) {
			for (int id : buttonIds) {
				View v = row.findViewById(id);
				if (v != null) {
					v.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View clicked) {
							if (listener != null) {
								listener.onClick(row, clicked, position);
							}
						}
					});
				}
			}
		}
	}

	private class Wrapper implements WrapperListAdapter {
		private final ListAdapter wrapped;

		Wrapper(ListAdapter wrapped) {
			this.wrapped = wrapped;
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return wrapped;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = wrapped.getView(position, convertView, parent);
			bind(row, position, wrapped);
			return row;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return wrapped.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return wrapped.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			wrapped.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			wrapped.unregisterDataSetObserver(observer);
		}

		@Override
		public int getCount() {
			return wrapped.getCount();
		}

		@Override
		public Object getItem(int position) {
			return wrapped.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return wrapped.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return wrapped.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return wrapped.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return wrapped.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return wrapped.isEmpty();
		}
	}
}
