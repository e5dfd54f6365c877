/*
 * Builds the display label for one coordinate component of a parameter container, in the form
 * prefix#coordName. For a PhysicsFeature the axis names come from that feature's spatial
 * dimension. For any other container they come from the owner's dimension for its currently
 * selected frame type.
 */
package com.zentaria.applapi.util;

import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.PhysicsApiUtil;
import com.zentaria.model.applapi.IApplDescriptionProvider;
import com.zentaria.model.internal.ParameterContainer;
import com.zentaria.model.internal.physics.PhysicsFeature;

public class CoordDescriptionProvider implements IApplDescriptionProvider {

        protected final BaseApplMode owner;
        protected final String prefix;

        /**
         * @param prefix prefix added to the name of the coordinate axis (x -&gt; prefix#x)
         */
        public CoordDescriptionProvider(BaseApplMode owner, String prefix) {
            super();
            this.owner = owner;
            this.prefix = prefix;
        }

        /**
         * valueIndex selects an entry of getCoordNames(), so it must lie inside that array. For
         * example, prefix "u" with axis names {x, y, z} and valueIndex 1 gives "u#y".
         */
        public String getDescr(ParameterContainer container, int valueIndex) {
            AbstractDim fr = null;
            if (container instanceof PhysicsFeature) {
                fr = PhysicsApiUtil.getFeatureSpatialDim((PhysicsFeature) container);
            } else {
                fr = owner.getSDim(owner.getSelectedFrameType());
            }
            return prefix + "#" + fr.getCoordNames()[valueIndex];
        }
    }
