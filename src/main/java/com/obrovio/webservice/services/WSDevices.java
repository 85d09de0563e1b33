/*
 * Wraps device-registration SOAP operations. Each public method builds an EnvelopeRequest with the
 * caller's security token as a header plus its own parameters, then sends it through the inherited
 * invoke. Any reply may carry a replacement SecurityToken header. getNewToken turns a missing
 * header or value into an empty string, so the caller's SecurityToken object is overwritten only
 * when the server sent a value. The token update runs before the reply body is parsed into an
 * EmptyResponse, so it still holds if parsing throws.
 */
package com.obrovio.webservice.services;

import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.utils.Base64Helper;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.WebService;
import com.obrovio.webservice.objects.EnvelopeRequest;
import com.obrovio.webservice.objects.EnvelopeResponse;
import com.obrovio.webservice.objects.SoapException;
import com.obrovio.webservice.objects.WebServiceParam;
import com.obrovio.webservice.responses.EmptyResponse;

import java.io.IOException;

public class WSDevices extends WebService {

	public WSDevices(final String namespace, final String server,
			final String path) {
		super(namespace, server, path);
	}

	/**
	 * Encodes deviceUid through the String overload of Base64Helper, whereas the other methods
	 * encode getBytes(). It returns true whenever invoke and parsing finish without throwing.
	 */
	public boolean registerPushDevice(final SecurityToken securityToken,
			final String deviceUid, final int platform)
			throws SoapException, IOException {

		EnvelopeRequest envRequest = new EnvelopeRequest(getNamespace(),
				"RegisterPushDeviceRequest");
		envRequest.addHeader("SecurityToken", securityToken.getToken(),
				"http://services.example/services");
		envRequest.addParam("DeviceToken", Base64Helper.encodeToString(deviceUid));
		envRequest.addParam("Platform", String.valueOf(platform));

		// Uses the operation name RegisterPushDevice, the same one registerPushDeviceEx uses; only
		// the parameter set differs.
		EnvelopeResponse response = invoke(envRequest, "RegisterPushDevice");

		EmptyResponse param = new EmptyResponse();
		String newToken = getNewToken(response.getHeaders().getParamByName(
				"SecurityToken"));
		// Mutates the caller's token object in place, so later calls made with the same object
		// send the refreshed value.
		if (!newToken.equals("")) {
			securityToken.setToken(newToken);
		}
		Serializer wrapper = new Serializer();
		wrapper.fromXML(response.getResponse());
		param.deserialize(wrapper.getPropertyList());

		return true;

	}

	/**
	 * Adds AppCode and NotificationService to the plain push registration. The device id is turned
	 * into bytes with getBytes(), which uses the platform default charset, before Base64 encoding.
	 */
	public boolean registerPushDeviceEx(final SecurityToken securityToken,
			final String appName, final String deviceUid, final int platform,
			final int notificationService) throws SoapException, IOException {

		EnvelopeRequest envRequest = new EnvelopeRequest(getNamespace(),
				"RegisterPushDeviceRequest");
		envRequest.addHeader("SecurityToken", securityToken.getToken(),
				"http://services.example/services");
		envRequest.addParam("AppCode", appName);
		envRequest.addParam("DeviceToken",
				Base64Helper.encodeToString(deviceUid.getBytes()));
		envRequest.addParam("NotificationService",
				String.valueOf(notificationService));
		envRequest.addParam("Platform", String.valueOf(platform));

		EnvelopeResponse response = invoke(envRequest, "RegisterPushDevice");

		EmptyResponse param = new EmptyResponse();
		String newToken = getNewToken(response.getHeaders().getParamByName(
				"SecurityToken"));
		if (!newToken.equals("")) {
			securityToken.setToken(newToken);
		}
		Serializer wrapper = new Serializer();
		wrapper.fromXML(response.getResponse());
		param.deserialize(wrapper.getPropertyList());

		return true;

	}
	
	/**
	 * Only deviceToken is Base64-encoded; deviceUid, name, platform and platformVersion are sent
	 * as plain strings. The numeric languageID and notificationService go through String.valueOf,
	 * so 12L is sent as "12".
	 */
	public boolean registerDevice(final SecurityToken securityToken,
			final String appCode, final String deviceToken,
			final String deviceUid, final long languageID,
			final String name, final int notificationService,
			final String platform, final String platformVersion)
			throws SoapException, IOException {

		EnvelopeRequest envRequest = new EnvelopeRequest(getNamespace(),
				"RegisterDeviceRequest");
		envRequest.addHeader("SecurityToken", securityToken.getToken(),
				"http://services.example/services");
		envRequest.addParam("AppCode", appCode);
		envRequest.addParam("DeviceToken",
				Base64Helper.encodeToString(deviceToken.getBytes()));
		envRequest.addParam("DeviceUid", deviceUid);
		envRequest.addParam("LanguageID", String.valueOf(languageID));
		envRequest.addParam("Name", name);
		envRequest.addParam("NotificationService", String.valueOf(notificationService));
		envRequest.addParam("Platform", platform);
		envRequest.addParam("PlatformVersion", platformVersion);

		EnvelopeResponse response = invoke(envRequest, "RegisterDevice");

		EmptyResponse param = new EmptyResponse();
		String newToken = getNewToken(response.getHeaders().getParamByName(
				"SecurityToken"));
		if (!newToken.equals("")) {
			securityToken.setToken(newToken);
		}
		Serializer wrapper = new Serializer();
		wrapper.fromXML(response.getResponse());
		param.deserialize(wrapper.getPropertyList());

		return true;

	}

	/**
	 * The request carries no body parameters, only the security token header. The method returns
	 * nothing and reports failure only through its exceptions.
	 */
	public void disenrollDevice(final SecurityToken securityToken)
			throws SoapException, IOException {

		EnvelopeRequest envRequest = new EnvelopeRequest(getNamespace(),
				"EmptyRequest");
		envRequest.addHeader("SecurityToken", securityToken.getToken(),
				"http://services.example/services");

		EnvelopeResponse response = invoke(envRequest, "DisenrollDevice");

		EmptyResponse param = new EmptyResponse();
		String newToken = getNewToken(response.getHeaders().getParamByName(
				"SecurityToken"));
		if (!newToken.equals("")) {
			securityToken.setToken(newToken);
		}
		Serializer wrapper = new Serializer();
		wrapper.fromXML(response.getResponse());
		param.deserialize(wrapper.getPropertyList());

	}

	/**
	 * Returns the header's value, or "" when the header is absent or its value is null, so callers
	 * test with equals("") instead of checking for null. An empty value sent by the server is
	 * therefore treated the same as no value and leaves the token unchanged.
	 */
	private String getNewToken(final WebServiceParam param) {
		if (param != null && param.getValue() != null) {
			return param.getValue();
		} else {
			return "";
		}
	}

}
