package com.obrovio.webservice.services;

import com.obrovio.data.services.applications.AppLayout;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.data.services.resources.LanguageResourcesGroup;
import com.obrovio.data.services.resources.Resource;
import com.obrovio.data.services.resources.ResourcesGroup;
import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.WebService;
import com.obrovio.webservice.objects.EnvelopeRequest;
import com.obrovio.webservice.objects.EnvelopeResponse;
import com.obrovio.webservice.objects.SoapException;
import com.obrovio.webservice.objects.WebServiceParam;
import com.obrovio.webservice.responses.ResourceListResponse;
import com.obrovio.webservice.responses.ResourceResponse;
import com.obrovio.webservice.responses.ResourcesLanguageListResponse;

import java.io.IOException;

/**
 * Servicios web de recursos de traduccion
 */
public class WSResources extends WebService {


    /**
     * Constructor
     * @param url     URL de los servicios web
     * @param namespace     Espacio de nombres
     * @param serviceName   Nombre del servicio
     */
    public WSResources(String url, String namespace, String serviceName) {
        super(url, namespace, serviceName);
    }

    /**
     * Obtiene un recurso.
     * @param securityToken Token de seguridad.
     * @param resource       Recurso a obtener.
     * @return Recurso solicitado.
     * @throws SoapException
     * @throws IOException
     */
    public Resource getResource(SecurityToken securityToken, Resource resource) throws SoapException, IOException {

        EnvelopeRequest request = new EnvelopeRequest(this.getNamespace(), "ResourceRequest");
        request.addHeader("SecurityToken", securityToken.getToken(), "http://AMPlus.cic.es/services");
        request.addObject("resource", resource, "http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities" );

        // Ejecuta la peticion
        EnvelopeResponse response = this.invoke(request, "GetResource");

        ResourceResponse resourceResponse = new ResourceResponse();

        // Verifica si se ha recibido un nuevo token de seguridad
        String newToken = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
        if (!newToken.equals(""))
            securityToken.setToken(newToken);

        // Lee el recurso
        Serializer serializer = new Serializer();
        serializer.fromXML(response.getResponse());
        resourceResponse.deserialize(serializer.getPropertyList());

        return resourceResponse.getResource();
    }

    /**
     * Obtiene los recursos de un layout de aplicación.
     * @param securityToken 	Token de seguridad.
     * @param date              Fecha enviada en la peticion.
     * @param appLayout    	    Layout del que obtener los recursos.
     * @return Listado de recursos.
     * @throws SoapException
     * @throws IOException
     */
    public ResourcesGroup getResourcesAppLayout(SecurityToken securityToken, String date, AppLayout appLayout) throws SoapException, IOException {

        EnvelopeRequest request = new EnvelopeRequest(this.getNamespace(), "GetLayoutResourcesRequest");
        request.addHeader("SecurityToken", securityToken.getToken(), "http://AMPlus.cic.es/services");
        request.addParam("date", date);
        request.addObject("layout", appLayout, "http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");

        // Ejecuta la peticion
        EnvelopeResponse response = this.invoke(request, "GetResourcesAppLayout");

        ResourceListResponse resourceResponse = new ResourceListResponse();

        // Verifica si se ha recibido un nuevo token de seguridad
        String newToken = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
        if (!newToken.equals(""))
            securityToken.setToken(newToken);

        // Lee el recurso
        Serializer serializer = new Serializer();
        serializer.fromXML(response.getResponse());
        resourceResponse.deserialize(serializer.getPropertyList());

        return new ResourcesGroup(resourceResponse.getDate(), resourceResponse.getResources(),resourceResponse.getAllResources());
    }

    /**
     * Obtiene los recursos de una versión de aplicación.
     * @param securityToken 	Token de seguridad.
     * @param appVersion 		Version de la app  de la que obtener los recurso.
     * @param date		        Fecha enviada en la peticion.
     * @return Listado de de recursos.
     * @throws SoapException
     * @throws IOException
     */
    public ResourcesGroup getResourcesAppVersion(SecurityToken securityToken, ApplicationVersion appVersion, String date) throws SoapException, IOException {

        EnvelopeRequest request = new EnvelopeRequest(this.getNamespace(), "GetAppVersionResourcesRequest");
        request.addHeader("SecurityToken", securityToken.getToken(), "http://AMPlus.cic.es/services");
        request.addObject("appVersion", appVersion, "http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities");
        request.addParam("date", date);

        // Ejecuta la peticion
        EnvelopeResponse response = this.invoke(request,"GetResourcesAppVersion");

        ResourceListResponse resourceResponse = new ResourceListResponse();

        // Verifica si se ha recibido un nuevo token de seguridad
        String newToken = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
        if (!newToken.equals(""))
            securityToken.setToken(newToken);

        // Lee el recurso
        Serializer serializer = new Serializer();
        serializer.fromXML(response.getResponse());
        resourceResponse.deserialize(serializer.getPropertyList());

        return new ResourcesGroup(resourceResponse.getDate(), resourceResponse.getResources(), resourceResponse.getAllResources());
    }

    /**
     * Obtiene los recursos de un cliente.
     * @param securityToken 	Token de seguridad.
     * @param date              Fecha enviada en la peticion.
     * @return Conjunto de datos multidioma.
     * @throws SoapException
     * @throws IOException
     */
    public ResourcesGroup getResourcesClient(SecurityToken securityToken, String date) throws SoapException, IOException {

        EnvelopeRequest request = new EnvelopeRequest(this.getNamespace(), "GetClientResourcesRequest");
        request.addHeader("SecurityToken", securityToken.getToken(), "http://AMPlus.cic.es/services");
        request.addParam("date", date);

        // Ejecuta la peticion
        EnvelopeResponse response = this.invoke(request,"GetResourcesClient");

        ResourceListResponse resourceResponse = new ResourceListResponse();

        // Verifica si se ha recibido un nuevo token de seguridad
        String newToken = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
        if (!newToken.equals(""))
            securityToken.setToken(newToken);

        // Lee el recurso
        Serializer serializer = new Serializer();
        serializer.fromXML(response.getResponse());
        resourceResponse.deserialize(serializer.getPropertyList());

        return new ResourcesGroup(resourceResponse.getDate(), resourceResponse.getResources(), resourceResponse.getAllResources());
    }

    /**
     * Obtiene los recursos de AMPlus.
     * @param securityToken 	Token de seguridad.
     * @param date              Fecha enviada en la peticion.
     * @return Conjunto de datos multidioma.
     * @throws SoapException
     * @throws IOException
     */
    public ResourcesGroup getResourcesAMPlus(SecurityToken securityToken, String date) throws SoapException, IOException {

        EnvelopeRequest request = new EnvelopeRequest(this.getNamespace(), "GetAMPlusResourcesRequest");
        request.addHeader("SecurityToken", securityToken.getToken(), "http://AMPlus.cic.es/services");
        request.addParam("date", date);

        // Ejecuta la peticion
        EnvelopeResponse response = this.invoke(request,"GetResourcesAMPlus");

        ResourceListResponse resourceResponse = new ResourceListResponse();

        // Verifica si se ha recibido un nuevo token de seguridad
        String newToken = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
        if (!newToken.equals(""))
            securityToken.setToken(newToken);

        // Lee el recurso
        Serializer serializer = new Serializer();
        serializer.fromXML(response.getResponse());
        resourceResponse.deserialize(serializer.getPropertyList());

        return new ResourcesGroup(resourceResponse.getDate(), resourceResponse.getResources(), resourceResponse.getAllResources());
    }

    /**
     * Obtiene un conjunto de datos multidioma con los idiomas disponibles en el sistema.
     * @param securityToken 	Token de seguridad.
     * @param date          	Fecha enviada en la peticion.
     * @return Conjunto de datos multidioma.
     * @throws SoapException
     * @throws IOException
     */
    public LanguageResourcesGroup getResourcesLanguage(SecurityToken securityToken, String date) throws SoapException, IOException {

        EnvelopeRequest request = new EnvelopeRequest(this.getNamespace(), "GetLanguagesResourcesRequest");
        request.addHeader("SecurityToken", securityToken.getToken(), "http://AMPlus.cic.es/services");
        request.addParam("date", date);

        // Ejecuta la peticion
        EnvelopeResponse response = this.invoke(request,"GetResourcesLanguage");

        ResourcesLanguageListResponse resourceResponse = new ResourcesLanguageListResponse();

        // Verifica si se ha recibido un nuevo token de seguridad
        String newToken = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
        if (!newToken.equals(""))
            securityToken.setToken(newToken);

        // Lee el recurso
        Serializer serializer = new Serializer();
        serializer.fromXML(response.getResponse());
        resourceResponse.deserialize(serializer.getPropertyList());

        return new LanguageResourcesGroup(resourceResponse.getDate(), resourceResponse.getResources());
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
