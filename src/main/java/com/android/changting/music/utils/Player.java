/*
 * Plays one song at a time through a single shared MediaPlayer, and keeps the play list, the
 * current index and a loop mode for the rest of the app. play() hands each request to a new
 * PlayMusicThread, which sets the data source under playLock and prepares asynchronously. The
 * thread that created the MediaPlayer then runs a Looper, so prepare, completion and error
 * callbacks are delivered to it. Those callbacks, the stall check and the handler route the end of
 * a song or a failure into completion(), which picks the next index from the mode. State changes
 * are announced with the music_change broadcast, and for online types next, previous and
 * completion hand the work to MainMusicList.
 */
package com.android.changting.music.utils;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.android.changting.AppContext;
import com.android.changting.Config;
import com.android.changting.R;
import com.android.changting.music.bean.Music;
import com.android.changting.ui.MainMusicList;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class Player {

    /**
     * Created when the class loads, so the constructor reads preferences and the play list through
     * AppContext the first time Player is used.
     */
    private static Player player = new Player();//单例模式
    private Context context;
    private MediaPlayer media = null;
    // The Looper of the thread that made media; its callbacks arrive there.
    private Looper mediaLooper;
    // One play thread at a time sets up the shared MediaPlayer.
    private final ReentrantLock playLock = new ReentrantLock();
    private List<Music> list;//当前播放列表
    /**
     * Loop mode read by completion(): 0 stop, 1 repeat one, 2 list loop, 3 random; -1 only until
     * the constructor loads the saved value.
     */
    private int mode = -1;
    /**
     * 0 stopped or reset, 1 paused, 2 playing; set by stop, pause, replay and the play thread.
     */
    private int playing = 0;
    private static int position = 0;//当前播放或准备播放的位置
    public static boolean isOnlineMusic = false;
    public static List<Map<String, String>> musicList = null;
    public static Music onlinemusic = new Music();
    public static String url = null;
    public static MUSIC_TYPE currentType = MUSIC_TYPE.LOCAL;

    public enum MUSIC_TYPE {
        LOCAL(0), COLLECT(1), DOWNLOAD(2), BAIDUONLINE(3), SEARCH(4), CMCCONLINE(5);
        private int type;

        MUSIC_TYPE(int type) {
            this.type = type;
        }
    }

    private static final int MSG_WHAT_NO_FOND = 0;
    private static final int MSG_WHAT_ERROR_UNKNOWN = 1;

    /**
     * Stall detector state for getCurrentPosition: the last position read, and how many reads in a
     * row have matched it.
     */
    private static int lastposition = 0;
    private static int count = 0;

    /**
     * True only between onPrepared and the next reset or release; every call that needs a prepared
     * player checks it first.
     */
    private static boolean isPrepared = false;

    /**
     * The mode defaults to 1 (repeat one) when nothing is saved. The list is loaded here only for
     * LOCAL and DOWNLOAD; other types leave it null.
     */
    private Player() {
        if (-1 == mode) {
            mode = PreferenceHelper.readInt(AppContext.getContext(), "loop_mode_file", "loop_mode_key", 1);
        }
        if (currentType == null) {
            currentType = MUSIC_TYPE.LOCAL;
        }
        if (currentType == MUSIC_TYPE.LOCAL) {
            if (list == null || Config.changeMusicInfo) {
                list = ListData.getLocalList(AppContext.getContext());  //获取播放列表
            }
        } else if (currentType == MUSIC_TYPE.DOWNLOAD) {
            if (list == null || Config.changeDownloadInfo) {
                list = ListData.getDownloadList(AppContext.getContext());  //获取播放列表;
            }
        }
    }

    public MUSIC_TYPE getMUSICTYPE() {
        return Player.currentType;
    }

    /**
     * Only LOCAL and SEARCH replace the list; any other type keeps the previous list.
     */
    public void setMUSICTYPE(MUSIC_TYPE type) {
        currentType = type;
        if (currentType == MUSIC_TYPE.LOCAL) {
            list = ListData.getLocalList(AppContext.getContext());  //获取播放列表
        } else if (currentType == MUSIC_TYPE.SEARCH) {
            list = AppContext.searchlist;
        }
    }

    public static Player getPlayer() {
        return player;
    }

    public List<Music> getList() {
        return list;
    }

    public int getListPosition() {
        return position;
    }

    private Music getNetworkMusic(int index) {
        Map<String, String> temp = musicList.get(position);
        onlinemusic.setArtist(temp.get("singer"));
        onlinemusic.setTitle(temp.get("song"));
        return onlinemusic;
    }

    /**
     * Falls back to a placeholder Music whenever the index is outside the list. CMCCONLINE always
     * gets the placeholder, and an online type other than BAIDUONLINE or CMCCONLINE returns null.
     */
    public Music getMusic() {
        Music music = null;
        if (isOnlineMusic) {
            if (currentType == MUSIC_TYPE.BAIDUONLINE) {
                if (musicList != null && position < musicList.size()) {
                    music = this.getNetworkMusic(position);
                } else {
                    music = new Music();
                    music.setArtist("未知");
                    music.setTitle("畅听音乐");
                }
            } else if (currentType == MUSIC_TYPE.CMCCONLINE) {
                music = new Music();
                music.setArtist("未知");
                music.setTitle("畅听音乐");
            }
        } else {
            if (list != null && position < list.size()) {
                music = list.get(position);
            } else {
                music = new Music();
                music.setArtist("未知");
                music.setTitle("畅听音乐");
            }
        }

        return music;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public int getPlaying() {
        return playing;
    }

    /**
     * Returns 0 until the player is prepared, so callers never query an idle or preparing
     * MediaPlayer.
     */
    public int getDuration() {
        int durat = 0;
        if (null != media && isPrepared) {
            durat = media.getDuration();
        }

        return durat;
    }

    public int getCurrentPosition() {
        int currentPosition = 0;
        if (isPrepared) {//准备好了。可以播放了
            if (null != media && isPrepared) {
                currentPosition = media.getCurrentPosition();
            }
            // Only local playback is checked. When six reads in a row match lastposition, the song
            // is treated as finished and completion() moves on by the loop mode; count and
            // lastposition then restart from 0.
            if (2 == playing && isPrepared && !isOnlineMusic) {//播放进度长时间不变时视为播放结束
                if (lastposition == currentPosition) {
                    count++;
                    if (count > 5) {
                        context.sendBroadcast(new Intent("com.android.changting.music.music_change"));
                        completion(context, position);
                        count = 0;
                        lastposition = 0;
                    }

                } else {
                    lastposition = currentPosition;
                    count = 0;
                }
            }
        }


        return currentPosition;
    }

    public void seekTo(int msec) {
        if (null != media && isPrepared) {
            media.seekTo(msec);
        }
    }

    /**
     * Quitting the play thread's Looper makes its Looper.loop() return, so that thread ends, and
     * the next play() builds a fresh MediaPlayer.
     */
    public void destroy() {
        playLock.lock();
        if (media != null) {
            media.release();
            media = null;
            mediaLooper.quit();
            playing = 0;
            isPrepared = false;
        }
        playLock.unlock();
    }

    /**
     * reset() returns media to the idle state, so a later replay() goes through play() again
     * instead of start().
     */
    public void stop() {
        if (playing != 0 && null != media) {
            isPrepared = false;
            media.reset();
            playing = 0;
            context.sendBroadcast(new Intent("com.android.changting.music.music_change"));
        }
    }

    public void pause() {
        // Only a playing song can be paused; other states are left as they are.
        if (playing == 2 && null != media) {
            media.pause();
            playing = 1;
            context.sendBroadcast(new Intent("com.android.changting.music.music_change"));
        }
    }

    public Music replay() {
        // After stop() the player is reset, so the song is set up and played again.
        if (playing == 0 && null != media) {
            play(context, position);
        } else if (playing != 2 && null != media) {
            media.start();
            playing = 2;
            context.sendBroadcast(new Intent("com.android.changting.music.music_change"));
        }
        return getMusic();
    }

    /**
     * Checked before preparing a local song, so a missing file is reported as not found rather
     * than as a player error.
     */
    private boolean isfileExit(String path) {
        File f = new File(path);
        if (!f.exists()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Each call starts a new thread; the threads set up the player one at a time. The shared
     * context field is replaced by the one passed here.
     */
    public void play(Context context, int index) { // 开始播放
        new Thread(new PlayMusicThread(context, index)).start();
    }

    /**
     * Runs the failure paths reported by play threads and the error listener. Both messages clear
     * isPrepared and send the change broadcast.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // completion() then applies the loop mode, so playback can move on after a missing
                // file; repeat-one stops instead of trying the same file again.
                case MSG_WHAT_NO_FOND:
                    Toast.makeText(AppContext.getContext(), R.string.not_fond, Toast.LENGTH_SHORT).show();
                    isPrepared = false;
                    AppContext.getContext().sendBroadcast(new Intent("com.android.changting.music.music_change"));
                    if (mode == 1) stop(); else completion(context, position);
                    break;
                case MSG_WHAT_ERROR_UNKNOWN:
                    Toast.makeText(AppContext.getContext(), R.string.play_error, Toast.LENGTH_SHORT).show();
                    // Unknown errors discard the MediaPlayer under playLock and quit its Looper,
                    // so the next play thread creates a new player instead of reusing one in an
                    // error state.
                    playLock.lock();
                    if (null != media) {
                        media.reset();
                        media.release();
                        media = null;
                        mediaLooper.quit();
                    }
                    playLock.unlock();
                    isPrepared = false;
                    AppContext.getContext().sendBroadcast(new Intent("com.android.changting.music.music_change"));
                    if (mode == 1) stop(); else completion(context, position);
                    break;
                default:
                    break;
            }
        }
    };

    public Music next(Context context) {
        Music music = null;
        // Next wraps around: with 5 songs at position 4 the index becomes (4 + 1) % 5 = 0.
        // CMCCONLINE does nothing and returns null, and an empty or missing list destroys the
        // player.
        if (currentType == MUSIC_TYPE.BAIDUONLINE) {
            if (musicList != null && musicList.size() >= 1) {
                mediaReset();
                position = (position + 1) % musicList.size();
                MainMusicList.getInstance().play(position);
                music = getMusic();
            } else {
                destroy();
            }
        } else if (currentType == MUSIC_TYPE.CMCCONLINE) {
        } else {
            if (list != null && list.size() >= 1) {
                mediaReset();
                position = (position + 1) % list.size();
                play(context, position);
                music = list.get(position);
            } else {
                destroy();
            }
        }
        return music;
    }

    /**
     * Resets only a prepared player, yet always clears isPrepared, so duration, progress and seek
     * calls stay inactive until the next song is prepared.
     */
    private void mediaReset() {
        if (null != media && isPrepared) {
            media.reset();
        }

        isPrepared = false;
    }

    public Music previous(Context context) {
        Music music = null;
        if (currentType == MUSIC_TYPE.BAIDUONLINE) {
            if (musicList != null && musicList.size() >= 1) {
                mediaReset();
                // Adding the size keeps the remainder positive: at position 0 of 5 songs, (0 + 5 -
                // 1) % 5 = 4, the last song.
                position = (position + musicList.size() - 1) % musicList.size();
                MainMusicList.getInstance().play(position);
                music = getMusic();
            } else {
                destroy();
            }
        } else if (currentType == MUSIC_TYPE.CMCCONLINE) {
        } else {
            if (list != null && list.size() >= 1) {
                isPrepared = false;
                mediaReset();
                position = (position + list.size() - 1) % list.size();
                play(context, position);
                music = list.get(position);
            } else {
                destroy();
            }
        }

        return music;
    }

    /**
     * The position parameter, not the field, is the song that just ended. An empty or missing
     * local list stops instead of picking an index.
     */
    public void completion(Context context, int position) {
        if (isOnlineMusic) {
            MainMusicList.getInstance().completion(mode, position);
        } else {
            if (list == null || list.size() == 0) {
                stop();
                return;
            }
            switch (mode) {
                case 0://播放完停止
                    stop();
                    break;
                case 1://单曲循环
                    play(context, position);
                    break;
                case 2://列表循环
                    play(context, (position + 1) % list.size());
                    break;
                case 3://随机播放
                    // Math.random() is below 1, so the index stays within 0 to size - 1; the same
                    // song can be picked again.
                    play(context, (int) (Math.random() * list.size()));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Carries one play request. The constructor runs on the caller's thread, and run() does the
     * work on the new thread.
     */
    public class PlayMusicThread implements Runnable {
        int index = 0;

        public PlayMusicThread(Context context, int index) {
            Player.this.context = context;
            this.index = index;
        }

        @Override
        public void run() {
            // Each thread prepares a Looper, but only the one that creates media keeps it running,
            // because MediaPlayer delivers its callbacks on the Looper of the thread that built
            // it.
            Looper.prepare();
            playLock.lock();
            // An empty list, an index past the end or a missing file is reported as not found
            // without touching media. The lock is released here because this return comes before
            // the try, so the finally does not run.
            if (!isOnlineMusic && (list == null || index > list.size() - 1 || !isfileExit(list.get(index).getPath()))) {
                Message msg = handler.obtainMessage();
                msg.what = MSG_WHAT_NO_FOND;
                handler.sendMessage(msg);
                playLock.unlock();
                return;
            }

            try {
                if (media == null) {
                    isPrepared = false;
                    media = new MediaPlayer();
                    mediaLooper = Looper.myLooper();
                    media.setAudioStreamType(AudioManager.STREAM_MUSIC);
                }
                //根据数据源播放
                if (playing == 2 || playing == 1) {
                    isPrepared = false;
                    media.reset();
                }

                // A request rejected above leaves position on the previous song.
                position = index;
                if (isOnlineMusic) {
                    media.setDataSource(url);
                } else {
                    media.setDataSource(list.get(index).getPath());
                    PreferenceHelper.write(context, "setting", "lastlocalmusicindex", index);
                }

                // Preparation runs asynchronously and returns at once; isPrepared turns true and
                // playback starts only in onPrepared.
                media.prepareAsync();

                if (isOnlineMusic) {
                    SystemClock.sleep(1000);
                }

                media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        int duration = mp.getDuration();
                        int current = mp.getCurrentPosition();
                        Log.d("Player", "duration = " + duration + " current = " + current);
                        // Only an end within one second of the duration counts as finished: a
                        // 200000 ms song stopping at 199500 ms gives 500 < 1000 and moves on,
                        // while an earlier stop is ignored.
                        if ((duration - current) < 1000) {
                            context.sendBroadcast(new Intent("com.android.changting.music.music_change"));
                            Player.this.completion(context, position);
                        }
                    }
                });

                media.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    }
                });

                media.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        isPrepared = true;
                        mp.start();
                    }
                });

                media.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        boolean result = false;
                        Log.d("setOnErrorListener", "what = " + what + " extra = " + extra);
                        // -38: 非法操作状态
                        if (MediaPlayer.MEDIA_ERROR_UNKNOWN == what || -38 == what) {
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_WHAT_ERROR_UNKNOWN;
                            handler.sendMessage(msg);
                            result = true;
                        }

                        // Errors not handled here return false, and MediaPlayer then calls the
                        // completion listener, where the one-second check decides whether to move
                        // on.
                        return result;
                    }
                });

                // Set as soon as preparation starts, before onPrepared has run.
                playing = 2;
                context.sendBroadcast(new Intent("com.android.changting.music.music_change"));
            } catch (NullPointerException e) { //空指针异常
                e.printStackTrace();
                Message msg = handler.obtainMessage();
                msg.what = MSG_WHAT_NO_FOND;
                handler.sendMessage(msg);
            } catch (IllegalArgumentException e) {//非法参数异常
                e.printStackTrace();
                Message msg = handler.obtainMessage();
                msg.what = MSG_WHAT_NO_FOND;
                handler.sendMessage(msg);
            } catch (SecurityException e) {//安全性异常
                e.printStackTrace();
                Message msg = handler.obtainMessage();
                msg.what = MSG_WHAT_NO_FOND;
                handler.sendMessage(msg);
            } catch (IllegalStateException e) {//。非法状态异常
                e.printStackTrace();
                Message msg = handler.obtainMessage();
                msg.what = MSG_WHAT_ERROR_UNKNOWN;
                handler.sendMessage(msg);
            } catch (IOException e) {//。IO异常
                e.printStackTrace();
                Message msg = handler.obtainMessage();
                msg.what = MSG_WHAT_NO_FOND;
                handler.sendMessage(msg);
            } finally {
                // Unlocked before looping, so later play threads are not blocked while this thread
                // serves callbacks.
                playLock.unlock();
                // Only the thread that made media loops on, so its callbacks can run; the Looper
                // quits when media is released.
                if (mediaLooper == Looper.myLooper()) {
                    Looper.loop();
                }
            }
        }
    }
}
