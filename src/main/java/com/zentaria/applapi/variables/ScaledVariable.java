package com.zentaria.applapi.variables;

import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.util.methods.StringUtil;

/**
 * A derived variable, consisting of a shaped variable scaled by a factor.
 */
public class ScaledVariable extends SymbolicTensor {

	private ShapedVariable base;
	private SymbolicTensor factor;
	private boolean multiplyFactor;
	private boolean negateFactorInTest;

	/**
	 * Creates a new scaled variable.
	 *
	 * @param base
	 *            the shape variable
	 * @param factor
	 *            the scaling factor
	 * @param negateFactorInTest -- whether test uses the negated factor
	 * @param multiplyFactor -- whether the out-of-plane component of a vector base is multiplied by the factor
     */
	public ScaledVariable(ShapedVariable base, SymbolicTensor factor, boolean negateFactorInTest, boolean multiplyFactor) {
		// Components start as copies of the base components before the factor is applied.
		super(base.getFrames(), null, null, base.getDims());
		this.base = base;
		this.factor = factor;

		for (int i = 0; i < getComponents().length; i++) {
			getComponent(new int[] { i }).appendExpression(base.getComponent(new int[] { i }));
		}
		this.multiplyFactor = multiplyFactor;
		this.negateFactorInTest = negateFactorInTest;

		// Only a vector base in a frame with out-of-plane indices is scaled, and only on the first
		// such component.
		int[] index = base.isVector() ? base.getFrame(0).getType().getOutOfPlaneInd() : new int[0];

		// Multiply the out-of-plane component of a vector base by the factor
		if (multiplyFactor && index.length > 0)
			getComponent(new int[] { index[0] }).appendText("*").appendExpression(factor.getComponent(new int[] { 0 }));
	}

	@Override
	public SymbolicTensor test() {
		// Builds on the base's test and, when negateFactorInTest is set, the negated factor; both
		// flags are passed on.
		return new ScaledVariable((ShapedVariable) base.test(), negateFactorInTest ? factor.negate() : factor, negateFactorInTest, multiplyFactor);
	}

	@Override
	protected Expression2 derivativeOf(Expression2 expr, Expression2 derived) {
		// A zero derivative gives the expression times the negated factor.
		if (derived.isZero()) {
			Expression2 negfactor = factor.negate().getComponent(new int[] { 0 });
			return expr.copy().appendText("*").appendExpression(negfactor);
		}

		// The scaled out-of-plane component is differentiated through the base
		// component and multiplied by the factor again.
		int[] index = base.isVector() ? base.getFrame(0).getType().getOutOfPlaneInd() : new int[0];
		// The scaled out-of-plane component is recognized by its evaluated text.
		if (multiplyFactor && index.length > 0 && expr.isSameAs(getComponent(new int[] { index[0] }))) {
			return base.derivativeOf(base.getComponent(new int[] { index[0] }), derived).appendText("*").appendExpression(factor.getComponent(new int[] { 0 }));
		} else {
			return base.derivativeOf(expr, derived);
		}
	}

	@Override
	protected SymbolicTensor formDerivative() {
		// A curl base goes through computeCurl on this tensor, so the scaled out-of-plane
		// component enters the curl, which is always non-tangential.
		if (base instanceof CurlVariable) {
			SymbolicTensor t = CurlVariable.computeCurl(getFrame(0).getParentDim(), false, StringUtil.stripRoot(base.getFullName()), this);
			t.setFrames(getFrame(0));
			return t;
		} else {
			return super.formDerivative();
		}
    }

	/**
	 * Gradient and curl operations are handled by the base variable.
	 */
	@Override
	public SymbolicTensor gradientT(AbstractDim label) {
		return base.gradientT(label);
	}
	@Override
	public SymbolicTensor curlT(AbstractDim label) {
		return base.curlT(label);
	}

	@Override
	public String getName() {
		// The name comes from the base, not from this tensor.
		return base.getName();
	}
}
