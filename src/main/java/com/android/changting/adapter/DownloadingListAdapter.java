/*
 * Shows the shared download queue as a list and draws live progress, size and speed on the first
 * row while a download runs. The owner pushes progress through refresh(title, max, finished),
 * which stores the numbers, reloads the queue from AppContext and redraws. getView then turns
 * those numbers into a bar width, a megabyte ratio and a per-call speed. Each row's delete button
 * carries its Music in the view tag. The active row asks for confirmation and tells the download
 * service to move on, while a waiting row leaves the queue at once.
 */
package com.android.changting.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.changting.AppContext;
import com.android.changting.R;
import com.android.changting.music.bean.Music;
import com.android.changting.music.service.DownLoadMusicService;

import java.util.List;

public class DownloadingListAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Starts as AppContext's download queue; refresh() replaces it with whatever that queue
	 * returns at that moment.
	 */
	private List<Music> data = getData();
	/**
	 * Title of the running task as last reported; while null, the first row counts as active
	 * whatever its title.
	 */
	private String downloadingMusic = null;

	/**
	 * Byte counts from the latest refresh; lastSize keeps the finished count seen at the previous
	 * speed calculation.
	 */
	private int maxSize = 0;
	private int lastSize = 0;
	private int finishedSize = 0;
	/**
	 * Width in pixels the progress bar reaches at 100%.
	 */
	private int screen_width = 0;

	public DownLoadMusicService downloadService = null;

	public DownloadingListAdapter(Context context, int screen_width) {
		this.mContext = context;
		this.screen_width = screen_width;
	}

	public DownLoadMusicService getDownloadService() {
		return downloadService;
	}

	public void setDownloadService(DownLoadMusicService downloadService) {
		this.downloadService = downloadService;
	}

	private List<Music> getData() {
		return AppContext.getDownloadQueue();
	}

	/**
	 * Takes the running task's title, its total bytes and the bytes done so far; the rows redrawn
	 * after notifyDataSetChanged use these values.
	 */
	public void refresh(String title, int MaxSize, int finishedsize) {
		this.downloadingMusic = title;
		this.maxSize = MaxSize;
		this.finishedSize = finishedsize;
		this.data = getData();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int arg0) {
		return data.get(arg0);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Recycled rows are reused as they are; every view below is reset on each call so a reused
		// row never keeps the previous row's state.
		if (convertView == null) {
			convertView = View
					.inflate(mContext, R.layout.downloading_item, null);

		}
		Music downloadtask = data.get(position);
		TextView tv_title = (TextView) convertView.findViewById(R.id.tv_title);
		tv_title.setText(downloadtask.getTitle());
		TextView tv_progress = (TextView) convertView
				.findViewById(R.id.tv_progress);
		ImageButton btn_delete = (ImageButton) convertView
				.findViewById(R.id.btn_delete);
		// Both delete listeners read the task back from this tag.
		btn_delete.setTag(downloadtask);
		View view_progress = convertView.findViewById(R.id.view_progress);
		TextView tv_speed = (TextView) convertView.findViewById(R.id.tv_speed);
		// Only the head of the queue can be the active download, and only if its title matches the
		// reported one or no title was reported.
		if (position == 0
				&& AppContext.isDownloadingmusic()
				&& (downloadingMusic == null || downloadingMusic
						.equals(downloadtask.getTitle()))) {// 正在下载且为图板任务
			setProgress(tv_progress, tv_speed, view_progress);
			btn_delete.setOnClickListener(removeDownloadingItem());
		} else {
			tv_speed.setText("");
			view_progress.setVisibility(View.INVISIBLE);
			tv_progress.setText(downloadtask.getArtist());
			btn_delete.setOnClickListener(removeWaitingItem());
		}

		return convertView;
	}

	/**
	 * Asks before cancelling the running task; the service skips to the next queued task instead
	 * of the adapter removing the row itself.
	 */
	private View.OnClickListener removeDownloadingItem() {
		return new View.OnClickListener() {
			private Music downtask;

			@Override
			public void onClick(View v) {
				downtask = (Music) v.getTag();
				new AlertDialog.Builder(mContext)
						.setMessage(mContext.getString(R.string.sure_delete))
						.setPositiveButton(mContext.getString(R.string.confirm), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								// Checked again at confirm time because the download may have
								// finished or changed while the dialog was open.
								if ((downloadingMusic == null || downloadingMusic
										.equals(downtask.getTitle()))
										&& downloadService != null) {// 正在下载的任务
									downloadService.moveToNext();
									notifyDataSetChanged();
								} else {
									Toast.makeText(mContext, mContext.getString(R.string.download_finished),
											Toast.LENGTH_SHORT).show();
								}
							}
						}).setNegativeButton(mContext.getString(R.string.cancel), null).show();

			}
		};
	}

	private View.OnClickListener removeWaitingItem() {

		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Music downtask = (Music) v.getTag();
				// Removes the task from the app-wide queue and from this adapter's list, so the
				// row disappears without waiting for a refresh.
				AppContext.removeDownLoadTask(downtask);
				data.remove(downtask);
				DownloadingListAdapter.this.notifyDataSetChanged();
			}
		};
	}

	private void setProgress(TextView tv_progress, TextView tv_speed,
			View view_progress) {
		ViewGroup.LayoutParams params = view_progress.getLayoutParams();
		// Bar width is the share of the screen width that matches the finished ratio.
		params.width = caculateProgerss();
		view_progress.setLayoutParams(params);
		view_progress.setVisibility(View.VISIBLE);

		tv_progress.setText(getFinishedRatio());
		// finishedSize != 0 keeps an empty zero-byte state from counting as complete; on
		// completion lastSize is reset so the next task's speed is measured from zero.
		if (finishedSize != 0 && finishedSize == maxSize) {
			Toast.makeText(mContext, downloadingMusic + " " + mContext.getString(R.string.download_finished),
					Toast.LENGTH_SHORT).show();
			 tv_speed.setText(mContext.getString(R.string.downloadfinished));
			lastSize = 0;
		} else {
			tv_speed.setText(caculateSpeed());
		}
	}

	/**
	 * Speed is the byte growth since the previous call divided by 1024 with integer division, so
	 * it reads as K/S only if refreshes come about once a second; for example, 204800 and then
	 * 409600 bytes gives 200K/S.
	 */
	private String caculateSpeed() {
		int diff = finishedSize - lastSize;
		lastSize = finishedSize;
		if (diff < 0) {// 不知道这个值为什么会变成负数
			diff = 0;
		}
		diff = diff / 1024;// 一秒的速度
		Log.d("CTLOG", "finishedSize = " + finishedSize + " lastSize = "
				+ lastSize);
		String speed = diff + "K/S";
		return speed;
	}

	/**
	 * Formats both counts in units of 1048576 bytes with two decimals; for example, 1572864 of
	 * 5242880 bytes gives 1.50M/5.00M.
	 */
	private String getFinishedRatio() {
		double units = 1024 * 1024.0;
		double finished = (double) finishedSize / units;
		double size = (double) maxSize / units;
		String strfinished = String.format("%.2f", finished) + "M/"
				+ String.format("%.2f", size) + "M";
		Log.d("CTLOG", "finished = " + finished + " size = " + size);
		return strfinished;
	}

	/**
	 * A maxSize of zero gives width 0 instead of dividing by zero; for example, with a screen
	 * width of 1080, 250 of 1000 bytes gives 270 px.
	 */
	private int caculateProgerss() {

		int width = 0;
		Log.d("CTLOG", "screen_width = " + screen_width);
		if (maxSize != 0) {
			float progress = screen_width * (((float) finishedSize) / maxSize);
			Log.d("CTLOG", " finishedSize = " + finishedSize + " MaxSize = "
					+ maxSize + "width = " + progress);
			width = (int) progress;
		}
		return width;
	}

	static class ViewHolder {
		TextView tv_title;
		Music downloadtask;
	}

}
