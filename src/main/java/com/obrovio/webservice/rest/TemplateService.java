/*
 * Loads template data for the mobile client from a REST API through Retrofit. Each public method
 * gets the ITemplate proxy from RestService, puts the security token in the Authorization header
 * and runs the call synchronously. It then either returns the body or throws what getException
 * builds from the failed response. The paged listings send a page number and customer id as a JSON
 * body, while the task list for a template is a GET with the id in the path. Two methods also copy
 * the template id onto the returned objects, so each one carries the template it came from.
 */
package com.obrovio.webservice.rest;

import com.obrovio.data.services.fieldservices.TaskMobileContract;
import com.obrovio.data.services.fieldservices.TemplateGroupElementContract;
import com.obrovio.data.services.fieldservices.TemplateMobileContract;
import com.obrovio.data.services.fieldservices.TemplateTaskMobileContract;
import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.webservice.RestService;
import com.obrovio.webservice.rest.request.GetGroupElementByTemplateIdRequest;
import com.obrovio.webservice.rest.request.GetTemplateAllMobileRequest;
import com.obrovio.webservice.rest.request.GetTemplateTaskAllMobileRequest;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public class TemplateService extends RestService {

    public TemplateService(String baseUrl) {
        super(baseUrl);
    }

    public ArrayList<TemplateMobileContract> getTemplateAllMobile(SecurityToken token, int _page, long idCustomer) throws Exception {
        ITemplate service = getService(ITemplate.class);
        // The page and customer id travel in the POST body rather than the URL.
        GetTemplateAllMobileRequest requestParams = new GetTemplateAllMobileRequest(_page, idCustomer);
        Response<ArrayList<TemplateMobileContract>> response = service.getTemplateAllMobile(token.getToken(), requestParams).execute();

        if(response.isSuccessful()){
            return response.body();
        }

        throw getException(response);
    }

    public ArrayList<TaskMobileContract> getTemplateListTaskByIdTemplate(SecurityToken token, long idTemplate) throws Exception {
        ITemplate service = getService(ITemplate.class);

        Response<TemplateTaskMobileContract> response = service.getTemplateListTaskByIdTemplate(token.getToken(), idTemplate).execute();

        if(response.isSuccessful()){
            TemplateTaskMobileContract templateTaskMobileContract = response.body();
            // Stays null when the body or its task list is null, so callers must handle a null
            // result as well as an empty list.
            ArrayList<TaskMobileContract> taskMobileContracts = null;

            if(templateTaskMobileContract != null) {
                long id = templateTaskMobileContract.getId();
                taskMobileContracts = templateTaskMobileContract.getTasks();

                // Every task receives the wrapper's id; for template 42 with three tasks, each of
                // the three gets setIdTemplate(42).
                if(taskMobileContracts != null && taskMobileContracts.size() > 0){
                    for(TaskMobileContract taskMobileContract : taskMobileContracts){
                        taskMobileContract.setIdTemplate(id);
                    }
                }
            }

            return taskMobileContracts;
        }

        throw getException(response);
    }

    public TemplateGroupElementContract getGroupElementTemplate(SecurityToken token, long idTemplate, long idGroupElement) throws Exception {
        ITemplate service = getService(ITemplate.class);
        // The request constructor takes the group element id first and the template id second, the
        // reverse of this method's parameter order.
        GetGroupElementByTemplateIdRequest requestParams = new GetGroupElementByTemplateIdRequest(idGroupElement, idTemplate);

        Response<TemplateGroupElementContract> response = service.getGoupElementTemplate(token.getToken(), requestParams).execute();

        if(response.isSuccessful()){
            TemplateGroupElementContract templateGroupElementContract = response.body();
            // The id passed in, not one from the reply, is stored on the result, so it records
            // which template it was requested for.
            templateGroupElementContract.setIdTemplate(idTemplate);
            return templateGroupElementContract;
        }

        throw getException(response);
    }

    public ArrayList<TaskMobileContract> getTemplateTaskAllMobile(SecurityToken token, int _page, long idCustomer) throws Exception {
        ITemplate service = getService(ITemplate.class);
        GetTemplateTaskAllMobileRequest requestParams = new GetTemplateTaskAllMobileRequest(_page, idCustomer);

        // Same paging pattern as getTemplateAllMobile, but it returns tasks instead of templates.
        Response<ArrayList<TaskMobileContract>> response = service.getTemplateTaskAllMobile(token.getToken(), requestParams).execute();

        if(response.isSuccessful()){
            return response.body();
        }

        throw getException(response);
    }

    public interface ITemplate {
        @POST("GetTemplateAllMobile")
        Call<ArrayList<TemplateMobileContract>> getTemplateAllMobile(@Header("Authorization") String token, @Body GetTemplateAllMobileRequest request);

        @POST("GetGroupElementbyID_GroupElementTemplate")
        Call<TemplateGroupElementContract> getGoupElementTemplate(@Header("Authorization") String token, @Body GetGroupElementByTemplateIdRequest request);

        /**
         * The id is placed in the URL path, so this is the only call here that is a GET with no
         * body.
         */
        @GET("GetTemplateListTaskbyID_Template/{id}")
        Call<TemplateTaskMobileContract> getTemplateListTaskByIdTemplate(@Header("Authorization") String token, @Path("id") long idTemplate);

        @POST("GetTemplateTaskAllMobile")
        Call<ArrayList<TaskMobileContract>> getTemplateTaskAllMobile(@Header("Authorization") String token, @Body GetTemplateTaskAllMobileRequest request);
    }
}
