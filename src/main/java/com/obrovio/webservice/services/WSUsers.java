/*
 * Client for user-account operations: changing the password, reading the signed-in user, and
 * listing the users of the client or of a group. Each method sends the caller's SecurityToken as a
 * header, invokes the named operation through WebService, and parses the reply body with
 * Serializer into a typed response. Only changePassword reads a replacement token from the reply
 * header and stores it in the caller's SecurityToken; the read methods leave the token as it was.
 */
package com.obrovio.webservice.services;

import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.data.services.users.User;
import com.obrovio.data.services.users.UserContract;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.WebService;
import com.obrovio.webservice.objects.EnvelopeRequest;
import com.obrovio.webservice.objects.EnvelopeResponse;
import com.obrovio.webservice.objects.SoapException;
import com.obrovio.webservice.objects.WebServiceParam;
import com.obrovio.webservice.responses.EmptyResponse;
import com.obrovio.webservice.responses.UserListResponse;
import com.obrovio.webservice.responses.UserResponse;

import java.io.IOException;
import java.util.ArrayList;

public class WSUsers extends WebService {

	public WSUsers(String endpoint, String namespace, String contextPath) {
		super(endpoint, namespace, contextPath);
	}

	/**
	 * Returns true whenever invoke and deserialization finish without throwing; the parsed
	 * EmptyResponse is never read, so this method reports a failure to its caller only as an
	 * exception.
	 */
	public boolean changePassword(SecurityToken securityToken, String newPassword) throws SoapException, IOException{
		EnvelopeRequest request = new EnvelopeRequest(getNamespace(), "UserPasswordRequest");
		request.addHeader("SecurityToken", securityToken.getToken(), "http://soap.example/services");
		request.addParam("newPassword", newPassword);
		
		EnvelopeResponse envelopeResponse = invoke(request, "ChangePassword");
		
		EmptyResponse response = new EmptyResponse();
		
		String newToken = getNewToken(envelopeResponse.getHeaders().getParamByName("SecurityToken"));
		if(!newToken.equals(""))
			securityToken.setToken(newToken);
		
		Serializer serializer = new Serializer();
		serializer.fromXML(envelopeResponse.getResponse());
		response.deserialize(serializer.getPropertyList());
		
		return true;
	}
	
	/**
	 * Sends an EmptyRequest carrying only the token header, and returns the User taken from the
	 * parsed reply.
	 */
	public User getUser(SecurityToken securityToken) throws SoapException, IOException{
		EnvelopeRequest request = new EnvelopeRequest(getNamespace(), "EmptyRequest");
		request.addHeader("SecurityToken", securityToken.getToken(), "http://soap.example/services");
		
		EnvelopeResponse envelopeResponse = invoke(request, "GetUser");
		
		UserResponse response = new UserResponse();
		
		Serializer serializer = new Serializer();
		serializer.fromXML(envelopeResponse.getResponse());
		response.deserialize(serializer.getPropertyList());
		
		return response.getUser();
	}
	
	public ArrayList<UserContract> getClientUsers(SecurityToken securityToken) throws SoapException, IOException{
		EnvelopeRequest request = new EnvelopeRequest(getNamespace(), "EmptyRequest");
		request.addHeader("SecurityToken", securityToken.getToken(), "http://soap.example/services");
		
		EnvelopeResponse envelopeResponse = invoke(request, "GetClientUsers");
		
		UserListResponse response = new UserListResponse();
		
		Serializer serializer = new Serializer();
		// This is the only fromXML call in this file given a second argument, false; the other
		// list call, getGroupUsers, uses the one-argument form.
		serializer.fromXML(envelopeResponse.getResponse(), false);
		response.deserialize(serializer.getPropertyList());
		
		return response.getUsers();
	}
	
	/**
	 * groupCode goes out as the "value" of a StringMessage, and the list is read from a
	 * UserListResponse, as in getClientUsers.
	 */
	public ArrayList<UserContract> getGroupUsers(SecurityToken securityToken, String groupCode) throws SoapException, IOException{
		EnvelopeRequest request = new EnvelopeRequest(getNamespace(), "StringMessage");
		request.addHeader("SecurityToken", securityToken.getToken(), "http://soap.example/services");
		request.addParam("value", groupCode);
		
		EnvelopeResponse envelopeResponse = invoke(request, "GetGroupUsers");
		
		UserListResponse response = new UserListResponse();
		
		Serializer serializer = new Serializer();
		serializer.fromXML(envelopeResponse.getResponse());
		response.deserialize(serializer.getPropertyList());
		
		return response.getUsers();
	}
	
	/**
	 * "" stands for no usable token in the header, so changePassword keeps the old one.
	 */
	private String getNewToken(WebServiceParam param){
		return param != null && param.getValue() != null ? param.getValue() : "";
	}
}
