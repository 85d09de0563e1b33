/*
 * Wraps three authorized calls on the entity datafile endpoints: uploading a file body, and
 * reading a datafile's status and result by id. Each method takes the string held by the
 * SecurityToken, sends it as the Authorization header, executes the Retrofit call synchronously on
 * the calling thread and throws whatever getException returns for any non-2xx reply. A successful
 * reply's body is returned as is, so callers must handle null.
 */
package com.obrovio.webservice.rest

import com.obrovio.data.services.token.SecurityToken
import com.obrovio.webservice.RestService
import com.obrovio.webservice.responses.EntityDataResponse
import com.obrovio.webservice.responses.UploadDataResponse
import com.obrovio.webservice.responses.UploadStatusResponse
import java.io.IOException
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

class UploadService
/**
 * Creates an instance of the service.
 * @param url Host url.
 */
(url: String?) : RestService(url) {

    @Throws(IOException::class)
    fun uploadFile(token: SecurityToken, fileName: String, file: RequestBody): UploadDataResponse? {
        val service = this.getService(IUpload::class.java) as IUpload
        // This string is sent verbatim as the header value; no scheme prefix is added here.
        val authorizationBearer = token.token
        // fileName travels in a FileName header rather than in the body, so the RequestBody
        // carries only the file content and its own media type.
        val call = service.uploadFile(authorizationBearer, fileName, file)
        val response = call.execute()
        if (!response.isSuccessful) {
            val e = getException(response)
            throw e
        }

        return response.body()
    }

    @Throws(IOException::class)
    fun getStatus(token: SecurityToken, id: String): UploadStatusResponse? {
        val service = this.getService(IUpload::class.java) as IUpload
        val authorizationBearer = token.token
        // The id becomes a path segment, which Retrofit URL-encodes before the request is sent.
        val call = service.getStatus(authorizationBearer, id)
        val response = call.execute()
        if (!response.isSuccessful) {
            val e = getException(response)
            throw e
        }

        return response.body()
    }

    @Throws(IOException::class)
    fun getResult(token: SecurityToken, id: String): EntityDataResponse? {
        val service = this.getService(IUpload::class.java) as IUpload
        val authorizationBearer = token.token
        val call = service.getResult(authorizationBearer, id)
        val response = call.execute()
        if (!response.isSuccessful) {
            val e = getException(response)
            throw e
        }

        return response.body()
    }

    interface IUpload {
        /**
         * All three endpoints share the v1/entities/datafile base; status and result insert the
         * datafile id and then append their own suffix.
         */
        @POST("v1/entities/datafile")
        fun uploadFile(@Header("Authorization") token: String, @Header("FileName") fileName: String, @Body file: RequestBody): Call<UploadDataResponse>

        @GET("v1/entities/datafile/{id}/status")
        fun getStatus(@Header("Authorization") token: String, @Path("id") id: String): Call<UploadStatusResponse>

        @GET("v1/entities/datafile/{id}/result")
        fun getResult(@Header("Authorization") token: String, @Path("id") id: String): Call<EntityDataResponse>
    }
}
