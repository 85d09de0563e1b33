/*
 * Holds storage, battery, date-time text, ICC, IMEI, memory and three coordinate values, and
 * converts them to and from Serializer properties. Numbers are written as text with String.valueOf
 * and read back with the matching parse method, so both methods must use the same property names.
 */
package com.obrovio.data.services.entities;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class DeviceInfo extends Serializable{
	int Almacenamiento;
	int Batery;
	String FechaHora;
	String ICC;
	String IMEI;
	long Memory;
	double XCoord;
	double YCoord;
	double ZCoord;

	public DeviceInfo()
	{

	}

	/**
	 * The parameter order puts iMEI before iCC, unlike the field order; callers must pass them in
	 * this order.
	 */
	public DeviceInfo(int almacenamiento, int batery, String fechaHora,
			String iMEI, String iCC, long memory, double xCoord, double yCoord,
			double zCoord) {
		Almacenamiento = almacenamiento;
		Batery = batery;
		FechaHora = fechaHora;
		ICC = iCC;
		IMEI = iMEI;
		Memory = memory;
		XCoord = xCoord;
		YCoord = yCoord;
		ZCoord = zCoord;
	}

	public int getAlmacenamiento() {
		return Almacenamiento;
	}

	public void setAlmacenamiento(int almacenamiento) {
		Almacenamiento = almacenamiento;
	}

	public int getBatery() {
		return Batery;
	}

	public void setBatery(int batery) {
		Batery = batery;
	}

	public String getFechaHora() {
		return FechaHora;
	}

	public void setFechaHora(String fechaHora) {
		FechaHora = fechaHora;
	}

	public String getICC() {
		return ICC;
	}

	public void setICC(String iCC) {
		ICC = iCC;
	}

	public String getIMEI() {
		return IMEI;
	}

	public void setIMEI(String iMEI) {
		IMEI = iMEI;
	}

	public long getMemory() {
		return Memory;
	}

	public void setMemory(long memory) {
		Memory = memory;
	}

	public double getXCoord() {
		return XCoord;
	}

	public void setXCoord(double xCoord) {
		XCoord = xCoord;
	}

	public double getYCoord() {
		return YCoord;
	}

	public void setYCoord(double yCoord) {
		YCoord = yCoord;
	}

	public double getZCoord() {
		return ZCoord;
	}

	public void setZCoord(double zCoord) {
		ZCoord = zCoord;
	}

	@Override
	public void serialize(Serializer serializer, boolean createRoot) {
		// The root element is named "deviceInfo" in lower camel case, and the base class output
		// follows it before the own properties.
		serializer.initData((createRoot)?"deviceInfo":"");
		super.serialize(serializer, createRoot);

		// Each numeric field is written even when it is zero, so a default instance still yields
		// every property.
		serializer.addProperty("Almacenamiento",String.valueOf(this.Almacenamiento));
		serializer.addProperty("Batery", String.valueOf(this.Batery));
		serializer.addProperty("FechaHora", this.FechaHora);
		serializer.addProperty("ICC", this.ICC);
		serializer.addProperty("IMEI", this.IMEI);
		serializer.addProperty("Memory", String.valueOf(this.Memory));
		// Doubles use Java's text form: 1.5 becomes "1.5" and 1.0E7 becomes "1.0E7", and
		// Double.parseDouble reads both back.
		serializer.addProperty("XCoord", String.valueOf(this.XCoord));
		serializer.addProperty("YCoord", String.valueOf(this.YCoord));
		serializer.addProperty("ZCoord", String.valueOf(this.ZCoord));

		serializer.endData(createRoot);
	}

	@Override
	public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
		if(nodes!=null) {
			// Node names are compared exactly; names that match nothing are skipped and leave
			// their fields unchanged.
			for(Serializer.SerializedNode node : nodes) {
				if(node.name.equals("Almacenamiento")) {
					// Integer and Long parsing throw NumberFormatException on non-numeric or null
					// text, and the exception leaves this method with earlier fields already set.
					Almacenamiento = Integer.parseInt(node.value);
				}
				else if(node.name.equals("Batery")) {
					Batery = Integer.parseInt(node.value);
				}
				else if(node.name.equals("FechaHora")) {
					FechaHora = node.value;
				}
				else if(node.name.equals("ICC")) {
					ICC = node.value;
				}
				else if(node.name.equals("IMEI")) {
					IMEI = node.value;
				}
				else if(node.name.equals("Memory")) {
					Memory = Long.parseLong(node.value);
				}
				else if(node.name.equals("XCoord")) {
					// Double.parseDouble throws NullPointerException for a null value and
					// NumberFormatException for bad text.
					XCoord = Double.parseDouble(node.value);
				}
				else if(node.name.equals("YCoord")) {
					YCoord = Double.parseDouble(node.value);
				}
				else if(node.name.equals("ZCoord")) {
					ZCoord = Double.parseDouble(node.value);
				}
			}
		}
	}
}
