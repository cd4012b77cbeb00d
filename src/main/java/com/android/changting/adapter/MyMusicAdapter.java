/*
 * Lists local, downloaded or search-result songs as expandable rows and picks its source list by
 * the music type given at construction. refresh() reloads local or downloaded songs. When the
 * count has changed, getView inflates fresh rows instead of reusing recycled ones. A row is tinted
 * blue when its position equals the last local music index saved in preferences and grey
 * otherwise. Collapsing a row resets its toggle button image.
 */
package com.android.changting.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.changting.AppContext;
import com.android.changting.R;
import com.android.changting.music.bean.Music;
import com.android.changting.music.utils.ListData;
import com.android.changting.music.utils.Player;
import com.android.changting.music.utils.PreferenceHelper;
import com.tjerkw.slideexpandable.library.OnItemExpandListener;

import java.util.ArrayList;
import java.util.List;

public class MyMusicAdapter extends AbsPlayListAdapter implements OnItemExpandListener{
	private Context mContext;

	/**
	 * Never null after construction, because a missing source falls back to an empty list.
	 */
	private List<Music> datas = null;
	private int currentPager;
	private Player.MUSIC_TYPE currentType = Player.MUSIC_TYPE.LOCAL;
	/**
	 * music_count is the size seen at the last refresh. refreshView stays set until the next
	 * refresh, and while it is true every getView call inflates a new row.
	 */
	private int music_count = 0;
	private boolean refreshView = false;


	public MyMusicAdapter(Context context,int currentPager,Player.MUSIC_TYPE type) {
		super(currentPager);
		this.mContext = context;
		this.currentPager = currentPager;
		currentType = type;
		// SEARCH uses the shared AppContext.searchlist directly; any other type leaves datas null
		// until the fallback below.
		if (currentType == Player.MUSIC_TYPE.LOCAL) {
			datas = ListData.getLocalList(context);
		} else if (currentType == Player.MUSIC_TYPE.DOWNLOAD) {
			datas = ListData.getDownloadList(context);
		}else if(currentType == Player.MUSIC_TYPE.SEARCH){
			datas = AppContext.searchlist;
		}
		if(datas == null){
			datas = new ArrayList<Music>();
		}
		music_count = datas.size();
	}

	/**
	 * Search results are not reloaded here; a SEARCH adapter keeps the list it was built with.
	 */
	public void refresh() {
		if (currentType == Player.MUSIC_TYPE.LOCAL) {
			datas = ListData.getLocalList(mContext);
		} else if (currentType == Player.MUSIC_TYPE.DOWNLOAD) {
			datas = ListData.getDownloadList(mContext);
		}
		// Only a change in size forces new rows; with the same count, recycled rows are reused and
		// rebound below anyway.
		if(music_count != datas.size()){
			music_count = datas.size();
			refreshView = true;
		}else{
			refreshView = false;
		}
		notifyDataSetChanged();
	}
	
	
	
	public int getCurrentPager() {
		return currentPager;
	}

	@Override
	public int getCount() {
			return datas.size();
	}

	@Override
	public Object getItem(int arg0) {
	
			return datas.get(arg0);

	}

	@Override
	public long getItemId(int position) {
		// Ids are the songs' own ids, so the position must be valid.
		return datas.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		// A new row also gets its expandable panel's icon and label set to song info, and its
		// ViewHolder caches the lookups for later reuse.
		if (convertView == null || refreshView) {
			convertView = View.inflate(mContext, R.layout.expandable_list_item,
					null);
			holder = new ViewHolder();
			holder.view_color = convertView.findViewById(R.id.list_item_title_color);
			holder.tv_title = (TextView) convertView
					.findViewById(R.id.list_item_title);
			holder.tv_artist = (TextView) convertView
					.findViewById(R.id.list_item_artist);
			holder.img_collect = (ImageView) convertView
					.findViewById(R.id.expandable_toggle_button);

			convertView.setTag(holder);
			((ImageView) convertView
					.findViewById(R.id.set_colour_bell_image))
					.setImageResource(R.drawable.detail_song_info);
			((TextView) convertView.findViewById(R.id.textView3))
					.setText(R.string.song_info);
		} else {
			holder=(ViewHolder) convertView.getTag();
		}
		// Colours are set on every call because recycled rows keep the previous row's tint.
		if(isPlaying(position)){
			holder.tv_title.setTextColor(Color.parseColor("#1888d4"));
			holder.view_color.setBackgroundColor(Color.parseColor("#1888d4"));
			holder.tv_artist.setTextColor(Color.parseColor("#1888d4"));
		}else{
			holder.tv_title.setTextColor(Color.parseColor("#727272"));
			holder.view_color.setBackgroundColor(Color.parseColor("#e8e8e8"));
			holder.tv_artist.setTextColor(Color.parseColor("#727272"));
		}
		holder.tv_title.setText(datas.get(position).getTitle());
		holder.tv_artist.setText(datas.get(position).getArtist());
		return convertView;
	}
	
	/**
	 * Compares against a stored index, not the player, so it matches by list position only and the
	 * same index highlights a row in every list type.
	 */
	private boolean isPlaying(int position){
		
		return (PreferenceHelper.readInt(AppContext.getContext(), "setting", "lastlocalmusicindex", -1)==position);
	}

	private boolean isCollect(int position) {
		return datas.get(position).getCollect() != 0;
	}
	
	static class ViewHolder {
		View view_color;
		TextView tv_title;
		TextView tv_artist;
		ImageView img_collect;

	}

	@Override
	public void onItemExpand(View button, View target, int position) {
	}

	@Override
	public void onItemCollapse(View button, View target, int position) {
		// Restores the collapsed arrow; expanding leaves the button as it is.
		button.setBackgroundResource(R.drawable.down);
	}
}
