/*
 * Builds a binary facial biometric record from an image path and eye positions passed in the
 * launching Intent, lets the user pick gender, eye color, hair color, expression and feature
 * checkboxes, and writes the record beside the image with a .CBEFF extension. onCreate creates the
 * one DataFacial instance, which every listener changes and which both createNistRecord and
 * HeaderFacial read, so it must run before any record is built. The record is a 4-byte CBEFF
 * header, then a 14-byte facial header whose length field is taken from DataFacial, then
 * DataFacial's fixed blocks and the raw image bytes. Multi-byte numbers are written big-endian by
 * shifting and masking.
 */
package com.valreren.cmfacedetect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * An activity class responsible for instantiating, displaying, and
 * cleaning up basic UI elements necessary to prompt the user for biometric
 * form data.
 *
 */
public class BiometricFormat extends Activity {
	/**
	 * Log tag used by onCreate when it logs its start.
	 */
	private static final String TAG = "cmFaceDetect";

	/**
	 * Created in onCreate and shared by the radio group listeners, the checkbox handler,
	 * HeaderFacial.getData and createNistRecord; null until onCreate runs.
	 */
	private DataFacial dataFacial;
	private Button bOk;
	private Button bCancel;
	/**
	 * Both headers are built once per activity and read on each record build; HeaderFacial
	 * recomputes its length field on every getData call.
	 */
	private HeaderCbeff headerCbeff = new HeaderCbeff();
	private HeaderFacial headerFacial = new HeaderFacial();

    /**
     * CBEFF Header object.
     */
	private class HeaderCbeff
	{
		/**
		 * Fixed size of the header; getData sizes its array from this, so the two must agree.
		 */
		public int getLength() { return 4; }

		/**
		 * Returns a new array on each call, holding four constant bytes with no state.
		 */
		public byte[] getData()
		{
			byte[] data = new byte[getLength()];
			data[0] = 0x01;					// Standard Biometric Header Version
			data[1] = 0x01;					// Patron Format Owner
			data[2] = 0x05;					// Patron Format Type
			data[3] = 0x01;					// Biometric Data Type (Facial Features)
			return data;
		}
	}

    /**
     * Facial Header Object, the first 14 bytes of the Nist Record.
     */
	private class HeaderFacial
	{
		/**
		 * Set only through setLength, which getData calls first, so it always reflects the current
		 * DataFacial size when the bytes are produced.
		 */
		private int lengthOfRecord = 0;
		/**
		 * Fixed at one face; written as a 16-bit big-endian count, giving bytes 00 01.
		 */
		private int num_faces = 1;

		public int getLength() { return 14; }

		/**
		 * Stores 14 plus the given length rather than adding to the old value, so calling getData
		 * repeatedly never inflates the length.
		 */
		public void setLength(int length) { this.lengthOfRecord = getLength() + length; }

		public byte[] getData()
		{
			byte[] data = new byte[getLength()];
			// Reads the outer dataFacial field, so this throws if onCreate has not yet created it.
			// Example: a 1000-byte image gives DataFacial length 20+8+8+12+1000 = 1048, so
			// lengthOfRecord = 1062.
			setLength(dataFacial.getLength());
			data[0] = 0x46;						// First 4 bytes "FAC"
			data[1] = 0x41;
			data[2] = 0x43;
			data[3] = 0x00;
			data[4] = 0x30;						// Version number is Ascii "010"
			data[5] = 0x31;
			data[6] = 0x30;
			data[7] = 0x00;
			// Continuing the example, 1062 is 0x426, written as 00 00 04 26.
			data[8] = (byte) ((lengthOfRecord >> 24) & 0xFF);		// Length of Record -- 14  bytes plus data length
			data[9] = (byte) ((lengthOfRecord >> 16) & 0xFF);
			data[10] = (byte) ((lengthOfRecord >> 8) & 0xFF);
			data[11] = (byte) ((lengthOfRecord >> 0) & 0xFF);
			data[12] = (byte) ((num_faces >> 8) & 0xFF);			// Number of Faces
			data[13] = (byte) ((num_faces >> 0) & 0xFF);
			return data;
		}
	}


	/**
	 * Concatenates the three parts in record order: CBEFF header, facial header, facial data. With
	 * a 1000-byte image the result is 4 + 14 + 1048 = 1066 bytes.
	 */
	public byte[] createNistRecord() {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		// ByteArrayOutputStream writes do not fail on I/O, but write(byte[]) declares IOException,
		// so the catch is needed to compile; a failure would only print a trace and return
		// whatever was written so far.
		try {
			outputStream.write(headerCbeff.getData());

			outputStream.write(headerFacial.getData());

			outputStream.write(dataFacial.getData());

		} catch (IOException e) {
			e.printStackTrace();
		}

		return outputStream.toByteArray();
    }

    /**
     * This writes the NistRecord out to a file.
     * @path	Fully specified path, including file extension.
     * @returns false if the file could not be written
     */
	public boolean writeNistRecord(byte data[], String path) {
		// Returns true only after both the write and the close succeed. If the write throws, the
		// finally block still closes the stream, the exception is caught below, and false is
		// returned.
		FileOutputStream fileOutStream;
		try {
			// Creates the file or truncates an existing one at that path.
			fileOutStream = new FileOutputStream(path);
			try {
				fileOutStream.write(data);
			} finally {
				fileOutStream.close();
			}
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

    /**
     * A silly little method to make filesize easy to calculate
     * @path	Fully specified path
     * @returns file size in bytes
     */
	private int fileSize(String path)
	{
		// File.length returns 0 when the file does not exist, so a bad path gives a size of 0
		// rather than an exception.
		File file = new File(path);
		return (int)file.length();
	}

	// ---------------------------------------------------------------------------------------------
	// ------------------------ Data Objects ---------------------------------------------------
	// ---------------------------------------------------------------------------------------------

    /**
     * The Gender of the subject
     */
	public enum bioGender
	{
		/**
		 * Each constant's value is the byte written for gender in the facial information block, at
		 * offset 6.
		 */
		UNSPECIFIED	(0x00),
		MALE 		(0x01),
		FEMALE		(0x02),
		UNKNOWN		(0x03);		// FIXME: Should be 255?

		private int value;
		private bioGender(int value) { this.value = value; }
		public int getValue() { return this.value; }
	}

    /**
     * The eye color of the subject
     */
	public enum bioEyeColor
	{
		/**
		 * The value is written as one byte at offset 8 of the facial information block... actually
		 * offset 7: eye color follows gender.
		 */
		UNSPECIFIED	(0x00),
		BLACK 		(0x01),
		BLUE 		(0x02),
		BROWN 		(0x03),
		GRAY 		(0x04),
		GREEN 		(0x05),
		MULTI 		(0x06),
		PINK 		(0x07),
		UNKNOWN		(0x08);		// FIXME Is this correct?

		private int value;
		private bioEyeColor(int value) { this.value = value; }
		public int getValue() { return this.value; }
	}

    /**
     * The hair color of the subject
     */
	public enum bioHairColor
	{
		/**
		 * The value is written as one byte at offset 8; UNKNOWN's 0xFF still fits once cast to
		 * byte.
		 */
		UNSPECIFIED (0x00),
		BALD 		(0x01),
		BLACK 		(0x02),
		BLOND 		(0x03),
		BROWN		(0x04),
		GRAY		(0x05),
		WHITE		(0x06),
		RED			(0x07),
		GREEN		(0x08),
		BLUE		(0x09),
		UNKNOWN		(0xFF);


		private int value;
		private bioHairColor(int value) { this.value = value; }
		public int getValue() { return this.value; }
	}

    /**
     * The facial expression of the subject
     */
	public enum bioExpression
	{
		/**
		 * Written as a 16-bit big-endian field, so SMILE becomes bytes 00 02.
		 */
		UNSPECIFIED	(0x00),
		NEUTRAL		(0x01),
		SMILE		(0x02),
		TEETH		(0x03),
		EYEBROWS	(0x04),	// Raised eyebrows
		EYES		(0x05),	// Looking away
		SQUINTING	(0x06),
		FROWNING	(0x07);

		private int value;
		private bioExpression(int value) { this.value = value; }
		public int getValue() { return this.value; }
	}

    /**
     * Is this part of an image set?
     */
	public enum bioImageType
	{
		/**
		 * The value is the first byte of the image information block; onCreate always picks TOKEN.
		 */
		UNSPECIFIED (0x00),
		BASIC 		(0x01),
		FULL 		(0x02),
		TOKEN 		(0x03),
		OTHER		(0x04);

		private int value;
		private bioImageType(int value) { this.value = value; }
		public int getValue() { return this.value; }

	}

    /**
     * The compression of the image
     */
	public enum bioDataType
	{
		/**
		 * The value is the second byte of the image information block; onCreate always picks JPEG.
		 */
		JPEG 	 (0x00),
		JPEG2000 (0x01);

		private int value;
		private bioDataType(int value) { this.value = value; }
		public int getValue() { return this.value; }
	}

    /**
     * Where did the image originate?
     */
	public enum bioSourceType
	{
		/**
		 * The value is written at offset 7 of the image information block.
		 */
		UNSPECIFIED		 (0x00),
		PHOTOUNKNON	     (0x01),
		PHOTOCAMERA 	 (0x02),
		PHOTOSCANNER  	 (0x03),
		VIDEOUNKNOWN  	 (0x04),
		VIDEOANALOGCAMERA(0x05),
		VIDEODIGITALCAMERA(0x06),
		UNKNOWN  	 	 (0x07);

		private int value;
		private bioSourceType(int value) { this.value = value; }
		public int getValue() { return this.value; }
	}

    /**
     * Color space of the image
     */
	public enum bioColorSpace
	{
		/**
		 * The value is written at offset 6 of the image information block, between the height and
		 * the source type.
		 */
		UNSPECIFIED(0x00),
		RGB 		(0x01),
		YUV422 		(0x02),
		GREYSCALE 	(0x03),
		OTHER		(0x04);

		private int value;
		private bioColorSpace(int value) { this.value = value; }
		public int getValue() { return this.value; }
	}

    /**
     * Holds relevant data relating to a facial image.
     * Primarily used to represent positioning data
     * and what kind of face stuff is on/off the face.
     * Note: This is for a single face.
     */
	private class DataFacialInformation
	{
		/**
		 * Set from the image file size in DataFacial.setFileName, not from the size of this block.
		 */
		private int block_length;				// 4-bytes.  Length of facial record.
		private int num_feature_points; 		// 2-bytes.  The number of feature points.
		private bioGender gender = bioGender.UNSPECIFIED; 	// 1-byte.  Unspec = 0, male=0x01, female=0x02, UNKNOWN = 03.
		private bioEyeColor eye_color = bioEyeColor.UNSPECIFIED; 	// 1-byte.
		private bioHairColor hair_color = bioHairColor.UNSPECIFIED;	// 1-byte.
		/**
		 * Built up bit by bit by the checkbox handler; only the low 24 bits are written.
		 */
		private int feature_mask =0;			// 3-bytes  Used for things such as facial hair, glasses and other accessories.
		private bioExpression expression = bioExpression.UNSPECIFIED; 	// 2-bytes.
		private byte pose_angle = 0;			// 3-bytes.
		private byte pose_angle_uncertainty = 0; // 3-bytes.

		/**
		 * Every field starts at its default; the setters below are reached only through
		 * DataFacial.
		 */
		DataFacialInformation() { }

		public void setBlockLength(int length) { this.block_length = length; }
		public void setNumFeaturePoints(int num) { this.num_feature_points = num; }
		public void setGender(bioGender gender) { this.gender = gender; }
		public void setEyeColor(bioEyeColor eye) { this.eye_color = eye; }
		public void setHairColor(bioHairColor hair) { this.hair_color = hair; }
		public void setExpression(bioExpression expression) { this.expression = expression; }
		/**
		 * ORs the given bits in, so setting one feature leaves earlier ones in place.
		 */
		public void setFeatureMask(int feature) { this.feature_mask |= feature; }
		/**
		 * ANDs with the complement, clearing only the given bits. Example: a mask of 0x06 cleared
		 * with 0x02 leaves 0x04.
		 */
		public void clearFeatureMask(int feature) { this.feature_mask &= (~feature); }

		/**
		 * Fixed 20-byte block; getData fills every index up to 19.
		 */
		public int getLength() { return 20; }

		public byte[] getData()
		{
			byte[] data = new byte[getLength()];
			data[0] = (byte) ((block_length >> 24) & 0xFF);
			data[1] = (byte) ((block_length >> 16) & 0xFF);
			data[2] = (byte) ((block_length >> 8) & 0xFF);
			data[3] = (byte) ((block_length >> 0) & 0xFF);
			data[4] = (byte) ((num_feature_points >> 8) & 0xFF);
			data[5] = (byte) ((num_feature_points >> 0) & 0xFF);
			data[6] = (byte) gender.getValue();
			data[7] = (byte) eye_color.getValue();
			data[8] = (byte) hair_color.getValue();
			data[9] = (byte) ((feature_mask >> 16) & 0xFF);
			data[10] = (byte) ((feature_mask >> 8) & 0xFF);
			data[11] = (byte) ((feature_mask >> 0) & 0xFF);
			// Sets bit 0 of the last mask byte whenever any feature bit is set. Example: glasses
			// only gives mask 0x02, written as 00 00 02, and this step turns the last byte into
			// 03.
			data[11] = (byte) (data[11] | (0x0F & (feature_mask > 0 ? 1 : 0)));
			data[12] = (byte) ((expression.getValue() >> 8) & 0xFF);
			data[13] = (byte) ((expression.getValue() >> 0) & 0xFF);
			data[14] = (byte) ((pose_angle >> 16) & 0xFF);
			data[15] = (byte) ((pose_angle >> 8) & 0xFF);
			data[16] = (byte) ((pose_angle >> 0) & 0xFF);
			data[17] = (byte) ((pose_angle_uncertainty >> 16) & 0xFF);
			data[18] = (byte) ((pose_angle_uncertainty >> 8) & 0xFF);
			data[19] = (byte) ((pose_angle_uncertainty >> 0) & 0xFF);

			return data;
		}
	}

    /**
     * This class represents location of the eye on the face.
     */
	private class DataFeaturePoint
	{
		/**
		 * Set to 0x01 by the constructor and never changed.
		 */
		private byte feature_type = 0;		// 1-byte.
		private int feature_point = 0;		// 1-byte.
		private int x = 0;					// 2-bytes.
		private int y = 0;					// 2-bytes.

		/**
		 * The feature point code is fixed at construction; only the coordinates change afterwards.
		 */
		DataFeaturePoint(int feature_point)
		{
			this.feature_point	= feature_point;
			this.feature_type	= 0x01;
		}

		public int getLength() { return 8; }

		public void setX(int value) { this.x = value; }
		public void setY(int value) { this.y = value; }
		/**
		 * Produces type, code, 16-bit big-endian x and y, then two zero bytes. Example: code 53 at
		 * x 170, y 240 gives 01 35 00 AA 00 F0 00 00.
		 */
		public byte[] getData()
		{
			byte[] data = new byte[getLength()];
			data[0] = this.feature_type;
			data[1] = (byte) (this.feature_point & 0xFF);
			data[2] = (byte) ((this.x >> 8) & 0xFF);
			data[3] = (byte) ((this.x >> 0) & 0xFF);
			data[4] = (byte) ((this.y >> 8) & 0xFF);
			data[5] = (byte) ((this.y >> 0) & 0xFF);
			data[6] = 0;
			data[7] = 0;

			return data;
		}
	}

    /**
     * Image information block: type, compression, size, color space and source of the image.
     */
	private class DataImageInformation
	{
		private bioImageType face_image_type 	= bioImageType.UNSPECIFIED;		// 1-byte.
		/**
		 * These defaults match what onCreate sets explicitly, so the block is the same whether or
		 * not the setters are called.
		 */
		private bioDataType image_data_type		= bioDataType.JPEG;				// 1-byte.
		private bioColorSpace image_color_space = bioColorSpace.RGB;			// 1-byte.
		private bioSourceType source_type		= bioSourceType.PHOTOCAMERA;
		private int device_type					= 0;				// 2-bytes.
		private int width;			// 2-bytes.
		private int height;			// 2-bytes.
		private int quality = 0;

		/**
		 * Fixed 12-byte block; getData fills indexes 0 to 11.
		 */
		public int getLength() { return 12; }

		public void setImageType(bioImageType type) { this.face_image_type = type; }
		public void setDataType(bioDataType type) { this.image_data_type = type; }
		public void setColorSpace(bioColorSpace type) { this.image_color_space = type; }
		public void setSourceType(bioSourceType type) { this.source_type = type; }

		public byte[] getData()
		{
			// The byte order here differs from the field order above.
			byte[] data = new byte[getLength()];
			data[0] = (byte) face_image_type.getValue();
			data[1] = (byte) image_data_type.getValue();
			data[2] = (byte) ((width >> 8) & 0xFF);
			data[3] = (byte) ((width >> 0) & 0xFF);
			data[4] = (byte) ((height >> 8) & 0xFF);
			data[5] = (byte) ((height >> 0) & 0xFF);
			data[6] = (byte) image_color_space.getValue();
			data[7] = (byte) source_type.getValue();
			data[8] = (byte) ((device_type >> 8) & 0xFF);
			data[9] = (byte) ((device_type >> 0) & 0xFF);
			data[10] = (byte) ((quality >> 8) & 0xFF);
			data[11] = (byte) ((quality >> 0) & 0xFF);

			return data;
		}
	}

    /**
     * Facial data block: facial information, the two eye feature points,
     * image information and the contents of the image file.
     */
	private class DataFacial
	{
		/**
		 * Stays 0 until setFileName runs, so getLength and the header length leave out the image
		 * until then.
		 */
		private int fileLength = 0;
		private String filename = null;

		private DataFacialInformation dataFacialInformation;
		private DataFeaturePoint leftEyeFeaturePoint;
		private DataFeaturePoint rightEyeFeaturePoint;
		private DataImageInformation dataImageInformation;

		/**
		 * Builds the four fixed sub-blocks and records two feature points, matching the two eye
		 * points that getData always writes.
		 */
		DataFacial()
		{
			this.dataFacialInformation	= new DataFacialInformation();
			this.leftEyeFeaturePoint	= new DataFeaturePoint(53); // Left Eye is 53
			this.rightEyeFeaturePoint	= new DataFeaturePoint(54); // Right Eye is 54
			this.dataImageInformation	= new DataImageInformation();

			this.dataFacialInformation.setNumFeaturePoints(2);
		}

		/**
		 * These setters only pass values on to the sub-blocks; no data is copied or checked here.
		 */
		public void setGender(bioGender value) { this.dataFacialInformation.setGender(value); }
		public void setEyeColor(bioEyeColor color) { this.dataFacialInformation.setEyeColor(color); }
		public void setHairColor(bioHairColor color) { this.dataFacialInformation.setHairColor(color); }
		public void setExpression(bioExpression expression) { this.dataFacialInformation.setExpression(expression); }
		public void setFeatureMask(int feature_mask) { this.dataFacialInformation.setFeatureMask(feature_mask); }
		public void clearFeatureMask(int feature_mask) { this.dataFacialInformation.clearFeatureMask(feature_mask); }


		/**
		 * Coordinates are whole pixels; onCreate rounds the float eye positions before calling
		 * these.
		 */
		public void setLeftEyeX(int value) { this.leftEyeFeaturePoint.setX(value); }
		public void setLeftEyeY(int value) { this.leftEyeFeaturePoint.setY(value); }
		public void setRightEyeX(int value) { this.rightEyeFeaturePoint.setX(value); }
		public void setRightEyeY(int value) { this.rightEyeFeaturePoint.setY(value); }


		public void setImageType(bioImageType type) { this.dataImageInformation.setImageType(type); }
		public void setDataType(bioDataType type) { this.dataImageInformation.setDataType(type); }
		public void setColorSpace(bioColorSpace type) { this.dataImageInformation.setColorSpace(type); }
		public void setSourceType(bioSourceType type) { this.dataImageInformation.setSourceType(type); }

		/**
		 * Must run before getData or getLength if the image is to be counted. The file size is
		 * read once here, so a file that changes later will not match the lengths already stored.
		 */
		public void setFileName(String path)
		{
			this.filename = path;
			this.fileLength = fileSize(filename);
			this.dataFacialInformation.setBlockLength(fileLength);
		}

		public String getFileName() { return this.filename; }

		/**
		 * The sum of the four fixed blocks is 20 + 8 + 8 + 12 = 48, so the result is 48 plus the
		 * image size.
		 */
		public int getLength()
		{
			int length = 0;
			length += this.dataFacialInformation.getLength();
			length += this.leftEyeFeaturePoint.getLength();
			length += this.rightEyeFeaturePoint.getLength();
			length += this.dataImageInformation.getLength();
			length += this.fileLength;
			return length;
		}

		/**
		 * The write order here must match the layout the header lengths describe: facial
		 * information, left eye, right eye, image information, then the image bytes.
		 */
		public byte[] getData()
		{
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

			try {
				outputStream.write(dataFacialInformation.getData());
				outputStream.write(leftEyeFeaturePoint.getData());
				outputStream.write(rightEyeFeaturePoint.getData());
				outputStream.write(dataImageInformation.getData());
				outputStream.write(readFile());
			} catch (IOException e) {
				e.printStackTrace();
			}

			return outputStream.toByteArray();
		}

		/**
		 * Returns an array sized to the file length. For an empty or missing file it returns an
		 * empty array without opening anything, and if opening fails the array stays all zeros.
		 */
		private byte[] readFile()
		{
			if (filename == null)
			{
				return null;
			}

			File file = new File(filename);

			// The cast to int matches how fileSize computes the length, so the bytes read and the
			// lengths stored come from the same value.
			byte[] bytes = new byte[(int)file.length()];

			if (bytes.length != 0)
			{
				try
				{
					FileInputStream inputStream = new FileInputStream(file);

					// FIXME:  Check how many bytes were actually loaded
					try {
						inputStream.read(bytes);
					} finally {
						inputStream.close();
					}
				}
				catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}

			return bytes;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// ------------------------ GUI Mysticness ---------------------------------------------------
	// ---------------------------------------------------------------------------------------------

    @Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {

		// Only delegates to the superclass; it adds nothing.
		return super.onCreateView(name, context, attrs);
	}

    /**
     * Sets or clears the feature mask bit for the clicked checkbox.
     * @param view
     */
	public void onCheckboxClicked(View view) {
		// Is the view now checked?
		boolean checked = ((CheckBox) view).isChecked();
		// Each checkbox maps to bit position n, and the mask gets 1 << n. Bit 0 is never assigned
		// here because getData uses it to flag that any feature is set. All positions up to 10 fit
		// inside the 24 bits that are written.
		int bit = 0;

		// Check which checkbox was clicked
		switch(view.getId()) {
			case R.id.cb_feature_mask_glasses:			bit = 1; break;
			case R.id.cb_feature_mask_moustache:		bit = 2; break;
			case R.id.cb_feature_mask_beard:			bit = 3; break;
			case R.id.cb_feature_mask_teeth:			bit = 4; break;
			case R.id.cb_feature_mask_blink:			bit = 5; break;
			case R.id.cb_feature_mask_mouth:			bit = 6; break;
			case R.id.cb_feature_mask_lefteyepatch:		bit = 7; break;
			case R.id.cb_feature_mask_righteyepatch:	bit = 8; break;
			case R.id.cb_feature_mask_darkglasses:		bit = 9; break;
			case R.id.cb_feature_mask_medical:			bit = 10; break;
			default:									return;
		}

		// Only the clicked checkbox's bit changes, so the others keep their state in the shared
		// mask.
		if (checked)
			dataFacial.setFeatureMask(1 << bit);
		else
			dataFacial.clearFeatureMask(1 << bit);
	}

    /**
     * Sticks Labels on the X/Y coordinates for each of the eyes.
     * @param message
     * @param bmp
     * @param x
     * @param y
     * @return
     */
    private Bitmap annotateBmp(String message, Bitmap bmp, float x, float y) {
        // Canvas needs a mutable bitmap, so the text is drawn on a mutable ARGB_8888 copy and the
        // input bitmap is left unchanged.
        Bitmap bmpOut = bmp.copy(Bitmap.Config.ARGB_8888, true);

        Canvas canvas = new Canvas(bmpOut);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        paint.setTextSize(20);

        // The y coordinate is the text baseline, so the label sits just above the point.
        canvas.drawText(message, x, y, paint);

        return bmpOut;
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout has to be set before the findViewById calls below can find any views.
		super.onCreate(savedInstanceState);
		Log.v(TAG, "BiometricFormat: onCreate");
		setContentView(R.layout.biometricformat);

		Intent intent = getIntent();
		// Missing float extras default to 0.0, which would put both eye points at the origin; the
		// image path has no default.
		String filename = intent.getStringExtra("jpg");
		float midpointx = intent.getFloatExtra("midpointx", 0.0f);
		float midpointy = intent.getFloatExtra("midpointy", 0.0f);
		float distance = intent.getFloatExtra("distance", 0.0f);

		dataFacial = new DataFacial();
		// Reads the file size now, so the image must already exist at this path when the activity
		// starts.
		dataFacial.setFileName(filename);

		ImageView image = (ImageView)findViewById(R.id.BioFormatImage);
		// decodeFile returns null if the file cannot be decoded, and annotateBmp would then fail
		// on the copy.
		Bitmap bitmap = BitmapFactory.decodeFile(filename);

        // Label the eye positions derived from the midpoint and eye distance.
        bitmap = annotateBmp("3.5", bitmap, midpointx - (distance/2), midpointy);
        bitmap = annotateBmp("3.6", bitmap, midpointx + (distance/2), midpointy);

		// Each eye lies half the eye distance from the midpoint on the same row. Example: midpoint
		// (200, 240) and distance 60 give left (170, 240) and right (230, 240).
		dataFacial.setLeftEyeX(Math.round(midpointx - (distance/2)));
		dataFacial.setLeftEyeY(Math.round(midpointy));
		dataFacial.setRightEyeX(Math.round(midpointx + (distance/2)));
		dataFacial.setRightEyeY(Math.round(midpointy));

		image.setImageBitmap(bitmap);

		// The image information is fixed here rather than taken from the form.
		dataFacial.setImageType(bioImageType.TOKEN);
		dataFacial.setDataType(bioDataType.JPEG);
		dataFacial.setColorSpace(bioColorSpace.RGB);
		dataFacial.setSourceType(bioSourceType.PHOTOCAMERA);

		// Ids not listed leave the gender unchanged; until one is chosen it is written as
		// UNSPECIFIED.
		RadioGroup gender = (RadioGroup)findViewById(R.id.radioGroup_gender);
		gender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch(checkedId) {
				case R.id.gender_male:
					dataFacial.setGender(bioGender.MALE);
					break;
				case R.id.gender_female:
					dataFacial.setGender(bioGender.FEMALE);
					break;
				case R.id.gender_unknown:
					dataFacial.setGender(bioGender.UNKNOWN);
					break;
				}
			}
		});

		// As with gender, the eye color stays UNSPECIFIED until a listed button is checked.
		RadioGroup eye = (RadioGroup)findViewById(R.id.radioGroup_eye);
		eye.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch(checkedId) {
				case R.id.eye_color_black:
					dataFacial.setEyeColor(bioEyeColor.BLACK);
					break;
				case R.id.eye_color_blue:
					dataFacial.setEyeColor(bioEyeColor.BLUE);
					break;
				case R.id.eye_color_brown:
					dataFacial.setEyeColor(bioEyeColor.BROWN);
					break;
				case R.id.eye_color_gray:
					dataFacial.setEyeColor(bioEyeColor.GRAY);
					break;
				case R.id.eye_color_green:
					dataFacial.setEyeColor(bioEyeColor.GREEN);
					break;
				case R.id.eye_color_multi:
					dataFacial.setEyeColor(bioEyeColor.MULTI);
					break;
				case R.id.eye_color_pink:
					dataFacial.setEyeColor(bioEyeColor.PINK);
					break;
				case R.id.eye_color_unknown:
					dataFacial.setEyeColor(bioEyeColor.UNKNOWN);
					break;
				}
			}
		});

		// The hair color stays UNSPECIFIED until a listed button is checked.
		RadioGroup hair = (RadioGroup)findViewById(R.id.radioGroup_hair);
		hair.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch(checkedId) {
				case R.id.hair_color_bald:
					dataFacial.setHairColor(bioHairColor.BALD);
					break;
				case R.id.hair_color_black:
					dataFacial.setHairColor(bioHairColor.BLACK);
					break;
				case R.id.hair_color_blonde:
					dataFacial.setHairColor(bioHairColor.BLOND);
					break;
				case R.id.hair_color_brown:
					dataFacial.setHairColor(bioHairColor.BROWN);
					break;
				case R.id.hair_color_gray:
					dataFacial.setHairColor(bioHairColor.GRAY);
					break;
				case R.id.hair_color_white:
					dataFacial.setHairColor(bioHairColor.WHITE);
					break;
				case R.id.hair_color_red:
					dataFacial.setHairColor(bioHairColor.RED);
					break;
				case R.id.hair_color_green:
					dataFacial.setHairColor(bioHairColor.GREEN);
					break;
				case R.id.hair_color_blue:
					dataFacial.setHairColor(bioHairColor.BLUE);
					break;
				case R.id.hair_color_unknown:
					dataFacial.setHairColor(bioHairColor.UNKNOWN);
					break;
				}
			}
		});

		// The expression stays UNSPECIFIED until a listed button is checked.
		RadioGroup expression = (RadioGroup)findViewById(R.id.radioGroup_expression);
		expression.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch(checkedId) {
				case R.id.expression_neutral:
					dataFacial.setExpression(bioExpression.NEUTRAL);
					break;
				case R.id.expression_smilenoteeth:
					dataFacial.setExpression(bioExpression.SMILE);
					break;
				case R.id.expression_smileteeth:
					dataFacial.setExpression(bioExpression.TEETH);
					break;
				case R.id.expression_raisedeyebrows:
					dataFacial.setExpression(bioExpression.EYEBROWS);
					break;
				case R.id.expression_lookingaway:
					dataFacial.setExpression(bioExpression.EYES);
					break;
				case R.id.expression_squinting:
					dataFacial.setExpression(bioExpression.SQUINTING);
					break;
				case R.id.expression_frowning:
					dataFacial.setExpression(bioExpression.FROWNING);
					break;
				}
			}
		});

		bOk = (Button) this.findViewById(R.id.bioButtonOk);
	    bOk.setOnClickListener(new Button.OnClickListener() {
	      @Override
	      public void onClick(View v) {
	    	  // The record is built when the button is pressed, so it holds the latest choices
	    	  // from the form.
	    	  byte[] array = createNistRecord();
	    	  String filename = dataFacial.getFileName();
	    	  // Drops the last four characters and appends the new extension. Example: a path
	    	  // ending in face.jpg becomes face.CBEFF in the same folder.
	    	  filename = filename.substring(0, filename.length() - 4) + ".CBEFF";
	    	  // The screen closes only once the record is written; otherwise it stays open.
	    	  if (writeNistRecord(array, filename)) {
	    		  finish();
	    	  } else {
	    		  Toast.makeText(BiometricFormat.this, R.string.record_not_written, Toast.LENGTH_LONG).show();
	    	  }
	      }
	    });

		// Closes the activity without building or writing any record.
		bCancel = (Button) this.findViewById(R.id.bioButtonCancel);
	    bCancel.setOnClickListener(new Button.OnClickListener() {
	      @Override
	      public void onClick(View v) {
	    	  finish();
	      }
	    });

	}


}
