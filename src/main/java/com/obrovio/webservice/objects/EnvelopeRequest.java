/*
 * Builds a SOAP request: an envelope whose header holds SoapParam entries and whose body's
 * SoapRequest holds an ordered list of SoapBodyObject entries. The whole tree is turned into XML
 * through the Serializer. Callers add headers, parameters, objects and lists in the order they
 * should appear, then call makeRequest. Two counters hand out numbered prefixes so that each added
 * namespace gets a distinct one.
 */
package com.obrovio.webservice.objects;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Namespace;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.SoapParam;

import java.util.ArrayList;

public class EnvelopeRequest
{
	/**
	 * Suffix for the next header namespace prefix: "h0", then "h1", and so on.
	 */
	private int mHeaderIndex = 0;
	/**
	 * Suffix for the next body prefix ("s0", "s1", ...); addObject and addList share it, so mixing
	 * the two calls still yields distinct prefixes.
	 */
	private int mBodyObjectIndex = 0;
	
	SoapEnvelope mEnvelope;
	
	
	/**
	 * This constructor leaves the body without a SoapRequest; addParam, addObject and addList all
	 * dereference one, so a request must be set on the body before they are used.
	 */
	public EnvelopeRequest(String headerNamespace)
	{
		mEnvelope = new SoapEnvelope();
		mEnvelope.setBody(new SoapBody());
		mEnvelope.setHeader(new SoapHeader());
		mEnvelope.getBody().setNamespace("n", headerNamespace);
		mEnvelope.getHeader().setNamespace("n", headerNamespace);
		mEnvelope.setNamespace("e", "http://schemas.xmlsoap.org/soap/envelope/");
		mEnvelope.addExtraNamespace("i", "http://www.w3.org/2001/XMLSchema-instance");
	}
	
	public EnvelopeRequest(String headerNamespace, String requestName)
	{
		mEnvelope = new SoapEnvelope();
		mEnvelope.setBody(new SoapBody());
		mEnvelope.setHeader(new SoapHeader());
		mEnvelope.getBody().setRequest(new SoapRequest());
		mEnvelope.getBody().getRequest().setName(requestName);
		mEnvelope.getBody().setNamespace("n", headerNamespace);
		mEnvelope.getHeader().setNamespace("n", headerNamespace);
		mEnvelope.setNamespace("e", "http://schemas.xmlsoap.org/soap/envelope/");
		mEnvelope.addExtraNamespace("i", "http://www.w3.org/2001/XMLSchema-instance");
	}
	
	public void addHeader(SoapParam param)
	{
		mEnvelope.getHeader().getParams().add(param);
	}
	
	public void addHeader(String param, String value)
	{
		addHeader(new SoapParam(param, value));
	}
	
	public void addHeader(String param, String value, String namespace)
	{
		SoapParam myParam = new SoapParam(param, value);
		// The first namespaced header gets "h0" and the next "h1"; the counter is never reset, so
		// prefixes stay unique within one request.
		myParam.setNamespace(new Namespace("h" + String.valueOf(mHeaderIndex++), namespace));
		addHeader(myParam);
	}
	
	public void addParam(String param, String value)
	{
		SoapBodyObject obj = new SoapBodyObject(new SoapParam(param, value));
		mEnvelope.getBody().getRequest().getObjects().add(obj);
	}
	
	public void addObject(String name, Serializable obj)
	{
		SoapBodyObject o = new SoapBodyObject(obj, name);
		mEnvelope.getBody().getRequest().getObjects().add(o);
	}
	
	public void addObject(String name, Serializable obj, String namespace)
	{
		// A null object consumes no prefix number but is still added; SoapRequest then writes only
		// its named property.
		if (obj != null)
		{
			obj.setNamespace("s" + String.valueOf(mBodyObjectIndex++), namespace);
		}
		
		SoapBodyObject o = new SoapBodyObject(obj, name);
		mEnvelope.getBody().getRequest().getObjects().add(o);
	}
	
	
	// Not implemented: does nothing
	public void addObject(String name, ISerializable obj, String namespace, SoapObj.NamespaceType nsType)
	{
		
	}
	
	public void addList(String name, ArrayList obj)
	{
		SoapBodyObject o = new SoapBodyObject(obj, name);
		mEnvelope.getBody().getRequest().getObjects().add(o);
	}
	
	public void addList(String name, ArrayList obj, String namespace)
	{
		// The namespace goes on the SoapBodyObject as an "xmlns:sN=..." string, because a raw list
		// has no Serializable to carry it.
		Namespace ns = new Namespace("s" + String.valueOf(mBodyObjectIndex++), namespace);
		SoapBodyObject o = new SoapBodyObject(obj, name, ns);
		mEnvelope.getBody().getRequest().getObjects().add(o);
	}
	
	public String makeRequest()
	{
		Serializer serializer = new Serializer();
		// Passing true gives the root its "Envelope" element; every nested part is serialized with
		// false inside it.
		mEnvelope.serialize(serializer, true);
		return serializer.toXML();
	}
}
