/*
 * Holds an error code and message that Gson reads from the "Code" and "Message" keys, and maps the
 * code to a string key for that error.
 */
package com.obrovio.webservice.rest;

import com.google.gson.annotations.SerializedName;

public class RestServiceError {

    @SerializedName("Code")
    int code;

    @SerializedName("Message")
    String message;

    public RestServiceError(int code, String message){
        super();

        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Compares code against the token error values in turn. For example, 100102 returns
     * "TokenExpired", while 1 or any unlisted code such as 500 falls through to "GenericError".
     */
    public String getMessageKey(){
        if(code == RestServiceErrorCode.TokenError.value) {
            return ErrorKeys.TokenError;
        }
        else if(code == RestServiceErrorCode.TokenExpired.value) {
            return ErrorKeys.TokenExpired;
        }
        else if(code == RestServiceErrorCode.TokenNotIndicated.value) {
            return ErrorKeys.TokenNotIndicated;
        }
        else {
            return ErrorKeys.GenericError;
        }
    }

    public enum RestServiceErrorCode {
        GenericError(1),
        TokenError(100101),
        TokenExpired(100102),
        TokenNotIndicated(100103);

        /**
         * Numeric code that getMessageKey compares against. GenericError's value 1 is never
         * compared there, because the else branch already covers it.
         */
        public int value;

        RestServiceErrorCode(int value){
            this.value = value;
        }
    }

    public class ErrorKeys {
        public static final String GenericError = "GenericError";
        public static final String TokenError = "TokenError";
        public static final String TokenExpired = "TokenExpired";
        public static final String TokenNotIndicated = "TokenNotIndicated";
    }


}
