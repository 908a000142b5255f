package com.pelledex.pelledex365.custom;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Crop frame of the crop screen: four draggable corners over the page.
 * TODO issue 3: the members are declared only.
 */
public class PolygonView extends FrameLayout {

	public PolygonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// TODO issue 3
	}

	/** Keys 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right. */
	public void setPoints(Map<Integer, PointF> pointFMap) {
		// TODO issue 3
	}

	public Map<Integer, PointF> getPoints() {
		// TODO issue 3
		return new HashMap<>();
	}

	/** Keys the four points by corner, as setPoints takes them. */
	public Map<Integer, PointF> getOrderedPoints(List<PointF> points) {
		// TODO issue 3
		return new HashMap<>();
	}

	public boolean isValidShape(Map<Integer, PointF> pointFMap) {
		// TODO issue 3
		return false;
	}
}
