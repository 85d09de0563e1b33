/*
 * Turns a SoapException into a ServiceError holding a numeric code and a message that callers can
 * branch on. getError prefers the platform fault detail carried in the SOAP fault. If that detail
 * is missing, it parses the fault code string. When that string is not numeric, the code is
 * inferred by matching known substrings in the message. ServiceErrorCode lists the numeric codes
 * that callers compare against.
 */
package com.obrovio.core.globals;

import com.obrovio.webservice.objects.SoapException;

public class SoapExceptionHelper {

    /***************************************************************************
     * MÉTODOS PÚBLICOS
     **************************************************************************/
    public static boolean isSoapException(Exception e) {
        // Exact class comparison, so a subclass of SoapException returns false here.
        return e.getClass().equals(SoapException.class);
    }

    /**
     * Starts from GenericError with the exception message and only replaces it when a fault object
     * is present; without a fault, the result is always code 1.
     */
    public static ServiceError getError(SoapException e) {
        ServiceError error = new ServiceError(ServiceErrorCode.GenericError.value, e.getMessage());
        if (e.getFault() != null) {
            int code = ServiceErrorCode.GenericError.value;
            String message = e.getMessage();

            // The platform fault detail, when present, supplies both code and description and
            // bypasses the string parsing below.
            if (e.getFault().getDetail() != null && e.getFault().getDetail().getPlatformBaseFault() != null) {
                // FUENTE: ObrovioFault
                message = e.getFault().getDetail().getPlatformBaseFault().getFaultDescription();
                code = e.getFault().getDetail().getPlatformBaseFault().getFaultCode();
            } else {
                // FUENTE: SoapENV
                message = e.getFault().getFaultString();
                // A fault code such as "s:30004" has its "s:" removed and parses to 30004; a value
                // such as "s:Client" fails to parse and falls to the message lookup.
                String xml_code = e.getFault().getFaultCode();
                if (xml_code.startsWith("s:"))
                    xml_code = xml_code.replace("s:","");
                Integer getCode = null;
                try {
                    getCode = Integer.valueOf(xml_code);
                } catch (NumberFormatException ignored) {
                    // Código no numérico: se deduce del mensaje
                }
                if (getCode != null)
                    code = getCode;
                else code = getErrorCodeByMessage(message).value;
            }

            error = new ServiceError(code, message);
        }

        return error;
    }

    /***************************************************************************
     * MÉTODOS PRIVADOS
     **************************************************************************/

    private static ServiceErrorCode getErrorCodeByMessage(String message) {
        // Checks the substrings in a fixed order with case-sensitive contains, so the first match
        // wins and any unmatched message maps to GenericError.
        ServiceErrorCode result;

        if (message.contains("Usuario o contraseña"))
            result = ServiceErrorCode.IncorrectCredentials;
        else if (message.contains("No se ha encontrado el cliente"))
            result = ServiceErrorCode.ClientNotFound;
        else if (message.contains("User has reached the maximum"))
            result = ServiceErrorCode.EnrollingLimitReached;
        else if (message.contains("Acceso desde el dispositivo actual"))
            result = ServiceErrorCode.DeviceNotAuthorized;
        else result = ServiceErrorCode.GenericError;

        return result;
    }

    /***************************************************************************
     * CLASES ESTÁTICAS
     **************************************************************************/

    public enum ServiceErrorCode {
        /**
         * The value field carries the numeric code used in ServiceError; getError compares none of
         * these except through getErrorCodeByMessage.
         */
        GenericError(1),
        TokenError (100101),
        TokenExpired(100102),
        TokenNotIndicated(100103),

        GenericLoginError(30000),
        ClientNotFound   (30001),
        GetDataUser      (30002),
        DeviceNotAuthorized(30003),
        IncorrectCredentials(30004),
        LostCredentials(30005),
        EnrollingLimitReached(41201),
        OperationAlreadyDone(70501);

        public int value;

        ServiceErrorCode(int value) {
            this.value = value;
        }
    }

    public static class ServiceError {
        int code;
        String message;

        /**
         * Defaults to GenericError with an empty message, rather than a null one.
         */
        public ServiceError() {
            this.code = ServiceErrorCode.GenericError.value;
            this.message = "";
        }

        public ServiceError(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
