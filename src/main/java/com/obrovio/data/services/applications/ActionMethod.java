/*
 * A named method with an ordered list of name/value parameters. serialize writes the name as an
 * attribute and each parameter as a param element, with the value as its text and the name as an
 * attribute. deserialize reads the params children back in order through addParam.
 */
package com.obrovio.data.services.applications;

import com.obrovio.utils.NameValuePair;
import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.SerializerAttribute;

import java.util.ArrayList;

public class ActionMethod implements ISerializable {
	String mName;
	ArrayList<NameValuePair> mParams;
	
	public ActionMethod() {
		super();
		
		// The list is non-null from the start so serialize can loop at once; addParam still guards
		// against a null list passed in by the other constructor or setParams.
		mParams = new ArrayList<>();
	}
		
	public ActionMethod(String name, ArrayList<NameValuePair> params) {
		super();
		
		mName = name;
		mParams = params;
	}

	public String getName() {
		return mName;
	}
	
	public void setName(String name) {
		mName = name;
	}

	public ArrayList<NameValuePair> getParams() {
		return mParams;
	}
	
	public void setParams(ArrayList<NameValuePair> params) {
		mParams = params;
	}

	public void addParam(String name, String value) {
		if( mParams == null) {
			mParams = new ArrayList<>();
		}
		
		mParams.add(new NameValuePair(name, value));
	}
	
	@Override
	public void serialize(Serializer s, boolean complex) {
		s.initData(complex ? "method" : "");
		s.addAttribute("name", mName);
		s.addProperty("params", null);
		for(NameValuePair value : mParams) {
			// The two initData calls are matched by the two endData(false) calls below. The
			// property goes into the first scope and the name attribute into the second, so this
			// order and pairing must stay as it is.
			s.initData("");
			s.addProperty("param", value.getValue());
			s.initData("");
			s.addAttribute("name", value.getName());
			s.endData(false);
			s.endData(false);
		}
		s.endData(complex);
	}

	@Override
	public void deserialize(ArrayList<Serializer.SerializedNode> props) {
		if (props != null) {
			for (Serializer.SerializedNode node : props) {
				if(node.name.equals("name")) {
					mName = node.value;
				} else if (node.name.equals("params")) {
					// Reset for each params node and then filled through addParam.
					mParams = new ArrayList<>();
					if (node.list != null && node.list.size() > 0) {
						for (Serializer.SerializedNode child : node.list) {
							// Defaults to an empty string when there is no name attribute; if
							// there are several, the last one wins.
							String name = "";
							if (child.attrs != null) {
								for (SerializerAttribute attr : child.attrs) {
									if (attr.getKey().equals("name")) {
										name = attr.getValue();
									}
								}
							}
							// A child with text 5 and name attribute count becomes the pair
							// (count, 5).
							addParam(name, child.value);
						}
					}
				}
			}
		}
	}

}
