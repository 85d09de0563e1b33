package com.obrovio.core.exceptions;

/** {@code SendDataException}
 * Excepción personalizada para los errores que se produzcan al realizar un envío de datos al servidor */

public class SendDataException extends Exception  {

    public SendDataException() {
        super("SendDataException");
    }

    public SendDataException(String message) {
        super(message);
    }
}
