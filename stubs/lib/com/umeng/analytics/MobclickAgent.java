/* Stand-in for Umeng's analytics SDK MobclickAgent (not served by any registry): only the members this app calls, all no-ops. */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void updateOnlineConfig(Context context) {
	}

	/**
	 * Does nothing here; Umeng's SDK tracks sessions.
	 */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
