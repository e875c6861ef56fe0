package com.enterprise.alcosystems.utility;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.enterprise.alcosystems.Session;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class BitmapUtils
{
	private BitmapUtils()
	{
		// private constuctor
	}

	public static Bitmap processBitmap(Bitmap sourceImage, int rotate)
	{
		// rotate
		Matrix matrixRotate = new Matrix();
		matrixRotate.setRotate(rotate, (float) sourceImage.getWidth() / 2, (float) sourceImage.getHeight() / 2);
		sourceImage = Bitmap.createBitmap(sourceImage, 0, 0, sourceImage.getWidth(), sourceImage.getHeight(), matrixRotate, true);

		// manipulate image
		int width = sourceImage.getWidth();
		int height = sourceImage.getHeight();
		float newWidth = 240.0F;
		float newHeight = 320.0F;

		float scaleWidth = newWidth / width;
		float scaleHeight = newHeight / height;

		Matrix matrixResize = new Matrix();
		if (Session.isFacingCamera)
			matrixResize.setScale(-1, 1); // switch image to be not mirror
		matrixResize.postScale(scaleWidth, scaleHeight);

		return Bitmap.createBitmap(sourceImage, 0, 0, width, height, matrixResize, true);
	}

	/**
	 * Save photos.
	 * @param parent the parent
	 * @param bitmap the bitmap
	 */
	public static void savePhotos(Activity parent, Bitmap bitmap)
	{
		String savePath = String.format("%s/photos/", parent.getApplicationContext().getFilesDir().getAbsolutePath());
		File filePath = new File(savePath);
		String bmpFile = String.format("%sCaptured.jpg", savePath);
		FileOutputStream fosbmp = null;
		filePath.mkdirs();
		try
		{
			fosbmp = new FileOutputStream(bmpFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fosbmp);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		finally
		{
			finalizeSavePhotos(fosbmp);
		}
	}

	/**
	 * Finalize save photos.
	 * @param fos the fos
	 */
	private static void finalizeSavePhotos(FileOutputStream fos)
	{
		if (fos != null)
		{
			try
			{
				fos.flush();
				fos.close();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Read photos.
	 * @param parent the parent
	 */
	public static Bitmap readPhotos(Activity parent)
	{
		// set up file url
		String savePath = String.format("%s/photos/", parent.getApplicationContext().getFilesDir().getAbsolutePath());
		String bmpFile = String.format("%sTest.jpg", savePath);

		// read the image's dimensions first to pick a sample size
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(bmpFile, options);
		options.inSampleSize = computeSampleSize(options, -1, 128 * 128);
		options.inJustDecodeBounds = false;

		// Load up the sampled image
		Bitmap bmp = null;
		try
		{
			bmp = BitmapFactory.decodeFile(bmpFile, options);
		}
		catch (OutOfMemoryError ex)
		{
			ex.printStackTrace();
		}

		return bmp;
	}

	/**
	* Compute sample size.
	* @param options the options
	* @param minSideLength the min side length
	* @param maxNumOfPixels the max num of pixels
	* @return the int
	*/
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels)
	{
		int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);

		int roundedSize;
		if (initialSize <= 8)
		{
			roundedSize = 1;
			while (roundedSize < initialSize)
			{
				roundedSize <<= 1;
			}
		}
		else
		{
			roundedSize = (initialSize + 7) / 8 * 8;
		}

		return roundedSize;
	}

	/**
	 * Compute initial sample size.
	 * @param options the options
	 * @param minSideLength the min side length
	 * @param maxNumOfPixels the max num of pixels
	 * @return the int
	 */
	private static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels)
	{
		double w = options.outWidth;
		double h = options.outHeight;

		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));

		if (upperBound < lowerBound)
		{
			// return the larger one when there is no overlapping zone.
			return lowerBound;
		}

		if ((maxNumOfPixels == -1) && (minSideLength == -1))
		{
			return 1;
		}
		else if (minSideLength == -1)
		{
			return lowerBound;
		}
		else
		{
			return upperBound;
		}
	}
}
