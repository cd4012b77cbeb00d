/*
 * One lyric line with its start time. compareTo orders rows by time, earliest first.
 */
package com.android.changting.music.ui.widget;

/**
 * 一行带时间的歌词
 */
public class LrcRow implements Comparable<LrcRow> {

	/** 开始时间，毫秒 **/
	public int time;

	public String content;

	public LrcRow(int time, String content) {
		this.time = time;
		this.content = content;
	}

	@Override
	public int compareTo(LrcRow another) {
		return time - another.time;
	}
}
