// Stand-in for the host program's com.zentaria.model.param.VectorSpec (the host is not part of this project).
package com.zentaria.model.param;

/** A vector parameter of the given length. */
public class VectorSpec extends ParamSpec {
    public VectorSpec(int length, String descr) {
        this(length, descr, null);
    }

    public VectorSpec(int length, String descr, String symbol) {
        super(descr, symbol, new int[]{length, 1});
        String[] zeros = new String[length];
        java.util.Arrays.fill(zeros, "0");
        setDefault(zeros);
    }
}
