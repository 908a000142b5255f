/*
 * Shows a four-cornered frame that the user drags into place over a page. The constructor adds
 * four round handle views, and each has its own touch listener that moves the handle and clamps it
 * inside the view. dispatchDraw then joins the handle centres with lines. setPoints places the
 * handles from corner-keyed points. getPoints reads them back and keys them again through
 * getOrderedPoints, so a handle dragged past another one comes back under the corner it now
 * occupies.
 */
package com.pelledex.pelledex365.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.pelledex.pelledex365.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Crop frame of the crop screen: four draggable corners over the page. The view is the shown
 * bitmap plus scanPadding on every side, and each corner handle is 2 * scanPadding square, so a
 * handle's left/top is the bitmap point at its centre.
 */
public class PolygonView extends FrameLayout {

	/** Handles in corner order: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right. */
	private List<View> handles = new ArrayList<>();
	private Paint linePaint = new Paint();
	private int padding;

	public PolygonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Half a handle's side. It is also the offset from a handle's left/top to its centre,
		// which dispatchDraw adds when drawing the sides.
		padding = (int) getResources().getDimension(R.dimen.scanPadding);
		linePaint.setColor(getResources().getColor(R.color.colorWaterBlue));
		linePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
		linePaint.setAntiAlias(true);
		for (int i = 0; i < 4; i++) {
			View handle = new View(context);
			GradientDrawable circle = new GradientDrawable();
			circle.setShape(GradientDrawable.OVAL);
			circle.setColor(Color.argb(128, 255, 255, 255));
			circle.setStroke((int) (2 * getResources().getDisplayMetrics().density), getResources().getColor(R.color.colorWaterBlue));
			handle.setBackground(circle);
			handle.setOnTouchListener(new OnTouchListener() {
				// where the finger holds the handle, in the handle's own coordinates
				private PointF grab = new PointF();

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
						// Remembering the grab point lets the handle move by the finger's travel,
						// instead of jumping so that its corner sits under the finger.
						grab.set(event.getX(), event.getY());
					} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
						// event.getX is relative to the handle, so the handle's x plus the
						// finger's offset minus the grab gives the new position. The clamp keeps
						// the whole handle inside the view: with a 1080 wide view and padding 24,
						// x stays in 0..1032, which is exactly the bitmap's width range.
						v.setX(Math.max(0, Math.min(getWidth() - v.getWidth(), v.getX() + event.getX() - grab.x)));
						v.setY(Math.max(0, Math.min(getHeight() - v.getHeight(), v.getY() + event.getY() - grab.y)));
						// The sides follow the handles only through dispatchDraw, so they must be
						// redrawn.
						invalidate();
					}
					return true;
				}
			});
			addView(handle, new LayoutParams(2 * padding, 2 * padding));
			handles.add(handle);
		}
	}

	/** Keys 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right. */
	public void setPoints(Map<Integer, PointF> pointFMap) {
		// A map of any other size changes nothing.
		if (pointFMap.size() == 4) {
			for (int i = 0; i < 4; i++) {
				handles.get(i).setX(pointFMap.get(i).x);
				handles.get(i).setY(pointFMap.get(i).y);
			}
			invalidate();
		}
	}

	/** The corners where the user left them, keyed by getOrderedPoints. */
	public Map<Integer, PointF> getPoints() {
		List<PointF> points = new ArrayList<>();
		for (View handle : handles) {
			points.add(new PointF(handle.getX(), handle.getY()));
		}
		return getOrderedPoints(points);
	}

	/**
	 * Keys the four points by corner, as setPoints takes them: each point's side of their centre
	 * gives its corner. Two points on the same corner leave fewer than four keys.
	 */
	public Map<Integer, PointF> getOrderedPoints(List<PointF> points) {
		PointF centre = new PointF();
		for (PointF point : points) {
			// Averaging point by point gives the centroid: for (0,0), (100,0), (0,80) and (100,80)
			// it is (50,40).
			centre.x += point.x / points.size();
			centre.y += point.y / points.size();
		}
		Map<Integer, PointF> orderedPoints = new HashMap<>();
		for (PointF point : points) {
			// With that centre, (0,80) is left of it and below it, so its key is 0 + 2 = 2,
			// bottom-left.
			int key = (point.x < centre.x ? 0 : 1) + (point.y < centre.y ? 0 : 2);
			orderedPoints.put(key, point);
		}
		return orderedPoints;
	}

	/** True when every corner has its point. */
	public boolean isValidShape(Map<Integer, PointF> pointFMap) {
		return pointFMap.size() == 4;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// the frame's sides, from handle centre to handle centre, under the handles
		int[] sides = {0, 1, 1, 3, 3, 2, 2, 0};
		for (int i = 0; i < sides.length; i += 2) {
			View from = handles.get(sides[i]);
			View to = handles.get(sides[i + 1]);
			canvas.drawLine(from.getX() + padding, from.getY() + padding, to.getX() + padding, to.getY() + padding, linePaint);
		}
		// Drawing the lines before the children puts the handles on top of them.
		super.dispatchDraw(canvas);
	}
}
