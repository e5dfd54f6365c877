package com.zentaria.applapi;

import com.zentaria.model.param.ParamSpec;
import com.zentaria.model.util.DuplicateParameterException;
import com.zentaria.util.methods.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Special class to support importing of parameters with already existing names.
 */
public class ParamMergeDB extends ParamRegistry {
	private List<String> compatibleNames = new ArrayList<String>(); // names of compatible parameters that already exist
	private List<String> existingNames = new ArrayList<String>(); // names of parameters that are already active
	private boolean merging = false;
	
	@Override
	protected boolean checkNewName(String name, ParamSpec p) {
		if (isSpec(name)) {
			ParamSpec spec = getSpec(name);
			if (spec.compatibleWith(p)) {
				compatibleNames.add(name); // register argument as a parameter to be merged/replaced
			} else {
				throw new DuplicateParameterException("The_parameter_X_already_exists_and_is_incompatible_with_the_added_parameter#" + name);
			}
			return false;
		} else if (getActiveSpec(name)!=null) {
			// There is an active parameter of this name
			existingNames.add(name); // register argument as a parameter that already exists
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Get a summary of number of processed specs
	 * @return An array with the number of processed parameter specs in its entries
	 */
	public int[] getCounts() {
		// The order is specs, groups, compatible names, existing names. The last two counts
		// include repeated names.
		return new int[] { specs.size(), groups.size(),
				compatibleNames.size(), existingNames.size() };
	}
	
	/**
	 * Switch to enable/disable name merging
	 * @param merging desired state of the merging option
	 */
	public void setMerging(boolean merging) {
		this.merging = merging;
	}

	@Override
	protected String[] copyNames(String... names) {
		// When merging is on, all recorded compatible and existing names are joined to the
		// requested names by union. Otherwise the input array is returned as is.
		if (merging) {
			List<String> mergeCands = new ArrayList<String>(compatibleNames);
			mergeCands.addAll(existingNames);
			return (String[])ArrayUtils.union(names, mergeCands.toArray(new String[mergeCands.size()]));
		}
		return names;
	}

}
