/*
 * Stand-in for the CircleProgressView library, which is not served here: the listener that
 * CircleProgressView.setProgressWithAnimation reports to, on every animated value and at the end.
 */
package com.eralp.circleprogressview;

public interface ProgressAnimationListener {

    void onValueChanged(float value);

    void onAnimationEnd();
}
