/*
 * Turns an expression string into a SymbolicTensor. ExprParser builds a node tree, and convertNode
 * walks it recursively, dispatching on each node's type code and handing operator nodes to
 * convertBinary. Names are resolved through the shared VariableContext, which also supplies the
 * space dimension for gradients, curls, divergences and columns. Function calls are tried against
 * the OpName method table, then the context, then VariableUtils.applyFunction.
 */
package com.zentaria.applapi.variables;

import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.applapi.util.VariableUtils;
import com.zentaria.util.classes.exprparser.ExprNode;
import com.zentaria.util.classes.exprparser.ExprParser;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.exceptions.PhysicsAPIException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * ExpressionBuilder: Parses an expression string into a complex tree of
 * operations and transforms this tree of operations into an expression.
 */
public class ExpressionBuilder {

	public static String crossSymbol = "\u00D7";
	public static String dotSymbol = "\u00B7";
	public static String colonSymbol = ":";
	public static String nablaSymbol = "\u2207";
	public static String transposeSymbol = "\u1D40";

	// Methods of SymbolicTensor annotated with @OpName that return a
	// SymbolicTensor, keyed by the name of the operation.
	private static HashMap<String, Method> operatorMethods = new HashMap<String, Method>();
	static {
		// getMethods includes inherited public methods; if two qualifying methods share an
		// operator name, the one put last replaces the other.
		for (Method method : SymbolicTensor.class.getMethods()) {
			OpName opDescr = method.getAnnotation(OpName.class);
			if (opDescr != null
					&& method.getReturnType().equals(SymbolicTensor.class)) {
				operatorMethods.put(opDescr.operatorName(), method);
			}
		}
	}

	protected VariableContext context;

	public ExpressionBuilder(VariableContext context) {
		this.context = context;
	}

	/**
	 * Only PhysicsAPIException gets the Expression parameter attached; other exceptions from
	 * conversion propagate untouched.
	 */
	public SymbolicTensor parseExpression(String expr) {
		try {
			return convertNode(ExprParser.parse(expr, true, false));
		} catch (PhysicsAPIException e) {
			e.addParameterPair("Expression", expr);
			throw e;
		}
	}

	public VariableContext getContext() {
		return this.context;
	}

	private SymbolicTensor convertNode(ExprNode expr) {
		String text = expr.getText();

		switch (expr.getType()) {
		case 0:
			return convertNode(expr.getChild(0));
		case 5:
		case 7:
		case 9:
		case 17:
			return convertBinary(expr.getChild(0), expr.getChild(1), expr.getChild(2));
		case 29:
			return new SymbolicTensor(text);
		case 30: {
			// If the text is nablaSymbol followed by a name, the result is that name's gradient,
			// e.g. the symbol plus "u" gives context.resolve("u").gradient(dim); the bare symbol
			// is rejected.
			if (text.startsWith(nablaSymbol)) {
				if (text.length() > 1)
					return context.resolve(text.substring(1)).gradient(
							context.getDim());
				else
					throw new PhysicsAPIException(
							"Expressions_of_the_Nabla_operator_is_not_supported");
			} else {
				return context.resolve(text);
			}
		}
		case 11: {
			// Appends "[ref]" to each component of the clone, where ref is child 1 printed as
			// text, so p becomes p[ref].
			SymbolicTensor sub = convertNode(expr.getChild(0)).clone();
			String refSymb = com.zentaria.util.classes.symbolic.SymbolicPrinter.getInstance().toText(expr.getChild(1), new String[0], new String[0]);
			for (Expression2 comp : sub.components)
				comp.appendText("[").appendText(refSymb).appendText("]");
			return sub;
		}

		case 20: {
			if (expr.getChild(1).getText().equals(transposeSymbol))
				return convertNode(expr.getChild(0)).transpose();
			throw new RuntimeException("Unknown post unary operation");
		}
		case 15:
			return convertNode(expr.getChild(1)).wrapFunction(expr.getChild(0).getText());

		case 25: {
			List<SymbolicTensor> elements = new ArrayList<SymbolicTensor>(
					expr.getChildCount());

			for (int arg = 0; arg < expr.getChildCount(); arg++)
				elements.add(convertNode(expr.getChild(arg)));

			return VariableUtils.columnFromElements(context.getDim(), elements
					.toArray(new SymbolicTensor[elements.size()]));
		}

		case 28: {
			String funcName = expr.getChild(0).getText();
			List<SymbolicTensor> tensorParams = new ArrayList<SymbolicTensor>(
					expr.getChildCount());

			// Child 0 is the function name, so arguments start at index 1 and are all converted
			// before any dispatch.
			for (int arg = 1; arg < expr.getChildCount(); arg++)
				tensorParams.add(convertNode(expr.getChild(arg)));

			if (operatorMethods.containsKey(funcName)) {
				Method m = operatorMethods.get(funcName);

				try {
					Class[] argClasses = m.getParameterTypes();

					// A single AbstractDim parameter means the one argument is the receiver and
					// the context's dimension is passed, e.g. op(u) becomes u.op(dim).
					if (argClasses.length == 1 && tensorParams.size() == 1
							&& argClasses[0].equals(AbstractDim.class))
						return (SymbolicTensor) m.invoke(tensorParams.get(0),
								context.getDim());
					else if (argClasses.length == tensorParams.size() - 1) {
						// With one fewer all-SymbolicTensor parameters than arguments, the first
						// argument is the receiver and the rest go positionally, e.g. op(a, b)
						// becomes a.op(b).
						boolean allSymbolics = true;
						for (Class clazz : argClasses)
							allSymbolics &= clazz.equals(SymbolicTensor.class);

						if (allSymbolics)
							return (SymbolicTensor) m.invoke(tensorParams
									.remove(0), tensorParams.toArray());
					}
					// The remaining arguments are wrapped in an inner array so invoke passes them
					// as one SymbolicTensor[], e.g. op(a, b, c) becomes a.op({b, c}).
					if (argClasses.length == 1
							&& tensorParams.size() >= 1
							&& argClasses[0].equals(SymbolicTensor[].class)) {
						return (SymbolicTensor) m.invoke(tensorParams.remove(0),
								new Object[] { tensorParams
										.toArray(new SymbolicTensor[tensorParams
												.size()]) });
					}
				} catch (IllegalArgumentException e) {
					throw new FlException(e);
				} catch (IllegalAccessException e) {
					throw new FlException(e);
				} catch (InvocationTargetException e) {
					throw new FlException(e);
				}
			} else if (context != null) {
				// Reached only for names not in the operator table; a null result falls through to
				// applyFunction.
				SymbolicTensor ret = context.evaluate(funcName,
						tensorParams);
				if (ret != null)
					return ret;
			}
			// Also reached when an operator name matched but none of the three signature checks
			// fit the arguments.
			return VariableUtils.applyFunction(funcName, tensorParams
					.toArray(new SymbolicTensor[tensorParams.size()]));
		}

			default:
				throw new RuntimeException("Unknown operation");
		}

	}

	private SymbolicTensor convertBinary(ExprNode a, ExprNode op, ExprNode b) {
		String opName = op.getText();
		SymbolicTensor sa = null;

		// A left operand that is exactly nablaSymbol stays unconverted, leaving sa null to mark a
		// differential operator on b.
		if (!nablaSymbol.equals(a.getText()))
			sa = convertNode(a);

		if (nablaSymbol.equals(b.getText()))
			throw new PhysicsAPIException(
					"Expressions_of_the_Nabla_operator_is_not_supported");

		SymbolicTensor sb = convertNode(b);

		if (opName.equals(crossSymbol)) {
			if (sa != null)
				return sa.cross(sb);
			else
				// Curl of field b, the nabla should be the left argument
				return sb.curl(context.getDim());

		} else if (opName.equals(dotSymbol)) {
			if (sa != null)
				return sa.dot(sb);
			else
				// Return divergence of field b
				return sb.divergence(context.getDim());

		} else {
			// Any other operator after nabla is rejected; otherwise colonSymbol maps to
			// innerProduct and all remaining operator texts go to applyBinary.
			if (sa == null)
				throw new PhysicsAPIException(
						"Unsupported_use_of_the_Nabla_operator");

			else if (opName.equals(colonSymbol))
				return sa.innerProduct(sb);
			else
				return sa.applyBinary(opName, sb);
		}
	}
}
