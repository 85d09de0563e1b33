/*
 * Bundles a DataSerialized payload, a list of row-state strings and a register count, and converts
 * them to and from Serializer nodes. The payload sits under XmlDataSerialized, the states under
 * XmlRowState and the count under RegCount, which are the same names deserialize looks for.
 */
package com.obrovio.data.services.entities;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class EntityData extends Serializable{
	DataSerialized mXmlDataSerialized;
	ArrayList<String> mXmlRowState;
	int mRegCount = 0;

	public EntityData()
	{
		mXmlRowState = new ArrayList<String>();
	}

	public EntityData(DataSerialized xmlDataSerialized,
			ArrayList<String> xmlRowState) {
		mXmlDataSerialized = xmlDataSerialized;
		mXmlRowState = xmlRowState;
	}

	public DataSerialized getXmlDataSerialized() {
		return mXmlDataSerialized;
	}

	public void setXmlDataSerialized(DataSerialized xmlDataSerialized) {
		this.mXmlDataSerialized = xmlDataSerialized;
	}

	public ArrayList<String> getXmlRowState() {
		return mXmlRowState;
	}

	public void setXmlRowState(ArrayList<String> xmlRowState) {
		this.mXmlRowState = xmlRowState;
	}

	public int getRegCount() {
		return mRegCount;
	}

	public void setRegCount(int regCount) {
		this.mRegCount = regCount;
	}

	@Override
	public void serialize(Serializer serializer, boolean createRoot) {
		serializer.initData((createRoot)?"EntityData":"");

		super.serialize(serializer, createRoot);

		serializer.addProperty("XmlDataSerialized", null);
		if(mXmlDataSerialized!=null)
			mXmlDataSerialized.serialize(serializer, false);

		serializer.addProperty("XmlRowState", null);
		if(mXmlRowState!=null) {
			for(String value : mXmlRowState) {
				// Each state becomes a "string" element under the b prefix, and the namespace
				// declaration is added to that same element.
				serializer.initData("");
				serializer.addProperty("string", value);
				serializer.addAttribute("xmlns:b", "http://schemas.microsoft.com/2003/10/Serialization/Arrays");
				serializer.setNamespace("b");
				serializer.endData(false);
			}
		}
		serializer.addProperty("RegCount", String.valueOf(mRegCount));

		serializer.endData(createRoot);
	}

	@Override
	public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
		if(nodes!=null) {
			for(Serializer.SerializedNode node : nodes) {
				if(node.name.equals("XmlDataSerialized")) {
					// A node with no children leaves any earlier payload in place instead of
					// clearing it.
					if(node.list!=null && node.list.size()>0) {
						mXmlDataSerialized = new DataSerialized();
						mXmlDataSerialized.deserialize(node.list);
					}
				}
				else if(node.name.equals("XmlRowState")) {
					// The list is replaced at each XmlRowState node, and only children named
					// "string" are kept.
					mXmlRowState = new ArrayList<String>();

					if(node.list!=null && node.list.size()>0) {
						for(Serializer.SerializedNode state : node.list) {
							if(state.name.equals("string"))
								mXmlRowState.add(state.value);
						}
					}
				}
				else if(node.name.equals("RegCount")) {
					try
					{
						mRegCount = Integer.parseInt(node.value);
					}
					catch(NumberFormatException ex)
					{
						// A non-numeric or null count falls back to 0, since Integer.parseInt
						// reports both with NumberFormatException.
						mRegCount = 0;
					}
				}
			}
		}
	}
}
