/*
 * Stand-in for the camera sensor, which Robolectric does not have: Robolectric's ShadowCamera,
 * whose takePicture hands the JPEG callback the scene that the run gave, scaled to the camera's
 * current picture size. Registered through robolectric.properties.
 */
package com.valreren.cmfacedetect;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@Implements(Camera.class)
public class ShadowSceneCamera extends ShadowCamera {
	private static byte[] sScene = null;

	@RealObject
	private Camera mRealCamera;

	/**
	 * The JPEG that the next pictures show. Robolectric does not reset a custom shadow between
	 * tests: each run sets its own.
	 */
	public static void setScene(byte[] jpeg) {
		sScene = jpeg;
	}

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		if (shutter != null) {
			shutter.onShutter();
		}
		Camera.Size size = this.mRealCamera.getParameters().getPictureSize();
		Bitmap scene = BitmapFactory.decodeByteArray(sScene, 0, sScene.length);
		Bitmap picture = Bitmap.createScaledBitmap(scene, size.width, size.height, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		if (jpeg != null) {
			jpeg.onPictureTaken(out.toByteArray(), this.mRealCamera);
		}
	}
}
