package com.enterprise.alcosystems.model;

/** This is the super class of all the incoming request objects that need to be encapsulated. 
*/
public class ContainerRequest {
	
	/** This holds the alcohol result that is to be validated (where applicable).
	*/
	protected float fAlcoholResult;
	
	/** This holds the bluetooth address that the result came from that is to be validated (where applicable).
	*/
	protected String textBluetoothAddress;
	
	/** This holds the UTC timestamp that is to be validated (where applicable).
	*/
	protected String textUTCTimestamp;
	
	/** This holds the app version that is to be validated (where applicable).
	*/
	protected String textAppVersion;
	
	/** This holds the IBAC version that is to be reported (where applicable).
	*/
	protected String textIBACVersion;
	
	/** This holds the mobile version that is to be reported (where applicable).
	*/
	protected String textMobileVersion;
	
	/** This sets the Float Alcohol Result.
	*/
	public void setFloatAlcoholResult(float floatAlcoholResult) {
		// The value is stored as given, with no range check.
		this.fAlcoholResult = floatAlcoholResult; 
	}

	/** This gets the Float Alcohol Result.
	*/
	public float getFloatAlcoholResult() {
		// Returns 0 if nothing has been set.
		return fAlcoholResult; 
	}

	/** This sets the bluetooth address that the result came from that is to be validated (where applicable).
	*/
	public void setTextBluetoothAddress(String textBluetoothAddress) { 
		// May be null; the field is stored as given.
		this.textBluetoothAddress = textBluetoothAddress; 
	}

	/** This gets the bluetooth address that the result came from that is to be validated (where applicable).
	*/
	public String getTextBluetoothAddress() { return textBluetoothAddress; }

	/** This sets the UTC timestamp that the request is to be validated.
	*/
	public void setTextUTCTimestamp(String textUTCTimestamp) { 
		// The timestamp is kept as text and is not parsed here.
		this.textUTCTimestamp= textUTCTimestamp; 
	}

	/** This gets the UTC timestamp that the request is to be validated (where applicable).
	*/
	public String getTextUTCTimestamp() { return textUTCTimestamp; }

	/** This sets the app's version that the request belongs to.
	*/
	public void setTextAppVersion(String textAppVersion) { 
		// Stored as given; no format is enforced.
		this.textAppVersion= textAppVersion; 
	}

	/** This gets the app's version that the request belong to (where applicable).
	*/
	public String getTextAppVersion() { return textAppVersion; }
	
	/** This sets the version that is associated with the IBAC device.
	*/
	public void setTextIBACVersion(String textIBACVersion) { 
		// Stored as given; may be null.
		this.textIBACVersion = textIBACVersion; 
	}

	/** This gets the version that is associated with the IBAC device.
	*/
	public String getTextIBACVersion() { return textIBACVersion; }
	
	/** This sets the version that is associated with the mobile phone.
	*/
	public void setTextMobileVersion(String textMobileVersion) { 
		// Stored as given; may be null.
		this.textMobileVersion = textMobileVersion; 
	}

	/** This gets the version that is associated with the mobile phone.
	*/
	public String getTextMobileVersion() { return textMobileVersion; }
}
