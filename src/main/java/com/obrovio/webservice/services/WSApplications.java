/*
 * SOAP client that lists the applications available to the user and fetches full details of a
 * latest application version. Each call sends the caller's SecurityToken as a header and calls the
 * named operation with invoke. If the response carries a new token, it replaces the old one in the
 * same SecurityToken object. The XML body then goes through Serializer into a response object. The
 * layout variants add minimum height and width plus AMPlusVersion, Language and Platform objects
 * under the Dto.Entities data-contract namespace. The from-date variants return the whole parsed
 * response object instead of only its list.
 */
package com.obrovio.webservice.services;

import com.obrovio.data.services.applications.AMPlusVersion;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.data.services.applications.Language;
import com.obrovio.data.services.applications.Platform;
import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.WebService;
import com.obrovio.webservice.objects.EnvelopeRequest;
import com.obrovio.webservice.objects.EnvelopeResponse;
import com.obrovio.webservice.objects.SoapException;
import com.obrovio.webservice.objects.WebServiceParam;
import com.obrovio.webservice.responses.AppVersionListResponse;
import com.obrovio.webservice.responses.AppVersionResponse;
import com.obrovio.webservice.responses.GetUpdateAppVersionListResponse;

import java.io.IOException;
import java.util.ArrayList;

public class WSApplications extends WebService {
	
	public WSApplications(String namespace, String endpoint, String action) {
		super(namespace, endpoint, action);
	}
	
	/**
	 * Sends only the token in an "EmptyRequest" and returns the list that AppVersionListResponse
	 * parsed from the body.
	 */
	public ArrayList<ApplicationVersion> getUserApplications(SecurityToken token) throws SoapException, IOException {
		ArrayList<ApplicationVersion> applications = new ArrayList<ApplicationVersion>();
		EnvelopeRequest request = new EnvelopeRequest(getNamespace(), "EmptyRequest");
		request.addHeader("SecurityToken", token.getToken(), "http://AMPlus.cic.es/services");
		EnvelopeResponse response = invoke(request, "GetUserApplications");
		AppVersionListResponse appVersionList = new AppVersionListResponse();
		// Refreshing the token before parsing means a new token is kept even if fromXML or
		// deserialize throws afterwards.
		String newtoken = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
		if(!newtoken.equals(""))
			token.setToken(newtoken);
		Serializer serializer = new Serializer();
		serializer.fromXML(response.getResponse());
		appVersionList.deserialize(serializer.getPropertyList());
		return appVersionList.getAppVersions();
	}
	
	
	/**
	 * verticalSize goes out as "MINHeight" and horizontalSize as "MINWidth"; swapping the
	 * arguments swaps the layout filter.
	 */
	public ArrayList<ApplicationVersion> getUserApplicationsByLayout(SecurityToken token, int verticalSize, int horizontalSize, AMPlusVersion amplusVersion, Language language, Platform platform) throws SoapException, IOException {
		ArrayList<ApplicationVersion> applications = new ArrayList<ApplicationVersion>();
		EnvelopeRequest request = new EnvelopeRequest(getNamespace(), "AppFullRequest");
		request.addHeader("SecurityToken", token.getToken(), "http://AMPlus.cic.es/services");
		request.addParam("MINHeight", String.valueOf(verticalSize));
		request.addParam("MINWidth", String.valueOf(horizontalSize));
		// Complex arguments are serialized as objects in the entities namespace, unlike the plain
		// numeric parameters above.
		request.addObject("ampVersion", amplusVersion, "http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");
		request.addObject("lang", language, "http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");
		request.addObject("platform", platform, "http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");
		EnvelopeResponse response = invoke(request, "GetUserApplicationsByLayout");
		AppVersionListResponse appVersionList = new AppVersionListResponse();
		String newtoken = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
		if(!newtoken.equals(""))
			token.setToken(newtoken);
		Serializer serializer = new Serializer();
		serializer.fromXML(response.getResponse());
		appVersionList.deserialize(serializer.getPropertyList());
		return appVersionList.getAppVersions();
	}

	
	
	/**
	 * utcUpdateDate is passed through as an unchecked string under "UTCUpdateDate", so the caller
	 * must supply it in the format the server expects.
	 */
	public GetUpdateAppVersionListResponse getUserApplicationsByLayoutFromDate(SecurityToken token, int minHeight, int minWidth, AMPlusVersion ampVersion, Language language, Platform platform, String utcUpdateDate) throws SoapException, IOException {
		ArrayList<ApplicationVersion> applications = new ArrayList<ApplicationVersion>();
		EnvelopeRequest request = new EnvelopeRequest(getNamespace(), "AppFullFromDateRequest");
		request.addHeader("SecurityToken", token.getToken(), "http://AMPlus.cic.es/services");
		request.addParam("MINHeight", String.valueOf(minHeight));
		request.addParam("MINWidth", String.valueOf(minWidth));
		request.addParam("UTCUpdateDate", utcUpdateDate);
		request.addObject("ampVersion", ampVersion, "http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");
		request.addObject("lang", language, "http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");
		request.addObject("platform", platform, "http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");
		EnvelopeResponse response = invoke(request, "GetUserApplicationsByLayoutFromDate");
		GetUpdateAppVersionListResponse appVersionList = new GetUpdateAppVersionListResponse();
		String newtoken = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
		if(!newtoken.equals(""))
			token.setToken(newtoken);
		Serializer serializer = new Serializer();
		serializer.fromXML(response.getResponse());
		appVersionList.deserialize(serializer.getPropertyList());
		// Returns the whole parsed response so the caller can read every field it carries, not
		// only the version list.
		return appVersionList;
	}
	
	
	/**
	 * Filters by a numeric platform id and an update date only; no layout or language is sent.
	 */
	public GetUpdateAppVersionListResponse getUserApplicationsFromDateByPlatform(SecurityToken token, String utcUpdateDate, int platformId) throws SoapException, IOException {
		EnvelopeRequest request = new EnvelopeRequest(getNamespace(), "AppFromDateRequest");
		request.addHeader("SecurityToken", token.getToken(), "http://AMPlus.cic.es/services");
		request.addParam("PlatformID", String.valueOf(platformId));
		request.addParam("UTCUpdateDate", utcUpdateDate);
		EnvelopeResponse response = invoke(request, "GetUserApplicationsFromDateByPlatform");
		GetUpdateAppVersionListResponse appVersionList = new GetUpdateAppVersionListResponse();
		String newtoken = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
		if(!newtoken.equals(""))
			token.setToken(newtoken);
		Serializer serializer = new Serializer();
		serializer.fromXML(response.getResponse());
		appVersionList.deserialize(serializer.getPropertyList());
		return appVersionList;
	}

	
	/**
	 * Same layout parameters as getUserApplicationsByLayout, plus the caller's current appVersion
	 * object; returns the single version that AppVersionResponse parsed.
	 */
	public ApplicationVersion getFullApplicationLatestVersion(SecurityToken token, int verticalSize, int horizontalSize, AMPlusVersion amplusVersion, ApplicationVersion appVersion, Language language, Platform platform) throws SoapException, IOException {
		EnvelopeRequest request = new EnvelopeRequest(getNamespace(), "AppVersionFullRequest");
		request.addHeader("SecurityToken", token.getToken(), "http://AMPlus.cic.es/services");
		request.addParam("MINHeight", String.valueOf(verticalSize));
		request.addParam("MINWidth", String.valueOf(horizontalSize));
		request.addObject("ampVersion", amplusVersion, "http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");
		request.addObject("appVersion", appVersion, "http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");
		request.addObject("lang", language, "http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");
		request.addObject("platform", platform, "http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");
		// The operation name must match the server's exactly, because invoke sends it as given.
		EnvelopeResponse response = invoke(request, "GetFullApplicationLastestVersion");
		AppVersionResponse appVersionResponse = new AppVersionResponse();
		String newtoken = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
		if(!newtoken.equals(""))
			token.setToken(newtoken);
		Serializer serializer = new Serializer();
		serializer.fromXML(response.getResponse());
		appVersionResponse.deserialize(serializer.getPropertyList());
		return appVersionResponse.getAppVersion();
	}
	
	
	/**
	 * Looks up the latest version by application id and numeric platform id, both sent as decimal
	 * strings.
	 */
	public ApplicationVersion getFullLastApplicationVersion(SecurityToken token, long appId, int platform) throws SoapException, IOException {
		EnvelopeRequest request = new EnvelopeRequest(getNamespace(), "AppVersionFullByApplicationIDRequest");
		request.addHeader("SecurityToken", token.getToken(), "http://AMPlus.cic.es/services");
		request.addParam("ApplicationID", String.valueOf(appId));
		request.addParam("PlatformID", String.valueOf(platform));
		EnvelopeResponse response = invoke(request, "GetFullLastApplicationVersion");
		AppVersionResponse appVersionResponse = new AppVersionResponse();
		String newtoken = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
		if(!newtoken.equals(""))
			token.setToken(newtoken);
		Serializer serializer = new Serializer();
		serializer.fromXML(response.getResponse());
		appVersionResponse.deserialize(serializer.getPropertyList());
		return appVersionResponse.getAppVersion();
	}
	
	
	/**
	 * Returns the header value, or an empty string when the header or its value is null; callers
	 * treat the empty string as no new token.
	 */
	private String getNewToken(WebServiceParam param) {
		return param != null && param.getValue() != null ? param.getValue() : ""; 
	}
	
}
