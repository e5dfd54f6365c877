// Stand-in for the host program's com.zentaria.model.param.BooleanSpec (the host is not part of this project).
package com.zentaria.model.param;

/** A check-box parameter with the values "0" and "1". */
public class BooleanSpec extends ParamSpec {
    public BooleanSpec(String descr) {
        super(descr, null, new int[]{1, 1});
        setDefault("0");
    }
}
