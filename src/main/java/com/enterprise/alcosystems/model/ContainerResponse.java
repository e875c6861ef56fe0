package com.enterprise.alcosystems.model;

/** This is the super class of all the outgoing response objects that need to be encapsulated. 
*/
public class ContainerResponse {

	/** This holds the response code of the response.
	*/
	protected String responseCode;

	/** This sets the response code of the upload request.
	*/
	public void setTextResponseCode(String textResponseCode) { 
		// The code is kept as text, so callers compare strings rather than numbers.
		responseCode = textResponseCode; 
	}

	/** This gets the response code of the upload request.
	*/
	public String getTextResponseCode() { return responseCode; }

}
