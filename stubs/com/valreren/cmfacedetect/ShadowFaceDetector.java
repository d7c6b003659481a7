/*
 * Stand-in for the platform's native face finder behind android.media.FaceDetector, which
 * Robolectric does not have. findFaces reads no pixels: it hands back the faces that the run
 * placed, at most as many as the array holds. Registered through robolectric.properties.
 */
package com.valreren.cmfacedetect;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

@Implements(FaceDetector.class)
public class ShadowFaceDetector {
	private static final List<float[]> sFaces = new ArrayList<float[]>();

	@RealObject
	private FaceDetector mRealDetector;

	/**
	 * Places a face: midpoint (x, y) in the detection bitmap's pixels, eye distance, confidence.
	 */
	public static void placeFace(float x, float y, float eyesDistance, float confidence) {
		sFaces.add(new float[] { x, y, eyesDistance, confidence });
	}

	/**
	 * Robolectric does not reset a custom shadow between tests: each run calls this itself.
	 */
	public static void clearFaces() {
		sFaces.clear();
	}

	@Implementation
	protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
		int count = Math.min(sFaces.size(), faces.length);
		for (int i = 0; i < count; i++) {
			float[] placed = sFaces.get(i);
			FaceDetector.Face face = ReflectionHelpers.callConstructor(FaceDetector.Face.class,
					ClassParameter.from(FaceDetector.class, this.mRealDetector));
			ReflectionHelpers.setField(face, "mMidPointX", placed[0]);
			ReflectionHelpers.setField(face, "mMidPointY", placed[1]);
			ReflectionHelpers.setField(face, "mEyesDist", placed[2]);
			ReflectionHelpers.setField(face, "mConfidence", placed[3]);
			faces[i] = face;
		}
		return count;
	}
}
