/*
 * Draws LrcView onto a Canvas that records drawText calls and reports which line was drawn in the
 * highlight colour after a seek. With rows at 1000, 5000 and 9000 ms, a line stays highlighted
 * until the next one starts. Nothing is highlighted before the first row. A null lyric draws only
 * the search tip.
 */
package com.android.changting.music.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LrcViewTest {

	private final LrcView view = new LrcView(RuntimeEnvironment.getApplication());

	private final List<String> drawn = new ArrayList<String>();

	/** 画一遍，返回高亮色画的那行 */
	private String highlightedAt(int ms) {
		view.seekLrcToTime(ms);
		String[] row = new String[1];
		drawn.clear();
		// Only text is captured: drawn gets every line, and row keeps the last one drawn in the
		// highlight colour.
		view.onDraw(new Canvas() {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.add(text);
				if (paint.getColor() == Color.parseColor("#1888d4"))
					row[0] = text;
			}
		});
		return row[0];
	}

	@Test
	public void highlightsTheLineSungAtTheTime() {
		// Gives the view a size so onDraw has a height to place rows in.
		view.layout(0, 0, 480, 800);
		view.setLrc(Arrays.asList(new LrcRow(1000, "一"), new LrcRow(5000, "二"), new LrcRow(9000, "三")));
		assertNull(highlightedAt(500));
		assertEquals("一", highlightedAt(1000));
		// 8999 ms is 1 ms before the third row's 9000, so the second line still holds.
		assertEquals("二", highlightedAt(8999));
		// Past the last row, the last line stays highlighted.
		assertEquals("三", highlightedAt(60000));
		assertNull(view.getLoadingTipText());
		// 没有歌词：只画搜索提示
		view.setLrc(null);
		assertNull(highlightedAt(3000));
		assertEquals(Arrays.asList("点击搜索歌词"), drawn);
		assertEquals("点击搜索歌词", view.getLoadingTipText());
	}
}
