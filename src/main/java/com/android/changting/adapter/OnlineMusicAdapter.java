/*
 * Shows online search results as expandable rows with an audition action, where each result is a
 * map holding "song" and "singer" strings. The list is passed in at construction, and refresh()
 * swaps in the static MainMusicList.onlinelist before redrawing. A row is highlighted when its
 * song and singer equal the title and artist of the music the shared Player currently holds.
 */
package com.android.changting.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.changting.R;
import com.android.changting.music.utils.Player;
import com.android.changting.ui.MainMusicList;

import java.util.List;
import java.util.Map;

public class OnlineMusicAdapter extends AbsPlayListAdapter {

	private Context mContext;
	private List<Map<String, String>> onlinelist = null;
	private int currentPager;
	public OnlineMusicAdapter(Context context,int currentPager,List<Map<String, String>> onlinelist){
		super(currentPager);
		this.mContext = context;
		this.currentPager = currentPager;
		this.onlinelist = onlinelist;
	}
	
	
	@Override
	public void refresh(){
		// Keeps a reference to the shared list, so changes made to it in place show up on the next
		// redraw.
		this.onlinelist = MainMusicList.onlinelist;
		notifyDataSetChanged();
		
	}
	
	public int getCurrentPager() {
		return currentPager;
	}

	
	@Override
	public int getCount() {
			return onlinelist.size();
	}

	@Override
	public Object getItem(int arg0) {
			return onlinelist.get(arg0);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id, so ids cannot tell rows apart.
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Fetched before inflation; the position must be within the list.
		Map<String,String> temp = onlinelist.get(position);
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.expandable_online_list_item,
					null);
			holder = new ViewHolder();
			holder.tv_view = convertView.findViewById(R.id.list_item_title_color);
			holder.tv_title = (TextView) convertView
					.findViewById(R.id.on_line_list_item_title);
			holder.tv_artist = (TextView) convertView.findViewById(R.id.on_line_list_item_artist);
			holder.img_collect = (ImageView) convertView
					.findViewById(R.id.expandable_toggle_button);
			// The holder is stored on the view so that recycled rows skip the findViewById
			// lookups.
			convertView.setTag(holder);
			((ImageView) convertView
					.findViewById(R.id.set_colour_bell_image))
					.setImageResource(R.drawable.audition);
			((TextView) convertView.findViewById(R.id.textView3))
					.setText(R.string.audition);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Recoloured on every bind because recycled rows keep the previous tint.
		if(isPlaying(onlinelist.get(position))){
			holder.tv_title.setTextColor(Color.parseColor("#1888d4"));
			holder.tv_view.setBackgroundColor(Color.parseColor("#1888d4"));
			holder.tv_artist.setTextColor(Color.parseColor("#1888d4"));
		}else{
			holder.tv_title.setTextColor(Color.parseColor("#727272"));
			holder.tv_view.setBackgroundColor(Color.parseColor("#e8e8e8"));
			holder.tv_artist.setTextColor(Color.parseColor("#727272"));
		}
		holder.tv_title.setText(temp.get("song"));
		holder.tv_artist.setText(temp.get("singer"));
		return convertView;
	}
	
	/**
	 * Needs the Player to hold a music with a title and an artist before the equals calls can run;
	 * a map missing either key simply gives false.
	 */
	private boolean isPlaying(Map<String,String> temp){
		Player player = Player.getPlayer();
		return player.getMusic().getTitle().equals(temp.get("song"))
				&&player.getMusic().getArtist().equals(temp.get("singer"));
	}

	static class ViewHolder {
		ImageView img_collect;
		View tv_view;
		TextView tv_title;
		TextView tv_artist;
	}

}
