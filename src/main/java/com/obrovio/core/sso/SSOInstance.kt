/*
 * Contract an SSO provider implements: a token listener per activity, plus a security token
 * (possibly null) and credentials for a client string.
 */
package com.obrovio.core.sso

import android.app.Activity
import com.obrovio.core.managers.ServiceManager
import com.obrovio.data.services.token.Credentials
import com.obrovio.data.services.token.SecurityToken

abstract class SSOInstance {
    abstract fun getTokenListener(activity: Activity): ServiceManager.TokenListener
    abstract fun getToken(client: String): SecurityToken?
    abstract fun getCredentials(client: String): Credentials
}
