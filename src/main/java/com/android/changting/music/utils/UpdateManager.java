/*
 * Checks a version-info map for an available update, downloads the APK to the external download
 * folder, and launches the package installer once the file's MD5 matches the map. The map must
 * hold "update", "version", "url" and "md5"; the constructors add "name". In foreground mode the
 * user confirms, a progress dialog follows the download, and a finished download installs at once.
 * In background mode the download runs silently and the user is asked before installing. A worker
 * thread does the download and posts progress and finish messages to mHandler, while mSavePath,
 * progress, downloadbg and cancelUpdate are shared between the thread and the UI callbacks.
 */
package com.android.changting.music.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.changting.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class UpdateManager {

	// Download
	private static final int DOWNLOADDING = 1;
	// DownloadFinish
	private static final int DOWNLOAD_FINISH = 2;
	// HashMap save version infomations
	HashMap<String, String> mHashMap;
	// DownloadPath
	private String mSavePath;
	// Record progress
	private int progress;

	/**
	 * When true, checkUpdate downloads without a dialog or a "no update" toast, and the finish
	 * message asks before installing; accepting the notice dialog sets it to false.
	 */
	private boolean downloadbg;
	// Cancel
	private boolean cancelUpdate = false;

	private Context mContext;

	/**
	 * Created only by showDownloadDialog, so it stays null in background mode; every use checks
	 * for null first.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * The caller's map is changed in place: version "2.1" gives the name "Chanting2.1.apk", which
	 * checkUpdate, the download thread and installApk all use.
	 */
	public UpdateManager(Context context, HashMap<String, String> map) {
		this.mContext = context;
		this.mHashMap = map;
		mHashMap.put("name", "Chanting" + mHashMap.get("version") + ".apk");
		this.downloadbg = false;

	}

	public UpdateManager(Context context, HashMap<String, String> map, boolean downloadbg) {
		this.mContext = context;
		this.mHashMap = map;
		mHashMap.put("name", "Chanting" + mHashMap.get("version") + ".apk");
		this.downloadbg = downloadbg;
	}

	/**
	 * Built with no Looper argument, so it handles messages on the thread that constructed this
	 * object; the worker thread sends only message codes, and the handler reads progress from the
	 * shared field.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// DOWNLOAD
			case DOWNLOADDING:
				// setprogress
System.out.println(progress);
				if (progressDialog != null)
					progressDialog.setProgress(progress);
				break;
			case DOWNLOAD_FINISH:
				// dowloadfinish and install
				if (downloadbg) {
					if (progressDialog != null)
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
							progressDialog = null;
						}
					showConfirmInstallDialogMy();
				} else {
					installApk();
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * The custom layout is set after show(), so it replaces the content the dialog has already
	 * shown.
	 */
	private void showConfirmInstallDialogMy() {
		final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.update_alert_dialog);

		Button cancelupdate = (Button) window.findViewById(R.id.bt_cancel);
		Button update = (Button) window.findViewById(R.id.bt_update);

		TextView tv_message = (TextView) window.findViewById(R.id.tv_message);
		ViewGroup.LayoutParams params = tv_message.getLayoutParams();
		tv_message.setLayoutParams(params);
		tv_message.setText(R.string.soft_downloaded_confirm_install);

		cancelupdate.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dlg.cancel();
			}
		});
		update.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dlg.cancel();
				installApk();
			}
		});
	}

	private void showConfirmInstallDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.soft_update_title);
		builder.setMessage(R.string.soft_downloaded_confirm_install);
		builder.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// 	Install
				installApk();
			}
		});
		builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// ignore install
			}
		});
		Dialog noticeDialog = builder.create();
		noticeDialog.show();
	}

	/**
	 * In background mode an existing file whose MD5 matches skips the download; the && keeps
	 * getFileMD5 from running when the file is absent. Any other file is deleted before a fresh
	 * download.
	 */
	public void checkUpdate() {
		if (isUpdate()) {
			if (downloadbg) {
				String sdpath = Environment.getExternalStorageDirectory() + "/";
				mSavePath = sdpath + "download";
				File apkfile = new File(mSavePath, mHashMap.get("name"));
				if (apkfile.exists() && MD5Helper.getFileMD5(apkfile.getPath()).equals(mHashMap.get("md5"))) {
					showConfirmInstallDialogMy();
				} else {
					apkfile.delete();
					downloadApk();
				}
			} else {
				showNoticeDialogMy();
			}
		} else {
			// The "no update" toast appears only for a foreground check.
			if (!downloadbg) {
				Toast.makeText(mContext, R.string.soft_update_no, Toast.LENGTH_SHORT).show();
			}

		}
	}


	private void showNoticeDialogMy() {
		final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.update_alert_dialog);

		Button cancelupdate = (Button) window.findViewById(R.id.bt_cancel);
		Button update = (Button) window.findViewById(R.id.bt_update);

		TextView tv_message = (TextView) window.findViewById(R.id.tv_message);
		String message = mContext.getString(R.string.soft_update_find_new);
		// With version "2.1" the text reads the find-new string, then "Version 2.1" and a newline,
		// then the update-now string.
		message += "Version " + mHashMap.get("version") + "\n";
		message += mContext.getString(R.string.soft_update_now);
		tv_message.setText(message);
		
		cancelupdate.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dlg.cancel();
			}
		});
		update.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dlg.cancel();
				// Switching to foreground mode here makes the thread post progress and makes the
				// finish message install without a second prompt.
				downloadbg = false;
				showDownloadDialog();
			}
		});
	}


	private void showDownloadDialog() {
		progressDialog = new ProgressDialog(mContext);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(mContext.getString(R.string.soft_updating));
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				progressDialog.dismiss();
				progressDialog = null;
				// The loop sees this flag only after its current read returns, and it then stops
				// without a finish message.
				cancelUpdate = true;
			}
		});

		progressDialog.show();

		downloadApk();
	}

	private void downloadApk() {
		new DownloadApkThread().start();
	}

	/**
	 * A map without "update" makes get return null, and the equals call then throws a
	 * NullPointerException.
	 */
	public boolean isUpdate() {
		return mHashMap.get("update").equals("true");
	}



	private class DownloadApkThread extends Thread {
		@Override
		public void run() {
			try {
				// Without mounted external storage nothing is downloaded and no finish message is
				// sent.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					String sdpath = Environment.getExternalStorageDirectory() + "/";
					mSavePath = sdpath + "download";
					URL url = new URL(mHashMap.get("url"));
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.connect();
					// This is -1 when the server sends no length, and the finish test below
					// accepts that case.
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();

					File file = new File(mSavePath);
					if (!file.exists()) {
						file.mkdir();
					}

					File apkFile = new File(mSavePath, mHashMap.get("name"));
					if (apkFile.exists()) {
						apkFile.delete();
					}
					FileOutputStream fos = new FileOutputStream(apkFile);
					int count = 0;
					byte[] buf = new byte[1024];
					do {
						int numread = is.read(buf);
						if (numread >= 0) {
							count += numread;
							fos.write(buf, 0, numread);
						}

						// The value is a percentage of the bytes read so far; for example, 512000
						// of 1024000 bytes gives 50.
						progress = (int) (((float) count / length) * 100);
						if (!downloadbg) {
							mHandler.sendEmptyMessage(DOWNLOADDING);
						}

						// The download finishes when a read returns no data and either every
						// expected byte has arrived or the length was unknown.
						if (numread <= 0 && (length == count || length == -1)) {
							// 	FinishTheLoad
							mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
							break;
						}
						// stream ended before the expected length was read
						if (numread < 0) {
							break;
						}
					} while (!cancelUpdate);

					fos.close();
					is.close();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// In foreground mode the dialog is closed when the thread ends, whether the download
			// succeeded, failed or was cancelled.
			if (!downloadbg) {
				if (progressDialog != null)
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog = null;
					}
			}
		}
	}


	private void installApk() {
		File apkfile = new File(mSavePath, mHashMap.get("name"));
		if (!apkfile.exists()) {
			return;
		}
		String fileMd5 = MD5Helper.getFileMD5(apkfile.getPath());
		if (fileMd5 == null || !fileMd5.equals(mHashMap.get("md5"))) {
			apkfile.delete();
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
		mContext.startActivity(i);
	}
}
