/*
 * Draws lyrics centred on the current row, or a single tip text when there are none. setLrc loads
 * rows and resets the highlight. seekLrcToTime picks the row for a play position and redraws only
 * on a change. onDraw lays the rows out from the middle of the view.
 */
package com.android.changting.music.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.List;

/**
 * 歌词视图：当前唱到的一行高亮并居中
 */
public class LrcView extends View {

	private static final String TIP_SEARCH = "点击搜索歌词";

	private List<LrcRow> mRows;

	/** 当前高亮行，-1 表示还没唱到第一行 **/
	private int mCurRow = -1;

	/**
	 * Non-null means tip mode: rows are neither searched nor drawn.
	 */
	private String mTipText = TIP_SEARCH;

	private Paint mNormalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private Paint mHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/** 行高 **/
	private float mRowHeight;

	public LrcView(Context context) {
		this(context, null);
	}

	public LrcView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
				getResources().getDisplayMetrics());
		mNormalPaint.setTextSize(size);
		mNormalPaint.setColor(Color.WHITE);
		mNormalPaint.setTextAlign(Paint.Align.CENTER);
		mHighlightPaint.setTextSize(size);
		mHighlightPaint.setColor(Color.parseColor("#1888d4"));
		mHighlightPaint.setTextAlign(Paint.Align.CENTER);
		mRowHeight = size * 2;
	}

	/**
	 * 设置歌词，null 时显示搜索提示
	 */
	public void setLrc(List<LrcRow> rows) {
		mRows = rows;
		mCurRow = -1;
		// An empty list is treated like null.
		mTipText = (rows == null || rows.isEmpty()) ? TIP_SEARCH : null;
		invalidate();
	}

	/**
	 * 高亮 ms 时刻正在唱的一行（时间不大于 ms 的最后一行）
	 */
	public void seekLrcToTime(int ms) {
		if (mTipText != null) {
			return;
		}
		int row = -1;
		for (int i = 0; i < mRows.size(); i++) {
			// Relies on rows sorted by time. With times 0, 5000 and 9000, ms 6000 gives row 1, and
			// an ms before the first row gives -1.
			if (mRows.get(i).time <= ms) {
				row = i;
			} else {
				break;
			}
		}
		if (row != mCurRow) {
			mCurRow = row;
			invalidate();
		}
	}

	public String getLoadingTipText() {
		return mTipText;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float x = getWidth() / 2f;
		float y = getHeight() / 2f;
		if (mTipText != null) {
			canvas.drawText(mTipText, x, y, mNormalPaint);
			return;
		}
		// 当前行画在中间，其余行按行高上下排开
		for (int i = 0; i < mRows.size(); i++) {
			// Before the first row is reached, row 0 sits in the middle unhighlighted. With height
			// 800, row height 64 and current row 3, row 5 is drawn at 528.
			float rowY = y + (i - Math.max(mCurRow, 0)) * mRowHeight;
			// Skips rows above the top or more than one row below the bottom.
			if (rowY < 0 || rowY > getHeight() + mRowHeight) {
				continue;
			}
			canvas.drawText(mRows.get(i).content, x, rowY,
					i == mCurRow ? mHighlightPaint : mNormalPaint);
		}
	}
}
