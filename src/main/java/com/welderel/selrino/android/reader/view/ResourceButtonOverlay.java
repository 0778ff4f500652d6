/*
 * Shows a resource-type icon and animates a blue ring that grows outward from it and fades as a
 * pulse. setOverlayWithTypeAndCenter picks the bitmap for a type, stores where its top-left corner
 * goes and resets the ring radius and timer. doDraw, called once per frame with an offset, draws
 * only the ring: it widens the ring by elapsed time and fades it past half the bitmap width. When
 * the ring reaches its limit it restarts dimmer, and doDraw returns false once mAnimationSteps
 * reaches zero.
 */
package com.welderel.selrino.android.reader.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.View;

import com.welderel.selrino.android.R;
import com.welderel.selrino.android.util.Constants;

public class ResourceButtonOverlay extends View implements IOverlay {


	public int mOverlayResourceType;
	/**
	 * mCenterX and mCenterY hold the bitmap's top-left corner, that is the given point minus half
	 * the bitmap size; doDraw adds the half back to find the ring center.
	 */
	public float mCenterX = 0f;
	public float mCenterY = 0f;

	final Resources mResources = getResources();

	private final Paint mPaint = new Paint();
	private final MaskFilter mMaskFilter = new BlurMaskFilter(4, BlurMaskFilter.Blur.SOLID);
	private float mCircleRadius = 0f;
	/**
	 * Counts the ring passes left; each time the ring reaches its limit this drops by one, and
	 * doDraw returns false at zero, so the default gives two passes.
	 */
	public int mAnimationSteps = 2;
	/**
	 * The first pass starts fully opaque and fades 25 per frame; later passes restart at 125 and
	 * fade 12 per frame.
	 */
	private int mAlpha = 255;
	/**
	 * Time of the previous frame in milliseconds, so the ring's growth follows elapsed time rather
	 * than the frame count.
	 */
	private long mAnimationStartTime = 0;
	private int mAlphaStep = 25;
	public boolean mNeedToDraw = true;
	public Bitmap mOverlayBitmap = null;
	private final DisplayMetrics mDisplayMetrics;

	public ResourceButtonOverlay(Context context) {
		super(context);

		mPaint.setMaskFilter(mMaskFilter);
		mPaint.setStrokeWidth(3);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(getResources().getColor(R.color.blue));

		mDisplayMetrics = context.getResources().getDisplayMetrics();
	}

	@Override
	public void show() {
		if (getVisibility() != View.VISIBLE) {
			setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void hide() {
		if (getVisibility() == View.VISIBLE) {
			setVisibility(View.INVISIBLE);
		}  
	}	
	
	@Override	
	public boolean isVisible() {
		return getVisibility() == View.VISIBLE;
	}

	public void setOverlayWithTypeAndCenter(int type, float x, float y) {
		mOverlayResourceType = type;
		switch(mOverlayResourceType) {
		case Constants.RESOURCE_TYPE_VIDEO:
			mOverlayBitmap = BitmapFactory.decodeResource( mResources, R.drawable.widget_button_play);
			break;
		case Constants.RESOURCE_TYPE_WIDGET:
			mOverlayBitmap = BitmapFactory.decodeResource( mResources, R.drawable.widget_button_link);
			break;
		case Constants.RESOURCE_TYPE_URL:
			mOverlayBitmap = BitmapFactory.decodeResource( mResources, R.drawable.widget_button_link);
			break;
		case Constants.RESOURCE_TYPE_AUDIO:
			mOverlayBitmap = BitmapFactory.decodeResource( mResources, R.drawable.widget_button_audio);
			break;
		case Constants.RESOURCE_TYPE_360:
			mOverlayBitmap = BitmapFactory.decodeResource( mResources, R.drawable.widget_button_360);
			break;
		case Constants.RESOURCE_TYPE_SHOP:
			mOverlayBitmap = BitmapFactory.decodeResource( mResources, R.drawable.widget_button_shop);
			break;
		case Constants.RESOURCE_TYPE_GAME:
			mOverlayBitmap = BitmapFactory.decodeResource( mResources, R.drawable.widget_button_games);
			break;
		case Constants.RESOURCE_TYPE_EMAIL:
			mOverlayBitmap = BitmapFactory.decodeResource( mResources, R.drawable.widget_button_email);
			break;
		case Constants.RESOURCE_TYPE_MAPS:
			mOverlayBitmap = BitmapFactory.decodeResource( mResources, R.drawable.widget_button_gmap);
			break;
		default:
			mOverlayBitmap = null;
		}

		if (null != mOverlayBitmap) {
			// Example: for an 80-pixel-wide bitmap and x = 200, mCenterX is 160 and the ring
			// starts at radius 20.
			mCenterX = x - mOverlayBitmap.getWidth()  / 2.f;
			mCenterY = y - mOverlayBitmap.getHeight() / 2.f;
			mCircleRadius = mOverlayBitmap.getWidth() / 4.f;
			mAnimationStartTime = System.currentTimeMillis();
		}
	}

	public boolean doDraw(Canvas canvas, int x, float y) {
		// draw circles
		boolean ret = true;
		if (mNeedToDraw){
			// For an 80-pixel bitmap the ring grows to about 53.3 and starts fading once past 40.
			if (mCircleRadius < mOverlayBitmap.getWidth()/1.5f) {
				if (mCircleRadius > (mOverlayBitmap.getWidth()/2.f)) {
					// Clamped at 0; from 255 in steps of 25 the alpha reaches 5 after ten frames
					// and 0 on the eleventh.
					mAlpha = (int) Math.max(mAlpha - mAlphaStep, 0f);
				}
	            mPaint.setAlpha(mAlpha);
				canvas.drawCircle(mCenterX+x + mOverlayBitmap.getWidth()/2.f,
						mCenterY+y + mOverlayBitmap.getHeight()/2.f,
						mCircleRadius, mPaint);
				// The radius grows 0.02 pixels per elapsed millisecond, so a 50 ms frame adds 1
				// pixel; it grows after drawing, so each frame shows the previous radius.
				mCircleRadius += (System.currentTimeMillis() - mAnimationStartTime) * 0.02f;
				mAnimationStartTime = System.currentTimeMillis();
			} else {
				// A frame that ends a pass draws nothing and resets the radius to a quarter of the
				// width.
				mCircleRadius = mOverlayBitmap.getWidth() / 4.f;
				mAlpha = 125;
				mAlphaStep = 12;
				mAnimationSteps -= 1;
			}
			if (mAnimationSteps <= 0) {
				ret = false;
			}
		}
		return ret;
	}
}
