/*
 * Holds one Matrix that maps the drawable into the view's content area. fitImage resets it, and
 * touch handling changes it in place and hands it back through setImageMatrix after each change.
 * mZoom tracks the scale relative to the fitted matrix, so pinching is clamped against it and
 * panning is allowed only above 1. canScrollHorizontally reads the same matrix to let a parent
 * pager move on once the image edge is on screen.
 */
package com.pelledex.pelledex365.custom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Page view of the preview pager. The image is fitted and centred like fitCenter; two fingers
 * zoom it (up to MAX_ZOOM times the fitted size) and one finger pans it while zoomed. A new image
 * or a new size brings it back to the fitted view.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_ZOOM = 4f;

	private Matrix mMatrix = new Matrix();
	private ScaleGestureDetector mScaleDetector;
	private PointF mLast = new PointF();
	/** Zoom relative to the fitted image: 1 is fitted. */
	private float mZoom = 1f;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		// Without MATRIX, the matrix set by fitImage and by the gestures would be ignored.
		setScaleType(ScaleType.MATRIX);
		fitImage();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/**
	 * Scales the image to fit inside the view, centred, and forgets any zoom. It does nothing until
	 * the view has a size and a drawable (so also while the superclass constructor runs, before
	 * the fields are set).
	 */
	private void fitImage() {
		Drawable drawable = getDrawable();
		int width = getContentWidth();
		int height = getContentHeight();
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
				|| width <= 0 || height <= 0) {
			return;
		}
		// CENTER keeps the aspect ratio: a 2000x1000 image in a 1000x1000 content area is scaled
		// by 0.5 to 1000x500 and moved down 250.
		mMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
				new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
		mZoom = 1f;
		setImageMatrix(mMatrix);
	}

	private int getContentWidth() {
		// The matrix works in content coordinates, which start inside the padding, so these sizes
		// leave the padding out.
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	private int getContentHeight() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}

	/**
	 * Where the image is drawn now, in the view's content coordinates.
	 */
	private RectF getImageRect() {
		Drawable drawable = getDrawable();
		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		mMatrix.mapRect(rect);
		return rect;
	}

	/**
	 * Keeps the image on screen: an axis smaller than the view is centred, a larger one may not
	 * leave a gap at either edge.
	 */
	private void fixTranslation() {
		RectF rect = getImageRect();
		float dx = getFix(rect.left, rect.right, getContentWidth());
		float dy = getFix(rect.top, rect.bottom, getContentHeight());
		mMatrix.postTranslate(dx, dy);
	}

	private float getFix(float start, float end, float size) {
		if (end - start <= size) {
			// An image 500 wide at left 100 in a 1000 wide view gets (1000 - 500) / 2 - 100 = 150,
			// which puts it at 250..750.
			return (size - (end - start)) / 2 - start;
		}
		if (start > 0) {
			return -start;
		}
		if (end < size) {
			return size - end;
		}
		return 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) {
			return super.onTouchEvent(event);
		}
		// The detector sees every event first, so isInProgress below already reflects this event.
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mLast.set(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger starts a pinch, which the pager must not take for a swipe.
				getParent().requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Pan on from the finger that stays down, so the image does not jump.
				int stay = event.getActionIndex() == 0 ? 1 : 0;
				mLast.set(event.getX(stay), event.getY(stay));
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1 && mZoom > 1f) {
					mMatrix.postTranslate(event.getX() - mLast.x, event.getY() - mLast.y);
					fixTranslation();
					setImageMatrix(mMatrix);
				}
				// mLast is updated on every move, even without a pan, so the next pan starts from
				// where the finger is now.
				mLast.set(event.getX(), event.getY());
				break;
		}
		// Claiming every event keeps the later moves and ups coming to this view.
		return true;
	}

	/**
	 * While zoomed, the pager asks this before taking a horizontal drag: the image pans until its
	 * edge is reached, and only then does the pager turn the page.
	 */
	@Override
	public boolean canScrollHorizontally(int direction) {
		if (getDrawable() == null || mZoom <= 1f) {
			return false;
		}
		RectF rect = getImageRect();
		if (direction < 0) {
			// The half-pixel margin ignores float rounding left behind after fixTranslation aligns
			// an edge.
			return rect.left < -0.5f;
		}
		return rect.right > getContentWidth() + 0.5f;
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Clamped to 1..MAX_ZOOM: at mZoom 3.5 a gesture factor of 1.5 gives 4, and the matrix
			// is then scaled by 4 / 3.5, about 1.14.
			float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * detector.getScaleFactor()));
			float factor = zoom / mZoom;
			mZoom = zoom;
			// Reaching 1 refits from scratch instead of scaling, so any drift from many small
			// steps is dropped.
			if (mZoom == 1f) {
				fitImage();
				return true;
			}
			// The focus comes in view coordinates, so the padding is taken off to match the
			// matrix.
			mMatrix.postScale(factor, factor, detector.getFocusX() - getPaddingLeft(),
					detector.getFocusY() - getPaddingTop());
			fixTranslation();
			setImageMatrix(mMatrix);
			return true;
		}
	}
}
