/*
 * Holds a user's names, email, login and numeric client and contract references, and converts them
 * to and from serializer nodes. It also builds two display forms: a compound user text of the form
 * client/contract/login, and a full name. setCompoundUser parses that compound text back into the
 * three fields after checking it against a pattern.
 */
package com.obrovio.data.services.users;

import android.text.TextUtils;

import com.obrovio.utils.Regex;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;

public class UserContract extends Serializable {

	final static String		COMPOUND_USER_REGEX = "^\\d+/\\d+/\\w*";
	
	String mLastName1;
	String mLastName2;
	String mEmail;
	String mLogin;
	String mName;
	int mClient;
	int mContract;


	/**
	 * Starts every text field at an empty string and both references at zero, so getCompoundUser
	 * and getFullUserName see no null on a freshly built instance.
	 */
	public UserContract() {
		super();
		mLastName1 = "";
		mLastName2 = "";
		mEmail = "";
		mLogin = "";
		mName = "";
		mClient = 0;
		mContract = 0;

	}

	public UserContract(String lastName1, String lastName2, String email, String login, String name, int client, int contract) {
		super();
		mLastName1 = lastName1;
		mLastName2 = lastName2;
		mEmail = email;
		mLogin = login;
		mName = name;
		mClient = client;
		mContract = contract;
	}

	public String getLastName1() {
		return mLastName1;
	}

	public void setLastName1(String lastName1) {
		this.mLastName1 = lastName1;
	}

	public String getLastName2() {
		return mLastName2;
	}

	public void setLastName2(String lastName2) {
		this.mLastName2 = lastName2;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) {
		this.mEmail = email;
	}

	public String getLogin() {
		return mLogin;
	}

	public void setLogin(String login) {
		this.mLogin = login;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public int getClient() {
		return mClient;
	}

	public void setClient(int client) {
		this.mClient = client;
	}

	public int getContract() {
		return mContract;
	}

	public void setContract(int contract) {
		this.mContract = contract;
	}

	public String getCompoundUser() {
		// For client 12, contract 23 and login movil this gives 12/23/movil.
		return String.valueOf(mClient) + "/" + String.valueOf(mContract) + "/" + mLogin;
	}

	public void setCompoundUser(String compoundUser) throws Exception {
		if (Regex.validate(COMPOUND_USER_REGEX, compoundUser)) {
			// The limit of -1 keeps a trailing empty field, so 12/23/ yields an empty login
			// instead of a two-element array that would fail at fields[2].
			String[] fields = compoundUser.split("/", -1);
			// Digit strings that pass the pattern but exceed the int range, such as 99999999999,
			// make Integer.parseInt throw NumberFormatException instead of the Exception below.
			mClient = Integer.parseInt(fields[0]);
			mContract = Integer.parseInt(fields[1]);
			mLogin = fields[2];
		}
		else {
			throw new Exception("Usuario compuesto mal formado. El formato correcto es 'ref_cliente/ref_contrato/login' donde ref_cliente y ref_contrato son números y el login una cadena. " +
					"Ejemplo: 12/23/movil");
		}
	}

	public String getFullUserName() {
		String ret = null;
		// TextUtils.isEmpty is true for both null and "", so either case falls back to the login.
		if (TextUtils.isEmpty(mName)) {
			ret = mLogin;
		}
		else {
			// Missing last names become empty strings, so name Ana with last names Ruiz and null
			// gives "Ana Ruiz " with a trailing space.
			String lastName1 = TextUtils.isEmpty(mLastName1) ? "":mLastName1;
			String lastName2 = TextUtils.isEmpty(mLastName2) ? "":mLastName2;
			ret = mName + " " + lastName1 + " " + lastName2;
		}
		return ret;
	}

	@Override
	public void serialize(Serializer serializer, boolean isName) {
		serializer.initData(isName ? "UserContract" : "");
		super.serialize(serializer, isName);
		serializer.addProperty("apellido1", mLastName1);
		serializer.addProperty("apellido2", mLastName2);
		serializer.addProperty("email", mEmail);
		serializer.addProperty("login", mLogin);
		serializer.addProperty("nombre", mName);
		serializer.addProperty("rfClient", String.valueOf(mClient));
		serializer.addProperty("rfContract", String.valueOf(mContract));
		serializer.endData(isName);
	}

	@Override
	public void deserialize(ArrayList<SerializedNode> list) {
		if (list != null) {
			for (SerializedNode node : list) {
				// Node names pass through clearProperty before matching, and the keys match the
				// lowercase names that serialize writes.
				String name = clearProperty(node.name);
				if (name.equals("apellido1")) {
					// A null value is stored as an empty string, and null numeric values below
					// become 0, matching the defaults of the no-argument constructor.
					mLastName1 = node.value != null ? node.value : "";
				} else if (name.equals("apellido2")) {
					mLastName2 = node.value != null ? node.value : "";
				} else if (name.equals("email")) {
					mEmail = node.value != null ? node.value : "";
				} else if (name.equals("login")) {
					mLogin = node.value != null ? node.value : "";
				} else if (name.equals("nombre")) {
					mName = node.value != null ? node.value : "";
				} else if (name.equals("rfClient")) {
					mClient = node.value != null ? Integer.parseInt(node.value) : 0;
				} else if (name.equals("rfContract")) {
					mContract = node.value != null ? Integer.parseInt(node.value) : 0;
				}
			}
		}
	}
}
