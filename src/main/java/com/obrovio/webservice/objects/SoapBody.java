/*
 * Writes the body part of the SOAP tree. Namespaces are written through the base class, then the
 * request's own content follows. Deserialization defers entirely to Serializable.
 */
package com.obrovio.webservice.objects;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class SoapBody extends Serializable
{
	SoapRequest mRequest;
	
	public SoapBody()
	{
		
	}
	
	public SoapBody(SoapRequest request)
	{
		mRequest = request;
	}
	
	public SoapRequest getRequest()
	{
		return mRequest;
	}
	
	public void setRequest(SoapRequest request)
	{
		mRequest = request;
	}

	@Override
	public void serialize(Serializer aSerializer, boolean aFree)
	{
		aSerializer.initData((aFree) ? "Request" : "");
		super.serialize(aSerializer, aFree);
		if (mRequest != null)
		{
			// A null-valued property named after the request comes before the request is
			// serialized with false, the same pattern SoapEnvelope uses for Header and Body.
			aSerializer.addProperty(mRequest.getName(), null);
			mRequest.serialize(aSerializer, false);
		}
		aSerializer.endData(aFree);
	}
	
	@Override
	public void deserialize(ArrayList<Serializer.SerializedNode> aList)
	{
		super.deserialize(aList);
	}
}
