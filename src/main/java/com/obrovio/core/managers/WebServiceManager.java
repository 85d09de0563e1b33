/*
 * Passes each client request (login, application and layout lookups, entity data reads and writes,
 * resources, users, messages, vehicle tracking, synchronization packages, attachments,
 * field-service templates and uploads) to one WebServiceConnector held by the instance. The
 * manager keeps no token, caches nothing and adds no checks of its own. Arguments reach the
 * connector unchanged and in the same order, and its return values and exceptions come straight
 * back to the caller. The only state is that connector, and setServices changes the service list
 * of the same connector that all other methods use.
 */
package com.obrovio.core.managers;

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
import com.obrovio.webservice.WebServiceConnector;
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Every public method here is a one-line forward to wsConnector, so a change in behaviour belongs
 * in the connector. Adding logic here would make results differ depending on which entry point a
 * caller picked.
 */
public class WebServiceManager {

	/**
	 * Package-private and not final, so code in the same package can swap the connector after
	 * construction. Every call made through this manager after that point uses the replacement.
	 */
	WebServiceConnector wsConnector;

	/**
	 * Builds the connector without a service list. Any default it falls back to is decided inside
	 * WebServiceConnector, not here.
	 */
	public WebServiceManager() {
		this.wsConnector = new WebServiceConnector();
	}

	/**
	 * The list goes straight to the connector's constructor, and the manager keeps no reference of
	 * its own to it.
	 */
	public WebServiceManager(ArrayList<ServiceInfo> services) {
		this.wsConnector = new WebServiceConnector(services);
	}

	/**
	 * Acts on the shared connector, so the new list is the one seen by every method below that
	 * runs after this call.
	 */
	public void setServices(ArrayList<ServiceInfo> services) {
		this.wsConnector.setServices(services);
	}

	/**
	 * Takes no SecurityToken, unlike most calls here, so a caller can make it without holding a
	 * token.
	 */
	public GetServicesResponse getServices() throws SoapException, IOException {
		return this.wsConnector.getServices();
	}

	/**
	 * The connector's boolean is returned as is. A false result is not turned into an exception
	 * here, so callers must test it themselves.
	 */
	public boolean doLogin(SecurityToken token, Credentials credentials, String clientCode)
			throws SoapException, IOException {
		return this.wsConnector.doLogin(token, credentials, clientCode);
	}

	/**
	 * The longer login form passes device identifiers, FTP server details, a target date and a
	 * resources version along with the credentials. The ten arguments are forwarded in the same
	 * order, so reordering parameters here silently swaps values of the same type.
	 */
	public boolean login(SecurityToken token, String imei, String imsi, String deviceId, String ftpServer,
			String ftpUser, String ftpPass, Credentials credentials, long targetDate, int resourcesVersion) throws SoapException, IOException {
		return this.wsConnector.login(token, imei, imsi, deviceId, ftpServer, ftpUser, ftpPass, credentials, targetDate, resourcesVersion);
	}

	public ArrayList<ApplicationVersion> getUserApplications(SecurityToken token)
			throws SoapException, IOException {
		return this.wsConnector.getUserApplications(token);
	}

	/**
	 * The layout, platform type, AMPlusVersion, Language and Platform arguments all go to the
	 * connector unchanged. No consistency between layoutId and the Platform object is checked
	 * here.
	 */
	public ArrayList<ApplicationVersion> getUserApplicationsByLayout(
			SecurityToken token, int layoutId, int platformType, AMPlusVersion amPlusVersion,
			Language language, Platform platform) throws SoapException, IOException {
		return this.wsConnector.getUserApplicationsByLayout(token, layoutId, platformType, amPlusVersion,
				language, platform);
	}

	/**
	 * sDate is a String passed through without parsing, so its format is whatever the connector
	 * expects. A malformed date fails, if at all, inside the connector rather than here.
	 */
	public GetUpdateAppVersionListResponse getUserApplicationsByLayoutFromDate (
			SecurityToken token, int layoutId, int platformType,
			AMPlusVersion amPlusVersion, Language language, Platform platform, String sDate)
			throws SoapException, IOException {
		return this.wsConnector.getUserApplicationsByLayoutFromDate(token, layoutId, platformType,
				amPlusVersion, language, platform, sDate);
	}

	/**
	 * Returns the same response wrapper type as the layout-based variant but selects only by date
	 * and numeric platform id.
	 */
	public GetUpdateAppVersionListResponse getUserApplicationsFromDateByPlatform(
			SecurityToken token, String sDate, int platformId)
			throws SoapException, IOException {
		return this.wsConnector.getUserApplicationsFromDateByPlatform(token, sDate, platformId);
	}

	/**
	 * appVersion is handed over together with the layout and platform data, and the connector's
	 * ApplicationVersion result is returned directly.
	 */
	public ApplicationVersion getFullApplicationLatestVersion(SecurityToken token, int layoutId,
			int platformId,	AMPlusVersion amPlusVersion, ApplicationVersion appVersion,
			Language language, Platform platform)
			throws SoapException, IOException {
		return this.wsConnector.getFullApplicationLatestVersion(token, layoutId,
				platformId, amPlusVersion,appVersion,language,platform);
	}

	/**
	 * appId is a long while platformId is an int. Mixing them up compiles only in one direction,
	 * since an int widens to long but not the reverse.
	 */
	public ApplicationVersion getFullLastApplicationVersion(
			SecurityToken token, long appId, int platformId)
			throws SoapException, IOException {
		return this.wsConnector.getFullLastApplicationVersion(token, appId, platformId);
	}

	/**
	 * Returns a boolean, not the rows; any data produced must reach the caller through the
	 * connector or the passed objects. pageIndex and controlCount are forwarded untouched, so page
	 * 0 with a count of 50 arrives as exactly 0 and 50.
	 */
	public boolean getDataEntity(SecurityToken token, EntityVersion entity,
								 FilterGroup filterGroup, int pageIndex, int controlCount)
			throws SoapException, IOException  {
		return this.wsConnector.getDataEntity(token, entity, filterGroup, pageIndex, controlCount);
	}

	/**
	 * Same call shape as getDataEntity, but takes a GroupedFilter instead of a FilterGroup.
	 * Callers pick the variant by which filter type they built.
	 */
	public boolean getDataEntityWithGroupedFilter(SecurityToken token, EntityVersion entity,
			GroupedFilter filterGroup, int pageIndex, int controlCount) throws SoapException, IOException {
		return this.wsConnector.getDataEntityWithGroupedFilter(token, entity, filterGroup, pageIndex, controlCount);
	}

	/**
	 * Uses the field without the this prefix, which refers to the same wsConnector as every other
	 * method.
	 */
	public boolean getDataBlobEntity (SecurityToken token, EntityVersion entity,
			FilterGroup filterGroup, int pageIndex, int controlCount) throws SoapException, IOException {
		return wsConnector.getDataBlobEntity(token, entity, filterGroup, pageIndex, controlCount);
	}

	public boolean getDataBlobEntityWithGroupedFilter(SecurityToken token, EntityVersion entity,
			GroupedFilter filterGroup, int pageIndex, int controlCount) throws SoapException, IOException {
		return this.wsConnector.getDataBlobEntityWithGroupedFilter(token, entity, filterGroup, pageIndex, controlCount);
	}

	/**
	 * language is a long identifier and xmlDate is an unparsed String, and both are forwarded with
	 * the paging values.
	 */
	public boolean getDataEntityLang(SecurityToken token, EntityVersion entity,
			FilterGroup filterGroup, int pageIndex, int controlCount,
			long language, String xmlDate) throws SoapException, IOException {
		return this.wsConnector.getDataEntityLang(token, entity, filterGroup, pageIndex, controlCount,
				language, xmlDate);
	}

	/**
	 * binaryFields is a Java array, so the connector receives the same array object the caller
	 * holds rather than a copy.
	 */
	public boolean getDataEntityLangWithGroupedFilter(SecurityToken token, EntityVersion entity,
			GroupedFilter filterGroup, int pageIndex, int controlCount,
			long language, String xmlDate, boolean[] binaryFields) throws SoapException, IOException {
		return this.wsConnector.getDataEntityLangWithGroupedFilter(token, entity, filterGroup,
				pageIndex, controlCount,language, xmlDate, binaryFields);
	}

	/**
	 * Has the same parameter list as getDataEntityLangWithGroupedFilter but calls a differently
	 * named connector method. The two are not interchangeable just because their signatures match.
	 */
	public boolean getEntityData(SecurityToken token, EntityVersion entity,
			GroupedFilter filterGroup, int pageIndex, int controlCount,
			long language, String xmlDate, boolean[] binaryFields) throws SoapException, IOException {
		return this.wsConnector.getEntityData(token, entity, filterGroup, pageIndex, controlCount,
				language, xmlDate, binaryFields);
	}

	/**
	 * Returns a String built by the connector from the blob key and file name. Nothing here
	 * interprets or stores that value.
	 */
	public String getDataBlobField(SecurityToken token, EntityVersion entity,
			String blobKey, String blobFileName) throws SoapException, IOException {
		return this.wsConnector.getDataBlobField(token, entity, blobKey, blobFileName);
	}

	/**
	 * Counterpart of getDataBlobField with an identical signature that routes to a separate
	 * connector method.
	 */
	public String getEntityDataBlobField(SecurityToken token, EntityVersion entity,
			String blobKey, String blobFileName) throws SoapException, IOException {
		return this.wsConnector.getEntityDataBlobField(token, entity, blobKey, blobFileName);
	}

	/**
	 * The write variants return EntityData from the connector. This form carries neither a
	 * language nor pending entities.
	 */
	public EntityData setDataEntity(SecurityToken token, EntityVersion entity)
			throws SoapException, IOException {
		return this.wsConnector.setDataEntity(token, entity);
	}

	public EntityData setDataEntityLang(SecurityToken token, EntityVersion entity, long language)
			throws SoapException, IOException {
		return this.wsConnector.setDataEntityLang(token, entity, language);
	}

	/**
	 * pendingEntities is a String passed through as is, with no splitting or validation in this
	 * class.
	 */
	public EntityData setDataEntityLangOp(SecurityToken token, EntityVersion entity, long language,
			String pendingEntities) throws SoapException, IOException {
		return this.wsConnector.setDataEntityLangOp(token, entity, language, pendingEntities);
	}

	/**
	 * Has the same signature as setDataEntityLangOp but forwards to saveEntityData on the
	 * connector.
	 */
	public EntityData saveEntityData(SecurityToken token, EntityVersion entity, long language,
			String pendingEntities) throws SoapException, IOException {
		return this.wsConnector.saveEntityData(token, entity, language, pendingEntities);
	}

	public boolean sendDeviceInfo(SecurityToken token, DeviceInfo info) throws SoapException, IOException {
		return this.wsConnector.sendDeviceInfo(token, info);
	}

	/**
	 * entityCode is forwarded as given. An empty or null code is not rejected here.
	 */
	public GetEntityResponse getEntity(SecurityToken token, String entityCode)
			throws SoapException, IOException {
		return this.wsConnector.getEntity(token, entityCode);
	}

	/**
	 * Nine query strings plus a page number reach the connector in this exact order. Because most
	 * are Strings, swapping two of them (for example orderFields and groupFields) still compiles
	 * and would send each value in the other's slot.
	 */
	public GetJsonDataEntityResponse getDataEntityQuery(
			SecurityToken token, String entityCode, String xmlDate,
			String xmlFilter, String xmlSelect, String orderFields,
			String groupFields,	String filterFields, String fHavingFilter, int pageRequest)
					throws SoapException, IOException {
		return this.wsConnector.getDataEntityQuery(token, entityCode, xmlDate, xmlFilter, xmlSelect,
				orderFields, groupFields, filterFields, fHavingFilter, pageRequest);
	}

	public boolean changePassword(SecurityToken token, String password)
			throws SoapException, IOException {
		return this.wsConnector.changePassword(token, password);
	}

	public User getUser(SecurityToken token) throws SoapException, IOException {
		return this.wsConnector.getUser(token);
	}

	/**
	 * Returns the connector's list directly. Whether it can be empty or null is decided by the
	 * connector.
	 */
	public ArrayList<UserContract> getClientUsers(SecurityToken token)
			throws SoapException, IOException {
		return this.wsConnector.getClientUsers(token);
	}

	public ArrayList<UserContract> getGroupUsers (SecurityToken token, String groupCode)
			throws SoapException, IOException {
		return this.wsConnector.getGroupUsers(token, groupCode);
	}

	/**
	 * The Resource argument is passed in and a Resource comes back; no link between the two
	 * objects is made here.
	 */
	public Resource getResource(SecurityToken token,
			Resource resource) throws SoapException, IOException {
		return this.wsConnector.getResource(token, resource);
	}

	/**
	 * version is a String here, while the other resource calls take amVersion Strings or an
	 * ApplicationVersion object.
	 */
	public ResourcesGroup getResourcesAppLayout (SecurityToken token, String version, AppLayout appLayout)
		throws SoapException, IOException {
		return this.wsConnector.getResourcesAppLayout(token, version, appLayout);
	}

	public ResourcesGroup getResourcesAppVersion(SecurityToken token, ApplicationVersion appVersion,
			String amVersion) throws SoapException, IOException {
		return this.wsConnector.getResourcesAppVersion(token, appVersion, amVersion);
	}

	public ResourcesGroup getResourcesClient(SecurityToken token,
			String amVersion) throws SoapException, IOException {
		return this.wsConnector.getResourcesClient(token,amVersion);
	}

	public ResourcesGroup getResourcesAMPlus(SecurityToken token,
			String amVersion) throws SoapException, IOException {
		return this.wsConnector.getResourcesAMPlus(token,amVersion);
	}

	public LanguageResourcesGroup getResourcesLanguage(SecurityToken token, String languageCode)
			throws SoapException, IOException {
		return this.wsConnector.getResourcesLanguage(token,languageCode);
	}

	/**
	 * category is a plain int forwarded with the paging values and the SchemaVersion. This class
	 * does not check its range.
	 */
	public boolean getDataSchema(SecurityToken token, FilterGroup filterGroup,
			int pageIndex, int controlCount, int category, SchemaVersion schemaVersion)
			throws SoapException, IOException {
		return this.wsConnector.getDataSchema(token, filterGroup, pageIndex,
				controlCount, category, schemaVersion);
	}

	public boolean registerPushDevice(SecurityToken token, String pushId, int platform)
			throws SoapException, IOException {
		return this.wsConnector.registerPushDevice(token, pushId, platform);
	}

	/**
	 * Extends registerPushDevice with an IMEI and a phone type. Both int arguments, platform and
	 * phoneType, sit next to each other, so their order must match the connector's.
	 */
	public boolean registerPushDeviceEx(
			SecurityToken token, String pushId, String imei, int platform, int phoneType)
					throws SoapException, IOException {
		return this.wsConnector.registerPushDeviceEx(token, pushId, imei, platform, phoneType);
	}

	/**
	 * Nine identifiers, including groupId and the current password, are forwarded verbatim.
	 */
	public boolean registerDevice (
			SecurityToken token, String deviceId, String imei, String macAddress,
			long groupId, String currentPass, int obrovioVersion,
			String phoneNumber, String simId) throws SoapException, IOException {
		return this.wsConnector.registerDevice(token, deviceId, imei, macAddress, groupId,
				currentPass, obrovioVersion, phoneNumber, simId);
	}

	/**
	 * Returns nothing, so failure can only reach the caller as a SoapException or IOException.
	 */
	public void disenrollDevice(SecurityToken token)
			throws SoapException, IOException {
		this.wsConnector.disenrollDevice(token);
	}

	/**
	 * Has a void return like disenrollDevice, so the only failure signal to the caller is a thrown
	 * exception.
	 */
	public void sendMessage(SecurityToken token, Message message)
			throws SoapException, IOException {
		this.wsConnector.sendMessage(token, message);
	}

	public ArrayList<Message> getReceiveUserMessages(
			SecurityToken token) throws SoapException, IOException {
		return this.wsConnector.getReceiveUserMessages(token);
	}

	public ArrayList<Message> getSendUserMessages(
			SecurityToken token) throws SoapException, IOException {
		return this.wsConnector.getSendUserMessages(token);
	}

	public Message getMessageById(SecurityToken token, String messageId) throws SoapException, IOException {
		return this.wsConnector.getMessageById(token, messageId);
	}

	/**
	 * isRead is passed through unchanged alongside the message id.
	 */
	public void deleteMessage (SecurityToken token, String messageId, boolean isRead)
			throws SoapException, IOException {
		this.wsConnector.deleteMessage(token, messageId, isRead);
	}

	public ArrayList<Message> getLastUserMessages(SecurityToken token, String originUserCode)
			throws SoapException, IOException {
		return this.wsConnector.getLastUserMessages(token, originUserCode);
	}

	/**
	 * parentCategoryId is a long forwarded as given. This class gives no special meaning to 0 or
	 * negative values.
	 */
	public ArrayList<MessageCategory> getClientMessageCategories (
			SecurityToken token, long parentCategoryId)
					throws SoapException, IOException {
		return this.wsConnector.getClientMessageCategories(token, parentCategoryId);
	}

	/**
	 * startPosition and top are forwarded as given; for instance 20 and 10 reach the connector as
	 * 20 and 10 with no bounds check. getContent is passed the same way.
	 */
	public ArrayList<Message> getReceivedUserMessagesFromDate(SecurityToken token, String sDate,
			int startPosition,	int top, boolean getContent) throws SoapException, IOException {
		return this.wsConnector.getReceivedUserMessagesFromDate(token, sDate, startPosition, top,
				getContent);
	}

	/**
	 * Mirrors the received-messages call for sent messages, with the same paging arguments in the
	 * same order.
	 */
	public ArrayList<Message> getSentUserMessagesFromDate(SecurityToken token, String sDate,
			int startPosition,	int top, boolean getContent) throws SoapException, IOException {
		return this.wsConnector.getSentUserMessagesFromDate(token, sDate, startPosition, top,
				getContent);
	}

	public DevConfig getTrackingConfig(SecurityToken token, String uid)
			throws SoapException, IOException {
		return this.wsConnector.getTrackingConfig(token, uid);
	}

	/**
	 * Both position setters return a DevConfig from the connector, as getTrackingConfig does.
	 */
	public DevConfig setTracePosition(SecurityToken token, PositionInfoList positionList)
			throws SoapException, IOException {
		return this.wsConnector.setTracePosition(token, positionList);
	}

	public DevConfig setCurrentPosition(SecurityToken token, PositionInfo positionInfo)
			throws SoapException, IOException {
		return this.wsConnector.setCurrentPosition(token, positionInfo);
	}

	/**
	 * excludeUntraced is forwarded without change.
	 */
	public ArrayList<Vehicle> getVehiclesClient (SecurityToken token, boolean excludeUntraced)
			throws SoapException, IOException {
		return this.wsConnector.getVehiclesClient(token, excludeUntraced);
	}

	public ArrayList<VehicleState> getVehicleStatesClient(SecurityToken token)
		throws SoapException, IOException  {
		return this.wsConnector.getVehicleStatesClient(token);
	}

	public ArrayList<VehicleAlarm> getAlarmsByVehicle(
			SecurityToken token, long vehicleId)
					throws SoapException, IOException {
		return this.wsConnector.getAlarmsByVehicle(token, vehicleId);
	}

	public void fireAlarms(SecurityToken token, AlarmLogList alarmLogList)
			throws SoapException, IOException {
		this.wsConnector.fireAlarms(token, alarmLogList);
	}

	/**
	 * The result type is nested in DeviceSGF and comes back exactly as the connector produced it.
	 */
	public DeviceSGF.RegisterDeviceResult registerSGFDevice(SecurityToken token, DeviceSGF device)
			throws SoapException, IOException {
		return this.wsConnector.registerSGFDevice(token, device);
	}

	/**
	 * Returns the connector's int unchanged. No value of it is interpreted here.
	 */
	public int setTrackingConfig(SecurityToken token, String uid, DevConfig devConfig)
			throws SoapException, IOException {
		return this.wsConnector.setTrackingConfig(token, uid, devConfig);
	}

	/**
	 * Needs no SecurityToken. requesterToken is a plain String distinct from the SecurityToken
	 * used elsewhere, and requestDate is a long forwarded as is.
	 */
	public CompatibilityResponse checkCompatibility(String buildVersion, String appCode,
			String appVersion, long requestDate, String requesterToken)
					throws SoapException, IOException {
		return this.wsConnector.checkCompatibility(buildVersion, appCode, appVersion, requestDate,
				requesterToken);
	}

	/**
	 * Has no return value. The two inspector lists are passed as the same objects the caller
	 * holds, and exceptions propagate unchanged.
	 */
	public void getElementsToSynchronize(SecurityToken token,
			EntitiesInspectorList personalEntityList,
			ResourcesInspectorList resourceList)
					throws SoapException, IOException {
		this.wsConnector.getElementsToSynchronize(token, personalEntityList, resourceList);
	}

	/**
	 * Adds a ResourcesLayoutConfig ahead of the two lists, which keep the same order as in
	 * getElementsToSynchronize.
	 */
	public void getElementsToSynchronizeWithDetail(SecurityToken token, ResourcesLayoutConfig layoutConfig,
			EntitiesInspectorList personalEntityList, ResourcesInspectorList resourceList)
					throws SoapException, IOException {
		this.wsConnector.getElementsToSynchronizeWithDetail(token, layoutConfig, personalEntityList,
				resourceList);
	}


	/**
	 * Takes an array of EntityUpdateInspector and a startSequence int, and returns the connector's
	 * String.
	 */
	public String getUpdateFile(SecurityToken token, EntityUpdateInspector[] entities,
			ResourcesInspectorGroup resources, int startSequence)
					throws SoapException, IOException {
		return this.wsConnector.getUpdateFile(token, entities, resources, startSequence);
	}

	/**
	 * startSequence, packageSize and packageDuplication are three adjacent-ish int arguments.
	 * Their order must match the connector's, since a swap still compiles.
	 */
	public String getUpdateFileByApp(SecurityToken token, ApplicationsInspector applications,
			ResourcesInspectorGroup resources, int startSequence, int packageSize,
			boolean portableVersion, int packageDuplication) throws SoapException, IOException {
		return this.wsConnector.getUpdateFileByApp(token, applications, resources, startSequence,
				packageSize,portableVersion, packageDuplication);
	}

	/**
	 * updateFileKey is forwarded as given, and the response wrapper comes back unchanged.
	 */
	public GetUpdateFileUrlResponse getUpdateFileUrl(SecurityToken token, String updateFileKey)
			throws SoapException, IOException {
		return this.wsConnector.getUpdateFileUrl(token, updateFileKey);
	}

	/**
	 * Has the same parameters as getUpdateFileByApp but calls a different connector method that
	 * also returns a String.
	 */
	public String getUpdateFileKeyByApp(SecurityToken token,
			ApplicationsInspector applications, ResourcesInspectorGroup resources,
			int startSequence, int packageSize, boolean portableVersion, int packageDuplication)
					throws SoapException, IOException  {
		return  this.wsConnector.getUpdateFileKeyByApp(token, applications, resources, startSequence,
				packageSize, portableVersion, packageDuplication);
	}

	/**
	 * Declares throws Exception rather than the SoapException and IOException pair used above.
	 * Callers of this method and those below must catch Exception in general.
	 */
	public Attachment getAttachmentByID (SecurityToken token, long idAttachment) throws Exception {
		return  this.wsConnector.getAttachmentByID(token, idAttachment);
	}

	/**
	 * Looks up by owner id and returns a list, where getAttachmentByID returns a single
	 * Attachment.
	 */
	public ArrayList<Attachment> getAttachmentByOwnerID (SecurityToken token, long ownerIdAttachment) throws Exception {
		return  this.wsConnector.getAttachmentByOwnerID(token, ownerIdAttachment);
	}

	/**
	 * idTypeTem is an int here, while getTemplateTaskAllMobile takes it as a long. The two methods
	 * do not share that parameter's type.
	 */
	public ArrayList<TemplateMobileContract> getTemplateAllMobile (SecurityToken token, int idTypeTem, long idPhoneType) throws Exception {
		return  this.wsConnector.getTemplateAllMobile(token, idTypeTem, idPhoneType);
	}

    public ArrayList<TaskMobileContract> getTemplateListTaskByIdTemplate (SecurityToken token, long templateId) throws Exception {
        return  this.wsConnector.getTemplateListTaskByIdTemplate(token, templateId);
    }

	/**
	 * idGroupElement comes before idTemplate. Both are longs, so swapping them compiles without
	 * complaint.
	 */
	public  TemplateGroupElementContract getGroupElementTemplate (SecurityToken token, long idGroupElement, long idTemplate) throws Exception {
		return  this.wsConnector.getGroupElementTemplate(token, idGroupElement, idTemplate);
	}

	public ArrayList<TaskMobileContract> getTemplateTaskAllMobile (SecurityToken token, int idState, long idTypeTem) throws Exception {
		return  this.wsConnector.getTemplateTaskAllMobile(token, idState, idTypeTem);
	}

	/**
	 * Returns the connector's long result directly.
	 */
	public long createJobMobile (SecurityToken token, NewJobMobileContract contract) throws Exception {
		return  this.wsConnector.createJobMobile(token, contract);
	}

	/**
	 * Returns a String rather than a date object, so parsing is left to the caller.
	 */
	public String getSystemUtcDate (SecurityToken token) throws SoapException, IOException {
		return  this.wsConnector.getSystemUtcDate(token);
	}

	/**
	 * Takes no SecurityToken, only a client code, and may throw any Exception.
	 */
	public ClientDataResponse[] getClientsByCode(String clientCode)
			throws Exception {
		return wsConnector.getClientsByCode(clientCode);
	}

	/**
	 * Also tokenless, and forwards clientCode unchanged.
	 */
	public ClientConfigResponse getConfigByClient(String clientCode)
			throws Exception {
		return wsConnector.getConfigByClient(clientCode);
	}

	/**
	 * fileName and the File object travel separately, so no consistency between the name and the
	 * file's own name is enforced here.
	 */
	public UploadDataResponse upload(
			SecurityToken token, String fileName, File file) throws Exception {
		return this.wsConnector.upload(token, fileName, file);
	}

	/**
	 * statusUrl is forwarded as a String. Nothing here builds or checks it.
	 */
	public UploadStatusResponse getStatus(SecurityToken token, String statusUrl) throws Exception {
		return this.wsConnector.getStatus(token, statusUrl);
	}

	/**
	 * Returns the connector's EntityDataResponse for the given resultUrl without inspecting it.
	 */
	public EntityDataResponse getResult(SecurityToken token, String resultUrl) throws Exception{
		return this.wsConnector.getResult(token,resultUrl);
	}


}
