/*
 * Represents one filter condition made of a field, an operator and a value, and writes it to or
 * reads it from Serializer nodes under the plain names Field, Operator and Value. toString gives a
 * readable form of the condition.
 */
package com.obrovio.data.services.entities;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class Clause extends Serializable {
	String Field;
	ClausureOperators Operator;
	String Value;

	public Clause() {

	}

	public Clause(String field, ClausureOperators operator, String value) {
		Field = field;
		Operator = operator;
		Value = value;
	}

	public String getField() {
		return Field;
	}

	public void setField(String field) {
		this.Field = field;
	}

	public ClausureOperators getOperator() {
		return Operator;
	}

	public void setOperator(ClausureOperators operator) {
		Operator = operator;
	}

	public String getValue() {
		return Value;
	}

	public void setValue(String value) {
		Value = value;
	}

	public static enum ClausureOperators {
		Greater,
		Less,
		Equal,
		StartsLike,
		EndsLike,
		Like,
		StartsNotLike,
		EndsNotLike,
		NotLike,
		LessOrEqual,
		GreaterOrEqual,
		NotEqual,
		In,
		NotIn,
		IsNull,
		IsNotNull
	}

	@Override
	public void serialize(Serializer serializer, boolean createRoot) {
		serializer.initData((createRoot) ? "Clause" : "");

		// The base class output goes inside the element opened above, before this class's own
		// properties.
		super.serialize(serializer, createRoot);

		serializer.addProperty("Field", this.Field);
		// String.valueOf writes a null Operator as the text "null", which deserialize turns into
		// Equal.
		serializer.addProperty("Operator", String.valueOf(this.Operator));
		serializer.addProperty("Value", this.Value);

		serializer.endData(createRoot);
	}

	@Override
	public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
		if (nodes != null) {
			for (Serializer.SerializedNode node : nodes) {
				if (node.name.equals("Field")) {
					// A null Field or Value node value is stored as an empty string rather than
					// null.
					Field = (node.value != null) ? node.value : "";
				} else if (node.name.equals("Operator")) {
					try
					{
						Operator = Enum.valueOf(ClausureOperators.class, node.value);
					}
					catch (Exception e)
					{
						// Any unknown operator name, or a null value, falls back to Equal; for
						// example "Between" yields Equal.
						Operator = ClausureOperators.Equal;
					}
				} else if (node.name.equals("Value")) {
					Value = (node.value != null) ? node.value : "";
				}
			}
		}
	}

	@Override
	public String toString() {
		// For example Field "Age", Greater and Value "30" give "Age Greater 30"; a null Value
		// prints NULL, and a missing Field or Operator gives an empty string.
		return (Field == null || Operator == null)
				? ""
				: Field + " " + Operator.name() + " "
				+ ((Value == null) ? "NULL" : Value);
	}
}
