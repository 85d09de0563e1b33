/*
 * Wraps a SOAP-style entity service: each public method builds an EnvelopeRequest with the
 * caller's security token as a header, adds parameters and serialized objects, and sends it
 * through WebService.invoke under an operation name. The method then parses the response body with
 * Serializer into a typed response object. The read methods write their results back into the
 * EntityVersion they were given and return true. The write methods return the server's EntityData
 * after copying row ids across from the submitted rows by position. The SecurityToken object is
 * shared, mutable state: each call reads it before sending, and the call replaces its value when
 * the response header carries a non-empty token, so the next call on the same object sends the
 * newer value.
 */
package com.obrovio.webservice.services;

import com.obrovio.data.services.entities.DeviceInfo;
import com.obrovio.data.services.entities.EntityData;
import com.obrovio.data.services.entities.EntityRow;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.FilterGroup;
import com.obrovio.data.services.entities.GroupedFilter;
import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.WebService;
import com.obrovio.webservice.objects.EnvelopeRequest;
import com.obrovio.webservice.objects.EnvelopeResponse;
import com.obrovio.webservice.objects.SoapException;
import com.obrovio.webservice.objects.WebServiceParam;
import com.obrovio.webservice.responses.EmptyResponse;
import com.obrovio.webservice.responses.GetDataBlobFieldResponse;
import com.obrovio.webservice.responses.GetDataEntityResponse;
import com.obrovio.webservice.responses.GetEntityResponse;
import com.obrovio.webservice.responses.GetJsonDataEntityResponse;
import com.obrovio.webservice.responses.SetDataEntityResponse;
import com.obrovio.webservice.rest.request.BooleanArrayRequest;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Declares no fields of its own; host, namespace and path are held by WebService, and each request
 * is built from scratch per call.
 */
public class WSEntities extends WebService {

	/**
	 * The namespace given here is what getNamespace returns, and every request element in this
	 * class is created in it.
	 */
	public WSEntities(String host, String namespace, String path) {
		super(host, namespace, path);
	}
	
	/**
	 * Shares its whole body with getDataBlobEntity through the private getDataEntity; the two
	 * differ only in the operation name passed to invoke, while the request element stays
	 * "GetDataEntityRequestComplete".
	 */
	public boolean getDataEntity(SecurityToken st, EntityVersion ev, 
			FilterGroup fg, int nPage, int nRecords) throws SoapException, IOException {
		return getDataEntity(st, ev, fg, nPage, nRecords, "GetDataEntity");
	}
	
	public boolean getDataBlobEntity(SecurityToken st, EntityVersion ev, 
			FilterGroup fg, int nPage, int nRecords) throws SoapException, IOException {
		return getDataEntity(st, ev, fg, nPage, nRecords, "GetDataBlobEntity");
	}
	
	/**
	 * Same split as getDataEntity and getDataBlobEntity, but the filter is a GroupedFilter and the
	 * private helper sends a "GetDataEntityWithGroupedFilterRequest" element.
	 */
	public boolean getDataEntityWithGroupedFilter(SecurityToken st, EntityVersion ev,
			GroupedFilter gf, int nPage, int nRecords) throws SoapException, IOException {
		return getDataEntityWithGroupedFilter(st, ev, gf, nPage, nRecords, "GetDataEntityWithGroupedFilter");
	}

	public boolean getDataBlobEntityWithGroupedFilter(SecurityToken st, EntityVersion ev,
			GroupedFilter gf, int nPage, int nRecords) throws SoapException, IOException {
		return getDataEntityWithGroupedFilter(st, ev, gf, nPage, nRecords, "GetDataBlobEntityWithGroupedFilter");
	}
	
	/**
	 * Sends the entity version, filter, language id, page, record count and sort. The fetched page
	 * is written into ev rather than returned; the return value is always true, and any failure
	 * leaves through an exception.
	 */
	public boolean getDataEntityLang(SecurityToken st, EntityVersion ev, 
			FilterGroup fg, int nPage, int nRecords, long idLang, String sort)
					throws SoapException, IOException {
		EnvelopeRequest request = new EnvelopeRequest(getNamespace(), "GetDataEntityRequest");
		request.addHeader("SecurityToken", st.getToken(), "http://ws.example/services");
		request.addObject("entityVersion", ev, 
				"http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");
		request.addObject("filter", fg, 
				"http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");
		// Numeric arguments travel as decimal strings, e.g. idLang 3 and nRecords 50 become "3"
		// and "50".
		request.addParam("idLang", String.valueOf(idLang));
		request.addParam("nPagina", String.valueOf(nPage));
		request.addParam("nRegistros", String.valueOf(nRecords));
		request.addParam("sort", sort);
		
		EnvelopeResponse response = invoke(request, "GetDataEntityLang");
		
		// getNewToken yields "" when the header is absent or has no value, and an explicit empty
		// value also compares equal to "", so in all three cases the old token is kept.
		String newToken = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
		if (!newToken.equals("")) {
			st.setToken(newToken);
		}
		
		GetDataEntityResponse gdr = new GetDataEntityResponse();
		Serializer ser = new Serializer();
		// The XML body becomes a property list that the response object reads. The lines after
		// this one call getData() on the result, so the response must contain a data part.
		ser.fromXML(response.getResponse());
		gdr.deserialize(ser.getPropertyList());
		
		// ev is the same object that was serialized into the request, so after this call it holds
		// the server's timestamp, serialized rows, row states and record count in place of what
		// was sent.
		ev.setFechaHora(gdr.getFechaHora());
		ev.setXmlDataSerialized(gdr.getData().getXmlDataSerialized());
		ev.setXmlRowState(gdr.getData().getXmlRowState());
		ev.setRegCount(gdr.getData().getRegCount());
		return true;
	}
	
	/**
	 * Same flow as getDataEntityLang, but the filter is a GroupedFilter and an optional
	 * per-request sort direction array is added.
	 */
	public boolean getDataEntityLangWithGroupedFilter(SecurityToken st, EntityVersion ev, 
			GroupedFilter gf, int nPage, int nRecords, long idLang, String sort, boolean[] sortISASC)
					throws SoapException, IOException {
		EnvelopeRequest request = new EnvelopeRequest(getNamespace(), "GetDataEntityLangWithGroupedFilterRequest");
		request.addHeader("SecurityToken", st.getToken(), "http://ws.example/services");
		request.addObject("entityVersion", ev, 
				"http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");
		request.addObject("filter", gf, 
				"http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");
		request.addParam("idLang", String.valueOf(idLang));
		request.addParam("nPagina", String.valueOf(nPage));
		request.addParam("nRegistros", String.valueOf(nRecords));
		request.addParam("sort", sort);
		// The sortIsASC element is only added for a non-null, non-empty array, so null and an
		// empty array produce identical requests; e.g. {true, false} is wrapped in a
		// BooleanArrayRequest and sent in the arrays namespace.
		if ((sortISASC != null) && (sortISASC.length > 0))
			request.addObject("sortIsASC", new BooleanArrayRequest(sortISASC),
					"http://schemas.microsoft.com/2003/10/Serialization/Arrays");
		
		EnvelopeResponse response = invoke(request, "GetDataEntityLangWithGroupedFilter");
		
		String newToken = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
		if (!newToken.equals("")) {
			st.setToken(newToken);
		}
		
		GetDataEntityResponse gdr = new GetDataEntityResponse();
		Serializer ser = new Serializer();
		ser.fromXML(response.getResponse());
		gdr.deserialize(ser.getPropertyList());
		
		ev.setFechaHora(gdr.getFechaHora());
		ev.setXmlDataSerialized(gdr.getData().getXmlDataSerialized());
		ev.setXmlRowState(gdr.getData().getXmlRowState());
		ev.setRegCount(gdr.getData().getRegCount());
		return true;
	}
	
	/**
	 * Identifies the entity by its EntityID and EntityVersionID strings instead of sending the
	 * whole EntityVersion object, and names the language parameter LanguageID. ev must have a
	 * non-null identity and version id, because getString is called on both before anything is
	 * sent.
	 */
	public boolean getEntityData(SecurityToken st, EntityVersion ev, 
			GroupedFilter gf, int nPage, int nRecords, long idLang, String sort, boolean[] sortISASC)
					throws SoapException, IOException {
		EnvelopeRequest request = new EnvelopeRequest(getNamespace(), "GetEntityDataRequest");
		request.addHeader("SecurityToken", st.getToken(), "http://ws.example/services");
		request.addParam("EntityID", ev.getIdentity().getString());
		request.addParam("EntityVersionID", ev.getIdEntityVersion().getString());
		request.addObject("filter", gf, 
				"http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");
		request.addParam("LanguageID", String.valueOf(idLang));
		request.addParam("nPagina", String.valueOf(nPage));
		request.addParam("nRegistros", String.valueOf(nRecords));
		request.addParam("sort", sort);
		if ((sortISASC != null) && (sortISASC.length > 0))
			request.addObject("sortIsASC", new BooleanArrayRequest(sortISASC),
					"http://schemas.microsoft.com/2003/10/Serialization/Arrays");
		
		EnvelopeResponse response = invoke(request, "GetEntityData");
		
		String newToken = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
		if (!newToken.equals("")) {
			st.setToken(newToken);
		}
		
		GetDataEntityResponse gdr = new GetDataEntityResponse();
		Serializer ser = new Serializer();
		ser.fromXML(response.getResponse());
		gdr.deserialize(ser.getPropertyList());
		
		ev.setFechaHora(gdr.getFechaHora());
		ev.setXmlDataSerialized(gdr.getData().getXmlDataSerialized());
		ev.setXmlRowState(gdr.getData().getXmlRowState());
		ev.setRegCount(gdr.getData().getRegCount());
		return true;
	}
	
	/**
	 * Private body shared by getDataEntity and getDataBlobEntity. type is used only as the
	 * operation name for invoke. Unlike the Lang variants, no language or sort parameters are
	 * sent.
	 */
	private boolean getDataEntity(SecurityToken st, EntityVersion ev, 
			FilterGroup fg, int nPage, int nRecords, String type) throws SoapException, IOException {
		EnvelopeRequest request = new EnvelopeRequest(getNamespace(), "GetDataEntityRequestComplete");
		request.addHeader("SecurityToken", st.getToken(), "http://ws.example/services");
		request.addObject("entityVersion", ev, 
				"http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");
		request.addObject("filter", fg, 
				"http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");
		request.addParam("nPagina", String.valueOf(nPage));
		request.addParam("nRegistros", String.valueOf(nRecords));
		
		EnvelopeResponse response = invoke(request, type);
		
		String newToken = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
		if (!newToken.equals("")) {
			st.setToken(newToken);
		}
		
		GetDataEntityResponse gdr = new GetDataEntityResponse();
		Serializer ser = new Serializer();
		ser.fromXML(response.getResponse());
		gdr.deserialize(ser.getPropertyList());
		
		ev.setFechaHora(gdr.getFechaHora());
		ev.setXmlDataSerialized(gdr.getData().getXmlDataSerialized());
		ev.setXmlRowState(gdr.getData().getXmlRowState());
		ev.setRegCount(gdr.getData().getRegCount());
		return true;
	}

	/**
	 * Private body for the two grouped-filter public methods. It follows getDataEntity step for
	 * step, with a GroupedFilter in place of the FilterGroup.
	 */
	private boolean getDataEntityWithGroupedFilter(SecurityToken st,
			EntityVersion ev, GroupedFilter gf, int nPage, int nRecords, String type)
					throws SoapException, IOException {
		EnvelopeRequest request = new EnvelopeRequest(getNamespace(), "GetDataEntityWithGroupedFilterRequest");
		request.addHeader("SecurityToken", st.getToken(), "http://ws.example/services");
		request.addObject("entityVersion", ev, 
				"http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");
		request.addObject("filter", gf, 
				"http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");
		request.addParam("nPagina", String.valueOf(nPage));
		request.addParam("nRegistros", String.valueOf(nRecords));
		
		EnvelopeResponse response = invoke(request, type);
		
		String newToken = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
		if (!newToken.equals("")) {
			st.setToken(newToken);
		}
		
		GetDataEntityResponse gdr = new GetDataEntityResponse();
		Serializer ser = new Serializer();
		ser.fromXML(response.getResponse());
		gdr.deserialize(ser.getPropertyList());
		
		ev.setFechaHora(gdr.getFechaHora());
		ev.setXmlDataSerialized(gdr.getData().getXmlDataSerialized());
		ev.setXmlRowState(gdr.getData().getXmlRowState());
		ev.setRegCount(gdr.getData().getRegCount());
		return true;
	}
	
	/**
	 * Returns the value of one field of one record, selected by PK and field name, as the string
	 * held in GetDataBlobFieldResponse. Unlike the data-entity reads, it leaves ev unchanged and
	 * only serializes it into the request.
	 */
	public String getDataBlobField(SecurityToken st, EntityVersion ev, 
			String pk, String fieldname) throws SoapException, IOException {
		EnvelopeRequest request = new EnvelopeRequest(getNamespace(), "GetDataBlobFieldRequest");
		request.addHeader("SecurityToken", st.getToken(), "http://ws.example/services");
		request.addParam("PK", pk);
		request.addObject("entityVersion", ev,
				"http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");
		request.addParam("fieldName", fieldname);
		
		EnvelopeResponse response = invoke(request, "GetDataBlobField");
		
		String newToken = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
		if (!newToken.equals("")) {
			st.setToken(newToken);
		}
		
		GetDataBlobFieldResponse gdbfr = new GetDataBlobFieldResponse();
		Serializer ser = new Serializer();
		ser.fromXML(response.getResponse());
		gdbfr.deserialize(ser.getPropertyList());
		
		return gdbfr.getData();
	}
	
	/**
	 * Same result as getDataBlobField, but the entity is addressed by its EntityID and
	 * EntityVersionID strings. FieldName is added before PK here, the reverse of the order used by
	 * getDataBlobField.
	 */
	public String getEntityDataBlobField(SecurityToken st, EntityVersion ev,
			String pk, String fieldname) throws SoapException, IOException {
		EnvelopeRequest request = new EnvelopeRequest(getNamespace(), "GetEntityDataBlobFieldRequest");
		request.addHeader("SecurityToken", st.getToken(), "http://ws.example/services");
		request.addParam("EntityID", ev.getIdentity().getString());
		request.addParam("EntityVersionID", ev.getIdEntityVersion().getString());
		request.addParam("FieldName", fieldname);
		request.addParam("PK", pk);
		
		EnvelopeResponse response = invoke(request, "GetEntityDataBlobField");
		
		String newToken = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
		if (!newToken.equals("")) {
			st.setToken(newToken);
		}
		
		GetDataBlobFieldResponse gdbfr = new GetDataBlobFieldResponse();
		Serializer ser = new Serializer();
		ser.fromXML(response.getResponse());
		gdbfr.deserialize(ser.getPropertyList());
		
		return gdbfr.getData();
	}
	
	/**
	 * Sends ev's current serialized data and row state twice: once wrapped in an EntityData
	 * element, and once inside the full entityVersion. Returns the server's EntityData, or null
	 * when the response carries none, and ev itself is not updated.
	 */
	public EntityData setDataEntity(SecurityToken st, EntityVersion ev)
			throws SoapException, IOException {
		EnvelopeRequest request = new EnvelopeRequest(getNamespace(), "SetDataEntityRequest");
		request.addHeader("SecurityToken", st.getToken(), "http://ws.example/services");
		
		// ed is built from ev's current data and row state. The row-id step below reads its rows
		// back from ed.
		EntityData ed = new EntityData();
		ed.setXmlDataSerialized(ev.getXmlDataSerialized());
		ed.setXmlRowState(ev.getXmlRowState());
		
		request.addObject("entityData", ed, 
				"http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");
		request.addObject("entityVersion", ev, 
				"http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");
		
		EnvelopeResponse response = invoke(request, "SetDataEntity");
		
		String newToken = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
		if (!newToken.equals("")) {
			st.setToken(newToken);
		}
		
		SetDataEntityResponse sder = new SetDataEntityResponse();
		Serializer ser = new Serializer();
		ser.fromXML(response.getResponse());
		sder.deserialize(ser.getPropertyList());
		
		EntityData response_ed = sder.getData();
		
		// Rows are matched by position: returned row i takes the row id of submitted row i.
		// Suppose 3 rows are sent and 4 come back. Rows 0 to 2 get the local ids. For row 3,
		// last_rows.get(3) throws IndexOutOfBoundsException, which is caught, so that row keeps
		// whatever id the server gave. If fewer rows come back, the surplus submitted ids are
		// simply not used.
		if (response_ed != null) {		
			ArrayList<EntityRow> last_rows = ed.getXmlDataSerialized().getEntity().getRows();
			ArrayList<EntityRow> new_rows = response_ed.getXmlDataSerialized().getEntity().getRows();
			for (int i=0; i<new_rows.size(); i++) {
				try {
					new_rows.get(i).setRowId(last_rows.get(i).getRowId());
				} catch (IndexOutOfBoundsException ioobe) {}
			}
		}
		return response_ed;
	}
	
	/**
	 * Identical to setDataEntity except for the extra idLanguage parameter and the request and
	 * operation names.
	 */
	public EntityData setDataEntityLang(SecurityToken st, EntityVersion ev, long language)
			throws SoapException, IOException {
		EnvelopeRequest request = new EnvelopeRequest(getNamespace(), "SetDataEntityLangRequest");
		request.addHeader("SecurityToken", st.getToken(), "http://ws.example/services");
		
		EntityData ed = new EntityData();
		ed.setXmlDataSerialized(ev.getXmlDataSerialized());
		ed.setXmlRowState(ev.getXmlRowState());
		
		request.addObject("entityData", ed, 
				"http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");
		request.addObject("entityVersion", ev, 
				"http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");
		// The language id is sent as a decimal string, e.g. 2 becomes "2".
		request.addParam("idLanguage", String.valueOf(language));
		
		EnvelopeResponse response = invoke(request, "SetDataEntityLang");
		
		String newToken = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
		if (!newToken.equals("")) {
			st.setToken(newToken);
		}
		
		SetDataEntityResponse sder = new SetDataEntityResponse();
		Serializer ser = new Serializer();
		ser.fromXML(response.getResponse());
		sder.deserialize(ser.getPropertyList());
		
		EntityData response_ed = sder.getData();
		
		if (response_ed != null) {		
			ArrayList<EntityRow> last_rows = ed.getXmlDataSerialized().getEntity().getRows();
			ArrayList<EntityRow> new_rows = response_ed.getXmlDataSerialized().getEntity().getRows();
			for (int i=0; i<new_rows.size(); i++) {
				try {
					new_rows.get(i).setRowId(last_rows.get(i).getRowId());
				} catch (IndexOutOfBoundsException ioobe) {}
			}
		}
		return response_ed;
	}
	
	/**
	 * Adds an optional operation id to setDataEntityLang's request. Row ids are copied back by
	 * position in the same way.
	 */
	public EntityData setDataEntityLangOp(SecurityToken st, EntityVersion ev, long language, String opID)
			throws SoapException, IOException {
		EnvelopeRequest request = new EnvelopeRequest(getNamespace(), "SetDataEntityLangOpRequest");
		request.addHeader("SecurityToken", st.getToken(), "http://ws.example/services");
		
		EntityData ed = new EntityData();
		ed.setXmlDataSerialized(ev.getXmlDataSerialized());
		ed.setXmlRowState(ev.getXmlRowState());
		
		// A null opID leaves the OperationID element out entirely rather than sending an empty
		// value.
		if (opID != null) {
			request.addParam("OperationID", opID);
		}
		
		request.addObject("entityData", ed, 
				"http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");
		request.addObject("entityVersion", ev, 
				"http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");
		request.addParam("idLanguage", String.valueOf(language));
		
		EnvelopeResponse response = invoke(request, "SetDataEntityLangOp");
		
		String newToken = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
		if (!newToken.equals("")) {
			st.setToken(newToken);
		}
		
		SetDataEntityResponse sder = new SetDataEntityResponse();
		Serializer ser = new Serializer();
		ser.fromXML(response.getResponse());
		sder.deserialize(ser.getPropertyList());
		
		EntityData response_ed = sder.getData();
		
		if (response_ed != null) {		
			ArrayList<EntityRow> last_rows = ed.getXmlDataSerialized().getEntity().getRows();
			ArrayList<EntityRow> new_rows = response_ed.getXmlDataSerialized().getEntity().getRows();
			for (int i=0; i<new_rows.size(); i++) {
				try {
					new_rows.get(i).setRowId(last_rows.get(i).getRowId());
				} catch (IndexOutOfBoundsException ioobe) {}
			}
		}
		return response_ed;
	}
	
	/**
	 * Addresses the entity by its EntityID, EntityVersionID and LanguageID strings. The serialized
	 * data and row state are sent as their own elements, with no namespace and no EntityData
	 * wrapper, and the server's EntityData is returned, which may be null.
	 */
	public EntityData saveEntityData(SecurityToken st, EntityVersion ev, long language, String opID)
			throws SoapException, IOException {
		EnvelopeRequest request = new EnvelopeRequest(getNamespace(), "SaveEntityDataRequest");
		request.addHeader("SecurityToken", st.getToken(), "http://ws.example/services");
		
		request.addParam("EntityID", ev.getIdentity().getString());
		request.addParam("EntityVersionID", ev.getIdEntityVersion().getString());
		request.addParam("LanguageID", String.valueOf(language));
		
		if (opID != null) {
			request.addParam("OperationID", opID);
		}
		
		// The row state goes through addList, while the serialized data goes through addObject.
		request.addObject("XmlDataSerialized", ev.getXmlDataSerialized());
		request.addList("XmlRowState", ev.getXmlRowState());
		
		EnvelopeResponse response = invoke(request, "SaveEntityData");
		
		String newToken = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
		if (!newToken.equals("")) {
			st.setToken(newToken);
		}
		
		SetDataEntityResponse sder = new SetDataEntityResponse();
		Serializer ser = new Serializer();
		ser.fromXML(response.getResponse());
		sder.deserialize(ser.getPropertyList());
		
		EntityData response_ed = sder.getData();
		
		if (response_ed != null) {		
			// No wrapper exists in this method, so the submitted rows are read straight from ev.
			// The row ids are then copied by position, and extra returned rows keep their server
			// ids as in setDataEntity.
			ArrayList<EntityRow> last_rows = ev.getXmlDataSerialized().getEntity().getRows();
			ArrayList<EntityRow> new_rows = response_ed.getXmlDataSerialized().getEntity().getRows();
			for (int i=0; i<new_rows.size(); i++) {
				try {
					new_rows.get(i).setRowId(last_rows.get(i).getRowId());
				} catch (IndexOutOfBoundsException ioobe) {}
			}
		}
		return response_ed;
	}
	
	/**
	 * Sends a DeviceInfo object. The reply is parsed into an EmptyResponse whose contents are
	 * never read, and the method returns true whenever invoke and parsing finish without throwing.
	 */
	public boolean sendDeviceInfo(SecurityToken st, DeviceInfo di)
			throws SoapException, IOException {
		EnvelopeRequest request = new EnvelopeRequest(getNamespace(), "SendDevideInfoRequest");
		request.addHeader("SecurityToken", st.getToken(), "http://ws.example/services");
		
		request.addObject("deviceInfo", di, 
				"http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");
		
		// The token refresh below happens even though this call returns no data, so the caller's
		// SecurityToken still picks up a new value from this reply.
		EnvelopeResponse response = invoke(request, "SendDeviceInfo");
		
		EmptyResponse er = new EmptyResponse();
		
		String newToken = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
		if (!newToken.equals("")) {
			st.setToken(newToken);
		}
		
		Serializer ser = new Serializer();
		ser.fromXML(response.getResponse());
		er.deserialize(ser.getPropertyList());
		
		return true;
	}
	
	/**
	 * Looks an entity up by name and hands back the whole deserialized GetEntityResponse, so the
	 * caller reads whatever fields it needs from it.
	 */
	public GetEntityResponse getEntity(SecurityToken st, String name)
			throws SoapException, IOException {
		EnvelopeRequest request = new EnvelopeRequest(getNamespace(), "GetEntityRequest");
		request.addHeader("SecurityToken", st.getToken(), "http://ws.example/services");
		
		request.addParam("name", name);
		
		EnvelopeResponse response = invoke(request, "GetEntity");
		
		String newToken = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
		if (!newToken.equals("")) {
			st.setToken(newToken);
		}
		
		GetEntityResponse ger = new GetEntityResponse();
		Serializer ser = new Serializer();
		ser.fromXML(response.getResponse());
		ger.deserialize(ser.getPropertyList());
		
		return ger;
	}
	
	/**
	 * Builds a query from optional clause strings and returns the deserialized
	 * GetJsonDataEntityResponse. The clauses are passed through unchanged; nothing here checks or
	 * combines them.
	 */
	public GetJsonDataEntityResponse getDataEntityQuery(SecurityToken st,
			String from, String join, String limit, String orderBy, String page,
			String select, String where, String groupBy, int responseType)
					throws SoapException, IOException {
		EnvelopeRequest request = new EnvelopeRequest(getNamespace(), "GetDataEntityComplexRequest");
		request.addHeader("SecurityToken", st.getToken(), "http://ws.example/services");
		
		// Each clause is sent only when non-null. For example, from="Orders" with every other
		// clause null produces just a From parameter and the ResponseType parameter.
		if (from != null) {
			request.addParam("From", from);
		}
		if (join != null) {
			request.addParam("Join", join);
		}
		if (limit != null) {
			request.addParam("Limit", limit);
		}
		if (orderBy != null) {
			request.addParam("OrderBy", orderBy);
		}
		if (page != null) {
			request.addParam("Page", page);
		}
		if (select != null) {
			request.addParam("Select", select);
		}
		if (where != null) {
			request.addParam("Where", where);
		}
		if (groupBy != null) {
			request.addParam("GroupBy", groupBy);
		}
		// ResponseType is the only parameter always present; the int is sent as its decimal
		// string.
		request.addParam("ResponseType", String.valueOf(responseType));
		
		EnvelopeResponse response = invoke(request, "GetDataEntityQuery");
		
		String newToken = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
		if (!newToken.equals("")) {
			st.setToken(newToken);
		}
		
		GetJsonDataEntityResponse gjder = new GetJsonDataEntityResponse();
		Serializer ser = new Serializer();
		ser.fromXML(response.getResponse());
		gjder.deserialize(ser.getPropertyList());
		
		return gjder;
	}

	/**
	 * Turns a possibly missing token header into a plain string. A null parameter or a null value
	 * both give "", which lets every caller test the result with equals("") without checking for
	 * null.
	 */
	private String getNewToken(WebServiceParam parameter) {
		if ((parameter != null) && (parameter.getValue() != null)) {
			return parameter.getValue();
		}
		return "";
	}
}
