/*
 * A weak contribution feature that adds its weak expression on interior mesh boundaries through
 * addMeshInteriorWeak.
 */
package com.zentaria.applapi.stdfeatures;

import com.zentaria.applapi.Appl2Model;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.applapi.variables.VariableDB.ApiRes;
import com.zentaria.model.applapi.VariableInfo;
import com.zentaria.model.internal.Selection;

public class InteriorBoundaryContribution extends WeakContributionFeature {

    public InteriorBoundaryContribution(BaseApplMode applmode) { 
        super(ApiRes.InteriorBoundaryContribution.name(), ApiRes.InteriorBoundaryContribution.descr(),ApiRes.InteriorBoundaryContribution.shortName(), applmode);
    }

    //***** IApplFeature specific ****

    @Override
    public int[] computeEDims(BaseApplMode applmode, int dtIndex) {
        // The feature applies only when the mode's maximum space dimension equals its number of
        // space dimensions and is positive. For example, 3 and 3 gives {3}, while a maximum of 0
        // or a mismatch gives an empty array, leaving no entity dimension.
        if (applmode.getSDimMax() == applmode.getNSDims() && applmode.getSDimMax() > 0) {
            return new int[]{applmode.getSDimMax()};
        }
        return new int[0];
    }

    @Override
    protected void addWeakForm(Appl2Model M, SymbolicTensor expr, Selection selection, VariableInfo info) {
        M.addMeshInteriorWeak(expr, selection,info);
    }

}
