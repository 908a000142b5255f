/*
 * Stand-in for the CircleProgressView library, which is not served here: a small View that draws a
 * progress arc (0 to 100) over a faint full circle, with the percentage in its middle when the text
 * is enabled, and animates the progress with a ValueAnimator that reports to its listeners.
 */
package com.eralp.circleprogressview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class CircleProgressView extends View {

    private static final float MAX_PROGRESS = 100f;

    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcBounds = new RectF();
    private final List<ProgressAnimationListener> mAnimationListeners = new ArrayList<>();

    private float mProgress = 0f;
    private float mStartAngle = 0f;
    private boolean mTextEnabled = false;
    private TimeInterpolator mInterpolator;
    private ValueAnimator mAnimator;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Colours, stroke widths and text size are fixed here, and the XML attributes passed in
        // attrs are never read, unlike the library's view, which takes these from its XML
        // attributes.
        float density = context.getResources().getDisplayMetrics().density;

        mBackgroundPaint.setStyle(Paint.Style.STROKE);
        mBackgroundPaint.setStrokeWidth(6 * density);
        mBackgroundPaint.setColor(Color.argb(60, 0, 0, 0));

        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(6 * density);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setColor(Color.rgb(0, 120, 215));

        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(20 * density);
        mTextPaint.setColor(Color.rgb(0, 120, 215));
    }

    public void setProgress(float progress) {
        mProgress = Math.max(0f, Math.min(MAX_PROGRESS, progress));
        invalidate();
    }

    public void setTextEnabled(boolean textEnabled) {
        mTextEnabled = textEnabled;
        invalidate();
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        mInterpolator = interpolator;
    }

    public void setStartAngle(float startAngle) {
        mStartAngle = startAngle;
        invalidate();
    }

    public void addAnimationListener(ProgressAnimationListener listener) {
        mAnimationListeners.add(listener);
    }

    /**
     * Animates from the current progress to the given one over duration milliseconds. A new call
     * replaces a running animation; the replaced one does not report its end.
     */
    public void setProgressWithAnimation(float progress, int duration) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        final ValueAnimator animator = ValueAnimator.ofFloat(mProgress, progress);
        animator.setDuration(duration);
        if (mInterpolator != null) {
            animator.setInterpolator(mInterpolator);
        }
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                setProgress(value);
                for (ProgressAnimationListener listener : new ArrayList<>(mAnimationListeners)) {
                    listener.onValueChanged(value);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean mCancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mAnimator == animator) {
                    mAnimator = null;
                }
                if (!mCancelled) {
                    for (ProgressAnimationListener listener : new ArrayList<>(mAnimationListeners)) {
                        listener.onAnimationEnd();
                    }
                }
            }
        });
        mAnimator = animator;
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = mProgressPaint.getStrokeWidth() / 2;
        mArcBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawOval(mArcBounds, mBackgroundPaint);
        canvas.drawArc(mArcBounds, mStartAngle, 360f * mProgress / MAX_PROGRESS, false, mProgressPaint);
        if (mTextEnabled) {
            float y = mArcBounds.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
            canvas.drawText(Math.round(mProgress) + "%", mArcBounds.centerX(), y, mTextPaint);
        }
    }
}
