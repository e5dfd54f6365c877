/*
 * Builds the ordered list of settings sections for a mode: frame settings, frequency settings, the
 * subclass's mode settings, and a study step section last.
 */
package com.zentaria.applapi;

import com.zentaria.applapi.featuredef.FrequencySettings;
import com.zentaria.applapi.featuredef.ShapeFeature2;
import com.zentaria.applapi.physicsbindings.StudyStepSection;

import java.util.ArrayList;

public abstract class SettingsBuilder {
   protected final ArrayList<AbstractPhysicsProp> buildSettings(BaseApplMode am) {
      ArrayList<AbstractPhysicsProp> featureBuilders = new ArrayList();
      // ODE-only modes get no frame section.
      if (!am.isODEOnly()) {
         this.addFrameSettings(featureBuilders, am);
      }

      this.addFrequencySettings(featureBuilders, am);
      this.addModeSettings(featureBuilders, am);
      featureBuilders.add(new StudyStepSection(am));
      return featureBuilders;
   }

   protected void addFrameSettings(ArrayList<AbstractPhysicsProp> featureBuilders, BaseApplMode am) {
      ShapeFeature2 form = new ShapeFeature2(am);
      // The frame choice is listed only when the mode shows it, and the default frame is forced
      // when the mode does not allow changing the frame type.
      form.setFrameListed(am.showFrameTypeSetting());
      form.setUseDefaultFrame(!am.allowChangingFrameType());
      featureBuilders.add(form);
   }

   protected void addFrequencySettings(ArrayList<AbstractPhysicsProp> featureBuilders, BaseApplMode am) {
      // The frequency defaults to the expression 1[kHz].
      featureBuilders.add(new FrequencySettings(am, "1[kHz]"));
   }

   protected abstract void addModeSettings(ArrayList<AbstractPhysicsProp> featureBuilders, BaseApplMode am);
}
