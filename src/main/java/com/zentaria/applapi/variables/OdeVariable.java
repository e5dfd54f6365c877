package com.zentaria.applapi.variables;

import com.zentaria.applapi.NamedFieldBuilder;
import com.zentaria.applapi.VariableBuilder;
import com.zentaria.applapi.stdfeatures.StdShapeFunctions;
import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.applapi.util.NDimCoordsys;
import com.zentaria.model.applapi.VariableInfo;
import com.zentaria.model.internal.Selection;
import com.zentaria.util.exceptions.PhysicsAPIException;

import java.util.Arrays;

/**
 * Represents an ODE variable. The variable is a shaped variable on the global 
 * level of the model, using the ODE shape function.
 * 
 * <p>Commands for adding constraints or differentiating with respect to 
 * spatial coordinates will not work and throw a {@code PhysicsAPIException}.
 */
public class OdeVariable extends ShapedVariable  {

    /** Disabled by default; shapes are only updated when enabled. */
    private boolean isEnabled = false;

    /**
     * Creates a new OdeVariable on the global level.
     *
     * @param name the default prefix for the coordinate names.
     */
    public OdeVariable(String name) {
        // Placed on the "#global#" level rather than on a geometric selection.
        super("#global#", name);
    }

    /**
     * Creates a new OdeVariable that is basically a copy of the variable {@code expr}.
     *
     * @param expr the symbolic representation of the variable.
     */
    public OdeVariable(SymbolicTensor expr) {
        super(expr, "#global#");
        // Overwrites the inherited shape functions. Every slot gets the same OdeShape instance.
        Arrays.fill(shapeFunctions, new StdShapeFunctions.OdeShape());
    }

    /**
     * Chooses whether the shapes of this variable are updated.
     * 
     * @param status {@code true} to enable the ode variable.
     * @return the current object itself for chaining of commands.
     */
    public OdeVariable setEnabled(boolean status) {
        this.isEnabled = status;
        return this;
    }
    
    @Override
    void addConstraints(SymbolicTensor svar,
            SymbolicTensor expr, VariableBuilder parent, Selection selection) {
        // Always throws; ODE variables have no spatial selection to constrain.
        throw new PhysicsAPIException("Cannot_set_constraints_for_ODE_variables");
    }

    @Override
    public SymbolicTensor axisDerivative(AbstractDim coordAxis, boolean usedOnlyForConstraints) {
        // Always throws, for any axis and flag.
        throw new PhysicsAPIException("Cannot_calculate_spatial_derivatives_of_ODE_variables");
    }
    
    @Override
    public void updateShapes(VariableBuilder p, VariableInfo pcBoundary) {
        // While disabled, which is the initial state, shapes are left untouched.
        if (isEnabled) {
            super.updateShapes(p, pcBoundary);
        }
    }

    @Override
    protected void init(AbstractDim[] frames, NamedFieldBuilder parent, String name, int[] dims)
	{
		super.init(frames, parent, name, dims);
        // Runs after super.init so the ODE shape replaces whatever the superclass assigned, shared
        // by every slot.
        Arrays.fill(shapeFunctions, new StdShapeFunctions.OdeShape());
	}
	
    /**
     * {@inheritDoc }
     * <p>The given axis is ignored; a three-dimensional {@code NDimCoordsys} is used instead.
     */
    @Override
    public SymbolicTensor timeDerivative(AbstractDim coordAxis) {
       // The given axis is ignored.
       return super.timeDerivative(
    		   new NDimCoordsys(3));
    }
}
