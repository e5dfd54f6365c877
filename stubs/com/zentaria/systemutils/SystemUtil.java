// Stand-in for the host program's com.zentaria.systemutils.SystemUtil (the host is not part of this project).
package com.zentaria.systemutils;

/** Facts about the running program: here always a plain Java application outside the host. */
public class SystemUtil {

    /** Whether the code runs as a Java application (not inside the host's desktop): yes. */
    public static boolean isJavaApplication() {
        return true;
    }

    /** Whether this is a development build of the host: no. */
    public static boolean isDevelop() {
        return false;
    }
}
