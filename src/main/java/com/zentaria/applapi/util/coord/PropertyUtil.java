/*
 * Creates typed properties from feature identifiers, and looks up, reads and writes them by name
 * in an operation's property set. Creation, reading and writing each dispatch on the identifier's
 * class type: String, String[], String[][], Boolean, Integer or Integer[]. Any other type raises a
 * RuntimeException. Lookups scan the properties linearly and take the first name match. A missing
 * name makes findPropertyByName and setProperty throw FlException and getProperty throw
 * RuntimeException, while hasProperty returns false. Integer arrays are stored as string arrays,
 * so creation and setting convert each element with String.valueOf.
 */
package com.zentaria.applapi.util.coord;

import com.zentaria.model.coord.PropFeatureID;
import com.zentaria.model.operations.IOperation;
import com.zentaria.model.operations.ReferencePropCheck;
import com.zentaria.model.operations.ReferenceProperty;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.DefaultCheck;
import com.zentaria.nativeutil.properties.IntArrayProp;
import com.zentaria.nativeutil.properties.IntProp;
import com.zentaria.nativeutil.properties.PropCheck;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.StringArrayProp;
import com.zentaria.nativeutil.properties.StringMatrixProp;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.nativeutil.properties.VectorProp;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.FlLocale;

public class PropertyUtil {
	
	/**
	 * Overloads pass a null default, which falls back to the identifier's own default, and
	 * DefaultCheck.instance() when no check is given.
	 */
	public static <T extends Property> T createProperty(PropFeatureID id) {
		return createProperty(id, null, DefaultCheck.instance());
	}
	
	public static <T extends Property> T createProperty(PropFeatureID id, PropCheck options) {
		return createProperty(id, null, options);
	}
	
	@SuppressWarnings("unchecked")
	public static <T extends Property> T createProperty(PropFeatureID id, Object defaultValue) {
		return (T)createProperty(id, defaultValue, DefaultCheck.instance());
	}
	
	@SuppressWarnings("unchecked")
	public static <T extends Property> T createProperty(PropFeatureID id,
			Object defaultValue, PropCheck options) {
		Class<?> ptype = id.getClassType();
		// An explicit default wins, and null falls back to the identifier's default.
		Object _default = defaultValue != null ? defaultValue : id.getDefaultValue();
		T res = null;
		// Each branch casts the default to the declared type, so a mismatched default throws
		// ClassCastException. Boolean and Integer properties are built without the check object.
		if(ptype.equals(String.class)){
			res = (T) new StringProp(id.getName(),id.getDescription(),(String)_default, options);
		}else if (ptype.equals(String[].class)){
			res = (T) new StringArrayProp(id.getName(),id.getDescription(),(String[])_default, options);
		}else if (ptype.equals(String[][].class)){
			res = (T) new StringMatrixProp(id.getName(),id.getDescription(),(String[][])_default, options);
		}else if(ptype.equals(Boolean.class)){
			res = (T) new BooleanProp(id.getName(),id.getDescription(),(Boolean)_default);
		}else if(ptype.equals(Integer.class)){
			res = (T) new IntProp(id.getName(),id.getDescription(),(Integer)_default);
		}else if(ptype.equals(Integer[].class)){
			Integer[] _defArr;
			// Accepts either int[] or Integer[]; for example, int[]{1,2} becomes Integer[]{1,2}
			// and then {"1","2"}.
			if (_default instanceof int[]){
				int[] newInt = (int[]) _default;
				_defArr = new Integer[newInt.length];
				for (int i = 0; i < newInt.length; i++){
					_defArr[i] = newInt[i];
				}
			} else {
				_defArr = (Integer[])_default;
			}
			String[] _defaultStr = new String[_defArr.length];
			for(int i=0;i<_defArr.length;i++){
				_defaultStr[i] = String.valueOf(_defArr[i]);
			}
			res = (T) new IntArrayProp(id.getName(),id.getDescription(),_defaultStr, options);
		}else{
			throw new RuntimeException("PropertyUtil does not implement creation of property of type: "+ptype.getName());
		}
		return res;
	}
	
	public static VectorProp createVectorProperty(PropFeatureID id, String[] defaultValue, PropCheck options) {
		// Uses the same default fallback but no type dispatch: the result is always a VectorProp.
		String[] _default = defaultValue != null ? defaultValue : (String[]) id.getDefaultValue();
		return new VectorProp(id.getName(), id.getDescription(), _default, options);
	}
	
	public static Property findProperty(IOperation feature, PropFeatureID id) {
		return findPropertyByName(feature, id.getName());
	}

	/**
	 * When names repeat, the first property in iteration order is returned.
	 */
	public static Property findPropertyByName(IOperation feature, String name) {
		for (Property prop : feature.getPropSet().getAllProperties()) {
			if(prop.getName().equals(name)){
				return prop;
			}
		}
		throw new FlException("Unknown property '" + name + "' for '"
				+ FlLocale.getString(feature.getDescription()) + "'");
	}

	/**
	 * Matches on the identifier's name and converts the value according to the identifier's class
	 * type before storing it.
	 */
	public static Property setProperty(IOperation feature, PropFeatureID id,
			Object value) {
		for (Property prop : feature.getPropSet().getAllProperties()) {
			if(prop.getName().equals(id.getName())){
				setPropertyValue(id.getClassType(), prop, value);
				return prop;
			}
		}
		throw new FlException("Unknown property '" + id.getDescription() + "' for '"
				+ FlLocale.getString(feature.getDescription()) + "'");
	}

	@SuppressWarnings("unchecked")
	public static <T> T getProperty(IOperation feature, PropFeatureID id) {
		Property prop = findPropertyOrNull(feature, id);
		if(prop == null){
			throw new RuntimeException("Property '" + id.getName() + "' does not exist");
		}
		return (T) getPropertyValue(id.getClassType(), prop);
	}
	
	public static ReferenceProperty createReferenceProperty(PropFeatureID id, ReferencePropCheck check){
		return new ReferenceProperty(id.getName(), id.getDescription(), check);
	}

	public static boolean hasProperty(IOperation feature, PropFeatureID id) {
		return findPropertyOrNull(feature, id) != null;
	}
	
	private static Property findPropertyOrNull(IOperation feature, PropFeatureID id) {
		for (Property prop : feature.getPropSet().getAllProperties()) {
			if(prop.getName().equals(id.getName())){
				return prop;
			}
		}
		return null;
	}

    @SuppressWarnings("unchecked")
    private static <T> T getPropertyValue(Class<T> ptype, Property prop) {
        if(ptype.equals(String.class)) {
            return (T)prop.getString();
        }else if(ptype.equals(String[].class)) {
            return (T)prop.getStringArray();
        }else if(ptype.equals(String[][].class)) {
        	return (T)prop.getStringMatrix();
        }else if(ptype.equals(Boolean.class)) {
            return (T)Boolean.valueOf(prop.getBoolean());
        }else if(ptype.equals(Integer.class)) {
            return (T)Integer.valueOf(prop.getInt());
        }else if(ptype.equals(Integer[].class)) {
            return (T)prop.getIntArray();
        }else{
            throw new RuntimeException("PropertyUtil class does not implement getter for object of type; "+ptype.getName());
        }
    }

    /**
     * value must already be an instance of ptype. Boolean and Integer are unboxed, so a null value
     * there throws NullPointerException.
     */
    private static <T> void setPropertyValue(Class<T> ptype, Property prop, Object value) {
        if(ptype.equals(String.class)) {
            prop.set((String)value);
        }else if(ptype.equals(String[].class)) {
            prop.set((String[])value);
        }else if(ptype.equals(String[][].class)) {
        	prop.set((String[][])value);
        }else if(ptype.equals(Boolean.class)) {
            prop.set(((Boolean)value).booleanValue());
        }else if(ptype.equals(Integer.class)) {
            prop.set(((Integer)value).intValue());
        }else if(ptype.equals(Integer[].class)) {
            // Mirrors creation: for example, {3,5} is stored as {"3","5"}.
            Integer[] intValues = (Integer[])value;
            String[] stringValues = new String[intValues.length];
            for(int i=0;i<intValues.length;i++){
                stringValues[i] = String.valueOf(intValues[i]);
            }
            prop.set(stringValues);
        }else{
            throw new RuntimeException("PropertyUtil class does not implement setter for object of type: "+ptype.getName());
        }
    }
}
