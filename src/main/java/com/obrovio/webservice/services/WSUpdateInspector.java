/*
 * Client for the update-inspector service, which tells a device which entities and resources need
 * synchronizing and where to fetch the update file. Every call puts the caller's SecurityToken in
 * a header, invokes the named operation through WebService, replaces the token when the reply
 * header carries a non-empty one, and parses the body with Serializer into a typed response. The
 * two synchronize methods return nothing; they write the server's answer into the
 * EntitiesInspectorList and ResourcesInspectorList the caller passed in, so those objects are both
 * request and result. The update-file methods return a string from a StringResponse, and
 * getUpdateFileUrl returns its parsed response object whole.
 */
package com.obrovio.webservice.services;

import com.obrovio.data.services.inspector.EntitiesInspectorList;
import com.obrovio.data.services.inspector.ResourcesInspectorList;
import com.obrovio.data.services.inspector.ResourcesLayoutConfig;
import com.obrovio.data.services.inspector.v2.ApplicationsInspector;
import com.obrovio.data.services.inspector.v2.EntityUpdateInspector;
import com.obrovio.data.services.inspector.v2.ResourcesInspectorGroup;
import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.WebService;
import com.obrovio.webservice.objects.EnvelopeRequest;
import com.obrovio.webservice.objects.EnvelopeResponse;
import com.obrovio.webservice.objects.SoapException;
import com.obrovio.webservice.objects.WebServiceParam;
import com.obrovio.webservice.responses.GetUpdateFileUrlResponse;
import com.obrovio.webservice.responses.StringResponse;
import com.obrovio.webservice.responses.UpdateInspectorResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class WSUpdateInspector extends WebService {
	
	public WSUpdateInspector(String endpoint, String namespace, String contextPath) {
		super(endpoint, namespace, contextPath);
	}

	/**
	 * Entities and resources are sent as they are and then overwritten in place with what the
	 * server returns; when the reply has no entity list, the caller's entities stay as sent.
	 */
	public void getElementsToSynchronize(SecurityToken securityToken, EntitiesInspectorList entities, ResourcesInspectorList resources) throws SoapException, IOException {
		EnvelopeRequest request = new EnvelopeRequest(getNamespace(), "UpdateInspectorInfo");
		request.addHeader("SecurityToken", securityToken.getToken(), "http://soap.example/services");
		request.addObject("Entities", entities, "http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");
		request.addObject("Resources", resources, "http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");
		
		EnvelopeResponse envelopeResponse = invoke(request, "GetElementsToSynchronize");
		
		UpdateInspectorResponse response = new UpdateInspectorResponse();
		
		String newToken = getNewToken(envelopeResponse.getHeaders().getParamByName("SecurityToken"));
		if(!newToken.equals(""))
			securityToken.setToken(newToken);
		
		Serializer serializer = new Serializer();
		serializer.fromXML(envelopeResponse.getResponse());
		response.deserialize(serializer.getPropertyList());
		
		if(response.getEntities() != null)
			entities.setEntities(response.getEntities().getEntities());

		// Runs even when the entity list was absent, so resources are updated independently of
		// entities.
		copyResources(response.getResources(), resources);
	}
	
	/**
	 * Same exchange as getElementsToSynchronize with a layout Config added, but the returned
	 * entities take their app ids from the caller's list before replacing it.
	 */
	public void getElementsToSynchronizeWithDetail(SecurityToken securityToken, ResourcesLayoutConfig config, EntitiesInspectorList entities, ResourcesInspectorList resources) throws SoapException, IOException {
		EnvelopeRequest request = new EnvelopeRequest(getNamespace(), "UpdateInspectorInfoWithDetailRequest");
		request.addHeader("SecurityToken", securityToken.getToken(), "http://soap.example/services");
		request.addObject("Config", config, "http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");
		request.addObject("Entities", entities, "http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");
		request.addObject("Resources", resources, "http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");
		
		EnvelopeResponse envelopeResponse = invoke(request, "GetElementsToSynchronizeWithDetail");
		
		UpdateInspectorResponse response = new UpdateInspectorResponse();
		
		String newToken = getNewToken(envelopeResponse.getHeaders().getParamByName("SecurityToken"));
		if(!newToken.equals(""))
			securityToken.setToken(newToken);
		
		Serializer serializer = new Serializer();
		serializer.fromXML(envelopeResponse.getResponse());
		response.deserialize(serializer.getPropertyList());
		
		// Pairs entities by index: entry i of the reply takes the app id of entry i of the
		// request, so the reply must keep the request's order and be no longer than it. For
		// example, a two-entry request answered with two entries copies the ids of entries 0 and 1
		// across; a third reply entry would have no request entry to read from.
		EntitiesInspectorList listAux = response.getEntities();
		if(listAux != null){
			int size = listAux.size();
			for(int i = 0; i < size ; i++){
				listAux.get(i).setAppId(entities.get(i).getAppId());
			}
			entities.setEntities(listAux.getEntities());
		}
		
		copyResources(response.getResources(), resources);
	}
	
	/**
	 * Copies each of the five resource groups field by field into the caller's object; a null
	 * reply leaves every group as sent.
	 */
	private void copyResources(ResourcesInspectorList from, ResourcesInspectorList to) {
		if(from != null){
			to.setAppLayoutResources(from.getAppLayoutResources());
			to.setAppVersionResources(from.getAppVersionResources());
			to.setClientResources(from.getClientResources());
			to.setLanguageResources(from.getLanguageResources());
			to.setPlatformResources(from.getPlatformResources());
		}
	}
	
	/**
	 * Inspectors and resources are left out of the request when null, while LanguageID is always
	 * sent as decimal text, e.g. 3 becomes "3".
	 */
	public String getUpdateFile(SecurityToken securityToken, EntityUpdateInspector[] inspectors, ResourcesInspectorGroup resources, int languageId) throws SoapException, IOException {
		EnvelopeRequest request = new EnvelopeRequest(getNamespace(), "UpdateInspectorFileRequest");
		request.addHeader("SecurityToken", securityToken.getToken(), "http://soap.example/services");
		
		if(inspectors != null)
			request.addList("Entities", new ArrayList<EntityUpdateInspector>(Arrays.asList(inspectors)), "http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");
		
		request.addParam("LanguageID", String.valueOf(languageId));
		
		if(resources != null)
			request.addObject("Resources", resources, "http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");
		
		EnvelopeResponse envelopeResponse = invoke(request, "GetUpdateFile");
		
		String newToken = getNewToken(envelopeResponse.getHeaders().getParamByName("SecurityToken"));
		if(!newToken.equals(""))
			securityToken.setToken(newToken);
		
		// The token is stored before the body is parsed, so a failure while parsing still leaves
		// the new token in the caller's SecurityToken.
		StringResponse response = new StringResponse();
		
		Serializer serializer = new Serializer();
		serializer.fromXML(envelopeResponse.getResponse());
		response.deserialize(serializer.getPropertyList());
		
		return response.getValue();
	}
	
	/**
	 * Thin wrapper choosing GetUpdateFileByApp; the key variant below differs only in passing true
	 * for massiveScan.
	 */
	public String getUpdateFileByApp(SecurityToken securityToken, ApplicationsInspector applicationsInspector, ResourcesInspectorGroup resources, int languageId, int platformId, boolean needBackGroundUpdate, int updateBlobsType) throws SoapException, IOException {
		return getUpdateFileByApp(securityToken, applicationsInspector, resources, languageId, platformId, needBackGroundUpdate, updateBlobsType, false);
	}
	
	public String getUpdateFileKeyByApp(SecurityToken securityToken, ApplicationsInspector applicationsInspector, ResourcesInspectorGroup resources, int languageId, int platformId, boolean needBackGroundUpdate, int updateBlobsType) throws SoapException, IOException {
		return getUpdateFileByApp(securityToken, applicationsInspector, resources, languageId, platformId, needBackGroundUpdate, updateBlobsType, true);
	}
	
	/**
	 * massiveScan only picks the operation name; the request body "UpdateInspectorFileAppRequest"
	 * and its fields are identical in both cases.
	 */
	public String getUpdateFileByApp(SecurityToken securityToken, ApplicationsInspector applicationsInspector, ResourcesInspectorGroup resources, int languageId, int platformId, boolean needBackGroundUpdate, int updateBlobsType, boolean massiveScan) throws SoapException, IOException {
		String method = massiveScan?"GetUpdateFileKeyByApp":"GetUpdateFileByApp";
		
		EnvelopeRequest request = new EnvelopeRequest(getNamespace(), "UpdateInspectorFileAppRequest");
		request.addHeader("SecurityToken", securityToken.getToken(), "http://soap.example/services");
		
		if(applicationsInspector != null)
			request.addObject("ApplicationsInspector", applicationsInspector, "http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");
		
		request.addParam("LanguageID", String.valueOf(languageId));
		
		request.addParam("PlatformID", String.valueOf(platformId));
		
		if(resources != null)
			request.addObject("ResourcesInspector", resources, "http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");
		
		// The boolean is sent as the text "true" or "false" under this parameter name.
		request.addParam("TimeZone", String.valueOf(needBackGroundUpdate));
		
		// updateBlobsType is passed through as its decimal text, with no range check here.
		request.addParam("UpdateBlobsMode", String.valueOf(updateBlobsType));
		
		EnvelopeResponse envelopeResponse = invoke(request, method);
		
		String newToken = getNewToken(envelopeResponse.getHeaders().getParamByName("SecurityToken"));
		if(!newToken.equals(""))
			securityToken.setToken(newToken);
		
		StringResponse response = new StringResponse();
		
		Serializer serializer = new Serializer();
		serializer.fromXML(envelopeResponse.getResponse());
		response.deserialize(serializer.getPropertyList());
		
		return response.getValue();
	}
	
	/**
	 * Sends the file name as the "value" of a StringRequest and hands back the whole parsed
	 * response instead of a single field.
	 */
	public GetUpdateFileUrlResponse getUpdateFileUrl(SecurityToken securityToken, String fileName) throws SoapException, IOException {
		EnvelopeRequest request = new EnvelopeRequest(getNamespace(), "StringRequest");
		request.addHeader("SecurityToken", securityToken.getToken(), "http://soap.example/services");
		request.addParam("value", fileName);
		
		EnvelopeResponse envelopeResponse = invoke(request, "GetUpdateFileURL");
		
		String newToken = getNewToken(envelopeResponse.getHeaders().getParamByName("SecurityToken"));
		if(!newToken.equals(""))
			securityToken.setToken(newToken);
		
		GetUpdateFileUrlResponse response = new GetUpdateFileUrlResponse();
		
		Serializer serializer = new Serializer();
		serializer.fromXML(envelopeResponse.getResponse());
		response.deserialize(serializer.getPropertyList());
		
		return response;
	}
	
	/**
	 * Returns "" for a missing header or value, which callers read as "keep the current token".
	 */
	private String getNewToken(WebServiceParam param){
		return param != null && param.getValue() != null ? param.getValue() : "";
	}
}
