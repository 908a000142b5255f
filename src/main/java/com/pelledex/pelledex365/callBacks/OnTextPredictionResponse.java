/*
 * Callback that delivers text predictions as a string array.
 */
package com.pelledex.pelledex365.callBacks;

	public interface OnTextPredictionResponse {
		public void onTextPredictionReceive(String[] predictions);
	}
