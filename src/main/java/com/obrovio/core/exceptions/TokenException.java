package com.obrovio.core.exceptions;

/** {@code TokenException}
 * Excepción personalizada para los errores que se produzcan en los token de sesión */

public class TokenException extends Exception {
    public TokenException() {
        super("TokenException");
    }

    public TokenException(String message) {
        super(message);
    }
}
