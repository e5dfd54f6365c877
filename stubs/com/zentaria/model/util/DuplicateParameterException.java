// Stand-in for the host program's com.zentaria.model.util.DuplicateParameterException (the host is not part of this project).
package com.zentaria.model.util;

/** A parameter or group is declared twice; unchecked. */
public class DuplicateParameterException extends RuntimeException {

    public DuplicateParameterException(String message) {
        super(message);
    }
}
