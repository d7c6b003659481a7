package com.valreren.cmfacedetect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

/* Job 6: the biometric form and the CBEFF record that it writes.
 */
@RunWith(RobolectricTestRunner.class)
public class BiometricFormatTest {

	@Test
	public void okWritesTheRecordBesideTheCrop() throws IOException {
		Intent intent = CaptureImageTest.savedCrop(BiometricFormat.class);
		BiometricFormat activity = Robolectric.buildActivity(BiometricFormat.class, intent).setup().get();
		assertNotNull(((ImageView) activity.findViewById(R.id.BioFormatImage)).getDrawable());
		int[] taps = { R.id.gender_female, R.id.eye_color_green, R.id.hair_color_red, R.id.expression_smileteeth,
				R.id.cb_feature_mask_glasses, R.id.cb_feature_mask_medical, R.id.cb_feature_mask_beard, R.id.cb_feature_mask_teeth,
				R.id.cb_feature_mask_beard, R.id.cb_feature_mask_glasses };
		for (int id : taps) {
			activity.findViewById(id).performClick();
		}
		String jpg = intent.getStringExtra("jpg");
		File record = new File(jpg.substring(0, jpg.length() - 4) + ".CBEFF");
		// While a folder holds the record's name, OK keeps the form open.
		record.mkdir();
		activity.findViewById(R.id.bioButtonOk).performClick();
		assertFalse(activity.isFinishing());
		record.delete();
		activity.findViewById(R.id.bioButtonOk).performClick();

		byte[] image = Files.readAllBytes(new File(jpg).toPath());
		ByteBuffer expected = ByteBuffer.allocate(4 + 14 + 48 + image.length);
		expected.put(new byte[] { 1, 1, 5, 1, 'F', 'A', 'C', 0, '0', '1', '0', 0 });
		expected.putInt(14 + 48 + image.length).putShort((short) 1);
		// Facial information: block length, two feature points, female, green eyes, red hair,
		// medical and teeth (bits 10 and 4, glasses checked and unchecked) with bit 0, smile with
		// teeth, no pose.
		expected.putInt(image.length).putShort((short) 2).put(new byte[] { 2, 5, 7, 0, 4, 0x11 }).putShort((short) 3).put(new byte[6]);
		// The eyes at the midpoint (120, 144) plus and minus half the distance 60.
		expected.put(new byte[] { 1, 53 }).putShort((short) 90).putShort((short) 144).putShort((short) 0);
		expected.put(new byte[] { 1, 54 }).putShort((short) 150).putShort((short) 144).putShort((short) 0);
		// Image information: TOKEN, JPEG, no size, RGB, PHOTOCAMERA, no device, no quality.
		expected.put(new byte[] { 3, 0, 0, 0, 0, 0, 1, 2, 0, 0, 0, 0 }).put(image);
		assertArrayEquals(expected.array(), Files.readAllBytes(record.toPath()));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelWritesNothing() throws IOException {
		Intent intent = CaptureImageTest.savedCrop(BiometricFormat.class);
		BiometricFormat activity = Robolectric.buildActivity(BiometricFormat.class, intent).setup().get();

		activity.findViewById(R.id.bioButtonCancel).performClick();
		File folder = new File(intent.getStringExtra("jpg")).getParentFile();
		assertArrayEquals(new String[] { "IMG_20260801_120000.jpg" }, folder.list());
		assertTrue(activity.isFinishing());
	}
}
