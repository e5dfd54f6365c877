package com.zentaria.applapi.util;

import com.zentaria.applapi.Appl2Model;
import com.zentaria.applapi.AbstractPhysicsProp;
import com.zentaria.applapi.AbstractApplFeature;
import com.zentaria.applapi.ApplFeatureBase;
import com.zentaria.applapi.ScopedNameBuilder;
import com.zentaria.applapi.VariableBuilder;
import com.zentaria.applapi.ApplModeListener;
import com.zentaria.applapi.variables.Expression2;
import com.zentaria.applapi.variables.PhysicalQuantityVariable;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.applapi.variables.VariableManager;
import com.zentaria.model.applapi.VariableDataBase;
import com.zentaria.model.applapi.VariableInfo;
import com.zentaria.model.internal.Material;
import com.zentaria.model.internal.MaterialModel;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.ParamValue;
import com.zentaria.model.internal.ParameterContainer;
import com.zentaria.model.internal.ParameterEntity;
import com.zentaria.model.internal.physics.IPhysicalQuantity;
import com.zentaria.model.internal.physics.PhysicalQuantityManager;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.internal.physics.PhysicsProp;
import com.zentaria.model.param.ParamSpec;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.ArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

/**
 * A collection of static helpers for physics features, material inputs and
 * their variables.
 */
public class PhysicsUtil {
	/**
	 * Finds a material resource variable of the feature by quantity and
	 * suffix.
	 * 
	 * @param feature
	 *            a {@link PhysicsFeature} to search in.
	 * @param quantity
	 *            a {@link IPhysicalQuantity} to find.
	 * @param suffixes
	 *            suffixes to match. A null suffix is matched if none are
	 *            given.
	 * @return a {@link MaterialResourceVariable} matching the search criteria,
	 *         or null.
	 */
	public static MaterialResourceVariable findFeatureByQuantity(
			PhysicsFeature feature, IPhysicalQuantity quantity,
			String... suffixes) {
		final ApplFeatureBase applFeature = (ApplFeatureBase) feature
				.getApplfeature();
		// Duplicate suffixes collapse in the set; with no suffixes the set holds only null, so
		// only entries without a description match.
		final HashSet<String> suffixSet = new HashSet<String>(Arrays
				.asList(suffixes));
		if (suffixSet.size() == 0) {
			suffixSet.add(null);
		}
		// The first matching entry in getFeaturesOfType order is returned.
		for (final MaterialResourceVariable matRes : applFeature
				.getFeaturesOfType(MaterialResourceVariable.class, true)) {
			final IPhysicalQuantity q = matRes.getQuantity();
			// Entries with no quantity are skipped, because they can never match.
			if(q == null) {
				continue;
			}
			final String s = matRes.getDescription();
			if (q.hasSameID(quantity) && suffixSet.contains(s)) {
				return matRes;
			}
		}
		return null;
	}

	/**
	 * Finds a material resource variable of the feature by the name of the
	 * given variable.
	 * 
	 * @param feature
	 *            a {@link PhysicsFeature} to search in.
	 * @param var
	 *            a {@link VariableDataBase} to find.
	 * @return a {@link MaterialResourceVariable} matching the search criteria,
	 *         or null.
	 */
	public static MaterialResourceVariable getMaterialVariable(
			PhysicsFeature feature, VariableDataBase var) {
		final ApplFeatureBase applFeature = (ApplFeatureBase) feature
				.getApplfeature();
		for (final MaterialResourceVariable matRes : applFeature
				.getFeaturesOfType(MaterialResourceVariable.class, true)) {
			if (matRes.matchesName(var.name())) {
				return matRes;
			}
		}
		return null;
	}

	/**
	 * Finds a physical quantity input by quantity and suffix in a
	 * PhysicsFeature or PhysicsProp. Returns null for other containers.
	 */
	public static PhysicalQuantityInput findParameterByQuantity(
			ParameterContainer feature, IPhysicalQuantity quantity,
			String... suffixes) {
		AbstractApplFeature applFeature = null;
		// Only PhysicsFeature and PhysicsProp are searched; other containers give null without
		// searching.
		if (feature instanceof PhysicsFeature) {
			applFeature = (ApplFeatureBase) ((PhysicsFeature) feature)
					.getApplfeature();
		} else if (feature instanceof PhysicsProp) {
			applFeature = (AbstractPhysicsProp) ((PhysicsProp) feature)
					.getProp();
		} else {
			return null;
		}

		return findParameterInApplFeature(applFeature, quantity, suffixes);
	}

	/**
	 * Finds a physical quantity input by quantity and suffix in the given
	 * application feature.
	 * 
	 * @param applFeature
	 *            the application feature on which this search should be
	 *            applied.
	 * @param quantity
	 *            the IPhysicalQuantity to be searched for.
	 * @param suffixes
	 *            suffixes to match. A null suffix is matched if none are
	 *            given.
	 * @return the PhysicalQuantityInput found, or null.
	 */
	public static PhysicalQuantityInput findParameterInApplFeature(
			AbstractApplFeature applFeature, IPhysicalQuantity quantity,
			String... suffixes) {
		final HashSet<String> suffixSet = new HashSet<String>(Arrays
				.asList(suffixes));
		if (suffixSet.size() == 0) {
			suffixSet.add(null);
		}
		for (final PhysicalQuantityInput input : applFeature
				.getFeaturesOfType(PhysicalQuantityInput.class, true)) {
			final IPhysicalQuantity q = input.getQuantity();
			if(q == null) {
				continue;
			}
			final String s = input.getDescription();
			if (q.hasSameID(quantity) && suffixSet.contains(s)) {
				return input;
			}
		}
		return null;
	}

	/**
	 * Finds a physical quantity input by the name of the given variable in a
	 * PhysicsFeature or PhysicsProp. Returns null for other containers.
	 */
	public static PhysicalQuantityInput findParameterByVariable(
			ParameterContainer feature, VariableDataBase var) {
		AbstractApplFeature applFeature = null;
		if (feature instanceof PhysicsFeature) {
			applFeature = (ApplFeatureBase) ((PhysicsFeature) feature)
					.getApplfeature();
		} else if (feature instanceof PhysicsProp) {
			applFeature = (AbstractPhysicsProp) ((PhysicsProp) feature)
					.getProp();
		} else {
			return null;
		}
		for (final PhysicalQuantityInput input : applFeature
				.getFeaturesOfType(PhysicalQuantityInput.class, true)) {
			if (input.matchesName(var.name())) {
				return input;
			}
		}
		return null;
	}

	/**
	 * Finds a physical quantity input by the variable name built from the
	 * given quantity.
	 */
	public static PhysicalQuantityInput findParameterByID(
			ParameterContainer feature, IPhysicalQuantity q) {
		// The lookup goes by the variable name derived from the quantity, not by comparing
		// quantity IDs.
		return findParameterByVariable(feature, new PhysicalQuantityVariable(q));
	}

	/**
	 * Returns an Iterable containing Material objects used to define input in
	 * the feature given. The Material's selection is copied from the feature's
	 * selection.
	 */
	public static List<Material> getMaterialsForInput(
			PhysicsFeature feature, MaterialResourceVariable var) {
		final String matListName = var.getMaterialListName();
		// When the material list parameter is inactive, the domain material list is used, meaning
		// all active materials of the feature's model.
		final String domainMatList = feature.isActive(matListName) ? feature
				.getString(matListName) : VariableDB.ApiRes.dommat.name();
		final String modelTag = feature.getParentModel().tag();

		final String useMatList = var.sourceVarName();

		final List<Material> mats = new ArrayList<Material>();

		// A missing source parameter or a user-defined source gives a one-element list holding
		// null, not an empty list.
		if (!feature.hasParam(useMatList)
				|| feature.getString(useMatList).equals(
						VariableDB.ApiRes.userdef.name())) {
			mats.add(null);
			return mats;
		}

		if (domainMatList.equals(VariableDB.ApiRes.dommat.name())) {
			for (final Material mat : feature.getModel().material()) {
				// Only active materials whose parent model is the feature's model are included.
				if (mat.isActive() && modelTag.equals(mat.getParentModel().tag())) {
					mats.add(mat);
				}
			}
		} else {
			if (feature.getModel().material().index(domainMatList) > -1) {
				final Material original = feature.getModel().material(
						domainMatList);
				// The named material is copied, and the copy's model and selection are changed,
				// not the material held by the model.
				final Material mat = (Material) original.copy();
				if (!modelTag.equals(mat.model())) {
					// Clear selection and selection filter before changing
					// the parent model.
					mat.selection().clear();
					mat.selection().setSelectionFilter(null);
					mat.model(modelTag);
				}
				SelectionUtils.copySelection(feature.selection(), mat.selection());
				// The filter is cleared again after copying the selection, so the copy never ends
				// up with a selection filter.
				mat.selection().setSelectionFilter(null);
				mats.add(mat);
			} else {
				// An unknown list name also gives a single null entry.
				mats.add(null);
			}
		}
		return mats;
	}

	/**
	 * Finds the MaterialModel property group associated with the given variable
	 * from the Material.
	 */
	public static MaterialModel findMaterialModel(Material mat,
			PhysicsFeature feature, PhysicalQuantityInput var) {
		MaterialModel ret = null;
		// Any FlException raised while resolving the group is swallowed, and the method then
		// returns null.
		final String useGroup = feature.getString(var.sourceVarName());
		try {
			if (useGroup.equals(VariableDB.ApiRes.from_mat.name())) {
				// For this case, we need to retrieve the correct group by
				// field.
				if (var instanceof MaterialSelectionVar) {
					final String matGroup = ((MaterialSelectionVar) var)
							.resolveMaterial(feature);
					if (ArrayUtils.contains(mat.propertyGroup().tags(), matGroup)) {
						ret = mat.propertyGroup(matGroup);
					}
				} else {
					// No break: when several groups define the field, the last non-empty one wins.
					for (MaterialModel group : mat.propertyGroup()) {
						if (group.hasParam(var.getQuantity().fieldName())
								&& group.getString(var.getQuantity().fieldName())
										.length() > 0) {
							// try to exclude empty groups
							ret = group;
						}
					}
				}
			} else {
				ret = mat.propertyGroup(useGroup);
			}
		} catch (final FlException fle) {
			// Ignore. Null is default return.
		}
		return ret;
	}

	/**
	 * Unlike the instance method, composites are not searched through whenever the type is
	 * CompositeBasis or any subtype of it; deeper levels still use the instance method's rule.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends ApplModeListener> List<T> getChildrenOfType(
			ApplModeListener[] children, Class<T> type, boolean includeSubtypes) {
		final Vector<T> ret = new Vector<T>();
		for (final ApplModeListener child : children) {
			if (!CompositeBasis.class.isAssignableFrom(type)
					&& child instanceof CompositeBasis) {
				for (final T t : ((CompositeBasis) child).getChildrenOfType(
						type, includeSubtypes)) {
					if (includeSubtypes ? type.isAssignableFrom(t.getClass())
							: t.getClass().equals(type))
					{
						ret.add(t);
					}
				}
			} else {
				if (includeSubtypes ? type.isAssignableFrom(child.getClass())
						: child.getClass().equals(type))
				{
					ret.add((T) child);
				}
			}
		}
		return ret;

	}

	/**
	 * Evaluates a material input of the feature from the material's property
	 * group, substituting the group's model inputs by variables scoped to the
	 * feature.
	 * 
	 * @return the evaluated tensor, or null if no property group or parameter
	 *         was found.
	 */
	public static SymbolicTensor evaluateMaterialInput(Material mat,
			final String inputName, PhysicalQuantityInput var,
			PhysicsFeature feature) {
		SymbolicTensor ret = null;

		if (mat != null) {
			final MaterialModel group = findMaterialModel(mat, feature, var);
			if (group != null) {
				// Prepare variables to substitute into the string
				final List oldVar = new ArrayList();
				final List newVar = new ArrayList();

				final Appl2Model builder = new VariableBuilder(
						feature.getModel(), null,
						feature.getApplmode());

				// var must be a MaterialResourceVariable, or this cast throws ClassCastException.
				final String matVar = ((MaterialResourceVariable) var)
						.getFieldName();

				// First build variables for inputs
				final VariableManager vars = (VariableManager) feature
						.getModel().physics().getVarData();

				for (final String iw : group.input()) {
					final IPhysicalQuantity input = PhysicalQuantityManager
							.getID(iw);
					final String varName = input.varName();

					final ParamSpec spec = input.spec();

					final SymbolicTensor param = new SymbolicTensor(
							new NDimCoordsys(3), null, varName, spec.getDims(1));
					for (final Expression2 c : param.getComponents()) {
						oldVar.add(c.assembleText());
					}

					// Find the input of the feature that maps to the model
					// input of the material, first by name, then by quantity.
					final PhysicalQuantityVariable oldInputRef = new PhysicalQuantityVariable(
							input);
					PhysicalQuantityInput oldInput = findParameterByVariable(
							feature, oldInputRef);
					// The lookup tries the name first and falls back to the quantity; if both
					// fail, the FlException reaches the caller, since nothing here catches it.
					if (oldInput == null) {
						oldInput = findParameterByQuantity(feature, input);
						if (oldInput == null) {
							throw new FlException(
									"Feature_X_does_not_support_model_inputs#"
											+ feature.tag());
						}
					}

					final SymbolicTensor fileScope = builder
							.createTensorVariable(oldInput, feature);

					// Variable scoped to the feature, used by the material
					// for its input.
					final ScopedNameBuilder snb = new ScopedNameBuilder(
							scopeName(feature));
					final SymbolicTensor newInputRef = new SymbolicTensor(
							builder.getCurrentValueSpec(), snb, oldInputRef
									.name(), oldInputRef.size());

					// The scoped variable is registered only once per name; later calls reuse the
					// existing definition.
					if (vars.getVariable(newInputRef.getName()) == null) {
						final VariableInfo info = VariableInfo.expression(
								feature).doPlot(false).id(oldInputRef.id())
								.description(oldInputRef.descr());
						vars.addVariable(newInputRef, fileScope, feature
								.selection(), info);
					}

					for (final Expression2 c : newInputRef.getComponents()) {
						newVar.add(c.assembleText());
					}
				}
				// If the group lacks the material variable, the result stays null even though the
				// input variables have already been registered.
				if (group.hasParam(matVar)) {
					// Prepare the string, and evaluate
					final ParamSpec matVarSpec = group.getSpec(matVar);
					final ParamValue expr = group.getExpr(matVar, oldVar,
							newVar);
					ret = new SymbolicTensor(new NDimCoordsys(3), null,
							expr.getMatrix(matVarSpec.getDims(1)));
				}
			}
		}
		return ret;
	}

	/**
	 * @param entity
	 *            An instance of {@link ModelEntity} to test.
	 * @return Whether this {@link ModelEntity} has a constraint type parameter
	 *         set to the unidirectional constraint.
	 */
	public static boolean isUnidirectionalConstraint(ModelEntity entity) {
		if (entity instanceof ParameterEntity) {
			final ParameterEntity entityWithParams = (ParameterEntity) entity;
			// Only a ParameterEntity can carry the flag; any other entity gives false.
			if (entityWithParams.hasParam(VariableDB.ApiRes.constraintType
					.name())
					&& VariableDB.ApiRes.unidirectionalConstraint.name().equals(
							entityWithParams
									.getString(VariableDB.ApiRes.constraintType
											.name()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param entity
	 *            An instance of {@link ModelEntity} to test.
	 * @return Whether this {@link ModelEntity} is using weak constraints.
	 */
	public static boolean isWeakConstraint(ModelEntity entity) {
		if (entity instanceof ParameterEntity) {
			final ParameterEntity entityWithParams = (ParameterEntity) entity;
			// Counts as on only when the value is exactly "1".
			if (entityWithParams.hasParam(VariableDB.ApiRes.weakConstraints
					.name())
					&& "1"
							.equals(entityWithParams
									.getString(VariableDB.ApiRes.weakConstraints
											.name()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param entity
	 *            An instance of {@link ModelEntity} to test.
	 * @return whether this {@link ModelEntity} is using harmonic perturbation.
	 */
	public static boolean isHarmonicPerturbation(ModelEntity entity) {
		if (entity instanceof ParameterEntity) {
			final ParameterEntity entityWithParams = (ParameterEntity) entity;
			// Counts as on only when the value is exactly "1".
			if (entityWithParams
					.hasParam(VariableDB.ApiRes.harmonicPerturbation.name())
					&& "1"
							.equals(entityWithParams
									.getString(VariableDB.ApiRes.harmonicPerturbation
											.name()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the scope name given a ModelEntity recursively using their tags.
	 */
	public static String scopeName(ModelEntity ent) {
		final StringBuilder scope = new StringBuilder(ent.scopeDot());
		ModelEntity p = ent;
		if (p instanceof PhysicsFeature) {
			// Each step climbs two container levels. Tags are pushed innermost first and popped
			// outermost first, so a feature f2 nested in f1 gives scopeDot + "f1.f2.".
			final Stack<String> tags = new Stack<String>();
			while (p instanceof PhysicsFeature) {
				tags.push(p.tag());
				// The container two levels up must be a ModelEntity, or this cast throws.
				p = (ModelEntity) p.getContainer().getContainer();
			}
			while (tags.size() > 0) {
				scope.append(tags.pop()).append('.');
			}
		}
		return scope.toString();
	}
}
