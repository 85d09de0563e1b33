package com.obrovio.webservice.services;

import com.obrovio.data.services.applications.SchemaVersion;
import com.obrovio.data.services.entities.FilterGroup;
import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.webservice.WebService;
import com.obrovio.webservice.objects.EnvelopeRequest;
import com.obrovio.webservice.objects.EnvelopeResponse;
import com.obrovio.webservice.objects.SoapException;
import com.obrovio.webservice.objects.WebServiceParam;

import java.io.IOException;

/**
 * Servicios web de esquemas.
 */
public class WSSchemas extends WebService {


    /**
     * Constructor
     * @param url     URL de los servicios web
     * @param namespace     Espacio de nombres
     * @param serviceName   Nombre del servicio
     */
    public WSSchemas(String url, String namespace, String serviceName) {
        super(url, namespace, serviceName);
    }

    /**
     * Solicita el schema de datos.
     * @param securityToken Token de seguridad.
     * @param filterGroup   Grupo de filtros a aplicar al resultado de los datos.
     * @param languageId    Identificador del idioma a obtener.
     * @param nPage         Numero de la página para paginación del resultado.
     * @param nRecords      Número de registros máximos por página.
     * @param schemaVersion Esquema con el que se sincroniza el dispositivo.
     * @return true si ha tenido éxito.
     * @throws SoapException
     * @throws IOException
     */
    public boolean getDataSchema(SecurityToken securityToken, FilterGroup filterGroup, int languageId, int nPage, int nRecords, SchemaVersion schemaVersion) throws SoapException, IOException {

        EnvelopeRequest request = new EnvelopeRequest(this.getNamespace(), "GetDataSchemaRequest");
        request.addHeader("SecurityToken", securityToken.getToken(), "http://AMPlus.cic.es/services");
        request.addObject("filter", filterGroup, "http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");
        request.addParam("idLanguage", String.valueOf(languageId));
        request.addParam("nPagina", String.valueOf(nPage));
        request.addParam("nRegistros", String.valueOf(nRecords));
        request.addObject("schemaVersion", schemaVersion, "http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");

        // Ejecuta la peticion
        EnvelopeResponse response = this.invoke(request, "GetDataSchema");

        // Verifica si se ha recibido un nuevo token de seguridad
        String newToken = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
        if (!newToken.equals(""))
            securityToken.setToken(newToken);

        return true;
    }

    //******** METODOS PRIVADOS ********/

    /**
     * Devuelve el token de seguridad.
     * @param tokenParam Parámetro que contiene el token.
     * @return Cadena que representa el token de seguridad.
     */
    private String getNewToken(WebServiceParam tokenParam) {
        if ((tokenParam != null) && (tokenParam.getValue() != null))
            return tokenParam.getValue();
        return "";
    }
}
