package com.zentaria.applapi.variables;

import com.zentaria.applapi.NamedFieldBuilder;
import com.zentaria.applapi.util.AbstractDim;

/**
 * Represents a vector variable. The variable can have a name attached to it. 
 * 
 */
public class NamedVariable extends SymbolicTensor {

    private String name;
    
    /**
     * Creates a new variable as a copy of the original variable, with a name 
     * attached to it.
     * @param var the original variable to base the new variable on.
     * @param name the name used to select the child builder when appending 
     * text to the components.
     */
    public NamedVariable(SymbolicTensor var, String name) {
        super(var);
        this.name = name;
    }

    /**
     * Creates a new, vector variable of type tensor.
     * @param caxis the {@code AbstractDim} to use for the new vector.
     * @param parent the parent of the tensor (used internally).
     * @param defaultPrefix the default prefix for the coordinate names.
     * @param name the name used to select the child builder of {@code parent}.
     * @param dims the dimensions to used for the vector variable.
     */
    public NamedVariable(AbstractDim caxis, NamedFieldBuilder parent, String defaultPrefix,
            String name, int[] dims) {
        // Components are built under the child builder with this name. A null parent stays null.
        super(caxis, parent == null ? null : parent.child(name), defaultPrefix, dims);
        this.name = name;
    }

	@Override
	public SymbolicTensor copyWith(AbstractDim[] frames, int[] dims) {
		// The name is carried into the copy so later appends use the same child builder.
		return new NamedVariable(super.copyWith(frames, dims), name);
	}

	@Override
	public void appendToAll(String cText, NamedFieldBuilder parent) {
		// A null name appends straight to the parent, and a null parent stays null.
		super.appendToAll(cText, parent == null ? null : name == null ? parent: parent.child(name));
	}
}
