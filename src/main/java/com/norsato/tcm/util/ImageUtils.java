package com.norsato.tcm.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.norsato.tcm.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers. Every method returns a new object and never changes its input.
 */
public class ImageUtils {
	private static final String TAG = "ImageUtils";

	/**
	 * 
	 * 处理图片，生成倒影效果
	 * 
	 * 
	 * 
	 * @param originalImage
	 * 
	 * @param reHeight
	 * 
	 *            倒影的高度
	 * 
	 * @return Bitmap
	 */

	public static Bitmap createReflectedImage(Bitmap originalImage, int reHeight) {

		final int width = originalImage.getWidth();

		final int height = originalImage.getHeight();

		final Matrix matrix = new Matrix();

		// preScale(1, -1) flips vertically, so the bottom reHeight rows are copied upside down.
		// reHeight must be between 1 and the image height, or createBitmap throws. Example: a
		// 200px-tall image with reHeight 30 copies rows 170 to 199 and yields a 230px-tall result.
		matrix.preScale(1, -1);

		// Create a Bitmap of the reflection

		Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0, height
				- reHeight, width, reHeight, matrix, false);

		// Create a new Bitmap with the original image and the reflection

		Bitmap bitmapWithReflection = Bitmap.createBitmap(width, (height + reHeight),
				Bitmap.Config.ARGB_8888);

		// Create a new Canvas using the Bitmap created earlier. The canvas
		// will use the Bitmap
		// to draw upon.

		Canvas canvas = new Canvas(bitmapWithReflection);

		// Create a new Paint

		Paint p = new Paint();

		p.setAntiAlias(true);

		// Draw the original image in the Canvas

		canvas.drawBitmap(originalImage, 0, 0, p);

		// Create a new Paint with the default Color

		Paint defaultPaint = new Paint();

		// Draw a rectangle between the Bitmap and it's reflection

		canvas.drawRect(0, height, width, height + 0, defaultPaint);

		// Draw the reflection

		canvas.drawBitmap(reflectionImage, 0, height + 0, null);

		// Create a new Paint using a LinearGradient

		Paint paint = new Paint();

		// To create a gradient effect we use a LinearGradient

		// from: (the top of the reflection)

		// to: the bottom of the reflection

		// top Color is semi-transparent white

		// bottom Color is fully transparent

		// Gradient Colors use ARGB where the most significant byte is the
		// Alpha value.

		LinearGradient shader = new LinearGradient(0, originalImage
				.getHeight(), 0, bitmapWithReflection.getHeight() + 0,
				0x70ffffff, 0x00ffffff, Shader.TileMode.MIRROR);

		// The gradient runs from the bottom of the original image to the bottom of the result,
		// with alpha going from 0x70 to 0. Under DST_IN only the alpha of the gradient is applied
		// to what is already drawn, so the reflection fades out downwards.
		paint.setShader(shader);

		// Set the Transfer mode to be porter duff and destination in

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		// Draw a rectangle using the Paint with the Shader

		canvas.drawRect(0, height, width,
				bitmapWithReflection.getHeight() + 0, paint);

		return bitmapWithReflection;

	}

	/**
	 * Uses a 30px reflection, so the image must be at least 30px tall.
	 */
	public static Bitmap createReflectedImage(Bitmap originalImage) {
		return createReflectedImage(originalImage, 30);
	}

	public static Bitmap createReflectedImage(int id, int height) {
		Bitmap originalImage = MyApplication.getContextBitmap(id);
		return ImageUtils.createReflectedImage(originalImage, height);
	}

	public static Bitmap createReflectedImage(int id) {
		Bitmap originalImage = MyApplication.getContextBitmap(id);
		return ImageUtils.createReflectedImage(originalImage);
	}

	/*
	 * Drawable转换成Bitmap
	 */
	public static Bitmap drawable2Bitmap(Drawable drawable) {
		// Only a BitmapDrawable is accepted. Any other Drawable type throws ClassCastException.
		if (drawable != null) {
			BitmapDrawable bd = (BitmapDrawable) drawable;
			if (bd != null) {
				Bitmap bm = bd.getBitmap();
				return bm;
			}
		}
		return null;
	}

	/*
	 * Bitmap转换成Drawable
	 */
	public static Drawable bitmap2Drawable(Bitmap bitmap) {
		Drawable d = new BitmapDrawable(bitmap);
		return d;
	}

	/**
	 * Drawable转换成byte[]
	 * 
	 * @param d 图片
	 * @return
	 */
	public static byte[] drawable2Bytes(Drawable d) {
		byte[] bytes = null;
		try {
			// Any failure, including a null or non-bitmap drawable, yields null. The JPEG output
			// drops alpha.
			Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			bytes = baos.toByteArray();
		} catch (Exception e) {
		}
		return bytes;
	}

	/**
	 * 从流转成Drawable
	 * 
	 * @param inStream
	 * @return
	 */
	public static Drawable createFromStream(InputStream inStream) {
		Drawable d = null;
		// A null stream returns null. Otherwise the stream is always closed before returning.
		if (inStream != null) {
			try {
				byte[] buf = new byte[4096];
				int len;
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();

				while ((len = inStream.read(buf)) != -1) {
					outStream.write(buf, 0, len);
				}
				byte[] data = outStream.toByteArray();
				Bitmap bitmap = BitmapFactory.decodeByteArray(outStream
						.toByteArray(), 0, data.length);
				d = ImageUtils.bitmap2Drawable(bitmap);

			} catch (IOException e) {
				LogUtils.e(TAG, e);
			} finally {
				try {
					if (inStream != null) {
						inStream.close();
					}
				} catch (IOException e) {
					LogUtils.e(TAG, e);
				}
			}
		}
		return d;
	}

	/**
	 * Draws a new ARGB_8888 bitmap of the same size. Saturation 0.5 halves the colour saturation,
	 * so some colour remains. Returns null on any failure.
	 */
	public static Bitmap toGrayImage(Bitmap bitmap) {
		Bitmap buffer = null;
		try {
			buffer = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(buffer);

			Paint paint = new Paint();

			ColorMatrix colorMatrix = new ColorMatrix();

			colorMatrix.setSaturation(0.5f);

			ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(
					colorMatrix);

			paint.setColorFilter(colorMatrixFilter);

			canvas.drawBitmap(bitmap, 0, 0, paint);

			canvas.save();

		} catch (Exception e) {
			LogUtils.e(TAG, e);
			buffer = null;
		}
		return buffer;
	}
}
