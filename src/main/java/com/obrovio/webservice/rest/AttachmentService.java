/*
 * Fetches attachments over REST through a Retrofit interface obtained from the base RestService.
 * Each public method sends the token's string as the Authorization header and runs the call
 * synchronously. On a successful HTTP status it returns the decoded body; otherwise it throws the
 * exception that getException builds from the response.
 */
package com.obrovio.webservice.rest;

import com.obrovio.data.services.fieldservices.Attachment;
import com.obrovio.data.services.fieldservices.AttachmentList;
import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.webservice.RestService;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;

public class AttachmentService extends RestService {

    public AttachmentService(String baseUrl) {
        super(baseUrl);
    }

    public Attachment getAttachmentByID(SecurityToken token, long id) throws Exception {
        IAttachment service = getService(IAttachment.class);

        // execute blocks the calling thread until the reply arrives and throws on a transport
        // failure, so callers must not run this on a thread that has to stay responsive.
        Response<Attachment> response = service.getAttachmentByID(token.getToken(), id).execute();

        if(response.isSuccessful()){
            return response.body();
        }

        throw getException(response);
    }

    public ArrayList<Attachment> getAttachmentByOwnerID(SecurityToken token, long id) throws Exception {
        IAttachment service = getService(IAttachment.class);

        Response<AttachmentList> response = service.getAttachmentByOwnerID(token.getToken(), id).execute();

        if(response.isSuccessful()){
            // The server's AttachmentList wrapper is unwrapped here, so callers receive the plain
            // list.
            return response.body().getAttachmentList();
        }

        throw getException(response);
    }

    public interface IAttachment {
        @GET("GetByID/{id}")
        Call<Attachment> getAttachmentByID(@Header("Authorization") String token,@Path("id") long idAttachment) ;

        @GET("GetByOwnerID/{id}")
        Call<AttachmentList> getAttachmentByOwnerID(@Header("Authorization") String token,@Path("id") long id) ;

    }
}
