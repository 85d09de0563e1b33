package com.obrovio.webservice;

/**
 * A named value of a SOAP request (header entry or body parameter); the namespace set through
 * setNamespace is written by serialize on the property that SoapHeader has just added.
 */
public class SoapParam extends WebServiceParam {

    public SoapParam(String pName, String pValue) {
        super(pName, pValue);
    }
}
