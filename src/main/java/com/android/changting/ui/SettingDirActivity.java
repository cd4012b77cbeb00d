/*
 * Folder browser for choosing the download directory. showDir is the single place that changes
 * currentDir: it refills the shared dirNames list with sorted subfolder names and notifies the
 * adapter. Item clicks go one level down, btn_return goes one level up, and btn_open writes
 * currentDir's path and closes.
 */
package com.android.changting.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.changting.AppContext;
import com.android.changting.R;
import com.android.changting.music.utils.PreferenceHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 选择下载目录：显示当前目录及其子目录，点击子目录进入，btn_return 返回上级，
 * btn_open 选定当前目录（保存到 "setting"/"music_download_dir"）。
 */
public class SettingDirActivity extends Activity implements View.OnClickListener {

	private TextView title_name = null;
	private ListView listView = null;
	private ArrayAdapter<String> adapter = null;
	/**
	 * Backing list of the adapter. showDir changes it in place and never replaces it.
	 */
	private List<String> dirNames = new ArrayList<String>();
	private File currentDir = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_dir);

		ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		Button btn_return = (Button) findViewById(R.id.btn_return);
		btn_return.setOnClickListener(this);
		Button btn_open = (Button) findViewById(R.id.btn_open);
		btn_open.setOnClickListener(this);
		title_name = (TextView) findViewById(R.id.title_name);
		listView = (ListView) findViewById(R.id.listView1);
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, dirNames);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Names are relative to currentDir, so the click builds the child path from it.
				showDir(new File(currentDir, dirNames.get(position)));
			}
		});

		// 从已保存的目录开始，不存在时取最近的存在的上级目录
		File dir = new File(PreferenceHelper.readString(this, "setting",
				"music_download_dir", AppContext.getDownloadPath()));
		// For example, a saved /x/a/b that no longer exists falls back to /x/a, then /x. At the
		// root getParentFile is null, and the loop stops even if no folder was found.
		while (!dir.isDirectory() && dir.getParentFile() != null) {
			dir = dir.getParentFile();
		}
		showDir(dir);
	}

	private void showDir(File dir) {
		currentDir = dir;
		title_name.setText(dir.getAbsolutePath());
		dirNames.clear();
		File[] files = dir.listFiles();
		// listFiles gives null for an unreadable folder, and the list is then shown empty.
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory())
					dirNames.add(f.getName());
			}
		}
		// Natural String order, so upper-case names come before lower-case ones.
		Collections.sort(dirNames);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_return:
			// 返回上级目录
			File parent = currentDir.getParentFile();
			// At the root there is no parent, and the button does nothing.
			if (parent != null)
				showDir(parent);
			break;
		case R.id.btn_open:
			// 选定当前目录
			PreferenceHelper.write(this, "setting", "music_download_dir",
					currentDir.getAbsolutePath());
			// PreferenceHelper.write commits synchronously, so the path is saved before finish.
			finish();
			break;
		default:
			break;
		}
	}
}
