// Stand-in for the host program's com.zentaria.util.logging.Logger (the host is not part of this project).
package com.zentaria.util.logging;

/** The host's log: messages go to the Java logging of "com.zentaria". */
public class Logger {

    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("com.zentaria");

    public static void log(String message) {
        LOG.info(message);
    }

    public static void warn(String message) {
        LOG.warning(message);
    }
}
