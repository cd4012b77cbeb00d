/*
 * Shows a two-page screen with finished downloads on page 0 and unfinished ones on page 1,
 * switched by the tab labels or by swiping. onCreate registers a receiver for the
 * download-progress and download-failed broadcasts and binds to DownLoadMusicService. When the
 * binding connects, the service is handed to the unfinished-list adapter, and each broadcast
 * pushes a title and its sizes into that same adapter. Tab clicks move the pager, and page changes
 * recolor the tabs, so both stay in step. onDestroy clears the adapter's service, unbinds and
 * unregisters the receiver, undoing what onCreate set up.
 */
package com.android.changting.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.changting.AppContext;
import com.android.changting.R;
import com.android.changting.adapter.AbsPlayListAdapter;
import com.android.changting.adapter.DownloadingListAdapter;
import com.android.changting.adapter.MyMusicAdapter;
import com.android.changting.music.bean.Music;
import com.android.changting.music.service.DownLoadMusicService;
import com.android.changting.music.utils.ListData;
import com.android.changting.music.utils.Player;
import com.android.changting.music.utils.Tool;
import com.tjerkw.slideexpandable.library.ActionSlideExpandableListView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class DownloadManagerActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, ActionSlideExpandableListView.OnActionClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * t1 and t2 are the finished and unfinished tab labels; v1 and v2 are the lines under them,
	 * and only the selected tab's line is visible.
	 */
	private TextView t1, t2;
	private View v1, v2;
	private ViewPager mPager;
	private ArrayList<View> listViews;
	
	// 已完成
	private ActionSlideExpandableListView lv_finished;
	private AbsPlayListAdapter downloadmusicadp;

	// 未完成
	private ListView lv_waitting = null;
	private DownloadingListAdapter downloadingAdp = null;

	/**
	 * These are created once per activity, so the same instances are registered in onCreate and
	 * released in onDestroy.
	 */
	private DownloadMusicReceiver receiver = new DownloadMusicReceiver();
	private DownloadConnection conn = new DownloadConnection();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.download_manager);

		// These action strings must match the ones onReceive compares against.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.android.changting.download.music_fail");
		filter.addAction("com.android.changting.downloading.music");
		registerReceiver(receiver, filter);

		Intent serviceIntent = new Intent(this, DownLoadMusicService.class);
		// BIND_AUTO_CREATE starts the service if it is not running. The adapter only gets the
		// service later, in onServiceConnected.
		bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE);

		ImageButton back = (ImageButton) findViewById(R.id.btn_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DownloadManagerActivity.this.finish();
			}
		});
		// initViewPager must run first, because initTextView calls mPager.setCurrentItem and
		// highlightFinished refreshes downloadmusicadp.
		initViewPager();
		initTextView();
	}

	private void initViewPager() {
		mPager = (ViewPager) findViewById(R.id.vPager);
		listViews = new ArrayList<View>();

		// 已完成
		lv_finished = new ActionSlideExpandableListView(this);
		downloadmusicadp = new MyMusicAdapter(this, 0, Player.MUSIC_TYPE.DOWNLOAD);
		// These three view ids are the actions that onClick(View, View, int) tells apart.
		lv_finished.setItemActionListener(this, R.id.playlist_colour_bell, R.id.playlist_bell, R.id.playlist_delete);
		lv_finished.setAdapter(downloadmusicadp);
		lv_finished.setOnItemClickListener(this);

		// 未完成
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		lv_waitting = new ListView(this);
		// The screen width in pixels goes to the adapter.
		downloadingAdp = new DownloadingListAdapter(this, dm.widthPixels);
		lv_waitting.setAdapter(downloadingAdp);
		lv_waitting.setOnItemClickListener(this);
		lv_waitting.setOnItemLongClickListener(this);

		// The order of this list sets the page indexes 0 and 1 that onPageSelected and the tab
		// clicks rely on.
		listViews.add(lv_finished);
		listViews.add(lv_waitting);
		
		mPager.setAdapter(new MyPagerAdapter(listViews));
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
		// With only two pages, a limit of 1 keeps both list views attached while the other page is
		// shown.
		mPager.setOffscreenPageLimit(1);

	}

	private void initTextView() {
		v1 = findViewById(R.id.finished_line);
		v2 = findViewById(R.id.unfinished_line);

		t1 = (TextView) findViewById(R.id.finished);
		t2 = (TextView) findViewById(R.id.unfinished);

		t1.setOnClickListener(this);
		t2.setOnClickListener(this);
		
		// The screen opens on the unfinished page while AppContext reports a music download in
		// progress.
		if (!AppContext.isDownloadingmusic()){
			highlightFinished();
			mPager.setCurrentItem(0);
		}else {
			highlightUnfinished();
			mPager.setCurrentItem(1);
		}
	}

	@Override
	public void onDestroy() {
		// The adapter's service reference is cleared before unbinding, and the receiver is
		// unregistered exactly once, matching onCreate.
		if (downloadingAdp != null)
			downloadingAdp.setDownloadService(null);
		unbindService(conn);
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void highlightFinished() {
		t1.setTextColor(getResources().getColor(R.color.title_blue));
		t2.setTextColor(getResources().getColor(R.color.light_gray));
		v1.setVisibility(View.VISIBLE);
		v2.setVisibility(View.GONE);
		// The finished list reloads each time its page is shown, so downloads that completed in
		// the meantime appear.
		if (downloadmusicadp != null) {
			downloadmusicadp.refresh();
		}
	}

	private void highlightUnfinished() {
		t2.setTextColor(getResources().getColor(R.color.title_blue));
		t1.setTextColor(getResources().getColor(R.color.light_gray));
		v2.setVisibility(View.VISIBLE);
		v1.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View itemView, View clickedView, int position) {
		// position indexes ListData.getDownloadList directly, so this depends on the adapter
		// listing the same entries in the same order.
		if (clickedView.getId() == R.id.playlist_colour_bell) {
			Music music = ListData.getDownloadList(this).get(position);
			showMusicInfo(music);
		} else if (clickedView.getId() == R.id.playlist_bell) {
			Music temp = ListData.getDownloadList(this).get(position);
			Tool.setRingtone(this, temp);
		} else if (clickedView.getId() == R.id.playlist_delete) {
			Music temp = ListData.getDownloadList(this).get(position);
			deleteLocalMusic(temp);
			// The list is refreshed after deleting so the removed row disappears.
			downloadmusicadp.refresh();
		}
	}

	private void showMusicInfo(Music music) {
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.lrc_song_info);
		Button btclose = (Button) window.findViewById(R.id.songinfo_bt_close);
		TextView msonginfo_tv_title = (TextView) window.findViewById(R.id.songinfo_tv_title);
		msonginfo_tv_title.setText(this.getString(R.string.song_name) + "：" + music.getTitle());

		TextView msonginfo_tv_artist = (TextView) window.findViewById(R.id.songinfo_tv_artist);
		msonginfo_tv_artist.setText(this.getString(R.string.singer_name) + "：" + music.getArtist());

		TextView msonginfo_tv_size = (TextView) window.findViewById(R.id.songinfo_tv_size);
		DecimalFormat df = new DecimalFormat("0.00");
		if (music.getSize() != null) {
			// The size string is read as bytes and shown in megabytes with two decimals; for
			// example, "5242880" gives "5.00M". A non-numeric string makes parseDouble throw
			// NumberFormatException.
			Double size = Double.parseDouble(music.getSize()) / (1024 * 1024);
			msonginfo_tv_size.setText(this.getString(R.string.file_size) + "：" + df.format(size) + "M");
		} else {
			msonginfo_tv_size.setText(this.getString(R.string.file_size) + "：" + this.getString(R.string.unknow));
		}

		TextView msonginfo_tv_format = (TextView) window.findViewById(R.id.songinfo_tv_format);
		// The format is always shown as MP3, whatever the file is.
		msonginfo_tv_format.setText(this.getString(R.string.file_mode) + "：MP3");

		TextView msonginfo_tv_duration = (TextView) window.findViewById(R.id.songinfo_tv_duration);
		// A duration below 1000 is shown as unknown instead of being formatted.
		if (music.getDuration() < 1000) {
			msonginfo_tv_duration.setText(this.getString(R.string.duration) + "：" + this.getString(R.string.unknow));
		} else {
			msonginfo_tv_duration.setText(this.getString(R.string.duration) + "：" + Tool.toTime((int) (music.getDuration())));
		}

		btclose.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dlg.cancel();
			}
		});
	}
	
	private void deleteLocalMusic(Music music) {
		ListData.delete(this, music);
		Toast.makeText(DownloadManagerActivity.this, getString(R.string.delete_recode_succesee), Toast.LENGTH_SHORT).show();
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int position) {
			switch (position) {
				case 0:
					highlightFinished();
					break;
				case 1:
					highlightUnfinished();
					break;
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	}

	
	
	/**
	 * Pages are fixed, prebuilt views. instantiateItem adds the view and returns it as its key,
	 * which is why isViewFromObject compares by identity, and destroyItem removes it again.
	 */
	public class MyPagerAdapter extends PagerAdapter {
		public List<View> mListViews;

		public MyPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mListViews.get(position));
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved.
			return null;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.finished:
				mPager.setCurrentItem(0);
				break;
			case R.id.unfinished:
				mPager.setCurrentItem(1);
				break;

			default:
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// Returning false leaves the long click unconsumed.
		return false;
	}

	class DownloadConnection implements ServiceConnection {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// A lost connection only shows a toast asking the user to exit and try again.
			Toast.makeText(DownloadManagerActivity.this, R.string.downloadmanager_failed_exit_and_try_again, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service's binder must be a DownMusicHolder; anything else makes this cast throw
			// ClassCastException.
			DownLoadMusicService mdownloadService = ((DownLoadMusicService.DownMusicHolder) service).getService();
			downloadingAdp.setDownloadService(mdownloadService);
		}

	}

	// 注册Receiver
	public class DownloadMusicReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// On failure the message is the title followed by the failed text, and the adapter is
			// refreshed with a null title and zero sizes.
			if ("com.android.changting.download.music_fail".equals(intent.getAction())) {
				String title = intent.getStringExtra("DOWN_MUSIC_TITLE");
				title = title + getString(R.string.download_failed);
				Toast.makeText(DownloadManagerActivity.this, title, Toast.LENGTH_SHORT).show();
				if (downloadingAdp != null) {
					downloadingAdp.refresh(null, 0, 0);
				}
			} else if ("com.android.changting.downloading.music".equals(intent.getAction())) {
				// Missing size extras default to 0 before being passed to the adapter with the
				// title.
				int max = intent.getIntExtra("DOWN_FILE_SIZE", 0);
				int finished = intent.getIntExtra("DOWN_FINISHED_SIZE", 0);
				if (downloadingAdp != null) {
					downloadingAdp.refresh(intent.getStringExtra("DOWN_MUSIC_TITLE"), max, finished);
				}
			}
		}

	}
}
