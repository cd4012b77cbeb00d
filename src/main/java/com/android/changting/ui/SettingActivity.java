/*
 * Settings screen that opens the scan, download directory and about screens, keeps the auto-search
 * checkbox in preferences, and runs an update check. checkforUpdate shows a cancellable progress
 * dialog and starts checkUpdateThread off the main thread. That thread posts the encrypted package
 * name and version, fills mHashMap from the JSON reply, and sends a message to handler. The
 * handler runs on the main thread, dismisses the dialog, and either hands mHashMap to
 * UpdateManager or shows a connection-failure toast. user_cancel is shared between the dialog's
 * cancel callback and the thread.
 */
package com.android.changting.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.changting.AppContext;
import com.android.changting.R;
import com.android.changting.music.utils.AESCrypto;
import com.android.changting.music.utils.PreferenceHelper;
import com.android.changting.music.utils.UpdateManager;

import java.util.HashMap;

import org.json.JSONObject;

public class SettingActivity extends Activity implements View.OnClickListener {

	private ImageButton btn_back = null;
	/**
	 * Message codes the update thread sends to handler.
	 */
	private static final int TJ_UPDATE_TIPS = 2;
	private static final int TJ_NO_UPDATE_TIPS = 3;
	private static final int TJ_UPDATE_ERROR_TIPS = 4;
	private LinearLayout sacn_local = null;
	private CheckBox ckb_auto_search = null;
	/**
	 * Reset at the start of each check and set when the dialog is cancelled; a set flag stops the
	 * thread from sending the success message.
	 */
	private static boolean user_cancel = false;
	private LinearLayout layoutabout = null;
	private LinearLayout layout_set_dir = null;
	private LinearLayout layout_check_update = null;
	private ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);
		initView();
	}

	private void initView() {
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		sacn_local = (LinearLayout) findViewById(R.id.sacn_local);
		sacn_local.setOnClickListener(this);
		ckb_auto_search = (CheckBox) findViewById(R.id.ckb_auto_search);
		// The stored value (false if never saved) is applied before the listener is attached, so
		// this initial setChecked does not write back to preferences.
		if (autoSearchLrcAndPic()) {
			ckb_auto_search.setChecked(true);
		} else {
			ckb_auto_search.setChecked(false);
		}
		ckb_auto_search
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						saveAutoSearchLirAndPicMode(isChecked);

					}
				});

		layoutabout = (LinearLayout) findViewById(R.id.about);
		layoutabout.setOnClickListener(this);
		layout_set_dir = (LinearLayout) findViewById(R.id.download_dir);
		layout_set_dir.setOnClickListener(this);
		layout_check_update = (LinearLayout) findViewById(R.id.check_update);
		layout_check_update.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.sacn_local:
			startActivity(new Intent(SettingActivity.this, ScanActivity.class));
			break;
		case R.id.download_dir:
			startActivity(new Intent(SettingActivity.this,
					SettingDirActivity.class));
			break;
		case R.id.check_update:
			checkforUpdate();
			break;
		case R.id.about:
			startActivity(new Intent(SettingActivity.this, AboutActivity.class));
			break;
		default:
			break;
		}
	}

	private void checkforUpdate() {
		user_cancel = false;
		// The dialog is indeterminate and cancelable; cancelling dismisses it and marks the check
		// as abandoned.
		progressDialog = ProgressDialog.show(this, "",
				getString(R.string.soft_version_checking), true, true,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						progressDialog.dismiss();
						user_cancel = true;

					}
				});
		// The network request runs on its own thread; its results return only through handler
		// messages.
		new Thread(new checkUpdateThread(SettingActivity.this)).start();
	}

	/**
	 * Built when the activity is created on the main thread, so handleMessage runs there and may
	 * touch the dialog and show toasts.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			Log.d("SettingActivity", "handler mode msg.what" + msg.what);

			switch (msg.what) {

			// The null check skips a message that arrives when no dialog has ever been shown.
			case TJ_UPDATE_TIPS:
				if (progressDialog != null) {
					progressDialog.dismiss();
					updateSoftware();
				}
				break;
			case TJ_UPDATE_ERROR_TIPS:
				if (progressDialog != null) {
					progressDialog.dismiss();
					Toast.makeText(SettingActivity.this, R.string.conect_failed,
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	class checkUpdateThread implements Runnable {
		private Context context;

		public checkUpdateThread(Context context) {
			this.context = context;
		}

		@Override
		public void run() {
			// Keeps only the last five characters of the version name, e.g. "release-2.1.3"
			// becomes "2.1.3".
			String Version = AppContext.getApkVersion(context);
			Version = Version.substring(Version.length() - 5, Version.length());
			// The request body is the package name and the shortened version joined by "&",
			// encrypted by AESCrypto before posting.
			String sendpar = AESCrypto.encrypt(getPackName(context) + "&"
					+ Version);
			try {
				String response = HttpConnectHelper.doPost(
						"https://update.example/gtap/", sendpar);

				// A null or empty reply is turned into an exception so it takes the same error
				// path as a network failure.
				if (TextUtils.isEmpty(response)) {
					throw new Exception("no response!!");
				}

				// All four keys must be present; a missing key makes getBoolean or getString
				// throw, which sends the error message.
				JSONObject jobject = new JSONObject(response);
				// 判断是否有新版本
				boolean update = jobject.getBoolean("update");
				// Stored as the strings "true" or "false" because the map holds only strings.
				if (update) {
					mHashMap.put("update", "true");
				} else {
					mHashMap.put("update", "false");
				}
				String url = jobject.getString("url");
				mHashMap.put("url", url);
				String version = jobject.getString("version");
				mHashMap.put("version", version);
				String md5 = jobject.getString("md5");
				mHashMap.put("md5", md5);
				// Only the success path checks for cancellation.
				if (user_cancel == false) {
					Message msg = handler.obtainMessage();
					msg.what = TJ_UPDATE_TIPS;
					handler.sendMessage(msg);
				}

			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage();
				msg.what = TJ_UPDATE_ERROR_TIPS;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Written by the update thread before it sends the success message, then read by UpdateManager
	 * on the main thread.
	 */
	HashMap<String, String> mHashMap = new HashMap<String, String>();

	private void updateSoftware() {
		UpdateManager updatemanager = new UpdateManager(SettingActivity.this,
				mHashMap);
		updatemanager.checkUpdate();
	}

	private void saveAutoSearchLirAndPicMode(boolean mode) {
		// Saved in the "setting" preferences under "autosearch", the same key autoSearchLrcAndPic
		// reads.
		PreferenceHelper.write(this, "setting", "autosearch", mode);
	}

	private boolean autoSearchLrcAndPic() {
		return PreferenceHelper.readBoolean(this, "setting", "autosearch",
				false);
	}

	// 返回包名
	private String getPackName(Context context) {
		// Returns the package name, which forms the first part of the update request.
		String packname = context.getPackageName();
		return packname;
	}

}
