// Stand-in for the host program's com.zentaria.nativeutil.properties.DefaultCheck (the host is not part of this project).
package com.zentaria.nativeutil.properties;

/** The check that accepts every value. */
public class DefaultCheck extends PropCheck {
    private static final DefaultCheck INSTANCE = new DefaultCheck();

    public static DefaultCheck instance() {
        return INSTANCE;
    }
}
