/*
 * Holds a login, password and client value and converts them to and from the serializer's node
 * form. serialize writes the three values under the same names that deserialize looks for, so the
 * two must be changed together, and clone gives a copy through the Cloneable path.
 */
package com.obrovio.data.services.token;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;

public class Credentials extends Serializable implements Cloneable {

	String mLogin;
	String mPassword;
	String mClient;

	public Credentials() {

	}

	public Credentials(String login, String clave, String cliente) {
		mLogin = login;
		mPassword = clave;
		mClient = cliente;
	}

	public String getLogin() {
		return mLogin;
	}

	public void setLogin(String apuntador) {
		this.mLogin = apuntador;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String clave) {
		this.mPassword = clave;
	}

	public String getClient() {
		return mClient;
	}

	public void setClient(String client) {
		this.mClient = client;
	}

	@Override
	public void deserialize(ArrayList<SerializedNode> list) {
		if (list!=null) {
			// Nodes with other names are skipped, a field with no matching node keeps its current
			// value, and a repeated name leaves the last value.
			for (SerializedNode node:list) {
				if (node.name.equals("Login")) {
					mLogin = node.value;
				}
				else if (node.name.equals("Passwd")) {
					mPassword = node.value;
				}
				else if (node.name.equals("Client")) {
					mClient = node.value;
				}
			}
		}
	}

	@Override
	public void serialize(Serializer serializer, boolean isName) {
		// isName picks whether the block is opened under the name Credentials or under an empty
		// name, and the same flag is passed on to endData.
		serializer.initData(isName?"Credentials":"");
		super.serialize(serializer, isName);
		serializer.addProperty("Client", mClient);
		serializer.addProperty("Login", mLogin);
		serializer.addProperty("Passwd", mPassword);
		serializer.endData(isName);
	}

	@Override
	public Credentials clone()  {
		Credentials clone = new Credentials();
		try {
			clone = (Credentials) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			// Falls back to this same instance when cloning is not possible
			clone = this;
		}
		return clone;
	}

}
