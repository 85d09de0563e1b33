/*
 * Top of a tree of screens, controls, events and methods, written under a screens property. Each
 * screen is serialized as a complex screen element. On reading, each child of the screens node
 * becomes an ActionScreen, named from that child's name attribute.
 */
package com.obrovio.data.services.applications;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.SerializerAttribute;

import java.util.ArrayList;

public class ActionBinding implements ISerializable {
	ArrayList<ActionScreen> mScreens;
	
	public ActionBinding() {
		super();
	}
	
	public ActionBinding(ArrayList<ActionScreen> screens) {
		super();
		
		mScreens = screens;
	}
	
	public ArrayList<ActionScreen> getScreens() {
		return mScreens;
	}
	
	public void setScreens(ArrayList<ActionScreen> screens) {
		mScreens = screens;
	}

	@Override
	public void serialize(Serializer s, boolean complex) {
		s.initData(complex ? "ActionBinding" : "");
		s.addProperty("screens", null);
		// A null list still leaves the empty screens property written.
		if (mScreens != null) {
			for(ActionScreen data : mScreens) {
				data.serialize(s, true);
			}
		}
		s.endData(complex);
	}
	
	@Override
	public void deserialize(ArrayList<Serializer.SerializedNode> props) {
		// Reset before reading, so any earlier screens are replaced and the list is empty rather
		// than null, even when props is null.
		mScreens = new ArrayList<ActionScreen>();
		if (props != null) {
			for (Serializer.SerializedNode node : props) {
				if(node.name.equals("screens") && node.list != null && node.list.size() > 0) {
					for (Serializer.SerializedNode item : node.list) {
						ActionScreen action = new ActionScreen();
						action.deserialize(item.list);

						if (item.attrs != null) {
							for (SerializerAttribute attr : item.attrs) {
								// ActionScreen.deserialize does not read a name, so the name is
								// set here from the element's attribute.
								if (attr.getKey().equals("name")) {
									action.setName(attr.getValue());
								}
							}
						}
						
						mScreens.add(action);
					}
				}
			}
		}
	}

}
