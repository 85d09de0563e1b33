/*
 * A named screen holding controls. serialize writes the name as an attribute and each control as a
 * complex control element under controls. deserialize rebuilds the controls from the controls node
 * and names each one from its name attribute.
 */
package com.obrovio.data.services.applications;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.SerializerAttribute;

import java.util.ArrayList;

public class ActionScreen implements ISerializable {
	String mName;
	ArrayList<ActionControl> mControls;

	public ActionScreen() {
		super();
		
		mControls = new ArrayList<>();
	}
		
	public ActionScreen(String name, ArrayList<ActionControl> controls) {
		super();
		
		mName = name;
		mControls = controls;
	}
	
	public String getName() {
		return mName;
	}
	
	public void setName(String name) {
		mName = name;
	}

	public ArrayList<ActionControl> getControls() {
		return mControls;
	}

	public void setControls(ArrayList<ActionControl> controls) {
		mControls = controls;
	}

	@Override
	public void serialize(Serializer s, boolean complex) {
		s.initData(complex ? "screen" : "");
		s.addAttribute("name", mName);
		s.addProperty("controls", null);
		// mControls must be non-null here; the no-argument constructor and deserialize both supply
		// a list.
		for(ActionControl c : mControls) {
			c.serialize(s, true);
		}
		s.endData(complex);
	}

	@Override
	public void deserialize(ArrayList<Serializer.SerializedNode> props) {
		// Cleared up front, so props that are null or have no controls give an empty list instead
		// of keeping old controls.
		mControls = new ArrayList<ActionControl>();
		if (props != null) {
			for (Serializer.SerializedNode node : props) {
				// Every controls node appends to the same list, so two controls nodes merge rather
				// than replace each other.
				if (node.name.equals("controls") && node.list != null && node.list.size() > 0) {
					for (Serializer.SerializedNode item : node.list) {
						ActionControl control = new ActionControl();
						control.deserialize(item.list);

						if (item.attrs != null) {
							for (SerializerAttribute attr : item.attrs) {
								// Applied after control.deserialize, so the attribute overrides a
								// name child read there.
								if (attr.getKey().equals("name")) {
									control.setName(attr.getValue());
								}
							}
						}
						
						mControls.add(control);
					}
				}
			}
		}
	}

}
