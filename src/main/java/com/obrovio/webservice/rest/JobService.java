/*
 * Submits a new mobile job by POSTing the contract to CreateJobMobile and returns the server's
 * Result number. A non-success status is turned into an exception by getException.
 */
package com.obrovio.webservice.rest;

import com.obrovio.data.services.fieldservices.NewJobMobileContract;
import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.webservice.RestService;
import com.google.gson.annotations.SerializedName;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public class JobService extends RestService {

    public JobService(String baseUrl) {
        super(baseUrl);
    }

    public long createJobMobile(SecurityToken token, NewJobMobileContract newJob) throws Exception {
        IJob service = getService(IJob.class);

        // The token string goes in the Authorization header, and the job contract becomes the JSON
        // request body.
        Response<NewJobMobileResponse> response = service.createJobMobile(token.getToken(), newJob).execute();

        if(response.isSuccessful()){
            NewJobMobileResponse newJobResponse = response.body();

            // The int Result is widened to the method's long return type.
            return newJobResponse.getResult();
        }

        throw getException(response);
    }

    public interface IJob {
        @POST("CreateJobMobile")
        Call<NewJobMobileResponse> createJobMobile(@Header("Authorization") String token, @Body NewJobMobileContract newJob) ;
    }


    /**
     * Gson fills result from the JSON key "Result" in the response body.
     */
    class NewJobMobileResponse {
        @SerializedName("Result")
        int result;

        public NewJobMobileResponse(int result){
            this.result = result;
        }

        public int getResult() {
            return result;
        }

        public void setResult(int result) {
            this.result = result;
        }
    }
}
