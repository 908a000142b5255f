package com.pelledex.pelledex365.entity;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.pelledex.pelledex365.e365emun.ColourFormat;
import com.pelledex.pelledex365.utils.BitmapUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Image entity contains single image details which stored in a page
 */
public class E365Image {
	/** upload json object for the image */
	public JSONObject uploadJson;
	/** upload json array for the image */
	public JSONArray uploadJsonArray;
	/** tags of the image */
	public String tags;
	/** store whether page is zoomed */
	private boolean isZoomed = true;

	/** store whether image is captured */
	private boolean misCapture;

	/** store original image path */
	private String mOriginalImagePath;
	/** store final image path */
	private String mFinalImagePath;
	/**
	 * Running total of rotation; only setRotatedAngle changes it after construction.
	 */
	private int mRotatedAngle;
	private String mApplyFilterImagePath;
	private ColourFormat mColourFormat;

	/** store image crop coordinates */
	private Map<Integer, PointF> cropPoints;

	/**
	 * isCapture is unboxed into a boolean, so passing null throws NullPointerException.
	 */
	public E365Image(String filePath, String finalImagePath, String filterImagePath, int rotatedAngle, ColourFormat colourFormat, Boolean isCapture) {
		mOriginalImagePath = filePath;
		mFinalImagePath = finalImagePath;
		mRotatedAngle = rotatedAngle;
		mColourFormat = colourFormat;
		mApplyFilterImagePath = filterImagePath;
		misCapture = isCapture;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public void setUploadJson(JSONObject uploadJson) {
		this.uploadJson = uploadJson;
	}

	public JSONObject getUploadJson() {
		return uploadJson;
	}

	public void setUploadJsonArray(JSONArray uploadJsonArray) {
		this.uploadJsonArray = uploadJsonArray;
	}

	public JSONArray getUploadJsonArray() {
		return uploadJsonArray;
	}

	/**
	 * Defaults to true until setZoomed is called.
	 */
	public boolean isZoomed() {
		return isZoomed;
	}

	public void setZoomed(boolean zoomed) {
		this.isZoomed = zoomed;
	}

	public String getOriginalimagePath() {
		return mOriginalImagePath;
	}

	public void setOriginalimagePath(String originalImagePath) {
		mOriginalImagePath = originalImagePath;
	}

	public String getFinalImagePath() {
		return mFinalImagePath;
	}

	public void setFinalImagePath(String finalImagePath) {
		mFinalImagePath = finalImagePath;
	}

	public int getRotatedAngle() {
		return mRotatedAngle;
	}

	public void setRotatedAngle(int rotatedAngle) {
		// Adds to the current angle rather than replacing it. A sum of exactly 0 or 360 resets to
		// 0, e.g. 270 + 90 = 0 and 90 + 90 = 180. Any other sum, such as 450 or -90, is stored as
		// is.
		mRotatedAngle = (mRotatedAngle + rotatedAngle == 0 || mRotatedAngle + rotatedAngle == 360) ? 0 : mRotatedAngle + rotatedAngle;
	}

	public ColourFormat getColourFormat() {
		return mColourFormat;
	}

	public void setColourFormat(ColourFormat format) {
		mColourFormat = format;
	}

	/**
	 * Image bitmap for original image path
	 */
	public Bitmap getImageBitmap() {
		// Decodes from the original path, not the final or filtered image path.
		return BitmapUtils.decodeSampledBitmapFile(mOriginalImagePath);
	}

	public String getmApplyFilterImagePath() {
		return mApplyFilterImagePath;
	}

	public void setmApplyFilterImagePath(String mApplyFilterImagePath) {
		this.mApplyFilterImagePath = mApplyFilterImagePath;
	}

	/**
	 * Null until setCropPoints is called. The map is kept by reference, so later changes by the
	 * caller show here.
	 */
	public Map<Integer, PointF> getCropPoints() {
		return cropPoints;
	}

	public void setCropPoints(Map<Integer, PointF> cropPoints) {
		this.cropPoints = cropPoints;
	}

	/**
	 * Returns whether page is captured or not
	 *
	 * @return true if captured, false otherwise
	 */
	public boolean checkIsCaptured() {
		// Fixed at construction, since no setter exists for it.
		return misCapture;
	}

}
