/*
 * TextureView that, once given an aspect ratio, shrinks its measured size to the largest box of
 * that ratio fitting inside the space its parent offers. setAspectRatio stores the ratio and
 * requests a new layout, and onMeasure then applies it. While either ratio value is zero, the view
 * simply takes the full offered size.
 */
package com.pelledex.pelledex365.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class AutoFitTextureView extends TextureView {

    private int mRatioWidth = 0;
    private int mRatioHeight = 0;

	public AutoFitTextureView(Context context, AttributeSet attr, int value){
		super(context,attr,value);
	}

	public AutoFitTextureView(Context context) {
		this(context,null);
	}

	public AutoFitTextureView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        mRatioWidth = width;
        mRatioHeight = height;
        requestLayout();
    }

	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Both ratio values start at zero, so until setAspectRatio is called with non-zero values
		// no fitting is done.
		if(0 == mRatioWidth || 0 == mRatioHeight){
			setMeasuredDimension(width, height);
		}else{
            // Example: 1080x1920 offered with ratio 3:4 gives 1920*3/4 = 1440 > 1080, so the
            // result is 1080 wide by 1080*4/3 = 1440 high; integer division truncates.
            if (width < height * mRatioWidth / mRatioHeight) {
                setMeasuredDimension(width, width * mRatioHeight / mRatioWidth);
            } else {
                setMeasuredDimension(height * mRatioWidth / mRatioHeight, height);
            }
		}
	}
}
