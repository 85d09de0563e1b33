/*
 * A named control with a list of events. serialize writes the name as an attribute and each event
 * as a complex event element under events. deserialize rebuilds the events, naming each one from
 * its name attribute.
 */
package com.obrovio.data.services.applications;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.SerializerAttribute;

import java.util.ArrayList;

public class ActionControl implements ISerializable {
	String mName;
	ArrayList<ActionEvent> mEvents;
	
	public ActionControl() {
		super();
		
		// Starts with an empty list so that serialize can loop over it straight away.
		mEvents = new ArrayList<>();
	}
		
	public ActionControl(String name, String value, ArrayList<ActionEvent> events) {
		super();
		
		mName = name;
		mEvents = events;
	}

	public String getName() {
		return mName;
	}
	
	public void setName(String name) {
		mName = name;
	}

	public ArrayList<ActionEvent> getEvents() {
		return mEvents;
	}
	
	public void setEvents(ArrayList<ActionEvent> events) {
		mEvents = events;
	}

	@Override
	public void serialize(Serializer s, boolean complex) {
		s.initData(complex ? "control" : "");
		s.addAttribute("name", mName);
		s.addProperty("events", null);
		// mEvents must be non-null here; the no-argument constructor and deserialize both supply a
		// list.
		for(ActionEvent a : mEvents) {
			a.serialize(s, true);
		}
		s.endData(complex);
	}
	
	@Override
	public void deserialize(ArrayList<Serializer.SerializedNode> props) {
		if (props != null) {
			for (Serializer.SerializedNode node : props) {
				if(node.name.equals("name")) {
					// The parent ActionScreen calls setName from the name attribute after this
					// method returns, so that attribute wins when both are present.
					mName = node.value;
				} else if( node.name.equals("events")) {
					// Replaced for each events node, so only the items of the last events node
					// remain; an events node with no children leaves an empty list.
					mEvents = new ArrayList<>();
					if(node.list != null && node.list.size() > 0) {
						for(Serializer.SerializedNode item : node.list) {
							ActionEvent event = new ActionEvent();
							event.deserialize(item.list);
							if(item.attrs != null) {
								for (SerializerAttribute attr : item.attrs) {
									if (attr.getKey().equals("name")) {
										// ActionEvent.deserialize reads a name only from a child
										// node, so this attribute overrides it.
										event.setName(attr.getValue());
									}
								}
							}
							mEvents.add(event);
						}
					}
				}
			}
		}
	}
}
