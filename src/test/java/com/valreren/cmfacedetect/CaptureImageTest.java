/*
 * Drives the CaptureImage review screen from a crop saved the way Capture saves it. savedCrop
 * writes a 240 x 312 light grey JPEG into the MyFaceDetection folder under the public pictures
 * directory and builds an intent carrying its path, midpoint and eye distance; BiometricFormatTest
 * reuses it. One test checks that Use shows the image and its path, starts BiometricFormat with
 * the same four extras and finishes. The other checks that Return deletes the file and finishes.
 */
package com.valreren.cmfacedetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/* Job 5: the review of a saved crop.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureImageTest {

	/* A saved crop and the extras that Capture hands on with it. */
	static Intent savedCrop(Class<?> activity) throws IOException {
		// The folder and the file name are both fixed, so each call overwrites the same file, and
		// mkdirs does nothing when the folder already exists.
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyFaceDetection");
		folder.mkdirs();
		File jpg = new File(folder, "IMG_20260801_120000.jpg");
		// 240 x 312 and the extras (120, 144, 60) match the portrait crop that FacePreviewTest's
		// shutter test gets from a centred face.
		Bitmap crop = Bitmap.createBitmap(240, 312, Bitmap.Config.ARGB_8888);
		crop.eraseColor(Color.LTGRAY);
		FileOutputStream out = new FileOutputStream(jpg);
		crop.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The extras are floats, so readers have to use getFloatExtra; the jpg path is the
		// absolute path of the saved file.
		return new Intent().setClassName("com.valreren.cmfacedetect", activity.getName())
				.putExtra("jpg", jpg.getPath()).putExtra("midpointx", 120f).putExtra("midpointy", 144f).putExtra("distance", 60f);
	}

	@Test
	public void useOpensTheFormWithTheSameExtras() throws IOException {
		Intent intent = savedCrop(CaptureImage.class);
		CaptureImage activity = Robolectric.buildActivity(CaptureImage.class, intent).setup().get();
		assertNotNull(((ImageView) activity.findViewById(R.id.captureImage)).getDrawable());
		assertEquals(intent.getStringExtra("jpg"), ((TextView) activity.findViewById(R.id.captureTextFilename)).getText().toString());

		activity.findViewById(R.id.captureButtonUse).performClick();
		// getNextStartedActivity returns the oldest intent recorded by startActivity, so a null
		// here would mean that Use started nothing.
		Intent form = shadowOf(activity).getNextStartedActivity();
		assertEquals(BiometricFormat.class.getName(), form.getComponent().getClassName());
		assertEquals(intent.getStringExtra("jpg"), form.getStringExtra("jpg"));
		assertEquals(120f, form.getFloatExtra("midpointx", 0), 0f);
		assertEquals(144f, form.getFloatExtra("midpointy", 0), 0f);
		assertEquals(60f, form.getFloatExtra("distance", 0), 0f);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void returnDeletesTheCrop() throws IOException {
		Intent intent = savedCrop(CaptureImage.class);
		CaptureImage activity = Robolectric.buildActivity(CaptureImage.class, intent).setup().get();

		activity.findViewById(R.id.captureButtonReturn).performClick();
		// The file has to be gone from the disk, not just left out of the review.
		assertFalse(new File(intent.getStringExtra("jpg")).exists());
		assertTrue(activity.isFinishing());
	}
}
