package com.zentaria.applapi.variables;

import com.zentaria.applapi.NamedFieldBuilder;
import com.zentaria.applapi.util.AbstractDim;

/**
 * Represents a displacement vector variable. 
 * 
 */
public class DisplacementVariable extends SymbolicTensor {

    /**
     * Creates a new, vector variable of type tensor.
     * 
     * @param caxis the {@code AbstractDim} to use for the new vector.
     * @param parent the parent of the tensor (used internally).
     * @param defaultPrefix the default prefix for the coordinate names.
     * @param dims the dimensions to be used for the vector variable.
     */
    public DisplacementVariable(AbstractDim caxis, NamedFieldBuilder parent, String defaultPrefix,
            int[] dims) {
        // The prefix must not be empty, because coordName reads its first character.
        super(caxis, parent, defaultPrefix, dims);
    }

    /**
     * Creates a new displacement variable as a copy of the old one.
     * @param var the variable to copy.
     */
    public DisplacementVariable(SymbolicTensor var) {
        super(var);
    }

	@Override
	public SymbolicTensor copyWith(AbstractDim[] frames, int[] dims) {
        SymbolicTensor superResult = super.copyWith(frames, dims);
		// Only vector results keep the letter-shifting names; any other shape comes back as the
		// plain tensor from the superclass.
		return superResult.isVector() ? new DisplacementVariable(superResult): superResult; 
	}
    
    /**
     * For a prefix starting with {@code u} or {@code U} that is not followed by a letter,
     * the first letter is shifted by the index (e.g. {@code u, v, w}).
     */
    @Override
    public String coordName(String defaultPrefix, int... i) {
        char ch = defaultPrefix.charAt(0);
        if ((ch != 'u') && (ch != 'U')) {
            return super.coordName(defaultPrefix, i);
        }
        if (defaultPrefix.length() > 1 && Character.isLetter(defaultPrefix.charAt(1))) {
            return super.coordName(defaultPrefix, i);
        }
        // Only the first index is used. For example, prefix "u" with index 2 gives "w", and prefix
        // "U1" with index 1 gives "V1".
        return (char) (defaultPrefix.charAt(0) + i[0]) + defaultPrefix.substring(1);
    }
}
