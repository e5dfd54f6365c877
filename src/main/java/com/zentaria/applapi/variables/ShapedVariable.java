package com.zentaria.applapi.variables;

import com.zentaria.applapi.NamedFieldBuilder;
import com.zentaria.applapi.VariableBuilder;
import com.zentaria.applapi.VariableSource;
import com.zentaria.applapi.stdfeatures.StdShapeFunctions;
import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.applapi.util.NDimCoordsys;
import com.zentaria.applapi.util.SelectionUtils;
import com.zentaria.applapi.util.VariableUtils;
import com.zentaria.model.applapi.VariableInfo;
import com.zentaria.model.internal.Frame;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.util.ModelInternalUtil;
import com.zentaria.model.util.MultiphysicsUtil;
import com.zentaria.nativeutil.parser.ParseUtil;
import com.zentaria.util.methods.ArrayUtils;
import com.zentaria.util.methods.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

/**
 * ShapedVariable
 * Path: com.zentaria.applapi.variables
 *
 * Shaped variables are symbolic tensors where each component of the tensor
 * tracks a shape function that is used to define their value. Each component
 * may have a different shape function attached to it.
 *
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class ShapedVariable extends SymbolicTensor {

	protected VariableSource[] shapeFunctions;
	protected String[] shapeBaseNames;
	protected String frameTag;
	private String fieldName;

	private String scope = null;
	private boolean controlVariable;

	public ShapedVariable(Frame frame, String name) {
		super(name);
		this.frameTag = frame.tag();
	}

	public ShapedVariable(String fTag, String name) {
		super(name);
		this.frameTag = fTag;
	}

	protected ShapedVariable(AbstractDim dim, Frame frame,
			NamedFieldBuilder builder, String symbol, int[] ordering) {
		super(dim, builder, symbol, ordering);
		this.frameTag = frame.tag();
	}

	/**
	 * Constructor of a symbolic tensor that only has its dimensions and frame
	 * set
	 *
	 * @param dim
	 *            Space dimensions
	 * @param frame
	 *            Frame to which this tensor is bound
	 * @param symbol
	 *            Symbolic name of the tensor components
	 */
	public ShapedVariable(AbstractDim dim, Frame frame,
			String[] symbol) {
		super(dim, null, symbol);
		this.frameTag = (frame != null ? frame.tag() : null);
	}

	public ShapedVariable(SymbolicTensor tensor, String frameTag) {
		super(tensor);

		if (tensor instanceof ShapedVariable)
			copyFrom((ShapedVariable) tensor);
		else
			setFieldName(tensor.getName());

		this.frameTag = frameTag;
	}

	@Override
	protected void init(AbstractDim[] dims, NamedFieldBuilder builder,
			String symbol, int[] ordering) {
		super.init(dims, builder, symbol, ordering);
		this.fieldName = symbol;
		shapeBaseNames = new String[components.length];
		shapeFunctions = new VariableSource[components.length];
		// Every slot holds the same DefaultShape instance until setShapeFunction replaces it.
		Arrays.fill(shapeFunctions, new StdShapeFunctions.DefaultShape());
	}

	@Override
	public SymbolicTensor axisDerivative(AbstractDim axis,
			boolean tangential) {
		return new ShapedVariable(super.axisDerivative(axis, tangential),
				frameTag);
	}

	// Axis derivative with the tangential flag set during the call
	public SymbolicTensor tangentialAxisDerivative(AbstractDim axis, boolean tangential) {
		// The flag is false afterwards, whatever it was before, even if the derivative throws.
		try {
			this.tangential = true;
			return this.axisDerivative(axis, tangential);
		} finally {
			this.tangential = false;
		}
	}

	@Override
	protected SymbolicTensor formDerivative() {
		SymbolicTensor tensor = super.formDerivative();
		String[] geomIndependent = null;

		// Geometry-independent names come from the first shcurl-shaped component. In 3D frames or
		// for out-of-plane indices, they replace every non-zero derivative component.
		for (int i = 0; i < shapeFunctions.length; i++) {
			if (shapeFunctions[i].getName().equals(StdShapeFunctions.ShapeFunctionType.shcurl.name())
					&& geomIndependent == null) {
				String varName = this.getFullName();
				String parName = StringUtil.lastSegment(varName);
				String scope = varName.substring(0, varName.length()
						- parName.length());
				AbstractDim dim = getFrame(0).getParentDim();

				geomIndependent = ((StdShapeFunctions.CurlShape) shapeFunctions[i])
						.getGeomIndependentNames(scope, tangential,
								parName, dim.getCoordNames());
			}

			if (getFrame(0).getType().getNSDim() == 3
					|| ArrayUtils.contains(getFrame(0).getType().getOutOfPlaneInd(), i)) {
				if (geomIndependent != null
						&& !tensor.getComponent(i).isZero())
					tensor.getComponent(i).clear()
							.appendText(geomIndependent[i]);
			}
		}
		return tensor;
	}

	@Override
	protected Expression2 derivativeOf(Expression2 wrapper, Expression2 i) {
		// Example: "root.comp1.x" is reduced to "x".
		String symbol = i.toString();

		if (symbol.contains("."))
			symbol = symbol.substring(symbol.lastIndexOf(".") + 1);

		Expression2 diffResult = wrapper.createEmpty();

		if (wrapper.isZero() || i.isZero())
			return diffResult.appendText("0");

		// Derivative of an expression with respect to itself
		if (wrapper.isSameAs(i))
			return diffResult.appendText("1");

		String exprText = wrapper.assembleText();
		String[][] expr = ParseUtil.parseSymbols(exprText);
		boolean multTest = (expr[1].length == 1 && expr[1][0]
				.equals("test"));

		// Example: "u" with respect to "root.x" becomes "ux", tangential gives "uTx", and "u_test"
		// gives "uTx_test". Anything but a single symbol, optionally with "test", takes the
		// generic derivative.
		if (expr[0].length == 1 && (expr[1].length == 0 || multTest)) {
			String varName = expr[0][0];
			boolean isTestShape = varName.endsWith("_test");

			if (isTestShape)
				varName = varName.substring(0, varName.length()
						- "_test".length());

			// check tangential flag
			if (tangential)
				varName += "T";

			varName += symbol;

			if (isTestShape)
				varName += "_test";

			// Replace the single symbol by its derivative symbol
			return diffResult.appendText(ParseUtil.replaceSymbols(exprText,
					new String[] {}, new String[] {}, expr[0],
					new String[] { varName }));
		} else {
			// Compound expressions use the generic derivative
			return super.derivativeOf(wrapper, i);
		}
	}

	@Override
	public SymbolicTensor test() {
		// fieldName and scope are set explicitly so the test tensor keeps the same full name.
		ShapedVariable tensor = new ShapedVariable(super.test(),
				frameTag);
		tensor.fieldName = fieldName;
		tensor.scope = scope;
		return tensor;
	}

	public String getShapeName(int... component) {
		// Returns getUnit() of the component's shape function.
		return shapeFunctions[linearIndex(component)].getUnit();
	}

	public String getShapeBaseName(int... component) {
		return shapeBaseNames[linearIndex(component)];
	}

	public ShapedVariable setShapeFunction(VariableSource shapeFunc,
			int... component) {
		shapeFunctions[linearIndex(component)] = shapeFunc;
		return this;
	}

	public ShapedVariable setShapeBaseName(String baseName,
			int... component) {
		shapeBaseNames[linearIndex(component)] = baseName;
		return this;
	}

	public String getFrameTag() {
		return frameTag;
	}

	public void setControlVariable(boolean controlVariable) {
		this.controlVariable = controlVariable;
	}

	public boolean isControlVariable() {
		return controlVariable;
	}

	public void setFieldName(String name) {
		this.fieldName = name;
	}

	// Names starting with "root." are already absolute. Any other name needs setScope first.
	public String getFullName() {
		if (this.fieldName.startsWith("root."))
			return this.fieldName;
		if (this.scope != null)
			return this.scope + this.fieldName;
		else
			throw new RuntimeException("Illegal scope.");
	}

	// Scope must start with "root." and end with ".", e.g. "root.comp1.". Relative component texts
	// other than "0" get the prefix. Absolute texts must already lie in this scope.
	public ShapedVariable setScope(String scope) {
		if (scope == null || !scope.startsWith("root.")
				|| !scope.endsWith("."))
			throw new RuntimeException("Illegal scope.");

		this.scope = scope;

		for (Expression2 comp : components) {
			String text;
			NamedFieldBuilder fun;

			if (comp.isAssigned()) {
				text = comp.assembleText();
				if (text.startsWith("root.")) {
					if (!text.startsWith(scope))
						throw new RuntimeException(
								"Illegal variable name detected.");
				}
			} else if (comp.getTexts().length == 1
					&& comp.getFunctions().length == 1) {
				// LEGAL situation
			} else {
				throw new RuntimeException("Not yet implemented.");
			}

			fun = comp.getFunctions()[0];
			text = comp.getTexts()[0];

			// Function-backed components get the prefix on the builder and must not already hold
			// an absolute name.
			if (fun != null) {
				fun.withPrefix(scope);

				if (!text.startsWith("root."))
					continue;
				else
					throw new RuntimeException(
							"Illegal variable name detected.");
			}
			if (text.startsWith("root.")) // Local definition  ->  absolute name
			{
				if (!text.startsWith(scope)) // Local definition belongs to
												// another scope
					throw new RuntimeException(
							"Illegal variable name detected.");
				// Else it already has a valid scope name
			} else {
				// Give it the local scope
				if (!comp.toString().equals("0"))
					comp.clear().appendText(scope + text);
			}
		}
		return this;
	}

	public String getScope() {
		return scope;
	}

	@Override
	public String getName() {
		// Scope and fieldName are required even when an explicit name is set.
		if (scope == null || fieldName == null)
			throw new RuntimeException("Illegal dependent variable key");
		if (name != null)
			return name;
		else
			return getFullName();
	}

	/**
	 * Evaluates the shape functions of all components to find out which base
	 * names to use when defining these components. Then we do the actual
	 * definition on the model.
	 */
	public void updateShapes(VariableBuilder vb, VariableInfo info) {

		// XMesh variables get one shared XMeshShape per slot, and no field or base names are
		// created.
		if (VariableInfo.Type.XMesh.equals(info.type())) {
			Arrays.fill(shapeFunctions, new StdShapeFunctions.XMeshShape());
			return;
		}

		String fieldName = vb.resolveName(getFullName());
		VariableManager vr = vb.getVariableRegistry();
		ShapedVariable varExist = vr.findShapedVariable(getName(),
				vb.getModelEntity());

		boolean incompatible = false;
		boolean isProvider = false;
		boolean dependentName = false;

		// A registered variable whose full name does not resolve is treated as incompatible, so
		// new shapes and a new field are created.
		if (varExist != null) {
			incompatible = (fieldName == null ? true : false);
		}
		if (varExist != null && !incompatible) {
			// Base names are reused only when the frame matches and a provider contains this
			// entity's physics.
			dependentName = varExist.getFrameTag().equals(this.getFrameTag());

			ModelEntity[] providers = vr.getVariable(getName())
					.getProviders();
			Physics phys = MultiphysicsUtil
					.getContainingPhysics(vb.getModelEntity());

			for (int pIndex = 0; pIndex < providers.length && !isProvider; pIndex++)
				if (ModelInternalUtil.containedBy(phys,
						providers[pIndex]))
					isProvider = true;
		}

		// This local list shadows the field. The field is replaced only in the reuse branch, and
		// set per component when shapes are created.
		List<String> shapeBaseNames = new ArrayList<String>();
		if (varExist != null && dependentName && isProvider) {

			// The same dependent variable with the same frame is already
			// registered by a containing provider; take the base names from
			// varExist
			for (int j = 0; j < varExist.getComponents().length; j++) {
				shapeBaseNames.add(varExist.getShapeBaseName(j));
			}
		} else if (varExist != null && !incompatible) {
			// If there already existed a registered component with a
			// different frame for us, we look for an existing field name
			// with the proper frame
			String[] shapeNames = vb.getField(fieldName).shape();
			int i = 0;
			for (Expression2 comp : components) {
				if (comp.isZero()) {
					// If the component is empty the name in
					// shapeBaseNames will be skipped...
					shapeBaseNames.add(null);
				} else {
					// Zero components get a null placeholder and consume no shape name. Example:
					// components [u,0,w] with shapes [s1,s2] give [s1,null,s2].
					if (i >= shapeNames.length
							|| !vb.getShape(shapeNames[i]).frame()
									.equals(this.getFrameTag())) {
						// We give up because the component count does not
						// match the shapes of the field or a shape uses
						// another frame
						shapeBaseNames.clear();
						break;
					}
					shapeBaseNames.add(shapeNames[i++]);
				}
			}
		}

		// If no compatible shape base names were found, we have to create
		// them and the field now.
		if (shapeBaseNames.size() <= 0) {
			// Index 0 is on top of the stack. Each round collects up to `dimension` components
			// sharing the top component's shape name, skipping zero components with null base
			// names. Components with other shapes are pushed back in their original order.
			// Example: shapes A,B,A with A of dimension 2 groups 0 and 2 first, then 1.
			Stack<Integer> componentStack = new Stack<Integer>();
			for (int index = components.length - 1; index >= 0; index--) {
				componentStack.push(index);
			}

			// Note: elements are now sorted for linear index
			while (componentStack.size() > 0) {
				int index = componentStack.peek();
				int dimension = shapeFunctions[index].getDimension(vb
						.getCurrentValueSpec().getNSDims());

				String shapeID = shapeFunctions[index].getName();
				String[] arguments = new String[dimension];

				List<Integer> argIndices = new ArrayList<Integer>();
				Stack<Integer> otherShapes = new Stack<Integer>();

				int i = 0;
				while ((i < dimension) && (componentStack.size() > 0)) {
					int jndex = componentStack.pop();

					if (shapeID.equals(shapeFunctions[jndex].getName())) {
						Expression2 comp = getComponent(jndex);
						if (!comp.isZero()) {
							arguments[i] = comp.assembleText();
							argIndices.add(jndex);
							i++;
						} else {
							this.shapeBaseNames[jndex] = null;
						}
					} else {
						otherShapes.push(jndex);
					}
				}

				// A group with no non-zero members is skipped silently. A partly filled group
				// throws.
				if (dimension == argIndices.size()) {

					// A null base is left out of the field's shape list but is still assigned to
					// the group's components.
					String base = shapeFunctions[index].createVariable(vb,
							arguments, getFullName(), frameTag, info);
					if (base != null) {
						shapeBaseNames.add(base);
					}

					// fill shapeBaseNames for each component that has this
					// shape
					for (int jndex : argIndices) {
						this.shapeBaseNames[jndex] = base;
					}

				} else if (argIndices.size() > 0) {
					throw new RuntimeException(
							"Number of shape base names does not match number of shape functions.");
				}

				// pull back other shapes for next round
				while (otherShapes.size() > 0) {
					componentStack.push(otherShapes.pop());
				}
			}

			// Create field
			if (!info.isConstrVar()) {
				// there are no empty entries in the array of shapes due to
				// the earlier processing
				vb.getField(vb.createField(getFullName()))
						.shape(shapeBaseNames.toArray(new String[shapeBaseNames.size()]))
						.setControlVariable(isControlVariable());
			}
		} else {
			// Compatible shape-base names found
			this.shapeBaseNames = shapeBaseNames.toArray(new String[0]);
		}
	}

	void addConstraints(SymbolicTensor constrLHS,
			SymbolicTensor constrRHS, VariableBuilder builder,
			Selection selection) {
		// Constraints cover only indices below the shorter of the shape base names and the
		// constraint components.
		int minDim = (shapeBaseNames.length > constrLHS.components.length ? constrLHS.components.length
				: shapeBaseNames.length);
		Stack<Integer> componentStack = new Stack<Integer>();

		for (int index = components.length - 1; index >= 0; index--) {
			componentStack.push(index);
		}

		// Note: elements are now sorted for linear index
		while ((componentStack.size() > 0) && (componentStack.peek() < minDim)) {
			int index = componentStack.peek();
			String shapeName = getShapeBaseName(index);

			if (index >= shapeFunctions.length) {
				throw new RuntimeException(
						"Internal_error:_number_of_components_does_not_match_the_shape_functions.");
			}

			// Group size here comes from getOrder on the selection's geometric dimension, not from
			// getDimension.
			int dimension = shapeFunctions[index].getOrder(SelectionUtils
					.geomSDim(selection));

			String[] arguments = new String[dimension];
			String[] expressions = new String[dimension];

			boolean isConstExpr = true;

			int i = 0;
			Stack<Integer> otherShapes = new Stack<Integer>();
			while ((i < dimension) && (componentStack.size() > 0)) {
				int jndex = componentStack.pop();

				if (jndex >= shapeFunctions.length) {
					throw new RuntimeException(
							"Internal_error:_shape_function_requests_more_constraint_expressions_than_given.");
				}

				// Components without a shape base name get zero entries in
				// the constraint(s)
				if (getShapeBaseName(jndex) == null) {
					arguments[i] = "0";
					expressions[i] = "0";
					i++;
					continue;
				}

				if (getShapeBaseName(jndex).equals(shapeName)) {
					if (jndex < minDim) {
						Expression2 LHS = constrLHS
								.getComponent(jndex);
						Expression2 RHS = constrRHS
								.getComponent(jndex);
						arguments[i] = LHS.assembleText();
						expressions[i] = RHS.assembleText();
						i++;

						// A constraint feature is created only if some LHS component in the group
						// is non-zero.
						if (!LHS.isZero()) {
							isConstExpr = false;
						}
					} else {
						throw new RuntimeException(
								"Internal_error:_shape_function_requests_more_constraint_expressions_than_given.");
					}
				} else {
					otherShapes.push(jndex);
				}
			}

			if (i != dimension) {
				// Extra safety check
				throw new RuntimeException(
						"Internal_error:_shape_function_requests_more_constraint_expressions_than_given.");
			}

			if (!isConstExpr) {
				// The constraint tensors span only this group's entries and are registered under
				// the group's base name.
				SymbolicTensor LHS = new SymbolicTensor(
						new NDimCoordsys(dimension), null, arguments);
				SymbolicTensor RHS = new SymbolicTensor(
						new NDimCoordsys(dimension), null, expressions);

				SelectionUtils.copySelection(selection, builder.createConstrFeature(
						builder.createConstr(new String[] { shapeName }), LHS, RHS).selection());
			}

			// pull back other shapes for next round
			while (otherShapes.size() > 0) {
				componentStack.push(otherShapes.pop());
			}
		}
	}

	/**
	 * Defines the shape functions of all components on the given selection.
	 */
	public void applyShapes(VariableBuilder builder, Selection selection,
			VariableInfo info) {

		// Grouping follows updateShapes, except that zero components are consumed without changing
		// base names.
		Stack<Integer> componentStack = new Stack<Integer>();
		for (int index = components.length - 1; index >= 0; index--) {
			componentStack.push(index);
		}

		// Note: elements are now sorted for linear index
		while (componentStack.size() > 0) {
			int index = componentStack.peek();
			int dimension = shapeFunctions[index].getDimension(builder
					.getCurrentValueSpec().getNSDims());

			String[] arguments = new String[dimension];
			String shapeID = shapeFunctions[index].getName();

			List<Integer> argIndices = new ArrayList<Integer>();
			Stack<Integer> otherShapes = new Stack<Integer>();

			int i = 0;
			while ((i < dimension) && (componentStack.size() > 0)) {
				int jndex = componentStack.pop();

				if (shapeID.equals(shapeFunctions[jndex].getName())) {
					Expression2 comp = getComponent(jndex);
					if (!comp.isZero()) {
						arguments[i] = comp.assembleText();
						argIndices.add(jndex);
						i++;
					}
				} else {
					otherShapes.push(jndex);
				}
			}

			if (dimension == argIndices.size()) {
				shapeFunctions[index].defineVariable(builder, selection,
						arguments, getFullName(), frameTag, info);
			} else if (argIndices.size() > 0) {
				throw new RuntimeException(
						"Number of shape base names does not match number of shape functions.");
			}

			// pull back other shapes for next round
			while (otherShapes.size() > 0) {
				componentStack.push(otherShapes.pop());
			}
		}
	}

	protected void copyFrom(ShapedVariable other) {
		controlVariable = other.controlVariable;
		tangential = other.tangential;

		// The array is copied, but the shape function objects are shared.
		shapeFunctions = new VariableSource[other.shapeFunctions.length];
		for (int i = 0; i < shapeFunctions.length; i++) {
			shapeFunctions[i] = other.shapeFunctions[i];
		}

		shapeBaseNames = StringUtil.copy(other.shapeBaseNames);
		scope = other.scope;
		frameTag = other.frameTag;
		fieldName = other.fieldName;
	}

	@Override
	public SymbolicTensor clone() {
		ShapedVariable tensor = new ShapedVariable(super.clone(),
				frameTag);
		tensor.copyFrom(this);
		return tensor;
	}

	// Order 0 returns this tensor itself. Order 2 gives bdf(bdf(this,2),1). A negative order
	// returns null.
	public SymbolicTensor timeDerivative(AbstractDim component, int order) {

		if (order == 0)
			return this;

		SymbolicTensor result = null;

		if (order == 1) {
			result = VariableUtils.applyFunction("bdf", this,
					new SymbolicTensor("2"));
		}
		if (order > 1) {
			result = VariableUtils.applyFunction("bdf",
					timeDerivative(component, order - 1), new SymbolicTensor(
							"1"));
		}

		return result;
	}

	@Override
	public SymbolicTensor component(int... components) {
		return new ShapedVariable(super.component(components),
				frameTag);
	}
}
