/*
 * Routes each client request to a remote service whose endpoint is looked up by name in a shared
 * list of ServiceInfo records. Every public request method resolves its entry through getService,
 * builds a new wrapper for that single call (SOAP-style wrappers from the URL, namespace and
 * contract name, REST wrappers from the URL alone), forwards its arguments unchanged and returns
 * the wrapper's result. The list is the only state; it is set through the constructor or
 * setServices and must be set before any request, because getService iterates it. When no entry
 * matches, getServices returns null and every other request method throws an IOException carrying
 * NOT_EXISTS_URL. Exceptions raised by the wrappers propagate to the caller untouched, since
 * nothing here catches them.
 */
package com.obrovio.webservice;

import android.util.Log;

import com.obrovio.data.services.applications.AMPlusVersion;
import com.obrovio.data.services.applications.AppLayout;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.data.services.applications.Language;
import com.obrovio.data.services.applications.Platform;
import com.obrovio.data.services.applications.SchemaVersion;
import com.obrovio.data.services.entities.DeviceInfo;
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
import com.obrovio.utils.Regex;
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
import com.obrovio.webservice.rest.AttachmentService;
import com.obrovio.webservice.rest.ClientService;
import com.obrovio.webservice.rest.JobService;
import com.obrovio.webservice.rest.TemplateService;
import com.obrovio.webservice.rest.UploadService;
import com.obrovio.webservice.services.WSAdmin;
import com.obrovio.webservice.services.WSApplications;
import com.obrovio.webservice.services.WSCompatibility;
import com.obrovio.webservice.services.WSDevices;
import com.obrovio.webservice.services.WSEntities;
import com.obrovio.webservice.services.WSMessages;
import com.obrovio.webservice.services.WSResources;
import com.obrovio.webservice.services.WSSchemas;
import com.obrovio.webservice.services.WSSystem;
import com.obrovio.webservice.services.WSToken;
import com.obrovio.webservice.services.WSTracking;
import com.obrovio.webservice.services.WSUpdateInspector;
import com.obrovio.webservice.services.WSUrls;
import com.obrovio.webservice.services.WSUsers;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Keeps nothing between calls except the service list. Every request does a fresh linear lookup
 * and creates a fresh wrapper, so a list swapped in through setServices takes effect on the next
 * call without rebuilding this object.
 */
public class WebServiceConnector {
  /**
   * Each constant is passed as the first argument of Regex.validate together with one ServiceInfo
   * name. The first entry for which that returns true serves the request, so these strings must
   * agree with the names the service list carries.
   */
  final String WS_URLS = "wsURLs";
  /**
   * Shared by doLogin and both login overloads, so all three authenticate against the same
   * endpoint.
   */
  final String WS_TOKEN = "BasicTokenService";
  final String WS_APPLICATIONS = "wsApplications";
  /**
   * Unlike its neighbours, this name is written in regular-expression form: "ws", a run of word
   * characters, then "Entities". Every entity-data method and sendDeviceInfo resolve their
   * endpoint through this one value.
   */
  final String WS_ENTITIES = "ws\\w*Entities";
  final String WS_USERS = "wsUsers";
  final String WS_RESOURCES = "wsResources";
  final String WS_SCHEMAS = "wsSchemas";
  final String WS_DEVICES = "wsDevices";
  final String WS_MESSAGES = "wsMessages";
  /**
   * Tracking and admin are looked up under separate names. getTrackingConfig, setTracePosition and
   * setCurrentPosition use WS_TRACKING. The vehicle, alarm, device-registration methods and
   * setTrackingConfig use WS_ADMIN, so reading and writing the tracking config can reach different
   * endpoints.
   */
  final String WS_TRACKING = "wsSGF";
  final String WS_ADMIN = "wsSGFAdmin";
  final String WS_COMPATIBILITY = "wsCompatibility";
  final String WS_UPDATE_INSPECTOR = "wsUpdateInspector";

  /**
   * These three and WS_API are served by REST wrappers built from the URL alone. The namespace and
   * contract name of their ServiceInfo entries are ignored, and their methods declare throws
   * Exception rather than SoapException.
   */
  final String WS_ATTACHMENT = "wsFSAttachment";
  final String WS_TEMPLATE = "wsFSTemplate";
  final String WS_JOB = "wsFSJob";

  final String WS_SYSTEM = "wsSystem";
  /**
   * A single entry serves both ClientService, through getClientsByCode and getConfigByClient, and
   * UploadService, through upload, getStatus and getResult.
   */
  final String WS_API = "wsApi";
  /**
   * Used as the message of every IOException thrown when a lookup fails. A caller cannot tell from
   * the exception alone which service was missing, but getService logs the searched name just
   * before returning null.
   */
  final String NOT_EXISTS_URL = "La URL no existe";

  /**
   * Holds the caller's list itself rather than a copy, as plain reference assignment does. Later
   * additions or removals the caller makes to that list are therefore seen by subsequent lookups.
   * It stays null until a constructor argument or setServices supplies it.
   */
  ArrayList<ServiceInfo> mServices;

  /**
   * Leaves mServices null. setServices must be called before any request method, because the
   * for-each in getService throws NullPointerException on a null list.
   */
  public WebServiceConnector() {
  }

  /**
   * Stores the given list as the lookup source. Passing null here has the same consequence as the
   * no-arg constructor.
   */
  public WebServiceConnector(ArrayList<ServiceInfo> services) {
    mServices = services;
  }

  /**
   * Replaces the lookup list wholesale. Wrappers already created for calls in progress keep the
   * URL they were built with, and only later calls see the new entries.
   */
  public void setServices(ArrayList<ServiceInfo> services) {
    mServices = services;
  }

  /**
   * Fetches the service catalogue from the WS_URLS entry. It is the only request method that
   * reports a missing entry by returning null instead of throwing, so callers must null-check the
   * result.
   */
  public GetServicesResponse getServices() throws SoapException, IOException {
    ServiceInfo si = getService(WS_URLS);
    if (si != null) {
      // Each wrapper receives the three endpoint coordinates taken from the matched entry, and the
      // same construction is repeated in every SOAP-style method below.
      WSUrls wsu = new WSUrls(si.getUrl(), si.getNamespace(), si.getContractName());
      return wsu.getServices();
    } else {
      return null;
    }
  }

  /**
   * Authenticates with a Credentials object plus an explicit contract namespace. The boolean comes
   * straight from WSToken.login, and the SecurityToken instance is handed to the wrapper as is.
   */
  public boolean doLogin(SecurityToken st, Credentials credentials, String contractNamespace) throws SoapException, IOException {
    ServiceInfo si = getService(WS_TOKEN);
    if (si != null) {
      WSToken wst = new WSToken(si.getUrl(), si.getNamespace(), si.getContractName());
      return wst.login(st, credentials, contractNamespace);
    } else {
      // A missing entry surfaces as IOException. Code that already catches IOException for network
      // failures therefore handles an unknown service name in the same branch.
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Login variant taking the user, application and device fields separately, along with
   * Credentials. Every argument is forwarded in the same order to the matching WSToken.login
   * overload.
   */
  public boolean login(SecurityToken st, String username, String password, String app, String appVersion, String appType, String deviceName, Credentials credentials) throws SoapException, IOException {
    ServiceInfo si = getService(WS_TOKEN);
    if (si != null) {
      WSToken wst = new WSToken(si.getUrl(), si.getNamespace(), si.getContractName());
      return wst.login(st, username, password, app, appVersion, appType, deviceName, credentials);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Same as the previous overload, with applicationLayoutId and platformId appended at the end.
   * Overload resolution relies on the extra long and int parameters to tell the two apart.
   */
  public boolean login(SecurityToken st, String username, String password, String app, String appVersion, String appType, String deviceName, Credentials credentials, long applicationLayoutId, int platformId) throws SoapException, IOException {
    ServiceInfo si = getService(WS_TOKEN);
    if (si != null) {
      WSToken wst = new WSToken(si.getUrl(), si.getNamespace(), si.getContractName());
      return wst.login(st, username, password, app, appVersion, appType, deviceName, credentials, applicationLayoutId, platformId);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Lists application versions for the token's session through the WS_APPLICATIONS entry,
   * returning the wrapper's list unchanged.
   */
  public ArrayList<ApplicationVersion> getUserApplications(SecurityToken st) throws SoapException, IOException {
    ServiceInfo si = getService(WS_APPLICATIONS);
    if (si != null) {
      WSApplications app = new WSApplications(si.getUrl(), si.getNamespace(), si.getContractName());
      return app.getUserApplications(st);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Narrows the application list by application id, layout id, AMPlusVersion, Language and
   * Platform, all forwarded in the same order.
   */
  public ArrayList<ApplicationVersion> getUserApplicationsByLayout(SecurityToken st, int appId, int layoutId, AMPlusVersion amPlusVersion, Language language, Platform platform) throws SoapException, IOException {
    ServiceInfo si = getService(WS_APPLICATIONS);
    if (si != null) {
      WSApplications app = new WSApplications(si.getUrl(), si.getNamespace(), si.getContractName());
      return app.getUserApplicationsByLayout(st, appId, layoutId, amPlusVersion, language, platform);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Like getUserApplicationsByLayout with a trailing lastUpdate string. It returns a
   * GetUpdateAppVersionListResponse rather than a bare list.
   */
  public GetUpdateAppVersionListResponse getUserApplicationsByLayoutFromDate(SecurityToken st, int appId, int layoutId, AMPlusVersion amPlusVersion, Language language, Platform platform, String lastUpdate) throws SoapException, IOException {
    ServiceInfo si = getService(WS_APPLICATIONS);
    if (si != null) {
      WSApplications app = new WSApplications(si.getUrl(), si.getNamespace(), si.getContractName());
      return app.getUserApplicationsByLayoutFromDate(st, appId, layoutId, amPlusVersion, language, platform, lastUpdate);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Date-bounded listing filtered only by a numeric platform id. Its argument order (token,
   * lastUpdate, platformId) differs from the layout-based variant.
   */
  public GetUpdateAppVersionListResponse getUserApplicationsFromDateByPlatform(SecurityToken st, String lastUpdate, int platformId) throws SoapException, IOException {
    ServiceInfo si = getService(WS_APPLICATIONS);
    if (si != null) {
      WSApplications app = new WSApplications(si.getUrl(), si.getNamespace(), si.getContractName());
      return app.getUserApplicationsFromDateByPlatform(st, lastUpdate, platformId);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Requests the latest full version for an application. The caller's current ApplicationVersion
   * travels along with the layout, AMPlusVersion, Language and Platform arguments.
   */
  public ApplicationVersion getFullApplicationLatestVersion(SecurityToken st, int appId, int layoutId, AMPlusVersion amVersion, ApplicationVersion appVersion, Language language, Platform platform) throws SoapException, IOException {
    ServiceInfo si = getService(WS_APPLICATIONS);
    if (si != null) {
      WSApplications app = new WSApplications(si.getUrl(), si.getNamespace(), si.getContractName());
      return app.getFullApplicationLatestVersion(st, layoutId, appId, amVersion, appVersion, language, platform);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Variant keyed by a long application id and a numeric platform id, with no layout or language
   * arguments.
   */
  public ApplicationVersion getFullLastApplicationVersion(SecurityToken st, long appId, int platformId) throws SoapException, IOException {
    ServiceInfo si = getService(WS_APPLICATIONS);
    if (si != null) {
      WSApplications app = new WSApplications(si.getUrl(), si.getNamespace(), si.getContractName());
      return app.getFullLastApplicationVersion(st, appId, platformId);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Entity reads in this group share the (token, EntityVersion, filter, from, page) prefix and
   * return the wrapper's boolean. This one takes a FilterGroup; the WithGroupedFilter variants
   * below take a GroupedFilter instead.
   */
  public boolean getDataEntity(SecurityToken st, EntityVersion ev, FilterGroup fg, int from, int page) throws SoapException, IOException {
    ServiceInfo si = getService(WS_ENTITIES);
    if (si != null) {
      WSEntities entities = new WSEntities(si.getUrl(), si.getNamespace(), si.getContractName());
      return entities.getDataEntity(st, ev, fg, from, page);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Same call shape as getDataEntity, but the filter is a GroupedFilter and the call goes to the
   * wrapper's grouped-filter method.
   */
  public boolean getDataEntityWithGroupedFilter(SecurityToken st, EntityVersion ev, GroupedFilter fg, int from, int page) throws SoapException, IOException {
    ServiceInfo si = getService(WS_ENTITIES);
    if (si != null) {
      WSEntities entities = new WSEntities(si.getUrl(), si.getNamespace(), si.getContractName());
      return entities.getDataEntityWithGroupedFilter(st, ev, fg, from, page);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Blob counterpart of getDataEntity, with identical parameters and forwarding to
   * WSEntities.getDataBlobEntity.
   */
  public boolean getDataBlobEntity(SecurityToken st, EntityVersion ev, FilterGroup fg, int from, int page) throws SoapException, IOException {
    ServiceInfo si = getService(WS_ENTITIES);
    if (si != null) {
      WSEntities entities = new WSEntities(si.getUrl(), si.getNamespace(), si.getContractName());
      return entities.getDataBlobEntity(st, ev, fg, from, page);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Blob read combined with a GroupedFilter. Note that the parameter is named fg even though its
   * type is GroupedFilter.
   */
  public boolean getDataBlobEntityWithGroupedFilter(SecurityToken st, EntityVersion ev, GroupedFilter fg, int from, int page) throws SoapException, IOException {
    ServiceInfo si = getService(WS_ENTITIES);
    if (si != null) {
      WSEntities entities = new WSEntities(si.getUrl(), si.getNamespace(), si.getContractName());
      return entities.getDataBlobEntityWithGroupedFilter(st, ev, fg, from, page);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Adds serverTimeStamp and a language string after the paging arguments. Both are passed through
   * unchanged to WSEntities.getDataEntityLang.
   */
  public boolean getDataEntityLang(SecurityToken st, EntityVersion ev, FilterGroup fg, int from, int page, long serverTimeStamp, String lang) throws SoapException, IOException {
    ServiceInfo si = getService(WS_ENTITIES);
    if (si != null) {
      WSEntities entities = new WSEntities(si.getUrl(), si.getNamespace(), si.getContractName());
      return entities.getDataEntityLang(st, ev, fg, from, page, serverTimeStamp, lang);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * The operative array is passed by reference, so any element the wrapper writes is visible to
   * the caller after the call. The caller must therefore supply an array of the length the wrapper
   * expects.
   */
  public boolean getDataEntityLangWithGroupedFilter(SecurityToken st, EntityVersion ev, GroupedFilter fg, int from, int page, long serverTimeStamp, String lang, boolean[] operative) throws SoapException, IOException {
    ServiceInfo si = getService(WS_ENTITIES);
    if (si != null) {
      WSEntities entities = new WSEntities(si.getUrl(), si.getNamespace(), si.getContractName());
      return entities.getDataEntityLangWithGroupedFilter(st, ev, fg, from, page, serverTimeStamp, lang, operative);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Takes exactly the same parameter list as getDataEntityLangWithGroupedFilter but calls
   * WSEntities.getEntityData. The two are not interchangeable, even though their signatures match.
   */
  public boolean getEntityData(SecurityToken st, EntityVersion ev, GroupedFilter fg, int from, int page, long serverTimeStamp, String lang, boolean[] operative) throws SoapException, IOException {
    ServiceInfo si = getService(WS_ENTITIES);
    if (si != null) {
      WSEntities entities = new WSEntities(si.getUrl(), si.getNamespace(), si.getContractName());
      return entities.getEntityData(st, ev, fg, from, page, serverTimeStamp, lang, operative);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Returns the String the wrapper produces for one blob field, selected by a field name and a
   * value.
   */
  public String getDataBlobField(SecurityToken st, EntityVersion ev, String field, String value) throws SoapException, IOException {
    ServiceInfo si = getService(WS_ENTITIES);
    if (si != null) {
      WSEntities entities = new WSEntities(si.getUrl(), si.getNamespace(), si.getContractName());
      return entities.getDataBlobField(st, ev, field, value);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Same signature as getDataBlobField, routed to the wrapper's getEntityDataBlobField method.
   */
  public String getEntityDataBlobField(SecurityToken st, EntityVersion ev, String field, String value) throws SoapException, IOException {
    ServiceInfo si = getService(WS_ENTITIES);
    if (si != null) {
      WSEntities entities = new WSEntities(si.getUrl(), si.getNamespace(), si.getContractName());
      return entities.getEntityDataBlobField(st, ev, field, value);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Sends an EntityVersion to the entities service and returns the EntityData the wrapper gives
   * back.
   */
  public EntityData setDataEntity(SecurityToken st, EntityVersion ev) throws SoapException, IOException {
    ServiceInfo si = getService(WS_ENTITIES);
    if (si != null) {
      WSEntities entities = new WSEntities(si.getUrl(), si.getNamespace(), si.getContractName());
      return entities.setDataEntity(st, ev);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Write variant that also forwards a long device id.
   */
  public EntityData setDataEntityLang(SecurityToken st, EntityVersion ev, long deviceId) throws SoapException, IOException {
    ServiceInfo si = getService(WS_ENTITIES);
    if (si != null) {
      WSEntities entities = new WSEntities(si.getUrl(), si.getNamespace(), si.getContractName());
      return entities.setDataEntityLang(st, ev, deviceId);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Extends setDataEntityLang with a hash string appended after the device id.
   */
  public EntityData setDataEntityLangOp(SecurityToken st, EntityVersion ev, long deviceId, String hash) throws SoapException, IOException {
    ServiceInfo si = getService(WS_ENTITIES);
    if (si != null) {
      WSEntities entities = new WSEntities(si.getUrl(), si.getNamespace(), si.getContractName());
      return entities.setDataEntityLangOp(st, ev, deviceId, hash);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Takes the same parameters as setDataEntityLangOp but calls the wrapper's saveEntityData
   * method.
   */
  public EntityData saveEntityData(SecurityToken st, EntityVersion ev, long deviceId, String hash) throws SoapException, IOException {
    ServiceInfo si = getService(WS_ENTITIES);
    if (si != null) {
      WSEntities entities = new WSEntities(si.getUrl(), si.getNamespace(), si.getContractName());
      return entities.saveEntityData(st, ev, deviceId, hash);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Goes to the entities service selected by WS_ENTITIES, not to WS_DEVICES, even though it
   * carries DeviceInfo.
   */
  public boolean sendDeviceInfo(SecurityToken st, DeviceInfo di) throws SoapException, IOException {
    ServiceInfo si = getService(WS_ENTITIES);
    if (si != null) {
      WSEntities entities = new WSEntities(si.getUrl(), si.getNamespace(), si.getContractName());
      return entities.sendDeviceInfo(st, di);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Looks up a single entity by name and returns the wrapper's GetEntityResponse.
   */
  public GetEntityResponse getEntity(SecurityToken st, String name) throws SoapException, IOException {
    ServiceInfo si = getService(WS_ENTITIES);
    if (si != null) {
      WSEntities entities = new WSEntities(si.getUrl(), si.getNamespace(), si.getContractName());
      return entities.getEntity(st, name);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Ten-argument query whose string filters and JSON where-clause are forwarded untouched.
   * resultToken and resultPage are appended last, and the wrapper's GetJsonDataEntityResponse is
   * returned.
   */
  public GetJsonDataEntityResponse getDataEntityQuery(SecurityToken st, String entity, String field, String filter, String orderBy, String clientId, String resultNumber, String jsonWhere, String resultToken, int resultPage) throws SoapException, IOException {
    ServiceInfo si = getService(WS_ENTITIES);
    if (si != null) {
      WSEntities entities = new WSEntities(si.getUrl(), si.getNamespace(), si.getContractName());
      return entities.getDataEntityQuery(st, entity, field, filter, orderBy, clientId, resultNumber, jsonWhere, resultToken, resultPage);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Sends the new password for the token's user through the WS_USERS entry and returns the
   * wrapper's boolean.
   */
  public boolean changePassword(SecurityToken st, String password) throws SoapException, IOException {
    ServiceInfo si = getService(WS_USERS);
    if (si != null) {
      WSUsers users = new WSUsers(si.getUrl(), si.getNamespace(), si.getContractName());
      return users.changePassword(st, password);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Fetches the User tied to the token.
   */
  public User getUser(SecurityToken st) throws SoapException, IOException {
    ServiceInfo si = getService(WS_USERS);
    if (si != null) {
      WSUsers users = new WSUsers(si.getUrl(), si.getNamespace(), si.getContractName());
      return users.getUser(st);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Returns the UserContract list for the token's client, with no filter argument.
   */
  public ArrayList<UserContract> getClientUsers(SecurityToken st) throws SoapException, IOException {
    ServiceInfo si = getService(WS_USERS);
    if (si != null) {
      WSUsers users = new WSUsers(si.getUrl(), si.getNamespace(), si.getContractName());
      return users.getClientUsers(st);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Same as getClientUsers, with a role string forwarded as the only filter.
   */
  public ArrayList<UserContract> getGroupUsers(SecurityToken st, String role) throws SoapException, IOException {
    ServiceInfo si = getService(WS_USERS);
    if (si != null) {
      WSUsers users = new WSUsers(si.getUrl(), si.getNamespace(), si.getContractName());
      return users.getGroupUsers(st, role);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Sends a Resource and returns the Resource the wrapper produces. The returned object may or may
   * not be the same instance as the argument, depending on the wrapper.
   */
  public Resource getResource(SecurityToken st, Resource r) throws SoapException, IOException {
    ServiceInfo si = getService(WS_RESOURCES);
    if (si != null) {
      WSResources res = new WSResources(si.getUrl(), si.getNamespace(), si.getContractName());
      return res.getResource(st, r);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Language comes before the AppLayout here, while getResourcesAppVersion takes the version
   * before the language; the argument order differs between the two.
   */
  public ResourcesGroup getResourcesAppLayout(SecurityToken st, String lang, AppLayout app) throws SoapException, IOException {
    ServiceInfo si = getService(WS_RESOURCES);
    if (si != null) {
      WSResources res = new WSResources(si.getUrl(), si.getNamespace(), si.getContractName());
      return res.getResourcesAppLayout(st, lang, app);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Resource group keyed by ApplicationVersion and language.
   */
  public ResourcesGroup getResourcesAppVersion(SecurityToken st, ApplicationVersion appVersion, String lang) throws SoapException, IOException {
    ServiceInfo si = getService(WS_RESOURCES);
    if (si != null) {
      WSResources res = new WSResources(si.getUrl(), si.getNamespace(), si.getContractName());
      return res.getResourcesAppVersion(st, appVersion, lang);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Resource group for the token's client, keyed only by language.
   */
  public ResourcesGroup getResourcesClient(SecurityToken st, String lang) throws SoapException, IOException {
    ServiceInfo si = getService(WS_RESOURCES);
    if (si != null) {
      WSResources res = new WSResources(si.getUrl(), si.getNamespace(), si.getContractName());
      return res.getResourcesClient(st, lang);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Resource group keyed only by language, forwarded to the wrapper's getResourcesAMPlus method.
   */
  public ResourcesGroup getResourcesAMPlus(SecurityToken st, String lang) throws SoapException, IOException {
    ServiceInfo si = getService(WS_RESOURCES);
    if (si != null) {
      WSResources res = new WSResources(si.getUrl(), si.getNamespace(), si.getContractName());
      return res.getResourcesAMPlus(st, lang);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Returns a LanguageResourcesGroup rather than a ResourcesGroup, unlike the other resource
   * calls.
   */
  public LanguageResourcesGroup getResourcesLanguage(SecurityToken st, String lang) throws SoapException, IOException {
    ServiceInfo si = getService(WS_RESOURCES);
    if (si != null) {
      WSResources res = new WSResources(si.getUrl(), si.getNamespace(), si.getContractName());
      return res.getResourcesLanguage(st, lang);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * The single schema call, served by WS_SCHEMAS. The schemaDetail int and the SchemaVersion
   * follow the shared filter and paging arguments.
   */
  public boolean getDataSchema(SecurityToken st, FilterGroup fg, int from, int page, int schemaDetail, SchemaVersion schemaVersion) throws SoapException, IOException {
    ServiceInfo si = getService(WS_SCHEMAS);
    if (si != null) {
      WSSchemas schemas = new WSSchemas(si.getUrl(), si.getNamespace(), si.getContractName());
      return schemas.getDataSchema(st, fg, from, page, schemaDetail, schemaVersion);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Registers a device id with a numeric platform and returns the wrapper's boolean.
   */
  public boolean registerPushDevice(SecurityToken st, String deviceID, int devPlatform) throws SoapException, IOException {
    ServiceInfo si = getService(WS_DEVICES);
    if (si != null) {
      WSDevices devices = new WSDevices(si.getUrl(), si.getNamespace(), si.getContractName());
      return devices.registerPushDevice(st, deviceID, devPlatform);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Extended registration adding a push token and a layout id. Its platform argument is named
   * platform rather than devPlatform.
   */
  public boolean registerPushDeviceEx(SecurityToken st, String deviceID, String pushToken, int platform, int layoutId) throws SoapException, IOException {
    ServiceInfo si = getService(WS_DEVICES);
    if (si != null) {
      WSDevices devices = new WSDevices(si.getUrl(), si.getNamespace(), si.getContractName());
      return devices.registerPushDeviceEx(st, deviceID, pushToken, platform, layoutId);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Forwards the full device description in the order received: the long psVersion, the int
   * AMPlusVersionID and the String AMPlusVersion.
   */
  public boolean registerDevice(SecurityToken st, String deviceID, String deviceModel, String osVersion, long psVersion, String appVersion, int AMPlusVersionID, String AMPlusVersion, String androidID) throws SoapException, IOException {
    ServiceInfo si = getService(WS_DEVICES);
    if (si != null) {
      WSDevices devices = new WSDevices(si.getUrl(), si.getNamespace(), si.getContractName());
      return devices.registerDevice(st, deviceID, deviceModel, osVersion, psVersion, appVersion, AMPlusVersionID, AMPlusVersion, androidID);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Void call; success is shown only by the absence of an exception.
   */
  public void disenrollDevice(SecurityToken st) throws SoapException, IOException {
    ServiceInfo si = getService(WS_DEVICES);
    if (si != null) {
      WSDevices dev = new WSDevices(si.getUrl(), si.getNamespace(), si.getContractName());
      dev.disenrollDevice(st);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Void send through WS_MESSAGES; failures reach the caller only as exceptions.
   */
  public void sendMessage(SecurityToken st, Message msg) throws SoapException, IOException {
    ServiceInfo si = getService(WS_MESSAGES);
    if (si != null) {
      WSMessages msgs = new WSMessages(si.getUrl(), si.getNamespace(), si.getContractName());
      msgs.sendMessage(st, msg);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Returns the wrapper's list of messages received by the token's user.
   */
  public ArrayList<Message> getReceiveUserMessages(SecurityToken st) throws SoapException, IOException {
    ServiceInfo si = getService(WS_MESSAGES);
    if (si != null) {
      WSMessages msgs = new WSMessages(si.getUrl(), si.getNamespace(), si.getContractName());
      return msgs.getReceiveUserMessages(st);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Returns the wrapper's list of messages sent by the token's user.
   */
  public ArrayList<Message> getSendUserMessages(SecurityToken st) throws SoapException, IOException {
    ServiceInfo si = getService(WS_MESSAGES);
    if (si != null) {
      WSMessages msgs = new WSMessages(si.getUrl(), si.getNamespace(), si.getContractName());
      return msgs.getSendUserMessages(st);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Looks up one Message by its string id.
   */
  public Message getMessageById(SecurityToken st, String id) throws SoapException, IOException {
    ServiceInfo si = getService(WS_MESSAGES);
    if (si != null) {
      WSMessages msgs = new WSMessages(si.getUrl(), si.getNamespace(), si.getContractName());
      return msgs.getMessageById(st, id);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Deletes by id. The deleteSended flag is forwarded unchanged, and nothing is returned.
   */
  public void deleteMessage(SecurityToken st, String id, boolean deleteSended) throws SoapException, IOException {
    ServiceInfo si = getService(WS_MESSAGES);
    if (si != null) {
      WSMessages msgs = new WSMessages(si.getUrl(), si.getNamespace(), si.getContractName());
      msgs.deleteMessage(st, id, deleteSended);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Date-bounded message fetch; lastUpdate is forwarded as a string, so its format is whatever the
   * wrapper expects.
   */
  public ArrayList<Message> getLastUserMessages(SecurityToken st, String lastUpdate) throws SoapException, IOException {
    ServiceInfo si = getService(WS_MESSAGES);
    if (si != null) {
      WSMessages msgs = new WSMessages(si.getUrl(), si.getNamespace(), si.getContractName());
      return msgs.getLastUserMessages(st, lastUpdate);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Returns message categories for a long AMPlusVersionId.
   */
  public ArrayList<MessageCategory> getClientMessageCategories(SecurityToken st, long AMPlusVersionId) throws SoapException, IOException {
    ServiceInfo si = getService(WS_MESSAGES);
    if (si != null) {
      WSMessages msgs = new WSMessages(si.getUrl(), si.getNamespace(), si.getContractName());
      return msgs.getClientMessageCategories(st, AMPlusVersionId);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Received-message query filtered by date, category and sender. Its boolean is named showGroup.
   */
  public ArrayList<Message> getReceivedUserMessagesFromDate(SecurityToken st, String lastUpdate, int categoryId, int senderId, boolean showGroup) throws SoapException, IOException {
    ServiceInfo si = getService(WS_MESSAGES);
    if (si != null) {
      WSMessages msgs = new WSMessages(si.getUrl(), si.getNamespace(), si.getContractName());
      return msgs.getReceivedUserMessagesFromDate(st, lastUpdate, categoryId, senderId, showGroup);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Mirrors getReceivedUserMessagesFromDate for sent messages. Here the trailing boolean is named
   * removed.
   */
  public ArrayList<Message> getSentUserMessagesFromDate(SecurityToken st, String lastUpdate, int categoryId, int senderId, boolean removed) throws SoapException, IOException {
    ServiceInfo si = getService(WS_MESSAGES);
    if (si != null) {
      WSMessages msgs = new WSMessages(si.getUrl(), si.getNamespace(), si.getContractName());
      return msgs.getSentUserMessagesFromDate(st, lastUpdate, categoryId, senderId, removed);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Reads the DevConfig for a client uuid from the WS_TRACKING entry.
   */
  public DevConfig getTrackingConfig(SecurityToken st, String clientuuid) throws SoapException, IOException {
    ServiceInfo si = getService(WS_TRACKING);
    if (si != null) {
      WSTracking sgf = new WSTracking(si.getUrl(), si.getNamespace(), si.getContractName());
      return sgf.getTrackingConfig(st, clientuuid);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Uploads a batch of positions and returns the DevConfig the wrapper gives back.
   */
  public DevConfig setTracePosition(SecurityToken st, PositionInfoList pList) throws SoapException, IOException {
    ServiceInfo si = getService(WS_TRACKING);
    if (si != null) {
      WSTracking sgf = new WSTracking(si.getUrl(), si.getNamespace(), si.getContractName());
      return sgf.setTracePosition(st, pList);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Single-position counterpart of setTracePosition, returning a DevConfig as well.
   */
  public DevConfig setCurrentPosition(SecurityToken st, PositionInfo pi) throws SoapException, IOException {
    ServiceInfo si = getService(WS_TRACKING);
    if (si != null) {
      WSTracking sgf = new WSTracking(si.getUrl(), si.getNamespace(), si.getContractName());
      return sgf.setCurrentPosition(st, pi);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Admin-side vehicle list; includeDisabled is forwarded as given.
   */
  public ArrayList<Vehicle> getVehiclesClient(SecurityToken st, boolean includeDisabled) throws SoapException, IOException {
    ServiceInfo si = getService(WS_ADMIN);
    if (si != null) {
      WSAdmin sgf = new WSAdmin(si.getUrl(), si.getNamespace(), si.getContractName());
      return sgf.getVehiclesClient(st, includeDisabled);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Returns the vehicle-state list for the token's client.
   */
  public ArrayList<VehicleState> getVehicleStatesClient(SecurityToken st) throws SoapException, IOException {
    ServiceInfo si = getService(WS_ADMIN);
    if (si != null) {
      WSAdmin sgf = new WSAdmin(si.getUrl(), si.getNamespace(), si.getContractName());
      return sgf.getVehicleStatesClient(st);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Returns the alarms for one vehicle id.
   */
  public ArrayList<VehicleAlarm> getAlarmsByVehicle(SecurityToken st, long vehicleId) throws SoapException, IOException {
    ServiceInfo si = getService(WS_ADMIN);
    if (si != null) {
      WSAdmin sgf = new WSAdmin(si.getUrl(), si.getNamespace(), si.getContractName());
      return sgf.getAlarmsByVehicle(st, vehicleId);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Void call sending an AlarmLogList to the admin service.
   */
  public void fireAlarms(SecurityToken st, AlarmLogList ll) throws SoapException, IOException {
    ServiceInfo si = getService(WS_ADMIN);
    if (si != null) {
      WSAdmin sgf = new WSAdmin(si.getUrl(), si.getNamespace(), si.getContractName());
      sgf.fireAlarms(st, ll);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Returns the nested DeviceSGF.RegisterDeviceResult type produced by the wrapper.
   */
  public DeviceSGF.RegisterDeviceResult registerSGFDevice(SecurityToken st, DeviceSGF device) throws SoapException, IOException {
    ServiceInfo si = getService(WS_ADMIN);
    if (si != null) {
      WSAdmin sgf = new WSAdmin(si.getUrl(), si.getNamespace(), si.getContractName());
      return sgf.registerSGFDevice(st, device);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Writes a DevConfig through WS_ADMIN and returns the wrapper's int. The matching read,
   * getTrackingConfig, goes through WS_TRACKING instead.
   */
  public int setTrackingConfig(SecurityToken st, String clientuuid, DevConfig devConfig) throws SoapException, IOException {
    ServiceInfo si = getService(WS_ADMIN);
    if (si != null) {
      WSAdmin sgf = new WSAdmin(si.getUrl(), si.getNamespace(), si.getContractName());
      return sgf.setTrackingConfig(st, clientuuid, devConfig);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Takes no SecurityToken, like getServices, getClientsByCode and getConfigByClient. Its
   * versionSO argument is a long, while osVersion is a string.
   */
  public CompatibilityResponse checkCompatibility(String version, String platform, String osVersion, long versionSO, String application) throws SoapException, IOException {
    ServiceInfo si = getService(WS_COMPATIBILITY);
    if (si != null) {
      WSCompatibility wsc = new WSCompatibility(si.getUrl(), si.getNamespace(), si.getContractName());
      return wsc.checkCompatibility(version, platform, osVersion, versionSO, application);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Void call; the two list arguments are passed by reference, so any data the wrapper puts into
   * them reaches the caller that way. The extra brace block only scopes the locals.
   */
  public void getElementsToSynchronize(SecurityToken st, EntitiesInspectorList eiList, ResourcesInspectorList riList) throws SoapException, IOException {
    {
      ServiceInfo si = getService(WS_UPDATE_INSPECTOR);
      if (si != null) {
        WSUpdateInspector wsu = new WSUpdateInspector(si.getUrl(), si.getNamespace(), si.getContractName());
        wsu.getElementsToSynchronize(st, eiList, riList);
      } else {
        throw new IOException(NOT_EXISTS_URL);
      }
    }
  }

  /**
   * Same pattern as getElementsToSynchronize, with a ResourcesLayoutConfig placed before the two
   * lists.
   */
  public void getElementsToSynchronizeWithDetail(SecurityToken st, ResourcesLayoutConfig resourcesLayoutConfig, EntitiesInspectorList eiList, ResourcesInspectorList riList) throws SoapException, IOException {
    {
      ServiceInfo si = getService(WS_UPDATE_INSPECTOR);
      if (si != null) {
        WSUpdateInspector wsu = new WSUpdateInspector(si.getUrl(), si.getNamespace(), si.getContractName());
        wsu.getElementsToSynchronizeWithDetail(st, resourcesLayoutConfig, eiList, riList);
      } else {
        throw new IOException(NOT_EXISTS_URL);
      }
    }
  }

  /**
   * Sends an array of EntityUpdateInspector plus a resources group and a platform int, then
   * returns the wrapper's String.
   */
  public String getUpdateFile(SecurityToken st, EntityUpdateInspector[] eui, ResourcesInspectorGroup ri, int platform) throws SoapException, IOException {
    ServiceInfo si = getService(WS_UPDATE_INSPECTOR);
    if (si != null) {
      WSUpdateInspector wsu = new WSUpdateInspector(si.getUrl(), si.getNamespace(), si.getContractName());
      return wsu.getUpdateFile(st, eui, ri, platform);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * App-based update request. The reduced flag and the int operative are forwarded after the app
   * and layout ids.
   */
  public String getUpdateFileByApp(SecurityToken st, ApplicationsInspector ai, ResourcesInspectorGroup rig, int appId, int layoutId, boolean reduced, int operative) throws SoapException, IOException {
    ServiceInfo si = getService(WS_UPDATE_INSPECTOR);
    if (si != null) {
      WSUpdateInspector wsu = new WSUpdateInspector(si.getUrl(), si.getNamespace(), si.getContractName());
      return wsu.getUpdateFileByApp(st, ai, rig, appId, layoutId, reduced, operative);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Resolves a file name to a GetUpdateFileUrlResponse through the same update-inspector entry.
   */
  public GetUpdateFileUrlResponse getUpdateFileUrl(SecurityToken st, String fileName) throws SoapException, IOException {
    ServiceInfo si = getService(WS_UPDATE_INSPECTOR);
    if (si != null) {
      WSUpdateInspector wsu = new WSUpdateInspector(si.getUrl(), si.getNamespace(), si.getContractName());
      return wsu.getUpdateFileUrl(st, fileName);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Takes the same parameters as getUpdateFileByApp but calls the wrapper's getUpdateFileKeyByApp.
   */
  public String getUpdateFileKeyByApp(SecurityToken st, ApplicationsInspector ai, ResourcesInspectorGroup rig, int appId, int layoutId, boolean reduced, int operative) throws SoapException, IOException {
    ServiceInfo si = getService(WS_UPDATE_INSPECTOR);
    if (si != null) {
      WSUpdateInspector wsu = new WSUpdateInspector(si.getUrl(), si.getNamespace(), si.getContractName());
      return wsu.getUpdateFileKeyByApp(st, ai, rig, appId, layoutId, reduced, operative);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * REST call; AttachmentService is built from the URL alone, and this method declares throws
   * Exception, so callers must catch more than SoapException and IOException.
   */
  public Attachment getAttachmentByID(SecurityToken st, long id) throws Exception {
    ServiceInfo si = getService(WS_ATTACHMENT);
    if (si != null) {
      AttachmentService ws = new AttachmentService(si.getUrl());
      return ws.getAttachmentByID(st, id);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Returns the attachments whose owner matches the given id.
   */
  public ArrayList<Attachment> getAttachmentByOwnerID(SecurityToken st, long id) throws Exception {
    ServiceInfo si = getService(WS_ATTACHMENT);
    if (si != null) {
      AttachmentService ws = new AttachmentService(si.getUrl());
      return ws.getAttachmentByOwnerID(st, id);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Template list from the WS_TEMPLATE entry; ownerID is an int while serviceId is a long.
   */
  public ArrayList<TemplateMobileContract> getTemplateAllMobile(SecurityToken st, int ownerID, long serviceId) throws Exception {
    ServiceInfo si = getService(WS_TEMPLATE);
    if (si != null) {
      TemplateService ws = new TemplateService(si.getUrl());
      return ws.getTemplateAllMobile(st, ownerID, serviceId);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Returns the task list for a single long serviceId.
   */
  public ArrayList<TaskMobileContract> getTemplateListTaskByIdTemplate(SecurityToken st, long serviceId) throws Exception {
    ServiceInfo si = getService(WS_TEMPLATE);
    if (si != null) {
      TemplateService ws = new TemplateService(si.getUrl());
      return ws.getTemplateListTaskByIdTemplate(st, serviceId);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Returns one TemplateGroupElementContract for a group id and template id pair.
   */
  public TemplateGroupElementContract getGroupElementTemplate(SecurityToken st, long groupId, long templateId) throws Exception {
    ServiceInfo si = getService(WS_TEMPLATE);
    if (si != null) {
      TemplateService ws = new TemplateService(si.getUrl());
      return ws.getGroupElementTemplate(st, groupId, templateId);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Like getGroupElementTemplate, but groupId is an int here and the result is a list of tasks.
   */
  public ArrayList<TaskMobileContract> getTemplateTaskAllMobile(SecurityToken st, int groupId, long templateId) throws Exception {
    ServiceInfo si = getService(WS_TEMPLATE);
    if (si != null) {
      TemplateService ws = new TemplateService(si.getUrl());
      return ws.getTemplateTaskAllMobile(st, groupId, templateId);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Returns the long produced by JobService.createJobMobile for the submitted contract.
   */
  public long createJobMobile(SecurityToken st, NewJobMobileContract newJobMobile) throws Exception {
    ServiceInfo si = getService(WS_JOB);
    if (si != null) {
      JobService ws = new JobService(si.getUrl());
      return ws.createJobMobile(st, newJobMobile);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * SOAP-style call through WS_SYSTEM that returns the wrapper's date string unchanged.
   */
  public String getSystemUtcDate(SecurityToken st) throws SoapException, IOException {
    ServiceInfo si = getService(WS_SYSTEM);
    if (si != null) {
      WSSystem ws = new WSSystem(si.getUrl(), si.getNamespace(), si.getContractName());
      return ws.getSystemUtcDate(st);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * No token is sent; the lookup is keyed only by the code string, and an array is returned.
   */
  public ClientDataResponse[] getClientsByCode(String code) throws Exception {
    ServiceInfo si = getService(WS_API);
    if (si != null) {
      ClientService ws = new ClientService(si.getUrl());
      return ws.getClientsByCode(code);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Also token-free; it shares the WS_API entry and ClientService with getClientsByCode.
   */
  public ClientConfigResponse getConfigByClient(String code) throws Exception {
    ServiceInfo si = getService(WS_API);
    if (si != null) {
      ClientService ws = new ClientService(si.getUrl());
      return ws.getConfigByClient(code);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  public UploadDataResponse upload(SecurityToken st, String entityName, File file) throws Exception {
    ServiceInfo si = getService(WS_API);
    if (si != null) {
      UploadService ws = new UploadService(si.getUrl());
      // guessContentTypeFromName works from the file-name extension alone, without reading the
      // file; for example "photo.jpg" yields "image/jpeg". An unrecognised extension yields null.
      final String contentType = URLConnection.guessContentTypeFromName(file.getName());
      // When no type was guessed, a null MediaType is passed instead of calling MediaType.parse on
      // null, and the body is sent without a declared type.
      final RequestBody requestFile = RequestBody.create(file, contentType != null ? MediaType.parse(contentType) : null);
      return ws.uploadFile(st, entityName, requestFile);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Polls an earlier upload using the uploadId that the caller takes from upload's response.
   */
  public UploadStatusResponse getStatus(SecurityToken st, String uploadId) throws Exception {
    ServiceInfo si = getService(WS_API);
    if (si != null) {
      UploadService ws = new UploadService(si.getUrl());
      return ws.getStatus(st, uploadId);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Fetches the EntityDataResponse for the same uploadId, through the same WS_API entry.
   */
  public EntityDataResponse getResult(SecurityToken st, String uploadId) throws Exception {
    ServiceInfo si = getService(WS_API);
    if (si != null) {
      UploadService ws = new UploadService(si.getUrl());
      return ws.getResult(st, uploadId);
    } else {
      throw new IOException(NOT_EXISTS_URL);
    }
  }

  /**
   * Returns the first entry whose name satisfies Regex.validate with the requested name, or null
   * when none does. Callers turn that null into their own result: an IOException everywhere except
   * getServices.
   */
  private ServiceInfo getService(String name) {
    // Scans in list order and stops at the first hit, so if two entries both match, the one
    // earlier in mServices always wins.
    for (ServiceInfo se : this.mServices) {
      if (Regex.validate(name, se.getName())) {
        return se;
      }
    }
    // Logs the searched name under the tag "GetUrl" before returning null. The log therefore
    // records which lookup failed, while the thrown exception carries only the generic message.
    Log.e("GetUrl", "La URL con el nombre: " + name + " no existe");
    return null;

  }
}
