package com.obrovio.webservice.services;

import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.WebService;
import com.obrovio.webservice.objects.EnvelopeRequest;
import com.obrovio.webservice.objects.EnvelopeResponse;
import com.obrovio.webservice.objects.SoapException;
import com.obrovio.webservice.responses.StringMessageResponse;

import java.io.IOException;

/**
 * Servicios web de sistema.
 */
public class WSSystem extends WebService {


    /**
     * Constructor
     * @param url     URL de los servicios web
     * @param namespace     Espacio de nombres
     * @param serviceName   Nombre del servicio
     */
    public WSSystem(String url, String namespace, String serviceName) {
        super(url, namespace, serviceName);
    }

    /**
     * Obtiene la fecha UTC del sistema.
     * @param securityToken Token de seguridad.
     * @return Cadena que representa la fecha.
     * @throws SoapException
     * @throws IOException
     */
    public String getSystemUtcDate(SecurityToken securityToken) throws SoapException, IOException {

        EnvelopeRequest request = new EnvelopeRequest(this.getNamespace(), "EmptyRequest");
        request.addHeader("SecurityToken", securityToken.getToken(), "http://AMPlus.cic.es/services");

        // Ejecuta la peticion
        EnvelopeResponse response = this.invoke(request,"getSystemUTCDate");

        StringMessageResponse messageResponse = new StringMessageResponse();

        // Lee el recurso
        Serializer serializer = new Serializer();
        serializer.fromXML(response.getResponse());
        messageResponse.deserialize(serializer.getPropertyList());

        return messageResponse.getValue();
    }

}
