package com.enterprise.alcosystems.model;

/** This encapsulates a POJO object representing the response of retrofit http send result request.
*/
public class SendResultResponse extends ContainerResponse {

}
