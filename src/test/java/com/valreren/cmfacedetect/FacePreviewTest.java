/*
 * Launches FacePreview from the package's launcher intent and checks the camera flow end to end.
 * Creating the surface starts the preview, and frames with placed faces show and enable the
 * shutter. The overlay box is centred on the chosen face, the torch and focus buttons act on the
 * camera, and the shutter saves a portrait crop and opens CaptureImage with its extras.
 * ShadowSceneCamera is given scene() as the picture and ShadowFaceDetector supplies the faces. Its
 * list is static, so launch clears it before each test.
 */
package com.valreren.cmfacedetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/* Jobs 1 to 4: FacePreview launched from its launcher intent, with the real Preview, FaceCropping
 * and Capture; frames come from the camera, faces from the face finder stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FacePreviewTest {
	/**
	 * launch sets these afresh for each test; mPreview is the first child of the camera_preview
	 * container.
	 */
	private ActivityController<FacePreview> mController;
	private FacePreview mActivity;
	private Preview mPreview;

	/* A grey 1280x960 scene with a red patch where a face at (240, 320) of the portrait frame is. */
	static byte[] scene() {
		Bitmap scene = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
		scene.eraseColor(Color.GRAY);
		Paint red = new Paint();
		red.setColor(Color.RED);
		// The patch spans x 600 to 700 and y 450 to 550 of the landscape picture. Cropped at (496,
		// 360), its centre (650, 500) becomes (154, 140); turned clockwise in a 240-high crop, it
		// lands at (239 - 140, 154) = (99, 154).
		new Canvas(scene).drawRect(600, 450, 700, 550, red);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		scene.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	@Before
	public void launch() {
		ShadowFaceDetector.clearFaces();
		ShadowSceneCamera.setScene(scene());
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Fails if the manifest's launcher entry points anywhere but FacePreview.
		assertEquals(FacePreview.class.getName(), launcher.getComponent().getClassName());
		// setup takes the activity to resumed, and the tests use the camera straight away.
		this.mController = Robolectric.buildActivity(FacePreview.class, launcher).setup();
		this.mActivity = this.mController.get();
		this.mPreview = (Preview) ((ViewGroup) this.mActivity.findViewById(R.id.camera_preview)).getChildAt(0);
	}

	private void frame() {
		// 640 * 480 * 3 / 2 is the NV21 size of a 640 x 480 frame: w * h luminance bytes, then
		// half as many chroma bytes. Idling the main looper lets queued main-thread work run
		// before the checks.
		shadowOf(this.mPreview.getCamera()).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void previewTargetsTheFaceNearestTheCentre() {
		Button shutter = this.mActivity.findViewById(R.id.capture);
		assertNotNull(this.mActivity.findViewById(R.id.torch));
		assertNotNull(this.mActivity.findViewById(R.id.focus));
		assertEquals(R.drawable.btn_camera_shutter_holo, shadowOf(shutter.getBackground()).getCreatedFromResId());
		// The fake holder never creates the surface by itself, so each registered callback is told
		// it exists, which is what lets the preview start.
		for (SurfaceHolder.Callback callback : shadowOf(this.mPreview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(this.mPreview.getHolder());
		}
		assertTrue(shadowOf(this.mPreview.getCamera()).isPreviewing());

		// With no placed face there is no target, so the shutter stays hidden and disabled.
		this.frame();
		assertEquals(View.INVISIBLE, shutter.getVisibility());
		assertFalse(shutter.isEnabled());

		ShadowFaceDetector.placeFace(100, 100, 20, 0.9f);
		// (250, 300) is nearer the portrait centre (240, 320) than (100, 100) is, so it becomes
		// the target.
		ShadowFaceDetector.placeFace(250, 300, 20, 0.9f);
		this.frame();
		assertEquals(View.VISIBLE, shutter.getVisibility());
		assertTrue(shutter.isEnabled());

		// The token box is drawn centred on the nearer face, scaled from the 480-wide frame.
		Bitmap drawn = Bitmap.createBitmap(this.mPreview.getWidth(), this.mPreview.getHeight(), Bitmap.Config.ARGB_8888);
		this.mPreview.draw(new Canvas(drawn));
		int left = drawn.getWidth();
		int right = -1;
		for (int x = 0; x < drawn.getWidth(); x++) {
			for (int y = 0; y < drawn.getHeight(); y++) {
				if (drawn.getPixel(x, y) == Color.YELLOW) {
					left = Math.min(left, x);
					right = Math.max(right, x);
				}
			}
		}
		// The middle of the yellow pixels' span is compared with the face's x scaled from the
		// 480-wide frame to the view width; 3 pixels allow for stroke width and rounding.
		assertEquals(250f * drawn.getWidth() / 480, (left + right) / 2f, 3f);

		Camera camera = this.mPreview.getCamera();
		// Pausing has to release the camera, and resuming has to open a different one.
		this.mController.pause();
		assertTrue(shadowOf(camera).isReleased());
		assertNull(this.mPreview.getCamera());
		this.mController.resume();
		assertNotSame(camera, this.mPreview.getCamera());
		assertFalse(shadowOf(this.mPreview.getCamera()).isReleased());
	}

	@Test
	public void torchSwitchesTheFlashMode() {
		Button torch = this.mActivity.findViewById(R.id.torch);
		torch.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, this.mPreview.getCamera().getParameters().getFlashMode());
		torch.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, this.mPreview.getCamera().getParameters().getFlashMode());
	}

	@Test
	public void focusAsksForAutofocusOnlyWhileResumed() {
		Button focus = this.mActivity.findViewById(R.id.focus);
		Camera camera = this.mPreview.getCamera();
		focus.performClick();
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());

		// cancelAutoFocus clears the recorded request, so the later check sees only a request made
		// while paused.
		camera.cancelAutoFocus();
		this.mController.pause();
		focus.performClick();
		assertFalse(shadowOf(camera).hasRequestedAutoFocus());
	}

	@Test
	public void shutterSavesThePortraitCropAndOpensTheReview() {
		ShadowFaceDetector.placeFace(240, 320, 30, 0.9f);
		this.frame();
		this.mActivity.findViewById(R.id.capture).performClick();

		Intent review = shadowOf(this.mActivity).getNextStartedActivity();
		assertEquals(CaptureImage.class.getName(), review.getComponent().getClassName());
		File jpg = new File(review.getStringExtra("jpg"));
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyFaceDetection");
		assertEquals(folder, jpg.getParentFile());
		assertTrue(jpg.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
		// The source crop is 312 x 240 at (496, 360); turned to portrait it is 240 x 312.
		Bitmap crop = BitmapFactory.decodeFile(jpg.getPath());
		assertEquals(240, crop.getWidth());
		assertEquals(312, crop.getHeight());
		// The scene's red patch lies inside the crop, around its portrait point (99, 154).
		int patch = crop.getPixel(99, 154);
		assertTrue(Color.red(patch) > 200 && Color.green(patch) < 60);
		assertTrue(Color.green(crop.getPixel(5, 5)) > 100);
		// The face (240, 320) with eye distance 30 doubles to (480, 640) and 60 in the 960 x 1280
		// portrait picture. Less the crop's portrait corner (360, 496), that gives (120, 144).
		assertEquals(120f, review.getFloatExtra("midpointx", 0), 0.01f);
		assertEquals(144f, review.getFloatExtra("midpointy", 0), 0.01f);
		assertEquals(60f, review.getFloatExtra("distance", 0), 0.01f);
	}

	@Test
	public void shutterWithoutATargetOrAFolderReturnsToThePreview() throws IOException {
		// No frame has come yet, so there is no target: the picture leads back to FacePreview and
		// the folder stays empty.
		this.mPreview.takePicture();

		Intent next = shadowOf(this.mActivity).getNextStartedActivity();
		assertEquals(FacePreview.class.getName(), next.getComponent().getClassName());
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyFaceDetection");
		assertEquals(0, folder.list().length);

		// A link into a file where the folder should be: the folder cannot be made.
		folder.delete();
		Files.createSymbolicLink(folder.toPath(), Paths.get("/dev/null/MyFaceDetection"));
		// This time there is a target, so only the folder failure can send the picture back to the
		// preview.
		ShadowFaceDetector.placeFace(240, 320, 30, 0.9f);
		this.frame();
		this.mPreview.takePicture();
		next = shadowOf(this.mActivity).getNextStartedActivity();
		assertEquals(FacePreview.class.getName(), next.getComponent().getClassName());
	}
}
