/*
 * Pager adapter that shows one page per captured image, each page an EXIF-rotated, downsampled
 * preview with a trash icon. The image list comes from the shared static
 * BitmapUtils.captureOriginalImagePathsList, not from the constructor's ImagesPath argument, until
 * setAdapterData replaces it. Each page first reads only the file's bounds, picks a power-of-two
 * sample size for a 200 dp square target, decodes at that size, then rotates by the file's EXIF
 * angle. getItemPosition returns POSITION_NONE, so after notifyDataSetChanged every page is
 * rebuilt from the current list.
 */
package com.pelledex.pelledex365.custom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelledex.pelledex365.R;
import com.pelledex.pelledex365.entity.E365Image;
import com.pelledex.pelledex365.utils.BitmapUtils;
import com.pelledex.pelledex365.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class CustomPagerAdapter extends PagerAdapter {

	Context mContext;
	LayoutInflater mLayoutInflater;
	private ViewPager mPager;
	List<E365Image> mImagePathList;

	public CustomPagerAdapter(Context context,List<E365Image> ImagesPath, ViewPager pager) {
		mContext = context;
		mPager = pager;
		mImagePathList = BitmapUtils.captureOriginalImagePathsList;
		mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// A null list yields no pages instead of throwing.
		return (mImagePathList != null ? mImagePathList.size() : 0);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The key object returned by instantiateItem is the page view itself, so an identity
		// comparison matches a view to its page.
		return (view == (RelativeLayout) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		View itemView = mLayoutInflater.inflate(R.layout.preview_viewpager_item,
				container, false);
		ImageView imageView = (ImageView) itemView
				.findViewById(R.id.imageView);
		final ImageView trashImageView = (ImageView) itemView
				.findViewById(R.id.trashImageView);
		Resources resources = mContext.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dp = 0.0f;
		// Density turns the 200 dp target into pixels; for example, density 2.0 gives a 400x400
		// target.
		dp = (metrics.density);
		String imagePath = mImagePathList.get(position).getFinalImagePath();
		final Bitmap bitmap = decodeSampledBitmap(imagePath, (int) ((dp) * 200f),
				(int) ((dp) * 200f));

		final Matrix mtx = new Matrix();
		// The EXIF orientation is read from the file and converted to an angle, because
		// BitmapFactory decodes pixels without applying EXIF rotation.
		mtx.postRotate(BitmapUtils.angleOfExifRotatoin(BitmapUtils
				.getExifRotation(mImagePathList.get(position).getFinalImagePath())));
		Bitmap bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), mtx, true);

		ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) imageView
				.getLayoutParams();
		// Density is cast to int before multiplying, so density 2.75 gives 2*20 = 40 px rather
		// than 55.
		final int margin = (int) mContext.getResources().getDisplayMetrics().density
				* 20;
		marginParams.setMargins(margin, margin, margin, margin);

		imageView.setImageBitmap(bmRotated);
		// Stores the page position as a string on the image view, so code holding the view can
		// recover its index.
		imageView.setTag(position+"");
		// PagerAdapter expects instantiateItem to add the page to the container itself before
		// returning it.
		container.addView(itemView);
		return itemView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the same view that instantiateItem added and returned for this position.
		container.removeView((RelativeLayout) object);
	}

	/**
	 * Loads the image through Utils.getBitmap using a file Uri and scales it to fit reqW x reqH;
	 * returns null if loading throws an IOException.
	 */
	private Bitmap getBitmap(String imagePath, int reqW, int reqH) {
		Uri uri = getUri(imagePath);
		try {
			Bitmap captureBmp = Utils.getBitmap(mContext, uri);
			captureBmp = scaledBitmap(captureBmp, reqW, reqH);
			return captureBmp;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private Uri getUri(String imagePath) {
		Uri imagUri = Uri.fromFile(new File(imagePath));
		return imagUri;
	}

	/**
	 * Scales the whole bitmap to fit inside reqW x reqH while keeping its aspect ratio, centred;
	 * for example, 4000x3000 into 400x400 gives 400x300.
	 */
	private Bitmap scaledBitmap(Bitmap bitmap, int reqW, int reqH) {
		Matrix matrix = new Matrix();
		final RectF inRect = new RectF(0, 0, bitmap.getWidth(),
				bitmap.getHeight());
		final RectF outRect = new RectF(0, 0, reqW, reqH);
		matrix.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);
		Bitmap bitmapscaledCap = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		return bitmapscaledCap;
	}

	private Bitmap decodeSampledBitmap(String bitmapFilePath, int reqWidth,
			int reqHeight) {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(bitmapFilePath, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		// The second pass decodes real pixels, reduced in each dimension by the inSampleSize
		// factor.
		return BitmapFactory.decodeFile(bitmapFilePath, options);
	}

	/*
	 * Calculate sample Size from the decoded bitmap bounds.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Example: a 4000x3000 image with a 400x400 target has halves 2000x1500; the size goes 1
		// to 2 to 4, stops when 1500/4 = 375 is not above 400, and the image decodes at 1000x750.
		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			// Calculate the largest inSampleSize value that is a power of 2 and
			// keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	};
	/**
	 * Only the reference is replaced, so the caller must still call notifyDataSetChanged for the
	 * pages to refresh.
	 */
	public void setAdapterData(List<E365Image> imagePathList){
		this.mImagePathList = imagePathList;
	}

	@Override
	public int getItemPosition(Object object) {
		// Forces the pager to destroy and re-create every page on notifyDataSetChanged, so deleted
		// or reordered images never leave stale pages behind.
		return POSITION_NONE;
	}

	float oriLeft, oriTop, dwLoc;
	
}
