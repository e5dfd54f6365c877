// Stand-in for the host program's com.zentaria.model.param.ScalarSpec (the host is not part of this project).
package com.zentaria.model.param;

/** A scalar parameter. */
public class ScalarSpec extends ParamSpec {
    public ScalarSpec(String descr) {
        this(descr, null);
    }

    public ScalarSpec(String descr, String symbol) {
        super(descr, symbol, new int[]{1, 1});
    }
}
