/*
 * A mutable name and value pair; the no-argument form starts with an empty name and a null value,
 * so name comparisons in WebServiceParamList work on it.
 */
package com.obrovio.webservice.objects;

public class WebServiceParam 
{
	private String m_Name;
	private String m_Value;
	
	public WebServiceParam()
	{
		m_Name = "";
		m_Value = null;
	}
	
	public WebServiceParam(String aName, String aValue)
	{
		m_Name = aName;
		m_Value = aValue;
	}
	
	public void setName(String aName)
	{
		m_Name = aName;
	}
	
	public String getName()
	{
		return m_Name;
	}
	
	public void setValue(String aValue)
	{
		m_Value = aValue;
	}
	
	public String getValue()
	{
		return m_Value;
	}
}
