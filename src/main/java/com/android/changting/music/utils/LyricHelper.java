/*
 * Loads a song's saved .lrc file and turns each line's leading time tags into LrcRow entries
 * sorted by time, ready for LrcView.setLrc.
 */
package com.android.changting.music.utils;

import com.android.changting.AppContext;
import com.android.changting.music.bean.Music;
import com.android.changting.music.ui.widget.LrcRow;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LyricHelper {

    /** [mm:ss.xx] 或 [mm:ss] 时间标签 **/
    private static final Pattern TAG = Pattern.compile("\\[(\\d+):(\\d+)(?:\\.(\\d+))?\\]");

    /**
     * 读取歌曲已保存的歌词，按时间排序；没有歌词时返回 null
     */
    public List<LrcRow> resolve(Music music) {
        if (music == null || music.getTitle() == null) {
            return null;
        }
        // The same folder and title-based name that DownMusicLrc writes to.
        File file = new File(AppContext.getDownloadPath() + "/lrc", music.getTitle() + ".lrc");
        if (!file.exists()) {
            return null;
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
        List<LrcRow> rows = new ArrayList<LrcRow>();
        for (String line : lines) {
            // 一行可带多个时间标签，文字在最后一个标签之后
            Matcher m = TAG.matcher(line);
            List<Integer> times = new ArrayList<Integer>();
            int end = 0;
            // Only tags at the start of the line and back to back count. Header tags with letters,
            // such as [ar:...], don't match, give no times and add no rows.
            while (m.find() && m.start() == end) {
                // [01:23.45] gives 60000 + 23000, then 45 padded to 450 ms, for 83450 in all.
                // [01:23.4] adds 400.
                int ms = Integer.parseInt(m.group(1)) * 60000 + Integer.parseInt(m.group(2)) * 1000;
                if (m.group(3) != null) {
                    // .xx 为百分之一秒，.xxx 为毫秒
                    ms += Integer.parseInt((m.group(3) + "00").substring(0, 3));
                }
                times.add(ms);
                end = m.end();
            }
            for (int time : times) {
                // A line like [00:10][00:20]hi yields two rows with the same text.
                rows.add(new LrcRow(time, line.substring(end).trim()));
            }
        }
        if (rows.isEmpty()) {
            return null;
        }
        // The sort is stable, so rows with equal times keep their file order.
        Collections.sort(rows);
        return rows;
    }
}
