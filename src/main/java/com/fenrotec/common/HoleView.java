/*
 * Draws a solid background with a transparent circular hole at its center. On each draw an
 * offscreen ARGB bitmap is filled with the background color. A circle painted in CLEAR mode then
 * erases its pixels to transparent, and the bitmap is copied onto the view's canvas. onSizeChanged
 * recenters the hole and rebuilds the bitmap, onDetachedFromWindow recycles it, and onDraw
 * recreates it when it is missing.
 */
package com.fenrotec.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class HoleView extends View {
	private static final String TAG = HoleView.class.getCanonicalName();
	private Bitmap mBackground;
	private int backgroundColor;
	private Paint mCirclePaint;
	private float mRadius;
	private PointF mCenter;
	private Canvas mCanvas;

	public HoleView(Context context) {
		super(context);
		initialize();
	}

	public HoleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr);
		initialize();
	}

	public HoleView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize();
	}

	public HoleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	private void initialize() {
		backgroundColor = Color.WHITE;
		mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mCirclePaint.setColor(Color.WHITE);
		// CLEAR mode makes the circle erase pixels to transparent rather than paint them, so the
		// paint color does not show.
		mCirclePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		mCenter = new PointF();
	}

	/**
	 * The new color appears on the next draw, since no invalidate is requested here.
	 */
	public void setColor(int color) {
		this.backgroundColor = color;
	}

	/**
	 * A non-zero radius set before the first size change is kept, because onSizeChanged only picks
	 * a default when the radius is 0.
	 */
	public void setRadius(int radius) {
		this.mRadius = radius;
		requestLayout();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The bitmap and canvas are released on detach and at a zero size; they are made again
		// at the current size, and a zero size draws nothing.
		if (null == mBackground && 0 != getWidth() && 0 != getHeight()) {
			mBackground = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBackground);
		}
		if (null == mBackground) {
			return;
		}
		// Refilling the whole background first restores the pixels the previous hole cleared, so a
		// smaller radius or a new color draws correctly.
		mCanvas.drawColor(backgroundColor);
		mCanvas.drawCircle(mCenter.x, mCenter.y, mRadius, mCirclePaint);
		canvas.drawBitmap(mBackground, 0, 0, null);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		mCenter.x = ((float) w) / 2;
		mCenter.y = ((float) h) / 2;
		// Defaults to the largest circle that fits. For a 300x200 view the center is (150,100) and
		// the radius becomes 100, which then persists through later size changes.
		if (0 == mRadius) {
			mRadius = Math.min(mCenter.x, mCenter.y);
		}
		if(null != mBackground) {
			// The old bitmap no longer matches the size, so it is recycled. If a dimension is zero
			// it stays null, and onDraw draws nothing.
			mBackground.recycle();
			mBackground = null;
		}
		if(0 != w && 0 != h) {
			mBackground = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBackground);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		Log.d(TAG, "onDetachedFromWindow");
		super.onDetachedFromWindow();
		if(null != mBackground) {
			mBackground.recycle();
			mBackground = null;
			Log.d(TAG, "mBackground = null;");
		}
		if(null != mCanvas) {
			mCanvas.setBitmap(null);
			mCanvas = null;
			Log.d(TAG, "mCanvas = null;");
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Preferred size is 100x100 pixels when the parent does not fix a dimension.
		int desiredWidth = 100;
		int desiredHeight = 100;

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int width;
		int height;

		//Measure Width
		if (widthMode == MeasureSpec.EXACTLY) {
			//Must be this size
			width = widthSize;
			// Height follows width at the 100:100 ratio. An exact width of 240 makes the preferred
			// height 240, which AT_MOST caps at heightSize and UNSPECIFIED uses as is.
			desiredHeight = width * desiredHeight / desiredWidth;
		} else if (widthMode == MeasureSpec.AT_MOST) {
			//Can't be bigger than...
			width = Math.min(desiredWidth, widthSize);
		} else {
			//Be whatever you want
			width = desiredWidth;
		}

		//Measure Height
		if (heightMode == MeasureSpec.EXACTLY) {
			//Must be this size
			height = heightSize;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			//Can't be bigger than...
			height = Math.min(desiredHeight, heightSize);
		} else {
			//Be whatever you want
			height = desiredHeight;
		}

		//MUST CALL THIS
		setMeasuredDimension(width, height);
	}
}
