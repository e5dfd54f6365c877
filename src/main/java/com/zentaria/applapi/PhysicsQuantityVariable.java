package com.zentaria.applapi;

import com.zentaria.applapi.util.NDimCoordsys;
import com.zentaria.applapi.util.SDimCoordSystem;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.physics.IPhysicalQuantity;
import com.zentaria.model.internal.physics.Physics;

/**
 * A three-component dependent variable defined from a physics quantity, whose components follow the coordinates of a frame.
 */
public class PhysicsQuantityVariable extends DependentVariable
{
    private Physics physics;
    private FrameType frame;

    /**
     * Constructs a new physics quantity variable.
     * 
     * @param physics the associated physics interface
     * @param phQuant a physics quantity
     */
    public PhysicsQuantityVariable(Physics physics, IPhysicalQuantity phQuant) {
        // Without an explicit frame, components follow the spatial frame.
        this(physics, phQuant.varName(), phQuant.descr(), phQuant, FrameType.spatial);
    }

    /**
     * Constructs a new physics quantity variable.
     * 
     * @param physics the associated physics interface
     * @param phQuant a physics quantity
     * @param frame the resource frame
     */
    public PhysicsQuantityVariable(Physics physics, IPhysicalQuantity phQuant, FrameType frame) {
        this(physics, phQuant.varName(), phQuant.descr(), phQuant, frame);
    }

    /**
     * Constructs a new physics quantity variable.
     * 
     * @param physics the associated physics interface
     * @param name variable name
     * @param descr variable description
     * @param phQuant a physics quantity
     * @param frame the resource frame
     */
    public PhysicsQuantityVariable(Physics physics, String name, String descr, IPhysicalQuantity phQuant, FrameType frame)
    {
        // The tag defaults to an empty string.
        this(physics, name, descr, phQuant, "", frame);
    }

    /**
     * Constructs a new physics quantity variable.
     * 
     * @param physics the associated physics interface
     * @param name variable name
     * @param descr variable description
     * @param phQuant a physics quantity
     * @param tag the variable tag
     * @param frame the resource frame
     */
    public PhysicsQuantityVariable(Physics physics, String name, String descr, IPhysicalQuantity phQuant, String tag, FrameType frame)
    {
        // The variable always has three components.
        super(physics, name, descr, phQuant, tag, 3);
        this.physics = physics;
        this.frame = frame;
    }
    
    @Override
    public boolean sensitiveToCoordinateTransform() 
    {
        // Physics quantities are transformation senstive
        return true;
    }    

    @Override
    protected SymbolicTensor createVariable(String varName, NamedFieldBuilder builder)
    {
        // Fails on an empty name.
        char firstLetter = varName.charAt(0);
        // Applies only without a builder, and only for "u" or "U" alone or followed by a
        // non-letter. For example, "u2" gives u2, v2, w2, and "U" gives U, V, W.
        if (builder == null && (firstLetter == 'u' || firstLetter == 'U') && 
            (varName.length() <= 1 || !Character.isLetter(varName.charAt(1))))
        {
            // Component names are formed by shifting the first letter (u, v, w)
            String[] uNames = new String[3];
            for (int i = 0; i < 3; i++) {
                uNames[i] = new StringBuilder().append((char) (varName.charAt(0) + i)).
                        append(varName.substring(1)).toString();
            }
            return new SymbolicTensor(new NDimCoordsys(3), builder, uNames);
        }
        
        // Otherwise the components take the coordinate names of the frame.
        return new SymbolicTensor(new SDimCoordSystem(3, 
                coordinateNames(), false), builder, varName, SymbolicTensor.VECTOR_DIMS);
    }
    
    private String[] coordinateNames()
    {
        // Read on each call, so the names follow the current geometry of the physics.
        return frame.getFrame(physics.getGeom()).coord();        
    }

}
