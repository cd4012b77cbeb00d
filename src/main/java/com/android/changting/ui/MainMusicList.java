/*
 * Shows one music list, chosen by the "category_id" extra, and drives playback through a bound
 * PlayerService. Category "0" lists local tracks, "-1" lists AppContext.searchlist, "-3" loads no
 * list, and any other id is fetched on a worker thread into the static onlinelist. Worker threads
 * never touch views: they hand results to the main handler by message, either directly or through
 * DownFinishMusicInfoDo, and the message code also names the action to take (show info, download
 * or play). A bottom bar and seek bar mirror the shared Player state. They are refreshed by
 * broadcasts registered between onResume and onPause, and by a polling loop that onDestroy ends.
 */
package com.android.changting.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.changting.AppContext;
import com.android.changting.R;
import com.android.changting.adapter.AbsPlayListAdapter;
import com.android.changting.adapter.MyMusicAdapter;
import com.android.changting.adapter.OnlineMusicAdapter;
import com.android.changting.baidu.netmusic.MusicUtil;
import com.android.changting.music.bean.Music;
import com.android.changting.music.service.DownLoadMusicService;
import com.android.changting.music.service.PlayerService;
import com.android.changting.music.utils.DownFinishMusicInfoInterface;
import com.android.changting.music.utils.ListData;
import com.android.changting.music.utils.Player;
import com.android.changting.music.utils.PreferenceHelper;
import com.android.changting.music.utils.Tool;
import com.tjerkw.slideexpandable.library.ActionSlideExpandableListView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

/**
 * Implements four listener roles so row taps, row action buttons, bar buttons and fetched-info
 * callbacks all land on one instance and share category_id and myposition.
 */
public class MainMusicList extends Activity implements AdapterView.OnItemClickListener,
		ActionSlideExpandableListView.OnActionClickListener, View.OnClickListener, DownFinishMusicInfoInterface {
	private static final String TAG = "MainMusicList";
	private ProgressDialog pdwaitting;// 获取网络数据时的等待动画
	private ProgressDialog progressDialog;// 加载在线列表时的等待框

	private ImageButton btn_back = null;
	private ImageButton mBtnNext;
	private ImageButton mBtnPrevious;
	private ImageButton mBtnPlay;
	private ImageView mImg;
	private TextView mTvTitle;
	private TextView mTvArtist;
	private TextView mTvTime;
	private TextView title_name = null;
	public String title = null;
	/**
	 * Selects the list mode and is compared as a string throughout, so the launch intent must
	 * carry it before initViewPager's first equals call.
	 */
	public String category_id = null;
	public String musicUrl = null;
	/**
	 * Row the user last asked to play; playonLineMusic compares each fetched result against it so
	 * replies for older clicks are dropped.
	 */
	private int myposition = 0;
	/**
	 * Fills mPlayersService once the bind completes; until then mPlayersService stays null.
	 */
	private Connection conn = new Connection();
	public AbsPlayListAdapter myMusicAdp;
	public PlayerService mPlayersService;
	private ActionSlideExpandableListView mMyMusicList;

	private ListMusicChangeReceiver changeReceiver = new ListMusicChangeReceiver();
	// 矫正进度条拖动操作后，进度条自行滑动问题的变量
	private static boolean afterTracking = false;
	private SeekBar bottom_seekbar_music = null;
	/**
	 * The runnable and handler form the progress loop; onDestroy nulls mSeekHandle, and both check
	 * it before rescheduling.
	 */
	private SeekThread mSeekThread = new SeekThread();
	private SeekHandle mSeekHandle = new SeekHandle();
	/**
	 * Shared player singleton; it is read for state and seeked directly, while play controls go
	 * through mPlayersService.
	 */
	private Player mPlayer = Player.getPlayer();
	/*
	 * 搜索开始
	 */
	/**
	 * 未找到歌曲时显示的布局
	 */
	private LinearLayout linearlayout_no_find = null;
	/**
	 * 未找到歌曲时显示的文字提示
	 */
	private TextView tv_not_fond = null;
	private ImageButton btn_color_ring_manager = null;

	private RelativeLayout layout_topsearch = null;
	/**
	 * 搜索按钮
	 */
	private ImageButton btn_search = null;
	/**
	 * 可以输入搜索的editview
	 */
	private EditText edit_search = null;
	/**
	 * 是否在前台标志
	 */
	private static boolean isforeground = false;
	/*
	 * 搜索结束
	 */
	/*
	 * 获取百度音乐开始
	 */
	public static List<Map<String, String>> onlinelist = null;
	private static final int MSG_TYP_ON_LINE_MUSIC_LIST = 0;
	private static final int MSG_TYPE_SEARCH_COLOR_RING = 4;
	private static final int MSG_TYPE_SEARCH_COLOR_RINGS = 5;
	private static final int MSG_TYP_CMCC_ON_LINE_MUSIC_LIST = 3;
	private static final int MSG_TYP_PLAY_BAIDU_MUSIC = 1;
	/**
	 * The negative codes are also passed as the mode to DownLoadMusicInfo and
	 * MusicUtil.downUrlInfo and return as msg.what, so they must stay distinct from the list codes
	 * above.
	 */
	private static final int MSG_MODE_PLAY_ON_LINE = -1;
	private static final int MSG_MODE_DOWNLOAD_ON_LINE = -2;
	private static final int MSG_MODE_SHOW_INFO = -3;

	private static MainMusicList instance = null;

	/**
	 * Assigned only at the end of onCreate and never cleared here, so this returns the most
	 * recently created instance, or null before any.
	 */
	public static MainMusicList getInstance() {
		return instance;
	}

	// 初始化底部状态栏
	private void initBottonBar() {
		// Tapping anywhere on the bar opens the now-playing screen through onClick.
		findViewById(R.id.bottom_bar).setOnClickListener(this);
		mImg = (ImageView) findViewById(R.id.bottom_img_image);
		mImg.setImageResource(R.drawable.img_playing);
		mTvTitle = (TextView) findViewById(R.id.bottom_tv_title);
		mTvArtist = (TextView) findViewById(R.id.bottom_tv_artist);
		mTvTime = (TextView) findViewById(R.id.bottom_tv_time);
		// Shows the last saved local track before any playback state is read; an index at or
		// beyond the list size falls back to the default labels.
		int index = PreferenceHelper.readInt(this, "setting",
				"lastlocalmusicindex");
		List<Music> localList = ListData.getLocalList(this);
		Music music = null;
		if (localList != null && localList.size() > index) {
			music = localList.get(index);
		}
		if (music != null) {
			mTvTitle.setText(music.getTitle());
			mTvArtist.setText(music.getArtist());
			mTvTime.setText("00:00 / 00:00");

		} else {
			mTvTitle.setText("畅听音乐");
			mTvArtist.setText("未知");
			mTvTime.setText("00:00 / 00:00");
		}
		mBtnNext = (ImageButton) findViewById(R.id.bottom_btn_next);
		mBtnPrevious = (ImageButton) findViewById(R.id.bottom_btn_previous);
		mBtnPlay = (ImageButton) findViewById(R.id.bottom_btn_play);
		bottom_seekbar_music = (SeekBar) findViewById(R.id.bottom_seekbar_music);
		mBtnNext.setOnClickListener(this);
		mBtnPrevious.setOnClickListener(this);
		mBtnPlay.setOnClickListener(this);
	}

	// 刷新底部状态栏
	private void refreshBottomBar() {
		Player player = Player.getPlayer();
		// Looks the views up again if any is missing, so the switch below never writes to a null
		// view.
		if (mImg == null || mBtnPlay == null || mTvTitle == null
				|| mTvArtist == null) {
			initBottonBar();
		}
		// 0: 停止, 1: 暂停, 2: 播放中
		switch (player.getPlaying()) {
		// When stopped, the labels come from the saved local index, as in initBottonBar, instead
		// of player.getMusic().
		case 0:
			mImg.setImageResource(R.drawable.img_playing);
			mBtnPlay.setImageResource(R.drawable.selector_btn_play);
			int index = PreferenceHelper.readInt(this, "setting",
					"lastlocalmusicindex");
			List<Music> localList = ListData.getLocalList(this);
			Music music = null;
			if (localList != null && localList.size() > index) {
				music = localList.get(index);
			}
			if (music != null) {
				mTvTitle.setText(music.getTitle());
				mTvArtist.setText(music.getArtist());

			} else {
				mTvTitle.setText("畅听音乐");
				mTvArtist.setText("未知");
			}
			break;
		// Paused and playing differ only in the play/pause icon.
		case 1:
			mImg.setImageResource(R.drawable.img_playing);
			mBtnPlay.setImageResource(R.drawable.selector_btn_play);
			mTvTitle.setText(player.getMusic().getTitle());
			mTvArtist.setText(player.getMusic().getArtist());
			break;
		case 2:
			mImg.setImageResource(R.drawable.img_playing);
			mBtnPlay.setImageResource(R.drawable.selector_btn_pause);
			mTvTitle.setText(player.getMusic().getTitle());
			mTvArtist.setText(player.getMusic().getArtist());
			break;
		}
	}

	// 初始化底部进度条
	private void initSeekBar() {
		// Starts the progress loop at once. Each cycle reads the player, waits 500 ms as a delayed
		// message, updates the bar, then reposts after another 500 ms. The bar therefore updates
		// about once a second with values read half a second earlier.
		mSeekHandle.post(mSeekThread);
		bottom_seekbar_music = (SeekBar) findViewById(R.id.bottom_seekbar_music);
		bottom_seekbar_music
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Makes SeekHandle skip its next update, whose position was read before
						// this seek, so the thumb does not jump back.
						afterTracking = true;
						if (mPlayer != null) {
							mPlayer.seekTo(seekBar.getProgress());
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Seeks as soon as a drag starts and clears the skip flag, so updates
						// arriving during the drag still move the thumb.
						afterTracking = false;
						if (mPlayer != null) {
							mPlayer.seekTo(seekBar.getProgress());
						}
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
					}
				});
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 屏幕竖直
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// 标题不可见
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_music_list);
		// 绑定Service
		Intent serviceIntent = new Intent(MainMusicList.this,
				PlayerService.class);
		// Binding completes asynchronously; mPlayersService is set only in
		// Connection.onServiceConnected.
		bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE);
		initViewPager();
		initBottonBar();
		// 初始化进度条
		initSeekBar();
		instance = this;

	}

	/**
	 * 初始化每一个页
	 */
	private void initViewPager() {
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		title_name = (TextView) findViewById(R.id.title_name);
		btn_color_ring_manager = (ImageButton) findViewById(R.id.imagebutton_color_manager);
		btn_color_ring_manager.setOnClickListener(this);
		btn_color_ring_manager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					btn_color_ring_manager
							.setImageResource(R.drawable.color_manager_press);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					btn_color_ring_manager
							.setImageResource(R.drawable.color_manager_nor);
				}
				return false;
			}
		});
		layout_topsearch = (RelativeLayout) findViewById(R.id.topsearch);
		btn_search = (ImageButton) findViewById(R.id.btn_search);
		btn_search.setOnClickListener(this);
		edit_search = (EditText) findViewById(R.id.edit_search);

		// title and category_id come from the starting intent; the color-ring paths in this class
		// restart the activity with category "-3".
		Intent intent = getIntent();
		title = intent.getStringExtra("title");

		category_id = intent.getStringExtra("category_id");
		mMyMusicList = (ActionSlideExpandableListView) findViewById(R.id.list);

		title_name.setText(title);
		linearlayout_no_find = (LinearLayout) findViewById(R.id.linearlayout_nofind);
		tv_not_fond = (TextView) findViewById(R.id.tv_not_fond);
		// Both dialogs are created here but shown only by the paths that start network work.
		pdwaitting = new ProgressDialog(MainMusicList.this);
		progressDialog = new ProgressDialog(MainMusicList.this);

		// Each category gets its own adapter and row-action ids; onClick repeats the same category
		// tests to decide what each action id means.
		if (category_id.equals("0")) {
			// 从MediaStore提取本地音乐列表,如果本地音乐列表为空,则不显示
			List<Music> list = ListData.getLocalList(MainMusicList.this);
			if (list == null || list.size() == 0) {
				mMyMusicList.setEmptyView(linearlayout_no_find);
				tv_not_fond.setText(R.string.find_no_local_music);
			} else {
				// Local and search rows wire colour-bell, bell and delete; onClick treats
				// colour-bell as "show info" for these two lists.
				myMusicAdp = new MyMusicAdapter(this, 0, Player.MUSIC_TYPE.LOCAL);
				mMyMusicList.setItemActionListener(MainMusicList.this,
						R.id.playlist_colour_bell, R.id.playlist_bell,
						R.id.playlist_delete);
				mMyMusicList.setAdapter(myMusicAdp);
				mMyMusicList.setOnItemClickListener(MainMusicList.this);
			}
		} else if (category_id.equals("-3")) {
			// 彩铃分类不加载列表
		} else if (category_id.equals("-1")) {
			myMusicAdp = new MyMusicAdapter(this, 0, Player.MUSIC_TYPE.SEARCH);
			mMyMusicList.setItemActionListener(MainMusicList.this,
					R.id.playlist_colour_bell, R.id.playlist_bell,
					R.id.playlist_delete);
			mMyMusicList.setAdapter(myMusicAdp);
			mMyMusicList.setOnItemClickListener(MainMusicList.this);
		} else {
			// Online category: the spinner stays up until the worker's MSG_TYP_ON_LINE_MUSIC_LIST
			// reaches the handler.
			progressDialog.setTitle(title);
			progressDialog.setMessage(getString(R.string.loading_music));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
			new Thread(new InitMusicListView(category_id)).start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(conn);
		// Nulling the handle makes both SeekThread and SeekHandle stop rescheduling, though a
		// message already queued is still delivered once.
		mSeekHandle = null;
	}

	/**
	 * 注册广播
	 */
	private void registerReceiver() {
		// Registered in onResume and unregistered in onPause, so broadcasts update the screen only
		// while it is in the foreground.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.android.changting.music.music_change");
		filter.addAction("com.android.changting.music.error");
		registerReceiver(changeReceiver, filter);
	}

	// listview的单击事件响应
	@Override
	public void onClick(View itemView, View clickedView, int position) {
		// The online adapter reuses playlist_colour_bell as its third action, so for online
		// categories this id plays the row instead of showing info.
		if (clickedView.getId() == R.id.playlist_colour_bell) {
			if (category_id.equals("0")) {
				// 本地音乐取信息
				Music music = ListData.getLocalList(MainMusicList.this).get(
						position);
				showMusicInfo(music);
			} else if (category_id.equals("-1")) {
				// 搜索音乐组件
				Music music = AppContext.searchlist.get(position);
				showMusicInfo(music);
			} else {
				// 试听
				play(position);
			}
		} else if (clickedView.getId() == R.id.playlist_bell) {
			// 设置铃音
			setMyRingtone(position);
		} else if (clickedView.getId() == R.id.playlist_delete) {
			// 删除
			deleteMusic(position);
		} else if (clickedView.getId() == R.id.playlist_detail_song_info) {
			// 获取歌曲详细信息
			if (category_id.equals("0") || category_id.equals("-1")
					|| category_id.equals("-2") || category_id.equals("-3")) {
				// 非在线列表不获取详细信息
			} else {
				// Dismissed by the handler's MSG_MODE_SHOW_INFO case once the worker's result
				// arrives.
				pdwaitting.setMessage(getString(R.string.downloading_music_info));
				pdwaitting.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pdwaitting.show();
				new Thread(new DownLoadMusicInfo(position,
						MSG_MODE_SHOW_INFO)).start();
			}
		} else if (clickedView.getId() == R.id.playlist_download_music) {
			// 下载音乐
			if (category_id.equals("0") || category_id.equals("-1")
					|| category_id.equals("-2")) {
				return;
			} else {
				// The download itself starts only after the URL info is fetched; the handler's
				// MSG_MODE_DOWNLOAD_ON_LINE case passes the filled Music to downloadMusic.
				pdwaitting.setMessage(getString(R.string.downloading_music));
				pdwaitting.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pdwaitting.show();
				new Thread(new DownLoadMusicInfo(position,
						MSG_MODE_DOWNLOAD_ON_LINE)).start();
			}
		} else if (clickedView.getId() == R.id.playlist_audition) {
			// 试听
			play(position);
		}
	}

	/**
	 * 下载音乐
	 * 
	 * @param music
	 *            要下载的音乐
	 */
	private void downloadMusic(Music music) {
		// A null size means the URL fetch failed; DownLoadMusicInfo also leaves size null for
		// out-of-range positions.
		if (music.getSize() != null) {
			music.setCollect(3);
			if (AppContext.isDownloadingOrDownloadded(music)) {
				Toast.makeText(MainMusicList.this, R.string.download_repeat,
						Toast.LENGTH_SHORT).show();
			} else {
				// The space check scales with the queue: with 2 tasks queued,
				// AppContext.getAvailaleSize must exceed (2 + 1) * 4 = 12, in whatever unit it
				// returns.
				if (AppContext.getAvailaleSize() > ((AppContext
						.getDownloadQueue().size() + 1) * 4)) {
					AppContext.addDownLoadTask(music);
					Intent downloadintent = new Intent(MainMusicList.this,
							DownLoadMusicService.class);
					// If the service is already running, Android delivers another onStartCommand
					// instead of creating a second instance.
					startService(downloadintent);
					Toast.makeText(MainMusicList.this,
							R.string.downloading_music_background,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(MainMusicList.this,
							R.string.no_enough_space, Toast.LENGTH_SHORT)
							.show();
				}
			}
		} else {
			Toast.makeText(MainMusicList.this, R.string.conect_failed,
					Toast.LENGTH_SHORT).show();
		}

	}

	/*********************** 百度部分 *************************************/
	/**
	 * 处理在线列表
	 */
	private void setupOnlineMusicListView() {
		// Reads the static list written by InitMusicListView; null and empty both show the
		// connection-failed text.
		if (onlinelist != null && onlinelist.size() != 0) {
			myMusicAdp = new OnlineMusicAdapter(this, 0, onlinelist);
			// Online rows expose detail, download and colour-bell (play) actions, matching the
			// branches in onClick.
			mMyMusicList.setItemActionListener(MainMusicList.this,
					R.id.playlist_detail_song_info,
					R.id.playlist_download_music, R.id.playlist_colour_bell);
			mMyMusicList.setAdapter(myMusicAdp);
			mMyMusicList.setOnItemClickListener(MainMusicList.this);
		} else {
			mMyMusicList.setEmptyView(linearlayout_no_find);
			tv_not_fond.setText(R.string.conect_failed);
		}
	}

	// 开启新的线程去执行填充百度在线音乐
	class InitMusicListView implements Runnable {
		String listid;

		public InitMusicListView(String listid) {
			this.listid = listid;
		}

		@Override
		public void run() {
			// Runs off the main thread; the static list is assigned before the message is sent, so
			// the handler sees the new list.
			onlinelist = MusicUtil.getMusicByListId(listid);
			handler.sendEmptyMessage(MSG_TYP_ON_LINE_MUSIC_LIST);
		}
	}

	/**
	 * Builds a Music from the row's singer and song, clears size and codecs, and asks MusicUtil to
	 * fill them, passing this activity as the callback target together with _mode.
	 */
	public class DownLoadMusicInfo implements Runnable {
		private int _position = 0;
		private int _mode;

		public DownLoadMusicInfo(int position, int mode) {
			_position = position;
			_mode = mode;
		}

		@Override
		public void run() {
			if (onlinelist != null)
				Log.d(TAG, "DownLoadMusicInfo run() onlinelist.size() = "
						+ onlinelist.size() + " _position = " + _position);
			Music musicInfo = new Music();
			// The id carries the row position so playonLineMusic can tell whether this result
			// still matches myposition.
			musicInfo.setId(_position);
			// A position outside onlinelist skips the network request. The mode is still reported,
			// with the Music left without a size, which its handler takes as a failed fetch.
			if (onlinelist != null && onlinelist.size() > _position) {
				Map<String, String> temp = onlinelist.get(_position);
				musicInfo.setArtist(temp.get("singer"));
				musicInfo.setTitle(temp.get("song"));
				musicInfo.setSize(null);
				musicInfo.setEncode(null);
				musicInfo.setDecode(null);
				MusicUtil.downUrlInfo(musicInfo, MainMusicList.this, _mode);
			} else {
				musicInfo.setSize(null);
				musicInfo.setEncode(null);
				musicInfo.setDecode(null);
				handler.obtainMessage(_mode, musicInfo).sendToTarget();
			}
			// Reset on this worker thread after either branch has run.
			PlayerService.iswaitting_notification_baidu = false;
		}
	}

	/***************************************************************/
	// 将下载到的baidu详细信息返回,填写完善音乐的详细信息
	@Override
	public void DownFinishMusicInfoDo(Music music, int mode) {
		Log.d(TAG, "DownFinishMusicInfoDo called mode = " + mode);
		// Forwards the result to the handler so the case chosen by mode runs on the main thread;
		// for example, mode -3 reaches MSG_MODE_SHOW_INFO and opens the info dialog.
		Message msg = handler.obtainMessage();
		msg.what = mode;
		msg.obj = music;
		handler.sendMessage(msg);
		Log.d(TAG, "DownFinishMusicInfoDo mode = " + mode + " size = "
				+ music.getSize() + " Encode = " + music.getEncode()
				+ " Decode = " + music.getDecode() + " Title = "
				+ music.getTitle());
	}

	/***************************************************************/

	private void deleteMusic(int position) {

		// Only the local ("0") and search ("-1") lists allow deletion; each branch deletes the
		// file if present, then removes the entry through ListData.delete.
		if (category_id.equals("0")) {
			Music music = ListData.getLocalList(MainMusicList.this).get(
					position);
			// If the deleted row is the current list position and music is playing, playback stops
			// and restarts at the same index in the shorter list, wrapping past the end. Deleting
			// index 4 of 5 leaves 4 items, and 4 % 4 = 0.
			if (mPlayer.getListPosition() == position) {
				String path = music.getPath();
				if (path == null) {
					// 路径为空
					Toast.makeText(MainMusicList.this, R.string.invalid_path,
							Toast.LENGTH_LONG).show();
					return;
				}
				File file = new File(path);
				if (file.exists()) {
					file.delete();
				}
				// Called even when the file was already missing, so the list entry is removed
				// either way.
				ListData.delete(MainMusicList.this, music.getPath());
				if (!Player.isOnlineMusic) {
					mPlayer.setMUSICTYPE(Player.MUSIC_TYPE.LOCAL);
				}
				if (mPlayer.getPlaying() == 2) {
					mPlayer.stop();
					List<Music> list = ListData.getLocalList(MainMusicList.this);
					if (list != null && list.size() != 0) {
						if (list.size() < position + 1) {
							position = position % list.size();
						}
					}
					mPlayersService.play(list, position, Player.MUSIC_TYPE.LOCAL);
				}

				myMusicAdp.refresh();
			} else {
				String path = music.getPath();
				if (path == null) {
					// 路径为空
					Toast.makeText(MainMusicList.this, R.string.invalid_path,
							Toast.LENGTH_LONG).show();
					return;
				}
				File file = new File(path);
				if (file.exists()) {
					file.delete();
				}
				ListData.delete(MainMusicList.this, music.getPath());
				if (!Player.isOnlineMusic) {
					mPlayer.setMUSICTYPE(Player.MUSIC_TYPE.LOCAL);
				}
				myMusicAdp.refresh();
			}
			Toast.makeText(MainMusicList.this, R.string.delete_suc,
					Toast.LENGTH_SHORT).show();
		} else if (category_id.equals("-1")) {
			Music music = AppContext.searchlist.get(position);
			if (mPlayer.getListPosition() == position) {
				String path = music.getPath();
				if (path == null) {
					// 路径为空
					Toast.makeText(MainMusicList.this, R.string.invalid_path,
							Toast.LENGTH_LONG).show();
					return;
				}
				File file = new File(path);
				if (file.exists()) {
					file.delete();
				}
				ListData.delete(MainMusicList.this, music.getPath());
				// Unlike the local branch, the in-memory searchlist entry is removed here too,
				// before the wrap-around index is computed from its new size.
				AppContext.searchlist.remove(position);
				mPlayer.setMUSICTYPE(Player.MUSIC_TYPE.SEARCH);
				if (!Player.isOnlineMusic) {
					if (mPlayer.getPlaying() == 2) {
						mPlayer.stop();
						if (AppContext.searchlist != null
								&& AppContext.searchlist.size() != 0) {
							if (AppContext.searchlist.size() < position + 1) {
								position = position
										% AppContext.searchlist.size();
							}
						}
						mPlayersService.play(AppContext.searchlist, position, Player.MUSIC_TYPE.SEARCH);
					}
				}
				myMusicAdp.refresh();
			} else {
				String path = music.getPath();
				if (path == null) {
					// 路径为空
					Toast.makeText(MainMusicList.this, R.string.invalid_path,
							Toast.LENGTH_LONG).show();
					return;
				}
				File file = new File(path);
				if (file.exists()) {
					file.delete();
				}
				ListData.delete(MainMusicList.this, music.getPath());
				AppContext.searchlist.remove(position);
				if (!Player.isOnlineMusic) {
					mPlayer.setMUSICTYPE(Player.MUSIC_TYPE.SEARCH);
				}
				myMusicAdp.refresh();
			}
			Toast.makeText(MainMusicList.this, R.string.delete_suc,
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(MainMusicList.this,
					R.string.cannot_delte_online_music, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * 设置彩铃
	 */
	private void showDialogSetColorBell() {
		final AlertDialog dlg = new AlertDialog.Builder(MainMusicList.this)
				.create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.set_color_bell);

		Button btclose = (Button) window.findViewById(R.id.set_color_bell_close);

		Button go = (Button) window.findViewById(R.id.set_color_bell_go);

		btclose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.cancel();
			}
		});
		go.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Replaces this screen with a new instance showing the color-ring category, the
				// same route onActivityResult takes.
				dlg.cancel();
				MainMusicList.this.finish();
				Intent intent = new Intent();
				intent.setClass(MainMusicList.this, MainMusicList.class);
				intent.putExtra("category_id", "-3");
				intent.putExtra("title", getString(R.string.color_ring));
				MainMusicList.this.startActivity(intent);
			}
		});

	}

	/**
	 * 设置铃音
	 * 
	 * @param position
	 *            void
	 */
	private void setMyRingtone(int position) {
		if (category_id.equals("0")) {// 只有本地音乐才能设置
			Music music = ListData.getLocalList(MainMusicList.this).get(
					position);
			Tool.setRingtone(MainMusicList.this, music);
		} else if (category_id.equals("-1")) {
			Music music = AppContext.searchlist.get(position);
			Tool.setRingtone(MainMusicList.this, music);
		} else {
			Toast.makeText(MainMusicList.this,
					R.string.not_local_cannot_set_bell, Toast.LENGTH_SHORT)
					.show();
		}
	}

	// 列表的单击响应方法
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// Records myposition, then plays the chosen list through the service; online rows go
		// through play(), which fetches a URL first.
		if (category_id.equals("0")) {
			myposition = position;
			mPlayersService.play(ListData.getLocalList(MainMusicList.this),
					position, Player.MUSIC_TYPE.LOCAL);
			myMusicAdp.refresh();
		} else if (category_id.equals("-1")) {
			myposition = position;
			mPlayersService.play(AppContext.searchlist,
					position, Player.MUSIC_TYPE.SEARCH);
			myMusicAdp.refresh();
		} else if (category_id.equals("-3")) {
			// 彩铃分类不响应点击
		} else {// 在线音乐
			play(position);
		}
	}

	// 底部播放栏响应事件
	@Override
	public void onClick(View arg0) {

		Player player = Player.getPlayer();
		switch (arg0.getId()) {
		case R.id.btn_back:
			this.finish();
			break;
		case R.id.bottom_bar:
			gotoLyicActivity();
			overridePendingTransition(R.anim.in_from_bottom, R.anim.stay);
			break;
		case R.id.bottom_btn_previous:
			mPlayersService.previous();
			break;
		case R.id.bottom_btn_next:
			mPlayersService.next();
			break;
		case R.id.bottom_btn_play:
			// The play button toggles by player state: playing pauses, paused resumes and stopped
			// starts.
			if (player.getPlaying() == 2) {
				mPlayersService.pause();
			} else if (player.getPlaying() == 1) {
				mPlayersService.replay();
			} else {
				mPlayersService.play();
			}
			break;
		}
	}

	// 启动正在播放界面
	private void gotoLyicActivity() {
		Intent intent = new Intent();
		// Passes the list mode on; request code 0 is the one onActivityResult handles.
		intent.putExtra("category_id", category_id);
		intent.setClass(MainMusicList.this, LyicActivity.class);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			if (RESULT_OK == resultCode) {
				data.getStringExtra("return");

				// A true colorBell result makes this activity replace itself with the color-ring
				// category.
				boolean colorBell = data.getBooleanExtra("colorBell", false);
				if (colorBell) {
					finish();
					Intent intent = new Intent();
					intent.setClass(MainMusicList.this, MainMusicList.class);
					intent.putExtra("category_id", "-3");
					intent.putExtra("title", getString(R.string.color_ring));
					startActivity(intent);
				}
			}
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(changeReceiver);
		// Read by playbaidu to decide whether to show the loading dialog.
		isforeground = false;
	}

	// 在搜索列表或者本地列表显示音乐详细信息
	private void showMusicInfo(Music musicInfo) {
		final AlertDialog dlg = new AlertDialog.Builder(MainMusicList.this)
				.create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.lrc_song_info);
		Button btclose = (Button) window.findViewById(R.id.songinfo_bt_close);
		TextView msonginfo_tv_title = (TextView) window
				.findViewById(R.id.songinfo_tv_title);
		msonginfo_tv_title
				.setText(getString(R.string.song_name)
						+ "："
						+ musicInfo.getTitle());
		TextView msonginfo_tv_artist = (TextView) window
				.findViewById(R.id.songinfo_tv_artist);
		msonginfo_tv_artist.setText(getString(R.string.singer_name) + "："
				+ musicInfo.getArtist());
		TextView msonginfo_tv_size = (TextView) window
				.findViewById(R.id.songinfo_tv_size);
		// Size is treated as a byte string; for "5242880", dividing by 1024 * 1024 gives 5.0,
		// shown as "5.00M".
		DecimalFormat df = new DecimalFormat("0.00");
		if (musicInfo.getSize() != null) {
			Double size = Double.parseDouble(musicInfo.getSize())
					/ (1024 * 1024);
			msonginfo_tv_size.setText(getString(R.string.file_size) + "："
					+ df.format(size) + "M");
		} else {
			msonginfo_tv_size.setText(getString(R.string.file_size) + "："
					+ getString(R.string.unknow));
		}
		TextView msonginfo_tv_format = (TextView) window
				.findViewById(R.id.songinfo_tv_format);
		msonginfo_tv_format.setText(getString(R.string.file_mode) + "："
				+ "MP3");
		TextView msonginfo_tv_duration = (TextView) window
				.findViewById(R.id.songinfo_tv_duration);
		// Durations under 1000 are shown as unknown instead of being formatted.
		if (musicInfo.getDuration() < 1000) {
			msonginfo_tv_duration.setText(getString(R.string.duration) + "："
					+ getString(R.string.unknow));
		} else {
			msonginfo_tv_duration.setText(getString(R.string.duration) + "："
					+ Tool.toTime((int) musicInfo.getDuration()));
		}
		btclose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.cancel();
			}
		});
	}

	/**
	 * 播放取得地址的在线音乐
	 * 
	 * @param music
	 *            void
	 */
	private void playonLineMusic(final Music music) {
		// Only the latest requested row is played: a result whose id differs from myposition came
		// from an earlier click and is dropped without a message.
		if (music.getId() == myposition) {
			if (music.getSize() != null) {
				// The stream address is the encode and decode strings joined together.
				mPlayersService.playUrl(onlinelist, myposition,
						(music.getEncode() + music.getDecode()));
				myMusicAdp.refresh();
			} else {
				Toast.makeText(MainMusicList.this, R.string.conect_failed,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void stop() {
		mPlayersService.stop();

	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver();
		refreshBottomBar();
		if (myMusicAdp != null) {
			myMusicAdp.refresh();
		}
		isforeground = true;
	}

	/**
	 * 播放
	 * 
	 * @param position
	 *            void
	 */
	public void play(int position) {
		// Online playback is posted through the handler, so playbaidu runs on the handler's thread
		// whichever thread calls play.
		myposition = position;
		if (category_id.equals("0")) {
			mPlayersService.play(ListData.getLocalList(this), position, Player.MUSIC_TYPE.LOCAL);
		} else if (category_id.equals("-3")) {
			// 彩铃分类不播放
		} else {
			Message msg = handler.obtainMessage();
			msg.what = MSG_TYP_PLAY_BAIDU_MUSIC;
			msg.obj = position;
			handler.sendMessage(msg);
		}
	}

	private void playbaidu(int position) {
		// The spinner appears only in the foreground; one already showing is dismissed first and
		// then reshown with the loading message.
		if (isforeground) {
			Log.d(TAG, "ProgressDialog.show() for prepare music");
			if (pdwaitting != null && pdwaitting.isShowing()) {
				pdwaitting.dismiss();
			}
			pdwaitting.setMessage(getString(R.string.loading_music));
			pdwaitting.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pdwaitting.show();
		}
		new Thread(new DownLoadMusicInfo(position, MSG_MODE_PLAY_ON_LINE))
				.start();
	}

	public void completion(int mode, int position) {
		// The color-ring category ignores completion; every other category goes to
		// completionBaidu, which always indexes onlinelist.
		if (!category_id.equals("-3")) {
			completionBaidu(mode, position);
		}
	}

	public void completionBaidu(int mode, int position) {
		// A missing or empty online list stops playback instead of computing an index into it.
		if (onlinelist == null || onlinelist.size() == 0) {
			stop();
			return;
		}
		// Mode 0 stops, 1 repeats the same row, 2 moves to the next row with wrap (row 9 of 10
		// goes to 0), and 3 picks a random row in 0..size-1.
		switch (mode) {
		case 0:
			stop();
			break;
		case 1:
			play(position);
			break;
		case 2:
			play((position + 1) % onlinelist.size());
			break;
		case 3:
			position = (int) (Math.random() * onlinelist.size());
			play(position);
			break;
		}
	}

	class Connection implements ServiceConnection {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Toast.makeText(MainMusicList.this, R.string.start_server_failed,
					Toast.LENGTH_LONG).show();
			mPlayersService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Set here and nulled on disconnect; every playback command in this class goes through
			// this reference.
			mPlayersService = ((PlayerService.LocalPlayer) service).getService();
		}
	}

	public class ListMusicChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.android.changting.music.music_change".equals(intent.getAction())) {
				// After a track change while not stopped, the bar and list are refreshed; when
				// stopped with player mode 0, only the play icon is reset.
				if (Player.getPlayer().getPlaying() != 0) {
					refreshBottomBar();
					if (myMusicAdp != null) {
						myMusicAdp.refresh();
					}
				} else {
					if (mPlayer.getMode() == 0) {
						mBtnPlay.setImageResource(R.drawable.selector_btn_play);
					}
				}
			} else if ("com.android.changting.music.error".endsWith(intent.getAction())) {
				Toast.makeText(MainMusicList.this,
						intent.getStringExtra("error"), Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	/**
	 * 定时读取播放进度的任务
	 */
	class SeekThread implements Runnable {
		@Override
		public void run() {
			if (mSeekHandle != null) {
				Message msg = Message.obtain();
				// Values are read now but displayed 500 ms later, when SeekHandle handles the
				// message.
				msg.arg1 = mPlayer.getDuration();
				msg.arg2 = mPlayer.getCurrentPosition();
				mSeekHandle.sendMessageDelayed(msg, 500);
			}
		}
	}

	@SuppressLint("HandlerLeak")
	class SeekHandle extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// After a drag ends, exactly one update is skipped and the flag is cleared, because
			// that update's values were read before the seek.
			if (!afterTracking) {
				bottom_seekbar_music.setMax(msg.arg1);
				bottom_seekbar_music.setProgress(msg.arg2);
				mTvTime.setText(Tool.toTime(msg.arg2) + "/"
						+ Tool.toTime(msg.arg1));
			} else {
				afterTracking = false;
			}
			if (mSeekHandle != null) {
				mSeekHandle.postDelayed(mSeekThread, 500);
			}
		}
	}

	/*************** handler处理消息 ******************/
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "handler mode msg.what" + msg.what);
			switch (msg.what) {
			// Worker results all land here on the main thread; each case dismisses the dialog its
			// request showed before acting on the result.
			case MSG_TYP_ON_LINE_MUSIC_LIST:
				progressDialog.dismiss();
				setupOnlineMusicListView();
				break;
			case MSG_MODE_DOWNLOAD_ON_LINE:
				pdwaitting.dismiss();
				downloadMusic((Music) msg.obj);
				break;
			case MSG_MODE_SHOW_INFO:
				pdwaitting.dismiss();
				showMusicInfo((Music) msg.obj);
				break;
			case MSG_MODE_PLAY_ON_LINE:
				pdwaitting.dismiss();
				playonLineMusic((Music) msg.obj);
				break;
			case MSG_TYP_PLAY_BAIDU_MUSIC:
				playbaidu((Integer) msg.obj);
			case MSG_TYP_CMCC_ON_LINE_MUSIC_LIST:

				break;
			case MSG_TYPE_SEARCH_COLOR_RING:

				break;
			}

		}
	};

}
