/*
 * Checks the main screen's search box. An empty keyword only shows a toast and starts nothing. A
 * keyword matching no local song opens OnLineMusicActivity with a search URL; its WebView must
 * load exactly that URL, and its back button must finish the page.
 */
package com.android.changting.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.format.Time;
import android.webkit.WebView;
import android.widget.EditText;

import com.android.changting.MainActivity;
import com.android.changting.R;
import com.android.changting.music.utils.PreferenceHelper;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OnlineSearchTest {

	private MainActivity main;

	@Before
	public void setUp() {
		Host.install();
		// 今天已查过更新，免得更新的提示插进来
		Time now = new Time("GMT+8");
		now.setToNow();
		PreferenceHelper.write(Host.app(), "setting", "lastcheckupdateday", now.yearDay);
	}

	/**
	 * Each call builds a fresh MainActivity; the result is null when the search started no
	 * activity.
	 */
	private Intent search(String key) {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) main.findViewById(R.id.edit_search)).setText(key);
		main.findViewById(R.id.btn_search).performClick();
		Host.idleFor(100);
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void emptyKeywordOnlyToasts() {
		assertNull(search(""));
		assertEquals(main.getString(R.string.no_key_word), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void keywordWithoutLocalMatchOpensSearchPage() {
		// One local song that does not match the keyword, so the search falls through to the
		// online page.
		Host.addSong("Blue Hour", "Mira Stone", 5);
		Host.scan(1);

		Intent intent = search("海边的风 周小禾");
		// The expected URL carries the keyword encoded for a query string.
		String url = "http://music.baidu.com/search?key=%E6%B5%B7%E8%BE%B9%E7%9A%84%E9%A3%8E"
				+ "+%E5%91%A8%E5%B0%8F%E7%A6%BE";
		assertEquals(OnLineMusicActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(url, intent.getStringExtra("URL"));

		OnLineMusicActivity page = Robolectric.buildActivity(OnLineMusicActivity.class, intent).setup().get();
		WebView web = page.findViewById(R.id.wv_recommend);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		page.findViewById(R.id.btn_back).performClick();
		assertTrue(page.isFinishing());
	}
}
