// Stand-in for the host program's com.zentaria.util.exceptions.LicenseException (the host is not part of this project).
package com.zentaria.util.exceptions;

/** A licence could not be obtained (unchecked). */
public class LicenseException extends FlException {

    public LicenseException(String message, String[] params, Throwable cause) {
        super(message);
        if (cause != null) {
            initCause(cause);
        }
        for (int i = 0; params != null && i < params.length; i++) {
            addParameterPair("Parameter" + (i + 1), params[i]);
        }
    }
}
