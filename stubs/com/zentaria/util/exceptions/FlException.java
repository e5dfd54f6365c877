// Stand-in for the host program's com.zentaria.util.exceptions.FlException (the host is not part of this project).
package com.zentaria.util.exceptions;

import java.util.ArrayList;
import java.util.List;

/** The host's general error: unchecked, with a message key and (name, value) parameter pairs. */
public class FlException extends RuntimeException {

    private final List<String[]> parameterPairs = new ArrayList<String[]>();

    public FlException(String message) {
        super(message);
    }

    public FlException(Throwable cause) {
        super(cause);
    }

    /** Adds a (name, value) pair that describes the error; it is shown by {@link #toString()}. */
    public void addParameterPair(String name, String value) {
        parameterPairs.add(new String[] { name, value });
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        for (String[] pair : parameterPairs) {
            sb.append("\n").append(pair[0]).append(": ").append(pair[1]);
        }
        return sb.toString();
    }
}
