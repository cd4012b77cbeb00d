/*
 * Runs the app's home screen: category tiles and a search box open list, online-search, settings
 * and download screens, while a bottom bar shows and controls the current track. Playback commands
 * go to PlayerService once the bind started in onCreate connects. The bar is redrawn from the
 * Player singleton on every resume and on each music-change broadcast. A Handler and Runnable that
 * reschedule each other poll the player's duration and position to drive the seek bar until the
 * handler field is nulled. At startup it may start the background download service and run an
 * update check on a worker thread, which hands its result back to the main thread through a second
 * Handler.
 */
package com.android.changting;

import android.annotation.SuppressLint;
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
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.changting.music.bean.Music;
import com.android.changting.music.service.DownLoadMusicService;
import com.android.changting.music.service.PlayerService;
import com.android.changting.music.utils.AESCrypto;
import com.android.changting.music.utils.ListData;
import com.android.changting.music.utils.Player;
import com.android.changting.music.utils.PreferenceHelper;
import com.android.changting.music.utils.Tool;
import com.android.changting.music.utils.UpdateManager;
import com.android.changting.ui.DownloadManagerActivity;
import com.android.changting.ui.HttpConnectHelper;
import com.android.changting.ui.LyicActivity;
import com.android.changting.ui.MainMusicList;
import com.android.changting.ui.OnLineMusicActivity;
import com.android.changting.ui.SettingActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends Activity implements TextView.OnEditorActionListener,View.OnClickListener,View.OnTouchListener{

	private ImageButton btn_setting = null;
	private ImageButton btn_download = null;

	private EditText edit_search = null;
	private ImageButton btn_search = null;

	private ImageView btn_local = null;
	private ImageView btn_ring_tone = null;
	private ImageView btn_bell = null;

	private ImageView btn_hot = null;
	private ImageView btn_ranking = null;
	private ImageView btn_classic = null;
	private ImageView btn_singer = null;
	private ImageView btn_japanandkorea = null;
	private ImageView btn_europeandamrican = null;

	private TextView tv_ring_tone_name = null;
	
	private ImageButton mBtnPlay;
	private ImageButton mBtnNext;
	private ImageButton mBtnPrevious;
	private TextView mTvTitle;
	private TextView mTvArtist;
	private ImageView mImg;
	private TextView mTvTime;
	/**
	 * Set and cleared by the Connection callbacks, so it is null until the bind completes and
	 * again after a disconnect; every use below checks it first.
	 */
	public PlayerService mPlayersService;
	private Connection conn = new Connection();
	/**
	 * Registered in onResume and unregistered in onPause, so it only hears broadcasts while this
	 * screen is in the foreground.
	 */
	private ActivityMusicChangeReceiver changeReceiver = new ActivityMusicChangeReceiver();
	
	private SeekBar bottom_seekbar_music = null;
	/**
	 * This Runnable and mSeekHandle form the seek-bar polling loop; setting mSeekHandle to null is
	 * what stops it.
	 */
	private SeekThread mSeekThread = new SeekThread();
	private SeekHandle mSeekHandle = new SeekHandle();
	
	/**
	 * Set when the user lets go of the seek bar, so the next polling tick skips one redraw instead
	 * of moving the thumb back to a position captured before the seek.
	 */
	private static boolean afterTracking = false;
	/**
	 * Message code the update thread sends to UpdateHandler when the server reports an update.
	 */
	private static final int TJ_UPDATE_TIPS = 2;
	/**
	 * Most recently created activity, assigned in onCreate and returned by getInstance.
	 */
	private static MainActivity instance = null;
    /**
     * Time in milliseconds of the back press that opened the exit window; starting at 0 makes the
     * first press always show the hint.
     */
    private long myexittime = 0;
    private UpdateHandler updatehandler = new UpdateHandler();
    /**
     * Filled by checkUpdateThread on a worker thread and read by UpdateManager on the main thread;
     * the handler message is sent only after all four keys are stored.
     */
    HashMap<String, String> mHashMap = new HashMap<String, String>();
    
    
    public class ActivityMusicChangeReceiver extends BroadcastReceiver{  
        @Override  
        public void onReceive(Context context, Intent intent) {  
            // A change notice is ignored while the player is in state 0, so the bar keeps what it
            // last showed.
            if("com.android.changting.music.music_change".equals(intent.getAction())){
            	if(Player.getPlayer().getPlaying() != 0){
                    refreshBottomBar();
            	}
            }else if("com.android.changting.music.error".endsWith(intent.getAction())){
            	// The toast text comes from the intent's "error" string extra.
            	Toast.makeText(MainActivity.this, intent.getStringExtra("error"), Toast.LENGTH_LONG).show();
            }
        }  
    }  
	/**
	 * Runs on the main thread and draws one polling tick: msg.arg1 is the duration and becomes the
	 * bar's max, msg.arg2 is the position and becomes its progress. It then reposts the Runnable
	 * 400 ms later, and the Runnable adds its own 400 ms delay, so a full cycle takes about 800
	 * ms.
	 */
	@SuppressLint("HandlerLeak")
	class SeekHandle extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (!afterTracking) {
				bottom_seekbar_music.setMax(msg.arg1);
				bottom_seekbar_music.setProgress(msg.arg2);
				mTvTime.setText(Tool.toTime(msg.arg2) + "/"
						+ Tool.toTime(msg.arg1));
			} else {
				// Only one tick is skipped after a drag; the flag is cleared here and the next
				// tick draws normally.
				afterTracking = false;
			}
			// This null check ends the loop once onDestroy or exitApp clears the field.
			if (mSeekHandle != null) {
				mSeekHandle.postDelayed(mSeekThread, 400);
			}
		}
	}	
	/**
	 * Reads duration and position when it runs but delivers them 400 ms later, so the drawn values
	 * can be up to 400 ms old.
	 */
	class SeekThread implements Runnable {
		@Override
		public void run() {
			if (mSeekHandle != null) {
				Message msg = Message.obtain();
				msg.arg1 = Player.getPlayer().getDuration();
				msg.arg2 = Player.getPlayer().getCurrentPosition();
				mSeekHandle.sendMessageDelayed(msg, 400);
			}
		}
	}
	/**
	 * Turns the asynchronous bind result into the mPlayersService field.
	 */
	class Connection implements ServiceConnection {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Toast.makeText(MainActivity.this, R.string.start_server_failed, Toast.LENGTH_LONG).show();
			mPlayersService = null;
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast expects the service's in-process LocalPlayer binder.
			mPlayersService = ((PlayerService.LocalPlayer) service).getService();
		}
	}	
	
	/**
	 * Looks up the bottom bar views, sets placeholder title, artist and time texts, and routes the
	 * bar and its three buttons to onClick. SeekHandle writes to mTvTime and the seek bar, so
	 * these fields must be set before the first polling tick is handled.
	 */
	private void initBottonBar() {                       
		findViewById(R.id.bottom_bar).setOnClickListener(this);
		mImg = (ImageView) findViewById(R.id.bottom_img_image);
		mImg.setImageResource(R.drawable.img_playing);  
		
		mTvTitle = (TextView) findViewById(R.id.bottom_tv_title);
		mTvArtist = (TextView) findViewById(R.id.bottom_tv_artist);
		mTvTime = (TextView) findViewById(R.id.bottom_tv_time);
		
		mTvTitle.setText("畅听音乐");
		mTvArtist.setText("未知");
		mTvTime.setText("00:00 / 00:00");
		
		mBtnNext = (ImageButton) findViewById(R.id.bottom_btn_next);
		mBtnPrevious = (ImageButton) findViewById(R.id.bottom_btn_previous);
		mBtnPlay = (ImageButton) findViewById(R.id.bottom_btn_play);
		bottom_seekbar_music = (SeekBar) findViewById(R.id.bottom_seekbar_music);

		mBtnNext.setOnClickListener(this);
		mBtnPrevious.setOnClickListener(this);
		mBtnPlay.setOnClickListener(this);
		
	}
		                              
	/**
	 * Re-runs initBottonBar if any of the checked views is still null, so callers need not rely on
	 * onCreate having finished.
	 */
	private void refreshBottomBar() {                               
		Player player = Player.getPlayer();                                                        
		
		if(    mImg==null 
			|| mBtnPlay==null 
			|| mTvTitle==null
			|| mTvArtist == null){
			initBottonBar();
		}
		
		// playing state: 0 stopped, 1 prepared/paused, 2 playing
		switch (player.getPlaying()) {                             
		case 0:  
			mImg.setImageResource(R.drawable.img_playing); 
			mBtnPlay.setImageResource(R.drawable.selector_btn_play);                                                                                    		
			// With nothing playing, the bar previews a local track chosen by a stored index. For
			// example, index 3 with a five-song local list shows the fifth song, while a null list
			// or a list of three falls back to the placeholders.
			int index = PreferenceHelper.readInt(this, "setting", "lastlocalmusicindex");
			List<Music> list = ListData.getLocalList(this);
			Music music = null;
			if(list!=null && list.size() > index){
				music = list.get(index);
			}
			if(music != null){
				mTvTitle.setText(music.getTitle());                
				mTvArtist.setText(music.getArtist());
				// Elapsed time is shown as zero, and the track duration is narrowed to int for
				// Tool.toTime.
				mTvTime.setText(Tool.toTime(0) + "/" + Tool.toTime((int) music.getDuration()));  
			}else{
				mTvTitle.setText("畅听音乐"); 
				mTvArtist.setText("未知"); 
			}
			break;                                                 
		                                                                         
		case 1:
			mImg.setImageResource(R.drawable.img_playing);     
			mBtnPlay.setImageResource(R.drawable.selector_btn_play);                                 
			// States 1 and 2 read title and artist from player.getMusic(), so they expect a
			// current Music; the two states differ only in the play or pause icon.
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
	
	/**
	 * Starts the polling loop and sends user drags to Player.seekTo. The progress uses the same
	 * scale as the duration that SeekHandle sets as the max.
	 */
	private void initSeekBar() {
		mSeekHandle.post(mSeekThread);
		bottom_seekbar_music = (SeekBar) findViewById(R.id.bottom_seekbar_music);
		bottom_seekbar_music
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						afterTracking = true;
						if (Player.getPlayer() != null) {
							Player.getPlayer().seekTo(seekBar.getProgress());
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						afterTracking = false;
						if (Player.getPlayer() != null) {
							Player.getPlayer().seekTo(seekBar.getProgress());
						}
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
					}
				});
	}
	
	/**
	 * Returns null until the first onCreate has run.
	 */
	public static MainActivity getInstance(){
		return instance;
	}
	
    @Override           
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// requestWindowFeature must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		
		Intent intent = new Intent(this, PlayerService.class);
		// Binding is asynchronous; BIND_AUTO_CREATE creates the service if needed, and
		// mPlayersService stays null until onServiceConnected runs.
		bindService(intent, conn, Context.BIND_AUTO_CREATE);

		setContentView(R.layout.activity_main); 
		
		instance = this;

		// Runs before the views are set up, so its toasts can appear while the layout is still
		// being initialised.
		downloadMusic();

		checkUpdate();
		
		initViewPager();
		initBottonBar();
		initSeekBar();
    }
    
	/**
	 * Shows a dialog from a custom layout that cannot be dismissed by back or outside touches.
	 * Exit ends the whole app; agree stores the acceptance flag in the "first" preferences.
	 */
	private void showConfirmAcceptConnectNetwork() {
		AlertDialog dlg = new AlertDialog.Builder(this).create();  
        dlg.show();  	
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);
        Window window = dlg.getWindow(); 
        window.setContentView(R.layout.accept_network_alert_dialog);  
        Button exit = (Button) window.findViewById(R.id.bt_exit);
        Button agree = (Button) window.findViewById(R.id.bt_agree);
        exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				exitApp();
			}
		});
        agree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				setAcceptConnetNetwork();
			}
		});
	}
		
	/**
	 * Must stay paired with the unregisterReceiver call in onPause; unregistering a receiver that
	 * is not registered throws.
	 */
	private void registerReceiver() {                            
		IntentFilter filter = new IntentFilter();                  
		filter.addAction("com.android.changting.music.music_change");
		filter.addAction("com.android.changting.music.error");
		registerReceiver(changeReceiver, filter);                  
}
	/**
	 * Starts DownLoadMusicService only when a non-empty queue exists and the available size is
	 * more than four times the queue length. For example, 3 queued items need more than 12 in the
	 * unit getAvailaleSize returns; a null or empty queue does nothing.
	 */
	private void downloadMusic() {
		if(AppContext.getDownloadQueue()!= null && AppContext.getDownloadQueue().size()>0){
			if(AppContext.getAvailaleSize() > ((AppContext.getDownloadQueue().size()*4))){
				Intent downloadintent = new Intent(this,DownLoadMusicService.class);
				startService(downloadintent);
				Toast.makeText(this, R.string.downloading_music_background, Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(this,R.string.no_enough_space , Toast.LENGTH_SHORT).show();				
			}
		}
	}
	/**
	 * Checks at most once per day-of-year in the GMT+8 time zone, and the -1 default forces a
	 * check on the first run. The day is stored when the thread starts, not on success, so a
	 * failed request is not retried until the day changes. Without network nothing is stored, so
	 * the next launch tries again. For example, a stored 41 and a current 42 start a check and
	 * store 42.
	 */
	private void checkUpdate() {
		int lastupdateday = PreferenceHelper.readInt(this, "setting", "lastcheckupdateday", -1);
		Time time = new Time("GMT+8");
		time.setToNow();
		int checked = time.yearDay;
		if(Tool.isCheckNet(this) && checked != lastupdateday){
			new Thread(new checkUpdateThread(this)).start();
			PreferenceHelper.write(this, "setting", "lastcheckupdateday", checked);
		}
	}	
	/**
	 * Stops the polling loop by nulling the handler, unbinds, and calls the service's onDestroy
	 * directly.
	 */
	@Override           
	protected void onDestroy() {                          
		super.onDestroy();                                 
		unbindService(conn);                                
		mSeekHandle = null;
		if (mPlayersService != null) {                     
			mPlayersService.onDestroy();                 
			mPlayersService = null;                        
		}	                                              
	} 
	
	@Override
	protected void onResume(){
		registerReceiver();
		refreshBottomBar();                                           
		super.onResume();               
	    MobclickAgent.onResume(this); 
	}
	private void setAcceptConnetNetwork() {
		PreferenceHelper.write(this, "first", "acceptconnectnetwork", true);
	}
	@Override
	protected void onPause(){
		super.onPause();     
		unregisterReceiver(changeReceiver);                   
		 MobclickAgent.onPause(this);
	}
	
	
	/**
	 * Wires the header buttons, the search box and nine tiles. Each tile gets a click listener for
	 * navigation and a touch listener for the press effect; the ring-tone tile starts with the
	 * rock label and image.
	 */
	private void initViewPager() {
		tv_ring_tone_name = (TextView)findViewById(R.id.tv_ring_tone_name);
		btn_setting = (ImageButton) findViewById(R.id.btn_setting);
		btn_download = (ImageButton) findViewById(R.id.btn_download);
		btn_setting.setOnClickListener(this);
		btn_download.setOnClickListener(this);
		
		btn_search = (ImageButton) findViewById(R.id.btn_search);
		edit_search = (EditText) findViewById(R.id.edit_search);
		edit_search.setOnEditorActionListener(this);
		btn_search.setOnClickListener(this);
		
		btn_local = (ImageView) findViewById(R.id.tk_local_menu);
		btn_ring_tone = (ImageView) findViewById(R.id.tk_ring_tone_menu);
		btn_bell = (ImageView) findViewById(R.id.tk_bell_menu);
		
		tv_ring_tone_name.setText(R.string.rock);
		btn_ring_tone.setImageResource(R.drawable.rock);
		
		btn_local.setOnClickListener(this);
		btn_local.setOnTouchListener(this);
		btn_ring_tone.setOnClickListener(this);
		btn_ring_tone.setOnTouchListener(this);
		btn_bell.setOnClickListener(this);
		btn_bell.setOnTouchListener(this);

		btn_hot = (ImageView) findViewById(R.id.tk_hot_menu);
		btn_ranking = (ImageView) findViewById(R.id.tk_ranking_menu);
		btn_classic = (ImageView) findViewById(R.id.tk_classic_menu);
		btn_hot.setOnClickListener(this);
		btn_hot.setOnTouchListener(this);
		btn_ranking.setOnClickListener(this);
		btn_ranking.setOnTouchListener(this);
		btn_classic.setOnClickListener(this);
		btn_classic.setOnTouchListener(this);
		
		btn_singer = (ImageView) findViewById(R.id.tk_singer_menu);
		btn_japanandkorea = (ImageView) findViewById(R.id.tk_japanandkorea_menu);
		btn_europeandamrican = (ImageView) findViewById(R.id.tk_europeandamrican_menu);
		btn_singer.setOnClickListener(this);
		btn_singer.setOnTouchListener(this);
		btn_japanandkorea.setOnClickListener(this);
		btn_japanandkorea.setOnTouchListener(this);
		btn_europeandamrican.setOnClickListener(this);
		btn_europeandamrican.setOnTouchListener(this);
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		// The keyboard is hidden only for IME_ACTION_DONE, but the search runs for every editor
		// action.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			InputMethodManager imm = (InputMethodManager) view.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		doSearch();
		// Returning false leaves the editor's default action handling in place.
		return false;
	}
	
	@Override
	public void onClick(View view) {       
		// player is read only by the play-button case. intent is prepared up front for the tile
		// cases, and the other cases ignore it.
		Player player = Player.getPlayer(); 
		Intent intent = new Intent();
		intent.setClass(this, MainMusicList.class);
		switch(view.getId()){
			case R.id.btn_setting:
				Intent intetsetting = new Intent(this,SettingActivity.class);
				startActivity(intetsetting);
				break;
			case R.id.btn_download:
				Intent intentdownload = new Intent(this,DownloadManagerActivity.class);
				startActivity(intentdownload);
				break;
			case R.id.btn_search:
				doSearch();
				break;
			
			case R.id.tk_local_menu:
				// Each tile opens MainMusicList with a category_id string and a title; "0" goes
				// with the local-music title, and the other tiles pair fixed ids with their
				// labels.
				intent.putExtra("category_id", "0");
				intent.putExtra("title", getString(R.string.local_music));
				startActivity(intent);
				break;
			case R.id.tk_ring_tone_menu:
				intent.putExtra("category_id", "510");
				intent.putExtra("title", getString(R.string.rock));
				startActivity(intent);
				break;
			case R.id.tk_bell_menu:
				intent.putExtra("category_id", "500");
				intent.putExtra("title", getString(R.string.movie));
				startActivity(intent);
				break;
				
			case R.id.tk_hot_menu:
				intent.putExtra("category_id", "402");
				intent.putExtra("title", getString(R.string.hot));
				startActivity(intent);
				break;
			case R.id.tk_ranking_menu:
				intent.putExtra("category_id", "403");
				intent.putExtra("title", getString(R.string.ranking));
				startActivity(intent);
				break;
			case R.id.tk_classic_menu:
				intent.putExtra("category_id", "502");
				intent.putExtra("title", getString(R.string.classic));
				startActivity(intent);
				break;
				
			case R.id.tk_singer_menu:
				intent.putExtra("category_id", "503");
				intent.putExtra("title", getString(R.string.singer));
				startActivity(intent);
				break;
			case R.id.tk_japanandkorea_menu:
				intent.putExtra("category_id", "513");
				intent.putExtra("title", getString(R.string.japanandkorea));
				startActivity(intent);
				break;
			case R.id.tk_europeandamrican_menu:
				intent.putExtra("category_id", "512");
				intent.putExtra("title", getString(R.string.europeandamrican));
				startActivity(intent);
				break;
			
			case R.id.bottom_bar:
				gotoLyicActivity();
				break;		                                               
			// mPlayersService is set only after the binding connects, and it is cleared on
			// disconnect; until then these buttons do nothing.
			case R.id.bottom_btn_previous:                                                         
				if (mPlayersService == null) break;
				mPlayersService.previous();            			                                                 
				break;                                                 
			                                                                              
			case R.id.bottom_btn_next:                                                           
				if (mPlayersService == null) break;
			    mPlayersService.next();   			                                               
				break;                                                 
			                                                                              
			case R.id.bottom_btn_play:                                                       
				if (mPlayersService == null) break;
				// Toggles by state: 2 pauses, 1 resumes with replay, and anything else starts
				// play.
				if (player.getPlaying() == 2) {                    
					  mPlayersService.pause(); 		                                         
				}else if(player.getPlaying() == 1){
				      mPlayersService.replay(); 					                                       
				}else {                                                                      
					  mPlayersService.play();		                                             
				} 
				
				break;
		    default:
		     break;			
		}                                                   
	}

	/**
	 * Opens the lyric screen sliding in from the bottom while this screen stays in place.
	 */
	private void gotoLyicActivity(){
		Intent intent = new Intent();
		intent.setClass(this, LyicActivity.class);
		startActivity(intent); 
		overridePendingTransition(R.anim.in_from_bottom,R.anim.stay);
	}
	
	/**
	 * Searches local titles first and falls back to an online search when none match. For example,
	 * "love" with a local song "Endless love" opens MainMusicList with id "-1" over
	 * AppContext.searchlist. toString never returns null, so only the empty check matters, and a
	 * key of only spaces counts as non-empty.
	 */
	private void doSearch() {
		String search = edit_search.getText().toString();

		if (search == null || search.length() == 0) {
			Toast.makeText(this,R.string.no_key_word , Toast.LENGTH_LONG).show();
		} else {
			searchlist(search);
			if (AppContext.searchlist.size() > 0) {// 有该关键词搜索结果
				Intent intent = new Intent();
				intent.setClass(this, MainMusicList.class);
				intent.putExtra("category_id", "-1");
				intent.putExtra("title", search + getString(R.string.music_list));
				startActivity(intent);
			} else {
				startOnLineMusicSearch(search);
			}

		}
	}

	/**
	 * Replaces AppContext.searchlist with the local songs whose title contains the key;
	 * String.contains makes this a case-sensitive substring match.
	 */
	private void searchlist(String search) {
		AppContext.searchlist.clear();
		List<Music> locallist = ListData.getLocalList(this);
		for (Music music : locallist) {
			if (music.getTitle().contains(search)) {
				AppContext.searchlist.add(music);
			}
		}
	}

	/**
	 * Splits the key at its first space into song and singer, URL-encodes each as UTF-8, and joins
	 * them with "+" in the search URL. For example, "hello big world" gives song "hello" and
	 * singer "big world", which encodes to "big+world". A leading space gives an empty song. If
	 * encoding fails, the raw text is used.
	 */
	private void startOnLineMusicSearch(String key) {
		String song;
		String singer = null;
		String url;

		if (!key.contains(" ")) {
			song = key;
		} else {
			int index = key.indexOf(" ");
			song = key.substring(0, index);
			// The substring starts at the space itself, and trim removes it along with any
			// surrounding spaces.
			singer = key.substring(index, key.length()).trim();
			if (singer != null) {
				try {
					singer = URLEncoder.encode(singer, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		if (song != null) {
			try {
				song = URLEncoder.encode(song, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		if (singer != null) {
			url = "http://music.baidu.com/search?key=" + song + "+" + singer;
		} else {
			url = "http://music.baidu.com/search?key=" + song;
		}

		Intent intent = new Intent();
		intent.setClass(this, OnLineMusicActivity.class);
		intent.putExtra("URL", url);

		startActivity(intent);
	}
	
	/**
	 * Back is always consumed here, so the default finish never runs; other keys go to the
	 * superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitByTwoClickBack();
		     b = true;
		   }else
		     b = super.onKeyDown(keyCode, event);
		 return b;
	}	
    /**
     * Two back presses within 1500 ms exit the app. For example, a press at 10000 ms shows the
     * hint, and a second press at 11200 ms exits, while one at 12000 ms shows the hint again and
     * restarts the window.
     */
    private void exitByTwoClickBack(){
    	if ((System.currentTimeMillis() - myexittime) > 1500) {
        	myexittime = System.currentTimeMillis();
            Toast.makeText(this,R.string.exit_by_two_click , Toast.LENGTH_SHORT).show();
        } else {
        	exitApp();
        }
    } 
	/**
	 * Stops the polling loop, unbinds, destroys the service, finishes the activity, and then ends
	 * the process with System.exit.
	 */
	private void exitApp() {
		mSeekHandle.removeCallbacks(mSeekThread);
		mSeekHandle = null;
		unbindService(conn);  
		if (mPlayersService != null) {                  
			mPlayersService.onDestroy();                   
			mPlayersService = null;                        
		}                                                   
		finish();
		System.exit(0);
	}	
	
	/**
	 * Maps each tile to its container view and applies the press effect. It then hands the event
	 * to the tile's own onTouchEvent and returns that result, so the click listener still fires.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		View v = null;
		switch (view.getId()) {

			case R.id.tk_local_menu:
				v = findViewById(R.id.local_menu);
				break;
			case R.id.tk_ring_tone_menu:
				v = findViewById(R.id.ring_tone_menu);
				break;
			case R.id.tk_bell_menu:
				v = findViewById(R.id.bell_menu);
				break;

			case R.id.tk_hot_menu:
				v = findViewById(R.id.hot_menu);
				break;
			case R.id.tk_ranking_menu:
				v = findViewById(R.id.ranking_menu);
				break;
			case R.id.tk_classic_menu:
				v = findViewById(R.id.classic_menu);
				break;

			case R.id.tk_singer_menu:
				v = findViewById(R.id.singer_menu);
				break;
			case R.id.tk_japanandkorea_menu:
				v = findViewById(R.id.japanandkorea_menu);
				break;
			case R.id.tk_europeandamrican_menu:
				v = findViewById(R.id.europeandamrican_menu);
				break;

		default:break;
		}
		if (v != null)
			pressProc(view, event, v);
		return view.onTouchEvent(event);
	}
	/**
	 * Adds 3 px of top and bottom padding on ACTION_DOWN and clears it on ACTION_UP; only these
	 * two actions change the padding.
	 */
	private void pressProc(View view, MotionEvent event, View v) {
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			v.setPadding(0, 3, 0, 3);
		if (event.getAction() == MotionEvent.ACTION_UP)
			v.setPadding(0, 0, 0, 0);
	}
	/**
	 * The package name is part of the encrypted update request.
	 */
	private String getPackName(Context context) {
		String packname = context.getPackageName();
		return packname;
	}
	
	/**
	 * Created with the activity on the main thread, so handleMessage runs there. On Wi-Fi it uses
	 * the UpdateManager constructor with the extra true argument; otherwise it uses the
	 * two-argument one.
	 */
	private class UpdateHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case TJ_UPDATE_TIPS:
				if (Tool.isWifiConect(MainActivity.this)) {
					UpdateManager updatemanager = new UpdateManager(
							MainActivity.this, mHashMap, true);
					updatemanager.checkUpdate();
				} else {
					UpdateManager updatemanager = new UpdateManager(
							MainActivity.this, mHashMap);
					updatemanager.checkUpdate();
				}
				break;
			}
		}
	};
	
	/**
	 * Worker task that posts the package name and the version's last five characters, joined by
	 * "&" and encrypted by AESCrypto, to the update endpoint. It then copies the JSON reply into
	 * mHashMap.
	 */
	class checkUpdateThread implements Runnable {
		private Context context;

		public checkUpdateThread(Context context) {
			this.context = context;
		}

		@Override
		public void run() {
			String Version = AppContext.getApkVersion(context);
			// Keeps the last five characters, e.g. "1.0.12" becomes ".0.12"; the version string
			// needs at least five characters.
			Version = Version.substring(Version.length() - 5, Version.length());
			String encryptPar = AESCrypto.encrypt(getPackName(context) + "&"
					+ Version);
			String url = "https://update.example/gtap/";
			try {
				String jstring = HttpConnectHelper.doPost(url, encryptPar);
				// An empty reply is thrown into the catch block, so it is handled like any other
				// failure: the exception is logged and no message is sent.
				if (TextUtils.isEmpty(jstring)) {
					throw new Exception("no response!!");
				}
				JSONObject jobject = new JSONObject(jstring);
				// getBoolean and getString throw when a key is missing. url, version and md5 are
				// read even when update is false.
				boolean update = jobject.getBoolean("update");
				if (update) {
					mHashMap.put("update", "true");
				} else {
					mHashMap.put("update", "false");
				}

				String url2 = jobject.getString("url");
				mHashMap.put("url", url2);
				String version = jobject.getString("version");
				mHashMap.put("version", version);
				String md5 = jobject.getString("md5");
				mHashMap.put("md5", md5);
				// The message is sent only when update is true, so UpdateHandler never runs for a
				// negative answer.
				if (update) {
					Message msg = updatehandler.obtainMessage();
					msg.what = TJ_UPDATE_TIPS;
					updatehandler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
