/*
 * Sends local data to the server through SynchroManager.syncSend, either for named entities or for
 * everything, in answer to the Cordova action "SendData". The async sendData reads its arguments
 * on the thread pool and picks an overload: a list of names, one name, or none for a full send.
 * The named path checks every name against the current schema version before any send, then skips
 * Master entities and sends the rest one by one. Exceptions are turned by getError into an error
 * code and message, which are logged and returned through the callback.
 */
package com.obrovio.core.plugins;

import android.content.Context;
import android.util.Log;

import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.EntityManager;
import com.obrovio.core.managers.SynchroManager;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.webservice.objects.SoapException;

import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PGSynchroPlugin extends BasePlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        this.callbackContext = callbackContext;
        Log.d("Plugin", action);

        try {
            if (action.equals("SendData")) {
                sendData(action, args, callbackContext);
                return true;
            }
        } catch (Exception ex) {
            error(callbackContext, action, ex);
        }

        return false;

    }

    /**
     * Codes sent through getErrorResponse; getError maps exception types onto them.
     */
    private enum SynchroError {
        MissingEntities(100),
        EntityNotFound(101),
        ConnectionError(102),
        ServerError(103);

        protected int value;

        private SynchroError(int value) {
            this.value = value;
        }
    }

    /**
     * [0] may be an array of names or a single name: [["A","B"]] gives {"A","B"}, ["A"] gives
     * {"A"}, and no arguments means a full send.
     */
    private void sendData(String action, JSONArray args, CallbackContext callbackContext) {

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    if (args.length() > 0) {
                        JSONArray jArray = args.optJSONArray(0);
                        String[] entities = jArray != null ? getStringArray(jArray) : new String[]{args.getString(0)};
                        sendData(callbackContext, entities);
                    } else
                        sendData(callbackContext);
                } catch (Exception ex) {
                    error(callbackContext, action, ex);
                }
            }
        });

    }

    /**
     * Its message is the unknown entity name, which becomes the errorMessage returned to the
     * caller.
     */
    private class EntityNotFoundException extends Exception {
        public EntityNotFoundException() {
            super();
        }

        public EntityNotFoundException(String message) {
            super(message);
        }
    }

    /**
     * An empty list is rejected with MissingEntities and nothing is sent.
     */
    private void sendData(CallbackContext callbackContext, String[] entityNames) throws JSONException {

        if (entityNames == null || entityNames.length <= 0) {
            sendErrorResponse(callbackContext, SynchroError.MissingEntities.value, "No entities set");
            return;
        }

        try {
            // All names are checked before the loop, so one unknown name stops the call before any
            // entity is sent; a later failure inside the loop leaves earlier entities already
            // sent.
            checkEntityNames(entityNames);
            for(String entityName : entityNames) {
                // A list made only of Master entities still ends in success with nothing sent.
                if(isMasterEntity(entityName))
                   continue;
                EntityVersion entity = getEntity(entityName);
                Context context = getActivity().getApplicationContext();
                SynchroManager.syncSend(context, entity);
            }

            callbackContext.success();
        } catch (Exception ex) {
            JSONObject error = getError(ex);
            // Assumes getErrorResponse returns an "errorMessage" key, since getString throws when
            // the key is absent.
            logError("SendData", error.getString("errorMessage"));
            callbackContext.error(error);
        }
    }

    private void sendData(CallbackContext callbackContext) throws JSONException {
        try {
            Context context = getActivity().getApplicationContext();
            // The overload without entity names sends everything SynchroManager handles in one
            // call.
            SynchroManager.syncSend(context);

            callbackContext.success();
        } catch (Exception ex) {
            JSONObject error = getError(ex);
            logError("SendData", error.getString("errorMessage"));
            callbackContext.error(error);
        }
    }

    private void checkEntityNames(String[] entityNames) throws EntityNotFoundException {
        if (entityNames != null && entityNames.length > 0) {
            for (String name : entityNames) {
                if (!checkIfEntityExists(name))
                    throw new EntityNotFoundException(name);
            }
        }

    }

    private boolean checkIfEntityExists(String entityName) {
        // Entity lookups are keyed by the name of the app's current schema version.
        String version = Global._App.getSchemaVersion().getName();
        return EntityManager.checkIfEntityExists(entityName, version);
    }

    private boolean isMasterEntity(String name) {
        String version = Global._App.getSchemaVersion().getName();
        return EntityManager.getEntityType(name, version) == EntityManager.EntityType.Master;
    }

    private EntityVersion getEntity(String name) {
        String version = Global._App.getSchemaVersion().getName();
        return EntityManager.getEntity(name, version);
    }

    private String[] getStringArray(JSONArray jArray) throws JSONException {
        String[] results = new String[jArray.length()];
        for (int i = 0; i < results.length; i++)
            results[i] = jArray.getString(i);
        return results;
    }

    /**
     * IOException maps to ConnectionError, SoapException to ServerError, EntityNotFoundException
     * to EntityNotFound, and anything else to GenericError. A null message is replaced by the
     * class name, e.g. "NullPointerException".
     */
    private JSONObject getError(Exception ex) throws JSONException {
        int errorCode = CommonError.GenericError.value;
        String errorMessage = ex.getMessage();

        if (ex instanceof IOException)
            errorCode = SynchroError.ConnectionError.value;
        else if (ex instanceof SoapException)
            errorCode = SynchroError.ServerError.value;
        else if (ex instanceof EntityNotFoundException)
            errorCode = SynchroError.EntityNotFound.value;

        errorMessage = errorMessage != null ? errorMessage : ex.getClass().getSimpleName();

        return getErrorResponse(errorCode, errorMessage);
    }
}
