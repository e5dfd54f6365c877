package com.zentaria.applapi.util.coord;

import com.zentaria.model.operations.ICoordsysOperation;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropertyListener;
import com.zentaria.util.methods.StringUtil;

/**
 * Copies the string matrix of an activated property into the wrapped property.
 */
public class CoordsysPropertyAdapter implements PropertyListener {
    /**
     * Coordinate component property.
     */
    public Property property;
    
    /**
     * Related coordinate system operation.
     */
    public ICoordsysOperation operation;
    
    /**
     * Initialize.
     * 
     * @param property coordinate component property.
     * @param operation related coordinate system operation.
     */
    public CoordsysPropertyAdapter(Property property, ICoordsysOperation operation) {
        this.property = property;
        this.operation = operation;
    }
    
    /**
     * Activation after changing the property.
     * 
     * @param source changed property.
     */
    @Override
    public void activate(Property source) {
        // Every activation replaces the whole value of the wrapped property with the source's
        // current string matrix, whatever the wrapped property held before.
        String[][] exprs = StringUtil.convertMatrix(source.getStringMatrix());
        
        // Synchronise with the wrapped property
        property.set(exprs);
    }
}
