/*
 * Manages the model-input variables of physical quantities through a parameter registry's
 * lifecycle. A flag map keyed by every model input name from PhysicalQuantityManager determines
 * the active quantities, and one PhysicalQuantityInput child is built per quantity. onCreate sets
 * pressure defaults, onStart registers the specs and enable bindings, onStop groups the inputs,
 * and onRemove wires activators, each first delegating to the base class. Pressure is singled out
 * throughout with a reference-pressure check button and a disabled match mode.
 */
package com.zentaria.applapi.util;

import com.zentaria.applapi.ActiveSpecImpl;
import com.zentaria.applapi.ApplModeListener;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.ParamRegistry;
import com.zentaria.applapi.variables.PhysicalQuantityVariable;
import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.model.applapi.FeatureInputEvent;
import com.zentaria.model.internal.physics.IPhysicalQuantity;
import com.zentaria.model.internal.physics.PhysicalQuantityID;
import com.zentaria.model.internal.physics.PhysicalQuantityManager;
import com.zentaria.model.param.BooleanSpec;
import com.zentaria.model.param.ParamActivator;
import com.zentaria.nativeutil.properties.IAnnotation;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.util.classes.FlHashMap;
import com.zentaria.util.methods.ArrayUtils;

import java.util.Collection;
import java.util.Vector;

public class ModelInputManager extends CompositeBasis {

	/**
	 * Field name of each model input mapped to whether onRemove attaches a MaterialInputActivator
	 * to its undefined-variable activators; the key set is fixed in the constructor.
	 */
	FlHashMap<String, Boolean> modelInputFlags;

	public ModelInputManager() {
		String flags[] = PhysicalQuantityManager.getAllModelInputs();
		// Capacity is 1.3 times the input count rounded up, so 10 inputs give 13.
		modelInputFlags = new FlHashMap<String, Boolean>((int) Math.ceil(flags.length * 1.3));
		for (String s : flags) {
			modelInputFlags.put(s, true);
		}
		// The map must be filled before this call, because the active quantities are read from its
		// keys.
		refreshInputs();
	}

	protected void refreshInputs() {
		// Children are rebuilt only when the counts differ, so a change that keeps the same count
		// leaves the old children in place.
		if (getActiveQuantities().size() != children.size()) {
			children.clear();
			addChildren(createChildren());
		}
	}

	@Override
	public void onStop(ParamRegistry form, BaseApplMode model) {
		super.onStop(form, model);

		// group the inputs of all active quantities
		Vector<String> inputs = new Vector<String>();
		for (PhysicalQuantityVariable v : getActiveQuantities()) {
			inputs.add(v.matName());
		}

		// The group name joins the minput and _group resource names, and its members are the
		// matName of each active quantity.
		ActiveSpecImpl group = form.addGroup2(VariableDB.ApiRes.minput.name() + VariableDB.ApiRes._group.name(), inputs.toArray(new String[] {}));
		group.setLabel("Model_input");
		group.annotate().setWidgetType(IAnnotation.WidgetType.GROUP).setAdvanced();

	}

	@Override
	public void onRemove(ParamRegistry form, BaseApplMode e) {
		super.onRemove(form, e);

		// For pressure, the pref variable is activated by the check button being "1", and the
		// check button spec gets an ExcludingParamActivator built from the pressure input name and
		// the userdef resource name.
		for (PhysicalQuantityVariable v : getActiveQuantities()) {

			// reference pressure handling
			if (PhysicalQuantityID.PRESSURE.hasSameID(v.id())) {
				// add check button activator
				form.addActivator(
						VariableDB.ApiVar.pref.name(), VariableDB.ApiRes.RefPressureCheck.name(), new String[] { "1" }, true);

				ExcludingParamActivator excl = new ExcludingParamActivator(v.matName(),
						new String[] { VariableDB.ApiRes.userdef.name() });

				form.setActivator(e, VariableDB.ApiRes.RefPressureCheck.name(), excl, false);
			}

			// add the model input activator to all undefined variable activators of the input
			if (modelInputFlags.get(v.id().fieldName())) {
				// When the input's flag is true, each UndefinedVarActivator of its spec gets a
				// MaterialInputActivator appended after its existing constraints; a false flag
				// leaves them unchanged.
				for (ParamActivator act : form.getSpec(v.matName()).getActivatedBy()) {
					if (act instanceof UndefinedVarActivator)
						act.addConstraints((ParamActivator[]) ArrayUtils.concat(new ParamActivator[][] { act.getAddConstraints(),
								new ParamActivator[] { new MaterialInputActivator(v.id()) } }));
				}
			}

		}
	}

	@Override
	public void onStart(ParamRegistry form, BaseApplMode model) {
		super.onStart(form, model);

		// Each input's edit field is enabled through the editModelInputs spec, which is registered
		// after the loop as an advanced boolean spec.
		for (PhysicalQuantityVariable v : getActiveQuantities()) {

			if (PhysicalQuantityID.PRESSURE.hasSameID(v.id())) {
				// add button for activating pressure editing
				BooleanSpec spec = new BooleanSpec(VariableDB.ApiRes.RefPressureCheck.descr());
				form.addSpec(VariableDB.ApiRes.RefPressureCheck.name(), spec);
				form.addVariable(VariableDB.ApiVar.pref).annotate().editField().useDefaults();
			}

			// bind GUI activation to this button
			form.getSpec(v.matName())
					.annotate()
					.editField()
					.addExtraBinding(PropAnnotationInfo.EditFieldInfo.ExtraBindingType.ENABLE,
							VariableDB.ApiRes.editModelInputs.name());
		}

		// button is used to activate model inputs
		form.addSpec(VariableDB.ApiRes.editModelInputs.name(), new BooleanSpec(VariableDB.ApiRes.editModelInputs.descr()))
			.annotate().setAdvanced();

	}

	@Override
	public void onCreate(ParamRegistry form, BaseApplMode model) {
		super.onCreate(form, model);
		for (PhysicalQuantityVariable v : getActiveQuantities()) {

			if (PhysicalQuantityID.PRESSURE.hasSameID(v.id())) {
				// make sure that pressure input mode is set up correctly by default
				String defaultPressure = "1[atm]";
				// The pressure value and pref share the same "1[atm]" default, and the check
				// button defaults to on.
				form.setDefault2(v.name(), defaultPressure);
				form.setDefault2(VariableDB.ApiRes.RefPressureCheck.name(), "1");
				form.setDefault2(VariableDB.ApiVar.pref.name(), defaultPressure);
			}
		}
	}

	@Override
	protected ApplModeListener[] createChildren() {
		Vector<ApplModeListener> children = new Vector<ApplModeListener>();
		for (PhysicalQuantityVariable v : getActiveQuantities()) {

			// Each child is seeded with the default of its variable's spec.
			PhysicalQuantityInput input = new PhysicalQuantityInput(v, v.spec().getDefault());

			// Pressure uses Disable; every other quantity uses ModelInputMatch.
			if (PhysicalQuantityID.PRESSURE.hasSameID(input.getQuantity())) {
				// pressure input is disabled
				input.setMatchMode(FeatureInputEvent.Match.Disable);
			} else {
				input.setMatchMode(FeatureInputEvent.Match.ModelInputMatch);
			}

			children.add(input);
		}

		return children.toArray(new PhysicalQuantityInput[] {});
	}

	/**
	 * Field names not already in the map are ignored, so no new inputs can be added after
	 * construction.
	 */
	public void setInputEnabled(IPhysicalQuantity id, boolean enable) {
		if (modelInputFlags.containsKey(id.fieldName()))
			modelInputFlags.put(id.fieldName(), enable);
	}

	/**
	 * New PhysicalQuantityVariable objects are created on every call, one per key returned by
	 * getKeys(false).
	 */
	private Collection<PhysicalQuantityVariable> getActiveQuantities() {
		Vector<PhysicalQuantityVariable> vars = new Vector<PhysicalQuantityVariable>();
		if (modelInputFlags != null)
			for (String name : modelInputFlags.getKeys(false)) {
				IPhysicalQuantity quantity = PhysicalQuantityManager.getID(name);
				vars.add(new PhysicalQuantityVariable(quantity));
			}
		return vars;
	}

}
