// Stand-in for the host program's com.zentaria.model.param.MatrixSpec (the host is not part of this project).
package com.zentaria.model.param;

/** A matrix parameter of the given size. */
public class MatrixSpec extends ParamSpec {
    public MatrixSpec(int rows, int cols, String descr, String symbol) {
        super(descr, symbol, new int[]{rows, cols});
        String[][] zeros = new String[rows][cols];
        for (String[] row : zeros) {
            java.util.Arrays.fill(row, "0");
        }
        setDefault(zeros);
    }
}
