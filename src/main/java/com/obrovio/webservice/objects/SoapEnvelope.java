/*
 * Root of the SOAP message tree. serialize writes the namespaces through the base class, then a
 * Header and a Body property. Each is filled by its part serialized with false, so the part nests
 * under that property.
 */
package com.obrovio.webservice.objects;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class SoapEnvelope extends Serializable
{
	SoapHeader mHeader;
	SoapBody mBody;
	
	public SoapEnvelope()
	{
		
	}
	
	public SoapEnvelope(SoapHeader aHeader, SoapBody aBody)
	{
		mHeader = aHeader;
		mBody = aBody;
	}
	
	public SoapHeader getHeader() {
		return mHeader;
	}

	public void setHeader(SoapHeader aHeader) {
		mHeader = aHeader;
	}

	public SoapBody getBody() {
		return mBody;
	}

	public void setBody(SoapBody aBody) {
		mBody = aBody;
	}

	@Override
	public void serialize(Serializer aSerializer, boolean aFree)
	{
		aSerializer.initData((aFree) ? "Envelope" : "");
		super.serialize(aSerializer, aFree);
		// Header and Body are written even when a part is null, so the output always contains both
		// entries.
		aSerializer.addProperty("Header", null);
		if (mHeader != null)
			mHeader.serialize(aSerializer, false);
		aSerializer.addProperty("Body", null);
		if (mBody != null)
			mBody.serialize(aSerializer, false);
		aSerializer.endData(aFree);
	}
	
	@Override
	public void deserialize(ArrayList<Serializer.SerializedNode> aList)
	{
		super.deserialize(aList);
	}
	
	
}
