package com.valreren.cmfacedetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.FaceDetector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/* The rules that the preview and the shutter rest on: FaceCropping's choice of target and its
 * token maths on a 640x480 preview and a 1280x960 capture (960x1280 in portrait), and Capture's
 * cuts at the image edges.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceCroppingTest {
	private FaceCropping mFaceCropping = new FaceCropping(5);

	@Before
	public void sizes() {
		ShadowFaceDetector.clearFaces();
		this.mFaceCropping.setPreviewSize(640, 480);
		this.mFaceCropping.setCaptureSize(960, 1280);
	}

	/* Faces found in a portrait frame, given as x, y and eye distance each. */
	private FaceDetector.Face[] faces(float... placed) {
		ShadowFaceDetector.clearFaces();
		for (int i = 0; i < placed.length; i += 3) {
			ShadowFaceDetector.placeFace(placed[i], placed[i + 1], placed[i + 2], 0.9f);
		}
		FaceDetector.Face[] faces = new FaceDetector.Face[5];
		new FaceDetector(480, 640, 5).findFaces(Bitmap.createBitmap(480, 640, Bitmap.Config.RGB_565), faces);
		return faces;
	}

	@Test
	public void selectTargetPicksTheFaceNearestTheCentre() {
		this.mFaceCropping.setFaceArray(this.faces(100, 100, 20, 250, 330, 20, 400, 600, 20));
		this.mFaceCropping.selectTarget();
		assertEquals(1, this.mFaceCropping.getTargetFaceIndex());

		// A tie keeps the earlier face.
		this.mFaceCropping.setFaceArray(this.faces(230, 320, 20, 250, 320, 20));
		this.mFaceCropping.selectTarget();
		assertEquals(0, this.mFaceCropping.getTargetFaceIndex());

		// A face at the half-diagonal is no nearer: the previous target stays.
		FaceDetector.Face previous = this.mFaceCropping.getTargetFace();
		this.mFaceCropping.setFaceArray(this.faces(0, 0, 20));
		this.mFaceCropping.selectTarget();
		assertSame(previous, this.mFaceCropping.getTargetFace());

		this.mFaceCropping.initCapture();
		assertNull(this.mFaceCropping.getTargetFace());
		assertEquals(-1, this.mFaceCropping.getTargetFaceIndex());
	}

	@Test
	public void tokenIsCutAtTheCaptureEdges() {
		FaceDetector.Face[] faces = this.faces(240, 320, 30, 460, 20, 30, 0, 600, 30);
		FaceDetector.Face centre = faces[0];
		assertEquals(496, this.mFaceCropping.getCaptureTokenX(centre));
		assertEquals(360, this.mFaceCropping.getCaptureTokenY(centre));
		assertEquals(240, this.mFaceCropping.getCaptureTokenWidth(centre, 360));
		assertEquals(312, this.mFaceCropping.getCaptureTokenHeight(centre, 496));

		// Near the top right: x and y would be below 0.
		assertEquals(0, this.mFaceCropping.getCaptureTokenX(faces[1]));
		assertEquals(0, this.mFaceCropping.getCaptureTokenY(faces[1]));

		// Near the bottom left: cut to the portrait capture's width and height.
		FaceDetector.Face corner = faces[2];
		assertEquals(1056, this.mFaceCropping.getCaptureTokenX(corner));
		assertEquals(840, this.mFaceCropping.getCaptureTokenY(corner));
		assertEquals(120, this.mFaceCropping.getCaptureTokenWidth(corner, 840));
		assertEquals(224, this.mFaceCropping.getCaptureTokenHeight(corner, 1056));
	}

	@Test
	public void captureCutsAFaceInTheLowerPartToTheImageWidth() {
		this.mFaceCropping.setFaceArray(this.faces(240, 600, 30));
		this.mFaceCropping.selectTarget();
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		Capture capture = new Capture(activity);
		capture.setFaceCropping(this.mFaceCropping);

		// x is 1056 and the crop 312 wide: it is cut to the 1280-pixel width, and y at 360 keeps
		// its 240 rows; 240 x 224 in portrait.
		capture.onPictureTaken(FacePreviewTest.scene(), null);
		Intent review = shadowOf(activity).getNextStartedActivity();
		Bitmap crop = BitmapFactory.decodeFile(review.getStringExtra("jpg"));
		assertEquals(240, crop.getWidth());
		assertEquals(224, crop.getHeight());
	}
}
