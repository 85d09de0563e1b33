/*
 * Holds one assembly record (names, path, class, provider type, numeric Id and an XML
 * configuration text) and converts it to and from the shared Serializer format. serialize writes
 * each field as a property whose name passes through getProperty, and deserialize maps nodes back
 * by comparing names after clearProperty. Both sides must therefore use the same names, including
 * XmlCfgSerialized for the XmlCfg field.
 */
package com.obrovio.data.services.entities;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class Assembly extends Serializable {
	long Id;
	String AssemblyName;
	String AssemblyPath;
	String Class;
	String Name;
	String TipoProveedor;
	String XmlCfg;

	/**
	 * String constants that share their name with the TipoProveedor field; setTipoProveedor stores
	 * any string, not only these two.
	 */
	public class TipoProveedor {
		public static final String Internal = "Interno";
		public static final String External = "Externo";
	}

	public Assembly() {

	}

	/**
	 * Fills only the name, class and configuration; Id stays 0 and the other strings stay null.
	 */
	public Assembly(String assemblyName, String clase, String xmlClass) {
		AssemblyName = assemblyName;
		Class = clase;
		XmlCfg = xmlClass;
	}

	public String getAssemblyName() {
		return AssemblyName;
	}

	public void setAssemblyName(String assemblyName) {
		AssemblyName = assemblyName;
	}

	public String getClass_() {
		return Class;
	}

	public void setClass(String clase) {
		this.Class = clase;
	}

	public String getXmlCfg() {
		return XmlCfg;
	}

	public void setXmlCfg(String xmlCfg) {
		XmlCfg = xmlCfg;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name_) {
		Name = name_;
	}

	public String getTipoProveedor() {
		return TipoProveedor;
	}

	public void setTipoProveedor(String tipoProveedor) {
		this.TipoProveedor = tipoProveedor;
	}

	public String getAssemblyPath() {
		return AssemblyPath;
	}

	public void setAssemblyPath(String assemblyPath) {
		AssemblyPath = assemblyPath;
	}



	@Override
	public void serialize(Serializer serializer, boolean createRoot) {
		serializer.initData((createRoot) ? "Assembly" : "");

		serializer.addProperty(getProperty("AssemblyName"), this.AssemblyName);
		serializer.addProperty(getProperty("AssemblyPath"),this.AssemblyPath);
		serializer.addProperty(getProperty("Class"), this.Class);
		// Id is written as decimal text so that deserialize can read it back with Long.parseLong.
		serializer.addProperty(getProperty("Id"), String.valueOf(this.Id));
		serializer.addProperty(getProperty("Name"), this.Name);
		serializer.addProperty(getProperty("TipoProveedor"), this.TipoProveedor);

		// The configuration is written only when it is set, so a null XmlCfg produces no
		// XmlCfgSerialized property at all.
		if(XmlCfg!=null) {
			StringBuilder cdata = new StringBuilder(this.XmlCfg);

			// Wrap the configuration in a CDATA section unless it already contains one
			if(!this.XmlCfg.contains("![CDATA["))
			{
				// For example "<cfg/>" is sent as "<![CDATA[<cfg/>]]>", so its markup is carried
				// as character data rather than parsed as XML elements.
				cdata.insert(0, "<![CDATA[");
				cdata.append("]]>");
			}



			serializer.addProperty(getProperty("XmlCfgSerialized"), cdata.toString());
		}


		serializer.endData(createRoot);
	}

	@Override
	public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
		if(nodes!=null) {
			for(Serializer.SerializedNode node : nodes) {
				String cleanName = clearProperty(node.name);
				if(cleanName.equals("AssemblyName")) {
					AssemblyName = node.value;
				}
				else if(cleanName.equals("Class")) {
					Class = node.value;
				}
				else if(cleanName.equals("XmlCfgSerialized")) {
					XmlCfg = node.value;
				}
				else if(cleanName.equals("AssemblyPath")) {
					AssemblyPath = node.value;
				}
				else if(cleanName.equals("Name")) {
					Name = node.value;
				}
				else if(cleanName.equals("TipoProveedor")) {
					TipoProveedor = node.value;
				}
				else if(cleanName.equals("Id")) {
					// A missing or non-numeric Id value throws NumberFormatException out of this
					// method, and fields read before it stay set.
					Id = Long.parseLong(node.value);
				}
			}
		}
	}
}
