package com.enterprise.alcosystems.model;

import android.graphics.Bitmap;

/** This represents the SendResultRequest object.
*/
public class SendResultRequest extends ContainerRequest {

	/** This holds the phone number where the alcohol result came from.
	*/
	protected String textPhoneNumber;

	/** This holds the latitude where the alcohol result came from.
	*/
	protected double dLatitude;
	
	/** This holds the longitude where the alcohol result came from.
	*/
	protected double dLongitude;
	
	/** This holds the accuracy where the alcohol result came from.
	*/
	protected float fAccuracy;

	/** This holds the photo that was taken when the alcohol result was captured.
	*/
	protected Bitmap bitmapPhoto;

	/** This holds the calculated HMAC on the alcohol result.
	*/
	protected String textHmac;
	
	/** This holds the blowings left as reported by the iBAC device.
	*/
	protected int blowingsLeft;
	
	/** This holds the days left as reported by the iBAC device.
	*/
	protected int daysLeft;
	
	/** This sets the phone number where the alcohol result came from.
	*/
	public void setTextPhoneNumber(String textPhoneNumber) { 
		this.textPhoneNumber = textPhoneNumber; 
	}

	/** This gets the phone number where the alcohol result came from.
	*/
	public String getTextPhoneNumber() { return textPhoneNumber; }

	/** This sets the latitude the alcohol result was captured at.
	*/
	public void setDoubleLatitude(double dLatitude) { 
		// Stored as given; no range check is made on the latitude.
		this.dLatitude= dLatitude; 
	}

	/** This gets the latitude the alcohol result was captured at.
	*/
	public double getDoubleLatitude() { return dLatitude; }

	/** This sets the longitude the alcohol result was captured at.
	*/
	public void setDoubleLongitude(double dLongitude) { 
		this.dLongitude= dLongitude; 
	}

	/** This gets the longitude the alcohol result was captured at.
	*/
	public double getDoubleLongitude() { return dLongitude; }
	
	/** This sets the accuracy the alcohol result was captured at.
	*/
	public void setFloatAccuracy(float fAccuracy) { 
		// Stored as given; 0 is also the default when nothing is set.
		this.fAccuracy= fAccuracy; 
	}

	/** This gets the accuracy the alcohol result was captured at.
	*/
	public float getFloatAccuracy() { return fAccuracy; }

	/** This sets the bitmap photo that was taken when the alcohol result was captured.
	*/
	public void setBitmapPhoto(Bitmap bitmapPhoto) { 
		// The reference is stored, not a copy of the bitmap.
		this.bitmapPhoto = bitmapPhoto; 
	}

	/** This gets the bitmap photo that was taken when the alcohol result was captured.
	*/
	public Bitmap getBitmapPhoto() { return bitmapPhoto; }

	/** This sets the calculated HMAC on the alcohol result.
	*/
	public void setTextHmac(String textHmac) { 
		this.textHmac = textHmac; 
	}

	/** This gets the calculated HMAC on the alcohol result.
	*/
	public String getTextHmac() { 
		return textHmac;
	}
	
	/** This gets the blowings left value reported by the iBAC.
	*/
	public long getBlowingsLeft() {
		// The int is widened to long on return.
		return blowingsLeft;
	}
	
	/** This sets the blowings left value reported by the iBAC.
	*/
	public void setCalibrationBlowingsLeft(int nCalibrationBlowingsLeft) {
		// Despite the setter's name, this fills the same field getBlowingsLeft returns.
		blowingsLeft = nCalibrationBlowingsLeft;
	}
	
	/** This gets the days left until calibration as reported by the iBAC.
	*/
	public long getDaysLeft() {
		// The int is widened to long on return.
		return daysLeft;
	}
	
	/** This sets the days left until calibration as reported by the iBAC.
	*/
	public void setCalibrationDaysLeft(int nCalibrationDaysLeft) {
		daysLeft = nCalibrationDaysLeft;
	}
	
}
