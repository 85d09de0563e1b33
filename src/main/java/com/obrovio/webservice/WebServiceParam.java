/*
 * A name/value pair that extends Serializable. The no-argument constructor starts with an empty
 * name and a null value, while the other constructor stores its arguments unchanged.
 */
package com.obrovio.webservice;

import com.obrovio.utils.serializer.Serializable;

public class WebServiceParam extends Serializable {
	private String m_Name;
	private String m_Value;

    public WebServiceParam() {
        m_Name = "";
        m_Value = null;
    }

    public WebServiceParam(String pName, String pValue) {
        m_Name = pName;
        m_Value = pValue;
    }

    public void setName(String pName) {
        m_Name = pName;
    }

    public String getName() {
        return m_Name;
    }

    public void setValue(String pValue) {
        m_Value = pValue;
    }

    public String getValue() {
        return m_Value;
    }
}
