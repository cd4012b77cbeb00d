package com.android.changting.music.utils;

import com.android.changting.music.bean.Music;

/**
 * 在线歌曲信息下载完成的回调(MusicUtil.downUrlInfo 结束时调用,可能在子线程)
 */
public interface DownFinishMusicInfoInterface {

	/**
	 * @param music
	 *            填好信息的歌曲;没取到信息时 size 为 null
	 * @param mode
	 *            调用者传给 downUrlInfo 的 mode,原样返回
	 */
	void DownFinishMusicInfoDo(Music music, int mode);
}
