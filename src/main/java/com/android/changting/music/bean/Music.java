/*
 * Serializable bean for one song, used both as a database row and as an Intent extra passed
 * between services. MusicUtil.downUrlInfo fills the network fields, ScanMusic fills the local
 * ones, and ListData reads rows back by their collect value.
 */
package com.android.changting.music.bean;

import java.io.Serializable;

/**
 * 歌曲信息，由 FinalDb 保存；id 为数据库行号。
 * collect：0 本地歌曲，2 已下载，3 下载队列中。
 */
public class Music implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String title;
	private String artist;
	private String path;
	private String size; // 字节数（文本）
	private long duration; // 毫秒
	private int collect;
	/**
	 * The play address up to and including its last slash. decode holds the rest, so encode +
	 * decode rebuilds the full address.
	 */
	private String encode;
	private String decode;
	/**
	 * Key used to fetch lyrics. MusicUtil sets it to an empty string when the server gives none.
	 */
	private String lrcId;
	private String format;
	private String name;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * MusicUtil.downUrlInfo leaves this null when the online lookup fails, and DownMusicInfo tests
	 * for that.
	 */
	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public int getCollect() {
		return collect;
	}

	public void setCollect(int collect) {
		this.collect = collect;
	}

	public String getEncode() {
		return encode;
	}

	public void setEncode(String encode) {
		this.encode = encode;
	}

	public String getDecode() {
		return decode;
	}

	public void setDecode(String decode) {
		this.decode = decode;
	}

	public String getLrcId() {
		return lrcId;
	}

	public void setLrcId(String lrcId) {
		this.lrcId = lrcId;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
