/*
 * A named event bound to a single ActionMethod. serialize writes the name as an attribute and the
 * method's fields directly under a method property. deserialize accepts either a method node or a
 * methods node, and from methods it takes only the first child.
 */
package com.obrovio.data.services.applications;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.SerializerAttribute;

import java.util.ArrayList;

public class ActionEvent implements ISerializable {
	String mName;
	ActionMethod mMethod;
	
	public ActionEvent() {
		super();
	}
		
	public ActionEvent(String name, ActionMethod method) {
		super();
		
		mName = name;
		mMethod = method;
	}

	public String getName() {
		return mName;
	}
	
	public void setName(String name) {
		mName = name;
	}

	public ActionMethod getMethod() {
		return mMethod;
	}

	public void setMethod(ActionMethod method) {
		mMethod = method;
	}

	@Override
	public void serialize(Serializer s, boolean complex) {
		s.initData(complex ? "event" : "");
		s.addAttribute("name", mName);
		// The method is written with complex false, so its fields sit under method with no element
		// name of their own.
		s.addProperty("method", null);
		if(mMethod != null) {
			mMethod.serialize(s, false);
		}
		s.endData(complex);
	}

	@Override
	public void deserialize(ArrayList<Serializer.SerializedNode> props) {
		if (props != null) {
			for (Serializer.SerializedNode node : props) {
				// The parent ActionControl later overwrites this with the name attribute when one
				// is present.
				if(node.name.equals("name")) {
					mName = node.value;
				} else if (node.name.equals("method")) {
					// For a method node, the node's own children are the method's fields and its
					// name comes from the node's attributes.
					mMethod = new ActionMethod();
					mMethod.deserialize(node.list);
					if (node.attrs != null) {
						for (SerializerAttribute attr : node.attrs) {
							if (attr.getKey().equals("name")) {
								mMethod.setName(attr.getValue());
							}
						}
					}
				} else if(node.name.equals("methods")) {
					// Only index 0 of methods is read, so a second method is dropped; an empty
					// methods node leaves a method with a null name and no params.
					mMethod = new ActionMethod();
					if(node.list != null && node.list.size() > 0) {
						Serializer.SerializedNode methodNode = node.list.get(0);
						mMethod.deserialize(methodNode.list);
						if(methodNode.attrs != null) {
							for (SerializerAttribute attr : methodNode.attrs) {
								if (attr.getKey().equals("name")) {
									mMethod.setName(attr.getValue());
								}
							}
						}
					}
				}
			}
		}
	}
}
