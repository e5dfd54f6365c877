package com.zentaria.applapi;

import com.zentaria.model.applapi.VariableInfo;
import com.zentaria.model.internal.Selection;

/**
 * Supplies identifiers and defines variables derived from one 
 * or more physics fields.
 *
 */
public interface VariableSource {
    
    /**
     * Returns the programmatic name for this set of variables.
     * */
    String getName();
    
    /**
     * Returns the units (as a string) for the values.
     * */
    String getUnit();
    
    /** Returns whether the values are scalar. */
    boolean isScalar();
    
    /**
     * Returns an array of available sizes of this generator.
     * */
    int[] getIndices(int fieldDim);
    
    /**
     * Returns an array of variable names for a given generator
     * size.
     * 
     * @param compDim
     *            the requested generator size
     * @return
     *            the variable names
     * */
    String[] getNames(int compDim);
    
    /**
     * Returns an array of variable descriptions for a given generator
     * size.
     * @param compDim
     *            the requested generator size
     * @return
     *            the variable descriptions
     * */
    String[] getDescriptions(int compDim);

    /**
     * Returns the variable description.
     * @param compDim
     *            the requested generator size
     * @return
     *            the variable description
     * */
    String getDescription(int compDim);
    
    /**
     * Returns the index of a particular name.
     * @param name
     *            the variable name
     * */
    int indexOfName(String name);
    
    /**
     * Returns the index of a particular description.
     * @param descr
     *            the variable description
     * */
    int indexOfDescr(String descr);

    /**
     * Returns the order for the given index.
     * */
    int getOrder(int index);

    /**
     * Returns the dimension of the variable to be created
     * */

    int getDimension(int index);
    
    /**
     * Creates a variable from the given field names.
     */
    String createVariable(VariableBuilder fieldData,  
            String[] fieldNames, String valuePrefix, String description, VariableInfo varInfo);
    
    /**
     * Defines a variable from the given field names on a selection.
     */
    void defineVariable(VariableBuilder fieldData, Selection selection,  
                        String[] fieldNames, String valuePrefix, String description, 
                        VariableInfo varInfo);
}
