/*
 * Password field type whose data and accessors all come unchanged from TextField.
 */
package com.obrovio.core.data.html;

public class PasswordField extends TextField {}
