// Stand-in for the host program's com.zentaria.util.log.Logger (the host is not part of this project).
package com.zentaria.util.log;

import java.util.logging.Level;

/** The host's log: errors go to the Java logging of "com.zentaria". */
public class Logger {

    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("com.zentaria");

    public static void log(Throwable error) {
        LOG.log(Level.WARNING, String.valueOf(error.getMessage()), error);
    }
}
