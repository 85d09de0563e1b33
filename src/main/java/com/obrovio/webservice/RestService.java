/*
 * Builds Retrofit service proxies for a base URL that always ends with a slash. It also turns a
 * failed response into a RestException when the error body parses as a RestServiceError. Otherwise
 * it throws an IOException with the HTTP status message. Each getService call builds a new
 * Retrofit and OkHttpClient.
 */
package com.obrovio.webservice;

import android.text.TextUtils;

import com.obrovio.webservice.rest.RestException;
import com.obrovio.webservice.rest.RestServiceError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestService {

    String mUrl;

    public RestService(final String pUrl) {
        mUrl = pUrl;
        if (!mUrl.endsWith("/")) {
            mUrl = mUrl.concat("/");
        }
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(final String mUrl) {
        this.mUrl = mUrl;
        if (!this.mUrl.endsWith("/")) {
            this.mUrl = this.mUrl.concat("/");
        }
    }

    /**
     * Setting up the Rest Client
     *
     * @return the service implementation created by Retrofit
     */
    protected <T> T getService(final Class<T> pClass) {
        return new Retrofit.Builder()
                .baseUrl(mUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(getClient())
                .build()
                .create(pClass);
    }

    /**
     * It either returns a RestException for the caller to throw or throws an IOException, and it
     * never returns null. Calling string() consumes the error body.
     */
    protected RestException getException(final Response pResponse) throws IOException {
        ResponseBody body = pResponse.errorBody();

        if (body != null) {
            final String json = body.string();
            if (!TextUtils.isEmpty(json)) {
                try {
                    final RestServiceError error = new Gson().fromJson(json, RestServiceError.class);
                    return new RestException(error);

                } catch (final JsonSyntaxException jse) {
                    //Body is not a service error; fall through to the IOException
                }
            }
        }

        // Reached when the error body is null, empty or not valid JSON for RestServiceError.
        throw new IOException(pResponse.message());
    }

    private OkHttpClient getClient() {
        return new OkHttpClient.Builder()
                .readTimeout(120, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .build();
    }
}
