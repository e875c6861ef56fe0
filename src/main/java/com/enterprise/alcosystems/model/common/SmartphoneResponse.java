package com.enterprise.alcosystems.model.common;

/** This represents the smartphone response.
*/
public class SmartphoneResponse {

	/** This is a static HTTP 200 constant.
	*/
	public static final int HTTP_200 = 200;
	
	/** This holds the http status code.
	*/
	protected int httpCode;
	
	/** This holds the data from the HTTPS reply.
	*/
	protected String data;
	
	/** This gets the HTTP Status code.
	* @return The HTTP Status code.
	*/
	public int getHttpCode() {
		// Compare against HTTP_200 to test for success; the default is 0.
		return this.httpCode; 
	}

	/** This sets the HTTP Status code.
	* @param httpCode The HTTP Status code.
	*/
	public void setHttpCode(int httpCode) { 
		this.httpCode = httpCode; 
	}

	/** This gets the data returned from the HTTP POST.
	* @return Data returned from the HTTP POST.
	*/
	public String getData() { 
		return this.data; 
	}

	/** This sets the data returned from the HTTP POST.
	* @param data Sets the text containing the data returned from the HTTP POST.
	*/
	public void setData(String data) { 
		// May be null when no body was returned.
		this.data = data; 
	}
}
