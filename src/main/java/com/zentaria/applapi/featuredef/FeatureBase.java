package com.zentaria.applapi.featuredef;

import com.zentaria.applapi.ApplFeatureBase;
import com.zentaria.applapi.ApplModeListener;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.DescriptorProvider;
import com.zentaria.applapi.ItemProvider;
import com.zentaria.applapi.events.EventHandlerBase;
import com.zentaria.applapi.physicsbindings.MaterialEventHandler;
import com.zentaria.model.applapi.IApplFeature;
import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.applapi.ResourceDataBase;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.physics.PhysicsFeature;

import java.util.Vector;

/**
 * Base class for exclusive features. The default features are collected
 * from the variable groups, the component groups and the extra components;
 * a material event handler is attached to each feature.
 */
public abstract class FeatureBase extends ApplFeatureBase
{
	protected Model model;

	public FeatureBase(String tag, String descr, String prefix,
					   IApplMode app)
	{
		super(tag, descr, prefix, app);
		// The model is taken once, at construction, so app must be non-null.
		this.model = app.getModel();
	}

	public FeatureBase(ResourceDataBase resource,
					   IApplMode app)
	{
		// The short name of the resource becomes the prefix.
		this(resource.name(), resource.descr(), resource.shortName(), app);
	}

	@Override
	public IApplFeature.Type getType()
	{
		return IApplFeature.Type.EXCLUSIVE;
	}

	/**
	 * Groups whose items are added to the default features.
	 */
	protected ItemProvider[] getVariableGroups()
	{
		return new ItemProvider[0];
	}

	/**
	 * Groups whose components are added to the default features.
	 */
	protected DescriptorProvider[] getComponentGroups()
	{
		return new DescriptorProvider[0];
	}

	/**
	 * Further listeners added to the default features.
	 */
	protected ApplModeListener[] getExtraComponents()
	{
		return new ApplModeListener[0];
	}

	/**
	 * Collects the default features from the variable groups, the component
	 * groups and the extra components, in that order.
	 *
	 * @return array of ApplModeListener objects
	 */
	@Override
	protected final ApplModeListener[] createDefaultFeatures()
	{
		// The order is variable groups, then component groups, then extra components. The method
		// is final, so subclasses change the content only through those three hooks.
		Vector<ApplModeListener> dv = new Vector<ApplModeListener>();
		for (ItemProvider ip : getVariableGroups())
			for (ApplModeListener li : ip.getItems())
				dv.add(li);
		for (DescriptorProvider dp : getComponentGroups())
			for (ApplModeListener li : dp.getInputs())
				dv.add(li);
		for (ApplModeListener li : getExtraComponents())
			dv.add(li);
		return dv.toArray(new ApplModeListener[0]);
	}

	/**
	 * Returns a material event handler for the feature.
	 *
	 * @return array of EventHandlerBase objects
	 */
	@Override
	protected EventHandlerBase[] getEntityHandlers(BaseApplMode des,
												   PhysicsFeature feat)
	{
		Vector<EventHandlerBase> dv = new Vector<EventHandlerBase>();
		// Each feature gets exactly one handler, bound to that feature.
		dv.add(new MaterialEventHandler(feat));
		return dv.toArray(new EventHandlerBase[0]);
	}

	/**
	 * @return the field tags of this feature
	 */
	@Override
	public final String[] getFieldTags()
	{
		// Returns the inherited array itself, not a copy.
		return fieldIDs;
	}

    @Override
    public String[] getOverwrittenBy(IApplMode des, int nsdim)
    {
        return super.getOverwrittenBy(des, nsdim);
    }

    /**
	 * @return whether the feature uses model inputs
	 */
	@Override
	public boolean useModelInputs()
	{
		return true;
	}
}
