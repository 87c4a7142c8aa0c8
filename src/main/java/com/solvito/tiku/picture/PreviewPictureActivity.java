/*
 * Shows one image full-screen, taking its URL from the launching intent's "previewURL" extra and
 * loading it through the application's shared image loader. A PhotoViewAttacher adds zoom and pan
 * only after the image has finished loading. Once attached, tapping the view closes the screen,
 * and each matrix change writes the displayed rectangle into a text view. The attacher is released
 * in onDestroy if it was ever created.
 */
package com.solvito.tiku.picture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvito.WNKccbp.R;
import com.solvito.newer.tiku.ExamApplication;
import com.solvito.tiku.util.Utils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PreviewPictureActivity extends Activity {

	private ImageView mImageView;
	private TextView mBack;
	private TextView mCurrMatrixTv;
	private PhotoViewAttacher mAttacher;

	private Toast mCurrentToast;
	
	static final String PHOTO_TAP_TOAST_STRING = "Photo Tap! X: %.2f %% Y:%.2f %%";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this call and the
		// transparent format come ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.TRANSPARENT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview_picture);
		// Views must be looked up before initData, because the load callback attaches to
		// mImageView.
		findViewById();
		initData();
	}

	private void findViewById() {
		mImageView = findViewById(R.id.iv_photo);
		mCurrMatrixTv = findViewById(R.id.tv_current_matrix);
	}

	private void initData() {
		Bundle extras = getIntent().getExtras();
		// Assumes the intent carries extras; without any, getExtras returns null and this line
		// throws.
		String URL = extras.getString("previewURL");
		ExamApplication.imageLoader.displayImage(URL, mImageView, Utils.options,
		        new ImageLoadingListener() {
			        @Override
			        public void onLoadingStarted(String imageUri, View view) {
			        }

			        @Override
			        public void onLoadingFailed(String imageUri, View view,
			                FailReason failReason) {
			        }

			        @Override
			        public void onLoadingComplete(String imageUri, View view,
			                Bitmap loadedImage) {
				        // The attacher is created only once the bitmap is in place, so if loading
				        // fails or is cancelled, mAttacher stays null and no zoom or tap handling
				        // is installed.
				        mAttacher = new PhotoViewAttacher(mImageView);
						mAttacher.setOnViewTapListener(new ViewTapListener());
						mAttacher.setOnMatrixChangeListener(new MatrixChangeListener());
						mAttacher.setOnPhotoTapListener(new PhotoTapListener());
			        }

			        @Override
			        public void onLoadingCancelled(String imageUri, View view) {
			        }
		        });
		
	}	
	
	private class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener {

		@Override
		public void onPhotoTap(View view, float x, float y) {
			float xPercentage = x * 100f;
			float yPercentage = y * 100f;
			if (mCurrentToast != null) {
				mCurrentToast.cancel();
			}
		}
	}

	private class ViewTapListener implements PhotoViewAttacher.OnViewTapListener {

		@Override
		public void onViewTap(View view, float x, float y) {
			// overridePendingTransition must follow finish directly to replace the default exit
			// animation.
			finish();
			overridePendingTransition(R.anim.animation, R.anim.animation_right_out);
		}
	}	
	
	private class MatrixChangeListener implements PhotoViewAttacher.OnMatrixChangedListener {

		@Override
		public void onMatrixChanged(RectF rect) {
			// Called on each zoom or pan with the current bounds of the displayed image.
			mCurrMatrixTv.setText(rect.toString());
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Null when the image never finished loading.
		if (mAttacher != null) {
			mAttacher.cleanup();
		}
	}
}
