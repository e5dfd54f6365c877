// Stand-in for the host program's com.zentaria.systemutils.SystemUtil (the host is not part of this project).
package com.zentaria.systemutils;

/** Facts about the running program: it runs inside the host's stand-in, which is no development build. */
public class SystemUtil {

    /** Whether the code runs as a plain Java application (not inside the host): no, it runs inside the stand-in. */
    public static boolean isJavaApplication() {
        return false;
    }

    /** Whether this is a development build of the host: no. */
    public static boolean isDevelop() {
        return false;
    }
}
