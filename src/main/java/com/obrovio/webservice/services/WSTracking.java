/*
 * Wraps three SOAP operations of the tracking service: reading a device configuration, sending a
 * batch of trace positions, and sending the current position. Each method builds an envelope with
 * the caller's security token as a header and calls invoke from WebService with the operation
 * name. If the reply header carries a non-empty token, the method writes it back into the same
 * SecurityToken object, so the next call uses it. The response body is parsed by Serializer into a
 * property list and loaded into a DevConfigResponse. Its DevConfig is returned, so all three calls
 * give back the same kind of result.
 */
package com.obrovio.webservice.services;

import com.obrovio.data.services.sgf.DevConfig;
import com.obrovio.data.services.sgf.PositionInfo;
import com.obrovio.data.services.sgf.PositionInfoList;
import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.WebService;
import com.obrovio.webservice.objects.EnvelopeRequest;
import com.obrovio.webservice.objects.EnvelopeResponse;
import com.obrovio.webservice.objects.SoapException;
import com.obrovio.webservice.objects.WebServiceParam;
import com.obrovio.webservice.responses.DevConfigResponse;

import java.io.IOException;

public class WSTracking extends WebService{
	/**
	 * XML namespace given to the position objects added with addObject; setTracePosition and
	 * setCurrentPosition share it.
	 */
	static final String DATACONTRACT = "http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.WS.SGF";
	
	public WSTracking(String endpoint, String namespace, String contextPath) {
		super(endpoint, namespace, contextPath);
	}
	
	/**
	 * Sends value as the single "value" parameter of a StringMessage body.
	 */
	public DevConfig getTrackingConfig(SecurityToken securityToken, String value) throws SoapException, IOException {
		EnvelopeRequest request = new EnvelopeRequest(getNamespace(), "StringMessage");
		request.addHeader("SecurityToken", securityToken.getToken(), "http://soap.example/services");
		request.addParam("value", value);
		
		EnvelopeResponse envelopeResponse = invoke(request, "GetTrackingConfig");
		
		DevConfigResponse response = new DevConfigResponse();
		
		// A reply without a SecurityToken header yields "" here, so the caller's token is left
		// unchanged rather than cleared.
		String newToken = getNewToken(envelopeResponse.getHeaders().getParamByName("SecurityToken"));
		if(!newToken.equals(""))
			securityToken.setToken(newToken);
		
		Serializer serializer = new Serializer();
		serializer.fromXML(envelopeResponse.getResponse());
		response.deserialize(serializer.getPropertyList());
		
		return response.getConfig();
	}
	
	/**
	 * Sends the whole list as one DevicePositionInfo object; the reply is a configuration, read
	 * the same way as in getTrackingConfig.
	 */
	public DevConfig setTracePosition(SecurityToken securityToken, PositionInfoList devicePositionInfo) throws SoapException, IOException {
		EnvelopeRequest request = new EnvelopeRequest(getNamespace(), "SetTracePositionRequest");
		request.addHeader("SecurityToken", securityToken.getToken(), "http://soap.example/services");
		request.addObject("DevicePositionInfo", devicePositionInfo, DATACONTRACT);
		
		EnvelopeResponse envelopeResponse = invoke(request, "SetTracePosition");
		
		DevConfigResponse response = new DevConfigResponse();
		
		String newToken = getNewToken(envelopeResponse.getHeaders().getParamByName("SecurityToken"));
		if(!newToken.equals(""))
			securityToken.setToken(newToken);
		
		Serializer serializer = new Serializer();
		serializer.fromXML(envelopeResponse.getResponse());
		response.deserialize(serializer.getPropertyList());
		
		return response.getConfig();
	}
	
	public DevConfig setCurrentPosition(SecurityToken securityToken, PositionInfo devicePositionInfo) throws SoapException, IOException {
		EnvelopeRequest request = new EnvelopeRequest(getNamespace(), "SetCurrentPositionRequest");
		request.addHeader("SecurityToken", securityToken.getToken(), "http://soap.example/services");
		request.addObject("DevicePosition", devicePositionInfo, DATACONTRACT);
		
		EnvelopeResponse envelopeResponse = invoke(request, "SetCurrentPosition");
		
		DevConfigResponse response = new DevConfigResponse();
		
		String newToken = getNewToken(envelopeResponse.getHeaders().getParamByName("SecurityToken"));
		if(!newToken.equals(""))
			securityToken.setToken(newToken);
		
		Serializer serializer = new Serializer();
		serializer.fromXML(envelopeResponse.getResponse());
		response.deserialize(serializer.getPropertyList());
		
		return response.getConfig();
	}
	
	/**
	 * Maps an absent header, or a header with a null value, to "", which the callers treat as "no
	 * new token".
	 */
	private String getNewToken(WebServiceParam param){
		return param != null && param.getValue() != null ? param.getValue() : "";
	}
}
