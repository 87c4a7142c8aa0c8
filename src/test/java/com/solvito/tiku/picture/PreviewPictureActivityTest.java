/*
 * Robolectric tests for the picture preview screen, which is opened with a previewURL extra naming
 * a local file. Each test starts the activity and idles the main looper until loading settles. The
 * tests then check three things: the shown bitmap and the matrix text, that a failed load leaves
 * the screen open with no drawable, and that a tap finishes it with a given pair of transition
 * animations.
 */
package com.solvito.tiku.picture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.*;
import android.view.MotionEvent;
import android.widget.*;

import com.solvito.WNKccbp.R;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PreviewPictureActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Drives the activity through setup (create, start, resume) with the URL in the previewURL
	 * extra; callers wait for the image themselves.
	 */
	private PreviewPictureActivity open(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewPictureActivity.class)
				.putExtra("previewURL", url);
		return Robolectric.buildActivity(PreviewPictureActivity.class, intent).setup().get();
	}

	/** A wide picture, so that the view shows it in a band across its middle. */
	private PreviewPictureActivity openPicture() throws Exception {
		File png = folder.newFile("wide.png");
		// 200 by 20 pixels, ten times wider than tall, written as a real PNG so the loader decodes
		// it from a file URL.
		ImageIO.write(new BufferedImage(200, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		PreviewPictureActivity activity = open("file://" + png.getPath());
		TextView matrix = activity.findViewById(R.id.tv_current_matrix);
		// Polls at most 1000 times, 10 ms apart (about 10 s), until the matrix text is filled;
		// idling the main looper lets posted load results run.
		for (int i = 0; i < 1000 && matrix.getText().length() == 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	@Test
	public void showsThePictureAndItsRect() throws Exception {
		PreviewPictureActivity activity = openPicture();
		ImageView photo = activity.findViewById(R.id.iv_photo);
		assertEquals(200, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
		TextView matrix = activity.findViewById(R.id.tv_current_matrix);
		assertTrue(matrix.getText().toString(), matrix.getText().toString().startsWith("RectF("));
	}

	@Test
	public void aPictureThatCannotLoadLeavesTheScreenOpen() throws Exception {
		PreviewPictureActivity activity = open("file:///nowhere/missing.png");
		// Nothing appears on failure to wait for, so it allows about half a second of sleeps and
		// looper idles before checking.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNull(((ImageView) activity.findViewById(R.id.iv_photo)).getDrawable());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void aTapOnTheViewClosesIt() throws Exception {
		PreviewPictureActivity activity = openPicture();
		ImageView photo = activity.findViewById(R.id.iv_photo);
		long now = SystemClock.uptimeMillis();
		photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		photo.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		// One second of simulated time lets any delayed tap handling and the finish run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(activity.isFinishing());
		assertEquals(R.anim.animation, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
		assertEquals(R.anim.animation_right_out, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
	}
}
