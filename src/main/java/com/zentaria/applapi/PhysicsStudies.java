/*
 * Holds the studies a physics mode supports, each keyed by type name with a resource record and an
 * ordered list of study steps. The constructor fills these from the mode's valid analysis types.
 * After that, the chainable add and remove methods adjust the set, and a study must be added
 * before steps can be attached to it.
 */
package com.zentaria.applapi;

import com.zentaria.model.analysis.AnalysisID;
import com.zentaria.model.analysis.ComAnalysisID;
import com.zentaria.model.applapi.IPhysicsStudies;
import com.zentaria.model.applapi.ResourceDataBase;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Vector;

public class PhysicsStudies implements IPhysicsStudies {
	protected LinkedHashMap<String, ResourceDataBase> resources = new LinkedHashMap<String, ResourceDataBase>(5);
	protected LinkedHashMap<String, Vector<StudyStepSpec>> studySteps = new LinkedHashMap<String, Vector<StudyStepSpec>>();

	public PhysicsStudies(BaseApplMode appl2Mode) {
		loadStudies(appl2Mode);
	}

	protected void loadStudies(BaseApplMode appl2Mode) {
		resources.clear();
		studySteps.clear();
		
		// Define supported studies and add them
		HashSet<AnalysisID> comAnalysisIDs = new HashSet<AnalysisID>();
		// Only analysis types that are also ComAnalysisID values become studies, and each gets one
		// step tagged with its own ID.
		comAnalysisIDs.addAll(Arrays.asList(ComAnalysisID.values()));
		for (AnalysisID id : appl2Mode.getValidAnalysisTypes()) {
			if (comAnalysisIDs.contains(id)) {
				addStudy(id.id(), id.descr(), id.shortName(), id.getIcon())
					.addStudySteps(id.id(), id);
			}
		}
	}
	
	/**
	 * Re-adding an existing type name replaces its resource and resets its step list to empty,
	 * while the LinkedHashMap keeps its original position.
	 */
	public PhysicsStudies addStudy(String typeName, String studyName, String userStudyName, String iconFile) {
		resources.put(typeName, new Resource(typeName, studyName, userStudyName, iconFile));
		studySteps.put(typeName, new Vector<StudyStepSpec>());
		return this;
	}

	public PhysicsStudies addStudy(AnalysisID id) {
		return addStudy(id.id(), id.descr(), id.shortName(), id.getIcon());
	}

	public PhysicsStudies removeStudy(String typeName) {
		resources.remove(typeName);
		studySteps.remove(typeName);
		return this;
	}

	public PhysicsStudies addStudySteps(String typeName, AnalysisID ... stepsTags) {
		// Steps for an unknown type name raise a RuntimeException instead of creating the study
		// implicitly.
		if (studySteps.containsKey(typeName)) {
			for (AnalysisID tag : stepsTags)
				studySteps.get(typeName).add(new StudyStepSpec(tag));
			return this;
		}
		throw new RuntimeException(
				"Study '"+typeName+"' is not added to the list of studies.");
	}

	public PhysicsStudies addStudyStep(String typeName, StudyStepSpec spec) {
		if (studySteps.containsKey(typeName)) {
			studySteps.get(typeName).add(spec);
			return this;
		}
		throw new RuntimeException(
				"Study '"+typeName+"' is not added to the list of studies.");
	}

	@Override
	public StudyStepSpec[] getPhysicsStudy(String studyID) {
		// An unknown study ID makes get return null, so this call throws NullPointerException.
		return studySteps.get(studyID).toArray(new StudyStepSpec[0]);
	}

	@Override
	public ResourceDataBase[] getSupportedStudies() {
		return resources.values().toArray(new ResourceDataBase[0]);
	}

}
