package com.zentaria.applapi.variables;

import com.zentaria.applapi.NamedFieldBuilder;
import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.applapi.util.VariableUtils;
import com.zentaria.util.methods.ArrayUtils;

import java.util.Arrays;

/**
 * Represents a symmetric tensor. The commands supported by this class operate on the independent
 * components only. When retrieving by index, the indices are sorted before they are converted to
 * the index of an independent component. For this class, {@code getComponent(0, 1)} and
 * {@code getComponent(1, 0)} point to the same variable component.
 * <p>
 * In addition, this class contains a version which flattens the components using a Voigt mapping.
 * @see #toVoigt(AbstractDim)
 */
public class SymmetricTensor extends SymbolicTensor {

    /** To keep track of the index mapping for odd order tensors */
    private int layout = 0;

    /**
     * Creates a new symmetric tensor, with the first index on axis {@code xaxis}.
     *
     * @param xaxis the axis for the first indices.
     * @param parent the parent of the tensor.
     * @param name the name of the variable to be created.
     * @param dims the number of dimensions for each index of the tensor. A single value
     * {@code n} means an {@code n} by {@code n} matrix.
     */
    public SymmetricTensor(AbstractDim xaxis, NamedFieldBuilder parent, String name,
        int... dims) {
        // A single size n becomes an n-by-n matrix.
        super(xaxis, parent, name, dims.length == 1 ? new int[] {dims[0], dims[0]} : dims);
    }

    /**
     * Creates a new symmetric tensor as a copy of {@code var}, with all frames set to
     * {@code xaxis}.
     *
     * @param var the variable to copy the structure from.
     * @param xaxis the axis to use for all frames.
     */
    public SymmetricTensor(SymbolicTensor var, AbstractDim xaxis) {
        super(var);
        // Every frame is overwritten with xaxis.
        Arrays.fill(frames, xaxis);
    }

    /**
     * Creates a new symmetric tensor, with indices from variable {@code var}.
     *
     * @param var the variable to copy the structure from.
     */
    public SymmetricTensor(SymbolicTensor var) {
        super(var);
    }

    /**
     * Delegates to parent:<br>
     * {@link SymbolicTensor#init(AbstractDim[], NamedFieldBuilder, String, int[]) }
     */
    @Override
    protected void init(AbstractDim[] frames, NamedFieldBuilder parent, String name, int[] dims) {
        // Null is passed as the name so the full component set is not named. The name is appended
        // after the components are rebuilt below.
        super.init(frames, parent, null, dims);
        if (!isUniform()) {
            throw new RuntimeException("Symmetric tensors must be square matrices");
        }
        // The independent component count is the linear index of the last entry plus one.
        final int maxIndex = linearIndex(ArrayUtils.add(dims, -1));
		components = new Expression2[maxIndex + 1];
        for (int i = 0; i < components.length; i++) {
            components[i] = new Expression2();
        }
        if (name != null) {
			appendToAll(name, parent);
        }
    }

    @Override
    public String coordName(String defaultPrefix, int ...idx) {
        return super.coordName(defaultPrefix, sortIndices(idx));
    }

    @Override
    /**
     * Calculates the linear index of the independent component that represents the 
     * (i,j):th component of a symmetric matrix.
     */
    public int linearIndex(int ...idx) {
        switch(idx.length) {
            case 1: case 0:
                // With zero or one index there is no symmetry to fold.
                return super.linearIndex(idx);
            case 2:
                int[] sortedIdx = new int[idx.length];
                sortedIdx[0] = idx[0] > idx[1] ? idx[0] : idx[1];
                sortedIdx[1] = idx[0] > idx[1] ? idx[1] : idx[0];
                // The larger index comes first and j(j+1)/2 is subtracted for the smaller index j,
                // so (i, j) and (j, i) share one slot. For example, (2, 1) gives
                // super.linearIndex(2, 1) - 1.
                return super.linearIndex(sortedIdx) - sortedIdx[1] * (sortedIdx[1]+1)/2;
            default:
                // Odd order: one index is split off. With layout 0 the last index is outermost, so
                // for size 3 and order 3, (i, j, k) maps to lin(i, j) + 6k. With layout 1 the
                // first index runs fastest, so it maps to i + 3·lin(j, k).
                if (idx.length % 2 > 0) {
                    int[] subIdx = new int[idx.length - 1];
                    System.arraycopy(idx, layout, subIdx, 0, subIdx.length);
                    int subIndex = linearIndex(subIdx);
                    if (layout == 1) {
                        int subMatrixMaxIndex = dims[0];
                        return idx[0] + subMatrixMaxIndex * subIndex;                        
                    }
                    else {
                        Arrays.fill(subIdx, dims[0]-1);
                        return subIndex + (linearIndex(subIdx) + 1) * idx[idx.length-1];
                    }
                }
                else {
                    // Even order: each half is folded to its own symmetric index, and the pair is
                    // then folded again as a symmetric matrix. For size 3 and order 4, each half
                    // spans 0 to 5 and the pairs fill a 6-by-6 symmetric layout of 21 slots.
                    int[] subIdx = new int[idx.length / 2];
                    System.arraycopy(idx, 0, subIdx, 0, subIdx.length);
                    int[] sortedSubIdx = new int[2];
                    sortedSubIdx[0] = linearIndex(subIdx);
                    Arrays.fill(subIdx, dims[0]-1);
                    int subMatrixMaxIndex = linearIndex(subIdx) + 1;
                    System.arraycopy(idx, subIdx.length, subIdx, 0, subIdx.length);
                    sortedSubIdx[1] = linearIndex(subIdx);
                    Arrays.sort(sortedSubIdx);
                    // A temporary tensor is built only to reuse the two-index fold at size
                    // subMatrixMaxIndex.
                    return (new SymmetricTensor(this.getFrame(0), null, null, subMatrixMaxIndex).
                            linearIndex(sortedSubIdx));
                }
        }
    }

    @Override
    /**
     * If the resulting variable is not uniform (not a symmetric matrix) 
     * the variable is returned unchanged.
     */
	public SymbolicTensor copyWith(AbstractDim[] frames, int[] dims) {
        SymbolicTensor newVar = super.copyWith(frames, dims);
        if (newVar.isUniform()) {
            SymmetricTensor newSimple = new SymmetricTensor(newVar);
            // The layout is copied so the new tensor folds odd-order indices the same way.
            newSimple.layout = layout;
            return newSimple;
        }
        else {
            return newVar;
        }
	}

    @Override
    public SymbolicTensor innerProduct(SymbolicTensor var) {
        // Products are taken on a full copy because the result is generally not symmetric.
        return new SymbolicTensor(this).innerProduct(var);
    }

    @Override
    public SymbolicTensor multiply(SymbolicTensor var) {
        // Scaling by a scalar keeps symmetry, so only that case stays symmetric.
        return var.isScalar() ? super.multiply(var) : new SymbolicTensor(this).multiply(var);
    }

    @Override
    /**
     * If the other variable is not symmetric, the sum is computed as a plain 
     * SymbolicTensor.
     */
    public SymbolicTensor add(SymbolicTensor var) {
        // The symmetric operand is wrapped so that components line up by independent index.
        return VariableUtils.isSymmetric(var) ? super.add(new SymmetricTensor(var)): 
                new SymbolicTensor(this).add(var);
    }

    @Override
    public SymbolicTensor inverseWith(SymbolicTensor det) {
        if (isScalar()) {
            return super.inverseWith(det);
        }
        if (!isSquare()) {
            throw new RuntimeException("Inverse of matrix requires square matrices.");
        }
        // Only entries with row ≥ column are written. getComponent sorts indices, so on a
        // symmetric result these also serve the upper entries.
        SymbolicTensor inverted = copyWith(new AbstractDim[]{frames[1], frames[0]}, dims);
        switch (dims[0]) {
            default:
                throw new RuntimeException("Inverse of matrix only supported up to 3-by-3 matrices.");
            case 3:
                inverted.getComponent(0, 0).appendText("((").appendExpression(getComponent(1, 1)).appendText(")*(").appendExpression(getComponent(2, 2)).appendText(")-(").
                        appendExpression(getComponent(1, 2)).appendText(")*(").appendExpression(getComponent(2, 1)).appendText("))/(").appendExpression(det.getComponent(0, 0)).appendText(")");
                inverted.getComponent(1, 0).appendText("((").appendExpression(getComponent(1, 2)).appendText(")*(").appendExpression(getComponent(2, 0)).appendText(")-(").
                        appendExpression(getComponent(1, 0)).appendText(")*(").appendExpression(getComponent(2, 2)).appendText("))/(").appendExpression(det.getComponent(0, 0)).appendText(")");
                inverted.getComponent(2, 0).appendText("((").appendExpression(getComponent(1, 0)).appendText(")*(").appendExpression(getComponent(2, 1)).appendText(")-(").
                        appendExpression(getComponent(1, 1)).appendText(")*(").appendExpression(getComponent(2, 0)).appendText("))/(").appendExpression(det.getComponent(0, 0)).appendText(")");
                inverted.getComponent(1, 1).appendText("((").appendExpression(getComponent(0, 0)).appendText(")*(").appendExpression(getComponent(2, 2)).appendText(")-(").
                        appendExpression(getComponent(0, 2)).appendText(")*(").appendExpression(getComponent(2, 0)).appendText("))/(").appendExpression(det.getComponent(0, 0)).appendText(")");
                inverted.getComponent(2, 1).appendText("((").appendExpression(getComponent(0, 1)).appendText(")*(").appendExpression(getComponent(2, 0)).appendText(")-(").
                        appendExpression(getComponent(0, 0)).appendText(")*(").appendExpression(getComponent(2, 1)).appendText("))/(").appendExpression(det.getComponent(0, 0)).appendText(")");
                inverted.getComponent(2, 2).appendText("((").appendExpression(getComponent(0, 0)).appendText(")*(").appendExpression(getComponent(1, 1)).appendText(")-(").
                        appendExpression(getComponent(0, 1)).appendText(")*(").appendExpression(getComponent(1, 0)).appendText("))/(").appendExpression(det.getComponent(0, 0)).appendText(")");
            break;
            case 2: 
                inverted.getComponent(0, 0).appendText("(").appendExpression(getComponent(1, 1)).appendText(")/(").appendExpression(det.getComponent(0, 0)).appendText(")");
                inverted.getComponent(1, 0).appendText("-(").appendExpression(getComponent(1, 0)).appendText(")/(").appendExpression(det.getComponent(0, 0)).appendText(")");
                inverted.getComponent(1, 1).appendText("(").appendExpression(getComponent(0, 0)).appendText(")/(").appendExpression(det.getComponent(0, 0)).appendText(")");
            break;
        }
        return inverted;
    }


    @Override
    public SymbolicTensor minor(int row, int col) {
        // A minor on the diagonal stays symmetric; an off-diagonal one does not.
        return row == col ? subtensor(row) : new SymbolicTensor(this).minor(row, col);
    }

    @Override
    public SymbolicTensor transpose() {
        // Layout is toggled only for the duration of super.transpose, so the transpose folds
        // odd-order indices the other way. It is toggled back before returning.
        layout = (layout + 1) % 2;
        SymbolicTensor trans = super.transpose();
        layout = (layout + 1) % 2;
        return trans;
    }

    @Override
    public boolean equals(Object ignoreObject) {
        // Every equals call throws, including calls made by collections.
        throw new RuntimeException("Equals_is_not_implemented_for_symmetric_tensors.");
    }

    @Override
    public SymbolicTensor subtract(SymbolicTensor var2) {
        return VariableUtils.isSymmetric(var2) ? super.subtract(new SymmetricTensor(var2)):
                new SymbolicTensor(this).subtract(var2);
    }

    /**
     * Gives the time derivative of this variable.
     * @param coordAxis the axis to use as time axis.
     * @return the time derivative of this variable wrt. the axis.
     */
    @Override
    public SymbolicTensor timeDerivative(AbstractDim coordAxis) {
        // Differentiated as a full tensor, then folded back to independent components.
        return new SymmetricTensor(new SymbolicTensor(this).timeDerivative(coordAxis));
    }

    @Override
    /**
     * Differentiates with respect to the symmetric tensor. A scaling factor {@code 0.5*} will
     * be applied to off-diagonal items.
     */
    protected SymbolicTensor partialOf(SymbolicTensor cIndependentVariable) {
        if (!isSquare() || !cIndependentVariable.isScalar()) {
            throw new RuntimeException("Only_differentiation_of_scalars_"
                    + "with_respect_to_symmetric_matrices_supported.");
        }
        SymbolicTensor derivative = copyWith(frames, dims);
        // Each off-diagonal component stands for two matrix entries, so its derivative is halved.
        // Only j > i is written; the diagonal is left unscaled.
        for (int i = 0; i < dims[0]; i++) {
            derivative.getComponent(i, i).appendExpression(derivativeOf(
                    cIndependentVariable.getComponent(0), getComponent(i, i)));
            for (int j = i + 1; j < dims[1]; j++) {
                derivative.getComponent(i, j).appendText("0.5*(").
                        appendExpression(derivativeOf(cIndependentVariable.getComponent(0), getComponent(i, j))).
                        appendText(")");
            }
        }
        return derivative;
    }

    /**
     * Returns a symmetric tensor obtained by taking the minor with respect to each of the 
     * given diagonal indices, starting with the largest one.
     * 
     * @param dims the diagonal indices (ordinal numbers starting with 0). The order of the 
     * indices does not matter.
     * @return a symmetric version of the result.
     */
    public SymmetricTensor subtensor(int... dims) {
        SymbolicTensor subtensor = new SymbolicTensor(this);
        int[] sortedDims = new int[dims.length];
        System.arraycopy(dims, 0, sortedDims, 0, dims.length);
        Arrays.sort(sortedDims);
        // Minors are removed from the largest index down so earlier removals do not shift indices
        // still to be removed. For example, removing {0, 2} from 3-by-3 removes 2 first, then 0.
        for (int i = dims.length-1; i >= 0; i--) {
                subtensor = subtensor.minor(sortedDims[i], sortedDims[i]);
        }
        return new SymmetricTensor(subtensor);
    }

    /**
     * Gives a sorted version of the index list representing an index in a
     * symmetric matrix.
     * @param idx the index to sort.
     * @return the sorted version of the index.
     */
    private int[] sortIndices(int ...idx) {
        int[] sortedIdx = new int[idx.length];
        if (idx.length <= 2) {
            System.arraycopy(idx, 0, sortedIdx, 0, sortedIdx.length);
            Arrays.sort(sortedIdx);
        }
        else if (idx.length % 2 > 0) {
            int[] subIdx = new int[idx.length - 1];
            System.arraycopy(idx, layout, subIdx, 0, subIdx.length);
            int[] sortedSubIdx = sortIndices(subIdx);
            // Layout 0 sorts the leading indices and keeps the last; layout 1 keeps the first and
            // sorts the rest.
            System.arraycopy(sortedSubIdx, 0, sortedIdx, layout, sortedSubIdx.length);
            if (layout == 0) {
                sortedIdx[sortedIdx.length-1] = idx[idx.length-1];
            }
            else {
                sortedIdx[0] = idx[0];
            }
        }
        else {
            int[] subIdx = new int[idx.length / 2];
            System.arraycopy(idx, 0, subIdx, 0, subIdx.length);
            int[] sorted1 = sortIndices(subIdx);
            subIdx = new int[idx.length / 2];
            System.arraycopy(idx, subIdx.length, subIdx, 0, subIdx.length);
            int[] sorted2 = sortIndices(subIdx);
            // The half with the smaller folded index goes first, so (i, j, k, l) and (k, l, i, j)
            // name the same component.
            if (linearIndex(sorted1) > linearIndex(sorted2)) {
                System.arraycopy(sorted2, 0, sortedIdx, 0, sorted2.length);
                System.arraycopy(sorted1, 0, sortedIdx, sorted1.length, sorted1.length);
            }
            else {
                System.arraycopy(sorted1, 0, sortedIdx, 0, sorted1.length);
                System.arraycopy(sorted2, 0, sortedIdx, sorted2.length, sorted2.length);
            }
        }
        return sortedIdx;
    }

    /**
     * Returns a version of the tensor where each pair of indices has been 
     * converted to a single index with a Voigt "flattening" algorithm.
     * 
     * @param voigtAxis the axis to use for the output tensor.
     * @return a flattened representation, as a symmetric matrix.
     */
    public SymmetricTensor toVoigt(AbstractDim voigtAxis) {
        SymbolicTensor svar[][] = VariableUtils.toElementArray(this);
        SymmetricTensor result = new SymmetricTensor(
                VariableUtils.identityMatrix(6, new AbstractDim[]{voigtAxis}).scaleBy("0"));
        for (int i = 0; i < 6; i++) {
            // Voigt order: positions 0 to 2 map to themselves, 3 reads source 5, 4 reads 3, and 5
            // reads 4. The element array must be at least 6 by 6.
            int xi = i < 3 ? i : i == 3 ? 5 : i - 1;
            for (int j = 0; j < 6; j++) {
                int yi = j < 3 ? j : j == 3 ? 5 : j - 1;
                // Both (i, j) and (j, i) land on the same component after sorting. Clearing first
                // means the later write wins.
                result.getComponent(i, j).clear().appendExpression(svar[xi][yi].getComponent());
            }
        }
        return result;
    }
}
