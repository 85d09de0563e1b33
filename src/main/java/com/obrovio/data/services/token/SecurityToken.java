/*
 * Holds a single token string, set through the constructor or setter and read back unchanged.
 */
package com.obrovio.data.services.token;

public class SecurityToken {

	String mToken;

	public SecurityToken() {

	}

	public SecurityToken(String token) {
		mToken = token;
	}

	public String getToken() {
		return mToken;
	}

	public void setToken(String token) {
		this.mToken = token;
	}

}
