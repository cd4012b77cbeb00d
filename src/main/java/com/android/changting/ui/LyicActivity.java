/*
 * Drives the full-screen now-playing view: it binds the player and lyric-download services, wires
 * the transport buttons, and keeps a seek bar, time labels and a lyric view in step with the
 * shared Player. Two handler callbacks poll the player about every half second until onDestroy
 * nulls the handler. Track changes and lyric downloads arrive as broadcasts, received only between
 * onResume and onPause. For online songs, details are fetched on a background thread that passes
 * this activity to MusicUtil as the callback; DownFinishMusicInfoDo fills musicInfo and posts the
 * request's mode code to a main-thread handler, which either shows the details or queues a
 * download.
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
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.changting.AppContext;
import com.android.changting.R;
import com.android.changting.baidu.netmusic.MusicUtil;
import com.android.changting.music.bean.Music;
import com.android.changting.music.service.DownLoadMusicService;
import com.android.changting.music.service.DownMusicInfo;
import com.android.changting.music.service.DownMusicLrc;
import com.android.changting.music.service.PlayerService;
import com.android.changting.music.ui.widget.LrcRow;
import com.android.changting.music.ui.widget.LrcView;
import com.android.changting.music.ui.widget.TabLayout;
import com.android.changting.music.ui.widget.TabLayout.OnViewChangeListener;
import com.android.changting.music.utils.DownFinishMusicInfoInterface;
import com.android.changting.music.utils.ImageUtils;
import com.android.changting.music.utils.ListData;
import com.android.changting.music.utils.LyricHelper;
import com.android.changting.music.utils.Player;
import com.android.changting.music.utils.Player.MUSIC_TYPE;
import com.android.changting.music.utils.PreferenceHelper;
import com.android.changting.music.utils.StringUtils;
import com.android.changting.music.utils.Tool;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

/**
 * Implements OnClickListener so every button and the lyric view share onClick, and
 * DownFinishMusicInfoInterface so MusicUtil.downUrlInfo can hand the fetched song details back
 * through DownFinishMusicInfoDo.
 */
public class LyicActivity extends Activity implements OnClickListener,
		DownFinishMusicInfoInterface {

	/**
	 * These negative codes travel as the mode from DownLoadMusicInfo through MusicUtil and
	 * DownFinishMusicInfoDo, and come back as msg.what to pick the case in handler.
	 */
	private static final int MSG_MODE_PLAY_ON_LINE = -1;

	private static final int MSG_MODE_DOWNLOAD_ON_LINE = -2;

	private static final int MSG_MODE_SHOW_INFO = -3;

	/**
	 * Receives the PlayerService binder; mPlayersService stays null until the asynchronous bind
	 * completes.
	 */
	private MusicConnection musicconn = new MusicConnection();

	private RelativeLayout mBtnsonginfo;

	private RelativeLayout mBtnsetring;

	private RelativeLayout mBtndelete;

	/**
	 * Indexed by the loop mode, which onClick keeps in the range 0 to 3, so the array needs at
	 * least four entries.
	 */
	private String[] loopModeStr;

	private TabLayout mScrollLayout;
	public PlayerService mPlayersService;

	private SeekBar mSeekBarMusic;
	private Player mPlayer = Player.getPlayer();
	private LinearLayout mDetailLayout;
	private FrameLayout mLayoutMain;
	private TextView mTextProg;
	private TextView mTextTotal;

	private ImageButton mImgPlay;
	private ImageButton mImgPrevious;
	private ImageButton mImgNext;
	private ImageButton mImgLoop;
	private ImageButton mImgMenu;
	private ImageButton mBtnBack;

	private ImageView musicImg;
	private View bottomBar;

	/**
	 * Set when the user releases the seek bar and cleared by the next handled poll, so that one
	 * poll, whose position may have been read before the seek, does not pull the thumb back. Being
	 * static, it is shared by every instance of this screen.
	 */
	private static boolean afterTracking = false;

	private LrcView lrcView;
	private LyicMusicChangeReceiver changeReceiver = new LyicMusicChangeReceiver();

	/**
	 * The two objects form the progress loop: SeekThread reads the player and sends a message 250
	 * ms later, and SeekHandle applies it and reposts SeekThread after another 250 ms, giving
	 * roughly one update every 500 ms.
	 */
	private SeekThread mSeekThread = new SeekThread();
	private SeekHandle mSeekHandle = new SeekHandle();

	private DownloadReceiver receiver = new DownloadReceiver();
	private LrcServiceConnection conn = new LrcServiceConnection();

	private DownMusicLrc mDownService;

	private ImageButton btn_set_polyphonic_ringtone = null;
	private ImageButton btn_download = null;
	/**
	 * resolve returns null when no lyrics are found; autoSearchLrc and DownloadReceiver both rely
	 * on that null.
	 */
	private LyricHelper lyricHelper = new LyricHelper();

	/**
	 * One dialog is reused for both background fetches; it is shown before the thread starts and
	 * dismissed by handler when the result arrives.
	 */
	private ProgressDialog pdwaitting = null;

	/**
	 * Scratch record for online requests: DownLoadMusicInfo sets artist and title and clears size,
	 * DownFinishMusicInfoDo adds size and codec fields, and handler reads the result.
	 */
	private Music musicInfo = new Music();
	/**
	 * Created while the activity is constructed on the main thread, so its messages run there even
	 * when DownFinishMusicInfoDo is called from the fetch thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// downloadMusic(Music) treats a null size as a failed lookup, so this case needs no
			// check of its own.
			case MSG_MODE_DOWNLOAD_ON_LINE: {
				pdwaitting.dismiss();
				downloadMusic(musicInfo);
			}
				break;
			case MSG_MODE_PLAY_ON_LINE: {

			}
				break;
			case MSG_MODE_SHOW_INFO: {
				pdwaitting.dismiss();
				showMusicInfoExe(musicInfo);
			}
				break;
			}
		}
	};

	/**
	 * Sizes the lyric area to the screen width and parks its top edge at screenHeight, just past
	 * the bottom of the screen; LrcTouchlisener later moves the margin relative to that same
	 * height. For example, on a 1920 px tall screen the top margin starts at 1920.
	 */
	private void handleLrcView() {

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenHeight = dm.heightPixels;
		screenWidth = dm.widthPixels;

		contentParams = new LayoutParams(screenWidth, LayoutParams.WRAP_CONTENT);

		// 歌词区域view
		lyricView = findViewById(R.id.main_aty_lyric);

		contentParams.topMargin = screenHeight;
		lyricView.setLayoutParams(contentParams);

	}

	/**
	 * Must run after initLrcView and initViews, because the first handled poll writes to lrcView,
	 * the seek bar and both time labels.
	 */
	private void initSeekBar() {

		mTextProg = (TextView) findViewById(R.id.mTextProg);
		mTextTotal = (TextView) findViewById(R.id.mTextTotal);

		// 启动更新进度条线程
		mSeekHandle.post(mSeekThread);

		// 歌词播放进度
		mSeekBarMusic = (SeekBar) findViewById(R.id.lrc_seekbar_music);
		mSeekBarMusic
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					// 进度条停止拖动时触发
					public void onStopTrackingTouch(SeekBar seekBar) {
						// The player seeks when the drag ends; the flag keeps the next poll from
						// overwriting the bar with a position read before this seek.
						afterTracking = true;
						if (mPlayer != null) {
							mPlayer.seekTo(seekBar.getProgress());
						}

					}

					// 进度条开始拖动时触发
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Touching the bar also seeks at once to the thumb's current spot and
						// re-enables normal bar updates.
						afterTracking = false;
						if (mPlayer != null) {
							mPlayer.seekTo(seekBar.getProgress());
						}

					}

					// Dragging itself does not seek; the player moves only when a touch starts and
					// when it ends.
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {

					}
				});

	}

	/**
	 * Both bindings are asynchronous, so mPlayersService and mDownService are still null while the
	 * init methods below run; initSeekBar comes last because its loop uses views set up by the
	 * others.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// requestWindowFeature has to come before setContentView or the framework rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.frag_lyric);

		Intent serviceIntent = new Intent(this, PlayerService.class);
		bindService(serviceIntent, musicconn, Context.BIND_AUTO_CREATE);

		Intent downService = new Intent(this, DownMusicLrc.class);
		bindService(downService, conn, Context.BIND_AUTO_CREATE);

		mDetailLayout = (LinearLayout) findViewById(R.id.expandable);
		mDetailLayout.setVisibility(View.GONE);

		initViews();
		initScrollLayout();
		handleLrcView();
		initLrcView();
		initLrcMainView();
		initBottomBar();
		initSeekBar();

	}

	/**
	 * Loads the loop mode labels, creates the shared progress dialog and wires the back, ringtone
	 * and download buttons; the ringtone button is hidden right after being wired.
	 */
	private void initViews() {
		loopModeStr = getResources().getStringArray(R.array.loopModeStr);
		pdwaitting = new ProgressDialog(this);

		mBtnBack = (ImageButton) findViewById(R.id.lrc_btn_back);
		mBtnBack.setOnClickListener(this);

		btn_set_polyphonic_ringtone = (ImageButton) findViewById(R.id.lrc_btn_set_polyphonic_ringtone);
		btn_set_polyphonic_ringtone.setOnClickListener(this);

		btn_set_polyphonic_ringtone.setVisibility(View.GONE);

		btn_download = (ImageButton) findViewById(R.id.lrc_btn_download);
		btn_download.setOnClickListener(this);

	}

	/**
	 * Starts on screen 0; the touch listener only acts while screen 1 is showing, and the
	 * view-change callback does nothing.
	 */
	private void initScrollLayout() {
		int defScreen = 0;
		mScrollLayout = (TabLayout) findViewById(R.id.lrc_tablayout);
		mScrollLayout.setToScreen(defScreen);
		mScrollLayout.getChildCount();

		mScrollLayout.setOnTouchListener(new LrcTouchlisener());
		mScrollLayout.SetOnViewChangeListener(new OnViewChangeListener() {
			@Override
			public void OnViewChange(int view) {
			}

		});
	}

	/**
	 * Nulling mSeekHandle ends the poll loop: SeekThread.run and SeekHandle.handleMessage both
	 * check it before sending or reposting, so at most one queued message is still handled.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(musicconn);
		unbindService(conn);
		mSeekHandle = null;
	}

	private void initBottomBar() {
		mDetailLayout = (LinearLayout) findViewById(R.id.expandable);
		mDetailLayout.setVisibility(View.GONE);

		bottomBar = findViewById(R.id.lrc_bottom);
		// Returning true consumes every touch on the bottom bar, so none falls through to the
		// views behind it.
		bottomBar.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		mImgPlay = (ImageButton) findViewById(R.id.lrc_btn_play);
		// ImageUtils chooses the play or pause icon from the player's current state, here and
		// after every state change.
		mImgPlay.setImageResource(ImageUtils.getBtnPlayBg());
		mImgPlay.setOnClickListener(this);

		mImgPrevious = (ImageButton) findViewById(R.id.lrc_btn_prev);
		mImgPrevious.setOnClickListener(this);

		mImgNext = (ImageButton) findViewById(R.id.lrc_btn_next);
		mImgNext.setOnClickListener(this);

		mImgLoop = (ImageButton) findViewById(R.id.lrc_btn_loop);
		mImgLoop.setImageResource(ImageUtils.getImgLoopBg(this));
		mImgLoop.setOnClickListener(this);

		mImgMenu = (ImageButton) findViewById(R.id.lrc_btn_menu);
		mImgMenu.setOnClickListener(this);

		mBtnsonginfo = (RelativeLayout) findViewById(R.id.detail_song_info);
		mBtnsonginfo.setOnClickListener(this);
		mBtnsetring = (RelativeLayout) findViewById(R.id.playlist_bell);
		mBtnsetring.setOnClickListener(this);
		mBtndelete = (RelativeLayout) findViewById(R.id.playlist_delete);
		mBtndelete.setOnClickListener(this);

		// Each menu row turns blue on press and back to dark grey on release; returning false
		// leaves the event unconsumed so the click listener still fires.
		mBtnsonginfo.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(Color.parseColor("#1888d4"));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundColor(Color.parseColor("#343434"));
				}
				return false;
			}
		});
		mBtnsetring.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(Color.parseColor("#1888d4"));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundColor(Color.parseColor("#343434"));
				}
				return false;
			}
		});
		mBtndelete.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(Color.parseColor("#1888d4"));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundColor(Color.parseColor("#343434"));
				}
				return false;
			}
		});
	}

	@Override
	public void onClick(View arg0) {
		// Taken once at entry; the ringtone and lyric cases compare against or send this song.
		Music music = mPlayer.getMusic();
		switch (arg0.getId()) {
		case R.id.playlist_delete:
			mDetailLayout.setVisibility(View.GONE);
			deleteMusic();
			break;
		case R.id.playlist_bell:
			mDetailLayout.setVisibility(View.GONE);
			// 设置铃声
			if (!Player.isOnlineMusic) {
				Tool.setRingtone(this, mPlayer.getMusic());
				Toast.makeText(this, getString(R.string.set_bell_suc),
						Toast.LENGTH_SHORT).show();
			} else {
				// 在线音乐
				boolean isExit = false;

				List<Music> list = ListData.getLocalList(this);
				if (list != null && list.size() > 0) {
					for (Music mc : list) {
						if (mc.getArtist().equalsIgnoreCase(music.getArtist())
								&& mc.getTitle().equalsIgnoreCase(
										music.getTitle())) {

							isExit = true;
							Tool.setRingtone(this, mc);
							break;
						}
					}
				}
				if (!isExit) {
					Toast.makeText(this, getString(R.string.not_local_music),
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.lrc_btn_back:
			this.finish();
			overridePendingTransition(R.anim.stay, R.anim.out_to_bottom);
			break;
		case R.id.lrc_btn_download:
			downloadMusic();

			break;
		case R.id.lrc_btn_play:
			// State 0 starts playback, state 2 pauses and any other state resumes; mPlayersService
			// must already be bound for this and the previous and next cases.
			if (mPlayer.getPlaying() == 0)
				mPlayersService.play();
			else if (mPlayer.getPlaying() == 2)
				mPlayersService.pause();
			else
				mPlayersService.replay();

			mImgPlay.setImageResource(ImageUtils.getBtnPlayBg());
			break;
		case R.id.lrc_btn_prev:
			mPlayersService.previous();
			break;
		case R.id.lrc_btn_next:
			mPlayersService.next();
			break;
		case R.id.lrc_btn_loop:
			// The stored mode defaults to 1 and advances modulo 4, e.g. stored 3 becomes 0 and an
			// unset value becomes 2; the same value is saved, set on the player and used to pick
			// the toast label.
			int curLoop = PreferenceHelper.readInt(this, "loop_mode_file",
					"loop_mode_key", 1);
			PreferenceHelper.write(this, "loop_mode_file", "loop_mode_key",
					(curLoop + 1) % 4);
			mPlayer.setMode((curLoop + 1) % 4);
			mImgLoop.setImageResource(ImageUtils.getImgLoopBg(this));
			Toast.makeText(this, loopModeStr[(curLoop + 1) % 4],
					Toast.LENGTH_SHORT).show();
			break;
		case R.id.lrc_btn_menu:
			// The menu stays closed only when the play list is empty and the current song is not
			// online.
			if (mPlayer.getList().size() == 0 && !Player.isOnlineMusic) {
				Toast.makeText(this, getString(R.string.list_is_none),
						Toast.LENGTH_SHORT).show();
				return;
			}

			if (mDetailLayout.getVisibility() == View.VISIBLE)
				mDetailLayout.setVisibility(View.GONE);
			else
				mDetailLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.detail_song_info:
			mDetailLayout.setVisibility(View.GONE);
			showMusicInfo();

			break;
		case R.id.lyric_pager_lrcView:
			// A tap acts only while the view shows the search tip. A lyric id longer than two
			// characters goes straight to the bound lyric service; otherwise DownMusicInfo is
			// started with the song, and DownloadReceiver turns a later download.xml broadcast
			// into downLrc.
			if ("点击搜索歌词".equals(lrcView.getLoadingTipText())) {
				if (music.getLrcId() != null && music.getLrcId().length() > 2) {
					mDownService.downLrc(music);
				} else {
					Intent downIntent = new Intent(this, DownMusicInfo.class);
					downIntent.putExtra("music", music);
					startService(downIntent);
				}

			}
			break;
		}
	}

	/**
	 * Only the Baidu online type needs a network fetch before the dialog; every other type shows
	 * the player's current song at once.
	 */
	private void showMusicInfo() {
		if (Player.currentType == Player.MUSIC_TYPE.BAIDUONLINE) {
			showMusicInfoOnline();

		} else {
			showMusicInfoExe(mPlayer.getMusic());
		}
	}

	/**
	 * The thread ends in DownFinishMusicInfoDo with MSG_MODE_SHOW_INFO, whose handler case
	 * dismisses this dialog and shows musicInfo.
	 */
	private void showMusicInfoOnline() {
		pdwaitting.setMessage(getResources().getString(
				R.string.downloading_music_info));
		pdwaitting.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdwaitting.show();
		new Thread(new DownLoadMusicInfo(MSG_MODE_SHOW_INFO)).start();
	}

	/**
	 * 歌曲信息下载完成
	 * 
	 * @param music
	 * @param mode
	 *            (下载或是显示信息)
	 */
	public void DownFinishMusicInfoDo(Music music, int mode) {

		// Only size and the two codec fields are copied; artist and title were already set by
		// DownLoadMusicInfo, and the mode is passed on unchanged as the message code.
		musicInfo.setSize(music.getSize());
		musicInfo.setEncode(music.getEncode());
		musicInfo.setDecode(music.getDecode());
		handler.sendEmptyMessage(mode);

	}

	private void showMusicInfoExe(Music music) {

		// The dialog is shown before its window content is replaced, because AlertDialog builds
		// its own layout when first shown and would otherwise overwrite the custom one.
		AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();

		Window window = dlg.getWindow();
		window.setContentView(R.layout.lrc_song_info);

		Button btclose = (Button) window.findViewById(R.id.songinfo_bt_close);
		TextView msonginfo_tv_title = (TextView) window
				.findViewById(R.id.songinfo_tv_title);

		msonginfo_tv_title.setText(getResources()
				.getString(R.string.song_name)
				+ ":"
				+ music.getTitle());

		TextView msonginfo_tv_artist = (TextView) window
				.findViewById(R.id.songinfo_tv_artist);

		msonginfo_tv_artist.setText(getResources().getString(
				R.string.singer_name)
				+ ":" + music.getArtist());

		TextView msonginfo_tv_size = (TextView) window
				.findViewById(R.id.songinfo_tv_size);
		DecimalFormat df = new DecimalFormat("0.00");
		if (music.getSize() != null) {
			// The size string is taken as bytes and shown in megabytes with two decimals, e.g.
			// "5242880" / 1048576 gives "5.00M".
			Double size = Double.parseDouble(music.getSize()) / (1024 * 1024);
			msonginfo_tv_size.setText(getResources().getString(
					R.string.file_size)
					+ ":" + df.format(size) + "M");
		} else {
			msonginfo_tv_size.setText(getResources().getString(
					R.string.file_size)
					+ ":" + getResources().getString(R.string.unknow));
		}

		TextView msonginfo_tv_format = (TextView) window
				.findViewById(R.id.songinfo_tv_format);

		msonginfo_tv_format.setText(getResources().getString(
				R.string.file_mode)
				+ "："
				+ "MP3");

		TextView msonginfo_tv_duration = (TextView) window
				.findViewById(R.id.songinfo_tv_duration);

		// Durations below 1000 are shown as unknown; larger ones are cast to int and formatted by
		// Tool.toTime.
		if (music.getDuration() < 1000) {
			msonginfo_tv_duration.setText(getResources().getString(
					R.string.duration)
					+ "："
					+ getResources().getString(R.string.unknow));
		} else {
			msonginfo_tv_duration.setText(getResources().getString(
					R.string.duration)
					+ "："
					+ Tool.toTime((int) music.getDuration()));
		}
		btclose.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				dlg.cancel();

			}
		});

	}

	/**
	 * Online songs are refused. For local ones, nothing happens, not even a toast, when the song
	 * has no path or the file no longer exists.
	 */
	private void deleteMusic() {
		if (Player.isOnlineMusic) {
			Toast.makeText(
					this,
					getResources()
							.getString(R.string.cannot_delte_online_music),
					Toast.LENGTH_SHORT).show();

		} else {
			Music delete = mPlayer.getMusic();
			String path = mPlayer.getMusic().getPath();
			if (path != null) {

				File file = new File(path);
				if (file.exists()) {
					file.delete();
					ListData.delete(this, delete.getPath());
					// Read after the file is removed from ListData but before any list is
					// reloaded, so it is still the deleted song's index.
					int position = mPlayer.getListPosition();
					List<Music> list;
					// The list that is playing, whichever screen opened this one: the local list is
					// reloaded, or the song is dropped from the search results. Playback restarts
					// only in state 2, at the same index, which now holds the song that followed the
					// deleted one; past the end of the shortened list it wraps to the first song.
					// Other types delete the file without reloading a list.
					if (mPlayer.getMUSICTYPE() == MUSIC_TYPE.LOCAL) {
						mPlayer.setMUSICTYPE(MUSIC_TYPE.LOCAL);
						list = ListData.getLocalList(this);
						if (mPlayer.getPlaying() == 2) {
							mPlayer.stop();
							// For example, deleting index 4 of five songs leaves four, and 4 % 4 =
							// 0 restarts at the first song; an empty list passes index 0.
							mPlayersService.play(list, list.isEmpty() ? 0 : position % list.size(), MUSIC_TYPE.LOCAL);
						}
					} else if (mPlayer.getMUSICTYPE() == MUSIC_TYPE.SEARCH) {
						AppContext.searchlist.remove(delete);
						// 在歌曲搜索结果列表中
						mPlayer.setMUSICTYPE(MUSIC_TYPE.SEARCH);
						list = AppContext.searchlist;
						if (mPlayer.getPlaying() == 2) {
							mPlayer.stop();
							mPlayersService.play(list, list.isEmpty() ? 0 : position % list.size(), MUSIC_TYPE.SEARCH);
						}
					}

					// No list screen may have been opened yet.
					if (MainMusicList.getInstance() != null) {
						MainMusicList.getInstance().myMusicAdp.refresh();
					}
					Toast.makeText(this,
							getResources().getString(R.string.delete_suc),
							Toast.LENGTH_SHORT).show();

				}
			}
		}
	}

	/** 速度追踪器 **/
	private VelocityTracker mVelocityTracker;
	/** 手指滑动速度阈值 **/
	public static final int SNAP_VELOCITY = 200;
	/** 屏幕高度 **/
	private int screenHeight;
	/** 屏幕宽度 **/
	private int screenWidth;
	/** 歌词区域布局的参数，可通过此参数来更改其topMargin的值 **/
	private FrameLayout.LayoutParams contentParams;
	/** 歌词区域view **/
	private View lyricView;

	/**
	 * 获取当前触摸事件的速度。
	 * 
	 * @return 滑动速度，以每秒钟移动了多少像素值为单位。
	 */
	private int getScrollVelocity() {
		// computeCurrentVelocity(1000) makes the result pixels per second; only the vertical part
		// is returned, positive when the finger moves down.
		mVelocityTracker.computeCurrentVelocity(1000);
		int velocity = (int) mVelocityTracker.getYVelocity();
		return velocity;
	}

	/**
	 * 
	 * 创建VelocityTracker对象，并将触摸lrcView界面的滑动事件加入到VelocityTracker当中。
	 * 
	 * @param event
	 */
	private void createVelocityTracker(MotionEvent event) {
		// Obtained lazily on the first event of a gesture and fed every following event until
		// recycleVelocityTracker releases it.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
	}

	/**
	 * 回收VelocityTracker对象。
	 */
	private void recycleVelocityTracker() {

		// Nulling the field after recycle makes the next createVelocityTracker obtain a fresh
		// tracker for the next gesture.
		mVelocityTracker.recycle();
		mVelocityTracker = null;
	}

	/** 按下时的y坐标 **/
	float yDown = 0;
	/** 移动时的y坐标 **/
	float yMove = 0;
	/** 松开是的y坐标 **/
	float yUp = 0;

	/**
	 * 在第二屏上纵向拖动时，按手指移动的距离更改歌词区域的topMargin值。
	 */
	class LrcTouchlisener implements OnTouchListener {
		/**
		 * Only on screen index 1 are events consumed, so TabLayout never sees them there; on other
		 * screens returning false leaves TabLayout to handle the touch.
		 */
		public boolean onTouch(View v, MotionEvent event) {
			if (mScrollLayout.getCurScreen() == 1) {
				createVelocityTracker(event);
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					yDown = event.getRawY();
					break;

				case MotionEvent.ACTION_MOVE:
					yMove = event.getRawY();
					// The top margin follows the finger's offset from the down point. For example,
					// a down at y=900 and a move to y=600 give a margin of screenHeight - 300, which
					// lifts the area by 300 px.
					int distanceY = (int) (yMove - yDown);
					contentParams.topMargin = screenHeight + distanceY;
					lyricView.setLayoutParams(contentParams);
					break;
				case MotionEvent.ACTION_UP:
					yUp = event.getRawY();
					// Releasing the finger frees the tracker; the lyric area keeps the top margin
					// set by the last move.
					recycleVelocityTracker();
					break;
				}

				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * 歌词不存在且开启了自动搜索时，去下载歌词
	 * 
	 * @param music
	 * @param lrcRow
	 */
	private void autoSearchLrc(Music music, List<LrcRow> lrcRow) {
		// Only a null result counts as missing lyrics; an empty list starts no search.
		if (lrcRow == null) {
			boolean auto = PreferenceHelper.readBoolean(this, "setting",
					"autosearch", false);
			if (auto) {
				// This runs only when no lyrics were resolved and the "autosearch" setting, off by
				// default, is enabled. Until the lyric service is bound, the song is looked up
				// first, and its broadcast later triggers the lyric download.
				if (mDownService != null && music.getLrcId() != null && music.getLrcId().length() > 2) {
					mDownService.downLrc(music);
				} else {
					Intent downIntent = new Intent(this, DownMusicInfo.class);
					downIntent.putExtra("music", music);
					startService(downIntent);
				}
			}
		}
	}

	/**
	 * Assumes the player already holds a song, since getMusic() is dereferenced directly; the
	 * resolved rows, possibly null, go to the view after the auto-search check.
	 */
	private void initLrcView() {
		lrcView = (LrcView) findViewById(R.id.lyric_pager_lrcView);
		lrcView.setOnClickListener(this);

		List<LrcRow> lrcRow = lyricHelper.resolve(mPlayer.getMusic());

		// 歌词不存在时自动搜索歌词
		autoSearchLrc(mPlayer.getMusic(), lrcRow);

		lrcView.setLrc(lrcRow);
		text_song_name = (TextView) findViewById(R.id.lrc_text_song_name);
		text_song_name.setText(mPlayer.getMusic().getTitle());
	}

	private void initLrcMainView() {
		mLayoutMain = (FrameLayout) findViewById(R.id.lrc_layout);
		musicImg = (ImageView) findViewById(R.id.lrc_image);
	}

	class MusicConnection implements ServiceConnection {

		public void onServiceDisconnected(ComponentName name) {
			mPlayersService = null;

		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast needs PlayerService's binder to be its LocalPlayer class, which holds when
			// the service runs in this process.
			mPlayersService = ((PlayerService.LocalPlayer) service)
					.getService();
		}

	}

	private TextView text_song_name = null;

	/**
	 * Registers two receivers for four actions; onPause unregisters both, so broadcasts are only
	 * handled while the screen is resumed.
	 */
	private void registerReceiver() {

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.android.changting.music.music_change");
		filter.addAction("com.android.changting.music.error");
		registerReceiver(changeReceiver, filter);

		IntentFilter lyricfilter = new IntentFilter();
		lyricfilter.addAction("com.android.changting.music.download.xml");
		lyricfilter.addAction("com.android.changting.music.download.lyric");
		registerReceiver(receiver, lyricfilter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver();
		// Track changes sent while paused were missed, so the title, button and lyrics are
		// refreshed on return unless the player is in state 0.
		if (Player.getPlayer().getPlaying() != 0) {
			refreshLrcView();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(changeReceiver);
		unregisterReceiver(receiver);
	}

	public class LyicMusicChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if ("com.android.changting.music.music_change".equals(intent.getAction())) {

				Log.d("LyicActivity", "Player.getPlayer().getPlaying() = "
						+ Player.getPlayer().getPlaying());
				// A nonzero state refreshes title, button and lyrics; in state 0 only the play
				// button is reset, and only when the player's mode is 0.
				if (Player.getPlayer().getPlaying() != 0) {
					refreshLrcView();
				} else {
					if (mPlayer.getMode() == 0)
						mImgPlay.setImageResource(ImageUtils.getBtnPlayBg());
				}
				
				
				// Resolved again only to decide on auto-search; when the state is nonzero
				// refreshLrcView has already put these lyrics on the view.
				List<LrcRow> 	lrcRow = lyricHelper.resolve(mPlayer.getMusic());
				// 歌词不存在时自动搜索歌词
				autoSearchLrc(mPlayer.getMusic(), lrcRow);

				
				
			} else if ("com.android.changting.music.error".endsWith(intent.getAction())

			) {
				// The error broadcast carries its message in the "error" extra, shown here as a
				// short toast.
				Toast.makeText(LyicActivity.this,
						intent.getStringExtra("error"), Toast.LENGTH_SHORT)
						.show();
			}
		}

	}

	/**
	 * Updates the title, play button and lyrics from the player's current song; called from
	 * onResume and from the track-change broadcast.
	 */
	public void refreshLrcView() {

		text_song_name.setText(mPlayer.getMusic().getTitle());

		mImgPlay.setImageResource(ImageUtils.getBtnPlayBg());

		lrcView.setLrc(lyricHelper.resolve(mPlayer.getMusic()));

	}

	class SeekThread implements Runnable {

		public void run() {
			if (mSeekHandle != null) {
				Message msg = Message.obtain();
				// arg1 carries the duration and arg2 the position, read now but applied 250 ms
				// later by SeekHandle.
				msg.arg1 = mPlayer.getDuration();
				msg.arg2 = mPlayer.getCurrentPosition();
				mSeekHandle.sendMessageDelayed(msg, 250);
			}
		}
	}

	@SuppressLint("HandlerLeak")
	class SeekHandle extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The duration becomes the bar's max and the position its progress, e.g. 30000 of
			// 200000 puts the thumb at 15%; right after a seek this step is skipped once and the
			// flag cleared.
			if (!afterTracking) {
				mSeekBarMusic.setMax(msg.arg1);
				mSeekBarMusic.setProgress(msg.arg2);
			} else {
				afterTracking = false;
			}
			// 更新歌曲进度
			lrcView.seekLrcToTime(msg.arg2);
			mTextProg.setText(StringUtils.timeFormat(msg.arg2));
			mTextTotal.setText(StringUtils.timeFormat(msg.arg1));
			if (mSeekHandle != null) {
				// Reposting SeekThread keeps the loop alive; once onDestroy nulls mSeekHandle the
				// chain stops here.
				mSeekHandle.postDelayed(mSeekThread, 250);
			}
		}
	}

	private void downloadMusic() {
		// Baidu online songs need their details fetched first and finish in handler's download
		// case; CMCC online and local songs only get a toast.
		if (Player.currentType == MUSIC_TYPE.BAIDUONLINE) {

			pdwaitting.setMessage(getResources().getString(
					R.string.downloading_music));
			pdwaitting.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pdwaitting.show();
			new Thread(new DownLoadMusicInfo(MSG_MODE_DOWNLOAD_ON_LINE)).start();

		} else if (Player.currentType == MUSIC_TYPE.CMCCONLINE) {
			Toast.makeText(
					this,
					getResources().getString(
							R.string.cannot_download_color_ring),
					Toast.LENGTH_SHORT).show();
		} else
			Toast.makeText(
					this,
					getResources().getString(R.string.local_music_not_need_down),
					Toast.LENGTH_SHORT).show();

	}

	public class DownLoadMusicInfo implements Runnable {
		private int _mode = 0;

		public DownLoadMusicInfo(int mode) {
			_mode = mode;
		}

		@Override
		public void run() {
			// Runs on a background thread; it copies artist and title from Player.onlinemusic and
			// clears size so a stale value from an earlier request cannot count as success.
			musicInfo.setArtist(Player.onlinemusic.getArtist());
			musicInfo.setTitle(Player.onlinemusic.getTitle());
			musicInfo.setSize(null);
			// This activity is the callback, and _mode comes back through DownFinishMusicInfoDo to
			// choose the handler case.
			MusicUtil.downUrlInfo(musicInfo, LyicActivity.this, _mode);
		}
	}

	private void downloadMusic(Music music) {

		// A null size means the detail lookup failed and ends in the connection-failed toast.
		if (music.getSize() != null) {
			music.setCollect(3);
			if (AppContext.isDownloadingOrDownloadded(music))
				Toast.makeText(this, R.string.download_repeat,
						Toast.LENGTH_SHORT).show();
			else {
				// Needs more than four units of free space per queued task including this one,
				// e.g. two already queued require more than 12.
				if (AppContext.getAvailaleSize() > (AppContext
						.getDownloadQueue().size() + 1) * 4) {

					AppContext.addDownLoadTask(music);
					Intent downloadintent = new Intent(this,
							DownLoadMusicService.class);
					startService(downloadintent);
					Toast.makeText(this, R.string.downloading_music_background,
							Toast.LENGTH_SHORT).show();
				} else
					Toast.makeText(this, R.string.no_enough_space,
							Toast.LENGTH_SHORT).show();
			}

		} else
			Toast.makeText(this, R.string.conect_failed, Toast.LENGTH_SHORT)
					.show();

	}

	class LrcServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			// Until this runs, mDownService is null; autoSearchLrc checks for that,
			// DownloadReceiver and the lyric-view tap do not.
			mDownService = ((DownMusicLrc.DownLrcHolder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Toast.makeText(
					LyicActivity.this,
					getResources().getString(R.string.download_lrc_failed),
					Toast.LENGTH_SHORT).show();
		}
	}

	class DownloadReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// A download.xml broadcast carries a Music extra and starts its lyric download on the
			// bound service; any other action here, i.e. download.lyric, re-resolves lyrics for
			// the player's current song.
			if ("com.android.changting.music.download.xml".equals(intent.getAction())) {
				Music music = (Music) intent.getSerializableExtra("music");
				mDownService.downLrc(music);
			} else {
				List<LrcRow> rows = new LyricHelper().resolve(mPlayer
						.getMusic());
				// A null result means the downloaded lyrics still could not be resolved, so the
				// view keeps what it had and a long toast is shown.
				if (rows == null) {
					Toast.makeText(
							LyicActivity.this,
							LyicActivity.this.getResources().getString(
									R.string.not_find_lry), Toast.LENGTH_LONG)
							.show();
				} else
					lrcView.setLrc(rows);
			}

		}

	}
}
