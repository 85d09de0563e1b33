/*
 * SOAP client for vehicle, alarm, device-registration and tracking-configuration calls. Each
 * method builds an EnvelopeRequest with a named message, adds the caller's SecurityToken as a
 * header, and calls the named operation through the inherited invoke. If the response header holds
 * a SecurityToken value, it is written back into the caller's token object, so that same object
 * must be reused for later calls. Methods that return data parse the body with Serializer.fromXML
 * and pass the property list to a response object's deserialize, which yields the result.
 */
package com.obrovio.webservice.services;

import com.obrovio.data.services.sgf.AlarmLogList;
import com.obrovio.data.services.sgf.DevConfig;
import com.obrovio.data.services.sgf.DeviceSGF;
import com.obrovio.data.services.sgf.Vehicle;
import com.obrovio.data.services.sgf.VehicleAlarm;
import com.obrovio.data.services.sgf.VehicleState;
import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.WebService;
import com.obrovio.webservice.objects.EnvelopeRequest;
import com.obrovio.webservice.objects.EnvelopeResponse;
import com.obrovio.webservice.objects.SoapException;
import com.obrovio.webservice.objects.WebServiceParam;
import com.obrovio.webservice.responses.IntegerMessageResponse;
import com.obrovio.webservice.responses.VehicleAlarmListResponse;
import com.obrovio.webservice.responses.VehicleListResponse;
import com.obrovio.webservice.responses.VehicleStateListResponse;

import java.io.IOException;
import java.util.ArrayList;

public class WSAdmin extends WebService {
	
	/**
	 * Namespace passed to addObject so that alarm lists and devices are serialized under the
	 * service's data-contract namespace rather than the service namespace.
	 */
	final static String DATACONTRACT = "http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.WS.SGF";
	
	public WSAdmin(String namespace, String endpoint, String action) {
		super(namespace, endpoint, action);
	}
	
	//SOAP
	
	public ArrayList<Vehicle> getVehiclesClient(SecurityToken token, boolean webAdmin) throws SoapException, IOException {
		// The webAdmin flag goes out as the text "true" or "false" in the "EmptyWebAdminMessage"
		// wrapper.
		EnvelopeRequest request = new EnvelopeRequest(getNamespace(), "EmptyWebAdminMessage");
		request.addHeader("SecurityToken", token.getToken(), "http://AMPlus.cic.es/services");
		request.addParam("webAdmin", String.valueOf(webAdmin));
		EnvelopeResponse response = invoke(request, "GetVehiclesClientDevice");
		VehicleListResponse vehicleListResponse = new VehicleListResponse();
		// The token is updated before the body is parsed, so a refreshed token is kept even if
		// parsing later throws.
		String newtoken = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
		// An empty string from getNewToken means the header was missing or had no value, and the
		// old token stays in place.
		if(!newtoken.equals(""))
			token.setToken(newtoken);
		Serializer serializer = new Serializer();
		serializer.fromXML(response.getResponse());
		vehicleListResponse.deserialize(serializer.getPropertyList());
		return vehicleListResponse.getVehicles();
	}
	
	
	/**
	 * Same flow as getVehiclesClient, with an "EmptyMessage" that carries only the token header.
	 */
	public ArrayList<VehicleState> getVehicleStatesClient(SecurityToken token) throws SoapException, IOException {
		EnvelopeRequest request = new EnvelopeRequest(getNamespace(), "EmptyMessage");
		request.addHeader("SecurityToken", token.getToken(), "http://AMPlus.cic.es/services");
		EnvelopeResponse response = invoke(request, "GetVehicleStatesClientDevice");
		VehicleStateListResponse vehicleStateListResponse = new VehicleStateListResponse();
		String newtoken = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
		if(!newtoken.equals(""))
			token.setToken(newtoken);
		Serializer serializer = new Serializer();
		serializer.fromXML(response.getResponse());
		vehicleStateListResponse.deserialize(serializer.getPropertyList());
		return vehicleStateListResponse.getVehicleStates();
	}
	
	
	
	/**
	 * The vehicle id is sent as a decimal string under the single parameter "value".
	 */
	public ArrayList<VehicleAlarm> getAlarmsByVehicle(SecurityToken token, long idVehicle) throws SoapException, IOException {
		EnvelopeRequest request = new EnvelopeRequest(getNamespace(), "LongMessage");
		request.addHeader("SecurityToken", token.getToken(), "http://AMPlus.cic.es/services");
		request.addParam("value", String.valueOf(idVehicle));
		EnvelopeResponse response = invoke(request, "GetAlarmsByVehicle");
		VehicleAlarmListResponse vehicleAlarmListResponse = new VehicleAlarmListResponse();
		String newtoken = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
		if(!newtoken.equals(""))
			token.setToken(newtoken);
		Serializer serializer = new Serializer();
		serializer.fromXML(response.getResponse());
		vehicleAlarmListResponse.deserialize(serializer.getPropertyList());
		return vehicleAlarmListResponse.getVehicleAlarms();
	}
	
	
	
	/**
	 * No response body is read; apart from the server-side effect, the only local result is the
	 * token refresh.
	 */
	public void fireAlarms(SecurityToken token, AlarmLogList alarmList) throws SoapException, IOException {
		EnvelopeRequest request = new EnvelopeRequest(getNamespace(), "AlarmaLogListMessageMobile");
		request.addHeader("SecurityToken", token.getToken(), "http://AMPlus.cic.es/services");
		request.addObject("values", alarmList, DATACONTRACT);
		EnvelopeResponse response = invoke(request, "FireAlarms");
		String newtoken = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
		if(!newtoken.equals(""))
			token.setToken(newtoken);
	}
	
	
	
	/**
	 * Registers the device and maps the server's integer reply to a RegisterDeviceResult constant.
	 */
	public DeviceSGF.RegisterDeviceResult registerSGFDevice(SecurityToken token, DeviceSGF device) throws SoapException, IOException {
		EnvelopeRequest request = new EnvelopeRequest(getNamespace(), "DeviceMessage");
		request.addHeader("SecurityToken", token.getToken(), "http://AMPlus.cic.es/services");
		request.addObject("device", device, DATACONTRACT);
		EnvelopeResponse response = invoke(request, "RegDevice");
		IntegerMessageResponse registerResponse = new IntegerMessageResponse();
		String newtoken = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
		if(!newtoken.equals(""))
			token.setToken(newtoken);
		Serializer serializer = new Serializer();
		serializer.fromXML(response.getResponse());
		registerResponse.deserialize(serializer.getPropertyList());
		// The integer is used as an index into values(), so the server's numbering must follow the
		// enum's declaration order. For example, 1 selects the second constant, and a negative or
		// too-large value throws ArrayIndexOutOfBoundsException.
		DeviceSGF.RegisterDeviceResult result = DeviceSGF.RegisterDeviceResult.values()[registerResponse.getValue()];
		return result;
	}
	
	
	
	/**
	 * Sends both frequencies, the device id and the mode as text parameters, and returns the
	 * server's integer reply unchanged.
	 */
	public int setTrackingConfig(SecurityToken token, String deviceId, DevConfig config) throws SoapException, IOException {
		EnvelopeRequest request = new EnvelopeRequest(getNamespace(), "SetConfigRequest");
		request.addHeader("SecurityToken", token.getToken(), "http://AMPlus.cic.es/services");
		request.addParam("frecuencySent", String.valueOf(config.getSentFrequency()));
		request.addParam("frecuencyTrace", String.valueOf(config.getTraceFrequency()));
		request.addParam("idDevice", deviceId);
		// The mode is sent as its ordinal, so reordering the mode enum's constants changes what
		// the server receives.
		request.addParam("mode", String.valueOf(config.getMode().ordinal()));
		EnvelopeResponse response = invoke(request, "SetConfig");
		IntegerMessageResponse configResponse = new IntegerMessageResponse();
		String newtoken = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
		if(!newtoken.equals(""))
			token.setToken(newtoken);
		Serializer serializer = new Serializer();
		serializer.fromXML(response.getResponse());
		configResponse.deserialize(serializer.getPropertyList());
		return configResponse.getValue();
	}
	
	
	
	/**
	 * Returns the header value, or an empty string when the header or its value is null.
	 */
	private String getNewToken(WebServiceParam param) {
		return param != null && param.getValue() != null ? param.getValue() : ""; 
	}
	
}
