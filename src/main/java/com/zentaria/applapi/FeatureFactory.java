/*
 * Assembles the feature nodes of an application mode: a default list in fixed order, pair wrappers
 * derived from other features, and domain-name lookups with a symmetry fallback. Subclasses supply
 * createFeatures and getDomainNames and may override the protected hooks that return the heat,
 * continuity, symmetry and discretization features. defaultFeatures and filterFeatures call those
 * hooks, so an override changes what they produce. Spec carries the settings that describe extra
 * features.
 */
package com.zentaria.applapi;

import com.zentaria.applapi.features.HeatFeature;
import com.zentaria.applapi.stdfeatures.AxialSymmetry;
import com.zentaria.applapi.stdfeatures.DiscretizationFeature;
import com.zentaria.applapi.stdfeatures.GlobalConstraintFeature;
import com.zentaria.applapi.stdfeatures.GlobalEquationsFeature;
import com.zentaria.applapi.stdfeatures.InteriorBoundaryContribution;
import com.zentaria.applapi.stdfeatures.PointwiseConstraintFeature;
import com.zentaria.applapi.stdfeatures.WeakConstraintFeature;
import com.zentaria.applapi.stdfeatures.WeakContributionFeature;
import com.zentaria.applapi.stdfeatures.WeakGlobalContribution;
import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.model.applapi.ApplModeID;
import com.zentaria.util.methods.ArrayUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public abstract class FeatureFactory 
{
	/**
	 * Inner, non-static class, so a Spec can only be created through an instance of a
	 * FeatureFactory subclass.
	 */
	public class Spec
	{
		public boolean visible;
		public boolean autoOn;
		
		public Spec(String name, int defVal)
		{
			// Shorthand: no description, not weak, available by default, not switched on
			// automatically, and visible.
			this(name, "", defVal, false, false, false, true);
		}
		
		public Spec(String name, String descr, int defVal, boolean Pweak, boolean notAvailByDefault, boolean autoOn, boolean visible)
		{
			this.name = name;
			this.description = descr;
			this.order = defVal;
			
			this.pweak = Pweak;
			this.notAvailByDefault = notAvailByDefault;
			
			this.visible = visible;
			
			this.autoOn = autoOn;
		}
		
		public int order;
		
		public String name, description;
		
		public boolean pweak, notAvailByDefault;
		
		// flags of the created feature node and its selection
		public boolean noRemove, noDeactivate, selectAll, lockSelection;
		
	}
	
	protected abstract ApplFeatureBase[] createFeatures(BaseApplMode applmode);
	
	protected ApplFeatureBase[] defaultFeatures(BaseApplMode applmode)
	{
		List<ApplFeatureBase> l = new ArrayList<ApplFeatureBase>();
		
		HeatFeature hf = heatFeature(applmode);
		// A hook that returns null simply drops its feature; the other entries keep their relative
		// order, which becomes the order of the returned array.
		if (hf != null) l.add(hf);
		
		ApplFeatureBase cf = continuityFeature(applmode);
		if (cf != null) l.add(cf);
		
		// Then list the features that are always there
		l.add(new WeakContributionFeature(applmode));
		l.add(new InteriorBoundaryContribution(applmode));
		l.add(new WeakConstraintFeature(applmode));
		l.add(new PointwiseConstraintFeature(applmode));
		l.add(new GlobalEquationsFeature(applmode));
		l.add(new GlobalConstraintFeature(applmode));
		l.add(new WeakGlobalContribution(applmode));
		// Unlike the heat, continuity and symmetry hooks, this result is added without a null
		// check.
		l.add(discretizationFeature(applmode));
		
		ApplFeatureBase sf = symmetryFeature(applmode);
		if (sf != null)
			l.add(sf);
		return l.toArray(new ApplFeatureBase[l.size()]);
	}
	
	protected ApplFeatureBase continuityFeature(BaseApplMode applmode)
	{
		return new PairFeature(VariableDB.ApiRes.Continuity, applmode);
	}
	
	protected ApplFeatureBase[] namedFeatures(BaseApplMode applmode, HashSet<String> seenPairs)
	{
		return new ApplFeatureBase[]{};
	}
	
	protected ApplFeatureBase[] filterFeatures(BaseApplMode appl, Collection<ApplFeatureBase> extFeats, HashSet<String> seenPairs)
	{
		// The continuity feature comes from the factory registered for appl, which may be a
		// different instance from this one.
		FeatureFactory ff = appl.getApplModeFactory().getFeatureFactory(appl);
		
		DomainTypeClassifier sd = appl.getDomainClassifier();
		
		List<ApplFeatureBase> l = new ArrayList<ApplFeatureBase>();
		
		ApplFeatureBase continuityFeature = ff.continuityFeature(appl);
		
		// Pairs live one dimension below the highest space dimension, e.g. a geometry with
		// getSDimMax() 3 gives rdim 2.
		int rdim = appl.getSDimMax()-1;
		
		// A zero-dimensional geometry has no pair features
		if (rdim<0) return l.toArray(new ApplFeatureBase[l.size()]);
			
		for (ApplFeatureBase feature : extFeats)
		{
			boolean isPair = sd.derivesFromAny(DomainType.PAIR, feature.computeDomainTypes(rdim, appl), rdim);
			boolean isInterior = sd.derivesFromAny(DomainType.INTERIOR, feature.computeDomainTypes(rdim, appl), rdim);

			// Features that are already pair features, that cannot act on pairs, or that are not
			// allowed at rdim are not wrapped.
			if (feature.isPairFeature()) continue;
			if (!isPair) continue;

			if (!(ArrayUtils.contains(feature.getAllowedEDims(appl, appl.getSDimMax()), rdim))) 
				continue;

			BaseApplMode pairAppl = appl;
			
			// If we are a multiphysics base
			ApplModeID id = feature.getApplModeID();
			// A feature tagged with another mode's ID is wrapped against the matching
			// sub-application of a multiphysics mode; if no sub-application matches, appl itself
			// is used.
			if (id != null && !(id.equals(pairAppl.getApplModeID())))
			{
				if (pairAppl instanceof MultiphysicsMode)
				{
					BaseApplMode a = ((MultiphysicsMode) appl).getSubAppByID(id.getID());
					if (a!=null) pairAppl = a;
				}
			}

			// Features that can act on interior pairs get the continuity feature as a companion;
			// the others get null.
			ApplFeatureBase pairFeature = new PairWrapper(pairAppl, feature, isInterior?continuityFeature:null);
			
			// seenPairs is shared with the caller and updated here, so a wrapper name already
			// produced, in this call or an earlier one, is not added twice.
			if (!seenPairs.contains(pairFeature.getName()))
			{
				l.add(pairFeature);
				seenPairs.add(pairFeature.getName());
			}
		}
		
		return l.toArray(new ApplFeatureBase[l.size()]);
	}
	
	protected HeatFeature heatFeature(BaseApplMode applmode)
	{
		return new HeatFeature(applmode);
	}
	
	protected final String[] domainNames(BaseApplMode o, DomainType t, int d)
	{
		String[] res;
		// The subclass result is returned when it is non-empty; otherwise the result stays null or
		// empty unless the symmetry fallback applies.
		if ((res=getDomainNames(o, t, d)) == null || res.length == 0)
		{
			// If no settings are defined, try substituting symmetry features, if any
			DomainTypeClassifier sd = o.getDomainClassifier();
			
			// For axis-symmetry domain types, the symmetry feature's name stands in, but only when
			// that feature exists and allows dimension d.
			if (sd.derivesFrom(t, DomainType.SYMMETRYAXIS, d))
			{
				ApplFeatureBase symm = symmetryFeature(o);
				if (symm != null && ArrayUtils.contains(symm.getAllowedEDims(o, o.getSDimMax()), d))
					res = new String[] { symm.getName() };
			}
		}
		
		return res;
	}
	
	protected abstract String[] getDomainNames(BaseApplMode o, DomainType t, int d);

	protected Spec[] extraFeatures(BaseApplMode o)
	{
		// Null means the mode has no extra features.
		return null;
	}
	
	
	protected ApplFeatureBase symmetryFeature(BaseApplMode applMode)
	{
		// Zero-dimensional geometries get no symmetry feature; defaultFeatures and domainNames
		// both skip it in that case.
		if (applMode.getSDimMax()>0)
			return new AxialSymmetry(applMode);
		else
			return null;
	}
	
	protected ApplFeatureBase discretizationFeature(BaseApplMode applmode)
	{
		return new DiscretizationFeature(applmode);
	}
}
