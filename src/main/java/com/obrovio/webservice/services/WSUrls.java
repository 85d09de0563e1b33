/*
 * Asks the service for its list of services using a bare envelope, and returns the parsed
 * GetServicesResponse as is.
 */
package com.obrovio.webservice.services;

import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.WebService;
import com.obrovio.webservice.objects.EnvelopeRequest;
import com.obrovio.webservice.objects.EnvelopeResponse;
import com.obrovio.webservice.objects.SoapException;
import com.obrovio.webservice.responses.GetServicesResponse;

import java.io.IOException;

public class WSUrls extends WebService{
	public WSUrls(String endpoint, String namespace, String contextPath) {
		super(endpoint, namespace, contextPath);
	}
	
	/**
	 * No SecurityToken header is added and no token is read back; the method takes no token, so
	 * the caller needs none to make this call.
	 */
	public GetServicesResponse getServices() throws SoapException, IOException {
		EnvelopeRequest request = new EnvelopeRequest(getNamespace());
		
		EnvelopeResponse envelopeResponse = invoke(request, "GetServices");
		
		GetServicesResponse response = new GetServicesResponse();
		
		Serializer serializer = new Serializer();
		serializer.fromXML(envelopeResponse.getResponse());
		response.deserialize(serializer.getPropertyList());
		
		return response;
	}

}
