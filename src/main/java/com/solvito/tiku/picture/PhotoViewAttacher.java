package com.solvito.tiku.picture;

import android.widget.ImageView;

/**
 * The PhotoView library's attacher under the name that this package uses; its
 * OnPhotoTapListener, OnViewTapListener and OnMatrixChangedListener come with it.
 */
public class PhotoViewAttacher extends uk.co.senab.photoview.PhotoViewAttacher {

	public PhotoViewAttacher(ImageView imageView) {
		super(imageView);
	}
}
