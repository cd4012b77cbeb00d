/*
 * Picks drawable ids for the play button and the loop-mode icon from the player state and a stored
 * preference.
 */
package com.android.changting.music.utils;

import android.content.Context;

import com.android.changting.R;

public class ImageUtils {

    /**
     * 播放中显示暂停按钮，否则显示播放按钮
     */
    public static int getBtnPlayBg() {
        // Only a getPlaying() value of 2 selects pause; every other value shows play.
        if (Player.getPlayer().getPlaying() == 2) {
            return R.drawable.selector_btn_pause;
        }
        return R.drawable.selector_btn_play;
    }

    /**
     * 循环模式图标：0 顺序播放，1 单曲循环，2 列表循环，3 随机播放
     */
    public static int getImgLoopBg(Context context) {
        // An unset preference reads 1, and any value outside 0 to 3 also falls to the single-cycle
        // icon.
        switch (PreferenceHelper.readInt(context, "loop_mode_file", "loop_mode_key", 1)) {
            case 0:
                return R.drawable.bt_playing_mode_order;
            case 2:
                return R.drawable.bt_playing_mode_cycle;
            case 3:
                return R.drawable.bt_playing_mode_shuffle;
            default:
                return R.drawable.bt_playing_mode_singlecycle;
        }
    }
}
