/*
 * Synchronously queries two login endpoints: one lists the client records that match a code, the
 * other fetches one client's configuration. Each method builds the IClient proxy through the
 * inherited getService, runs the call on the calling thread, and throws whatever getException
 * returns for any non-2xx reply.
 */
package com.obrovio.webservice.rest

import com.obrovio.webservice.RestService
import com.obrovio.webservice.responses.ClientConfigResponse
import com.obrovio.webservice.responses.ClientDataResponse
import java.io.IOException
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

class ClientService(url: String) : RestService(url) {

    @Throws(IOException::class)
    fun getClientsByCode(code: String): Array<ClientDataResponse>? {
        val service = this.getService(IClient::class.java) as IClient
        val call = service.getClientsByCode(code)
        // execute blocks until the reply arrives and itself throws IOException on network or
        // conversion failure, before the status check is reached.
        val response = call.execute()
        if (!response.isSuccessful()) {
            val e = getException(response)
            throw e
        }
        // May be null even when the call succeeds, for example on a 204 reply with no body.
        return response.body()
    }

    @Throws(IOException::class)
    fun getConfigByClient(client: String): ClientConfigResponse? {
        val service = this.getService(IClient::class.java) as IClient
        val call = service.getConfigByClient(client)
        val response = call.execute()
        if (!response.isSuccessful()) {
            val e = getException(response)
            throw e
        }
        return response.body()
    }

    interface IClient {
        /**
         * Retrofit URL-encodes the path value, so a code containing a slash stays a single
         * segment.
         */
        @GET("v1/login/code/{code}")
        fun getClientsByCode(@Path("code") code: String): Call<Array<ClientDataResponse>>

        @GET("v1/login/config/{client}")
        fun getConfigByClient(@Path("client") nick: String): Call<ClientConfigResponse>
    }
}
