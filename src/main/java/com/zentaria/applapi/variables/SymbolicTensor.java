/*
 * Holds tensors whose components are symbolic expression text, and builds each result by appending
 * text such as (a)*(b), d(a,x) or var(a,...) into fresh component objects. Nearly every operation
 * starts from copyWith, which copies shape, frames, per-index flags and state but leaves the
 * components empty, and then appends into that result. Contractions in multiply, innerProduct,
 * einsum and matrixProduct first flip one operand's index flag and pass it through convertFrame,
 * so the summed indices agree before products are joined with +. Differential operators combine
 * axisDerivative, frame conversion and axisymmetric radius corrections. Methods that change an
 * existing tensor include setFlag, setFrames, setName, appendToAll, addRow, addColumn, freezeAll
 * and the temporary tangential switch, and getComponent hands out live expressions.
 */
package com.zentaria.applapi.variables;

import com.zentaria.applapi.NamedFieldBuilder;
import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.applapi.util.NDimCoordsys;
import com.zentaria.applapi.util.VariableUtils;
import com.zentaria.util.classes.ExprTerms;
import com.zentaria.util.classes.IndexIterator;
import com.zentaria.util.classes.IndexSet;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.exceptions.PhysicsAPIException;
import com.zentaria.util.logging.Logger;
import com.zentaria.util.methods.ArrayUtils;
import com.zentaria.util.methods.StringUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Components live in one flat array ordered column-major by linearIndex. dims keeps at least two
 * entries, so a scalar is {1,1} and a vector {n,1}, while frames holds one entry per
 * effective-rank index.
 */
public class SymbolicTensor {
	/**
	 * Set only while gradientT or curlT runs. While it is true, derivativeOf emits dtang( instead
	 * of d(, and gradient picks a different error message for unsupported ranks.
	 */
	protected boolean tangential = false;

	/**
	 * Length is the product of dims. The entry for indices (i,j,...) sits at linearIndex, e.g. for
	 * dims {3,3} the entry (1,2) is at 1 + 3*2 = 7.
	 */
	protected Expression2[] components;

	/**
	 * One frame per effective-rank index: a scalar has none, a vector one and a 3x3 matrix two.
	 * init pads a short array with its last entry.
	 */
	protected AbstractDim frames[];
	/**
	 * Optional single frame, null after init. jacobianTo multiplies by its Jacobian only when it
	 * is set, and copyWith passes it on.
	 */
	protected AbstractDim frame;

	/**
	 * Per-index flag: toContravariant sets it true and toCovariant sets it false. isFlagged reads
	 * any index past the array's end as false, so a new tensor starts with every index unflagged.
	 */
	protected boolean[] flags = new boolean[0];
	/**
	 * copyWith and matrixProduct carry this over, toCovariantRadial sets it and
	 * fromCovariantRadial clears it. gradient, curl, formDerivative, normalizeDensity and cross
	 * branch on it.
	 */
	protected boolean physical;

	/**
	 * Shape as normalized by init: rank-0 and rank-1 shapes keep two entries ({1,1}, {n,1}), while
	 * higher ranks keep exactly rank entries, dropping trailing 1s.
	 */
	protected int[] dims;

	/**
	 * Shape constants for the constructors and comparisons; secondInvariant requires dims equal to
	 * MATRIX_DIMS. init copies the given shape into a new array in every branch, so these arrays
	 * are never stored in an instance.
	 */
	public static final int[] SCALAR_DIMS = new int[] {1,1};
	public static final int[] VECTOR_DIMS = new int[] {3,1};
	public static final int[] MATRIX_DIMS = new int[] {3,3};

	/**
	 * Explicit display name; when it is null, getName derives one from the component texts.
	 */
	protected String name = null;

	/**
	 * Creates a tensor of the given shape with empty components. copyWith builds every derived
	 * result through this constructor.
	 */
	protected SymbolicTensor(AbstractDim[] frames, int[] dims) {
		init(frames, null, null, dims);
	}

	/**
	 * Rebuilds the shape through init, then clears and refills each fresh component from the
	 * source, so the two tensors do not share component objects. frame, flags, physical and name
	 * are carried over, but tangential is not.
	 */
	public SymbolicTensor(SymbolicTensor tensor) {
		this(tensor.frames, tensor.dims);
		this.frame = tensor.frame;
		// Walks every index tuple of the normalized shape, so source and copy are addressed by the
		// same tuples.
		Iterator localIterator = new IndexIterator(this.dims, Boolean.valueOf(false)).iterator();

		while (localIterator.hasNext()) {
			int[] elem = (int[]) localIterator.next();
			getComponent(elem).clear().appendExpression(tensor.getComponent(elem));
		}

		// Flags are copied only when the source has any, and the copy keeps at most one flag per
		// frame.
		if (tensor.flags.length > 0) {
			this.flags = new boolean[Math.min(tensor.frames.length,
					tensor.flags.length)];

			System.arraycopy(tensor.flags, 0, this.flags, 0, this.flags.length);
		}

		this.physical = tensor.physical;
		this.name = tensor.name;
	}

	/**
	 * The shape comes from expression.getSize(), and each component becomes the text of the
	 * numeric value at the same indices.
	 */
	public SymbolicTensor(AbstractDim[] frame, ExprTerms expression) {
		this(frame, expression.getSize());

		for (Iterator it = new IndexIterator(this.dims, Boolean.valueOf(false)).iterator(); it.hasNext();) {
			int[] index = (int[]) it.next();
			getComponent(index).appendText(
					String.valueOf(expression.getValue(index)));
		}
	}

	/**
	 * Scalar whose only component is the term that appendToAll builds from the given text. With no
	 * frames, coordName adds no suffix, so the term is the text itself.
	 */
	public SymbolicTensor(String scalar) {
		init(new AbstractDim[0], null, scalar, SCALAR_DIMS);
	}

	public SymbolicTensor(NamedFieldBuilder expression, String scalar) {
		init(new AbstractDim[0], expression, scalar, SCALAR_DIMS);
	}

	/**
	 * Single-frame tensor: init repeats that frame for every rank index, and each component is
	 * named base plus its coordinate suffix.
	 */
	public SymbolicTensor(AbstractDim frame, NamedFieldBuilder expression,
			String vector, int[] dims) {
		init(new AbstractDim[] { frame }, expression, vector, dims);
	}

	public SymbolicTensor(AbstractDim[] frame, NamedFieldBuilder expression,
			String tensor, int[] dims) {
		init(frame, expression, tensor, dims);
	}

	/**
	 * Column vector whose i-th entry is the i-th string as a term. The shape is {n,1}, so n = 3
	 * makes isVector() true.
	 */
	public SymbolicTensor(AbstractDim frame,
			NamedFieldBuilder expression, String[] scalars) {
		init(new AbstractDim[] { frame }, expression, null, new int[] {
				scalars.length, 1 });

		for (int i = 0; i < this.dims[0]; i++) {
			this.components[i].appendTerm(scalars[i], expression);
		}
	}

	/**
	 * Square matrix with the same frame on both indices.
	 */
	public SymbolicTensor(AbstractDim frame,
			NamedFieldBuilder expression, String[][] matrix) {
		this(new AbstractDim[] { frame, frame }, expression, matrix);
	}

	/**
	 * Row count comes from matrix.length and column count from the first row. An empty array gives
	 * dims {0,0}, which init keeps as a 0-by-0 tensor with no components.
	 */
	public SymbolicTensor(AbstractDim[] frames,
			NamedFieldBuilder expression, String[][] matrix) {
		init(frames, expression, null, new int[] { matrix.length,
				matrix.length > 0 ? matrix[0].length : 0 });

		for (int i = 0; i < this.dims[0]; i++)
			for (int j = 0; j < this.dims[1]; j++)
				getComponent(i, j).appendTerm(matrix[i][j], expression);
	}

	/**
	 * Normalizes the shape and allocates storage. Example: dims {3,1,1} has effective rank 1 and
	 * product 3, so dims become {3,1}, frames gets one slot and components three; dims {3,3,2}
	 * keeps all three entries. When fewer frames are passed than the rank, the missing slots
	 * repeat the last frame passed.
	 */
	protected void init(AbstractDim[] frames,
			NamedFieldBuilder expression, String tensor, int[] dims) {
		int s1 = effectiveRank(dims);
		int s2 = 1;

		for (int elem : dims) {
			s2 *= elem;
		}

		// A zero extent makes the product 0, which skips the two-entry normalization and leaves
		// the shape truncated to rank length.
		boolean isEval = s2 > 0;

		if ((s1 == 0) && (isEval))
			this.dims = new int[] { 1, 1 };
		else if ((s1 == 1) && (isEval))
			this.dims = new int[] { dims[0], 1 };
		else {
			this.dims = new int[s1];

			System.arraycopy(dims, 0, this.dims, 0, this.dims.length);
		}

		this.frames = new AbstractDim[s1];

		// Filling with the last frame before the copy lets one frame cover every index, e.g. a
		// single frame given for a 3x3 shape ends up on both indices.
		if (frames.length < this.frames.length) {
			Arrays.fill(this.frames, frames[(frames.length - 1)]);
		}

		System.arraycopy(frames, 0, this.frames, 0, Math.min(frames.length,
				this.frames.length));

		this.frame = null;

		// Each component starts as a fresh empty expression. The arithmetic methods rely on this
		// when they append text into results made by copyWith.
		this.components = new Expression2[s2];

		for (int i = 0; i < this.components.length; i++) {
			this.components[i] = new Expression2();
		}

		// Components are named only when base text is given; otherwise they stay empty.
		if (tensor != null)
			appendToAll(tensor, expression);
	}

	/**
	 * Copies shape, flags, physical, tangential and frame via copyWith, then appends each
	 * component's text into the new empty components. The name is set here because copyWith does
	 * not carry it.
	 */
	@Override
	public SymbolicTensor clone() {
		SymbolicTensor tensor = copyWith(this.frames, this.dims);

		for (int i = 0; i < this.components.length; i++) {
			tensor.components[i].appendExpression(this.components[i]);
		}

		tensor.name = this.name;

		return tensor;
	}

	/**
	 * Returns a tensor with the given frames and shape but empty components, keeping flags (at
	 * most one per new frame), physical, tangential and frame. Operations start from this and then
	 * append text, so a result holds this tensor's component text only where it is appended
	 * explicitly.
	 */
	public SymbolicTensor copyWith(AbstractDim[] frames, int[] dims) {
		SymbolicTensor result = new SymbolicTensor(frames, dims);

		if (this.flags.length > 0) {
			result.flags = new boolean[Math.min(frames.length,
					this.flags.length)];
			System.arraycopy(this.flags, 0, result.flags, 0,
					result.flags.length);
		}

		result.physical = this.physical;
		result.tangential = this.tangential;

		result.frame = this.frame;
		return result;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public int[] getDims() {
		return this.dims;
	}

	public AbstractDim[] getFrames() {
		return this.frames;
	}

	public AbstractDim getFrame(int i) {
		return this.frames[i];
	}

	/**
	 * Replaces the frame array by reference after checking only its length. formDerivative uses
	 * this to put a contraction result back into the vector's own frame.
	 */
	public SymbolicTensor setFrames(AbstractDim... frames) {
		if (this.frames.length != frames.length) {
			throw new RuntimeException("New SDim length differ from the old one");
		}

		this.frames = frames;

		return this;
	}

	public boolean hasFrame() {
		return this.frame != null;
	}

	public SymbolicTensor setFrame(AbstractDim frame) {
		this.frame = frame;

		return this;
	}

	/**
	 * Builds a component name from base followed by one coordinate name per frame index, with
	 * missing idx entries counted as 0. When an index's extent exceeds the frame's coordinate-name
	 * count, the names come from an NDimCoordsys of that extent. A scalar has no frames, so the
	 * result is base alone.
	 */
	public String coordName(String base, int... idx) {
		int[] inds = new int[this.frames.length];
		System.arraycopy(idx, 0, inds, 0, Math.min(inds.length,
				idx.length));

		StringBuffer buf = new StringBuffer(base);

		for (int i = 0; i < inds.length; i++) {
			if (this.dims[i] <= this.frames[i].getCoordNames().length) {
				buf.append(this.frames[i].getCoordNames()[inds[i]]);
			} else
				buf.append(new NDimCoordsys(this.dims[i]).getCoordNames()[inds[i]]);
		}
		return buf.toString();
	}

	/**
	 * Overwrites every component with the term base plus the coordinate suffix for its indices,
	 * passing expression through to appendTerm.
	 */
	public void appendToAll(String base, NamedFieldBuilder expression) {
		Iterator localIterator = new IndexIterator(this.dims, Boolean.valueOf(true)).iterator();

		while (localIterator.hasNext()) {
			int[] elem = (int[]) localIterator.next();
			getComponent(elem).clear().appendTerm(coordName(base, elem),
					expression);
		}
	}

	/**
	 * Returns a new array of per-component copy() results, so replacing entries in it leaves this
	 * tensor's array untouched.
	 */
	public Expression2[] getComponents() {
		Expression2[] comp = new Expression2[this.components.length];

		for (int i = 0; i < this.components.length; i++) {
			comp[i] = this.components[i].copy();
		}

		return comp;
	}

	/**
	 * Appends +comp2 to each component without parentheses, so a component a becomes a+eps;
	 * normeps uses this.
	 */
	public SymbolicTensor addTerm(String comp2) {
		SymbolicTensor result = copyWith(this.frames, this.dims);

		// Components are appended into the copy, so this tensor keeps its own text.
		for (int i = 0; i < this.components.length; i++) {
			result.components[i].appendExpression(this.components[i]).appendText("+")
					.appendText(comp2);
		}
		return result;
	}

	public SymbolicTensor add(SymbolicTensor tensor) {
		return applyBinary("+", tensor);
	}

	/**
	 * Each component c becomes c-(component): the subtrahend is parenthesized, the left side is
	 * not.
	 */
	public SymbolicTensor subtractTerm(String component) {
		SymbolicTensor result = copyWith(this.frames, this.dims);

		for (int i = 0; i < this.components.length; i++) {
			result.components[i].appendExpression(this.components[i])
					.appendText("-(" + component + ")");
		}
		return result;
	}

	/**
	 * Each component c becomes (-(c)).
	 */
	public SymbolicTensor negate() {
		SymbolicTensor result = copyWith(this.frames, this.dims);

		for (int i = 0; i < this.components.length; i++) {
			result.components[i].appendText("(-(")
					.appendExpression(this.components[i]).appendText("))");
		}
		return result;
	}

	public SymbolicTensor subtract(SymbolicTensor tensor) {
		return applyBinary("-", tensor);
	}

	/**
	 * Each component c becomes (c)*(scalar).
	 */
	public SymbolicTensor scaleBy(String scalar) {
		SymbolicTensor result = copyWith(this.frames, this.dims);

		for (int i = 0; i < this.components.length; i++) {
			result.components[i].appendText("(")
					.appendExpression(this.components[i]).appendText(")*(").appendText(scalar)
					.appendText(")");
		}
		return result;
	}

	/**
	 * Scalar operands scale every component of the other side. Otherwise this tensor's last index
	 * is contracted with the argument's first index, after the argument's variance is flipped when
	 * both flags agree and its first index is converted into this tensor's last frame. Example: a
	 * 3x3 A times v with dims {3,1} gives a {3,1} result whose entry i is
	 * (A(i,0))*(v(0,0))+(A(i,1))*(v(1,0))+(A(i,2))*(v(2,0)). Mismatched extents throw.
	 */
	public SymbolicTensor multiply(SymbolicTensor tensor) {
		if (tensor.isScalar()) {
			SymbolicTensor result = copyWith(this.frames, this.dims);

			for (int i = 0; i < this.components.length; i++) {
				result.components[i].appendText("(")
						.appendExpression(this.components[i]).appendText(")*(")
						.appendExpression(tensor.components[0]).appendText(")");
			}
			return result;
		}
		// The scalar is on the left here, so the result takes the argument's shape, frames and
		// flags.
		if (isScalar()) {
			SymbolicTensor result = tensor.copyWith(tensor.frames, tensor.dims);

			for (int i = 0; i < tensor.components.length; i++) {
				result.components[i].appendText("(")
						.appendExpression(this.components[0]).appendText(")*(")
						.appendExpression(tensor.components[i]).appendText(")");
			}
			return result;
		}
		if (this.dims[(this.dims.length - 1)] == tensor.dims[0]) {
			// If both contracted indices carry the same flag, the argument's first index is turned
			// to the opposite variance, leaving one flagged and one unflagged index in the summed
			// pair. For fixed-basis frames that flip is made by setFlag on the argument object
			// itself.
			if (isFlagged(this.dims.length - 1) == tensor.isFlagged(0)) {
				tensor = tensor.isFlagged(0) ? tensor.toCovariant(0)
						: tensor.toContravariant(0);
			}
			SymbolicTensor tens1 = this;
			SymbolicTensor tens2 = tensor;
			tens2 = convertFrame(tens2,
					this.frames.length - 1, 0);

			// outerProduct only sizes the result and sets its flags; the loops below fill the
			// entries. Each pass sets the summed index to i in both iterators and appends one
			// product per output position.
			SymbolicTensor result = outerProduct(tens1, tens2, 1);
			IndexIterator it1 = new IndexIterator(tens1.dims,
					Boolean.valueOf(true), new int[] { tens1.dims.length - 2 });
			IndexIterator it2 = new IndexIterator(tens2.dims,
					Boolean.valueOf(false), new int[] { 1 });
			for (int i = 0; i < tens2.dims[0]; i++) {
				it1.setIndex(tens1.dims.length - 1, i);
				it2.setIndex(0, i);
				for (Iterator iter1 = it1.iterator(); iter1.hasNext();) {
					int[] inds1 = (int[]) iter1.next();
					for (Iterator iter2 = it2.iterator(); iter2.hasNext();) {
						int[] inds2 = (int[]) iter2.next();
						int[] inds3 = new int[tens1.dims.length
								+ tens2.dims.length - 2];
						System
								.arraycopy(inds1, 0, inds3, 0,
										tens1.dims.length - 1);
						System.arraycopy(inds2, 1, inds3,
								tens1.dims.length - 1, tens2.dims.length - 1);

						// A position that already holds text gets + before the next product, so
						// the first product is not preceded by a stray +.
						if (!result.getComponent(inds3).isEmpty()) {
							result.getComponent(inds3).appendText("+");
						}
						result.getComponent(inds3).appendText("(")
								.appendExpression(tens1.getComponent(inds1))
								.appendText(")*(")
								.appendExpression(tens2.getComponent(inds2))
								.appendText(")");
					}
				}
			}
			return result;
		}
		throw new PhysicsAPIException("Multiplication_failed_matrix_dimensions_must_agree");
	}

	/**
	 * Builds the empty result of contracting t1's last nIndices indices with t2's first nIndices.
	 * Dims are t1's leading extents followed by t2's trailing ones, frames likewise, and flags are
	 * copied from the kept indices. With nIndices 1, shapes {3,3} and {3,1} give dims {3,1} with
	 * t1's first frame, and {1,3} with {3,1} gives {1,1}, a scalar.
	 */
	private static SymbolicTensor outerProduct(SymbolicTensor t1,
			SymbolicTensor t2, int nIndices) {
		int[] dims = new int[t1.dims.length + t2.dims.length - 2 * nIndices];
		System.arraycopy(t1.dims, 0, dims, 0, t1.dims.length - nIndices);
		System.arraycopy(t2.dims, nIndices, dims, t1.dims.length - nIndices,
				t2.dims.length - nIndices);

		AbstractDim[] frames = new AbstractDim[t1.frames.length
				+ t2.frames.length - 2 * nIndices];

		System.arraycopy(t1.frames, 0, frames, 0, t1.frames.length
				- nIndices);

		// t2 may have no frames left after the contracted ones, e.g. a vector contracted on its
		// only frame.
		if (t2.frames.length > nIndices) {
			System.arraycopy(t2.frames, nIndices, frames, t1.frames.length
					- nIndices, t2.frames.length - nIndices);
		}

		SymbolicTensor result = t1.copyWith(frames, dims);

		for (int i = 0; i < t1.frames.length - nIndices; i++) {
			if (t1.isFlagged(i)) {
				result.setFlag(i, true);
			}
		}

		// t2's index i lands at t1.frames.length - 2*nIndices + i; with nIndices 1 and t1 of rank
		// 2, t2's index 1 becomes result index 1.
		for (int i = nIndices; i < t2.frames.length; i++) {
			result.setFlag(t1.frames.length - 2 * nIndices + i, t2.isFlagged(i));
		}

		return result;
	}

	/**
	 * Double contraction of this tensor's last two indices against the argument's first two; two
	 * 3x3 matrices give a scalar sum of nine products (A(i,j))*(B(i,j)). Both operands need rank
	 * at least 2 and matching extents on the contracted pairs.
	 */
	public SymbolicTensor innerProduct(SymbolicTensor tensor) {
		if ((rank() < 2) || (tensor.rank() < 2)) {
			throw new PhysicsAPIException("Tensor_inner_product_failed_tensors_must_at_least_have_rank_equal_to_2");
		}
		if ((this.dims[(this.dims.length - 2)] != tensor.dims[0])
				|| (this.dims[(this.dims.length - 1)] != tensor.dims[1])) {
			throw new PhysicsAPIException("Tensor_inner_product_failed_inner_tensor_dimensions_must_agree");
		}
		// Same variance rule as multiply, applied separately to each of the two contracted pairs
		// before the frames are converted.
		if (isFlagged(this.dims.length - 2) == tensor.isFlagged(0)) {
			tensor = tensor.isFlagged(0) ? tensor.toCovariant(0)
					: tensor.toContravariant(0);
		}
		if (isFlagged(this.dims.length - 1) == tensor.isFlagged(1)) {
			tensor = tensor.isFlagged(1) ? tensor.toCovariant(1)
					: tensor.toContravariant(1);
		}
		SymbolicTensor tens1 = this;
		SymbolicTensor tens2 = tensor;
		tens2 = convertFrame(tens2,
				this.dims.length - 2, 0);
		tens2 = convertFrame(tens2,
				this.dims.length - 1, 1);

		// With nIndices 2 the result drops two indices from each side. The loops over i and j set
		// both summed pairs in both iterators before the free indices are walked.
		SymbolicTensor result = outerProduct(tens1, tens2, 2);

		IndexIterator it1 = new IndexIterator(tens1.dims,
				Boolean.valueOf(true), new int[] { tens1.dims.length - 3 });
		IndexIterator it2 = new IndexIterator(tens2.dims,
				Boolean.valueOf(false), new int[] { 2 });

		for (int i = 0; i < tens2.dims[0]; i++)
			for (int j = 0; j < tens2.dims[1]; j++) {
				it1.setIndex(tens1.dims.length - 2, i);
				it2.setIndex(0, i);

				it1.setIndex(tens1.dims.length - 1, j);
				it2.setIndex(1, j);

				for (Iterator iter1 = it1.iterator(); iter1.hasNext();) {
					int[] inds1 = (int[]) iter1.next();
					for (Iterator iter2 = it2.iterator(); iter2.hasNext();) {
						int[] inds2 = (int[]) iter2.next();
						int[] inds3 = new int[tens1.dims.length
								+ tens2.dims.length - 4];
						System
								.arraycopy(inds1, 0, inds3, 0,
										tens1.dims.length - 2);
						System.arraycopy(inds2, 2, inds3,
								tens1.dims.length - 2, tens2.dims.length - 2);

						if (!result.getComponent(inds3).isEmpty()) {
							result.getComponent(inds3).appendText("+");
						}
						result.getComponent(inds3).appendText("(")
								.appendExpression(tens1.getComponent(inds1))
								.appendText(")*(")
								.appendExpression(tens2.getComponent(inds2))
								.appendText(")");
					}
				}
			}
		return result;
	}

	/**
	 * General contraction: the first half of inds lists indices of this tensor and the second half
	 * the matching indices of the argument, paired by position. einsum(B, 1, 0) on two 3x3
	 * matrices contracts this index 1 with B index 0, the same sum multiply builds. Each pair
	 * needs equal extents; the argument's index is flipped to the opposite variance when flags
	 * agree and converted into this tensor's frame.
	 */
	public SymbolicTensor einsum(SymbolicTensor tensor, int... inds) {
		if (inds.length % 2 != 0) {
			throw new RuntimeException("The number of summation indeicies must be even");
		}
		int nIndices = inds.length / 2;
		// A pair count above either rank would reference indices that do not exist.
		if ((nIndices > rank()) || (nIndices > tensor.rank())) {
			throw new PhysicsAPIException("Number_of_indicies_in_Einstein_summation_cannot_exceed_rank");
		}

		int[] indStart1 = new int[nIndices];
		int[] indStart2 = new int[nIndices];

		SymbolicTensor tens1 = this;
		SymbolicTensor tens2 = tensor;

		for (int i = 0; i < nIndices; i++) {
			indStart1[i] = inds[i];
			indStart2[i] = inds[(nIndices + i)];
			if (tens1.dims[indStart1[i]] != tens2.dims[indStart2[i]]) {
				throw new PhysicsAPIException("Tensor_inner_product_failed_inner_tensor_dimensions_must_agree");
			}
			if (tens1.isFlagged(indStart1[i]) == tens2
					.isFlagged(indStart2[i])) {
				tens2 = tens2.isFlagged(indStart2[i]) ? tens2
						.toCovariant(indStart2[i]) : tens2
						.toContravariant(indStart2[i]);
			}
			tens2 = convertFrame(tens2,
					indStart1[i], indStart2[i]);
		}

		// Insertion sort of the pairs by this tensor's index, swapping the argument's index along
		// with it so pairs stay matched. expandEinsum skips this tensor's contracted positions by
		// stepping through this list in ascending order.
		for (int i = 1; i < nIndices; i++) {
			for (int j = i; j > 0 && indStart1[j - 1] > indStart1[j]; j--) {
				int t = indStart1[j];
				indStart1[j] = indStart1[j - 1];
				indStart1[j - 1] = t;
				t = indStart2[j];
				indStart2[j] = indStart2[j - 1];
				indStart2[j - 1] = t;
			}
		}
		// buildEinsumResult also steps through an ascending list for the argument, so a sorted
		// copy is passed there, while expandEinsum still receives indStart2 in paired order.
		int[] sortedStart2 = indStart2.clone();
		Arrays.sort(sortedStart2);

		SymbolicTensor result = buildEinsumResult(tens1, tens2,
				indStart1, sortedStart2);
		expandEinsum(tens2, result, new IndexIterator(tens1.dims,
				null, indStart1), new IndexIterator(tens2.dims,
				null, indStart2), 0);

		return result;
	}

	/**
	 * Recursive: each level sets one contracted pair to a shared value i in both iterators, and
	 * the innermost level walks the free indices and appends (a)*(b) products. Output indices are
	 * this tensor's free indices in order, then the argument's. Two contracted pairs over extent 3
	 * give 3*3 = 9 innermost passes.
	 */
	private void expandEinsum(SymbolicTensor other, SymbolicTensor result,
			IndexIterator it1, IndexIterator it2, int level) {
		if (level < it1.getFixedIndices().length) {
			int ind1 = it1.getFixedIndices()[level];
			int ind2 = it2.getFixedIndices()[level];

			for (int i = 0; i < other.dims[ind2]; i++) {
				it1.setIndex(ind1, i);
				it2.setIndex(ind2, i);

				expandEinsum(other, result, it1, it2, level + 1);
			}
			return;
		}
		for (Iterator iter1 = it1.iterator(); iter1.hasNext();) {
			int[] inds1 = (int[]) iter1.next();
			for (Iterator iter2 = it2.iterator(); iter2.hasNext();) {
				int[] inds2 = (int[]) iter2.next();
				// Result index count is all indices of both operands minus two per contracted
				// pair; two vectors contracted on (0,0) give 2+2-2 = 2 indices, {0,0}, addressing
				// the {1,1} scalar.
				int[] inds3 = new int[this.dims.length + other.dims.length
						- 2 * it1.getFixedIndices().length];

				int ic = 0;
				int jc = 0;

				// This tensor's contracted positions are skipped by stepping jc through its
				// ascending fixed-index list.
				for (int l = 0; l < inds1.length; l++) {
					if ((jc >= it1.getFixedIndices().length)
							|| (it1.getFixedIndices()[jc] != l)) {
						inds3[(ic++)] = inds1[l];
					} else {
						jc++;
					}
				}
				jc = 0;
				for (int l = 0; l < inds2.length; l++) {
					// The argument's contracted positions may be unsorted here, so membership is
					// checked directly.
					if (!ArrayUtils.containsInt(it2.getFixedIndices(), l)) {
						inds3[(ic++)] = inds2[l];
					} else {
						jc++;
					}
				}

				if (!result.getComponent(inds3).isEmpty()) {
					result.getComponent(inds3).appendText("+");
				}
				result.getComponent(inds3).appendText("(")
						.appendExpression(getComponent(inds1)).appendText(")*(")
						.appendExpression(other.getComponent(inds2)).appendText(")");
			}
		}
	}

	/**
	 * Shape of the einsum result: t1's uncontracted extents, frames and flags, then t2's. Slots
	 * are pre-filled with 1 because the loops run over frames, which excludes the trailing 1 of a
	 * {n,1} shape; two vectors contracted on index 0 therefore leave dims {1,1}, a scalar. Both
	 * index lists must be ascending.
	 */
	private static SymbolicTensor buildEinsumResult(SymbolicTensor t1,
			SymbolicTensor t2, int[] inds1, int[] inds3) {
		int[] dims = new int[t1.dims.length + t2.dims.length - inds1.length
				- inds3.length];
		Arrays.fill(dims, 1);

		AbstractDim[] frames = new AbstractDim[dims.length];

		boolean[] flags = new boolean[dims.length];

		int ic = 0;
		int jc = 0;
		for (int l = 0; l < t1.frames.length; l++) {
			if ((jc >= inds1.length)
					|| (inds1[jc] != l)) {
				dims[ic] = t1.dims[l];
				frames[ic] = t1.frames[l];
				flags[ic] = t1.isFlagged(l);
				ic++;
			} else {
				jc++;
			}
		}
		jc = 0;
		for (int l = 0; l < t2.frames.length; l++) {
			if ((jc >= inds3.length)
					|| (inds3[jc] != l)) {
				dims[ic] = t2.dims[l];
				frames[ic] = t2.frames[l];
				flags[ic] = t2.isFlagged(l);
				ic++;
			} else {
				jc++;
			}
		}
		// Flags are set after copyWith because copyWith copies t1's own flags, which would sit at
		// the wrong positions once indices are dropped.
		SymbolicTensor result = t1
				.copyWith(frames, dims);

		for (int l = 0; l < flags.length; l++) {
			if (flags[l]) {
				result.setFlag(l, true);
			}
		}
		return result;
	}

	/**
	 * Each component c becomes (c)/(divisor).
	 */
	public SymbolicTensor divideTerm(String divisor) {
		SymbolicTensor result = copyWith(this.frames, this.dims);

		for (int i = 0; i < this.components.length; i++) {
			result.components[i].appendText("(")
					.appendExpression(this.components[i]).appendText(")/(" + divisor + ")");
		}
		return result;
	}

	/**
	 * Divides each component by the argument's single component. A non-scalar argument throws.
	 */
	public SymbolicTensor divideByScalar(SymbolicTensor tensor) {
		SymbolicTensor result = copyWith(this.frames, this.dims);

		if (tensor.isScalar()) {
			for (int i = 0; i < this.components.length; i++) {
				result.components[i].appendText("(")
						.appendExpression(this.components[i]).appendText(")/(")
						.appendExpression(tensor.getComponent(new int[] { 0, 0 }))
						.appendText(")");
			}
			return result;
		}
		throw new PhysicsAPIException("Components_can_only_be_divided_by_a_scalar");
	}

	/**
	 * Each component c becomes (c)^(component2).
	 */
	public SymbolicTensor powerOf(String component2) {
		SymbolicTensor result = copyWith(this.frames, this.dims);

		for (int i = 0; i < this.components.length; i++) {
			result.components[i].appendText("(")
					.appendExpression(this.components[i]).appendText(")^(" + component2 + ")");
		}
		return result;
	}

	/**
	 * Raises each component to the argument's single component. A non-scalar exponent throws.
	 */
	public SymbolicTensor raisedTo(SymbolicTensor tensor) {
		SymbolicTensor result = copyWith(this.frames, this.dims);

		if (tensor.isScalar()) {
			for (int i = 0; i < this.components.length; i++) {
				result.components[i].appendText("(")
						.appendExpression(this.components[i]).appendText(")^(")
						.appendExpression(tensor.getComponent(new int[] { 0, 0 }))
						.appendText(")");
			}
			return result;
		}
		throw new PhysicsAPIException("The_exponent_must_be_a_scalar");
	}

	/**
	 * Square roots the self dot product; square matrices are refused.
	 */
	@OpName(operatorName="norm")
	public SymbolicTensor norm() {
		if (isSquare()) {
			throw new PhysicsAPIException("Matrix_norms_are_not_supported");
		}
		return dot(this).applyFunction("sqrt");
	}

	/**
	 * Divides by norm(), which yields a scalar here; only rank 0 and rank 1 are accepted.
	 */
	@OpName(operatorName="normalize")
	public SymbolicTensor normalize() {
		if (rank() < 2) {
			copyWith(this.frames,
					this.dims);

			return divideByScalar(norm());
		}
		throw new PhysicsAPIException("Normalization_only_supported_for_scalars_and_vectors");
	}

	/**
	 * Like norm but built on realdot, with square matrices refused.
	 */
	public SymbolicTensor magnitude() {
		if (isSquare()) {
			throw new PhysicsAPIException("Matrix_norms_are_not_supported");
		}
		return realdot(this)
				.applyFunction("sqrt");
	}

	/**
	 * Builds sqrt((x)/(2)) from the realdot self product x.
	 */
	public SymbolicTensor rms() {
		if (isSquare()) {
			throw new PhysicsAPIException("Rms_is_not_supported_for_matrices");
		}
		return realdot(this)
				.divideTerm("2").applyFunction("sqrt");
	}

	/**
	 * Square root of the self dot product with +eps appended, e.g. sqrt(x+eps).
	 */
	@OpName(operatorName="normeps")
	public SymbolicTensor normeps() {
		if (isSquare()) {
			throw new PhysicsAPIException("Matrix_norms_are_not_supported");
		}
		return dot(this)
				.addTerm("eps").applyFunction("sqrt");
	}

	/**
	 * Reverses the order of dims, frames, flags and component indices. A vector {3,1} becomes
	 * {1,3}, effective rank 2, and init fills both frame slots with the vector's frame. Reading
	 * flags from index k-1-i then moves the vector's flag to index 1, which is why k takes the
	 * larger frame count.
	 */
	@OpName(operatorName="transpose")
	public SymbolicTensor transpose() {
		int[] newDims = new int[this.dims.length];
		int i = this.dims.length;
		for (int elem : this.dims) {
			newDims[(--i)] = elem;
		}

		AbstractDim[] newFrames = new AbstractDim[this.frames.length];

		i = this.frames.length;
		for (AbstractDim elem : this.frames) {
			newFrames[(--i)] = elem;
		}

		SymbolicTensor result = copyWith(newFrames, newDims);

		int k = Math.max(this.frames.length, result.frames.length);
		for (i = 0; i < result.frames.length; i++) {
			result.setFlag(i, isFlagged(k - 1 - i));
		}
		// Each component is copied to the position with its index tuple reversed, e.g. (0,2) goes
		// to (2,0).
		for (Iterator it = new IndexIterator(this.dims).iterator(); it.hasNext();) {
			int[] indices = (int[]) it.next();
			int[] newIndices = new int[indices.length];

			int j = indices.length;
			for (int elem2 : indices) {
				newIndices[(--j)] = elem2;
			}

			result.getComponent(newIndices).clear().appendExpression(getComponent(indices));
		}

		return result;
	}

	/**
	 * Differentiates with respect to the coordinates of thisAxis's parent via axisDerivative,
	 * giving a table d(component i, coordinate j). Scalars get a row that is moved into the axis
	 * basis and transposed; vectors get axisymmetric correction terms and then the axis-basis
	 * conversion on index 1. Other ranks throw, with the message chosen by the tangential flag.
	 */
	@OpName(operatorName="gradient")
	public SymbolicTensor gradient(AbstractDim thisAxis)
    {
    AbstractDim axis2 = thisAxis.getParentDim();

    // Parenthesized radial-axis name, used as the divisor in the axisymmetric corrections.
    Expression2 rVar = new Expression2();
    rVar.appendText("(").appendText(thisAxis.getOwnerDim().getRadialAxis()).appendText(")");

    SymbolicTensor grad = axisDerivative(axis2, false);

    if (isScalar())
    {
      if (thisAxis.getType().isAxi())
      {
        Expression2 expr = new Expression2();
        // For a scalar the derivative table has dims {1,n}, so the pair {1,0} maps through
        // linearIndex to flat slot 1, the entry for coordinate 1. That entry is copied out first
        // because clear() would erase it before it is read.
        expr.appendExpression(grad.getComponent(new int[] { 1, 0 }));
        grad.getComponent(new int[] { 1, 0 }).clear().appendText("(").appendExpression(axisDivision(axis2, expr, rVar)).appendText(")");
      }
      grad = grad.toAxisBasis(thisAxis, 1).transpose();
    }
    else if (isVector())
    {
      // Vector components must be in a fixed-basis or invertible frame, and the parent axis must
      // have a fixed basis.
      if ((!getFrame(0).isFixedBasis()) && (!getFrame(0).isInvertible()))
      {
        throw new PhysicsAPIException("Grad_operator_only_supported_for_vector_components_in_the_differentiation_system.");
      }

      if (!axis2.isFixedBasis())
      {
        throw new PhysicsAPIException("Grad_operator_only_supported_for_orthonormal_differentiation_systems.");
      }

      if (thisAxis.getType().isAxi())
      {
        // Physical components in AXI1D or AXI2D frames get buildTransformMatrix dotted with this
        // vector: subtracted when index 0 is flagged, added otherwise. Other frame types are left
        // unchanged.
        if (isPhysical()) {
          switch (axis2.getType())
          {
          case AXI1D:
          case AXI2D:
            if (isFlagged(0))
              grad = grad.subtract(VariableUtils.buildTransformMatrix(axis2, rVar, true).dot(this));
            else {
              grad = grad.add(VariableUtils.buildTransformMatrix(axis2, rVar, false).dot(this));
            }
            break;
          default:
            break;
          }
        } else
        {
          // For non-physical components, column 1 of a clone is rebuilt while reading from grad,
          // so each new entry is built from the original table rather than from entries already
          // rewritten. Entries (0,1) and (1,1) also gain terms from this vector's components 1 and
          // 0 divided by r.
          SymbolicTensor grad2 = grad.clone();

          grad2.getComponent(new int[] { 0, 1 }).clear().appendText("(").appendExpression(axisDivision(axis2, grad.getComponent(new int[] { 0, 1 }), rVar)).appendText(")-(").appendExpression(axisDivision(axis2, getComponent(new int[] { 1, 0 }), rVar)).appendText(")");

          grad2.getComponent(new int[] { 1, 1 }).clear().appendText("(").appendExpression(axisDivision(axis2, grad.getComponent(new int[] { 1, 1 }), rVar)).appendText(")+(").appendExpression(axisDivision(axis2, getComponent(new int[] { 0, 0 }), rVar)).appendText(")");

          grad2.getComponent(new int[] { 2, 1 }).clear().appendText("(").appendExpression(axisDivision(axis2, grad.getComponent(new int[] { 2, 1 }), rVar)).appendText(")");

          grad = grad2;
        }
      }
      // Expresses index 1, the differentiation index, in the basis of thisAxis.
      grad = grad.toAxisBasis(thisAxis, 1);
    } else {
      if (this.tangential) {
        throw new PhysicsAPIException("Tangential_gradient_operator_is_only_supported_for_scalars_or_vectors");
      }
      throw new PhysicsAPIException("Gradient_operator_only_supported_for_scalars_or_vectors");
    }

    return grad;
  }

	/**
	 * Needs a forward transform on the axis. The finally block clears tangential even when
	 * gradient throws, so later derivatives of this tensor emit d( again.
	 */
	@OpName(operatorName="gradientT")
	public SymbolicTensor gradientT(AbstractDim thisAxis) {
		if (!thisAxis.hasForwardTransform()) {
			throw new PhysicsAPIException("Tangential_derivative_can_only_differentiate_with_respect_to_frame_coordinates");
		}
		try {
			this.tangential = true;
			return gradient(thisAxis);
		} finally {
			this.tangential = false;
		}
	}

	/**
	 * Tangential variant of curl, with the same forward-transform check and finally reset as
	 * gradientT.
	 */
	@OpName(operatorName="curlT")
	public SymbolicTensor curlT(AbstractDim thisAxis) {
		if (!thisAxis.hasForwardTransform()) {
			throw new PhysicsAPIException("Tangential_derivative_can_only_differentiate_with_respect_to_frame_coordinates");
		}
		try {
			this.tangential = true;
			return curl(thisAxis);
		} finally {
			this.tangential = false;
		}
	}
	/**
	 * Vectors: trace of the gradient. 3x3 matrices: entry i is the divergence of row i transposed
	 * into a column, and axisymmetric axes add -A(1,1)/r to entry 0 and +A(0,1)/r to entry 1,
	 * where r is the coordinate variable's first component. Other shapes throw.
	 */
	@OpName(operatorName="divergence")
	public SymbolicTensor divergence(AbstractDim thisAxis) {
		if (isVector()) {
			if ((getFrame(0).getType().isAxi()) && (isPhysical())) {
				throw new PhysicsAPIException("Divergence_operator_only_supported_for_physical_components.");
			}
			return gradient(thisAxis).trace();
		}
		if ((isSquare()) && (this.dims[0] == 3)) {
			// The result is a vector in the matrix's first frame.
			SymbolicTensor result = copyWith(new AbstractDim[] { this.frames[0] }, VECTOR_DIMS);
			for (int i = 0; i < 3; i++) {
				SymbolicTensor columnGradient = row(i).transpose().divergence(thisAxis);

				if (thisAxis.getType().isAxi()) {
					SymbolicTensor rVar = VariableUtils
							.newCoordVariable(thisAxis, false);
					SymbolicTensor rVar2 = new SymbolicTensor(rVar
							.getComponent(new int[] { 0, 0 }).toString());

					if (i == 0) {
						columnGradient = columnGradient
								.subtract(new SymbolicTensor(
										getComponent(new int[] { 1, 1 })
												.toString()).divideByScalar(rVar2));
					}
					if (i == 1) {
						columnGradient = columnGradient
								.add(new SymbolicTensor(
										getComponent(new int[] { 0, 1 })
												.toString()).divideByScalar(rVar2));
					}

				}

				// columnGradient is a scalar, so its only component is read with a single index.
				result.getComponent(new int[] { i }).appendExpression(columnGradient.getComponent(new int[] { 0 }));
			}
			return result;
		}
		throw new PhysicsAPIException("Divergence_operator_only_supported_for_vectors_or_3x3_matrices");
	}

	/**
	 * After the frame checks, the vector passes through toCovariantRadial, which rescales
	 * component 1 only for non-physical AXI1D/AXI2D vectors, when the frame has a moving basis
	 * without an inverse transform. Then come formDerivative, normalizeDensity and conversion of
	 * index 0 into thisAxis's basis, and the radius scaling is undone when it was applied.
	 */
	@OpName(operatorName="curl")
	public SymbolicTensor curl(AbstractDim thisAxis) {
		if (isVector()) {
			if ((getFrame(0).isAxialMoving())
					&& (!getFrame(0).isInvertible())) {
				throw new PhysicsAPIException("Curl_operator_only_supported_for_vector_components_in_the_differentiation_system.");
			}
			if ((!getFrame(0).isFixedBasis()) && (!isFlagged(0))) {
				throw new PhysicsAPIException("Curl_operator_only_supported_for_covariant_components.");
			}
			boolean convertToPhysical = (getFrame(0).hasMovingBasis())
					&& (!getFrame(0).hasInverseTransform());

			SymbolicTensor comps = convertToPhysical ? toCovariantRadial()
					: this;

			SymbolicTensor mat = comps.formDerivative().normalizeDensity();

			SymbolicTensor grad = mat.toAxisBasis(thisAxis, 0);

			if (convertToPhysical) {
				grad = grad.fromCovariantRadial();
			}
			return grad;
		}
		throw new PhysicsAPIException("Curl_operator_only_supported_for_vectors");
	}

	/**
	 * Builds a table of d(component i, coordinate j) with dims {this.dims[0], number of
	 * coordinates} and the second index flagged. A vector in a 3-coordinate system gives a 3x3
	 * table; a scalar gives a {1,n} row whose frames are both thisAxis. derivativeOf turns zero
	 * operands into 0 and identical ones into 1.
	 */
	public SymbolicTensor axisDerivative(AbstractDim thisAxis, boolean omitY) {
		SymbolicTensor pos = VariableUtils.newCoordVariable(
				thisAxis, omitY);

		SymbolicTensor grad = copyWith(isScalar() ? new AbstractDim[] { thisAxis }
				: new AbstractDim[] { this.frames[0], thisAxis }, new int[] {
				this.dims[0], pos.dims[0] });

		grad.setFlag(1, true);
		for (int i = 0; i < grad.dims[0]; i++) {
			for (int j = 0; j < grad.dims[1]; j++) {
				grad.getComponent(new int[] { i, j }).appendExpression(
						derivativeOf(getComponent(new int[] { i, 0 }),
								pos.getComponent(new int[] { j, 0 })));
			}

		}

		return grad;
	}

	/**
	 * Inner product of the parent axis's Levi-Civita tensor with the transposed derivative table,
	 * giving a vector; physical components use the plain axisDerivative, others the full gradient.
	 * The result keeps this tensor's physical flag and is put back into this vector's frame by
	 * setFrames, which requires exactly one frame.
	 */
	protected SymbolicTensor formDerivative() {
		if (isVector()) {
			if ((getFrame(0).isAxialMoving())
					&& (!getFrame(0).isInvertible())) {
				throw new PhysicsAPIException("Curl_operator_only_supported_for_vector_components_in_the_differentiation_system.");
			}
			if ((!getFrame(0).isFixedBasis()) && (!isFlagged(0))) {
				throw new PhysicsAPIException("Curl_operator_only_supported_for_covariant_components.");
			}
			AbstractDim parentAxis = getFrame(0).getParentDim();
			SymbolicTensor grad = isPhysical() ? axisDerivative(parentAxis, false) : gradient(parentAxis);
			SymbolicTensor epsTensor = VariableUtils
					.leviCivitaTensor(parentAxis, false);
			SymbolicTensor result = epsTensor.innerProduct(grad
					.transpose());
			result.physical = this.physical;
			result.setFrames(new AbstractDim[] { getFrame(0) });
			return result;
		}
		throw new PhysicsAPIException("Form_derivative_only_supported_for_vectors");
	}

	/**
	 * Divides a vector by the radial axis when physical, and by the moving unit variable when the
	 * frame has a moving basis without an inverse transform. A flagged index 0 is rejected in that
	 * same frame case.
	 */
	protected SymbolicTensor normalizeDensity() {
		if (!isVector()) {
			throw new RuntimeException("Can only normalize vector densities.");
		}
		AbstractDim vecsys = getFrame(0);
		if ((vecsys.hasMovingBasis()) && (!vecsys.hasInverseTransform()) && (isFlagged(0))) {
			throw new RuntimeException("Can only normalize contravariant vector densities.");
		}
		SymbolicTensor result = clone();
		if (result.isPhysical()) {
			result = result.divideTerm(vecsys.getOwnerDim()
					.getRadialAxis());
		}
		if (vecsys.hasMovingBasis()) {
			if (!vecsys.hasInverseTransform())
			{
				result = result.divideByScalar(vecsys.getMovingUnitVar());
			}
		}
		return result;
	}

	/**
	 * Each component becomes d(component, meshTime). On a moving frame, scalars and vectors also
	 * have gradient·zeroVar subtracted; for other shapes each (i,j) entry is treated as its own
	 * scalar and gets -(grad·zeroVar) appended.
	 */
	@OpName(operatorName="timeDerivative")
	public SymbolicTensor timeDerivative(AbstractDim thisAxis) {
		SymbolicTensor result = copyWith(this.frames, this.dims);

		Expression2 tVar = new Expression2().appendText(thisAxis.getMeshTime());
		for (int i = 0; i < this.components.length; i++) {
			result.components[i].appendExpression(derivativeOf(
					this.components[i], tVar));
		}

		if (thisAxis.isMovingFrame()) {
			if ((!isScalar()) && (!isVector())) {
				for (int i = 0; i < this.dims[0]; i++)
					for (int j = 0; j < this.dims[1]; j++) {
						// Wraps a single matrix entry as a scalar so that gradient can be applied
						// entry by entry.
						SymbolicTensor mat = new SymbolicTensor("");
						mat.getComponent(new int[] { 0 }).appendExpression(
								getComponent(new int[] { i, j }));
						SymbolicTensor grad = mat.gradient(
								thisAxis.getParentDim()).dot(
								thisAxis.getZeroVar());
						result.getComponent(new int[] { i, j }).appendText("-(")
								.appendExpression(grad.getComponent(new int[] { 0 }))
								.appendText(")");
					}
			} else {
				result = result.subtract(gradient(thisAxis.getParentDim()).dot(
						thisAxis.getZeroVar()));
			}
		}

		return result;
	}

	/**
	 * Each component c becomes (functionName(c)), with the outer parentheses that applyFunction
	 * leaves out.
	 */
	public SymbolicTensor wrapFunction(String functionName) {
		SymbolicTensor result = copyWith(this.frames, this.dims);

		for (int i = 0; i < this.components.length; i++) {
			result.components[i].appendText("(").appendText(functionName)
					.appendText("(").appendExpression(this.components[i]).appendText("))");
		}
		return result;
	}

	/**
	 * Reverse of partialDerivative: differentiates the scalar argument with respect to each
	 * component of this tensor. The result is shaped like this one but takes the argument's flags
	 * and state through its copyWith.
	 */
	protected SymbolicTensor partialOf(SymbolicTensor tensor) {
		if (!tensor.isScalar()) {
			throw new PhysicsAPIException("Partial_differentiation_only_supported_for_scalars");
		}
		SymbolicTensor result = tensor.copyWith(this.frames, this.dims);

		for (int i = 0; i < this.components.length; i++) {
			result.components[i].appendExpression(derivativeOf(tensor
					.getComponent(new int[] { 0 }), this.components[i]));
		}
		return result;
	}

	/**
	 * Emits d(e1,e2) as text, or dtang(e1,e2) while tangential is set. A zero operand on either
	 * side gives 0 and identical expressions give 1. e1 is inserted as an expression and e2 as its
	 * assembled text.
	 */
	protected Expression2 derivativeOf(Expression2 e1, Expression2 e2) {
		Expression2 result = e1.createEmpty();

		if ((e1.isZero()) || (e2.isZero())) {
			return result.appendText("0");
		}

		if (e1.isSameAs(e2)) {
			return result.appendText("1");
		}

		if (this.tangential) {
			return result.appendText("dtang(").appendExpression(e1).appendText(",").appendText(e2.assembleText())
					.appendText(")");
		}
		return result.appendText("d(").appendExpression(e1).appendText(",").appendText(e2.assembleText())
				.appendText(")");
	}

  /**
   * Zero components stay 0; others become test(c).
   */
  @OpName(operatorName="test")
  public SymbolicTensor test() {
		SymbolicTensor result = copyWith(this.frames, this.dims);

		for (int i = 0; i < this.components.length; i++)
			if (this.components[i].isZero()) {
				result.components[i].appendText("0");
			}
			else {
				result.components[i].appendText("test(").appendExpression(this.components[i])
						.appendText(")");
		}
		return result;
	}

	/**
	 * Nonzero components become var(c,name1,name2,...) using each argument's getName(); zero
	 * components become 0.
	 */
	public SymbolicTensor variation(SymbolicTensor... newIndepVars) {
		SymbolicTensor result = copyWith(this.frames, this.dims);
		for (int i = 0; i < this.components.length; i++) {
			if (!this.components[i].isZero()) {
				result.components[i].appendText("var(").appendExpression(this.components[i]);
				for (SymbolicTensor newIndepVar : newIndepVars) {
					result.components[i].appendText(",").appendText(
							newIndepVar.getName());
				}
				result.components[i].appendText(")");
			} else {
				result.components[i].appendText("0");
			}
		}
		return result;
	}

	/**
	 * Each component c becomes functionName(c), without the outer parentheses that wrapFunction
	 * adds.
	 */
	public SymbolicTensor applyFunction(String functionName) {
		SymbolicTensor result = copyWith(this.frames, this.dims);

		for (int i = 0; i < this.components.length; i++) {
			result.components[i].appendText(new StringBuilder(
					String.valueOf(functionName)).append("(").toString())
					.appendExpression(this.components[i]).appendText(")");
		}
		return result;
	}

	/**
	 * Joins components as (a)op(b). Equal shapes pair entries by position after each of the
	 * argument's frames is converted into this tensor's frame. A scalar on either side is
	 * broadcast, and the result takes the non-scalar side's shape and state, e.g. a {3,1} vector
	 * minus scalar s gives entries (v_i)-(s). Other shape mismatches throw.
	 */
	public SymbolicTensor applyBinary(String op, SymbolicTensor tensor) {
		SymbolicTensor result = copyWith(this.frames, this.dims);

		if (Arrays.equals(this.dims, tensor.dims)) {
			for (int i = 0; i < this.frames.length; i++) {
				tensor = convertFrame(tensor, i, i);
			}
			for (Iterator it = new IndexIterator(this.dims, Boolean.valueOf(false)).iterator(); it.hasNext();) {
				int[] inds = (int[]) it.next();
				if (result.getComponent(inds).isEmpty()) {
					result.getComponent(inds).appendText("(")
							.appendExpression(getComponent(inds)).appendText(new StringBuilder(")").append(op).append("(").toString())
							.appendExpression(tensor.getComponent(inds)).appendText(")");
				}

			}

		} else if (tensor.isScalar()) {
			for (int i = 0; i < this.components.length; i++) {
				result.components[i].appendText("(")
						.appendExpression(this.components[i]).appendText(new StringBuilder(")").append(op).append("(").toString())
						.appendExpression(tensor.components[0]).appendText(")");
			}
		} else if (isScalar()) {
			// The scalar is on the left, so the result is rebuilt from the argument to get its
			// shape, frames and flags.
			result = tensor.copyWith(tensor.frames, tensor.dims);

			for (int i = 0; i < tensor.components.length; i++) {
				result.components[i].appendText("(")
						.appendExpression(this.components[0]).appendText(new StringBuilder(")").append(op).append("(").toString())
						.appendExpression(tensor.components[i]).appendText(")");
			}
		} else {
			throw new PhysicsAPIException("Matrix_dimensions_must_agree");
		}
		return result;
	}

	/**
	 * A scalar argument: each component is differentiated with respect to it. A scalar this with a
	 * non-scalar argument is handed to partialOf. Anything else throws.
	 */
	public SymbolicTensor partialDerivative(SymbolicTensor tensor) {
		if (tensor.isScalar()) {
			SymbolicTensor result = copyWith(this.frames, this.dims);

			for (int i = 0; i < this.components.length; i++) {
				result.components[i].appendExpression(derivativeOf(
						this.components[i], tensor
								.getComponent(new int[] { 0 })));
			}
			return result;
		}
		if (isScalar()) {
			return tensor.partialOf(this);
		}
		throw new PhysicsAPIException("Partial_differentiation_only_supported_for_scalars");
	}

	/**
	 * Delegates to scaleByAxis, with direction thisAxis.getNSDims() and onIntOps false.
	 */
	@OpName(operatorName="integrand")
	public SymbolicTensor integrand(AbstractDim thisAxis) {
		return applyAxis(thisAxis, thisAxis.getNSDims());
	}

	public SymbolicTensor applyAxis(AbstractDim thisAxis, int dir) {
		return scaleByAxis(thisAxis, dir, false);
	}

	public SymbolicTensor withSpace(AbstractDim space, int dir) {
		return applyAxis(space, dir);
	}

	/**
	 * AXI1D and AXI2D axes scale by 2*pi and the radial axis: as the single factor (c)*(2*pi*r)
	 * normally, or as 2*pi times treatasconst(r) when onIntOps is set. Every case then multiplies
	 * by the axis's moving unit variable and unit forward variable.
	 */
	public SymbolicTensor scaleByAxis(AbstractDim thisAxis, int dir,
			boolean onIntOps) {
		SymbolicTensor result = clone();
		switch (thisAxis.getType()) {
		case AXI1D:
		case AXI2D:
			if (onIntOps) {
				result = result.scaleBy("2*pi").multiply(
						new SymbolicTensor(thisAxis.getRadialAxis()).applyFunction("treatasconst"));
			}
			else {
				result = result.scaleBy(new StringBuilder("2*pi*").append(thisAxis.getRadialAxis()).toString());
			}
			break;
		default:
		}

		return result.multiply(thisAxis.getMovingUnitVar()).multiply(thisAxis.getUnitForwardVar());
	}

	/**
	 * Equal when dims match and every component isSameAs its counterpart, stopping at the first
	 * mismatch. Frames, flags and names are not compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if ((obj instanceof SymbolicTensor)) {
			SymbolicTensor tensor = (SymbolicTensor) obj;
			boolean isEqual = Arrays.equals(this.dims, tensor.dims);
			for (Iterator it = new IndexIterator(this.dims, Boolean.valueOf(false)).iterator(); it.hasNext();) {
				int[] inds = (int[]) it.next();
				isEqual &= getComponent(inds).isSameAs(tensor.getComponent(inds));

				if (!isEqual) {
					return false;
				}
			}
			return isEqual;
		}
		return false;
	}

	/**
	 * Contracts the Levi-Civita tensor of this vector's frame, picking the variant from the
	 * negated flag of index 0, with the argument and then with this vector. For axial frames
	 * without a forward transform, the result is multiplied or divided by the frame's unit forward
	 * variable depending on that flag, and physical vectors also get the matching division or
	 * scaling by the radial axis.
	 */
	@OpName(operatorName="cross")
	public SymbolicTensor cross(SymbolicTensor tensor) {
		if ((isVector()) && (tensor.isVector())) {
			AbstractDim asys = this.frames[0];
			SymbolicTensor leviTensor = VariableUtils.leviCivitaTensor(asys, !isFlagged(0));
			SymbolicTensor result = leviTensor.dot(tensor).dot(this);

			if ((getFrame(0).isAxial())
					&& (!getFrame(0).hasForwardTransform())) {
				if (isFlagged(0)) {
					result = result.multiply(getFrame(0)
							.getUnitForwardVar());

					if (isPhysical())
						result = result.divideTerm(getFrame(0).getOwnerDim().getRadialAxis());
				}
				else {
					result = result.divideByScalar(getFrame(0)
							.getUnitForwardVar());

					if (isPhysical()) {
						result = result.scaleBy(
								getFrame(0).getOwnerDim()
										.getRadialAxis());
					}
				}
			}
			return result;
		}
		throw new PhysicsAPIException("Cross-product_can_only_be_performed_between_vectors");
	}

	/**
	 * Two rank-1 operands: the left one is transposed to {1,n} so multiply contracts it with the
	 * {n,1} right one into a {1,1} scalar. Anything else goes straight to multiply.
	 */
	@OpName(operatorName="dot")
	public SymbolicTensor dot(SymbolicTensor tensor) {
		if ((rank() == 1) && (tensor.rank() == 1)) {
			return transpose().multiply(tensor);
		}
		return multiply(tensor);
	}

	/**
	 * A non-fixed-basis frame with an unflagged index is mapped through the frame's local
	 * transform into a new tensor with the flag set. Otherwise the flag is set on this tensor
	 * itself and this is returned, so a caller's operand can change. An index at or past the rank
	 * throws.
	 */
	public SymbolicTensor toContravariant(int index) {
		if (rank() > index) {
			if ((!this.frames[index].isFixedBasis())
					&& (!isFlagged(index))) {
				return matrixProduct(this.frames[index].getLocalTransformVar(), index).setFlag(index, true);
			}
			return setFlag(index, true);
		}

		throw new RuntimeException("Index exceeds rank");
	}

	/**
	 * Mirror of toContravariant: a flagged index in a non-fixed-basis frame goes through the
	 * global transform and is unflagged. Otherwise this tensor's own flag is cleared.
	 */
	public SymbolicTensor toCovariant(int index) {
		if (rank() > index) {
			if ((!this.frames[index].isFixedBasis())
					&& (isFlagged(index))) {
				return matrixProduct(this.frames[index].getGlobalTransformVar(), index).setFlag(index, false);
			}
			return setFlag(index, false);
		}

		throw new RuntimeException("Index exceeds rank");
	}

	@OpName(operatorName="realdot")
	public SymbolicTensor realdot(SymbolicTensor tensor) {
		return realdotWith(tensor, (String) null);
	}

	public SymbolicTensor realdotUnit(SymbolicTensor tensor) {
		return realdotWith(tensor, "1");
	}

	/**
	 * Rank 0 and 1 only. For two vectors the argument's variance is flipped when flags agree and
	 * its frame is converted, as in multiply. The realdot function, with an extra argument expr
	 * when given (1 for realdotUnit), is then multiplied on the left by a {1,n} row of 1 entries,
	 * n being this operand's first extent.
	 */
	private SymbolicTensor realdotWith(SymbolicTensor tensor, String expr) {
		if ((rank() >= 2) || (tensor.rank() >= 2))
			throw new PhysicsAPIException("Realdot_product_only_supported_for_vectors_and_scalars");
		SymbolicTensor tens1;
		SymbolicTensor tens2;
		if ((isVector()) && (tensor.isVector())) {
			tens1 = this;
			tens2 = tensor;
			if (tens1.isFlagged(0) == tens2
					.isFlagged(0)) {
				tens2 = tens2.isFlagged(0) ? tens2.toCovariant(0)
						: tens2.toContravariant(0);

			}
			tens2 = convertFrame(tens2, 0, 0);
		} else {
			tens1 = this;
			tens2 = tensor;
		}

		// For a vector the row is {1,3} with the vector's frame on both indices; for a scalar it
		// is {1,1} with no frames.
		SymbolicTensor identity = copyWith(
				this.frames.length == 0 ? new AbstractDim[0]
						: new AbstractDim[] { tens1.frames[0], tens1.frames[0] }, new int[] {
						1, tens1.dims[0] });

		for (int i = 0; i < identity.components.length; i++) {
			identity.getComponent(new int[] { i }).appendText("1");
		}
		if (expr == null) {
			return identity.multiply(VariableUtils.applyFunction("realdot", tens1, tens2));
		}

		return identity.multiply(VariableUtils.applyFunction("realdot", tens1, tens2,
				new SymbolicTensor(expr)));
	}

	/**
	 * Sums the diagonal as (a00)+(a11)+... for square matrices. Scalars are returned as the same
	 * object, and other shapes throw.
	 */
	@OpName(operatorName="trace")
	public SymbolicTensor trace() {
		if (isSquare()) {
			SymbolicTensor result = copyWith(new AbstractDim[0], SCALAR_DIMS);
			for (int i = 0; i < this.dims[0]; i++) {
				if (i > 0) {
					result.components[0].appendText("+");
				}
				result.components[0].appendText("(")
						.appendExpression(getComponent(new int[] { i, i })).appendText(")");
			}
			return result;
		}
		if (isScalar()) {
			return this;
		}
		throw new PhysicsAPIException("Trace_is_only_supported_for_square_matrices");
	}

	/**
	 * Sums (a_ii)*(a_jj)-(a_ij)*(a_ji) over all nine (i,j) pairs and halves the total, which
	 * equals (trace^2 - trace(A·A))/2. 3x3 only.
	 */
	public SymbolicTensor secondInvariant() {
		if ((isSquare()) && (Arrays.equals(getDims(), MATRIX_DIMS))) {
			SymbolicTensor result = copyWith(new AbstractDim[0], SCALAR_DIMS);

			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					if ((i > 0) || (j > 0)) {
						result.components[0].appendText("+");
					}
					result.components[0].appendText("(")
							.appendExpression(getComponent(new int[] { i, i }))
							.appendText(")*(")
							.appendExpression(getComponent(new int[] { j, j }))
							.appendText(")");

					result.components[0].appendText("-(")
							.appendExpression(getComponent(new int[] { i, j }))
							.appendText(")*(")
							.appendExpression(getComponent(new int[] { j, i }))
							.appendText(")");
				}
			}

			return result.divideTerm("2");
		}
		throw new PhysicsAPIException("Invariants_are_only_defined_for_square_3x3_matrices");
	}

	/**
	 * Sums over the last index: a vector collapses to a scalar, and a 3x3 matrix to the column of
	 * its row sums, with newDims {3} normalized to {3,1} by init. Scalars return this same object.
	 */
	@OpName(operatorName="sum")
	public SymbolicTensor sum() {
		if (isScalar()) {
			return this;
		}
		int[] newDims;
		if (isVector()) {
			newDims = new int[] { 1, 1 };
		} else {
			newDims = new int[this.dims.length - 1];

			System.arraycopy(this.dims, 0, newDims, 0, newDims.length);
		}
		SymbolicTensor result = copyWith(this.frames,
				newDims);
		for (Iterator it = new IndexIterator(this.dims, Boolean.valueOf(false)).iterator(); it.hasNext();) {
			int[] indices = (int[]) it.next();
			int[] inds = new int[1];
			// For a vector every element maps to flat index 0; otherwise the last index is dropped
			// to find the target.
			if (!isVector()) {
				inds = new int[indices.length - 1];
				System.arraycopy(indices, 0, inds, 0, inds.length);
			}
			Expression2 component = result.getComponent(inds);
			if (!component.isEmpty()) {
				component.appendText("+");
			}
			component.appendText("(").appendExpression(getComponent(indices)).appendText(")");
		}
		return result;
	}

	/**
	 * Copies every entry except row i and column j, so minor(0,0) of a 3x3 is its lower-right 2x2
	 * block. Any rank other than 2 throws.
	 */
	public SymbolicTensor minor(int i, int j) {
		if (rank() == 2) {
			SymbolicTensor result = copyWith(this.frames, new int[] {
					this.dims[0] - 1, this.dims[1] - 1 });

			int ix = 0;
			for (int row = 0; row < this.dims[0]; row++) {
				if (row != i) {
					int jx = 0;
					for (int col = 0; col < this.dims[1]; col++) {
						if (col != j) {
							result.getComponent(new int[] { ix, jx++ })
									.clear().appendExpression(
											getComponent(new int[] { row, col }));
						}
					}
					ix++;
				}
			}
			return result;
		}
		throw new RuntimeException(
				"It is not possible to find a sub matrix with one dimension has length one.");
	}

	/**
	 * Non-square shapes yield the text 0 rather than an error. 1x1, 2x2 and 3x3 are expanded
	 * explicitly, the 3x3 by the rule of Sarrus, and larger sizes throw.
	 */
	@OpName(operatorName="determinant")
	public SymbolicTensor determinant() {
		SymbolicTensor result = copyWith(new AbstractDim[0],
				SCALAR_DIMS);
		if (this.dims[0] != this.dims[1]) {
			result.getComponent(new int[] { 0, 0 }).appendText("0");
		} else
			switch (this.dims[0]) {
			case 1:
				result.getComponent(new int[] { 0, 0 }).appendExpression(getComponent(new int[] { 0, 0 }));
				break;
			case 2:
				result.getComponent(new int[] { 0, 0 }).appendText("((")
						.appendExpression(getComponent(new int[] { 0, 0 }))
						.appendText(")*(")
						.appendExpression(getComponent(new int[] { 1, 1 }))
						.appendText(")-(")
						.appendExpression(getComponent(new int[] { 0, 1 }))
						.appendText(")*(")
						.appendExpression(getComponent(new int[] { 1, 0 }))
						.appendText("))");
				break;
			case 3:
				result.getComponent(new int[] { 0, 0 }).appendText("((")
						.appendExpression(getComponent(new int[] { 0, 0 }))
						.appendText(")*(")
						.appendExpression(getComponent(new int[] { 1, 1 }))
						.appendText(")*(")
						.appendExpression(getComponent(new int[] { 2, 2 }))
						.appendText(")+(")
						.appendExpression(getComponent(new int[] { 0, 1 }))
						.appendText(")*(")
						.appendExpression(getComponent(new int[] { 1, 2 }))
						.appendText(")*(")
						.appendExpression(getComponent(new int[] { 2, 0 }))
						.appendText(")+(")
						.appendExpression(getComponent(new int[] { 0, 2 }))
						.appendText(")*(")
						.appendExpression(getComponent(new int[] { 1, 0 }))
						.appendText(")*(")
						.appendExpression(getComponent(new int[] { 2, 1 }))
						.appendText(")-(")
						.appendExpression(getComponent(new int[] { 0, 0 }))
						.appendText(")*(")
						.appendExpression(getComponent(new int[] { 1, 2 }))
						.appendText(")*(")
						.appendExpression(getComponent(new int[] { 2, 1 }))
						.appendText(")-(")
						.appendExpression(getComponent(new int[] { 0, 1 }))
						.appendText(")*(")
						.appendExpression(getComponent(new int[] { 1, 0 }))
						.appendText(")*(")
						.appendExpression(getComponent(new int[] { 2, 2 }))
						.appendText(")-(")
						.appendExpression(getComponent(new int[] { 0, 2 }))
						.appendText(")*(")
						.appendExpression(getComponent(new int[] { 1, 1 }))
						.appendText(")*(")
						.appendExpression(getComponent(new int[] { 2, 0 }))
						.appendText("))");
				break;
			default:
				throw new PhysicsAPIException("Determinant_of_matrix_only_supported_up_to_3-by-3_matrices");
			}

		return result;
	}

	@OpName(operatorName="inverse")
	public SymbolicTensor inverse() {
		return inverseWith(determinant());
	}

	/**
	 * Entries are cofactor texts divided by det's single component, as supplied by inverse() or
	 * any caller. frames[1] becomes the first frame and frames[0] the second.
	 */
	public SymbolicTensor inverseWith(SymbolicTensor det) {
		if (isScalar()) {
			SymbolicTensor result = copyWith(this.frames, this.dims);

			result.getComponent(new int[] { 0, 0 }).appendText("1/(")
					.appendExpression(getComponent(new int[] { 0, 0 })).appendText(")");
			return result;
		}
		if (isSquare()) {
			SymbolicTensor result = copyWith(new AbstractDim[] { this.frames[1], this.frames[0] }, this.dims);
			switch (this.dims[0]) {
			case 2:
				result.getComponent(new int[] { 0, 0 }).appendText("(")
						.appendExpression(getComponent(new int[] { 1, 1 }))
						.appendText(")/(").appendExpression(det.getComponent(new int[] { 0, 0 }))
						.appendText(")");
				// 2x2 case: the diagonal is swapped, the off-diagonal negated, and each entry
				// divided by det.
				result.getComponent(new int[] { 1, 0 }).appendText("-(")
						.appendExpression(getComponent(new int[] { 1, 0 }))
						.appendText(")/(").appendExpression(det.getComponent(new int[] { 0, 0 }))
						.appendText(")");
				result.getComponent(new int[] { 0, 1 }).appendText("-(")
						.appendExpression(getComponent(new int[] { 0, 1 }))
						.appendText(")/(").appendExpression(det.getComponent(new int[] { 0, 0 }))
						.appendText(")");
				result.getComponent(new int[] { 1, 1 }).appendText("(")
						.appendExpression(getComponent(new int[] { 0, 0 }))
						.appendText(")/(").appendExpression(det.getComponent(new int[] { 0, 0 }))
						.appendText(")");
				break;
			case 3:
				// 3x3 case: entry (i,j) is cofactor (j,i) of this matrix over det, e.g. (1,0) is
				// a12*a20 - a10*a22.
				result.getComponent(new int[] { 0, 0 }).appendText("((")
						.appendExpression(getComponent(new int[] { 1, 1 }))
						.appendText(")*(")
						.appendExpression(getComponent(new int[] { 2, 2 }))
						.appendText(")-(")
						.appendExpression(getComponent(new int[] { 1, 2 }))
						.appendText(")*(")
						.appendExpression(getComponent(new int[] { 2, 1 }))
						.appendText("))/(")
						.appendExpression(det.getComponent(new int[] { 0, 0 }))
						.appendText(")");
				result.getComponent(new int[] { 1, 0 }).appendText("((")
						.appendExpression(getComponent(new int[] { 1, 2 }))
						.appendText(")*(")
						.appendExpression(getComponent(new int[] { 2, 0 }))
						.appendText(")-(")
						.appendExpression(getComponent(new int[] { 1, 0 }))
						.appendText(")*(")
						.appendExpression(getComponent(new int[] { 2, 2 }))
						.appendText("))/(")
						.appendExpression(det.getComponent(new int[] { 0, 0 }))
						.appendText(")");
				result.getComponent(new int[] { 2, 0 }).appendText("((")
						.appendExpression(getComponent(new int[] { 1, 0 }))
						.appendText(")*(")
						.appendExpression(getComponent(new int[] { 2, 1 }))
						.appendText(")-(")
						.appendExpression(getComponent(new int[] { 1, 1 }))
						.appendText(")*(")
						.appendExpression(getComponent(new int[] { 2, 0 }))
						.appendText("))/(")
						.appendExpression(det.getComponent(new int[] { 0, 0 }))
						.appendText(")");

				result.getComponent(new int[] { 0, 1 }).appendText("((")
						.appendExpression(getComponent(new int[] { 0, 2 }))
						.appendText(")*(")
						.appendExpression(getComponent(new int[] { 2, 1 }))
						.appendText(")-(")
						.appendExpression(getComponent(new int[] { 0, 1 }))
						.appendText(")*(")
						.appendExpression(getComponent(new int[] { 2, 2 }))
						.appendText("))/(")
						.appendExpression(det.getComponent(new int[] { 0, 0 }))
						.appendText(")");
				result.getComponent(new int[] { 1, 1 }).appendText("((")
						.appendExpression(getComponent(new int[] { 0, 0 }))
						.appendText(")*(")
						.appendExpression(getComponent(new int[] { 2, 2 }))
						.appendText(")-(")
						.appendExpression(getComponent(new int[] { 0, 2 }))
						.appendText(")*(")
						.appendExpression(getComponent(new int[] { 2, 0 }))
						.appendText("))/(")
						.appendExpression(det.getComponent(new int[] { 0, 0 }))
						.appendText(")");
				result.getComponent(new int[] { 2, 1 }).appendText("((")
						.appendExpression(getComponent(new int[] { 0, 1 }))
						.appendText(")*(")
						.appendExpression(getComponent(new int[] { 2, 0 }))
						.appendText(")-(")
						.appendExpression(getComponent(new int[] { 0, 0 }))
						.appendText(")*(")
						.appendExpression(getComponent(new int[] { 2, 1 }))
						.appendText("))/(")
						.appendExpression(det.getComponent(new int[] { 0, 0 }))
						.appendText(")");

				result.getComponent(new int[] { 0, 2 }).appendText("((")
						.appendExpression(getComponent(new int[] { 0, 1 }))
						.appendText(")*(")
						.appendExpression(getComponent(new int[] { 1, 2 }))
						.appendText(")-(")
						.appendExpression(getComponent(new int[] { 0, 2 }))
						.appendText(")*(")
						.appendExpression(getComponent(new int[] { 1, 1 }))
						.appendText("))/(")
						.appendExpression(det.getComponent(new int[] { 0, 0 }))
						.appendText(")");
				result.getComponent(new int[] { 1, 2 }).appendText("((")
						.appendExpression(getComponent(new int[] { 0, 2 }))
						.appendText(")*(")
						.appendExpression(getComponent(new int[] { 1, 0 }))
						.appendText(")-(")
						.appendExpression(getComponent(new int[] { 0, 0 }))
						.appendText(")*(")
						.appendExpression(getComponent(new int[] { 1, 2 }))
						.appendText("))/(")
						.appendExpression(det.getComponent(new int[] { 0, 0 }))
						.appendText(")");
				result.getComponent(new int[] { 2, 2 }).appendText("((")
						.appendExpression(getComponent(new int[] { 0, 0 }))
						.appendText(")*(")
						.appendExpression(getComponent(new int[] { 1, 1 }))
						.appendText(")-(")
						.appendExpression(getComponent(new int[] { 0, 1 }))
						.appendText(")*(")
						.appendExpression(getComponent(new int[] { 1, 0 }))
						.appendText("))/(")
						.appendExpression(det.getComponent(new int[] { 0, 0 }))
						.appendText(")");

				// Each index takes the negation of the opposite index's flag.
				result.setFlag(1, !isFlagged(0));
				result.setFlag(0, !isFlagged(1));
				break;
			default:
				throw new PhysicsAPIException("Inverse_of_matrix_only_supported_up_to_3-by-3_matrices");
			}

			return result;
		}
		throw new PhysicsAPIException("Inverse_of_matrix_requires_square_matrices");
	}
  
	/**
	 * Number of indices left after trailing extents of 1 are dropped.
	 */
	public int rank() {
		return effectiveRank(this.dims);
	}

	/**
	 * Examples: {1,1} gives 0, {3,1} gives 1, {3,3} gives 2, {1,3} gives 2 because only trailing
	 * 1s are dropped, and {} gives 0.
	 */
	private static int effectiveRank(int[] dims) {
		int i = dims.length;

		for (; i > 0; i--) {
			if (dims[(i - 1)] != 1)
				break;
		}
		return i;
	}

	public boolean isScalar() {
		return rank() == 0;
	}

	/**
	 * Rank 1 with exactly 3 entries; a {2,1} tensor has rank 1 but is not a vector.
	 */
	public boolean isVector() {
		return (rank() == 1) && (this.dims[0] == 3);
	}

	public boolean isSquare() {
		return (rank() == 2) && (this.dims[0] == this.dims[1]);
	}

	/**
	 * Unlike isSquare, needs both extents above 1 but not equal ones.
	 */
	public boolean isMatrix() {
		return (rank() == 2) && (this.dims[0] > 1) && (this.dims[1] > 1);
	}

	/**
	 * True when every stored extent equals the first, so {3,1} is not uniform while {1,1} and
	 * {3,3} are.
	 */
	public boolean isUniform() {
		for (int dim : this.dims) {
			if (dim != this.dims[0]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Shapes with more than four stored extents, or any zero extent, print only a size line such
	 * as 2-Tensor of size 0-by-0. Otherwise entries are laid out as rows of padded columns, each
	 * one wider than its longest entry. Slices over a third extent are separated by blank lines,
	 * and slices over a fourth sit side by side three spaces apart.
	 */
	@Override
	public String toString() {
		if ((this.dims.length > 4) || (ArrayUtils.product(this.dims) == 0)) {
			StringBuffer size = new StringBuffer().append(this.dims[0]);
			for (int i = 1; i < this.dims.length; i++) {
				size.append("-by-").append(this.dims[i]);
			}
			return this.dims.length + "-Tensor of size " + size.toString();
		}
		IndexIterator it = new IndexIterator(this.dims,
				Boolean.valueOf(false), new int[] { 2 });
		String[][][] strs = new String[this.dims[0]][this.dims.length > 2 ? this.dims[2]
				: 1][this.dims.length > 3 ? this.dims[3] : 1];
		for (Iterator iter = it.iterator(); iter.hasNext();) {
			int[] inds = (int[]) iter.next();
			// Widths are measured per slice, so separate slices can align differently.
			int[][] maxLengths = new int[this.dims[1]][this.dims[0]];

			for (int i = 0; i < this.dims[0]; i++)
				for (int j = 0; j < this.dims[1]; j++) {
					inds[0] = i;
					inds[1] = j;
					maxLengths[j][i] = getComponent(inds).toString()
							.length();
				}
			for (int i = 0; i < this.dims[0]; i++) {
				StringBuffer buf = new StringBuffer();
				for (int j = 0; j < this.dims[1]; j++) {
					inds[0] = i;
					inds[1] = j;
					buf.append(StringUtil.pad(
							ArrayUtils.max(maxLengths[j]) + 1,
							getComponent(inds).toString()));
				}
				// The third and fourth indices, 0 when absent, pick the slice's slot in strs.
				int[] inds2 = new int[2];
				for (int l = 2; l < inds.length; l++) {
					inds2[(l - 2)] = inds[l];
				}
				strs[i][inds2[0]][inds2[1]] = buf.toString();
			}
		}
		StringBuffer buf2 = new StringBuffer();
		for (int k = 0; k < strs[0].length; k++) {
			if (k > 0) {
				buf2.append("\n\n");
			}
			for (int i = 0; i < strs.length; i++) {
				if (i > 0) {
					buf2.append("\n");
				}
				for (int j = 0; j < strs[i][k].length; j++) {
					if (j > 0) {
						buf2.append("   ");
					}
					buf2.append(strs[i][k][j]);
				}
			}

		}

		return buf2.toString();
	}

	/**
	 * Returns the 2D slice at the given trailing indices; toStringGrid2D(2) on a 3x3x3 tensor
	 * returns the entries (i,j,2).
	 */
	public String[][] toStringGrid2D(int... inds) {
		String[][] result = new String[this.dims[0]][this.dims[1]];
		int[] inds3 = new int[2 + inds.length];
		System.arraycopy(inds, 0, inds3, 2, inds.length);
		for (int i = 0; i < this.dims[0]; i++)
			for (int j = 0; j < this.dims[1]; j++) {
				inds3[0] = i;
				inds3[1] = j;
				result[i][j] = getComponent(inds3).toString();
			}
		return result;
	}

	/**
	 * Returns column 0 at the given trailing indices, one string per row.
	 */
	public String[] toStringRows(int... inds) {
		String[] result = new String[this.dims[0]];
		int[] inds3 = new int[1 + inds.length];
		System.arraycopy(inds, 0, inds3, 1, inds.length);
		for (int i = 0; i < this.dims[0]; i++) {
			inds3[0] = i;
			result[i] = getComponent(inds3).toString();
		}
		return result;
	}

	/**
	 * Returns the stored expression itself, so appending to it edits this tensor; most builders
	 * here rely on that.
	 */
	public Expression2 getComponent(int... inds) {
		return this.components[linearIndex(inds)];
	}

	/**
	 * Column-major flattening where the first index varies fastest: dims {3,3} with (1,2) give 1 +
	 * 3*2 = 7. A single index is taken as the flat position itself. Indices past dims.length must
	 * be 0, so (i,0,0) addresses a {3,1} vector, and a non-zero extra index throws.
	 */
	public int linearIndex(int... inds) {
		int index = 0;
		int order = 1;
		for (int i = 0; i < inds.length; i++) {
			if ((inds.length == 1) || (i < this.dims.length)) {
				index += order * inds[i];
				order *= this.dims[i];
			}
			else if (inds[i] != 0) {
				throw new RuntimeException("Tensor index out of bounds");
			}
		}

		return index;
	}

	/**
	 * Each listed index position gets extent vals.length, and entry k reads source index vals[k].
	 * A {3,1} vector with vals {0,2} on index 0 yields {2,1} holding source entries 0 and 2.
	 */
	public SymbolicTensor mapIndices(int[] vals, int... inds) {
		int[] newDims = new int[this.dims.length];
		System.arraycopy(this.dims, 0, newDims, 0, this.dims.length);

		for (int ind : inds) {
			newDims[ind] = vals.length;
		}

		SymbolicTensor result = copyWith(this.frames, newDims);

		for (Iterator it = new IndexIterator(result.dims, Boolean.valueOf(false)).iterator(); it.hasNext();) {
			int[] inds2 = (int[]) it.next();

			int[] inds3 = new int[inds2.length];
			System.arraycopy(inds2, 0, inds3, 0, inds2.length);

			for (int ind : inds) {
				inds3[ind] = vals[inds2[ind]];
			}

			result.getComponent(inds2).appendExpression(getComponent(inds3));
		}
		return result;
	}

	/**
	 * With no arguments every index of extent 3 is used. If none of those indices has a
	 * 3-coordinate frame, they are reduced through the in-plane index map of the first one's frame
	 * type. Otherwise, or when there is no such index, a clone is returned.
	 */
	public SymbolicTensor inPlaneVectors(int... vectors) {
		if (isScalar()) {
			return clone();
		}

		boolean is3D = false;

		if (vectors.length == 0) {
			IndexSet indexSet = new IndexSet(rank());

			for (int i = 0; i < rank(); i++) {
				if (this.dims[i] == 3) {
					indexSet.add(i);
					is3D |= getFrame(i).getNSDims() == 3;
				}
			}
			vectors = indexSet.toArray();
		}
		else {
			for (int i : vectors) {
				if (this.dims[i] != 3) {
					throw new RuntimeException("Cannot deduce the in-plane vector from a non-spatial index ");
				}
				is3D |= getFrame(i).getNSDims() == 3;
			}
		}

		if ((!is3D) && (vectors.length != 0)) {
			return mapIndices(getFrame(vectors[0]).getType().getInPlaneInd(), vectors);
		}

		return clone();
	}

	/**
	 * Same index selection as inPlaneVectors, but the out-of-plane map is applied whatever the
	 * frame's coordinate count.
	 */
	public SymbolicTensor outOfPlaneVectors(int... vectors) {
		if (isScalar()) {
			return clone();
		}

		if (vectors.length == 0) {
			IndexSet indexSet = new IndexSet(rank());

			for (int i = 0; i < rank(); i++) {
				if (this.dims[i] == 3) {
					indexSet.add(i);
				}
			}
			vectors = indexSet.toArray();
		}
		else {
			for (int i : vectors) {
				if (this.dims[i] != 3) {
					throw new RuntimeException("Cannot deduce the out-of-plane vector from a non-spatial index ");
				}
			}
		}

		if (vectors.length == 0) {
			return clone();
		}
		return mapIndices(getFrame(vectors[0]).getType().getOutOfPlaneInd(), vectors);
	}

	/**
	 * Slot 0 holds inPlaneVectors() and slot 1 outOfPlaneVectors(), both with automatic index
	 * selection.
	 */
	public SymbolicTensor[] splitComponents() {
		return new SymbolicTensor[] { inPlaneVectors(), outOfPlaneVectors() };
	}

	/**
	 * Puts a scalar on every diagonal slot, or a vector's entries on the matching slots, of a 3x3
	 * in asys; off-diagonal slots get 0. Only the first n rows and columns are filled, n being the
	 * frame's coordinate-name count, so with two names the third row and column stay empty.
	 */
	public SymbolicTensor toDiagonal(AbstractDim asys) {
		if (isSquare()) {
			throw new RuntimeException("toDiagonal can not be done for matrices.");
		}
		SymbolicTensor result = copyWith(new AbstractDim[] { asys }, MATRIX_DIMS);

		int dim = asys.getCoordNames().length;
		for (int i = 0; i < dim; i++) {
			for (int j = 0; j < dim; j++) {
				if ((isScalar()) && (i == j)) {
					result.getComponent(new int[] { i, j }).appendExpression(
							getComponent(new int[] { 0 }));
				}
				else if (i == j) {
					result.getComponent(new int[] { i, j }).appendExpression(
							getComponent(new int[] { i }));
				}
				else
					result.getComponent(new int[] { i, j }).appendText("0");
			}
		}
		return result;
	}

	/**
	 * Square only; the result is {n,1} with entry i = A(i,index). Both frames are passed, and init
	 * keeps only the first.
	 */
	public SymbolicTensor column(int index) {
		if (isSquare()) {
			SymbolicTensor result = copyWith(
					getFrames(), new int[] { this.dims[0], 1 });

			for (int i = 0; i < this.dims[0]; i++) {
				result.getComponent(new int[] { i, 0 }).appendExpression(
						getComponent(new int[] { i, index }));
			}
			return result;
		}
		throw new RuntimeException("Can only be used for matrices");
	}

	/**
	 * Rank up to 2; the result is {1,m} with entry i = A(index,i). For a vector dims[1] is 1, so
	 * the result holds only entry (index,0).
	 */
	public SymbolicTensor row(int index) {
		if (rank() < 3) {
			SymbolicTensor result = copyWith(getFrames(), new int[] { 1, this.dims[1] });

			for (int i = 0; i < this.dims[1]; i++) {
				result.getComponent(new int[] { 0, i }).appendExpression(
						getComponent(new int[] { index, i }));
			}
			return result;
		}
		throw new RuntimeException("Can not be used for tensor of order 3 and higher");
	}

	/**
	 * Scalar holding the entry at inds; the frames passed in are dropped by init because the shape
	 * is {1,1}.
	 */
	public SymbolicTensor component(int... inds) {
		SymbolicTensor result = copyWith(getFrames(),
				new int[] { 1, 1 });

		result.getComponent(new int[] { 0 }).appendExpression(getComponent(inds));
		return result;
	}

	/**
	 * Changes this tensor in place. index may be any existing row, which is overwritten, or
	 * dims[0], which appends a row. Existing component objects are moved into the larger array
	 * rather than copied, so overwriting an existing row clears expressions this tensor already
	 * held. The new row must be {1, dims[1]}.
	 */
	public SymbolicTensor addRow(int index,
			SymbolicTensor tensor) {

		if (index > this.dims[0]) {
			throw new RuntimeException("Can only add a row after the last one");
		}
		if ((rank() <= 0) || (tensor.dims[0] != 1)
				|| (tensor.dims[1] != this.dims[1])) {
			throw new RuntimeException("Dimensions do not match");
		}

		SymbolicTensor expandedArea = copyWith(this.frames, new int[] {
				Math.max(this.dims[0], index + 1), this.dims[1] });

		for (int i = 0; i < this.dims[0]; i++) {
			for (int j = 0; j < this.dims[1]; j++) {
				// Column-major storage shifts flat positions when the row count grows, so each
				// entry is placed by its (i,j) index rather than by its old flat position.
				expandedArea.components[expandedArea.linearIndex(new int[] {
						i, j })] = getComponent(new int[] { i, j });
			}
		}

		for (int j = 0; j < expandedArea.dims[1]; j++) {
			expandedArea.getComponent(new int[] { index, j }).clear()
					.appendExpression(tensor.getComponent(new int[] { 0, j }));
		}

		this.components = expandedArea.components;
		this.dims = expandedArea.dims;
		this.frames = expandedArea.frames;

		return this;
	}

	/**
	 * Column counterpart of addRow. Adding a column leaves existing flat positions unchanged, but
	 * the same per-index placement is used.
	 */
	public SymbolicTensor addColumn(int index,
			SymbolicTensor tensor) {

		if (index > this.dims[1]) {
			throw new RuntimeException("Can only add a column after the last one");
		}
		if ((tensor.dims[1] != 1) || (tensor.dims[0] != this.dims[0])) {
			throw new RuntimeException("Dimensions do not match");
		}

		SymbolicTensor expandedArea = copyWith(this.frames, new int[] {
				this.dims[0], Math.max(this.dims[1], index + 1) });

		for (int i = 0; i < this.dims[0]; i++) {
			for (int j = 0; j < this.dims[1]; j++) {
				expandedArea.components[expandedArea.linearIndex(new int[] {
						i, j })] = getComponent(new int[] { i, j });
			}
		}

		for (int i = 0; i < expandedArea.dims[0]; i++) {
			expandedArea.getComponent(new int[] { i, index }).clear()
					.appendExpression(tensor.getComponent(new int[] { i, 0 }));
		}

		this.components = expandedArea.components;
		this.dims = expandedArea.dims;
		this.frames = expandedArea.frames;

		return this;
	}

	/**
	 * Each component is replaced by the text of the first term that evaluateTerms returns; an
	 * empty term list makes get(0) throw IndexOutOfBoundsException.
	 */
	public SymbolicTensor evaluateAt(VariableManager context, int defaultNonzeroDim) {
		SymbolicTensor result = copyWith(this.frames, this.dims);
		for (int i = 0; i < this.components.length; i++) {
			List terms = this.components[i].evaluateTerms(context,
					defaultNonzeroDim);

			result.components[i].appendText(terms.get(0).toString());
		}
		return result;
	}

	/**
	 * Freezes each component in place and returns this same tensor.
	 */
	public SymbolicTensor freezeAll() {
		for (Expression2 e : this.components) {
			e.freezeText();
		}
		return this;
	}

	/**
	 * An explicit name wins. Otherwise, when every inspected component text is 0 or a variable
	 * name, at least one is nonzero and all share one scope prefix, the name is that prefix plus
	 * the comma-joined suffixes in brackets; a scalar returns its text. A non-variable component
	 * or all zeros give null. Only the first ten components are inspected, and a differing prefix
	 * throws with the scope and component attached.
	 */
	public String getName() {
		if (this.name != null) {
			return this.name;
		}
		boolean empty = false;

		String keyName = null;
		StringBuffer indices = new StringBuffer();
		IndexIterator it = new IndexIterator(this.dims, Boolean.valueOf(false));
		int i = 0;
		for (Iterator iter = it.iterator(); iter.hasNext();) {
			int[] inds = (int[]) iter.next();
			String varName = getComponent(inds).assembleText();
			// Zero entries neither set the scope nor need to match it; they add 0 to the index
			// list.
			boolean isZero = varName.equals("0");
			if (!isZero && !StringUtil.isVariableName(varName)) {
				empty = false;

				break;
			}

			if (i > 9)
				break;
			if (!isZero) {
				empty = true;

				if (keyName == null)
					keyName = StringUtil.scopeOf(varName);
				else if (!varName.startsWith(keyName)) {
					FlException e = new PhysicsAPIException("Scope_differs_among_components_for_a_variable");

					e.addParameterPair("Scope", keyName);
					e.addParameterPair("Component", varName);

					throw e;
				}

				// Only the part after the scope prefix goes into the bracket list.
				varName = varName.substring(keyName.length());
			}
			if (i++ > 0) {
				indices.append(",");
			}
			indices.append(varName);
		}

		if ((empty) && (keyName != null)) {
			if (isScalar()) {
				return getComponent(new int[] { 0 })
						.assembleText();
			}
			StringBuffer result = new StringBuffer(keyName);
			result.append("[").append(indices).append("]");

			StringBuffer showDims = new StringBuffer("[");
			boolean shouldShowDims = false;
			for (AbstractDim axis : this.frames) {
				if (showDims.length() > 1) {
					showDims.append(",");
				}
				showDims.append(axis.getTypeName());
			}
			showDims.append("]");

			if (shouldShowDims) {
				result.append(showDims);
			}

			return result.toString();
		}

		return null;
	}

	public void setName(String varName) {
		this.name = varName;
	}

	/**
	 * Assembled text of each component, in flat column-major order.
	 */
	public String[] getNames() {
		String[] names = new String[this.components.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = this.components[i].assembleText();
		}
		return names;
	}

	/**
	 * Applies a square matrix T to index index1: the new entry at position a of that index is the
	 * sum over k of (T(a,k))*(this(...,k,...)), and that index takes T's first frame. T 3x3 on a
	 * {3,1} vector gives T·v. Flags are kept and physical is copied; a non-square T or a
	 * mismatched extent throws.
	 */
	public SymbolicTensor matrixProduct(SymbolicTensor tensor, int index1) {
		if ((tensor.isSquare())
				&& (tensor.dims[(tensor.dims.length - 1)] == this.dims[index1])) {
			int[] newDims = new int[this.dims.length];

			System.arraycopy(this.dims, 0, newDims, 0, this.dims.length);
			newDims[index1] = tensor.dims[0];

			AbstractDim[] frames = new AbstractDim[this.frames.length];
			System
					.arraycopy(this.frames, 0, frames, 0,
							this.frames.length);
			frames[index1] = tensor.frames[0];

			// Wrapping copyWith in the copy constructor gives a fresh tensor with the new shape,
			// frames and flags and empty components.
			SymbolicTensor result = new SymbolicTensor(
					copyWith(frames, newDims));

			IndexIterator it1 = new IndexIterator(tensor.dims,
					Boolean.valueOf(true),
					new int[] { 0 });
			IndexIterator it2 = new IndexIterator(this.dims,
					null, new int[] { index1 });

			for (int i = 0; i < this.dims[index1]; i++) {
				it1.setIndex(tensor.dims.length - 1, i);
				it2.setIndex(index1, i);

				for (Iterator iter1 = it1.iterator(); iter1.hasNext();) {
					int[] inds1 = (int[]) iter1.next();
					for (Iterator iter2 = it2.iterator(); iter2.hasNext();) {
						int[] inds2 = (int[]) iter2.next();
						int[] inds3 = new int[newDims.length];
						System.arraycopy(inds2, 0, inds3, 0,
								this.dims.length);
						inds3[index1] = inds1[0];

						// Products for one output position are joined with +, the first one
						// without a leading +.
						if (!result.getComponent(inds3).isEmpty()) {
							result.getComponent(inds3).appendText("+");
						}
						result.getComponent(inds3).appendText("(")
								.appendExpression(tensor.getComponent(inds1))
								.appendText(")*(")
								.appendExpression(getComponent(inds2))
								.appendText(")");
					}
				}
			}
			result.physical = isPhysical();

			return result;
		}

		throw new RuntimeException("Inner matrix dimensions must agree.");
	}

	/**
	 * Converts this tensor's index `index` into the frame of axis's coordinate transform, through
	 * convertFrame.
	 */
	public SymbolicTensor toAxisBasis(AbstractDim axis, int index) {
		SymbolicTensor trafo = VariableUtils.newCoordVariable(axis, true);

		return trafo.convertFrame(this, 0, index);
	}

	/**
	 * Rewrites src's index destIndex into the frame of this tensor's index `index`. src comes back
	 * as the same object when either side is scalar, either frame is not axial, that extent is not
	 * 3, or the frames are equal. Flagged indices pass through the forward chain in reverse order,
	 * unflagged ones through the transposed inverse chain. A frame-type mismatch only logs a
	 * warning.
	 */
	public SymbolicTensor convertFrame(SymbolicTensor src, int index,
			int destIndex) {
		if ((isScalar()) || (src.isScalar())) {
			return src;
		}
		AbstractDim f1 = getFrame(index);
		AbstractDim f2 = src.getFrame(destIndex);

		if ((!f1.isAxial()) || (!f2.isAxial())) {
			return src;
		}

		if (src.getDims()[destIndex] != 3) {
			return src;
		}
		if (f1.equals(f2)) {
			return src;
		}
		if ((!f1.isDefinedOnFrameType(f2.getFrameType()))) {
			Logger.log("Warning: conversion between frames");
		}

		if (src.isFlagged(destIndex)) {
			List forwardFrames = f1.getForwardChain(f2);
			Collections.reverse(forwardFrames);
			for (SymbolicTensor frameTensor : (List<SymbolicTensor>) forwardFrames) {
				src = src.matrixProduct(frameTensor, destIndex);
			}
		} else {
			for (SymbolicTensor frameTensor : f1.getInverseChain(f2)) {
				src = src.matrixProduct(frameTensor.transpose(), destIndex);
			}
		}
		return src;
	}

	/**
	 * Multiplies by the Jacobian from frame to thatFrame when frame is set, otherwise by the
	 * scalar 1, which still returns a new tensor with entries (c)*(1).
	 */
	public SymbolicTensor jacobianTo(AbstractDim thatFrame) {
		SymbolicTensor jtens = new SymbolicTensor("1");
		if (hasFrame())
			jtens = this.frame.getJacobianTo(thatFrame);
		return multiply(jtens);
	}

	boolean isFlagged(int index) {
		// Indices past the stored flags read as unflagged.
		return index < this.flags.length ? this.flags[index] : false;
	}

	/**
	 * Grows the flag array as needed, so setFlag(2,true) on empty flags gives {false,false,true}.
	 * Changes this tensor and returns it.
	 */
	public SymbolicTensor setFlag(int index, boolean flag) {
		boolean[] newFlags = new boolean[Math.max(this.flags.length,
				index + 1)];
		System.arraycopy(this.flags, 0, newFlags, 0, this.flags.length);
		newFlags[index] = flag;
		this.flags = newFlags;
		return this;
	}

	public boolean isPhysical() {
		return this.physical;
	}

	/**
	 * Only physical vectors in AXI1D or AXI2D frames change: component 1 is divided by the radial
	 * axis name when index 0 is flagged and multiplied otherwise, and the result is marked
	 * non-physical. All other inputs return this same object.
	 */
	public SymbolicTensor fromCovariantRadial() {
		if ((isPhysical()) && (isVector())) {
			switch (getFrame(0).getType()) {
			case AXI1D:
			case AXI2D:
				SymbolicTensor result = clone();

				String radius = getFrame(0).getOwnerDim()
						.getRadialAxis();
				if (isFlagged(0))
					result.getComponent(new int[] { 1, 0 }).clear().appendText("(")
							.appendExpression(getComponent(new int[] { 1, 0 })).appendText(")/").appendText(radius);
				else {
					result.getComponent(new int[] { 1, 0 }).clear().appendText("(")
							.appendExpression(getComponent(new int[] { 1, 0 })).appendText(")*").appendText(radius);
				}
				result.physical = false;

				return result;
			default:
				break;
			}
		}
		return this;
	}

	/**
	 * Inverse of fromCovariantRadial for non-physical vectors: a flagged index 0 multiplies
	 * component 1 by the radius, an unflagged one divides, and the result is marked physical.
	 */
	public SymbolicTensor toCovariantRadial() {
		if ((!isPhysical()) && (isVector())) {
			switch (getFrame(0).getType()) {
			case AXI1D:
			case AXI2D:
				SymbolicTensor result = clone();

				String radius = getFrame(0).getOwnerDim()
						.getRadialAxis();

				result.getComponent(new int[] { 1, 0 }).clear().appendText("(")
						.appendExpression(getComponent(new int[] { 1, 0 }))
						.appendText(")");
				if (isFlagged(0))
					result.getComponent(new int[] { 1, 0 }).appendText("*").appendText(radius);
				else {
					result.getComponent(new int[] { 1, 0 }).appendText("/").appendText(radius);
				}
				result.physical = true;

				return result;
			default:
				break;
			}
		}
		return this;
	}

	/**
	 * Zero numerators give 0. For axisymmetric axes the text is a conditional: where |r| is below
	 * 0.001*root.h it uses d(diffVar, r), elsewhere (diffVar)/normVar. Other axes get
	 * ((diffVar)/normVar).
	 */
	private Expression2 axisDivision(AbstractDim axis,
			Expression2 diffVar, Expression2 normVar) {
		Expression2 result = diffVar.createEmpty();

		String rvar = axis.getRadialAxis();

		if (diffVar.isZero()) {
			return result.appendText("0");
		}
		if (axis.getType().isAxi()) {
			return result.appendText("if(abs(").appendText(rvar).appendText(")<0.001*root.h,d(")
					.appendExpression(diffVar).appendText(",").appendText(rvar).appendText("),(")
					.appendExpression(diffVar).appendText(")/")
					.appendExpression(normVar).appendText(")");
		}

		return result.appendText("((").appendExpression(diffVar).appendText(")/")
				.appendExpression(normVar).appendText(")");
	}
}
