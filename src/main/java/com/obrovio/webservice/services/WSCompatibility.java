/*
 * Asks a SOAP service whether a given client version, device and platform OS version are
 * compatible. No security token is sent, and each input goes in a plain header. The response body
 * is parsed through Serializer into a CompatibilityResponse, which is returned whole.
 */
package com.obrovio.webservice.services;

import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.WebService;
import com.obrovio.webservice.objects.EnvelopeRequest;
import com.obrovio.webservice.objects.EnvelopeResponse;
import com.obrovio.webservice.objects.SoapException;
import com.obrovio.webservice.responses.CompatibilityResponse;

import java.io.IOException;

public class WSCompatibility extends WebService {
	
	public WSCompatibility(String namespace, String endpoint, String action) {
		super(namespace, endpoint, action);
	}
	
	/**
	 * plataform is a long sent as a decimal string in the "Platform" header.
	 */
	public CompatibilityResponse checkCompatibility(String ampVersion, String userId, String deviceUid, long plataform, String osVersion) throws SoapException, IOException {
		// The envelope is built from the namespace alone, with no message name, because every
		// value travels as a header.
		EnvelopeRequest request = new EnvelopeRequest(getNamespace());
		// These headers use the two-argument addHeader, so unlike the token headers elsewhere they
		// get no separate namespace.
		request.addHeader("AmpVersion", ampVersion);
		request.addHeader("DeviceUid", deviceUid);
		request.addHeader("Platform", String.valueOf(plataform));
		request.addHeader("PlatformOSVersion", osVersion);
		EnvelopeResponse response = invoke(request, "CheckCompatibility");
		CompatibilityResponse compatibilityResponse = new CompatibilityResponse();
		Serializer serializer = new Serializer();
		// There is no token refresh step here, so the body is parsed as soon as invoke returns.
		serializer.fromXML(response.getResponse());
		compatibilityResponse.deserialize(serializer.getPropertyList());
		return compatibilityResponse;
	}
	
}
