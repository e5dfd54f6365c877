// Stand-in for the host program's com.zentaria.model.applapi.UnknownFeatureException (the host is not part of this project).
package com.zentaria.model.applapi;

public class UnknownFeatureException extends RuntimeException {
    public UnknownFeatureException(String message) {
        super(message);
    }
}
