/*
 * Draws a 270-degree gauge: a grey track arc, a blue arc on top whose sweep follows the progress,
 * and the percentage as text in the centre. setProgress clamps and stores the value, updates the
 * accessibility description and requests a redraw. onDraw fits a square arc into the view's
 * smaller side.
 */
package com.quatalor.core.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A gauge: an arc filled to the progress, from 0 to 100, with the percentage in its middle.
 */
public class ArcProgress extends View {

	/**
	 * Canvas angles run clockwise from 3 o'clock, so starting at 135 and sweeping 270 ends at 45,
	 * which leaves a 90-degree gap centred at the bottom.
	 */
	private static final float START_ANGLE = 135;
	private static final float SWEEP = 270;

	private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mBounds = new RectF();
	private int mProgress;

	public ArcProgress(Context context) {
		this(context, null);
	}

	public ArcProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		float stroke = Utils.dp2px(getResources(), 8);
		mTrackPaint.setStyle(Paint.Style.STROKE);
		mTrackPaint.setStrokeWidth(stroke);
		mTrackPaint.setColor(Color.rgb(0xDD, 0xDD, 0xDD));
		mProgressPaint.set(mTrackPaint);
		mProgressPaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
		mTextPaint.setColor(Color.rgb(0x21, 0x21, 0x21));
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(Utils.dp2px(getResources(), 20));
	}

	public void setProgress(int progress) {
		// Held to 0..100, e.g. 150 becomes 100 and -5 becomes 0.
		mProgress = Math.max(0, Math.min(100, progress));
		setContentDescription(mProgress + "%");
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The inset is the full stroke width, which keeps the stroke drawn around the arc's path
		// inside the view.
		float inset = mTrackPaint.getStrokeWidth();
		float size = Math.min(getWidth(), getHeight()) - 2 * inset;
		mBounds.set(inset, inset, inset + size, inset + size);
		canvas.drawArc(mBounds, START_ANGLE, SWEEP, false, mTrackPaint);
		// Progress 40 sweeps 270 * 40 / 100 = 108 degrees.
		canvas.drawArc(mBounds, START_ANGLE, SWEEP * mProgress / 100f, false, mProgressPaint);
		// Adding a third of the text size to the centre lowers the baseline so the digits sit
		// about in the middle.
		canvas.drawText(mProgress + "%", mBounds.centerX(), mBounds.centerY() + mTextPaint.getTextSize() / 3, mTextPaint);
	}
}
