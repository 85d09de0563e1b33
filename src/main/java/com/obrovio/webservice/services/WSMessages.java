package com.obrovio.webservice.services;

import com.obrovio.data.services.messages.Message;
import com.obrovio.data.services.messages.MessageCategory;
import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.WebService;
import com.obrovio.webservice.objects.EnvelopeRequest;
import com.obrovio.webservice.objects.EnvelopeResponse;
import com.obrovio.webservice.objects.SoapException;
import com.obrovio.webservice.objects.WebServiceParam;
import com.obrovio.webservice.responses.LongMessageResponse;
import com.obrovio.webservice.responses.MessageCategoriesListResponse;
import com.obrovio.webservice.responses.MessageListResponse;
import com.obrovio.webservice.responses.MessageResponse;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Servicios web de mensajes
 */
public class WSMessages extends WebService {

    /**
     * Constructor
     * @param url     URL de los servicios web
     * @param namespace     Espacio de nombres
     * @param serviceName   Nombre del servicio
     */
    public WSMessages(String url, String namespace, String serviceName) {
        super(url, namespace, serviceName);
    }


    /**
     * Envía un mensaje.
     * @param securityToken Token de seguridad.
     * @param newMessage Mensaje con los datos del usuario a enviar.
     * @throws SoapException
     * @throws IOException
     */
    public void sendMessage(SecurityToken securityToken, Message newMessage) throws SoapException, IOException {

        EnvelopeRequest request = new EnvelopeRequest(this.getNamespace(), "MessageRequest");
        request.addHeader("SecurityToken", securityToken.getToken(), "http://AMPlus.cic.es/services");
        request.addObject("Message", newMessage, "http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.WS.External");

        // Ejecuta la peticion
        EnvelopeResponse response = this.invoke(request, "SendMessage");

        LongMessageResponse longResponse = new LongMessageResponse();

        // Obtiene el token
        String newToken = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
        if (!newToken.equals(""))
            securityToken.setToken(newToken);

        // Obtiene el identificador del mensaje
        Serializer serializer = new Serializer();
        serializer.fromXML(response.getResponse());
        longResponse.deserialize(serializer.getPropertyList());

        newMessage.setId(longResponse.getValue());
    }

    /**
     * Obtiene la lista de mensajes recibidos.
     * @param securityToken Token de seguridad.
     * @return Lista con mensajes recibidos.
     * @throws SoapException
     * @throws IOException
     */
    public ArrayList<Message> getReceiveUserMessages(SecurityToken securityToken) throws SoapException, IOException {

        EnvelopeRequest request = new EnvelopeRequest(this.getNamespace(), "EmptyMessage");
        request.addHeader("SecurityToken", securityToken.getToken(), "http://AMPlus.cic.es/services");

        // Ejecuta la peticion
        EnvelopeResponse response = this.invoke(request, "GetReceiveUserMessages");

        MessageListResponse messageResponse = new MessageListResponse();

        // Obtiene el token
        String newToken = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
        if (!newToken.equals(""))
            securityToken.setToken(newToken);

        // Obtiene los mensajes
        Serializer serializer = new Serializer();
        serializer.fromXML(response.getResponse());
        messageResponse.deserialize(serializer.getPropertyList());

        return messageResponse.getMessages();
    }

    /**
     * Obtiene la lista de mensajes enviados.
     * @param securityToken Token de seguridad.
     * @return Lista con mensajes enviados.
     * @throws SoapException
     * @throws IOException
     */
    public ArrayList<Message> getSendUserMessages(SecurityToken securityToken) throws SoapException, IOException {

        EnvelopeRequest request = new EnvelopeRequest(this.getNamespace(), "EmptyMessage");
        request.addHeader("SecurityToken", securityToken.getToken(), "http://AMPlus.cic.es/services");

        // Ejecuta la peticion
        EnvelopeResponse response = this.invoke(request, "GetSendUserMessages");

        MessageListResponse messageResponse = new MessageListResponse();

        // Obtiene el token
        String newToken = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
        if (!newToken.equals(""))
            securityToken.setToken(newToken);

        // Obtiene los mensajes
        Serializer serializer = new Serializer();
        serializer.fromXML(response.getResponse());
        messageResponse.deserialize(serializer.getPropertyList());

        return messageResponse.getMessages();
    }

    /**
     * Obtiene los datos de un mensaje.
     * @param securityToken Token de seguridad.
     * @param messageId     Identificador del mensaje.
     * @return Mensaje.
     * @throws SoapException
     * @throws IOException
     */
    public Message getMessageById(SecurityToken securityToken, String messageId) throws SoapException, IOException {

        EnvelopeRequest request = new EnvelopeRequest(this.getNamespace(), "LongMessage");
        request.addHeader("SecurityToken", securityToken.getToken(), "http://AMPlus.cic.es/services");
        request.addParam("value", messageId);

        // Ejecuta la peticion
        EnvelopeResponse response = this.invoke(request, "GetMessageById");

        MessageResponse messageResponse = new MessageResponse();

        // Obtiene el token
        String newToken = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
        if (!newToken.equals(""))
            securityToken.setToken(newToken);

        // Obtiene el mensaje
        Serializer serializer = new Serializer();
        serializer.fromXML(response.getResponse(), false);
        messageResponse.deserialize(serializer.getPropertyList());

        return messageResponse.getMessage();
    }

    /**
     * Borra un mensaje.
     * @param securityToken     Token de seguridad.
     * @param messageId         Identificador del mensaje.
     * @param isReceiveMessage  Indica si el mensaje es de recepcion (true o false).
     * @throws SoapException
     * @throws IOException
     */
    public void deleteMessage(SecurityToken securityToken, String messageId, boolean isReceiveMessage) throws SoapException, IOException {

        EnvelopeRequest request = new EnvelopeRequest(this.getNamespace(), "DeleteMessageRequest");
        request.addHeader("SecurityToken", securityToken.getToken(), "http://AMPlus.cic.es/services");
        request.addParam("DeleteReceiver", String.valueOf(isReceiveMessage));
        request.addParam("DeleteSender", String.valueOf(!isReceiveMessage));
        request.addParam("IdMessage", messageId);

        // Ejecuta la peticion
        EnvelopeResponse response = this.invoke(request, "DeleteMessage");

        // Obtiene el token
        String newToken = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
        if (!newToken.equals(""))
            securityToken.setToken(newToken);
    }

    /**
     * Obtiene la lista de mensajes nuevos.
     * @param securityToken Token de seguridad.
     * @param lastMessageDate   Fecha del ultimo mensaje
     * @return Mesajes nuevos.
     * @throws SoapException
     * @throws IOException
     */
    public ArrayList<Message> getLastUserMessages(SecurityToken securityToken, String lastMessageDate) throws SoapException, IOException {

        EnvelopeRequest request = new EnvelopeRequest(this.getNamespace(), "StringMessage");
        request.addHeader("SecurityToken", securityToken.getToken(), "http://AMPlus.cic.es/services");
        request.addParam("value", lastMessageDate);

        // Ejecuta la peticion
        EnvelopeResponse response = this.invoke(request, "GetLastUserMessages");

        MessageListResponse messageResponse = new MessageListResponse();

        // Obtiene el token
        String newToken = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
        if (!newToken.equals(""))
            securityToken.setToken(newToken);

        // Obtiene los mensajes
        Serializer serializer = new Serializer();
        serializer.fromXML(response.getResponse());
        messageResponse.deserialize(serializer.getPropertyList());

        return messageResponse.getMessages();
    }

    /**
     * Obtiene las categorias de los mensajes del cliente.
     * @param securityToken Token de seguridad.
     * @param languageId    Identificador del idioma.
     * @return Lista de categorías.
     * @throws SoapException
     * @throws IOException
     */
    public ArrayList<MessageCategory> getClientMessageCategories(SecurityToken securityToken, long languageId) throws SoapException, IOException {

        EnvelopeRequest request = new EnvelopeRequest(this.getNamespace(), "MessageCategoriesRequest");
        request.addHeader("SecurityToken", securityToken.getToken(), "http://AMPlus.cic.es/services");
        request.addParam("LanguageID", String.valueOf(languageId));

        // Ejecuta la peticion
        EnvelopeResponse response = this.invoke(request, "GetClientMessageCategories");

        MessageCategoriesListResponse categoriesResponse = new MessageCategoriesListResponse();

        // Obtiene el token
        String newToken = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
        if (!newToken.equals(""))
            securityToken.setToken(newToken);

        // Obtiene las categorias
        Serializer serializer = new Serializer();
        serializer.fromXML(response.getResponse());
        categoriesResponse.deserialize(serializer.getPropertyList());

        return categoriesResponse.getCategories();
    }

    /**
     * Obtiene los mensajes recibidos a partir de una fecha.
     * @param securityToken     Token de seguridad.
     * @param startDate         Fecha de inicio
     * @param numPage           Numero de pagina
     * @param numRecords        Numero de registros
     * @param isAsc             Indica un orden ascendente o no
     * @return Lista de mensajes.
     * @throws SoapException
     * @throws IOException
     */
    public ArrayList<Message> getReceivedUserMessagesFromDate(SecurityToken securityToken, String startDate, int numPage, int numRecords, boolean isAsc) throws SoapException, IOException {

        return getUserMessagesFromDate("GetReceivedUserMessagesFromDate", securityToken, startDate, numPage, numRecords, isAsc);
    }

    /**
     * Obtiene los mensajes enviados a partir de una fecha.
     * @param securityToken     Token de seguridad.
     * @param startDate         Fecha de inicio
     * @param numPage           Numero de pagina
     * @param numRecords        Numero de registros
     * @param isAsc             Indica un orden ascendente o no
     * @return Lista de mensajes.
     * @throws SoapException
     * @throws IOException
     */
    public ArrayList<Message> getSentUserMessagesFromDate(SecurityToken securityToken, String startDate, int numPage, int numRecords, boolean isAsc) throws SoapException, IOException {

        return getUserMessagesFromDate("GetSentUserMessagesFromDate", securityToken, startDate, numPage, numRecords, isAsc);
    }

    //******** METODOS PRIVADOS ********/

    /**
     * Obtiene los mensajes (enviados o recibidos) a partir de una fecha.
     * @param methodName    Nombre del metodo a ejecutar en el servicio web.
     * @param securityToken     Token de seguridad.
     * @param startDate         Fecha de inicio
     * @param numPage           Numero de pagina
     * @param numRecords        Numero de registros
     * @param isAsc             Indica un orden ascendente o no
     * @return Lista de mensajes.
     * @throws SoapException
     * @throws IOException
     */
    private ArrayList<Message> getUserMessagesFromDate(String methodName, SecurityToken securityToken, String startDate, int numPage, int numRecords, boolean isAsc) throws SoapException, IOException {

        EnvelopeRequest request = new EnvelopeRequest(this.getNamespace(), "MessageUserDateRequest");
        request.addHeader("SecurityToken", securityToken.getToken(), "http://AMPlus.cic.es/services");
        request.addParam("Date", startDate);
        request.addParam("isASC", String.valueOf(isAsc));
        request.addParam("nPage", String.valueOf(numPage));
        request.addParam("nRecords", String.valueOf(numRecords));

        // Ejecuta la peticion
        EnvelopeResponse response = this.invoke(request, methodName);

        MessageListResponse messageResponse = new MessageListResponse();

        // Obtiene el token
        String newToken = getNewToken(response.getHeaders().getParamByName("SecurityToken"));
        if (!newToken.equals(""))
            securityToken.setToken(newToken);

        // Obtiene el mensajes
        Serializer serializer = new Serializer();
        serializer.fromXML(response.getResponse(), false);
        messageResponse.deserialize(serializer.getPropertyList());

        return messageResponse.getMessages();
    }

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
