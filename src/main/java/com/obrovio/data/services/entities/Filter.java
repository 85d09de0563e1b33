/*
 * Represents one comparison (a field name, an operator string and a value) that can be written to
 * and read from Serializer nodes, printed as text and copied. Operator strings come from
 * OperatorFilter, and "Igual" is the default both in the empty constructor and when a deserialized
 * operator is missing. FilterGroup holds lists of these and relies on serialize, deserialize,
 * toString and clone here.
 */
package com.obrovio.data.services.entities;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * Filter Server/Client implementation
 */


public class Filter extends Serializable implements Cloneable{
	
	String mField;
	String mValue;
	String mOperator;

	/**
	 * Starts with an empty field and value and the Equal operator, so toString sees no nulls for a
	 * default instance.
	 */
	public Filter() {
		this.mField = "";
		this.mValue = "";
		this.mOperator = OperatorFilter.Equal;
	}
	
	/**
	 * Constructor class.
	 * @param mField
	 * @param mValue
	 * @param mOperator
	 */
	public Filter(String mField, String mValue, String mOperator) {
		this.mField = mField;
		this.mValue = mValue;
		this.mOperator = mOperator;
	}

	public String getField() {
		return mField;
	}

	public void setField(String mField) {
		this.mField = mField;
	}

	public String getValue() {
		return mValue;
	}

	public void setValue(String mValue) {
		this.mValue = mValue;
	}

	public String getOperator() {
		return mOperator;
	}

	public void setOperator(String mOperator) {
		this.mOperator = mOperator;
	}


	public static final class OperatorFilter {
		
	    public static final String Equal = "Igual";
	    public static final String Major_Equal = "Mayor_Igual";
	    public static final String Minor_Equal = "Menor_Igual";
	    public static final String Major = "Mayor";
	    public static final String Minor = "Menor";
	    public static final String Not_Equal = "Distinto";
	    public static final String LIKE = "LIKE";
	    
	}


	@Override
	public void serialize(Serializer serializer, boolean named) {
	    String prefix = (named) ? "Filter" : "";
		serializer.initData(prefix);
		
	    super.serialize(serializer, named);

		serializer.addProperty("Campo", mField);
		serializer.addProperty("Valor", mValue);
		// Both attributes are added between the Valor and operador properties; keep that order so
		// they stay placed right after Valor.
		serializer.addAttribute("i:type", "b:string");
		serializer.addAttribute("xmlns:b", "http://www.w3.org/2001/XMLSchema");
		serializer.addProperty("operador", mOperator);
		
		serializer.endData(named);
	}

	@Override
	public void deserialize(ArrayList<Serializer.SerializedNode> serializedNodes) {
		if (serializedNodes == null)
			return;
		
		for (Serializer.SerializedNode serializedNode : serializedNodes) {
			if (serializedNode.name.equals("Campo"))
				this.mField = serializedNode.value == null ? "" : serializedNode.value;
			else if (serializedNode.name.equals("Valor"))
				this.mValue = serializedNode.value == null ? "" : serializedNode.value;
			else if (serializedNode.name.equals("operador"))
				this.mOperator =  serializedNode.value == null ? "Igual" : serializedNode.value;
		} 
	}
	
	@Override
	public String toString() {
		// A null field or operator gives an empty string, while a null value alone prints as NULL:
		// field "Age", operator "Mayor" and value null give "Age Mayor NULL".
		if(mField == null || mOperator == null )
			return "";
		
		return (new StringBuilder()).append(mField).append(" ")
									.append(mOperator)
									.append(" ")
									.append(mValue == null ? "NULL" : mValue)
									.toString();
	}
	
	@Override
	public Filter clone() {
		try {
			// super.clone already copies the three string references, and strings are immutable,
			// so sharing them does not tie the copy to the original.
			Filter clone = (Filter) super.clone();
			clone.setField(mField);
			clone.setOperator(mOperator);
			clone.setValue(mValue);
			return clone;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		// If cloning fails, the method returns this instance itself, so the caller then holds the
		// original rather than a copy.
		return this;
	}
	
}
