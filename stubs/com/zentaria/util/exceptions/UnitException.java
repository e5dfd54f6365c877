// Stand-in for the host program's com.zentaria.util.exceptions.UnitException (the host is not part of this project).
package com.zentaria.util.exceptions;

/** An error while resolving units (unchecked). */
public class UnitException extends FlException {

    public UnitException(String message) {
        super(message);
    }
}
