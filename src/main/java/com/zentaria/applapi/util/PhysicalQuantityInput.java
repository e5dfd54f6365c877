package com.zentaria.applapi.util;

import com.zentaria.applapi.ApplModeListener;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.ParamRegistry;
import com.zentaria.applapi.variables.FeatureInputRegistry;
import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.applapi.variables.VariableManager;
import com.zentaria.model.applapi.FeatureInputEvent.Match;
import com.zentaria.model.applapi.IValidValueProvider;
import com.zentaria.model.applapi.ResourceDataBase;
import com.zentaria.model.applapi.VariableDataBase;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.ParameterContainer;
import com.zentaria.model.internal.physics.IPhysicalQuantity;
import com.zentaria.model.internal.physics.PhysicalQuantityID;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.internal.physics.PhysicsProp;
import com.zentaria.model.param.ParamSpec;
import com.zentaria.model.param.ScalarSpec;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.FlLocale;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Listen for the creation and removal events for feature inputs and parameters
 * of a given physical quantity.
 * 
 */
public class PhysicalQuantityInput implements ApplModeListener {
	protected IPhysicalQuantity quantity;
	protected VariableDataBase database;
	/**
	 * The array of default values for all physical quantities except
	 * temperature and frequency.
	 */
	protected String[][] values;

	private String description;

	/**
	 * Defaults to PhysicsMatch. Subclasses may change it in initMatch, and callers through
	 * setMatchMode.
	 */
	private Match matchMode = Match.PhysicsMatch;
	
	private List<ResourceDataBase> resources;
	
	/**
	 * Read only in onStart, so it must be set before onStart runs to take effect.
	 */
	private boolean hasSingleCard = false;

	/**
	 * Create a PhysicalQuantityInput for a given physical quantity including
	 * values for user defined values.
	 * 
	 * @param quantity
	 *            The {@link IPhysicalQuantity} that defines this input.
	 * @param values
	 *            The default values of the input.
	 */
	public PhysicalQuantityInput(IPhysicalQuantity quantity, String[][] values) {
		this(null, quantity, values);
	}
	
	/**
	 * Create a PhysicalQuantityInput for a given physical quantity including
	 * values for user defined values.
	 * 
	 * @param data
	 *            The {@link VariableDataBase} that defines this input.
	 * @param values
	 *            The default values of the input.
	 */
	public PhysicalQuantityInput(VariableDataBase data, String[][] values) {
		this(data, null, values);
	}

	/**
	 * Create a PhysicalQuantityInput for a given physical quantity including
	 * values for user defined values.
	 * 
	 * @param data
	 *            The {@link VariableDataBase} that defines this input.
	 * @param quantity
	 *            The {@link IPhysicalQuantity}; if null, the one of the
	 *            database is used.
	 * @param values
	 *            The default values of the input.
	 */
	protected PhysicalQuantityInput(VariableDataBase data,
			IPhysicalQuantity quantity, String[][] values) {
		this.database = data;
		// The quantity falls back to the database id, so data must be non-null whenever quantity
		// is null.
		this.quantity = (quantity == null ? database.id() : quantity);
		this.values = values;
		// Throws when the database supplies no quantity id.
		checkQuantity();
		// Called from the constructor, so a subclass override runs before that subclass's own
		// field initializers.
		initMatch();
	}

	/**
	 * Have this Physical Quantity Input check the underlying physical quantity
	 * to make sure things are consistent.
	 */
	protected void checkQuantity() {
		if (this.quantity == null) {
			throw new RuntimeException("The feature input/material parameter '"
					+ database.name() + "' has no physical quantity defined.");

		}
	}

	/**
	 * Hook for subclasses to set the matching mode of this input; the
	 * default keeps {@link Match#PhysicsMatch}.
	 */
	protected void initMatch() {
	}

	/**
	 * Set default values for an input based on quantity type. Quantities such
	 * as temperature and frequency will be automatically be defaulted properly
	 * based on their identifier. Default temperature is 293.15K and
	 * (angular)frequency is from the solver.
	 * 
	 * @param reg
	 *            The {@link ParamRegistry} to configure.
	 * 
	 * @see com.zentaria.applapi.ApplModeListener#onCreate(com.zentaria.applapi.ParamRegistry,
	 *      com.zentaria.applapi.BaseApplMode)
	 */
	public void onCreate(ParamRegistry reg, BaseApplMode from)
			throws FlException {
		// Start out with defaults based on type, and for frequency and temp we
		// need to do a bit more since we can not do it in the registry
		// explicitly
		reg.setDefault2(sourceVarName(), VariableDB.ApiRes.userdef.name());
		// Temperature and frequency defaults take precedence. The values array is used only for
		// other quantities, and only when it is non-empty. The source is always defaulted to
		// userdef first.
		if (PhysicalQuantityID.TEMPERATURE.hasSameID(quantity))
			reg.setDefault2(varName(), "293.15[K]");
		else if (PhysicalQuantityID.FREQUENCY.hasSameID(quantity))
			reg.setDefault2(varName(), "root." + VariableDB.ApiVar.freq.name());
		else if (values != null && values.length > 0) {
			reg.setDefaultArrays(varName(), values);
		}
	}

	/**
	 * Set valid value providers for an input based on quantity type. 
	 * 
	 * @param reg
	 *            The {@link ParamRegistry} to configure.
	 * 
	 * @see com.zentaria.applapi.ApplModeListener#onUpdate(com.zentaria.applapi.ParamRegistry,
	 *      com.zentaria.applapi.BaseApplMode)
	 */
	public void onUpdate(ParamRegistry reg, BaseApplMode from)
			throws FlException {
		// The provider holds this input, so resources added later still show up in the valid
		// values it computes.
		reg.addValidValueProviders2(sourceVarName(), new QuantityValueProvider(this));
	}	

	/**
	 * Get the variable name for this PhysicalQuantityInput.
	 * 
	 * @return The variable name this is defined by or has of the quantity.
	 */
	public String varName() {
		// A database name takes precedence over the quantity's variable name.
		return (database == null ? quantity.varName() : database.name());
	}

	/**
	 * Check whether the given name is the variable name of this input.
	 * 
	 * @param name
	 *            The name to compare.
	 * @return True if the name is the variable name of this input.
	 */
	public boolean matchesName(String name) {
		return varName().equals(name);
	}

	/**
	 * Get the variable name for the (known) source, if any, of this
	 * PhysicalQuantityInput value.
	 * 
	 * @return The variable name of the properties source information.
	 */
	public String sourceVarName() {
		// The source parameter name is the value name followed by the _src resource name as a
		// suffix.
		return varName() + VariableDB.ApiRes._src.name();
	}

	/**
	 * Get the {@link VariableDataBase} of this PhysicalQuantityInput.
	 * 
	 * @return {@link VariableDataBase} of this PhysicalQuantityInput.
	 */
	public VariableDataBase getDatabase() {
		return database;
	}

	/**
	 * Set the database value of this PhysicalQuantityInput.
	 * 
	 * @param database
	 *            to set.
	 * @return this PhysicalQuantityInput
	 */
	@Deprecated
	public PhysicalQuantityInput withDatabase(VariableDataBase database) {
		// A null database passes when quantity is set and clears the database. A non-null database
		// must carry the same id as the quantity.
		boolean wrong = (quantity == null ? database.id() != null : database != null
				&& !quantity.hasSameID(database.id()));
		if (wrong)
			throw new RuntimeException(
					"The physical quantity id is not compatible");
		this.database = database;
		return this;
	}

	/**
	 * Set up input parameter for given physical quantity. This adds the specs
	 * for the source and the value parameter.
	 * 
	 * @see com.zentaria.applapi.ApplModeListener#onStart(com.zentaria.applapi.ParamRegistry,
	 *      com.zentaria.applapi.BaseApplMode)
	 */
	public void onStart(ParamRegistry reg, BaseApplMode from) {
		// The source spec takes its description and symbol from the database when present,
		// otherwise from the quantity.
		ParamSpec dbSpec = database == null ? new ScalarSpec(quantity.descr(),
				quantity.spec().getSymbol()) : new ScalarSpec(
				database.descr(), database.symbol());
		reg.addSpec(sourceVarName(), dbSpec);
		// The single-card setting is applied before singleCard() is called. The source info is
		// then copied from the source spec, so both parameters carry the same source info.
		ParamSpec customSpec = reg.addSpec(varName(), getSpec());
		customSpec.annotate().settings().layout().card().setSingle(hasSingleCard);
		customSpec.singleCard();
		customSpec.annotate().setSourceInfo(dbSpec.annotate().getSourceInfo());
	}
	
	public void setSingleCard(boolean sc) {
		hasSingleCard = sc;
	}

	/**
	 * Add the activator that ties the value to a user defined source and the
	 * activator that handles the clean-up.
	 * 
	 * @see com.zentaria.applapi.ApplModeListener#onRemove(com.zentaria.applapi.ParamRegistry ,
	 *      com.zentaria.applapi.BaseApplMode)
	 */
	@Override
	public void onRemove(ParamRegistry reg, BaseApplMode from) {
		// Add a straightforward activator
		reg.addActivator(varName(), sourceVarName(),
				new String[] { VariableDB.ApiRes.userdef.name() }, false);

		// UndefinedVarActivator is attached to the source parameter and receives this input.
		reg.setActivator(from, sourceVarName(), new UndefinedVarActivator(this),
				true);
	}

	@Override
	public void onStop(ParamRegistry reg, BaseApplMode from) {
	}

	/**
	 * Get the clean {@link ParamSpec} for this {@link PhysicalQuantityInput}.
	 * 
	 * @return The clean {@link ParamSpec} for this
	 *         {@link PhysicalQuantityInput}.
	 */
	public ParamSpec getSpec() {
		ParamSpec result = (this.database == null ? this.quantity.spec()
				: this.database.spec());
		// Pass our physical identifier through if the spec has none.
		if (result.getPhysicalIdentifier() == null) {
			result.setPhysicalIdentifier(this.quantity);
		}
		return result;
	}

	/**
	 * Get the {@link IPhysicalQuantity} for this {@link PhysicalQuantityInput}.
	 * 
	 * @return The {@link IPhysicalQuantity} for this
	 *         {@link PhysicalQuantityInput}.
	 */
	public IPhysicalQuantity getQuantity() {
		return quantity;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Determine if the modes match based on current settings and import mode.
	 * The following modes are defined,
	 * 
	 * <pre>  
	 * 1. PhysicsMatch - Match each physics present in target model  
	 * 2. ModelInputMatch - Match feature inputs defined in target model  
	 * 3. AlwaysMatch - Always pull in inputs from source model  
	 * 4. Synchronized - Use synchronized inputs from source model  
	 * 5. Disable - Never match  
	 * </pre>
	 * 
	 * @param target
	 *            The target {@link Physics} to match.
	 * @param into
	 *            The {@link ParameterContainer} that defines the matching mode
	 *            of this node.
	 * @return True if this input matches for the given mode.
	 */
	public boolean matches(Physics target, ParameterContainer into) {
		// Make sure we have the feature that defines the matching criterion
		PhysicsProp physProp = target.prop(VariableDB.ApiRes.EquationForm.name());

		// Determine the import mode from the given source and destination
		// features
		switch (matchMode) {
		// Every mode except ModelInputMatch matches unconditionally. Disable and any other mode
		// fall through to false.
		case AlwaysMatch:
		case Synchronized:
		case PhysicsMatch:
			return true;

		// physProp may be null here. Returns false when neither setting exists, or when either
		// setting equals "1".
		case ModelInputMatch:
			// Only match when the target has a model input setting and
			// neither the prop nor the container asks for all/edited inputs.
			boolean tgHasProp = physProp != null && physProp.hasParam(VariableDB.ApiRes.showAllModelInputs.name());
			boolean tgHasParam = into.hasParam(VariableDB.ApiRes.editModelInputs.name());
			if (!tgHasParam && !tgHasProp) {
				return false;
			}

			if (tgHasProp && physProp.getString(VariableDB.ApiRes.showAllModelInputs.name()).equals("1")) {
				return false;
			}
			if (tgHasParam && into.getParamValue(VariableDB.ApiRes.editModelInputs.name()).getString().equals("1")) {
				return false;
			}

			return true;
		}
		return false;
	}

	/**
	 * Check whether the given value is a custom value, i.e. neither "userdef"
	 * nor one of the resources of this input.
	 * 
	 * @param value
	 *            The string that represents this variables value.
	 * @return True if the value is neither "userdef" nor the name of one of
	 *         the resources.
	 */
	public boolean isCustomValue(String value) {
		// value must be non-null. Resource names are compared exactly, including case.
		if( value.equals(VariableDB.ApiRes.userdef.name())){
			return false;			
		}
		for(ResourceDataBase base:getResources()){
			if(value.equals(base.name()))
				return false;
		}
		return true;
	}

	/**
	 * Get the matching mode of this physical quantity input.
	 * 
	 * @return the matchMode
	 */
	public Match getMatchMode() {
		return matchMode;
	}

	/**
	 * Set the mode of matching this node.
	 * 
	 * @param matchMode
	 *            the matchMode to set
	 */
	public PhysicalQuantityInput setMatchMode(Match matchMode) {
		this.matchMode = matchMode;
		return this;
	}
	
	public ResourceDataBase[] getResources() {
		// A new array is returned on every call, and it is empty when no resources were ever set.
		if (resources == null) return new ResourceDataBase[]{};
		return resources.toArray(new ResourceDataBase[resources.size()]);
	}
	
	public PhysicalQuantityInput setResources(ResourceDataBase... resources) {
		// The existing list is cleared in place rather than replaced, then refilled.
		if (this.resources != null) {
			this.resources.clear();
		}
		return addResources(resources);
	}
	
	public PhysicalQuantityInput addResources(ResourceDataBase... resources) {
		if (this.resources == null) {
			// Arrays.asList is fixed-size, so its elements are copied into an ArrayList to allow
			// later addAll calls.
			this.resources = new ArrayList<ResourceDataBase>(Arrays.asList(resources));
		} else {
			this.resources.addAll(Arrays.asList(resources));
		}
		return this;
	}
	
	private static class QuantityValueProvider implements IValidValueProvider {
		
		private PhysicalQuantityInput input;
		
		public QuantityValueProvider(PhysicalQuantityInput input) {
			this.input = input;
		}
		
		/**
		 * @return the descriptions of the values that match this input.
		 * @see com.zentaria.model.applapi.IValidValueProvider#getValidValueDescrs(com.zentaria.model.internal.ParameterContainer)
		 */
		@Override
		public String[] getValidValueDescrs(ParameterContainer pc) {
			// pc must be a ModelEntity whose var data is a VariableManager, otherwise the cast
			// throws ClassCastException.
			ModelEntity me = (ModelEntity) pc;
			VariableManager vm = (VariableManager) me.getModel().physics().getVarData();
			FeatureInputRegistry fir = vm.getInputListeners();
			HashMap<String, String> valueMap = buildValueMap(pc);
			Collection<String> descrs = valueMap.values();
			String[] res = new String[descrs.size()];
			String candidate = fir.findValidValue(input, pc, null);
			descrs.toArray(res);
			if (candidate != null) {
				// Keys and descriptions share the insertion order of the LinkedHashMap, so the
				// candidate's key index is also its description index. A candidate missing from
				// the map is left as is.
				int idx = new ArrayList<String>(valueMap.keySet()).indexOf(candidate);
				if (idx >= 0) {
					res[idx] = describeValue(vm, fir, candidate);
				}
			}
			return res;
		}
		
		private HashMap<String, String> buildValueMap(ParameterContainer pc) {
			// Insertion order sets the display order: solver frequency, then matching inputs, then
			// resources, then userdef.
			HashMap<String, String> values = new LinkedHashMap<String, String>();
			if (PhysicalQuantityID.FREQUENCY.hasSameID(input.getQuantity())) {
				values.put("root." + VariableDB.ApiVar.freq.name(), "From_solver");
			}
			int[] dims = null;
			if (pc instanceof PhysicsFeature) {
				PhysicsFeature pf = (PhysicsFeature) pc;
				// A negative dimension is replaced by 4 in the search.
				dims = pf.getEdim() < 0 ? new int[] { 4 } : new int[]{pf.getEdim()};
			} else if (pc instanceof PhysicsProp) {
				PhysicsProp pp = (PhysicsProp) pc;
				int sd = pp.getApplmode().getApp().getSDimMax();
				dims = sd < 0 ? new int[] { 4 } : new int[]{sd};
			}

			if (dims != null) {
				ModelEntity me = (ModelEntity) pc;
				VariableManager vm = (VariableManager) me.getModel().physics().getVarData();
				FeatureInputRegistry fir = vm.getInputListeners();
				for (String tag : fir.findMatchingKeys(input, me.scopeDot(), dims)) {
					// The first entry for a key wins, so a matching input or resource never
					// overwrites the frequency entry.
					if (!values.containsKey(tag)) {
						values.put(tag, describeValue(vm, fir, tag));
					}
				}
			}
			for(ResourceDataBase res: input.getResources()) {
				if (!values.containsKey(res.name())) {
					values.put(res.name(), res.descr());
				}
			}
			// userdef is always present. If a resource already used that name, its position is
			// kept and only its description is replaced.
			values.put(VariableDB.ApiRes.userdef.name(), VariableDB.ApiRes.userdef.descr());

			return values;
		}
		
		private String describeValue(VariableManager vm, FeatureInputRegistry fir, String key) {
			String appl = vm.getApplModeName(key);
			String prov = vm.getProviderTag(key);
			StringBuffer descr = new StringBuffer();
			// Example: with application mode "m" and provider "p" the result is "#<text> (m/p)".
			// With only "m" it is "#<text> (m)", and with neither it is "#<text>".
			descr.append("#").append(FlLocale.getString(fir.getDescription(key)));
			if (appl != null || prov != null) {
				descr.append(" (");
				if (appl != null) {
					descr.append(appl);
					if (prov != null)
						descr.append("/");
				}
				if (prov != null)
					descr.append(prov);
				descr.append(")");
			}
			return descr.toString();
		}
		
		/**
		 * @return the values tags that matches this input.
		 * @see com.zentaria.model.applapi.IValidValueProvider#getValidValues(com.zentaria.model.internal.ParameterContainer)
		 */
		@Override
		public String[] getValidValues(ParameterContainer pc) {
			// The order matches getValidValueDescrs, since both are built by buildValueMap for the
			// same container.
			Collection<String> tags = buildValueMap(pc).keySet();
			return tags.toArray(new String[tags.size()]);			
		}
		
	    public IValidValueProvider clone() { 
	        try { 
	            // The copy is shallow and shares the same input. It returns null when cloning is
	            // not supported.
	            return (IValidValueProvider) super.clone(); 
	        } catch (CloneNotSupportedException e) { 
	            return null; 
	        } 
	    } 
	}
}
