/*
 * Holds one process-wide SSOInstance; SSO counts as supported only when app settings enable it and
 * an instance has been set.
 */
package com.obrovio.core.sso

import android.content.Context
import com.obrovio.core.managers.AppSettingsManager

object SSOConfiguration {
    private var ssoInstance: SSOInstance? = null

    fun setSsoInstance(instance: SSOInstance) {
        ssoInstance = instance
    }

    fun getSsoInstance(): SSOInstance? = ssoInstance

    fun isSsoSupported(context: Context): Boolean =
        AppSettingsManager.getInstance(context).settings.isSso && ssoInstance != null
}
