// Stand-in for the host program's com.zentaria.model.util.MultiphysicsException (the host is not part of this project).
package com.zentaria.model.util;

import com.zentaria.util.exceptions.FlException;

/** An error raised while the model is built from the physics; unchecked like FlException. */
public class MultiphysicsException extends FlException {
    private final String key;

    public MultiphysicsException(String key) {
        super(key);
        this.key = key;
    }

    public MultiphysicsException(FlException cause) {
        super(cause);
        this.key = cause.getMessage();
    }

    /** The message key that identifies this error. */
    public String getKey() {
        return key;
    }
}
