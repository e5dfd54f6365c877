// Stand-in for the host program's com.zentaria.util.interfaces.IUnitConverter (the host is not part of this project).
package com.zentaria.util.interfaces;

/** Converts between physical dimensions and unit texts. */
public interface IUnitConverter {

    /**
     * The unit text of a dimension (an exponent vector, see
     * {@link com.zentaria.util.methods.BaseDimensions}), e.g. "m" for length.
     */
    String toString(int[] dimension, String[] options);
}
