/*
 * Provides discretization info driven by an element-order parameter named after the order
 * resource. The allowed levels, their descriptions and the default come from a VariableSource
 * table supplied by subclasses through levelTable(), taken at the entity dimension fixed at
 * construction. A level's shape order is its index among the table names, and its integration
 * order is its index among the descriptions. Higher and lower levels step one place through the
 * allowed levels.
 */
package com.zentaria.applapi.stdfeatures;

import com.zentaria.applapi.VariableSource;
import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.model.applapi.IDiscretizationInfo;
import com.zentaria.model.internal.ParameterContainer;
import com.zentaria.model.param.ParamSpec;
import com.zentaria.model.param.ScalarSpec;

import java.util.Arrays;

/**
 * Discretization info based on an element order parameter.
 * 
 */
public abstract class OrderDiscretizationInfo implements IDiscretizationInfo
{
    /**
     * The entity dimension selects which entries of the level table apply, and it is fixed for the
     * object's lifetime.
     */
    private int edim;
    
    public OrderDiscretizationInfo( int edim )
    {
        this.edim = edim;
    }

    public boolean hasParameter()
    {
        return true;
    }

    public String getParameterName()
    {
        return VariableDB.ApiRes.order.name();
    }

    public String getDescription()
    {
        return "Element_order";
    }

    public String[] getAllowedLevels()
    {
        return levelTable().getNames(edim);
    }

    public String[] getLevelDescriptions()
    {
        return levelTable().getDescriptions(edim);
    }

    public String getDefaultLevel()
    {
        // The default is the table's description at this dimension, not an entry from
        // getAllowedLevels.
        return levelTable().getDescription(edim);
    }

    public String getLevel( ParameterContainer cont )
    {
        return cont.getParamValue( getParameterName() ).getString();
    }

    public void setLevel( ParameterContainer cont, String level )
    {
        String name = getParameterName();
        ParamSpec spec = new ScalarSpec( getDescription() );
        // The spec pairs each allowed level name with its description before the new level is set
        // on the container's parameter.
        spec.setValidValues( name, new String[][]{getAllowedLevels(), getLevelDescriptions()} );
        cont.getParamValue( name ).set( level, spec );
    }

    public int getShapeOrder( String level )
    {
        return levelTable().indexOfName(level);
    }

    public int getIntegrationOrder( String level )
    {
        return levelTable().indexOfDescr(level);
    }

    public String getHigherLevel( String level )
    {
        String[] levels = getAllowedLevels();
        // Arrays.binarySearch expects the levels in ascending order. A level that is absent gives
        // a negative position, and the level is then returned unchanged, as is the last level;
        // with levels {"1","2","3"}, "2" gives "3" and "3" gives "3".
        int pos = Arrays.binarySearch( levels, level );
        if (pos >= 0 && pos < levels.length - 1)
            return levels[pos + 1];
        else
            return level;
    }

    public String getLowerLevel( String level )
    {
        String[] levels = getAllowedLevels();
        int pos = Arrays.binarySearch( levels, level );
        // The first level or an absent level is returned unchanged; with {"1","2","3"}, "2" gives
        // "1".
        if (pos > 0)
            return levels[pos - 1];
        else
            return level;
    }

    protected abstract VariableSource levelTable();
}
