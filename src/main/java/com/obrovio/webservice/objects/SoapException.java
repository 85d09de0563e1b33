/*
 * Checked exception that wraps a SOAP Fault and uses its fault string as the message, so aFault
 * must not be null.
 */
package com.obrovio.webservice.objects;

import com.obrovio.webservice.responses.fault.Fault;

public class SoapException extends Exception {

	Fault mFault;
	
	public SoapException(Fault aFault)
	{
		super(aFault.getFaultString());
		mFault = aFault;
	}
	
	public Fault getFault()
	{
		return mFault;
	}
}
