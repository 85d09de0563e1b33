/*
 * Holds a user's password, contract and client references, names, login, email and a list of
 * Attribute objects, and converts them to and from serializer nodes. serialize writes the
 * Atributos entry followed by each attribute serialized under its own name, and deserialize
 * rebuilds the list from the children of the Atributos node, calling Attribute.deserialize on each
 * child's own list. The list helpers treat a null list as empty, and addAtributo creates the list
 * on first use.
 */
package com.obrovio.data.services.users;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;

public class User extends Serializable {

	String		mPasswd;
	ArrayList<Attribute>	mAtributos;
	long		mrfContract;
	long		mrfClient;
	String		mNombre;
	String		mApellido1;
	String		mApellido2;
	String		mLogin;
	String		mEmail;
	
	public User() {
		
	}
	
	public User(String passwd, ArrayList<Attribute> atributos, long rfContract, long rfClient, String nombre, String apellido1, String apellido2, String login, String email) {
		mPasswd		= passwd;
		mAtributos	= atributos;
		mrfContract	= rfContract;
		mrfClient	= rfClient;
		mNombre		= nombre;
		mApellido1	= apellido1;
		mApellido2	= apellido2;
		mLogin		= login;
		mEmail		= email;
	}
	
	public String getPasswd() {
		return mPasswd;
	}
	
	public void setPasswd(String passwd) {
		this.mPasswd = passwd;
	}
	
	public ArrayList<Attribute> getAtributos() {
		return mAtributos;
	}
	
	public void setAtributos(ArrayList<Attribute> atributos) {
		mAtributos = atributos;
	}
	
	public long getrfContract() {
		return mrfContract;
	}
	
	public void setrfContract(long refContrato) {
		this.mrfContract = refContrato;
	}

	public long getrfClient() {
		return mrfClient;
	}
	
	public void setrfClient(long refCliente) {
		this.mrfClient = refCliente;
	}

	public String getNombre() {
		return mNombre;
	}
	
	public void setNombre(String nombre) {
		this.mNombre = nombre;
	}
	
	public String getApellido1() {
		return mApellido1;
	}
	
	public void setApellido1(String apellido1) {
		this.mApellido1 = apellido1;
	}
	
	public String getApellido2() {
		return mApellido2;
	}
	
	public void setApellido2(String apellido2) {
		this.mApellido2 = apellido2;
	}
	
	public String getLogin() {
		return mLogin;
	}
	
	public void setLogin(String login) {
		this.mLogin = login;
	}
	
	public String getEmail() {
		return mEmail;
	}
	
	public void setEmail(String email) {
		this.mEmail = email;
	}
	
	public int getAtributosCount() {
		int ret = 0;
		// A null list counts as zero attributes.
		if (mAtributos!=null) ret = mAtributos.size();
		return ret;
	}
	
	public Attribute getAtributo(int pos) {
		Attribute ret = null;
		// Only the upper bound is checked: a pos at or past the size gives null, while a negative
		// pos reaches ArrayList.get, which throws IndexOutOfBoundsException.
		if (mAtributos!=null && pos<mAtributos.size()) {
			ret = mAtributos.get(pos);
		}
		return ret;
	}
	
	public void addAtributo(Attribute atributo) {
		if (mAtributos==null) mAtributos = new ArrayList<Attribute>();
		mAtributos.add(atributo);
	}
	
	public void removeAtributo(int pos) {
		if (mAtributos!=null && pos<mAtributos.size()) {
			mAtributos.remove(pos);
		}
	}
	
	/**
	 * Drops the reference rather than emptying the list, so a list handed in through the
	 * constructor or setAtributos keeps its contents.
	 */
	public void clearAtributos() {
		mAtributos = null;
	}
	
	@Override
	public void serialize(Serializer serializer, boolean isName) {
		serializer.initData(isName?"User":"");
		super.serialize(serializer, isName);
		serializer.addAttribute("Passwd",		mPasswd);
		// Atributos is written with a null value, and each attribute that follows is opened under
		// the name Attribute because isName is passed as true.
		serializer.addAttribute("Atributos",	null);
		if (mAtributos!=null) {
			for (Attribute atributo:mAtributos) {
				atributo.serialize(serializer, true);							
			}
		}

		serializer.addAttribute("rfContract",	String.valueOf(mrfContract));
		serializer.addAttribute("rfClient",		String.valueOf(mrfClient));
		serializer.addAttribute("Nombre",		mNombre);
		serializer.addAttribute("Apellido1",	mApellido1);
		serializer.addAttribute("Apellido2",	mApellido2);
		serializer.addAttribute("Login",		mLogin);
		serializer.addAttribute("Email",		mEmail);
		serializer.endData(isName);
	}
	
	@Override
	public void deserialize(ArrayList<SerializedNode> list) {
		// Starting from a null list means attributes from an earlier state never survive when the
		// input has no Atributos node or an empty one.
		clearAtributos();
		if (list!=null) {
			for (SerializedNode node:list) {
				if (node.name.equals("Passwd")) {
					mPasswd		= node.value;
				}
				else if (node.name.equals("Atributos")) {
					if (node.list!=null && node.list.size()>0) {
						// A fresh list is built, and each child node becomes a new Attribute read
						// from that child's own nested list.
						mAtributos = new ArrayList<Attribute>();
						for (SerializedNode atr:node.list) {
							Attribute attribute = new Attribute();
							attribute.deserialize(atr.list);
							mAtributos.add(attribute);
						}
					}
				}
				else if (node.name.equals("rfContract")) {
					// Long.parseLong throws NumberFormatException on a null or non-numeric value,
					// leaving the fields set before it in place.
					mrfContract		= Long.parseLong(node.value);
				}
				else if (node.name.equals("rfClient")) {
					mrfClient		= Long.parseLong(node.value);
				}
				else if (node.name.equals("Nombre")) {
					mNombre		= node.value;
				}
				else if (node.name.equals("Apellido1")) {
					mApellido1		= node.value;
				}
				else if (node.name.equals("Apellido2")) {
					mApellido2		= node.value;
				}
				else if (node.name.equals("Login")) {
					mLogin		= node.value;
				}
				else if (node.name.equals("Email")) {
					mEmail		= node.value;
				}				
			}
		}
	}

}
