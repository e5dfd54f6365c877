package com.zentaria.applapi.featuredef;

import com.zentaria.applapi.AbstractPhysicsProp;
import com.zentaria.applapi.ApplModeListener;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.ModelContributor;
import com.zentaria.applapi.PairConstraint;
import com.zentaria.applapi.ParamRegistry;
import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.applapi.ResourceDataBase;
import com.zentaria.model.applapi.SDimType;
import com.zentaria.model.internal.physics.PhysicsProp;
import com.zentaria.model.param.ParamSpec;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.license.LicenseType;

import java.util.HashMap;
import java.util.Map;

/**
 * Physics property that registers a resource parameter together with its
 * default value, its valid values and descriptions, optional license
 * requirements per value and optional field activators.
 * The property is its own only default feature.
 */
public class ApplModeBase extends AbstractPhysicsProp implements ApplModeListener
{
	/**
	 * Registered as the parameter default in onCreate.
	 */
	private String defaultValue;
	private String[] resourceNames;
	private String[] resourceDescrs;
	/**
	 * All space dimensions, unless a constructor receives a non-empty dimTypes list.
	 */
	protected SDimType[] dimTypes = SDimType.values();

	/**
	 * Empty arrays, so onRemove adds no activators when a constructor does not set them. The three
	 * arrays are indexed together, so fieldDescrs and fieldOptions must be at least as long as
	 * fieldIds.
	 */
	private String[] fieldIds = new String[0];
	private String[] fieldDescrs = new String[0];
	private String[][] fieldOptions = new String[0][0];

	/**
	 * Created by the first putLicenses call. If no license is ever added it stays null, and
	 * onUpdate registers no license requirements.
	 */
	private HashMap<String, LicenseType[][]> licenseMap;
	/**
	 * Set by checkInitialized and read in onStart, so it only has an effect when set before
	 * onStart runs.
	 */
	private boolean annotated;

	/**
	 * Creates the property with a default resource value only; no valid
	 * values are registered.
	 *
	 * @param tag 				the property tag
	 * @param descr 			the property description
	 * @param defaultResource 	the default resource value
	 * @param des 				the application mode
	 * @param dimTypes 			the supported space dimensions; all when empty
	 */
	public ApplModeBase(String tag, String descr, String defaultResource,
			IApplMode des, SDimType ... dimTypes)
	{
		// This resolves to the string constructor with null names and descriptions, so onUpdate
		// registers no valid values.
		this(tag, descr, null, null, defaultResource, des, dimTypes);
	}

	/**
	 * Creates the property from resources and adds field activators.
	 *
	 * @param tag 			the property tag
	 * @param descr 		the property description
	 * @param resources 	the valid resource values
	 * @param defaultRes 	the default resource value
	 * @param des 			the application mode
	 * @param fieldIds 		the fields for which an activator is added
	 * @param fieldDescrs 	the activator descriptions, one per field
	 * @param fieldOptions 	the activator values, one array per field
	 * @param dimTypes 		the supported space dimensions; all when empty
	 */
	public ApplModeBase(String tag, String descr, ResourceDataBase[] resources,
			ResourceDataBase defaultRes, IApplMode des,
			String[] fieldIds, String[] fieldDescrs, String[][] fieldOptions,
			SDimType ... dimTypes)
	{
		super(tag, descr, des);
		// Row 0 holds the names and row 1 the descriptions, in the order of resources. A null
		// resources array throws a NullPointerException here.
		String[][] descrs = new String[2][resources.length];
		for (int i = 0; i < resources.length; i++)
		{
			descrs[0][i] = resources[i].name();
			descrs[1][i] = resources[i].descr();
		}
		this.resourceNames = descrs[0];
		this.resourceDescrs = descrs[1];
		// Only the name of the default is kept. A null defaultRes throws here.
		this.defaultValue = defaultRes.name();

		// The arrays are stored as given, not copied, so later changes by the caller are seen by
		// onRemove.
		this.fieldIds = fieldIds;
		this.fieldDescrs = fieldDescrs;
		this.fieldOptions = fieldOptions;

		// An empty varargs list keeps the default of all dimension types.
		if (dimTypes.length > 0)
			this.dimTypes = dimTypes;
	}

	/**
	 * Same as the resource constructor with field activators, but the
	 * resource names and descriptions are given directly as strings.
	 *
	 * @param tag 				the property tag
	 * @param descr 			the property description
	 * @param resourceNames 	the valid resource values
	 * @param resourceDescrs 	the descriptions of the valid values
	 * @param defaultResource 	the default resource value
	 * @param des 				the application mode
	 * @param fieldIds 			the fields for which an activator is added
	 * @param fieldDescrs 		the activator descriptions, one per field
	 * @param fieldOptions 		the activator values, one array per field
	 * @param dimTypes 			the supported space dimensions; all when empty
	 */
	public ApplModeBase(String tag, String descr, String[] resourceNames,
			String[] resourceDescrs, String defaultResource,
			IApplMode des, String[] fieldIds, String[] fieldDescrs,
			String[][] fieldOptions, SDimType ... dimTypes)
	{
		super(tag, descr, des);
		this.resourceNames = resourceNames;
		this.resourceDescrs = resourceDescrs;
		this.defaultValue = defaultResource;

		this.fieldIds = fieldIds;
		this.fieldDescrs = fieldDescrs;
		this.fieldOptions = fieldOptions;

		if (dimTypes.length > 0)
			this.dimTypes = dimTypes;
	}

	/**
	 * This variant of the resource constructor does not specify field activators.
	 *
	 * @param tag 			the property tag
	 * @param descr 		the property description
	 * @param resources 	the valid resource values
	 * @param defaultRes 	the default resource value
	 * @param des 			the application mode
	 * @param dimTypes 		the supported space dimensions; all when empty
	 */
	public ApplModeBase(String tag, String descr, ResourceDataBase[] resources,
			ResourceDataBase defaultRes, IApplMode des,
			SDimType ... dimTypes)
	{
		this(tag, descr, resources, defaultRes, des,
				new String[0], new String[0], new String[0][0],
				dimTypes);
	}

	/**
	 * This variant of the string constructor does not specify field activators.
	 *
	 * @param tag 				the property tag
	 * @param descr 			the property description
	 * @param resourceNames 	the valid resource values
	 * @param resourceDescrs 	the descriptions of the valid values
	 * @param defaultRes 		the default resource value
	 * @param des 				the application mode
	 * @param dimTypes 			the supported space dimensions; all when empty
	 */
	public ApplModeBase(String tag, String descr, String[] resourceNames,
			String[] resourceDescrs, String defaultRes,
			IApplMode des, SDimType ... dimTypes)
	{
		super(tag, descr, des);
		this.resourceNames = resourceNames;
		this.resourceDescrs = resourceDescrs;
		this.defaultValue = defaultRes;

		if (dimTypes.length > 0)
			this.dimTypes = dimTypes;
	}

	public final void onStart(ParamRegistry reg, BaseApplMode des)
	{
		ParamSpec scalarSpec = reg.addScalar(getName(), getDescr());
		if (annotated)
			scalarSpec.annotate().mark();
	}

	public final void onUpdate(ParamRegistry reg, BaseApplMode des)
	{
		// Names and descriptions are passed as one two-row table, so resourceDescrs must line up
		// with resourceNames.
		if (resourceNames != null)
			reg.addValidValues2(getName(), new String[][]{resourceNames,
				resourceDescrs});
		// Each licensed value is registered on its own. HashMap iteration gives the values in no
		// fixed order.
		if (licenseMap != null)
			for (Map.Entry<String, LicenseType[][]> e : licenseMap.entrySet())
				reg.setLicenseRequirements2(getName(),
						new String[]{e.getKey()}, e.getValue());
	}

	public final void onCreate(ParamRegistry reg, BaseApplMode des) throws FlException
	{
		reg.setDefault2(getName(), defaultValue);
	}

	@Override
	protected ApplModeListener[] createDefaultFeatures()
	{
		// The property acts as its own listener, so the registry callbacks in this class run for
		// it.
		return new ApplModeListener[]{this};
	}

	public final void addLicense(String value, LicenseType ... lic)
	{
		// Wraps a single set of licenses for the value.
		putLicenses(value, new LicenseType[][]{lic});
	}

	public final void putLicenses(String value, LicenseType[] ... lics)
	{
		if (licenseMap == null)
			licenseMap = new HashMap<String, LicenseType[][]>();
		// A second call for the same value replaces the earlier licenses rather than adding to
		// them.
		licenseMap.put(value, lics);
	}

	@Override
	public ModelContributor[] createContributors(PhysicsProp prop, BaseApplMode des)
	{
		return new ModelContributor[0];
	}

	@Override
	public PairConstraint[] createVariableContributions(PhysicsProp prop, BaseApplMode des)
	{
		return new PairConstraint[0];
	}

	public void onRemove(ParamRegistry reg, BaseApplMode des)
	{
		// fieldDescrs and fieldOptions are read with the same index as fieldIds. If either is
		// shorter, this throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < fieldIds.length; i++)
			reg.addActivator(des, fieldIds[i], getName(), fieldDescrs[i],
					fieldOptions[i], false);
	}

	public void onStop(ParamRegistry reg, BaseApplMode des) throws FlException { }

	@Override
	public SDimType[] getSDimTypes()
	{
		return dimTypes;
	}

	/**
	 * Makes {@link #onStart} mark the annotation of the registered parameter.
	 *
	 * @return this property
	 */
	public ApplModeBase checkInitialized()
	{
		// Returns this, so the call can be chained onto a constructor.
		annotated = true;
		return this;
	}
}
