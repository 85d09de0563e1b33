package com.obrovio.webservice.responses;

/**
 * Body of ClientService's v1/login/config/{client}; none of its fields is read by the app.
 */
public class ClientConfigResponse {
}
