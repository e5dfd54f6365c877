// Stand-in for the host program's com.zentaria.util.exceptions.PhysicsAPIException (the host is not part of this project).
package com.zentaria.util.exceptions;

/** An error in the use of the physics interface API (unchecked). */
public class PhysicsAPIException extends FlException {

    public PhysicsAPIException(String message) {
        super(message);
    }
}
