/*
 * Plays music through the shared Player singleton and keeps an ongoing notification, id 110, in
 * step with it. onCreate starts a handler thread, listens for call state, headset and music-change
 * broadcasts, posts the notification and requests audio focus. Notification buttons start this
 * service with a MSG_TYPE extra; onStartCommand posts it to the handler thread, where
 * handleMessage calls next, previous, play, replay or pause. Calls and transient focus loss pause
 * playback and set the static ispause flag, which a return to idle or a focus gain uses to resume.
 * Bound clients reach the same methods through LocalPlayer.
 */
package com.android.changting.music.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.android.changting.MainActivity;
import com.android.changting.R;
import com.android.changting.music.bean.Music;
import com.android.changting.music.utils.ListData;
import com.android.changting.music.utils.Player;
import com.android.changting.music.utils.PreferenceHelper;

import java.util.List;
import java.util.Map;

/**
 * 
 * 该类为 音乐播放service<br/>
 * 1. 主要功能 接收不同广播消息 播放音乐
 *
 */
public class PlayerService extends Service implements Handler.Callback , AudioManager.OnAudioFocusChangeListener{
	/**
	 * Extra key whose int value becomes the handler message. onStartCommand ignores values of zero
	 * or below, including the -1 it gets when the extra is absent.
	 */
	public final static String MSG_TYPE = "msg_type";
	
	/**
	 * These codes serve as Message.what in handleMessage and, plus 999, as the request codes of
	 * the notification PendingIntents.
	 */
	public static final int MSG_NEXT_SONG = 1;
	public static final int MSG_PRE_SONG = 2;
	public static final int MSG_PLAY_SONG = 3;

	/**
	 * 百度在线音乐通过通知栏切歌时的等待标志
	 */
	public static boolean iswaitting_notification_baidu = false;
	/**播放实例**/
	private Player mPlayer = Player.getPlayer();
	/**
	 * 电话或音频焦点变化 引起的播放暂停
	 */
	private static boolean ispause = false;
	
	/**
	 * Binder handed to every bind, giving callers direct access to this service.
	 */
	private LocalPlayer localPlayer = new LocalPlayer();
	
	/**
	 * Built once by initMsgNotification; refreshMsgNotification edits its RemoteViews and reposts
	 * it.
	 */
	private Notification mNotification;
    // 通知栏消息管理
    private NotificationManager notificationManager;
    private HandlerThread handlerThread = null;
    /**
     * Runs handleMessage on handlerThread rather than on the main thread.
     */
    private Handler serviceHandler = null;
    private MobliePhoneStateListener phoneStateListener = new MobliePhoneStateListener();
    /**
     * Result of the last focus request. It is reset to 0 on permanent loss, so the next
     * requestAudioFocus asks again.
     */
    private int requestAudioFocusReq = 0;

	@Override
	public void onCreate() {
		super.onCreate();

        handlerThread = new HandlerThread("PlayerService");
        handlerThread.start();
        serviceHandler = new Handler(handlerThread.getLooper(), this);
		/**注册电话状态监听器*/
		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // Must be set before initMsgNotification, which posts through it.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        initMsgNotification();
        registerHeadsetPlugReceiver();
        registerMusicChangeReceiver();
        requestAudioFocus();

		Log.d("PlayerService", "onCreate");
	}

    private void requestAudioFocus(){
        // Asks only when the last result was not GRANTED, so calling this before each playback
        // action costs nothing while focus is held.
        if(requestAudioFocusReq != AudioManager.AUDIOFOCUS_REQUEST_GRANTED ) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            requestAudioFocusReq = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    @Override
	public IBinder onBind(Intent intent) {
		return localPlayer;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        // Removes the ongoing notification posted under the same id by initMsgNotification and
        // refreshMsgNotification.
        notificationManager.cancel(110);
        mPlayer.destroy();
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        // Quitting the looper drops any button commands still queued for handleMessage.
        handlerThread.quit();
        try {
            unregisterReceiver(headsetPlugReceiver);
        }catch (IllegalArgumentException e) {
            //Receiver未注册时会走到这里
            Log.d("PlayerService", "onDestroy headsetPlugReceiver e = " + e.getMessage());
        }
        try {
            unregisterReceiver(changeReceiver);
        }catch (IllegalArgumentException e) {
            //Receiver未注册时会走到这里
            Log.d("PlayerService", "onDestroy changeReceiver e = " + e.getMessage());
        }
    	Log.d("PlayerService", "onDestroy");
	}
    
    /**
     * 播放百度在线音乐列表
     * @param onlinelist
     * @param position
     * @param url
     */
    public void playUrl(List<Map<String, String>> onlinelist, int position, String url){
        requestAudioFocus();
    	// A non-empty online list is handed to Player through its static fields together with the
    	// URL, then played at position. A null or empty list falls back to the saved local song.
    	if(onlinelist != null && !onlinelist.isEmpty()){
    		if( Player.MUSIC_TYPE.BAIDUONLINE != mPlayer.getMUSICTYPE()){
    			mPlayer.setMUSICTYPE(Player.MUSIC_TYPE.BAIDUONLINE);
    		}
    		Player.musicList = onlinelist;
    		Player.isOnlineMusic = true ; 
        	Player.url = url;
        	mPlayer.play(this, position);
    	}else{
    		Player.isOnlineMusic = false ; 
    		play();
    	}
    }
    
    /**
     * 播放
     * @param list
     * @param position
     * @param type
     */
    public void play(List<Music> list ,int position, Player.MUSIC_TYPE type){
        requestAudioFocus();

        // Clears the wait flag that handleMessage sets for BAIDUONLINE notification skips.
        iswaitting_notification_baidu = false;
    	/**主要用于下列情况：
    	 * 在线播放，切换到其他列表，点击通知音乐，此时类型改变 应该相应更改type类型 */
    	if(type != mPlayer.getMUSICTYPE()){
    		mPlayer.setMUSICTYPE(type);
    	}
		/**主要用于列表改变，播放器判断列表是否改变*/
		if(list != null && mPlayer.getList().size() != list.size()){
			mPlayer.setMUSICTYPE(type);
		}

        // mPlayer.play gets only the position, not the list; a null or empty list falls back to
        // play().
        if(list != null && !list.isEmpty()){
            Player.isOnlineMusic = false ;
            mPlayer.play(this, position);

        }else{
            Player.isOnlineMusic = false ;
            play();
        }

    }
    
    public void play(){
        iswaitting_notification_baidu = false;
        // Resumes the local list at the index saved under "lastlocalmusicindex"; unlike the other
        // play methods, it does not request audio focus. An empty or null local list shows a toast
        // through MainActivity.getInstance() instead.
        if(ListData.getLocalList(this) != null && !ListData.getLocalList(this).isEmpty()){
    		int index = PreferenceHelper.readInt(this, "setting", "lastlocalmusicindex");
    		mPlayer.play(this, index);
        }else{
            Toast.makeText(MainActivity.getInstance(),R.string.no_exist_music_prompt,Toast.LENGTH_LONG).show();
        }
    } 
    
    public void pause(){
        mPlayer.pause();
    }
    
    public void replay(){
        // Focus is requested again here because a permanent loss resets requestAudioFocusReq to 0.
        requestAudioFocus();
    	mPlayer.replay();
    }
    
    /**下一首
     * 从列表中进行下一首播放
     * */
    public Music next(){
        requestAudioFocus();
        // Stays null when the call falls back to play(), so callers must handle a null result.
        Music m = null;
        // mPlayer.getPlaying() == 0说明歌曲还没播放过，此时应从列表中播放
        //非本地音乐或搜索音乐的列表
        // 避免本地音乐的列表播放音乐被删除之后的问题 当列表为空时 就不播放
        if(mPlayer.getPlaying() == 0 || (mPlayer.getList().isEmpty() && (
                mPlayer.getMUSICTYPE() == Player.MUSIC_TYPE.LOCAL ||
                mPlayer.getMUSICTYPE() == Player.MUSIC_TYPE.SEARCH))){
            play();
        }else{
            m = mPlayer.next(this);
        }
        return m;
    }
    
    /**上一首*/
    public Music previous(){
        requestAudioFocus();
        Music m = null;
        // Same fallback rule as next(), returning null when play() runs instead.
        if(mPlayer.getPlaying() == 0 || (mPlayer.getList().isEmpty() && (
                mPlayer.getMUSICTYPE() == Player.MUSIC_TYPE.LOCAL ||
                mPlayer.getMUSICTYPE() == Player.MUSIC_TYPE.SEARCH))){
            play();
        }else{
            m = mPlayer.previous(this);
        }
        return m;
    }
    
    /**
     * 停止音乐
     */
    public void stop(){
        mPlayer.stop();
    }

    /**
     * Created by registerMusicChangeReceiver from onCreate; onDestroy unregisters it.
     */
    private ServiceMusicChangeReceiver changeReceiver = null;

    private void registerMusicChangeReceiver(){
        changeReceiver = new ServiceMusicChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.changting.music.music_change");
        filter.addAction("com.android.changting.music.error");
        this.registerReceiver(changeReceiver, filter);
    }

    public class ServiceMusicChangeReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if("com.android.changting.music.music_change".equals(intent.getAction())){
                // Skips the refresh while the player state is 0, leaving the notification as it
                // is.
                if(Player.getPlayer().getPlaying() != 0){
                    refreshMsgNotification();
                }
            }else if("com.android.changting.music.error".endsWith(intent.getAction())){
            }
        }
    }


    private HeadsetPlugReceiver headsetPlugReceiver = null;
    /**
     * Headset plug events and the becoming-noisy broadcast both reach the same receiver.
     */
    private void registerHeadsetPlugReceiver(){
        headsetPlugReceiver = new HeadsetPlugReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        this.registerReceiver(headsetPlugReceiver, filter);
    }

	public class HeadsetPlugReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("CTLOG", "HeadsetPlugReceiver receive");
            // When audio is about to switch to the speaker, playback pauses. ispause is not set
            // here, so neither a focus gain nor an idle call state will resume it.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                Log.d("CTLOG", "receive ACTION_AUDIO_BECOMING_NOISY");
                pause();

            }else if (intent.hasExtra("state")) {
                Log.d("CTLOG", "HeadsetPlugReceiver state:" + intent.getIntExtra("state", 0));
				// A state of 0 means the headset was unplugged, and playback pauses; plugging it
				// back in (1) does nothing.
				if (0 == intent.getIntExtra("state", 0)) {
					pause();
				}else{
                    if (1 == intent.getIntExtra("state", 0)) {
                    }
				}
			}

		}
	}

	/**
	 * 电话状态监听器
	 *
	 */
	private class MobliePhoneStateListener extends PhoneStateListener{
		@Override
		public void onCallForwardingIndicatorChanged(boolean cfi) {
			super.onCallForwardingIndicatorChanged(cfi);
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			Log.d("MobliePhoneStateListener onCallStateChanged", "state = " + state);
			// Ringing or off-hook pauses only when the player state is 2, and records the pause in
			// ispause. Idle resumes only when ispause is set, so a song the user paused stays
			// paused.
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				if(ispause){
					replay();
					ispause = false;
				}
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				if(mPlayer.getPlaying() == 2){
					pause();
					ispause = true;
				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				if(mPlayer.getPlaying() == 2){
					pause();
					ispause = true;
				}
				break;
			}
		}
	}

	/**
	 * 初始化通知栏消息
	 */
	private void initMsgNotification(){
		/**
		 * 添加主界面跳转,nextPendingIntent，prePendingIntent，playPendingIntent相关pendingIntent
		 */
		
		int icon = R.drawable.ic_logo; // 通知图标
		CharSequence tickerText = ""; // 通知栏提示文字
		long when = System.currentTimeMillis(); // 通知栏时间
		mNotification = new Notification(icon, tickerText, when); // 创建Notification对象
		mNotification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR; // 设置常驻 不可清除
		/**
		 * 添加 RemoteViews
		 */
		RemoteViews contentView = new RemoteViews(getPackageName(),R.layout.notificationbar);
		// Placeholder text, the same that refreshMsgNotification writes for player state 0.
		contentView.setTextViewText(R.id.bottom_tv_title, "畅听音乐");
	    contentView.setTextViewText(R.id.bottom_tv_artist, "未知");
	    contentView.setImageViewResource(R.id.bottom_img_image,R.drawable.img_playing);
        
		//点击消息栏 返回到音乐界面mainactivity
		Intent intentskip = new Intent(this, MainActivity.class);
		// Tapping the notification opens MainActivity from outside an activity, which needs the
		// new-task flag.
		intentskip.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,intentskip, 0);		
		
		mNotification.contentIntent = contentIntent;
		setOnClickPendingIntent(contentView);

		mNotification.contentView = contentView;
		// Posted under id 110, which refreshMsgNotification and onDestroy also use.
		notificationManager.notify(110, mNotification);
	}
	
	private void setOnClickPendingIntent(RemoteViews contentView){
        // Each button starts this service with its MSG_TYPE. The request codes are 1000, 1001 and
        // 1002 because PendingIntents that differ only in extras would otherwise be treated as
        // one. Before Honeycomb the buttons are hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Intent nextintent = new Intent(this, PlayerService.class);
            nextintent.putExtra(MSG_TYPE, MSG_NEXT_SONG);
            PendingIntent nextpendingintent = PendingIntent.getService(this, MSG_NEXT_SONG + 999, nextintent, 1 + 999);
            contentView.setOnClickPendingIntent(R.id.bottom_btn_next, nextpendingintent);
                    
            Intent preintent = new Intent(this, PlayerService.class);
            preintent.putExtra(MSG_TYPE, MSG_PRE_SONG);
            PendingIntent prependingintent = PendingIntent.getService(this, MSG_PRE_SONG + 999, preintent, 2 + 999);
            contentView.setOnClickPendingIntent(R.id.bottom_btn_previous, prependingintent);

            Intent playintent = new Intent(this, PlayerService.class);
            playintent.putExtra(MSG_TYPE, MSG_PLAY_SONG);
            PendingIntent playpendingintent = PendingIntent.getService(this, MSG_PLAY_SONG + 999, playintent, 3 + 999);
            contentView.setOnClickPendingIntent(R.id.bottom_btn_play, playpendingintent);
        }else{
            contentView.setViewVisibility(R.id.bottom_btn_next, View.GONE);
            contentView.setViewVisibility(R.id.bottom_btn_play, View.GONE);
            contentView.setViewVisibility(R.id.bottom_btn_previous, View.GONE);
        }
        
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A null intent is skipped, and a missing extra gives -1, which is ignored. A positive
        // value is posted to the handler thread with the intent as obj, and handleMessage acts
        // only on 1 to 3.
        if(intent != null){
            int type = intent.getIntExtra(MSG_TYPE, -1);
            if(type > 0){
                serviceHandler.obtainMessage(type, intent).sendToTarget();
            }
        }
        // If the system kills the service, it is not restarted unless start requests are pending.
        return START_NOT_STICKY;
    }
	
	/**
	 * 更新消息通知获 当音乐状态发生改变的时候
	 * 播放  暂停  下一首
	 */
	public void refreshMsgNotification(){
        // Both are normally set in onCreate; these checks rebuild them if they are null.
        if(notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if(mNotification == null){
            initMsgNotification();
        }
        RemoteViews contentView = mNotification.contentView;
		/*将当前状态放在消息栏*/
		switch(mPlayer.getPlaying()){
		case 0:
			contentView.setTextViewText(R.id.bottom_tv_title, "畅听音乐");
		    contentView.setTextViewText(R.id.bottom_tv_artist, "未知");
		    contentView.setImageViewResource(R.id.bottom_btn_play,R.drawable.selector_btn_play);
		    contentView.setImageViewResource(R.id.bottom_img_image,R.drawable.img_playing);
		break;
		case 1:
			contentView.setTextViewText(R.id.bottom_tv_title, mPlayer.getMusic().getTitle());
		    contentView.setTextViewText(R.id.bottom_tv_artist, mPlayer.getMusic().getArtist());	
		    contentView.setImageViewResource(R.id.bottom_btn_play,R.drawable.selector_btn_play);
		    contentView.setImageViewResource(R.id.bottom_img_image,R.drawable.img_playing);
	    break;
		case 2:
			contentView.setTextViewText(R.id.bottom_tv_title, mPlayer.getMusic().getTitle());
		    contentView.setTextViewText(R.id.bottom_tv_artist, mPlayer.getMusic().getArtist());	
		    contentView.setImageViewResource(R.id.bottom_btn_play,R.drawable.selector_btn_pause);
		    contentView.setImageViewResource(R.id.bottom_img_image,R.drawable.img_playing);
	    break;
		}

		mNotification.contentView = contentView;
		notificationManager.notify(110, mNotification);
	}

	public class LocalPlayer extends Binder{
		public PlayerService getService(){
			return PlayerService.this;
		}

	}

	/**
	 * Runs on handlerThread. Both BAIDUONLINE branches still move the song; they differ only in
	 * the wait flag, which is set on the first press and cleared on a second press while set.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what){
			case MSG_NEXT_SONG:
                if( mPlayer.getMUSICTYPE() == Player.MUSIC_TYPE.BAIDUONLINE &&
                        !iswaitting_notification_baidu){
                    // Set before next(), so if next() falls back to play() the flag is cleared
                    // again.
                    iswaitting_notification_baidu = true;
                    next();
                }else{
                    iswaitting_notification_baidu = false;
                    next();
                }
				break;
			case MSG_PRE_SONG:
                if( mPlayer.getMUSICTYPE() == Player.MUSIC_TYPE.BAIDUONLINE &&
                        !iswaitting_notification_baidu){
                    previous();
                    // Set after previous(), so it stays set even when previous() fell back to
                    // play().
                    iswaitting_notification_baidu = true;
                }else{
                    iswaitting_notification_baidu = false;
                    previous();
                }
				break;
			case MSG_PLAY_SONG:
				// State 0 starts the saved local song, 1 resumes and 2 pauses, which makes the
				// button a toggle.
				switch(mPlayer.getPlaying()){
					case 0:
                        play();
                    break;
					case 1:
                        replay();
                    break;
					case 2:
                        pause();
                    break;
				}
				break;
		}
		// Every message is reported as handled.
		return true;
	}

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d("PlayerService", "focusChange = " + focusChange);
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                if(ispause){
                    replay();
                    ispause = false;
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time: stop playback and abandon focus
                if(mPlayer.getPlaying() == 2){
                    stop();
                    ispause = true;
                }
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                am.abandonAudioFocus(this);
                requestAudioFocusReq = 0;
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time: pause playback,
                // playback is likely to resume
                if(mPlayer.getPlaying() == 2){
                    // ispause lets the matching AUDIOFOCUS_GAIN resume this pause.
                    pause();
                    ispause = true;
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time: pause playback as well
                if(mPlayer.getPlaying() == 2){
                    pause();
                    ispause = true;
                }
                break;
        }


    }
}
