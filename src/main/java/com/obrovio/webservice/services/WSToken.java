package com.obrovio.webservice.services;

import com.obrovio.data.services.token.Credentials;
import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.utils.Base64Helper;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.WebService;
import com.obrovio.webservice.objects.EnvelopeRequest;
import com.obrovio.webservice.objects.EnvelopeResponse;
import com.obrovio.webservice.objects.SoapException;
import com.obrovio.webservice.responses.IssueResponse;

import java.io.IOException;

/**
 * Servicios web de token
 */
public class WSToken extends WebService {

    /**
     * Constructor
     * @param url     URL de los servicios web
     * @param namespace     Espacio de nombres
     * @param serviceName   Nombre del servicio
     */
    public WSToken(String url, String namespace, String serviceName) {
        super(url, namespace, serviceName);
    }

    /**
     * Obtiene un token básico.
     * @param securityToken Token de seguridad.
     * @param credentials   Credenciales del usuario.
     * @param deviceId      Identificador del dispositivo.
     * @return true si ha tenido éxito.
     * @throws SoapException
     * @throws IOException
     */
    public boolean login(SecurityToken securityToken, Credentials credentials, String deviceId) throws SoapException, IOException {

        EnvelopeRequest request = new EnvelopeRequest(this.getNamespace(), "IssueRequest");
        request.addHeader("IMEI", deviceId);
        request.addHeader("ICC", "12345");
        request.addObject("credentials", credentials, "http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Security.Credentials");

        // Ejecuta la peticion
        EnvelopeResponse response = this.invoke(request,"Issue");

        IssueResponse issueResponse = new IssueResponse();

        // Lee el recurso
        Serializer serializer = new Serializer();
        serializer.fromXML(response.getResponse());
        issueResponse.deserialize(serializer.getPropertyList());

        // Guarda el token
        securityToken.setToken(issueResponse.getToken());

        return true;
    }

    /**
     * Obtiene un token básico.
     * @param securityToken Token de seguridad.
     * @param appCode       Código de la aplicación.
     * @param deviceId      Identificador del dispositivo.
     * @param deviceName    Nombre del dispositivo.
     * @param platform      Tipo de plataforma (iOS, Android...).
     * @param osVersion     Versión del sistema operativo.
     * @param pushId        Identificador del token para la nofificación push.
     * @param credentials   Credenciales del usuario.
     * @return true si ha tenido éxito.
     * @throws SoapException
     * @throws IOException
     */
    public boolean login(SecurityToken securityToken, String appCode, String deviceId, String deviceName, String platform, String osVersion, String pushId, Credentials credentials) throws SoapException, IOException {

        EnvelopeRequest request = new EnvelopeRequest(this.getNamespace(), "LoginRequest");
        request.addParam("AppCode", appCode);
        request.addParam("DeviceUid", deviceId);
        request.addParam("Name", deviceName);
        request.addParam("Platform", platform);
        request.addParam("PlatformVersion", osVersion);
        request.addParam("PushToken", Base64Helper.encodeToString(pushId));
        request.addObject("credentials", credentials, "http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Security.Credentials");

        // Ejecuta la peticion
        EnvelopeResponse response = this.invoke(request,"Login");

        IssueResponse issueResponse = new IssueResponse();

        // Lee el recurso
        Serializer serializer = new Serializer();
        serializer.fromXML(response.getResponse());
        issueResponse.deserialize(serializer.getPropertyList());

        // Guarda el token
        securityToken.setToken(issueResponse.getToken());

        return true;
    }

    /**
     * Obtiene un token básico.
     * @param securityToken Token de seguridad.
     * @param appCode       Código de la aplicación.
     * @param deviceId      Identificador del dispositivo.
     * @param deviceName    Nombre del dispositivo.
     * @param platform      Tipo de plataforma (iOS, Android...).
     * @param osVersion     Versión del sistema operativo.
     * @param pushId        Identificador del token para la nofificación push.
     * @param credentials   Credenciales del usuario.
     * @param languageId    Identificador del idioma.
     * @param serviceNotifier   Proveedor del servicio de noficicación push.
     * @return true si ha tenido éxito.
     * @throws SoapException
     * @throws IOException
     */
    public boolean login(SecurityToken securityToken, String appCode, String deviceId, String deviceName, String platform, String osVersion, String pushId, Credentials credentials, long languageId, int serviceNotifier) throws SoapException, IOException {

        EnvelopeRequest request = new EnvelopeRequest(this.getNamespace(), "LoginRequest");
        request.addParam("AppCode", appCode);
        request.addParam("DeviceUid", deviceId);
        request.addParam("LanguageID", String.valueOf(languageId));
        request.addParam("Name", deviceName);
        request.addParam("NotificationService", String.valueOf(serviceNotifier));
        request.addParam("Platform", platform);
        request.addParam("PlatformVersion", osVersion);
        request.addParam("PushToken", Base64Helper.encodeToString(pushId));
        request.addObject("credentials", credentials, "http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Security.Credentials");

        // Ejecuta la peticion
        EnvelopeResponse response = this.invoke(request,"Login");

        IssueResponse issueResponse = new IssueResponse();

        // Lee el recurso
        Serializer serializer = new Serializer();
        serializer.fromXML(response.getResponse());
        issueResponse.deserialize(serializer.getPropertyList());

        // Guarda el token
        securityToken.setToken(issueResponse.getToken());

        return true;
    }
}
