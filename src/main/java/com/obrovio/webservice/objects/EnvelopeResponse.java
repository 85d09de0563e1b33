/*
 * Carries a web service reply: headers as a WebServiceParamList, the body as a String and,
 * optionally, the raw InputStream. It only stores what callers set on it.
 */
package com.obrovio.webservice.objects;

import java.io.InputStream;

public class EnvelopeResponse {
	
	InputStream mResponseStream;
	
	WebServiceParamList mHeaders;
	String mResponse;
	public EnvelopeResponse()
	{
		
	}
	
	public EnvelopeResponse(WebServiceParamList headers, String response)
	{
		mHeaders = headers;
		mResponse = response;
	}
	
	public WebServiceParamList getHeaders() {
		return mHeaders;
	}
	public void setHeaders(WebServiceParamList headers) {
		this.mHeaders = headers;
	}
	/**
	 * The no-argument constructor leaves mHeaders null, so headers must be set before adding to
	 * them.
	 */
	public void addHeader(String name, String value)
	{
		mHeaders.add(new WebServiceParam(name, value));
	}
	public String getResponse() {
		return mResponse;
	}
	public void setResponse(String response) {
		this.mResponse = response;
	}

	public InputStream getResponseStream() {
		return mResponseStream;
	}

	public void setResponseStream(InputStream aResponseStream) {
		mResponseStream = aResponseStream;
	}
}
