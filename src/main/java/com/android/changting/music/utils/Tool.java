/*
 * Static helpers for the music player. They set a song as the phone ringtone through MediaStore
 * and RingtoneManager, format clock time and track lengths, and check network and Wi-Fi state.
 * They also read MP3 header and tag data into a Music bean with jaudiotagger and start a media
 * scan of external storage. The methods share no state and can be called in any order; each works
 * only on its arguments and the system services it asks for.
 */
package com.android.changting.music.utils;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.android.changting.R;
import com.android.changting.music.bean.Music;
import com.android.changting.music.service.ScanMusic;
import com.android.changting.receiver.ScanSdReceiver;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3AudioHeader;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

public class Tool {
    /**
     * 设置铃声
     *
     * @param context
     * @param whichMusic
     */
    public final static void setRingtone(Context context, Music whichMusic) {
        // A song already in MediaStore is flagged as a ringtone in place, and its row URI is built
        // from the first column of the match. An unknown file is inserted as a new audio row.
        // Either way, that URI becomes the default ringtone.
        File sdfile = new File(whichMusic.getPath());
        String path = sdfile.getAbsolutePath();
        if (sdfile.exists()) {
            //把文件插入到系统数据中
            ContentValues cv = new ContentValues();
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(path);
            // Matches the absolute file path against the DATA column.
            Cursor cursor = context.getContentResolver().query(uri, null, MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
            if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                String _id = cursor.getString(0);
                cv.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                context.getContentResolver().update(uri, cv, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                Uri newUri = ContentUris.withAppendedId(uri, Long.valueOf(_id));
                RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, newUri);
            } else {
                cv.put(MediaStore.MediaColumns.DATA, sdfile.getAbsolutePath());
                cv.put(MediaStore.MediaColumns.TITLE, sdfile.getName());
                cv.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                cv.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                cv.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                cv.put(MediaStore.Audio.Media.IS_ALARM, false);
                cv.put(MediaStore.Audio.Media.IS_MUSIC, false);
                Uri newUri = context.getContentResolver().insert(uri, cv);
                RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, newUri);
            }
            // Closed after both branches; a missing file never opens a cursor.
            if (cursor != null) cursor.close();
            Toast.makeText(context, R.string.set_bell_suc, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, R.string.set_ring_failed, Toast.LENGTH_LONG).show();
        }
    }

    public static String getDataTime() {
        // 24-hour hour and minute only, e.g. 14:05.
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");//设置日期格式
        return df.format(new Date());// new Date()为获取当前系统时间
    }

    public static boolean isCheckNet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network.
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Only an active network that is connected counts.
        if (info == null) return false;
        return info.isConnected();
    }

    public static boolean isWifiConect(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Null-checked because getNetworkInfo returns null when the device has no network of that
        // type.
        return (mWifi != null && mWifi.isConnected());
    }

    /**
     * //时间进度条转换为00:00的格式
     *
     * @param duration 音乐长度
     * @return
     */
    public static String toTime(int duration) {
        String time;
        // Hours show only from one hour on: 3725000 ms prints "1:02:05".
        int s = (duration / 1000) % 60;
        // Minutes and seconds wrap at 60 while hours don't: 65000 ms gives "01:05", and 90000000
        // ms gives "25:00:00".
        int m = duration / 60000 % 60;
        int h = duration / 3600000;
        time = h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%02d:%02d", m, s);
        return time;
    }

    /**
     * 根据音乐的存放路径取出时长，大小，标题，歌手等信息
     *
     * @param path
     * @param music
     */
    public static void getMusicInfoByPath(String path, Music music) {
        // Defaults are set before the file is read, so they stay even if parsing fails.
        music.setPath(path);
        music.setDecode("");
        music.setEncode("");
        music.setLrcId("");
        music.setFormat("MP3");
        try {
            File file = new File(path);
            // A file that isn't an MP3 fails this cast or the read. The catch below then leaves
            // only the defaults, with no size, duration or name.
            MP3File mp3File = (MP3File) AudioFileIO.read(file);
            MP3AudioHeader header = mp3File.getMP3AudioHeader();
            // Collects a readable summary that is only written to the log.
            StringBuffer sbf = new StringBuffer();
            sbf.append("长度: " + header.getTrackLength() + "\n");
            sbf.append("比特率: " + header.getBitRate() + "\n");
            sbf.append("编码器: " + header.getEncoder() + "\n");
            sbf.append("格式: " + header.getFormat() + "\n");
            sbf.append("声道: " + header.getChannels() + "\n");
            sbf.append("采样率: " + header.getSampleRate() + "\n");
            sbf.append("MPEG: " + header.getMpegLayer() + "\n");
            sbf.append("MP3起始字节: " + header.getMp3StartByte() + "\n");
            sbf.append("精确的长度: " + header.getPreciseTrackLength() + "\n");
            sbf.append("帧数：" + header.getNumberOfFrames() + "\n");
            sbf.append("编码类型：" + header.getEncodingType() + "\n");
            sbf.append("MPEG版本:" + header.getMpegVersion() + "\n");
            music.setSize(file.length() + "");
            // Whole milliseconds: 215.4 s becomes 215400 ms.
            music.setDuration((long) (header.getPreciseTrackLength() * 1000));
            music.setName(file.getName());
            if (mp3File.hasID3v1Tag()) {
                Tag tag = mp3File.getTag();
                sbf.append("歌手：" + tag.getFirst(FieldKey.ARTIST) + "\n");
                sbf.append("专辑名：" + tag.getFirst(FieldKey.ALBUM) + "\n");
                sbf.append("歌名：" + tag.getFirst(FieldKey.TITLE) + "\n");
                sbf.append("年份：" + tag.getFirst(FieldKey.YEAR));
                music.setTitle(tag.getFirst(FieldKey.TITLE));
                music.setArtist(tag.getFirst(FieldKey.ARTIST));
            }

            // When both tag versions exist this block runs last, so its title and artist are the
            // ones kept.
            if (mp3File.hasID3v2Tag()) {
                Tag tag = mp3File.getTag();
                sbf.append("歌手：" + tag.getFirst(FieldKey.ARTIST) + "\n");
                sbf.append("专辑名：" + tag.getFirst(FieldKey.ALBUM) + "\n");
                sbf.append("歌名：" + tag.getFirst(FieldKey.TITLE) + "\n");
                sbf.append("年份：" + tag.getFirst(FieldKey.YEAR));
                music.setTitle(tag.getFirst(FieldKey.TITLE));
                music.setArtist(tag.getFirst(FieldKey.ARTIST));
            }
            Log.d("getMusicInfoByPath", "sbf = " + sbf);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void scanSdCard(final Context context) {
        // Up to API 18, a mount broadcast for the storage root starts a full rescan, and
        // ScanSdReceiver is registered for the scanner's start and finish events.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            IntentFilter intentfilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
            intentfilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
            intentfilter.addDataScheme("file");
            ScanSdReceiver scanSdReceiver = new ScanSdReceiver();
            context.registerReceiver(scanSdReceiver, intentfilter);
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory().getAbsolutePath())));
        } else {
            // Later versions scan the storage root directly and start the ScanMusic service from
            // the completion callback, which runs once the scan of that path ends.
            MediaScannerConnection.scanFile(context, new String[]{Environment.getExternalStorageDirectory().getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {

                @Override
                public void onScanCompleted(String path, Uri uri) {
                    Intent it = new Intent();
                    it.setClass(context, ScanMusic.class);
                    context.startService(it);
                }
            });
        }
    }
}
