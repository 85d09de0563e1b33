/*
 * Checked exception that carries the REST server's error reply so callers can inspect it.
 */
package com.obrovio.webservice.rest;

public class RestException extends Exception{
    RestServiceError mErrorResponse;

    public RestException(RestServiceError errorResponse) {
        super();

        mErrorResponse = errorResponse;
    }

    public RestServiceError getErrorResponse(){
        return mErrorResponse;
    }
}
