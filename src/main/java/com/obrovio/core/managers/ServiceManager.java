/*
 * Wraps the app's remote calls in static methods that share one session: the service list and the
 * security token kept in Global. Most wrappers first run checkServices, which refreshes a
 * single-entry service list from the server and logs in again. They then call the web service
 * manager with Global._Token. When that call fails with a token error, renewToken either logs in
 * again with the saved credentials or hands control to a registered TokenListener, and the call is
 * repeated once. The login methods return a filled SecurityToken or null, and getServices also
 * records the server's platform version.
 */
package com.obrovio.core.managers;

import android.os.Build;

import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.fcm.FcmRegistrationIntentService;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.SoapExceptionHelper;
import com.obrovio.core.push.PushManager;
import com.obrovio.data.services.applications.AMPlusVersion;
import com.obrovio.data.services.applications.AppLayout;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.data.services.applications.Language;
import com.obrovio.data.services.applications.Platform;
import com.obrovio.data.services.entities.EntityData;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.FilterGroup;
import com.obrovio.data.services.entities.GroupedFilter;
import com.obrovio.data.services.fieldservices.Attachment;
import com.obrovio.data.services.fieldservices.NewJobMobileContract;
import com.obrovio.data.services.fieldservices.TaskMobileContract;
import com.obrovio.data.services.fieldservices.TemplateGroupElementContract;
import com.obrovio.data.services.fieldservices.TemplateMobileContract;
import com.obrovio.data.services.inspector.EntitiesInspectorList;
import com.obrovio.data.services.inspector.ResourcesInspectorList;
import com.obrovio.data.services.inspector.ResourcesLayoutConfig;
import com.obrovio.data.services.inspector.v2.ApplicationsInspector;
import com.obrovio.data.services.inspector.v2.EntityUpdateInspector;
import com.obrovio.data.services.inspector.v2.ResourcesInspectorGroup;
import com.obrovio.data.services.messages.Message;
import com.obrovio.data.services.messages.MessageCategory;
import com.obrovio.data.services.resources.LanguageResourcesGroup;
import com.obrovio.data.services.resources.Resource;
import com.obrovio.data.services.resources.ResourcesGroup;
import com.obrovio.data.services.sgf.AlarmLogList;
import com.obrovio.data.services.sgf.DevConfig;
import com.obrovio.data.services.sgf.DeviceSGF;
import com.obrovio.data.services.sgf.PositionInfo;
import com.obrovio.data.services.sgf.PositionInfoList;
import com.obrovio.data.services.sgf.Vehicle;
import com.obrovio.data.services.sgf.VehicleAlarm;
import com.obrovio.data.services.sgf.VehicleState;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.data.services.users.User;
import com.obrovio.data.services.users.UserContract;
import com.obrovio.webservice.objects.SoapException;
import com.obrovio.webservice.responses.ClientConfigResponse;
import com.obrovio.webservice.responses.ClientDataResponse;
import com.obrovio.webservice.responses.CompatibilityResponse;
import com.obrovio.webservice.responses.EntityDataResponse;
import com.obrovio.webservice.responses.GetEntityResponse;
import com.obrovio.webservice.responses.GetJsonDataEntityResponse;
import com.obrovio.webservice.responses.GetServicesResponse;
import com.obrovio.webservice.responses.GetUpdateAppVersionListResponse;
import com.obrovio.webservice.responses.GetUpdateFileUrlResponse;
import com.obrovio.webservice.responses.ServiceInfo;
import com.obrovio.webservice.responses.UploadDataResponse;
import com.obrovio.webservice.responses.UploadStatusResponse;
import com.obrovio.webservice.rest.RestException;
import com.obrovio.webservice.rest.RestServiceError;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Holds no instance state. Its only field of its own is the static listener, and everything else
 * it reads and writes lives in Global, so every caller on every thread shares the same token,
 * credentials and service list.
 */
public class ServiceManager {
    // region Variables privadas estáticas
    private static TokenListener mTokenListener;
    // endregion Variables privadas estáticas

    // region Métodos públicos estáticos
    public static void setTokenListener(TokenListener tokenListener) {
        // Once a listener is set, renewToken no longer logs in by itself: it notifies the listener
        // and fails with TokenException. Passing null brings back automatic re-login with
        // Global._Credentials.
        mTokenListener = tokenListener;
    }

    // region Login
    public static SecurityToken doLogin(Credentials credentials) throws SoapException, IOException {
        // With no services known there is no endpoint to log into, so null is returned before any
        // network call is made.
        if (Global._Services == null || Global._Services.size() <= 0)
            return null;

        // Si solo hay un servicio, se obtienen los servicios desde la web antes de hacer Login
        if (Global._Services.size() == 1)
            Global.changeServices(getServices());

        // Si hay más de un servicios, se hace Login
        if (Global._Services.size() > 1) {
            // The web service manager receives this empty token and, when its login call returns
            // true, the same object is handed back to the caller.
            SecurityToken token = new SecurityToken("");
            if (Global.getWebServiceManager().doLogin(token, credentials, Global._DeviceId))
                return token;
        }

        // Null covers a refused login and also a list that still has one entry after the refresh,
        // for example when the server itself returns only one service.
        return null;
    }

    /**
     * Reads the current push token from PushManager and delegates. If that token is empty, a
     * successful login also triggers FCM registration.
     */
    public static SecurityToken doLoginNew(Credentials credentials) throws SoapException, IOException {
        String pushToken = PushManager.getToken(Global._Context);
        return doLoginNew(pushToken, credentials);
    }

    /**
     * Applies the same service-list checks as doLogin, but uses the fuller login call, which also
     * sends device and app details along with the push token and language.
     */
    public static SecurityToken doLoginNew(String pushToken, Credentials credentials) throws SoapException, IOException {
        if (Global._Services == null || Global._Services.size() <= 0)
            return null;

        // Si solo hay un servicio, se obtienen los servicios desde la web antes de hacer Login
        if (Global._Services.size() == 1)
            Global.changeServices(getServices());

        // Si hay más de un servicios, se hace Login
        if (Global._Services.size() > 1) {
            SecurityToken token = new SecurityToken("");
            // The arguments go in this order: the token to fill, app code, device id, device
            // model, 2 as text, the OS release joined to the app version name by a slash (for
            // example 13 and 4.1 give 13/4.1), push token, credentials, language id, and 2 as an
            // int.
            if (Global.getWebServiceManager().login(
                    token,
                    Global.APP_CODE,
                    Global._DeviceId,
                    Build.MODEL,
                    String.valueOf(2),
                    Build.VERSION.RELEASE + "/" + Global.getApplicationVersionName(Global._Context),
                    pushToken,
                    credentials,
                    LanguageManager.getId(),
                    2)) {
                // Si el Login es exitoso y no hay pushToken, se registra el dispositivo en FCM
                if (pushToken.equals("") && Global.isGoogleApiAvailable(Global._Context))
                    FcmRegistrationIntentService.register(Global._Context);

                // FCM registration runs before the token is returned, so it happens on the
                // caller's thread as part of the login.
                return token;
            }
        }

        // Reached when no login was attempted because fewer than two services are known, or when
        // the manager reported failure.
        return null;
    }

    /**
     * Called by both login paths and by checkServices, so every refresh of the service list also
     * overwrites the stored platform version.
     */
    public static ArrayList<ServiceInfo> getServices() throws SoapException, IOException {
        GetServicesResponse getServiceResponse = Global.getWebServiceManager().getServices();

        // Se inicializa platform version con la obtenida desde la web
        Global.BACKOFFICE_VERSION = getServiceResponse.getPlatformVersion();
        // The in-memory copy in Global is set first. Storing the same value under the preference
        // key backofficeVersion keeps it available in preferences as well.
        PreferencesManager.putStringPreference(Global._Context, "backofficeVersion", Global.BACKOFFICE_VERSION);

        return getServiceResponse.getServices();
    }
    // endregion Login

    // region Versionamiento
    public static ArrayList<ApplicationVersion> getUserApplications() throws TokenException, IOException, SoapException {
        // With exactly one known service, this refreshes the list and replaces Global._Token with
        // a new login, so the call below may already use a fresh token.
        checkServices();
        // The manager is fetched once and reused for the retry, even if renewToken changes the
        // global state in between.
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            // Global._Token is read at the moment of the call, so the retry below picks up
            // whatever renewToken stored.
            return webService.getUserApplications(Global._Token);
        }
        catch(SoapException se) {
            // Only token errors are retried, and any other SOAP fault reaches the caller
            // unchanged. For a SoapException, a token error means its message contains the
            // lowercase word token.
            if (!isTokenException(se))
                throw se;

            // Either stores a new token or throws TokenException. When a TokenListener is
            // registered it always throws, so the second call is reached only through re-login
            // with the saved credentials.
            renewToken();

            // There is only one retry: a second token error here is not caught by this method and
            // propagates to the caller.
            return webService.getUserApplications(Global._Token);
        }
        catch(IOException ie) {
            // Network failures pass straight through, with no renewal and no retry.
            throw ie;
        }
    }

    /**
     * Follows the same check, call, renew and retry sequence as getUserApplications. The layout,
     * platform, version and language arguments go unchanged to both attempts.
     */
    public static ArrayList<ApplicationVersion> getUserApplicationsByLayout(int layoutId, int platformId, AMPlusVersion amPlusVersion, Language language, Platform platform) throws SoapException, IOException, TokenException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getUserApplicationsByLayout(Global._Token, layoutId, platformId, amPlusVersion, language, platform);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            // After renewal, the same six values are sent again, paired with whatever token now
            // sits in Global._Token.
            renewToken();

            return webService.getUserApplicationsByLayout(Global._Token, layoutId, platformId, amPlusVersion, language, platform);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Adds a date string to the layout query. The string is passed as given, and its format is not
     * checked before the request.
     */
    public static GetUpdateAppVersionListResponse getUserApplicationsByLayoutFromDate(int layoutId, int platformId, AMPlusVersion amPlusVersion, Language language, Platform platform, String dateTimeString) throws SoapException, IOException, TokenException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getUserApplicationsByLayoutFromDate(Global._Token, layoutId, platformId, amPlusVersion, language, platform, dateTimeString);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            // The retry reuses the same dateTimeString, so both attempts ask for changes from the
            // same point.
            return webService.getUserApplicationsByLayoutFromDate(Global._Token, layoutId, platformId, amPlusVersion, language, platform, dateTimeString);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Queries by platform id and a date string only, without layout or language. It returns the
     * manager's response object as is.
     */
    public static GetUpdateAppVersionListResponse getUserApplicationsFromDateByPlatform(String dateTimeString, int platformId) throws SoapException, IOException, TokenException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getUserApplicationsFromDateByPlatform(Global._Token, dateTimeString, platformId);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.getUserApplicationsFromDateByPlatform(Global._Token, dateTimeString, platformId);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Passes the caller's ApplicationVersion object alongside the layout and platform data, and
     * returns the ApplicationVersion produced by whichever attempt succeeds.
     */
    public static ApplicationVersion getFullApplicationLatestVersion(int layoutId, int platformId, AMPlusVersion amPlusVersion, ApplicationVersion applicationVersion, Language language, Platform platform) throws TokenException, IOException, SoapException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getFullApplicationLatestVersion(Global._Token, layoutId, platformId, amPlusVersion, applicationVersion, language, platform);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.getFullApplicationLatestVersion(Global._Token, layoutId, platformId, amPlusVersion, applicationVersion, language, platform);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Looks up the latest version by application id and platform id alone. The same two numbers
     * are sent on the retry.
     */
    public static ApplicationVersion getFullLastApplicationVersion(long appId, int platformId) throws TokenException, IOException, SoapException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getFullLastApplicationVersion(Global._Token, appId, platformId);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.getFullLastApplicationVersion(Global._Token, appId, platformId);
        }
        catch(IOException ie) {
            throw ie;
        }
    }
    // endregion Versionamiento

    // region GET
    public static boolean getDataEntity(EntityVersion entityVersion, FilterGroup filterGroup, int page, int recordsPerPages) throws TokenException, IOException, SoapException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getDataEntity(Global._Token, entityVersion, filterGroup, page, recordsPerPages);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            // A TokenException from renewal replaces the original SOAP fault, so callers see why
            // the session could not be restored rather than the token error itself.
            renewToken();

            return webService.getDataEntity(Global._Token, entityVersion, filterGroup, page, recordsPerPages);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Same paging arguments as getDataEntity, but filtering uses a GroupedFilter instead of a
     * FilterGroup. The filter object goes to both attempts by reference.
     */
    public static boolean getDataEntityWithGroupedFilter(EntityVersion entityVersion, GroupedFilter groupedFilter, int page, int recordsPerPages) throws TokenException, SoapException, IOException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getDataEntityWithGroupedFilter(Global._Token, entityVersion, groupedFilter, page, recordsPerPages);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.getDataEntityWithGroupedFilter(Global._Token, entityVersion, groupedFilter, page, recordsPerPages);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * The blob variant of getDataEntity. Its arguments and its boolean result follow the same
     * rules as that method.
     */
    public static boolean getDataBlobEntity(EntityVersion entityVersion, FilterGroup filterGroup, int page, int recordsPerPages) throws TokenException, IOException, SoapException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getDataBlobEntity(Global._Token, entityVersion, filterGroup, page, recordsPerPages);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.getDataBlobEntity(Global._Token, entityVersion, filterGroup, page, recordsPerPages);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Combines the blob query with a GroupedFilter. A token error on the first attempt causes
     * exactly one renewed attempt with identical arguments.
     */
    public static boolean getDataBlobEntityWithGroupedFilter(EntityVersion entityVersion, GroupedFilter groupedFilter, int page, int recordsPerPages) throws TokenException, IOException, SoapException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getDataBlobEntityWithGroupedFilter(Global._Token, entityVersion, groupedFilter, page, recordsPerPages);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.getDataBlobEntityWithGroupedFilter(Global._Token, entityVersion, groupedFilter, page, recordsPerPages);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Adds the language as both a numeric id and a code string. Both are sent unchanged on each
     * attempt, and this method does not check that they agree.
     */
    public static boolean getDataEntityLang(EntityVersion entityVersion, FilterGroup filterGroup, int page, int recordsPerPages, long languageId, String languageCode) throws SoapException, IOException, TokenException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getDataEntityLang(Global._Token, entityVersion, filterGroup, page, recordsPerPages, languageId, languageCode);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.getDataEntityLang(Global._Token, entityVersion, filterGroup, page, recordsPerPages, languageId, languageCode);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * The same pageSumFields array reference goes to both attempts. Nothing here copies or
     * validates it, so a null array is passed through to the manager.
     */
    public static boolean getDataEntityLangWithGroupedFilter(EntityVersion entityVersion, GroupedFilter groupedFilter, int page, int recordsPerPages, long languageId, String languageCode, boolean[] pageSumFields) throws SoapException, IOException, TokenException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getDataEntityLangWithGroupedFilter(Global._Token, entityVersion, groupedFilter, page, recordsPerPages, languageId, languageCode, pageSumFields);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.getDataEntityLangWithGroupedFilter(Global._Token, entityVersion, groupedFilter, page, recordsPerPages, languageId, languageCode, pageSumFields);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Takes the same arguments as getDataEntityLangWithGroupedFilter but goes through the
     * manager's getEntityData call. The token and retry handling are the same.
     */
    public static boolean getEntityData(EntityVersion entityVersion, GroupedFilter groupedFilter, int page, int recordsPerPages, long languageId, String languageCode, boolean[] pageSumFields) throws SoapException, IOException, TokenException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getEntityData(Global._Token, entityVersion, groupedFilter, page, recordsPerPages, languageId, languageCode, pageSumFields);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.getEntityData(Global._Token, entityVersion, groupedFilter, page, recordsPerPages, languageId, languageCode, pageSumFields);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Fetches a single blob field identified by a key value and a field id, and returns the
     * manager's string, which may be whatever the server sent for that field.
     */
    public static String getDataBlobField(EntityVersion entityVersion, String keyValue, String idField) throws SoapException, IOException, TokenException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getDataBlobField(Global._Token, entityVersion, keyValue, idField);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.getDataBlobField(Global._Token, entityVersion, keyValue, idField);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * A second blob-field lookup with the same three arguments but a different manager call. The
     * retry repeats the lookup with the renewed token.
     */
    public static String getEntityDataBlobField(EntityVersion entityVersion, String keyValue, String idField) throws SoapException, IOException, TokenException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getEntityDataBlobField(Global._Token, entityVersion, keyValue, idField);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.getEntityDataBlobField(Global._Token, entityVersion, keyValue, idField);
        }
        catch(IOException ie) {
            throw ie;
        }
    }
    // endregion GET

    // region SET
    public static EntityData setDataEntity(EntityVersion entityVersion) throws TokenException, IOException, SoapException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.setDataEntity(Global._Token, entityVersion);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.setDataEntity(Global._Token, entityVersion);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Same write as setDataEntity with a language id added. The EntityData returned comes from the
     * attempt that completed.
     */
    public static EntityData setDataEntityLang(EntityVersion entityVersion, long languageId) throws TokenException, IOException, SoapException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.setDataEntityLang(Global._Token, entityVersion, languageId);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.setDataEntityLang(Global._Token, entityVersion, languageId);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Adds a user code to the language-aware write. All three values are sent unchanged on the
     * retry.
     */
    public static EntityData setDataEntityLangOp(EntityVersion entityVersion, long languageId, String userCode) throws TokenException, IOException, SoapException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.setDataEntityLangOp(Global._Token, entityVersion, languageId, userCode);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.setDataEntityLangOp(Global._Token, entityVersion, languageId, userCode);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Takes the same arguments as setDataEntityLangOp but goes through the manager's
     * saveEntityData call. The same single-retry rule applies to this write.
     */
    public static EntityData saveEntityData(EntityVersion entityVersion, long languageId, String userCode) throws TokenException, IOException, SoapException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.saveEntityData(Global._Token, entityVersion, languageId, userCode);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.saveEntityData(Global._Token, entityVersion, languageId, userCode);
        }
        catch(IOException ie) {
            throw ie;
        }
    }
    // endregion SET

    // region REST
    public static GetEntityResponse getEntity(String entityCode) throws TokenException, IOException, SoapException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getEntity(Global._Token, entityCode);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.getEntity(Global._Token, entityCode);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Every query part is a string handed through untouched, including pageSize. Only page is an
     * int, and none of the values are validated before the request.
     */
    public static GetJsonDataEntityResponse getDataEntityQuery(String entity, String filter, String sort, String fields, String groupBy, String having, String pageSize, String query, int page) throws SoapException, IOException, TokenException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getDataEntityQuery(Global._Token, entity, filter, sort, fields, groupBy, having, pageSize, query, page);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            // The retry rebuilds the request from the same nine values, so the query is repeated
            // exactly, only with the new token.
            return webService.getDataEntityQuery(Global._Token, entity, filter, sort, fields, groupBy, having, pageSize, query, page);
        }
        catch(IOException ie) {
            throw ie;
        }
    }
    // endregion REST

    // region Users
    public static User getUser() throws TokenException, IOException, SoapException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getUser(Global._Token);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.getUser(Global._Token);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Lists the client's users. An empty or null list is returned as the manager gives it.
     */
    public static ArrayList<UserContract> getClientUsers() throws TokenException, IOException, SoapException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getClientUsers(Global._Token);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.getClientUsers(Global._Token);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Restricts the user list to one group code. The same code is sent on the retry.
     */
    public static ArrayList<UserContract> getGroupUsers(String groupCode) throws TokenException, IOException, SoapException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getGroupUsers(Global._Token, groupCode);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.getGroupUsers(Global._Token, groupCode);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * The new password is sent again on the retry. A token failure is the only case that leads to
     * a second send.
     */
    public static boolean changePassword(String password) throws TokenException, IOException, SoapException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.changePassword(Global._Token, password);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.changePassword(Global._Token, password);
        }
        catch(IOException ie) {
            throw ie;
        }
    }
    // endregion Users

    // region Push
    public static boolean registerPushDevice(String pushToken, int platformId) throws IOException, SoapException, TokenException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.registerPushDevice(Global._Token, pushToken, platformId);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.registerPushDevice(Global._Token, pushToken, platformId);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * The extended registration adds a device code and a version code, passed through unchanged on
     * both attempts.
     */
    public static boolean registerPushDeviceEx(String gcmCode, String deviceCode, int versionCode, int platformId) throws IOException, SoapException, TokenException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.registerPushDeviceEx(Global._Token, gcmCode, deviceCode, versionCode, platformId);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.registerPushDeviceEx(Global._Token, gcmCode, deviceCode, versionCode, platformId);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Registers the device with user id and password alongside the push token and language string.
     * All eight values plus the current token are repeated after renewal.
     */
    public static boolean registerDevice(String appCode, String deviceCode, String deviceName, long userId, String userPass, int platformId, String pushToken, String language) throws IOException, SoapException, TokenException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.registerDevice(Global._Token, appCode, deviceCode, deviceName, userId, userPass, platformId, pushToken, language);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.registerDevice(Global._Token, appCode, deviceCode, deviceName, userId, userPass, platformId, pushToken, language);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Returns nothing. Success is signalled only by the absence of an exception.
     */
    public static void disenrollDevice() throws SoapException, IOException, TokenException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            webService.disenrollDevice(Global._Token);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            webService.disenrollDevice(Global._Token);
        }
        catch(IOException ie) {
            throw ie;
        }
    }
    // endregion Push

    // region Messages
    public static void sendMessage(Message message) throws TokenException, IOException, SoapException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            webService.sendMessage(Global._Token, message);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            webService.sendMessage(Global._Token, message);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Lists messages received by the current user. The token alone decides whose messages come
     * back.
     */
    public static ArrayList<Message> getReceiveUserMessages() throws TokenException, IOException, SoapException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getReceiveUserMessages(Global._Token);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.getReceiveUserMessages(Global._Token);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * The sent-messages counterpart of getReceiveUserMessages, with identical renew-and-retry
     * handling.
     */
    public static ArrayList<Message> getSendUserMessages() throws TokenException, IOException, SoapException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getSendUserMessages(Global._Token);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.getSendUserMessages(Global._Token);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Looks up a message by its string id and returns the manager's Message from the last attempt
     * made.
     */
    public static Message getMessageById(String messageId) throws TokenException, IOException, SoapException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getMessageById(Global._Token, messageId);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.getMessageById(Global._Token, messageId);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * The isMessageSubject flag travels with the id on both attempts. This method does not
     * interpret it.
     */
    public static void deleteMessage(String messageId, boolean isMessageSubject) throws TokenException, IOException, SoapException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            webService.deleteMessage(Global._Token, messageId, isMessageSubject);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            webService.deleteMessage(Global._Token, messageId, isMessageSubject);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Takes a message id and returns a list of messages. The id is forwarded as given on both
     * attempts.
     */
    public static ArrayList<Message> getLastUserMessages(String messageId) throws TokenException, IOException, SoapException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getLastUserMessages(Global._Token, messageId);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.getLastUserMessages(Global._Token, messageId);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Categories are requested for an explicit numeric user id, not taken from the token.
     */
    public static ArrayList<MessageCategory> getClientMessageCategories(long userId) throws TokenException, IOException, SoapException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getClientMessageCategories(Global._Token, userId);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.getClientMessageCategories(Global._Token, userId);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Pages through received messages using skip and count, with ascending choosing the sort
     * direction. For example, skip 20 with count 10 asks for the third page of ten.
     */
    public static ArrayList<Message> getReceivedUserMessagesFromDate(String userId, int skip, int count, boolean ascending) throws SoapException, IOException, TokenException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getReceivedUserMessagesFromDate(Global._Token, userId, skip, count, ascending);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.getReceivedUserMessagesFromDate(Global._Token, userId, skip, count, ascending);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * The sent-messages version of getReceivedUserMessagesFromDate. Its paging arguments follow
     * the same rules.
     */
    public static ArrayList<Message> getSentUserMessagesFromDate(String userId, int skip, int count, boolean ascending) throws SoapException, IOException, TokenException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getSentUserMessagesFromDate(Global._Token, userId, skip, count, ascending);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.getSentUserMessagesFromDate(Global._Token, userId, skip, count, ascending);
        }
        catch(IOException ie) {
            throw ie;
        }
    }
    // endregion Messages

    // region Tracking
    public static DevConfig getTrackingConfig(String deviceId) throws TokenException, IOException, SoapException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getTrackingConfig(Global._Token, deviceId);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.getTrackingConfig(Global._Token, deviceId);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Uploads a batch of positions. The DevConfig returned is whatever configuration the server
     * answers with.
     */
    public static DevConfig setTracePosition(PositionInfoList positionInfoList) throws TokenException, IOException, SoapException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.setTracePosition(Global._Token, positionInfoList);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.setTracePosition(Global._Token, positionInfoList);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Sends a single position and, like setTracePosition, returns a DevConfig.
     */
    public static DevConfig setCurrentPosition(PositionInfo positionInfo) throws TokenException, IOException, SoapException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.setCurrentPosition(Global._Token, positionInfo);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.setCurrentPosition(Global._Token, positionInfo);
        }
        catch(IOException ie) {
            throw ie;
        }
    }
    // endregion Tracking

    // region Resources
    public static Resource getResource(Resource resource) throws TokenException, IOException, SoapException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getResource(Global._Token, resource);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.getResource(Global._Token, resource);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Resources are requested by culture string and application layout. Both values reach the
     * retry unchanged.
     */
    public static ResourcesGroup getResourcesAppLayout(String culture, AppLayout appLayout) throws TokenException, IOException, SoapException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getResourcesAppLayout(Global._Token, culture, appLayout);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.getResourcesAppLayout(Global._Token, culture, appLayout);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Looks up resources for one application version in the given culture.
     */
    public static ResourcesGroup getResourcesAppVersion(ApplicationVersion applicationVersion, String culture) throws TokenException, IOException, SoapException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getResourcesAppVersion(Global._Token, applicationVersion, culture);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.getResourcesAppVersion(Global._Token, applicationVersion, culture);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Fetches the client-level resources for a culture. Only the culture string travels with the
     * token.
     */
    public static ResourcesGroup getResourcesClient(String culture) throws TokenException, IOException, SoapException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getResourcesClient(Global._Token, culture);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.getResourcesClient(Global._Token, culture);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Fetches the AMPlus resource group for a culture and returns it as a ResourcesGroup.
     */
    public static ResourcesGroup getResourcesAMPlus(String culture) throws TokenException, IOException, SoapException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getResourcesAMPlus(Global._Token, culture);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.getResourcesAMPlus(Global._Token, culture);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Unlike the other resource calls, this one returns a LanguageResourcesGroup.
     */
    public static LanguageResourcesGroup getResourcesLanguage(String culture) throws TokenException, IOException, SoapException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getResourcesLanguage(Global._Token, culture);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.getResourcesLanguage(Global._Token, culture);
        }
        catch(IOException ie) {
            throw ie;
        }
    }
    // endregion Resources

    // region SGF
    public static ArrayList<Vehicle> getVehiclesClient(boolean includeSensorsInfo) throws TokenException, IOException, SoapException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getVehiclesClient(Global._Token, includeSensorsInfo);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.getVehiclesClient(Global._Token, includeSensorsInfo);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Lists vehicle states for the client tied to the current token.
     */
    public static ArrayList<VehicleState> getVehicleStatesClient() throws TokenException, IOException, SoapException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getVehicleStatesClient(Global._Token);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.getVehicleStatesClient(Global._Token);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Alarms are requested for one vehicle id, and the same id is used after renewal.
     */
    public static ArrayList<VehicleAlarm> getAlarmsByVehicle(long vehicleId) throws TokenException, IOException, SoapException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getAlarmsByVehicle(Global._Token, vehicleId);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.getAlarmsByVehicle(Global._Token, vehicleId);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Returns nothing. The alarm list object is sent as is on each attempt.
     */
    public static void fireAlarms(AlarmLogList alarmLogList) throws SoapException, IOException, TokenException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            webService.fireAlarms(Global._Token, alarmLogList);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            webService.fireAlarms(Global._Token, alarmLogList);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    public static DeviceSGF.RegisterDeviceResult registerSGFDevice(DeviceSGF deviceSGF) throws SoapException, IOException, TokenException {
        checkServices();
        // The initial value is replaced by the result of the first call or the retry. Any other
        // exit from this method is through an exception.
        DeviceSGF.RegisterDeviceResult result = DeviceSGF.RegisterDeviceResult.None1;
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            result = webService.registerSGFDevice(Global._Token, deviceSGF);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            result = webService.registerSGFDevice(Global._Token, deviceSGF);
        }
        catch(IOException ie) {
            throw ie;
        }
        return result;
    }

    /**
     * Sends a device id and configuration, and returns the int produced by the manager's
     * setTrackingConfig.
     */
    public static int setTrackingConfig(String deviceId, DevConfig devConfig) throws SoapException, IOException, TokenException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.setTrackingConfig(Global._Token, deviceId, devConfig);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.setTrackingConfig(Global._Token, deviceId, devConfig);
        }
        catch(IOException ie) {
            throw ie;
        }
    }
    // endregion SGF

    // Actualización
    public CompatibilityResponse checkCompatibility(String appId, String device, String userId, long appVersion, String lastModified)
            throws SoapException, IOException {
        // This is an instance method, not a static one, and it sends no token, so there is nothing
        // to renew. Any SoapException or IOException reaches the caller directly after the service
        // check.
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        return webService.checkCompatibility(appId, device, userId, appVersion, lastModified);
    }

    /**
     * Marked deprecated. getElementsToSynchronizeWithDetail takes the same two lists plus a layout
     * configuration.
     */
    @Deprecated
    public static void getElementsToSynchronize(EntitiesInspectorList entities, ResourcesInspectorList resources) throws SoapException, IOException, TokenException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            webService.getElementsToSynchronize(Global._Token, entities, resources);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            webService.getElementsToSynchronize(Global._Token, entities, resources);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Adds a ResourcesLayoutConfig to the synchronisation request. The three objects are sent
     * again, unchanged, on the retry.
     */
    public static void getElementsToSynchronizeWithDetail(ResourcesLayoutConfig resourcesLayoutConfig, EntitiesInspectorList entities, ResourcesInspectorList resources) throws SoapException, IOException, TokenException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            webService.getElementsToSynchronizeWithDetail(Global._Token, resourcesLayoutConfig, entities, resources);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            webService.getElementsToSynchronizeWithDetail(Global._Token, resourcesLayoutConfig, entities, resources);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Sends an array of entity inspectors with a resources group and a group id, and returns the
     * manager's string.
     */
    public static String getUpdateFile(EntityUpdateInspector[] entities, ResourcesInspectorGroup resourcesGroup, int groupId) throws SoapException, IOException, TokenException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getUpdateFile(Global._Token, entities, resourcesGroup, groupId);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.getUpdateFile(Global._Token, entities, resourcesGroup, groupId);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * The application-based form of getUpdateFile. isLayout and layoutId are forwarded together
     * and not checked against each other here.
     */
    public static String getUpdateFileByApp(ApplicationsInspector applicationInspector, ResourcesInspectorGroup resourcesGroup, int platformId, int layoutId, boolean isLayout, int groupId) throws SoapException, IOException, TokenException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getUpdateFileByApp(Global._Token, applicationInspector, resourcesGroup, platformId, layoutId, isLayout, groupId);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.getUpdateFileByApp(Global._Token, applicationInspector, resourcesGroup, platformId, layoutId, isLayout, groupId);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Turns an update-file key into a GetUpdateFileUrlResponse. The key is forwarded as given.
     */
    public static GetUpdateFileUrlResponse getUpdateFileUrl(String updateFileUrlKey) throws SoapException, IOException, TokenException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getUpdateFileUrl(Global._Token, updateFileUrlKey);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.getUpdateFileUrl(Global._Token, updateFileUrlKey);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Takes the same arguments as getUpdateFileByApp but returns a key. That key can be passed to
     * getUpdateFileUrl.
     */
    public static String getUpdateFileKeyByApp(ApplicationsInspector applicationInspector, ResourcesInspectorGroup resourcesGroup, int platformId, int layoutId, boolean isLayout, int groupId) throws SoapException, IOException, TokenException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getUpdateFileKeyByApp(Global._Token, applicationInspector, resourcesGroup, platformId, layoutId, isLayout, groupId);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.getUpdateFileKeyByApp(Global._Token, applicationInspector, resourcesGroup, platformId, layoutId, isLayout, groupId);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Attachment, template and job calls catch RestException, so a token error is recognised by
     * the REST error code instead of by the message text. These methods declare Exception.
     */
    public static Attachment getAttachmentByID(long attachmentID) throws Exception {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getAttachmentByID(Global._Token, attachmentID);
        }
        catch(RestException re) {
            // Non-token REST errors are rethrown as the same RestException, so callers can still
            // read its error response.
            if (!isTokenException(re))
                throw re;

            renewToken();

            return webService.getAttachmentByID(Global._Token, attachmentID);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Lists attachments for an owner id. The renew-and-retry handling is the same as in
     * getAttachmentByID.
     */
    public static ArrayList<Attachment> getAttachmentByOwnerID(long ownerID) throws Exception {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getAttachmentByOwnerID(Global._Token, ownerID);
        }
        catch(RestException re) {
            if (!isTokenException(re))
                throw re;

            renewToken();

            return webService.getAttachmentByOwnerID(Global._Token, ownerID);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Forwards a template type and client id. Both values are sent again unchanged if the token
     * has to be renewed.
     */
    public static ArrayList<TemplateMobileContract> getTemplateAllMobile(int type, long idClient) throws Exception {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getTemplateAllMobile(Global._Token, type, idClient);
        }
        catch(RestException re) {
            if (!isTokenException(re))
                throw re;

            renewToken();

            return webService.getTemplateAllMobile(Global._Token, type, idClient);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Returns the tasks of one template, looked up by template id.
     */
    public static ArrayList<TaskMobileContract> getTemplateListTaskByIdTemplate(long idTemplate) throws Exception {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getTemplateListTaskByIdTemplate(Global._Token, idTemplate);
        }
        catch(RestException re) {
            if (!isTokenException(re))
                throw re;

            renewToken();

            return webService.getTemplateListTaskByIdTemplate(Global._Token, idTemplate);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Needs both a template id and a group id, and returns a single group-element contract.
     */
    public static TemplateGroupElementContract getGroupElementTemplate(long idTemplate, long idGroup) throws Exception {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getGroupElementTemplate(Global._Token, idTemplate, idGroup);
        }
        catch(RestException re) {
            if (!isTokenException(re))
                throw re;

            renewToken();

            return webService.getGroupElementTemplate(Global._Token, idTemplate, idGroup);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Same arguments as getTemplateAllMobile, but the result is a list of task contracts.
     */
    public static ArrayList<TaskMobileContract> getTemplateTaskAllMobile(int type, long idClient) throws Exception {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getTemplateTaskAllMobile(Global._Token, type, idClient);
        }
        catch(RestException re) {
            if (!isTokenException(re))
                throw re;

            renewToken();

            return webService.getTemplateTaskAllMobile(Global._Token, type, idClient);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Creating a job is also repeated after a token error. The second request is sent only when
     * the first one was rejected for its token.
     */
    public static long createJobMobile(NewJobMobileContract job) throws Exception {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.createJobMobile(Global._Token, job);
        }
        catch(RestException re) {
            if (!isTokenException(re))
                throw re;

            renewToken();

            // The long returned comes from the second request when the first failed on its token.
            return webService.createJobMobile(Global._Token, job);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Reads the server's UTC date as a string through the SOAP side, with the usual single retry.
     */
    public static String getSystemUtcDate() throws SoapException, IOException, TokenException {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getSystemUtcDate(Global._Token);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.getSystemUtcDate(Global._Token);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    public static ClientDataResponse[] getClientsByCode(String clientCode) throws Exception {
        // Refreshes a single-entry service list but skips the login, because this call sends no
        // token. There is no renewal or retry.
        checkServices(false);
        return Global.getWebServiceManager().getClientsByCode(clientCode);
    }

    /**
     * Like getClientsByCode, this asks the manager by client code alone after a refresh without
     * login.
     */
    public static ClientConfigResponse getConfigByClient(String clientCode) throws Exception {
        checkServices(false);
        return Global.getWebServiceManager().getConfigByClient(clientCode);
    }

    /**
     * The same File object is passed again on the retry, so the upload is sent twice when the
     * first attempt fails on its token.
     */
    public static UploadDataResponse upload(String clientCode, File file) throws Exception {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.upload(Global._Token, clientCode, file);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.upload(Global._Token, clientCode, file);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Checks an upload by the id it returned. Token errors are detected from SoapException
     * messages.
     */
    public static UploadStatusResponse getStatus(String uploadId) throws Exception {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getStatus(Global._Token, uploadId);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.getStatus(Global._Token, uploadId);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Fetches the result of an upload by its id, with the same renew-and-retry handling as
     * getStatus.
     */
    public static EntityDataResponse getResult(String uploadId) throws Exception {
        checkServices();
        WebServiceManager webService = Global.getWebServiceManager();
        try {
            return webService.getResult(Global._Token, uploadId);
        }
        catch(SoapException se) {
            if (!isTokenException(se))
                throw se;

            renewToken();

            return webService.getResult(Global._Token, uploadId);
        }
        catch(IOException ie) {
            throw ie;
        }
    }

    /**
     * Whichever type check matches, the message assigned is e.getMessage(), so the result is
     * always that message, which may be null.
     */
    public static String checkException(Exception e) {
        String message = e.getMessage();
        if (e.getClass() == TokenException.class)
            message = e.getMessage();

        if (IOException.class.isAssignableFrom(e.getClass()))
            message = e.getMessage();

        if (e.getClass() == SoapException.class)
            message = e.getMessage();

        return message;
    }

    /**
     * Synchronized on the class together with checkServices, so only one renewal or service
     * refresh runs at a time. Threads that each hit a token error still renew in turn.
     */
    private static synchronized void renewToken() throws TokenException, IOException, SoapException {
        if (mTokenListener == null) {
            if (Global._Credentials != null) {
                try {
                    // doLogin may itself refresh the service list. A null result, from a refused
                    // login or from too few services, is turned into TokenException below.
                    Global._Token = doLogin(Global._Credentials);
                    if (Global._Token == null)
                        throw new TokenException("Credenciales no válidas");

                    // The log line is written only after a non-null token has been stored in
                    // Global.
                    AMPLogManager.info("Token - " + "Renovacion de token");
                }
                catch (SoapException se) {
                    // The server's IncorrectCredentials code becomes TokenException, so a failed
                    // re-login looks the same as missing credentials to callers. Any other SOAP
                    // fault is rethrown unchanged.
                    if (SoapExceptionHelper.getError(se).getCode() == SoapExceptionHelper.ServiceErrorCode.IncorrectCredentials.value)
                        throw new TokenException("Credenciales no válidas");

                    throw se;
                }
                catch (IOException ie) {
                    throw ie;
                }
            }
            else
                throw new TokenException("Credenciales no válidas");
        }
        else {
            // With a listener present, renewal is handed over completely: the listener is notified
            // and the method throws in every case, so wrapped calls never retry in this mode.
            mTokenListener.onTokenExpired();
            throw new TokenException("Credenciales no válidas");
        }
    }

    /**
     * For RestException the server's code decides, and TokenExpired, TokenError and
     * TokenNotIndicated count as token failures. Other exceptions are matched on their message
     * text, case-sensitively: a message holding Token but not token does not match, and a null
     * message never does.
     */
    private static boolean isTokenException(Exception e) {
        if (e instanceof RestException) {
            // The error response is read without a null check, so this path relies on every
            // RestException carrying one.
            RestServiceError error = ((RestException) e).getErrorResponse();
            return (error.getCode() == RestServiceError.RestServiceErrorCode.TokenExpired.value ||
                    error.getCode() == RestServiceError.RestServiceErrorCode.TokenError.value ||
                    error.getCode() == RestServiceError.RestServiceErrorCode.TokenNotIndicated.value);
        }

        return e.getMessage() != null && e.getMessage().contains("token");
    }

    /**
     * The default form used by the token-carrying wrappers: refresh a single-entry list and log in
     * again.
     */
    private static synchronized void checkServices() throws SoapException, IOException {
        checkServices(true);
    }

    private static synchronized void checkServices(boolean doLogin) throws SoapException, IOException {
        // An empty or missing list changes nothing, and the wrapped call then goes ahead with
        // whatever token Global already holds.
        if (Global._Services == null || Global._Services.size() <= 0)
            return;

        // Si solo hay un servicio, se obtienen los servicios desde la web y opcionalmente se hace Login
        if (Global._Services.size() == 1) {
            // The list is replaced before the login because doLogin logs in only when more than
            // one service is known.
            Global.changeServices(getServices());
            // A null result from doLogin is stored as the token without raising an exception. The
            // following call then runs with a null token, and if it fails with a token error it
            // goes through renewToken.
            if (doLogin)
                Global._Token = doLogin(Global._Credentials);
        }
    }
    // endregion Métodos públicos estáticos

    // region Listeners
    public interface TokenListener {
        /**
         * Called by renewToken in place of automatic re-login. It returns nothing, and the call
         * that triggered it still ends in TokenException.
         */
        void onTokenExpired();
    }
    // endregion Listeners
}
