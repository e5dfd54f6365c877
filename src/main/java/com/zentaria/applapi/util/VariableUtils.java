/*
 * Static helpers that build, reshape and name SymbolicTensor expressions and register model-wide
 * variables. The tensor helpers create coordinate, zero, identity and Levi-Civita tensors, blank
 * or fill in-plane and out-of-plane components, split, stack and merge tensors, wrap components in
 * function calls such as side() and mean(), and apply rotations or linear maps. Other helpers
 * create elpric and elinv element features in the model's element list and return tensors that
 * name their outputs. addDefinitionVariables walks a Model's constants, geometry sequences,
 * parameters, element sets, ODEs, fields, material functions, probes, couplings and pairs, and
 * feeds each into a VariableManager. For each geometry sequence it calls addGeometryVariables and
 * addFrameTransformVariables.
 */
package com.zentaria.applapi.util;

import com.zentaria.applapi.Appl2Model;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.NamedFieldBuilder;
import com.zentaria.applapi.ScopedNameBuilder;
import com.zentaria.applapi.variables.Expression2;
import com.zentaria.applapi.variables.GeomMeshVariables;
import com.zentaria.applapi.variables.OdeVariable;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.applapi.variables.SymmetricTensor;
import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.applapi.variables.VariableManager;
import com.zentaria.model.applapi.IVariableData;
import com.zentaria.model.applapi.SimpleSelection;
import com.zentaria.model.applapi.VariableDataBase;
import com.zentaria.model.applapi.VariableInfo;
import com.zentaria.model.internal.Coordsys;
import com.zentaria.model.internal.Cpl;
import com.zentaria.model.internal.ElemFeature;
import com.zentaria.model.internal.ElemList;
import com.zentaria.model.internal.Element;
import com.zentaria.model.internal.Expr;
import com.zentaria.model.internal.Field;
import com.zentaria.model.internal.Frame;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.FunctionFeature;
import com.zentaria.model.internal.GeomSequence;
import com.zentaria.model.internal.Material;
import com.zentaria.model.internal.MaterialModel;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.Ode;
import com.zentaria.model.internal.Pair;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.physics.PhysicalConstantID;
import com.zentaria.model.internal.physics.PhysicalQuantity;
import com.zentaria.model.internal.physics.PhysicalQuantityID;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.param.MatrixSpec;
import com.zentaria.model.param.ParamSpec;
import com.zentaria.model.param.ScalarSpec;
import com.zentaria.model.param.VectorSpec;
import com.zentaria.util.classes.ExprTerms;
import com.zentaria.util.classes.IndexIterator;
import com.zentaria.util.exceptions.PhysicsAPIException;
import com.zentaria.util.methods.ArrayUtils;
import com.zentaria.util.methods.FlLocale;
import com.zentaria.util.methods.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

public class VariableUtils
{
	/**
	 * Builds a vector whose components are the frame's coordinate names, labelled with the frame's
	 * system label. When coordWithDim is false, the names are first passed through the frame
	 * type's setZeroOutOfPlane.
	 */
	public static SymbolicTensor newCoordVariable(AbstractDim ai, boolean coordWithDim)
	{
		NamedFieldBuilder coordName = ai.getSystemLabel(null);
		// The names are copied first, so setZeroOutOfPlane receives a fresh array rather than the
		// one getCoordNames returned.
		String[] coordVec = new String[ai.getCoordNames().length];
		System.arraycopy(ai.getCoordNames(),0,coordVec,0,coordVec.length);
		if (!coordWithDim)
			coordVec = ai.getType().setZeroOutOfPlane(coordVec);
		return new SymbolicTensor(ai,coordName,coordVec);
	}

	/**
	 * Unnamed 3-vector in which every component is the text "0"; other helpers use it as a blank
	 * row or column when they overwrite components.
	 */
	public static SymbolicTensor newZeroVariable(AbstractDim ai)
	{
		return new SymbolicTensor(ai,null,new String[]{"0","0","0"});
	}

	/**
	 * Works in place and returns the same object. For a vector, each out-of-plane component
	 * becomes "0". For a square matrix whose first frame has at most three space dimensions, each
	 * out-of-plane column and then row is replaced by zeros, so the out-of-plane diagonal entry
	 * also ends as zero. Any other shape throws PhysicsAPIException.
	 */
	public static SymbolicTensor zeroOutOfPlane(SymbolicTensor v)
	{
		if (v.isVector()){
			for(int i:v.getFrame(0).getType().getOutOfPlaneInd())
				v.getComponent(i).clear().appendText("0");
			return v;
		}else if (v.isSquare() && v.getFrame(0).getNSDims()<=3){
			for(int i:v.getFrame(0).getType().getOutOfPlaneInd())
			{
				v.addColumn(i, newZeroVariable(v.getFrame(0)));
				// The zero vector is transposed so it fits addRow, mirroring the column written on
				// the line above.
				v.addRow(i, newZeroVariable(v.getFrame(0)).transpose());
			}
			return v;
		}else
			throw new PhysicsAPIException("Zero_out_of_plane_failed_variable_is_not_a_3-dimensional_vector_or_matrix");
	}
	/**
	 * If possible, expand a matrix variable that lives in 1D or 2D, to a 3D matrix
	 *
	 * @param v a matrix (of size NSdimXNSDim)
	 * @return the expanded variable
	 */
	public static SymbolicTensor expandOutOfPlane(SymbolicTensor v){
		// Only uniform tensors in frames with fewer than three space dimensions are changed, in
		// place; all others come back untouched. Each out-of-plane row and column is copied from a
		// 3x3 identity in the same frame, so the diagonal entry at such an index becomes "1" and
		// the rest of that row and column "0". The argument itself is returned.
		if (v.isUniform()){
			AbstractDim currRF=v.getFrame(0);
			if (currRF.getType().getNSDim()<3){
				SymbolicTensor uniformFrame=identityMatrix(3,currRF);
				int[] replacingInds=currRF.getType().getOutOfPlaneInd();
				for(int i:replacingInds)
				{
					v.addRow(i, uniformFrame.row(i));
					v.addColumn(i, uniformFrame.column(i));
				}
			}
		}//end if uniform
		return v;
	}

	/**
	 * Make a new tensor, with the out-of-plane components of "component"
	 * @param frame variable frame
	 * @param component value (vector or scalar)
	 * @return the new tensor
	 */
	public static SymbolicTensor outOfPlaneVariable(AbstractDim frame,SymbolicTensor component){
		// Starts from a zero 3-vector and writes component k of the input into the k-th
		// out-of-plane index of the frame, in index order. The input must be a scalar or vector
		// with exactly as many components as the frame has out-of-plane indices, or a
		// RuntimeException is thrown. For example, one out-of-plane index takes a scalar and two
		// take a 2-vector.
		SymbolicTensor replacement=newZeroVariable(frame);
		int[] replacingInds=frame.getType().getOutOfPlaneInd();
		if (replacingInds.length!=component.getComponents().length || component.rank()>1)
			throw new RuntimeException("Variable cannot be used as an out-of-plane component(s)");
		int componentIndex=0;
		for(int i:replacingInds)
		{
			replacement.getComponent(i).clear().appendExpression(component.getComponent(componentIndex));
			componentIndex++;
		}
		return replacement;
	}
	

	/**
	 * Same scheme as zeroOutOfPlane, but over the in-plane indices. The tensor is changed in
	 * place: vectors get "0" in those slots, square matrices of up to three dimensions get zero
	 * rows and columns, and other shapes throw.
	 */
	public static SymbolicTensor zeroInPlane(SymbolicTensor v)
	{
		if (v.isVector()){
			for(int i:v.getFrame(0).getType().getInPlaneInd())
				v.getComponent(i).clear().appendText("0");
			return v;
		}else if (v.isSquare() && v.getFrame(0).getNSDims()<=3){
			for(int i:v.getFrame(0).getType().getInPlaneInd())
			{
				v.addColumn(i, newZeroVariable(v.getFrame(0)));
				v.addRow(i, newZeroVariable(v.getFrame(0)).transpose());
			}
			return v;
		}else
			throw new PhysicsAPIException("Zero_in_plane_failed_variable_is_not_a_3-dimensional_vector_or_matrix");
	}
	

	/**
	 * Works on a clone, so the input keeps its values; components 1 and 2 of the copy are set to
	 * "0". Needs a vector with at least three components; a non-vector throws.
	 */
	public static SymbolicTensor keepXComponent(SymbolicTensor v)
	{
		if (v.isVector()){
			SymbolicTensor result=v.clone();
			result.getComponent(1).clear().appendText("0");
			result.getComponent(2).clear().appendText("0");
			return result;
		}else
			throw new RuntimeException("Variable is not a vector");
	}

	/**
	 * Builds an sDim by sDim tensor in the given frames with "1" on the diagonal and "0"
	 * elsewhere; for sDim 2 that is [[1,0],[0,1]].
	 */
	public static SymbolicTensor identityMatrix(int sDim, AbstractDim... frame)
	{
		SymbolicTensor result=new SymbolicTensor(frame, null, null, new int[]{sDim,sDim});
		for(int x=0;x<sDim;x++)
			for(int y=0;y<sDim;y++)
				result.getComponent(x, y).appendText(x==y?"1":"0");
		return result;
	}

	/**
	 * Wraps each component in a call named name, with one argument per input tensor. The result
	 * shape comes from the first non-scalar input. Any later non-scalar input must have those same
	 * dims or PhysicsAPIException is thrown, and scalar inputs are repeated at every position. For
	 * applyFunction("side", "4", T) with scalar T, the single component reads side(4,T).
	 */
	public static SymbolicTensor applyFunction(String name, SymbolicTensor... scalars)
	{
		if (scalars.length==0)
			throw new PhysicsAPIException("A_function_needs_at_least_one_argument");
		int[] vDim=SymbolicTensor.SCALAR_DIMS;
		AbstractDim[] vFrame=new AbstractDim[0];
		for (SymbolicTensor sT:scalars) {
			// While vDim still equals the scalar dims, no non-scalar argument has been seen, so
			// this input fixes the shape and frames; once set, they are not replaced.
			if (Arrays.equals(vDim, SymbolicTensor.SCALAR_DIMS)){
				vDim=sT.getDims();
				vFrame=sT.getFrames();
			}else if (!Arrays.equals(sT.getDims(),SymbolicTensor.SCALAR_DIMS) && !Arrays.equals(sT.getDims(), vDim))
				throw new PhysicsAPIException("General_functions_can_only_handle_vectors_of_same_size_or_scalars");
		}
		SymbolicTensor result=scalars[0].copyWith(vFrame, vDim);
		// The loop reads vDim[0] and vDim[1], so the shape is treated as rows by columns.
		for(int i=0;i<vDim[0];i++)
			for(int j=0;j<vDim[1];j++)
			{
				// needComma is false only before the first argument, so commas go between
				// arguments and never lead.
				boolean needComma=false;
				Expression2 e=result.getComponent(i, j).appendText(name+"(");
				for (SymbolicTensor scalar : scalars)
				{
					if (needComma)
						e.appendText(",");
					needComma=true;
					// A scalar argument contributes its single component at every position; a
					// non-scalar one contributes its component at the same (i,j).
					if (scalar.isScalar())
						e.appendExpression(scalar.getComponent(0, 0));
					else
						e.appendExpression(scalar.getComponent(i, j));
				}
				e.appendText(")");
			}
		return result;
	}

	/**
	 * Returns one display name per component of value, after cutting the first "[tensor]" marker
	 * (8 characters) from the template. If value is a scalar or the remaining template is empty,
	 * every entry is the same text. Otherwise "@", the TensorComponent description and "#" are
	 * appended, and each component gets its own label. For example, "Stress[tensor]" becomes
	 * "Stress" followed by that suffix.
	 */
	public static String[]  tensorComponentNames(SymbolicTensor value, String nameTemplate)
	{
		StringBuilder templString=new StringBuilder(nameTemplate==null ? "" : nameTemplate);
		int tensorStringIndex = templString.indexOf("[tensor]");
		if (tensorStringIndex>=0)
			templString = templString.delete(tensorStringIndex, tensorStringIndex + 8);
	
		if (value.rank()<=0 || templString.length()<=0) {
			// Copying with scalar dims leaves one component; its assembled text is repeated so the
			// array still has one entry per component of value.
			SymbolicTensor cloneV=value.copyWith(value.getFrames(),SymbolicTensor.SCALAR_DIMS);
	
			cloneV.appendToAll(templString.toString(), null);
	
			String[] result=new String[value.getComponents().length];
			Arrays.fill(result, cloneV.getComponent(0).assembleText());
			return result;
		}else{
			// The suffix goes on the template, then appendToAll adds it to every component of a
			// same-shaped copy, and assembleText turns each one into its label.
			templString.append("@").append(VariableDB.ApiRes.TensorComponent.descr()).append("#");
			SymbolicTensor cloneV=value.copyWith(value.getFrames(), value.getDims());
			cloneV.appendToAll(templString.toString(), null);
			List<String> result=new ArrayList<String>();
			for (Expression2 labelVar:cloneV.getComponents())
				result.add(labelVar.assembleText());
			return result.toArray(new String[result.size()]);
		}
	}
	
	/**
	 * Like tensorComponentNames, but marks the component with "_x#". The marker goes right before
	 * the first "#" in the template, or at the end if there is none, so "Force" becomes "Force_x#"
	 * and "a#b" becomes "a_x##b". A scalar value, an empty template, or a template that starts
	 * with "#" takes the else branch, where every entry gets the same text.
	 */
	public static String[]  indexedComponentNames(SymbolicTensor value, String nameTemplate)
	{
		StringBuilder templString=new StringBuilder(nameTemplate==null ? "" : nameTemplate);
		int xStringIndex = templString.indexOf("#");
		// xStringIndex is -1 when there is no "#" and 0 when the template starts with one; only
		// the second case is excluded here.
		if (value.rank()>0 && templString.length()>0 && xStringIndex!=0){
			String componentIndicator="_x#";
			if (xStringIndex>0)
				templString.insert(xStringIndex, componentIndicator);
			else
				templString.append(componentIndicator);
			SymbolicTensor cloneV=value.copyWith(value.getFrames(), value.getDims());
			cloneV.appendToAll(templString.toString(), null);
			List<String> result=new ArrayList<String>();
			for (Expression2 labelVar:cloneV.getComponents())
				result.add(labelVar.assembleText());
			return result.toArray(new String[result.size()]);
		}else{
			SymbolicTensor cloneV=value.copyWith(value.getFrames(),SymbolicTensor.SCALAR_DIMS);
			cloneV.appendToAll(templString.toString(), null);
			String[] result=new String[value.getComponents().length];
			Arrays.fill(result, cloneV.getComponent(0).assembleText());
			return result;
		}
	}
	

	/**
	 * Appends one PhysicalQuantity to constants and picks the parameter spec from the variable's
	 * size. VECTOR_DIMS gives a VectorSpec of length size[0], MATRIX_DIMS a MatrixSpec of size[0]
	 * by size[1], and any other size, scalar included, a ScalarSpec. Name, description, symbol and
	 * doScale are passed through unchanged.
	 */
	public static void addPhysicalQuantity(List<PhysicalQuantity> constants, PhysicalQuantityID constantName, VariableDataBase variable, boolean doScale)
	{
	
		int[] size=variable.size();
		if (Arrays.equals(SymbolicTensor.VECTOR_DIMS, size)){
			constants.add(new PhysicalQuantity(constantName, variable.name(), new VectorSpec(size[0],variable.descr(),variable.symbol()),doScale));
		}else if (Arrays.equals(SymbolicTensor.MATRIX_DIMS, size)){
			constants.add(new PhysicalQuantity(constantName, variable.name(), new MatrixSpec(size[0],size[1],variable.descr(),variable.symbol()),doScale));
		}else
			constants.add(new PhysicalQuantity(constantName, variable.name(), new ScalarSpec(variable.descr(),variable.symbol()),doScale));
	}

	/**
	 * A SymmetricTensor counts as symmetric without its components being checked. Other square
	 * tensors have each entry above the diagonal compared with its mirror using isSameAs;
	 * non-square tensors give false.
	 */
	public static boolean isSymmetric(SymbolicTensor sVal)
	{
		if (sVal instanceof SymmetricTensor)
			return true;
		if (sVal.isSquare())
		{
			boolean result=true;
			int[] size=sVal.getDims();
			for (int i=0;i<size[0];i++)
				for(int j=i+1;j<size[1];j++)
					result&=sVal.getComponent(i, j).isSameAs(sVal.getComponent(j, i));
			return result;
		}
		return false;
	}

	/**
	 * True when no entry is above 1 except entries equal to 3. So {3,1} and {1} pass, {2} and
	 * {3,4} fail, and an empty array passes.
	 */
	public static boolean isSizeOneOrThree(int[] size)
	{
		for(int i:size)
			if (i>1 && i!=3)
				return false;
		return true;
	}

	/**
	 * Needs at least one entry equal to 3 and all entries allowed by isSizeOneOrThree. {3,3} and
	 * {3,1} count as spatial; {1,1} and an empty array do not.
	 */
	public static boolean hasSpatialDims(int[] size)
	{
		boolean spatial=false;
		for(int i:size)
			spatial|=(i==3);
		return spatial && isSizeOneOrThree(size);
	}

	/**
	 * Splits a tensor along its first index into originalSize[0] tensors, each with the remaining
	 * dims and frames. A 3x3 matrix becomes three tensors of size 3, the k-th holding the entries
	 * whose first index is k. Each piece is created on first use while all index tuples are
	 * visited.
	 */
	public static SymbolicTensor[] splitByFirstIndex(SymbolicTensor originalSVal)
	{
		int[] originalSize=originalSVal.getDims();
		int[] size=ArrayUtils.subArray(originalSize,1,originalSize.length);
		AbstractDim[] frames=originalSVal.getFrames();
		// An empty frame array is kept as it is; otherwise the first frame belongs to the index
		// being split off and is dropped.
		if (frames.length>0)
			frames=(AbstractDim[]) ArrayUtils.copyOfRange(frames,1,frames.length);
		IndexIterator indI=new IndexIterator(originalSize,false);
		SymbolicTensor[] result=new SymbolicTensor[originalSize[0]];
		for (int[] ind:indI){
			if (result[ind[0]]==null)
				result[ind[0]]=new SymbolicTensor(frames,null,null,size);
			result[ind[0]].getComponent(ArrayUtils.subArray(ind,1,ind.length)).appendExpression(originalSVal.getComponent(ind));
		}
		return result;
	}

	/**
	 * Turns n scalar tensors into one vector of length n in an n-dimensional coordinate system,
	 * with component i taken from the text of scalar i. Any non-scalar input throws
	 * RuntimeException.
	 */
	public static SymbolicTensor stackScalars(SymbolicTensor[] scalars)
	{
		String[] newComponents=new String[scalars.length];
		for (int i=0;i<scalars.length;i++)
			if (!scalars[i].isScalar())
				throw new RuntimeException("Variables must be scalar");
			else
				newComponents[i]=scalars[i].getComponent(0).toString();
		return new SymbolicTensor(new NDimCoordsys(scalars.length),null,newComponents);
	}
	
	/**
	 * Breaks a matrix into a grid of scalar tensors, each built from one component's text. Dims
	 * that fail size[0]>0 and size[1]>1 throw, so single-column shapes are refused.
	 */
	public static SymbolicTensor[][] toElementArray(SymbolicTensor matrix){
		int[] size=matrix.getDims();
		if (size[0]<=0 || size[1]<=1)
			throw new RuntimeException("Not implemented for non-matrix.");
		SymbolicTensor[][] result=new SymbolicTensor[size[0]][size[1]];
		for (int i=0;i<size[0];i++)
			for (int j=0;j<size[1];j++)
				result[i][j]=new SymbolicTensor(matrix.getComponent(i,j).toString());
		return result;
	}
	
	/**
	 * Reverses toElementArray: builds an elems.length by elems[0].length matrix in frame nsdim
	 * from each element's (0,0) component. The column count is read from elems[0], so at least one
	 * row is needed, and no row may be longer than the first.
	 */
	public static SymbolicTensor matrixFromElements(AbstractDim nsdim,SymbolicTensor[][] elems){
		SymbolicTensor result=new SymbolicTensor(nsdim,null,null,new int[]{elems.length,elems[0].length});
		for (int i=0;i<elems.length;i++)
			for (int j=0;j<elems[i].length;j++)
			result.getComponent(i,j).appendExpression(elems[i][j].getComponent(0,0));
		return result;
	}
	
	/**
	 * Same as matrixFromElements for one column: element i's (0,0) component becomes row i of an n
	 * by 1 tensor.
	 */
	public static SymbolicTensor columnFromElements(AbstractDim nsdim,SymbolicTensor[] elems){
		SymbolicTensor result=new SymbolicTensor(nsdim,null,null,new int[]{elems.length,1});
		for (int i=0;i<elems.length;i++)
			result.getComponent(i).appendExpression(elems[i].getComponent(0,0));
		return result;
	}

	/**
	 * Stacks tensors of equal shape and frames into one tensor with a new leading index of length
	 * component.length in frame newDim. Three 3-vectors give a 3x3 tensor whose row k is component
	 * k. A mismatch in shape or frames throws PhysicsAPIException.
	 */
	public static SymbolicTensor mergeVariables(AbstractDim newDim, SymbolicTensor... component)
	{
		int[] dims=null;
		AbstractDim[] frame=null;
		for (SymbolicTensor sT:component)
		{
			if ((dims!=null && !Arrays.equals(dims, sT.getDims())) || (frame!=null && !Arrays.equals(frame, sT.getFrames())))
				throw new PhysicsAPIException("Merging_variables_requires_that_the_variables_have_matching_sizes_and_coordinate_systems");
			// The first tensor fixes dims and frames, and every later one is compared against them
			// in the check above.
			if (dims==null){
				dims=sT.getDims();
				frame=sT.getFrames();
			}
		}
	
		int[] sizes=ArrayUtils.concat(new int[][]{{component.length}, dims});
		AbstractDim[] frames=(AbstractDim[]) ArrayUtils.concatArrays(new AbstractDim[][]{{newDim}, frame});
		SymbolicTensor result=new SymbolicTensor(frames, null, null, sizes);
		IndexIterator indI=new IndexIterator(sizes);
		for (int[] indices:indI){
			// The leading index picks the source tensor; the remaining indices pick the component
			// within it.
			int[] subIndices=ArrayUtils.subArray(indices,1,indices.length);
			result.getComponent(indices).appendExpression(component[indices[0]].getComponent(subIndices));
		}
		return result;
	}
	
	/**
	 * When the difference of the two ExprTerms vectors has a norm above tol, the expression is
	 * combined in the shape of Rodrigues' rotation formula. The unit vector of the difference
	 * serves as the axis, angle1·angle2 fills the cosine slot and the norm fills the sine slot,
	 * all inserted as numeric strings. If the norm is at or below tol and the dot product is
	 * negative, the expression is just negated; otherwise it is returned unchanged.
	 */
	public static SymbolicTensor reduceAngleExpression(SymbolicTensor sExp, ExprTerms angle1,ExprTerms angle2,double tol){
		SymbolicTensor expr=sExp;
		ExprTerms dif=angle1.minus(angle2);
		ExprTerms period=dif.norm();
		
		// Only element 0 of the norm is read, so the norm is treated as a single number.
		if (period.get(new int[]{0})>tol){
			SymbolicTensor axis=new SymbolicTensor(sExp.getFrame(0), null, StringUtil.toStringArray(dif.divide(period).row(0)));
			SymbolicTensor periodTerm=new SymbolicTensor(String.valueOf(period.get(new int[]{0})));
			SymbolicTensor newAngle=new SymbolicTensor(String.valueOf(angle1.dot(angle2).get(new int[]{0})));
			expr=expr.multiply(newAngle).add(axis.cross(expr).multiply(periodTerm)).add(axis.multiply(axis.dot(expr)).multiply(newAngle.negate().addTerm("1")));
		}else if (angle1.dot(angle2).get(new int[]{0})<0){
			expr=expr.negate();
		}
		return expr;
	}
	
	/**
	 * Rotates sExp about axis by angle using v cos + (axis × v) sin + axis (axis·v)(1 − cos). sin
	 * and cos are evaluated numerically from element 0 of angle. The result is a rotation only
	 * when axis has unit length.
	 */
	public static SymbolicTensor rotateByAngle(SymbolicTensor sExp, ExprTerms angle,SymbolicTensor axis){
		SymbolicTensor s=new SymbolicTensor(String.valueOf(angle.apply("sin").get(new int[]{0})));
		SymbolicTensor c=new SymbolicTensor(String.valueOf(angle.apply("cos").get(new int[]{0})));
		return sExp.multiply(c).add(axis.cross(sExp).multiply(s)).add(axis.multiply(axis.dot(sExp)).multiply(c.negate().addTerm("1")));
	}
	
	/**
	 * Applies reduceAngleExpression to each of the first three columns of a clone, then to each of
	 * the first three rows of the updated matrix, so the same transform acts from both sides. The
	 * input needs at least 3 rows and 3 columns.
	 */
	public static SymbolicTensor reduceAngleVector(SymbolicTensor sExp,ExprTerms angle1,ExprTerms angle2,double tol){
		SymbolicTensor result=sExp.clone();
		for (int i=0;i<3;i++)
			result=result.addColumn(i,reduceAngleExpression(result.column(i),angle1, angle2,tol));
		for (int i=0;i<3;i++)
			result=result.addRow(i, reduceAngleExpression(result.row(i).transpose(),angle1, angle2,tol).transpose());
		return result;
	}

	

	
	

	/**
	 * Returns a name builder scoped with the coordinate system's scope, or null when no system is
	 * given.
	 */
	public static NamedFieldBuilder scopeForCoordSys(StudyFeature feat,Coordsys sys){
		return sys==null ? null : new ScopedNameBuilder(sys.scopeDot());
	}
	
	/**
	 * True only if three things hold: the coordinateSystem property is active on the feature, its
	 * spec lists valid values, and the value currently set is one of the model's coordinate system
	 * tags.
	 */
	public static boolean isCoordSystemValid(Appl2Model builder, PhysicsFeature currentPF)
	{
		boolean isCoordSystemValid = false;
		if (currentPF.isActive(VariableDB.ApiRes.coordinateSystem.name())
			&& currentPF.getSpec(VariableDB.ApiRes.coordinateSystem.name()).getValidValues(currentPF) != null)
		{
			// valid only if the selected system exists in the model
			SymbolicTensor value = builder.createParamVariable(VariableDB.ApiRes.coordinateSystem.name(), currentPF);
			String currcoordsys = value.getComponent(0).toString();
			if (StringUtil.contains(builder.getModel().coordSystem().tags(), currcoordsys))
			{
				isCoordSystemValid = true;
			}
		}
		return isCoordSystemValid;
	}

	/**
	 * True only if the coordinateSystem property is active and its current value text equals the
	 * GlobalSystem name; an inactive property gives false.
	 */
	public static boolean isGlobalCoordSystem(Appl2Model builder, PhysicsFeature currentPF)
	{
		boolean isGlobalCoordSystem = false;
		if (currentPF.isActive(VariableDB.ApiRes.coordinateSystem.name()))
		{
			SymbolicTensor value = builder.createParamVariable(VariableDB.ApiRes.coordinateSystem.name(), currentPF);
			String currcoordsys = value.getComponent(0).toString();
			if (currcoordsys.equals(VariableDB.ApiRes.GlobalSystem.name()))
			{
				isGlobalCoordSystem = true;
			}
		}
		return isGlobalCoordSystem;
	}

	/**
	 * Maps v with the geometry transform of the current value spec; applyLinearMap decides which
	 * shapes are accepted.
	 */
	public static SymbolicTensor toGeometryFrame(Appl2Model smodel, PhysicsFeature cpf, SymbolicTensor v){
		return applyLinearMap(v,smodel.getCurrentValueSpec().geometryTransform());
	}

	/**
	 * Maps v with the material transform of the current value spec; applyLinearMap decides which
	 * shapes are accepted.
	 */
	public static SymbolicTensor toMaterialFrame(Appl2Model smodel, PhysicsFeature cpf, SymbolicTensor v){
		return applyLinearMap(v,smodel.getCurrentValueSpec().materialTransform());
	}

	/**
	 * A vector v gives matrix·v, and a square tensor A gives matrix·A·matrixᵀ, the change of basis
	 * for a second-order tensor. Any other shape returns null.
	 */
	public static SymbolicTensor applyLinearMap(SymbolicTensor v,SymbolicTensor matrix){
		SymbolicTensor result=null;
		if (v.isVector())
			result=matrix.dot(v);
		else if (v.isSquare())
			result=matrix.dot(v).dot(matrix.transpose());
		return result;
	}

	/**
	 * Rewrites each scalar expression so it is read on entity tag2 of dimension nDim2 as seen from
	 * entity tag1 of dimension nDim1, nesting side() calls over the entities the two share. A null
	 * array returns null, no scalars return an empty array, and the same dimension and tag return
	 * the input array itself. Invalid combinations either throw (isStrict) or return the inputs
	 * scaled by "0".
	 */
	public static SymbolicTensor[] adjacentVariables(GeomSequence geomSeq, int nDim1, int tag1, int nDim2, int tag2, boolean isStrict, SymbolicTensor... scalars)
	{
		if (scalars==null)
			return null;
		boolean invalidInputs=false;
		if (scalars.length==0)
			return new SymbolicTensor[0];
		SymbolicTensor[] result=new SymbolicTensor[scalars.length];
		// These zero-scaled copies are the fallback result for every non-strict failure path
		// below.
		for(int i=0;i<result.length;i++)
			result[i]=scalars[i].scaleBy("0");
		// The checks run in order. First, negative dims or tags. Then nDim1 above nDim2, no
		// geometry, nDim2 above the sequence's space dimension, or a tag larger than its
		// dimension's entity count. Then the same dimension with different tags. Last, tag2
		// missing from the nDim2 entities adjacent to tag1.
		if (nDim1<0 || tag1<0 || nDim2<0 || tag2<0)
			invalidInputs=true;
		else if (! (nDim1<=nDim2) || geomSeq==null || (nDim2>geomSeq.getSdim()) || (tag1>geomSeq.getNEntities()[nDim1]) || (tag2>geomSeq.getNEntities()[nDim2]) )
			invalidInputs=true;
		else if (nDim1==nDim2 && tag1!=tag2)
			invalidInputs=true;
		else if (nDim1==nDim2)
			return scalars;
		else if (!(ArrayUtils.contains(geomSeq.getAdj(nDim1, nDim2, tag1), tag2)))
			invalidInputs=true;
	
		if (invalidInputs)
		{
			if (isStrict)
				throw new RuntimeException("Internal variable error.");
			return result;
		}
		else // valid input
		{
			int dimDiff = nDim2-nDim1;
			// When the dimensions are one apart, the only wrapper is side(tag2, expr).
			if (dimDiff==1)
			{
				for (int i=0;i<scalars.length;i++)
					result[i]=applyFunction("side", new SymbolicTensor(String.valueOf(tag2)), scalars[i]);
				return result;
			}
			else
			{
				// These are the entities one dimension above nDim1 that touch tag1 and tag2
				// respectively; their intersection links the two.
				int[] edgesFromTag1 = geomSeq.getAdj(nDim1, nDim1+1, tag1);
				int[] edgesFromTag2 = geomSeq.getAdj(nDim2, nDim1+1, tag2);
				int[] commonEdges = ArrayUtils.intersect(edgesFromTag1, edgesFromTag2);
	
				// Two dimensions apart: with tag2 7 and first common edge 3, the result is
				// side(3,side(7,expr)). If tag1 has no edges, the inputs come back unchanged. With
				// no common edge, the zero copies are returned, or the strict check at the end
				// throws.
				if (dimDiff==2)  // Vertex to Face
				{
					if (edgesFromTag1.length==0) // invalid input
					{
						for (int i=0;i<result.length;i++)
							result[i]=scalars[i];
						return result;
					}
					else if (commonEdges.length!=0) // valid output
					{
						for (int i=0;i<scalars.length;i++)
						{
							result[i]=applyFunction("side", new SymbolicTensor(String.valueOf(tag2)), scalars[i]);
							result[i]=applyFunction("side", new SymbolicTensor(String.valueOf(commonEdges[0])), result[i]);
						}
						return result;
					}
					else // invalid output
					{
						invalidInputs=true;
						if (!isStrict)
							return result;
					}
				}
				else			// Volume to Vertex
				{
					// Three dimensions apart, the entities two dimensions above nDim1 shared by
					// both tags are used as well.
					int[] facesFromTag1 = geomSeq.getAdj(nDim1, nDim1+2, tag1);
					int[] facesFromTag2 = geomSeq.getAdj(nDim2, nDim1+2, tag2);
					int[] commonFaces = ArrayUtils.intersect(facesFromTag1, facesFromTag2);
	
					if (edgesFromTag1.length==0 && facesFromTag1.length==0) // invalid input
					{
						for (int i=0;i<result.length;i++)
							result[i]=scalars[i];
						return result;
					}
					else if (commonEdges.length>0 && facesFromTag1.length==0) // valid output
					{
						for (int i=0;i<scalars.length;i++)
							result[i]=applyFunction("side", new SymbolicTensor(String.valueOf(commonEdges[0])), scalars[i]);
					}
					else if (edgesFromTag1.length==0 && facesFromTag1.length==1 && commonFaces.length==1) // valid output
					{
						for (int i=0;i<scalars.length;i++)
						{
							result[i]=applyFunction("side", new SymbolicTensor(String.valueOf(tag2)), scalars[i]);
							result[i]=applyFunction("mean", result[i]);
						}
					}
					else if (commonEdges.length>0 && commonFaces.length>0) // valid output
					{
						for(int i=0;i<scalars.length;i++)
						{
							int[] edgesFromCommonFace=geomSeq.getAdj(nDim1+1, nDim1+2, commonEdges[0]);
							int[] commonEdgesOfCommonFace=ArrayUtils.intersect(edgesFromCommonFace, commonFaces);
							if (commonEdgesOfCommonFace.length==0)
							{
								result[i]=applyFunction("side", new SymbolicTensor(String.valueOf(commonEdges[0])), scalars[i]);
							}
							else
							{
								// Nest side() over the target tag, the shared face edge and the common edge
								result[i]=applyFunction("side", new SymbolicTensor(String.valueOf(tag2)), scalars[i]);
								result[i]=applyFunction("side", new SymbolicTensor(String.valueOf(commonEdgesOfCommonFace[0])), result[i]);
								result[i]=applyFunction("side", new SymbolicTensor(String.valueOf(commonEdges[0])), result[i]);
							}
						}
					}
					else
						throw new RuntimeException("Internal variable error.");
				}
			}
		}
		// Reached with invalidInputs set only from the two-dimension case with no common edge;
		// isStrict chooses between throwing and returning the zero copies.
		if (invalidInputs)
		{
			if (isStrict)
				throw new RuntimeException("Internal variable error.");
			return result;
		}
		return result;
	}

	/**
	 * Mean of the diagonal of a rank-2 tensor, chosen by the mode's dimension type. 1D types
	 * return the (0,0) entry alone, and 3D returns trace/3. For 2D types with showFull set, the
	 * result is trace/3. Otherwise a copy has row 2 zeroed (row 1 if axisymmetric) and the result
	 * is trace/2: (a00+a11)/2 when planar, (a00+a22)/2 when axisymmetric. Unlisted types give
	 * null, and other ranks throw.
	 */
	public static SymbolicTensor meanScalarValue(BaseApplMode bam, ParamSpec spec, SymbolicTensor v)
	{
		if (v.rank()==2)
		{
			switch (bam.getSDimType())
			{
				case ONED:
				case AXI1D:
					return new SymbolicTensor(v.getComponent(0, 0).toString());

				case TWOD:
				case AXI2D:

					boolean showFull=spec.getShowFull();
					if (!showFull){
						// Copying first keeps the caller's tensor unchanged by addRow.
						v=new SymbolicTensor(v);
						SymbolicTensor ortho= new SymbolicTensor(new NDimCoordsys(3),null,new String[]{"0","0","0"}).transpose();
						v.addRow(bam.isAxisymmetric() ? 1 : 2, ortho);
					}
					String nDim=showFull ? "3":"2";
					return v.trace().divideTerm(nDim);

				case THREED:

					return v.trace().divideTerm("3");

				default:
					return null;
			}
		}
		else
			throw new RuntimeException("meanScalarValue() is only applicable for matrices.");
	}

	/**
	 * Creates the principal-value element for symmetricMatrix through createPrincipalElement. It
	 * then builds a vector named prefix under the feature's tag scope and splits it by its first
	 * index. result[0] is entry 0, 1 or 2 for 1, 2 or more space dimensions of the current value
	 * spec; result[1] is always entry 0.
	 */
	public static SymbolicTensor[] defineMatrixComponents(Appl2Model smodel, BaseApplMode bam, PhysicsFeature cpf, String tags,String prefix, SymbolicTensor symmetricMatrix, Selection sel)
	{
		AbstractDim cAI = smodel.getCurrentValueSpec();
		String pfIdentifier = cpf.tag()+".";

		createPrincipalElement(smodel.getModel(), cpf, bam, pfIdentifier+prefix,tags,symmetricMatrix,sel);

		SymbolicTensor[] E1E2E3 = splitByFirstIndex(new SymbolicTensor(new NDimCoordsys(3),new ScopedNameBuilder(smodel).setInfix(pfIdentifier), prefix, SymbolicTensor.VECTOR_DIMS));

		SymbolicTensor[] result = new SymbolicTensor[2];
		if (cAI.getNSDims()==1)
			result[0]=E1E2E3[0];
		else if (cAI.getNSDims()==2)
			result[0]=E1E2E3[1];
		else
			result[0]=E1E2E3[2];
		result[1]=E1E2E3[0];
		return result;
	}

	public static void createPrincipalElement(Model model,
		PhysicsFeature cpf, BaseApplMode bam, String elemPrefix, String tags,
		SymbolicTensor symmetricMatrix, Selection sel)
	{
		// The six upper-triangle entries, in the order (0,0),(0,1),(1,1),(0,2),(1,2),(2,2), so the
		// matrix must be at least 3x3.
		String[] volumeInputs=new String[]{symmetricMatrix.getComponent(0,0).toString(),
			symmetricMatrix.getComponent(0,1).toString(),
			symmetricMatrix.getComponent(1,1).toString(),
			symmetricMatrix.getComponent(0,2).toString(),
			symmetricMatrix.getComponent(1,2).toString(),
			symmetricMatrix.getComponent(2,2).toString() };

		IVariableData vData = model.physics().getVarData();
		String prefix = bam.getModelApplMode().scopeDot();
		// Each entry has its names completed under the application mode's scope, then its root
		// prefix removed by checkRemoveRoot, before it is stored on the element.
		for (int i = 0; i < volumeInputs.length; i++)
		{
			volumeInputs[i] = vData.replaceWithCompleteNames(volumeInputs[i], prefix);
			volumeInputs[i] = vData.checkRemoveRoot(volumeInputs[i]);
		}

		ElemList elist = model.elem();
		// The tag is made unique from tags+"_pric", so repeated calls do not collide.
		Element e = elist.create(elist.uniquetag(tags + "_pric"),"elpric");
		e.setDerivedFrom(cpf);
		String tagName=prefix+elemPrefix;
		e.set("basename", model.physics().getVarData().checkRemoveRoot(tagName));
		e.set("sdim",symmetricMatrix.getFrames()[0].getCoordNames());
		ElemFeature elFeat = e.geomdim().create("f");
		SelectionUtils.copySelection(sel, elFeat.selection());
		elFeat.set("tensor", new String[][]{volumeInputs});
	}

	/**
	 * Registers an elinv element for the inverse of matrix and returns a tensor of the inverse
	 * component names. The matrix is taken as square of size sDim[0]. Components go in column
	 * order, outer loop over columns, so a 2x2 matrix gives m00, m10, m01, m11. Names are
	 * completed under the model scope and stripped of the root prefix.
	 */
	public static SymbolicTensor defineMatrixInverse(Appl2Model smodel, PhysicsFeature cpf, Selection sel, SymbolicTensor matrix, VariableDataBase elementName, String prefix)
	{
		int[] sDim=matrix.getDims();
		Vector<String> fe=new Vector<String>(sDim[0]*sDim[0]);
		IVariableData vData=smodel.getVariableRegistry();
		String xPrefix=smodel.getScope();
		for(int j=0;j<sDim[0];j++)
			for(int i=0;i<sDim[0];i++)
			{
				fe.add(vData.checkRemoveRoot(vData.replaceWithCompleteNames(matrix.getComponent(i,j).toString(),xPrefix)));
			}
		String qname=vData.checkRemoveRoot(xPrefix+prefix);
		createMatrixElement(smodel,cpf,sel,new String[][]{fe.toArray(new String[]{})},qname,sDim[0],false);
		return inverseMatrixVariable(smodel, sel,prefix,sDim[0]);
	}

	/**
	 * Builds the name grid of a matrixSize square tensor called prefix under the model's scoped
	 * builder and appends "_inv" to every entry, so a name n becomes n_inv. The returned tensor
	 * has two n-dimensional frames and no name builder.
	 */
	private static SymbolicTensor inverseMatrixVariable(Appl2Model smodel,
		Selection sel, String prefix, int matrixSize)
	{
		ScopedNameBuilder builder=new ScopedNameBuilder(smodel);
		String[][] component=new SymbolicTensor(new NDimCoordsys(matrixSize), builder,
			prefix, new int[]{matrixSize,matrixSize}).toStringGrid2D();
		for (int i=0;i<component.length;i++)
			for (int j=0;j<component[i].length;j++)
				component[i][j]=component[i][j]+"_inv";
		return new SymbolicTensor(new AbstractDim[]{new NDimCoordsys(matrixSize),new NDimCoordsys(matrixSize)},null,component);
	}

	/**
	 * Symmetric variant of defineMatrixInverse that stores only the lower triangle, row by row. A
	 * 3x3 matrix gives (0,0),(1,0),(1,1),(2,0),(2,1),(2,2), that is n(n+1)/2 entries. The element
	 * uses the feature's own selection and var's name, and the returned SymmetricTensor holds the
	 * component names with "_inv" appended.
	 */
	public static SymmetricTensor defineSymmetricInverse(Appl2Model smodel, PhysicsFeature cpf, SymmetricTensor matrix, VariableDataBase var )
	{
		int[] sDim=matrix.getDims();
		Vector<String> fe=new Vector<String>(sDim[0]*sDim[0]);
		IVariableData vData=smodel.getVariableRegistry();
		String xPrefix=smodel.getScope();
		for(int j=0;j<sDim[0];j++)
			for(int i=0;i<j+1;i++)
			{
				fe.add(vData.checkRemoveRoot(vData.replaceWithCompleteNames(matrix.getComponent(j,i).toString(),xPrefix)));
			}
		String qname=vData.checkRemoveRoot(xPrefix+var.name());
		createMatrixElement(smodel,cpf,cpf.selection(),new String[][]{fe.toArray(new String[]{})},qname,sDim[0],true);
		ScopedNameBuilder builder=new ScopedNameBuilder(smodel);
		String[][] component=new SymmetricTensor(new NDimCoordsys(sDim[0]), builder, var.name(),sDim[0]).toStringGrid2D();
		for (int i=0;i<component.length;i++)
			for (int j=0;j<component[i].length;j++)
				component[i][j]=component[i][j]+"_inv";
		return new SymmetricTensor(new SymbolicTensor(new AbstractDim[]{new NDimCoordsys(sDim[0]),new NDimCoordsys(sDim[0])},null,component));
	}

	/**
	 * Adds an elinv element derived from cpf, with format symmetric or unsymmetric, basename
	 * qname, postname inv and matrixdim. It also adds one feature with a unique "ig" tag that
	 * copies sel and stores fe as its matrix. fe must follow the layout the format names: full
	 * column order, or the lower triangle.
	 */
	private static void createMatrixElement(Appl2Model smodel, PhysicsFeature cpf, Selection sel, String[][] fe, String qname,int matrixDim,boolean isSymMatrix)
	{
		Model model=smodel.getModel();
		ElemList elist=model.elem();
		Element e=elist.create(elist.uniquetag("elem"),"elinv");
		e.setDerivedFrom(cpf);
		if (isSymMatrix)
			e.set("format","symmetric");
		else
			e.set("format","unsymmetric");
		e.set("basename",qname);
		e.set("postname","inv");
		e.set("matrixdim",String.valueOf(matrixDim));
		String tag=e.geomdim().uniquetag("ig");
		ElemFeature elFeat=e.geomdim().create(tag);
		SelectionUtils.copySelection(sel,elFeat.selection());
		elFeat.set("matrix",fe);
	}

	/**
	 * Registers the variables, functions and field names that come from model definitions rather
	 * than from physics. Physical constants and hidden helpers come first, then geometry and frame
	 * transform variables for each geometry sequence. After those come parameters, element sets,
	 * ODE states, fields, material functions, probes, coupling operators and pair operators, each
	 * group under its own category. Groups that check for a derived-from link skip those features.
	 */
	public static void addDefinitionVariables(VariableManager vManager, Model model)
	{
		SimpleSelection allSDs=new SimpleSelection(model);
		vManager.addGroupCategory(null, "Definitions","Definitions");
		for(PhysicalConstantID name:PhysicalConstantID.values())
		{
			// Each constant is keyed as "root." plus its variable name, with the constant's value
			// as its expression.
			SymbolicTensor val=new SymbolicTensor(name.value());
			SymbolicTensor varName=new SymbolicTensor("root."+name.varName());
			VariableInfo vInfo =VariableInfo.expression(model).description(name.descr());
			vManager.addVariableForKey("root."+name.varName(), varName, val,allSDs,vInfo);
		}
		vManager.addScalarVariable("root.isRHS", "0", allSDs, VariableInfo.expression(model).doPlot(false).setHide(true));

		vManager.addScalarVariable("root.segiter", "0", allSDs, VariableInfo.xmesh(model).doPlot(false).setHide(true).id(PhysicalQuantityID.DIMENSIONLESS) );

		for (Object seqO:model.geom())
		{
			GeomSequence seq=(GeomSequence) seqO; // assuming only GeomSequences can show up
	
			// Sequences whose space dimension is below 1 get no geometry variables.
			if (seq.getSdim()<1)
				continue;
	
			SimpleSelection sdSeq=new SimpleSelection(model,seq.tag());
	
			// Three comparisons: geometry with mesh, geometry with material, material with
			// spatial. A frame equal to the geometry frame shares its variables and is listed in
			// its description text.
			boolean isGVF=seq.getGeometryFrame().equals(seq.getMeshFrame());
			boolean isGMF=seq.getGeometryFrame().equals(seq.getMaterialFrame());
			boolean isMaterialFrame=seq.getMaterialFrame().equals(seq.getSpatialFrame());
	
			StringBuffer mVFrames=new StringBuffer();
			StringBuffer gVFrames=new StringBuffer();
			StringBuffer mFrames=new StringBuffer();
			StringBuffer sFrames=new StringBuffer();
			// When all three match, every text stays empty and only geometry variables are added.
			// If only the mesh frame differs, the geometry text is "geometry, material" and the
			// mesh text is "mesh".
			if (!isGMF || !isMaterialFrame || !isGVF){//not all frames are the same
				gVFrames.append(FrameType.geometry.name());
				if (isGVF)
					gVFrames.append(", "+FrameType.mesh.name());
				else
					mVFrames.append(FrameType.mesh.name());
				if (isGMF)
					gVFrames.append(", "+FrameType.material.name());
				else
					mFrames.append(FrameType.material.name());
				if (isMaterialFrame)
					mFrames.append(", "+FrameType.spatial.name());
				else
					sFrames.append(FrameType.spatial.name());
			}//end if all frames identical
	
			// Geometry-frame variables are always added; the other three frame types only when
			// their frame differs from the one it was compared with above.
			addGeometryVariables(vManager,model,seq,sdSeq,FrameType.geometry, gVFrames.toString());
	
			if (!isGVF)
				addGeometryVariables(vManager,model,seq,sdSeq,FrameType.mesh,mVFrames.toString());
	
			if (!isGMF)
				addGeometryVariables(vManager,model,seq,sdSeq,FrameType.material,mFrames.toString());
	
			if (!isMaterialFrame)
				addGeometryVariables(vManager,model,seq,sdSeq,FrameType.spatial,sFrames.toString());
	
			// Frame transform variables are added only for sequences that are not deformed, over
			// all entities of the sequence's space dimension.
			if (!seq.isDeformed())
			{
				Selection all = new SimpleSelection(model,seq.tag(),seq.getSDim()).all();
				addFrameTransformVariables(vManager,model,seq,all);
			}
		}//end for GeomSquence

		// Each global parameter becomes a plottable scalar root.<name> with no expression, its
		// description prefixed by "#".
		for (String paramName:model.param().varnames())
		{
			VariableInfo vInfo=VariableInfo.xmesh(model).description("#"+model.param().descr(paramName)).group("Definitions");
			vInfo.doPlot(true);
			vManager.addScalarVariable("root."+paramName, null, new SimpleSelection(model),vInfo);
		}

		vManager.addGroupCategory(null, "Element_set_variables", "Element_set_variables");
		// Element-set variables are scalar, not plotted, and defined on their set's own selection.
		for (Expr exp:(List<Expr>)model.elementSet().getActiveList())
			if (exp.getDerivedFrom()!=null)
				continue;
			else
				for (String varName:exp.varnames())
				{
					VariableInfo vInfo=VariableInfo.xmesh(model).description(exp.descr(varName)).group("Element_set_variables");
					vInfo.doPlot(false);
					vManager.addScalarVariable(exp.scopeDot()+varName, null, new SimpleSelection(exp.selection()), vInfo );
				}

		vManager.addGroupCategory(null, "User_ODEs", "User_ODEs");

		// Each ODE state becomes an OdeVariable in the ODE's scope; the ODE's field name is
		// registered only when it has at least one state.
		for (Ode ode:(List<Ode>)model.ode().getActiveList()){
			if (ode.getDerivedFrom()!=null)
				continue;
			for(String odeVar:ode.state())
			{
				OdeVariable odeState=new OdeVariable(odeVar);
				odeState.setScope(ode.scopeDot());
				Selection globalSel=new SimpleSelection(model);
				VariableInfo vInfo=VariableInfo.shape(0,model).description("#"+ode.descr(odeVar)).group("User_ODEs");
				vInfo.doPlot(false);
				vManager.addVariable(odeState, odeState, globalSel, vInfo);
			}
			if (ode.state().length>0)
				vManager.addFieldName(ode.shortScopeDot()+ode.tag());
		}

		// A field is registered by name only if it has attached shapes.
		for (Field field:(List<Field>)model.field().getActiveList()){
			if (field.getDerivedFrom()!=null)
				continue;
			if (field.getShapes().size()==0) // only fields with attached shapes
				continue;
			vManager.addFieldName(field.shortScopeDot() + field.field());
		}

		VariableInfo bVInfo=VariableInfo.xmesh(model).description("Built in operator");
		bVInfo.group("Built_in_operators");
		bVInfo.doPlot(false);

		String prefix="root.";
		// The operators test and var are registered as root-level functions.
		vManager.addFunctions(prefix+"test", null);
		vManager.addFunctions(prefix+"var", null);
		// Every function feature with a funcname, in every active property group of every active
		// material, is registered as a function under that group's scope, with the name trimmed.
		for (Material mat:(List<Material>)model.material().getActiveList())
		for (MaterialModel mod:(List<MaterialModel>)mat.propertyGroup().getActiveList())
			for (Object funcO:mod.func())
			{
				PropFeature func=(PropFeature)funcO;
				String shortPrefix=mod.scopeDot();
	
				FunctionFeature ff=(FunctionFeature)func;
				if (ff.hasProperty("funcname"))
				{
					String funcName=ff.getString("funcname").trim();
					vManager.addFunctions(shortPrefix+funcName, null);
				}
			}

		// A probe with a probename gives one scalar; otherwise each of its sub-features that has a
		// probename gives one. The same probeInfo object is reused and re-described each time.
		for (PropFeature probe:(List<PropFeature>)model.probe().getActiveList())
		{
			if (probe.getDerivedFrom()!=null)
				continue;
			VariableInfo probeInfo=VariableInfo.xmesh(model);
			if (probe.hasProperty("probename"))
			{
				probeInfo.description("Probe_variable_X#"+probe.getString("probename")).group("Definitions");
				probeInfo.doPlot(true);
				vManager.addScalarVariable(probe.scopeDot()+probe.getString("probename"),null,new SimpleSelection(model),probeInfo);
			}
			else
			{
				for (PropFeature pf:(List<PropFeature>)probe.getFeature().getActiveList())
				{
					if ( pf.hasProperty("probename"))
					{
						probeInfo.description("Probe_variable_X#"+pf.getString("probename")).group("Definitions");
						probeInfo.doPlot(true);
						vManager.addScalarVariable(pf.scopeDot()+pf.getString("probename"),null,new SimpleSelection(model),probeInfo);
					}
				}
			}
		}

		vManager.addGroupCategory(null, "Extrusion_defined_variable", "Extrusion_defined_variable");
		// Each coupling's operator name is registered twice: as a function in the coupling's short
		// scope and as a non-plotted scalar.
		for (PropFeature cpl:(List<PropFeature>)model.cpl().getActiveList())
		{
			if (cpl.getDerivedFrom()!=null)
				continue;
			String prefixName=cpl.scopeDot();
			String funcName=((Cpl)cpl).getString("opname");
			vManager.addFunctions(prefixName+funcName, cpl.shortScopeDot());

			VariableInfo cplInfo=VariableInfo.xmesh(model).description("Extrusion defined variable").group("Extrusion_defined_variable");
			cplInfo.doPlot(false);
			vManager.addScalarVariable(prefixName+funcName, null, new SimpleSelection(model),cplInfo);
		}

		vManager.addGroupCategory(null, "User_pairs", "User_pairs");

		for (Pair pair:(List<Pair>)model.pair().getActiveList())
		{
			if (pair.getDerivedFrom()!=null)
				continue;
			String shortPrefixSrc=pair.scopeDot();
			String op=null;
			VariableInfo pInfo=null;
			// Contact pairs add gap names and mph operator names for both values of the boolean
			// flag, and every pair then adds its opName for both flags. Null or empty names are
			// skipped. Operator names become both functions and scalars; gap names become scalars
			// only.
			if("Contact".equals(pair.type()))
			{

				op=pair.gapName(true);
				if (op!=null && op.length()>0)
				{
					Selection globalSel=new SimpleSelection(model);
					pInfo=VariableInfo.xmesh(model).description("").group("User_pairs");
					pInfo.doPlot(false);
					vManager.addScalarVariable(pair.scopeDot()+op, null, globalSel, pInfo);
				}
				op=pair.gapName(false);
				if (op!=null && op.length()>0)
				{
					Selection globalSel=new SimpleSelection(model);
					pInfo=VariableInfo.xmesh(model).description("").group("User_pairs");
					pInfo.doPlot(false);
					vManager.addScalarVariable(pair.scopeDot()+op, null, globalSel, pInfo);
				}

				op=pair.mphOpName(true);
				if (op!=null && op.length()>0)
				{
					vManager.addFunctions(shortPrefixSrc+op, pair.shortScopeDot());
					Selection globalSel=new SimpleSelection(model);
					pInfo=VariableInfo.xmesh(model).description("").group("User_pairs");
					pInfo.doPlot(false);
					vManager.addScalarVariable(pair.scopeDot()+op, null, globalSel, pInfo);
				}
				op=pair.mphOpName(false);
				if (op!=null && op.length()>0)
				{
					vManager.addFunctions(shortPrefixSrc+op, pair.shortScopeDot());
					Selection globalSel=new SimpleSelection(model);
					pInfo=VariableInfo.xmesh(model).description("").group("User_pairs");
					pInfo.doPlot(false);
					vManager.addScalarVariable(pair.scopeDot()+op, null, globalSel, pInfo);
				}
			}//end if contact pair

			op=pair.opName(true);
			if (op!=null && op.length()>0)
			{
				vManager.addFunctions(shortPrefixSrc+op, pair.shortScopeDot());
				Selection globalSel=new SimpleSelection(model);
				pInfo=VariableInfo.xmesh(model).description("").group("User_pairs");
				pInfo.doPlot(false);
				vManager.addScalarVariable(pair.scopeDot()+op, null, globalSel, pInfo);
			}
			op=pair.opName(false);
			if (op!=null && op.length()>0)
			{
				vManager.addFunctions(shortPrefixSrc+op, pair.shortScopeDot());
				Selection globalSel=new SimpleSelection(model);
				pInfo=VariableInfo.xmesh(model).description("").group("User_pairs");
				pInfo.doPlot(false);
				vManager.addScalarVariable(pair.scopeDot()+op, null, globalSel, pInfo);
			}
		}//end for all pairs
	
		// Sets a priority for the Geometry_and_mesh group that addGeometryVariables fills.
		vManager.addGroupPriority("Geometry_and_mesh",10);
	}//end addDefinitionVariables(,)

	/**
	 * Adds the geometry and mesh variables of one frame of a sequence, and returns early if the
	 * sequence has no frame of that type. nonMappedComp is the description text built by
	 * addDefinitionVariables; tangent variables appear only when it is empty or mentions mesh.
	 * Coordinates get their own sub-group, and every other GMVar entry becomes a single root-level
	 * variable.
	 */
	private static void addGeometryVariables(VariableManager vManager, Model model,
		GeomSequence seq, Selection sdSeq, FrameType varFrame,String nonMappedComp)
	{
		Frame varFrameAI = varFrame.getFrame(seq);
		if (varFrameAI==null)
			return; // no frame of this type available
		AbstractDim mVF=new FrameSDim(varFrameAI);

		vManager.addGroupCategory(null, "Geometry_and_mesh", "Geometry_and_mesh");

		for (VariableDataBase var:GeomMeshVariables.GMVar.values())
		{
			// cInfo is shared by all components of this entry and is changed in place by later
			// calls.
			VariableInfo cInfo=VariableInfo.xmesh(model).description(var.descr()).group("Geometry_and_mesh").id(var.id()).noEval(true).unit(var.spec().getUnit(seq));
			if (var.equals(GeomMeshVariables.GMVar.r))
			{
				SymbolicTensor varName=newCoordVariable(mVF, true);
				String description=var.descr();
				String[] component=new String[3];
				String[] cNames=mVF.getCoordNames();
				for (int i=0;i<component.length;i++)
					component[i]=var.descr()+"_x#"+cNames[i];
				cInfo.group("Geometry_and_mesh/"+varName.getName());
				vManager.addGroupCategory("Geometry_and_mesh",varName.getName(),description);
				// In-plane components are registered before the out-of-plane loop calls
				// doPlot(false) on the same cInfo. Swapping the loops would hand the in-plane
				// components an info object already set not to plot.
				for(int i:mVF.getType().getInPlaneInd()){
					SymbolicTensor vVal=varName.component(i);
					vManager.addVariable(vVal, vVal, sdSeq,cInfo.description(component[i]));
				}
				for(int i:mVF.getType().getOutOfPlaneInd()){
					SymbolicTensor vVal=varName.component(i);
					vManager.addVariable(vVal, vVal, sdSeq,cInfo.doPlot(false).description(component[i]));
				}
				// On boundaries, the entities of dimension sdim−1, the normal n is added with its
				// out-of-plane parts zeroed. Tangents t1 and t2 need sdim above 1 and above 2.
				// Surface parameters are s1 and s2 in 3D, or s in 2D.
				if (seq.getSdim()>0){
					Selection boundarySel=new SimpleSelection(model,seq.tag(),seq.getSdim()-1).all();
					SymbolicTensor nVar=new SymbolicTensor(mVF, mVF.getSystemLabel(null), "n", SymbolicTensor.VECTOR_DIMS);
					nVar=zeroOutOfPlane(nVar);
					// make geometry normal visible if applicable.
					VariableInfo tInfo=VariableInfo.xmesh(model).description("Geometry_normal").group("Geometry_and_mesh").noEval(true).doPlot(true);
					// One label per normal component is built from the description and set as the
					// component descriptions.
					String[] nIds=tensorComponentNames(nVar, tInfo.description());
					tInfo.descriptions(nIds);
					vManager.addVariable(nVar, nVar, boundarySel,tInfo);
					if (seq.getSdim()>1 && (nonMappedComp.length()==0 || nonMappedComp.contains(FrameType.mesh.name()))){
						SymbolicTensor t1Var=new SymbolicTensor(mVF, mVF.getSystemLabel(null), "t1", SymbolicTensor.VECTOR_DIMS);
						t1Var=zeroOutOfPlane(t1Var);
						vManager.addVariable(t1Var, t1Var, boundarySel,VariableInfo.xmesh(model).description("Geometry_tangent_1").group("Geometry_and_mesh").noEval(true).doPlot(true));
					}
					if (seq.getSdim()>2 && (nonMappedComp.length()==0 || nonMappedComp.contains(FrameType.mesh.name()))){
						SymbolicTensor t2Var=new SymbolicTensor(mVF, mVF.getSystemLabel(null), "t2", SymbolicTensor.VECTOR_DIMS);
						t2Var=zeroOutOfPlane(t2Var);
						vManager.addVariable(t2Var, t2Var, boundarySel,VariableInfo.xmesh(model).description("Geometry_tangent_2").group("Geometry_and_mesh").noEval(true).doPlot(true));
					}
					if (seq.getSdim()==3){
						SymbolicTensor sVar=new SymbolicTensor("root.s1");
						vManager.addVariable(sVar, sVar, boundarySel,VariableInfo.xmesh(model).description("Surface_parameter_x#1").group("Geometry_and_mesh").noEval(true).doPlot(false));
						sVar=new SymbolicTensor("root.s2");
						vManager.addVariable(sVar, sVar, boundarySel,VariableInfo.xmesh(model).description("Surface_parameter_x#2").group("Geometry_and_mesh").noEval(true).doPlot(false));
					}else if (seq.getSdim()==2){
						SymbolicTensor sVar=new SymbolicTensor("root.s");
						vManager.addVariable(sVar, sVar, boundarySel,VariableInfo.xmesh(model).description("Boundary_parameter").group("Geometry_and_mesh").noEval(true).doPlot(false));
					}
				}//end if has sdim
			}else {//end if coordinates
				String suffix="";
				// These three get the frame's varNameSuffix appended to their names; of the three,
				// only qual is plotted.
				if (var.equals(GeomMeshVariables.GMVar.emetric2) || var.equals(GeomMeshVariables.GMVar.dvol) || var.equals(GeomMeshVariables.GMVar.qual)){
					suffix=varFrame.getFrame(seq).varNameSuffix();
					cInfo.doPlot(var.equals(GeomMeshVariables.GMVar.qual));
				}

				SymbolicTensor varName=new SymbolicTensor(mVF, null, "root."+var.name()+suffix, var.size());
				vManager.addVariable(varName, varName, sdSeq,cInfo);
			}
		}
	}
	
	/**
	 * Compares the frames of the two types by tag; equal tags mean the same frame.
	 */
	public static boolean framesDiffer(FrameType ft1, FrameType ft2, GeomSequence seq){
		Frame f1=ft1.getFrame(seq);
		Frame f2=ft2.getFrame(seq);
		return !f1.tag().equals(f2.tag());
	}

	/**
	 * Puts the frame of every FrameType into a set; more than one distinct entry, by Frame
	 * equality, means the sequence has distinct frames.
	 */
	public static boolean hasDistinctFrames(GeomSequence seq){
		HashSet<Frame> nDSetSet=new HashSet<Frame>();
		for (FrameType frameT:FrameType.values())
			nDSetSet.add(frameT.getFrame(seq));
		if (nDSetSet.size()>1)
			return true;
		return false;
	}

	/**
	 * One step up in FrameType order gives F, one step down gives invF, and anything else throws.
	 */
	public static VariableDataBase forwardTransform(FrameType ft1, FrameType ft2)
	{
		if (ft1.ordinal()==ft2.ordinal()-1)
			return VariableDB.ApiVar.F;
		else if (ft1.ordinal()==ft2.ordinal()+1)
			return VariableDB.ApiVar.invF;
		else
			throw new PhysicsAPIException("Only_one-step_frame_transforms_are_currently_supported.");
	}

	/**
	 * Same rule as forwardTransform, returning detF and detInvF.
	 */
	public static VariableDataBase determinantTransform(FrameType ft1, FrameType ft2)
	{
		if (ft1.ordinal()==ft2.ordinal()-1)
			return VariableDB.ApiVar.detF;
		else if (ft1.ordinal()==ft2.ordinal()+1)
			return VariableDB.ApiVar.detInvF;
		else
			throw new PhysicsAPIException("Only_one-step_frame_transforms_are_currently_supported.");
	}

	/**
	 * The scope comes from the frame of the later FrameType: ft2 when going up one step, ft1 when
	 * going down. It is built as that frame's short scope, then the type name, then a dot.
	 */
	public static NamedFieldBuilder transformScope(FrameType ft1, FrameType ft2,	GeomSequence geomSeq)
	{
		if (ft1.ordinal()==ft2.ordinal()-1){
			Frame f=ft2.getFrame(geomSeq);
			return new ScopedNameBuilder(f.shortScopeDot()+ft2.name()+".");
		}else if (ft1.ordinal()==ft2.ordinal()+1){
			Frame f=ft1.getFrame(geomSeq);
			return new ScopedNameBuilder(f.shortScopeDot()+ft1.name()+".");
		}else
			throw new PhysicsAPIException("Only_one-step_frame_transforms_are_currently_supported.");
	}

	/**
	 * For each listed pair of frame types whose frames differ, registers the transform matrix and
	 * a determinant variable under the scope from transformScope. Each pair must be one step apart
	 * in FrameType order, or forwardTransform throws.
	 */
	private static void addFrameTransformVariables(VariableManager vManager, Model model, GeomSequence geomSeq, Selection all)
	{
		//Frames in sequential order
		FrameType[] ft1=new FrameType[]{FrameType.geometry,FrameType.material,FrameType.spatial,FrameType.material};
		FrameType[] ft2=new FrameType[]{FrameType.material,FrameType.spatial,FrameType.material,FrameType.geometry};
		for(int i=0;i<ft1.length;i++)
		{
			FrameType rf1=ft1[i];
			FrameType rf2=ft2[i];
			if (framesDiffer(rf1, rf2, geomSeq))
			{
				Frame f1=rf1.getFrame(geomSeq);
				AbstractDim ai1=new FrameSDim(f1);
				Frame f2=rf2.getFrame(geomSeq);
				AbstractDim ai2=new FrameSDim(f2);
				VariableDataBase fTransformName=forwardTransform(rf1, rf2);
				VariableDataBase invTransformName=determinantTransform(rf1, rf2);
				// The transform is the derivative of the target frame's coordinates with respect
				// to the source frame, transposed and padded to 3x3 by expandOutOfPlane.
				SymbolicTensor fTVar=newCoordVariable(ai2, true);
				fTVar=fTVar.axisDerivative(ai1,false);
				fTVar=fTVar.transpose();
				fTVar=expandOutOfPlane(fTVar);
	
				NamedFieldBuilder scope=transformScope(rf1, rf2, geomSeq);
	
				SymbolicTensor fTName=new SymbolicTensor(new NDimCoordsys(3),scope, fTransformName.name(),SymbolicTensor.MATRIX_DIMS);
	
				String fTdescr=fTransformName.descr()+"#"+FlLocale.getString(rf1.descr())+"#"+FlLocale.getString(rf2.descr());
				VariableInfo vInfo=VariableInfo.expression(f1).group("Definitions/Frame_transforms").description(fTdescr);
				vManager.addVariableForKey(scope.resolve(fTransformName.name()), fTName, fTVar, all, vInfo);
	
				// The determinant is the ratio of the target frame's dvol to the source frame's
				// dvol, each named with its frame's suffix.
				SymbolicTensor detF1=new SymbolicTensor("dvol"+f1.varNameSuffix());
				SymbolicTensor detF2=new SymbolicTensor("dvol"+f2.varNameSuffix());
				detF2=detF2.divideByScalar(detF1);
				// invTransformName holds the detF or detInvF entry from determinantTransform.
				SymbolicTensor detFkey=new SymbolicTensor(scope,invTransformName.name());
				vInfo.description(invTransformName.descr()+"#"+FlLocale.getString(rf1.descr())+"#"+FlLocale.getString(rf2.descr()));
				// The determinant is defined on the whole geometry sequence, while F uses the
				// selection passed in.
				Selection allGlobal=new SimpleSelection(model,geomSeq.getTag());
				vManager.addVariableForKey(scope.resolve(invTransformName.name()), detFkey, detF2, allGlobal, vInfo);
			}
		}//end for all frames
	}//end addFrameTransformVariables

	/**
	 * Fills a tensor of dims sDim, in a coordinate system as large as the largest entry of sDim.
	 * The strings in comps are read row by row and placed in the order of getComponent(int), one
	 * string per component.
	 */
	public static SymbolicTensor fromStringArray(String[][] comps, int... sDim)
	{
		SymbolicTensor result=new SymbolicTensor(new NDimCoordsys(ArrayUtils.max(sDim)),null,null,sDim);
		int j=0;
		for(int i=0;i<comps.length;i++)
			for(int k=0;k<comps[i].length;k++)
				result.getComponent(j++).appendText(comps[i][k]);
		return result;
	}
	

	/**
	 * A tensor with one index of length 3 per frame and every entry "0"; three frames give 3x3x3.
	 */
	public static SymbolicTensor zeroVectorOf(AbstractDim... frame){
		int[] vSize=new int[frame.length];
		Arrays.fill(vSize, 3);
		return uniformVariable("0", frame, vSize);
	}

	/**
	 * Writes val into every index tuple of vSize.
	 */
	public static SymbolicTensor uniformVariable(String val, AbstractDim[] frame, int... vSize)
	{
		SymbolicTensor zVar=new SymbolicTensor(frame,null,null, vSize);
		IndexIterator itr=new IndexIterator(vSize,false);
		for (int[] ind:itr)
			zVar.getComponent(ind).appendText(val);
		return zVar;
	}
	

	/**
	 * Builds a 3x3x3 tensor that stays zero except in the AXI1D and AXI2D frame types, where three
	 * entries use angle. Flags 0 and 1 are set when componentsOutOfAngleKernel is true, otherwise
	 * flags 1 and 2. With angle r and the flag true: (0,1,1)="1/r", (1,1,0)="-r", (1,0,1)="1/r".
	 * With the flag false, the first two swap to "-r" and "1/r".
	 */
	public static SymbolicTensor buildTransformMatrix(AbstractDim frame,Expression2 angle,boolean componentsOutOfAngleKernel)
	{
		SymbolicTensor result=zeroVectorOf(frame,frame,frame);
		if (componentsOutOfAngleKernel)
		{
			result.setFlag(0, true);
			result.setFlag(1, true);
		}
		else
		{
			result.setFlag(1, true);
			result.setFlag(2, true);
		}
	
		switch(frame.getType())
		{
			case AXI1D:
			case AXI2D:
	
				if (componentsOutOfAngleKernel) // Diagonal in-plane. Off-diagonal out-of-plane.
				{
					result.getComponent(0,1,1).clear().appendText("1/").appendExpression(angle);
					result.getComponent(1,1,0).clear().appendText("-").appendExpression(angle);
				}
				else // Diagonal out-of-plane. Off-diagonal in-plane.
				{
					result.getComponent(0,1,1).clear().appendText("-").appendExpression(angle);
					result.getComponent(1,1,0).clear().appendText("1/").appendExpression(angle);
				}
	
				result.getComponent(1,0,1).clear().appendText("1/").appendExpression(angle);
				break;
	
			default:
				break;
		}
		return result;
	}

	/**
	 * Flattens a tensor of rank at most 4 into a string grid. The indices in componentIndex, at
	 * most two, span the columns, and the remaining indices, at most two, span the rows. A 3x3x3
	 * tensor with componentIndex {2} gives a 9 by 3 grid, written row by row in the iterator's
	 * order.
	 */
	public static String[][] toStringMatrix(SymbolicTensor computedVar, int... componentIndex)
	{
		int sDim=computedVar.rank();
		if (componentIndex.length>2 || sDim-componentIndex.length>2 || sDim>4 )
			throw new RuntimeException("Encountered an invalid combination of rank and space indices");
		// inPlaneVectors is applied before the dims are read, so the grid's rows and columns
		// follow its result.
		if (componentIndex.length>0)
			computedVar=computedVar.inPlaneVectors(componentIndex);
		int matrixRows=1;
		int matrixColumns=1;
		int[] v=computedVar.getDims();
		boolean[] standaloneComp=new boolean[sDim];
		for (int j=0;j<componentIndex.length;j++){
			matrixColumns*=v[componentIndex[j]];
			standaloneComp[componentIndex[j]]=true;
		}
		for (int k=0;k<sDim;k++)
			if (!standaloneComp[k])
				matrixRows*=v[k];
	
		String[][] result=new String[matrixRows][matrixColumns];
		IndexIterator itr2=new IndexIterator(v,true);
		int m=0, n=0;
		// After matrixColumns entries, the column counter resets and the row advances.
		for (int[] ind:itr2)
		{
			result[m][n++]=computedVar.getComponent(ind).toString();
			if (n>=matrixColumns)
			{
				n=0;
				m++;
			}
		}
		return result;
	}
	/**
	 * Rank-3 Levi-Civita symbol over three copies of frame: 1 for even permutations of (0,1,2), −1
	 * for odd ones, and 0 when an index repeats. Every frame's flag is set to out_kernelIndicator.
	 */
	public static SymbolicTensor leviCivitaTensor(AbstractDim frame, boolean out_kernelIndicator){
		SymbolicTensor levi=new SymbolicTensor(new AbstractDim[]{frame,frame,frame},null,null,new int[]{3,3,3});
		for (int[] iv:new IndexIterator(levi.getDims(),false)){
			String tval="1";
			// Walks the cyclic neighbours of the index tuple. Equal neighbours give 0, and any
			// step of −1 marks an odd permutation. (0,1,2) has steps 1,1,−2 and stays 1; (0,2,1)
			// has steps 2,−1,−1 and gives −1; (1,2,0) has steps 1,−2,1 and gives 1. With three
			// indices, any repeat makes two cyclic neighbours equal.
			for (int q=0;q<iv.length;q++){
				int a=iv[(q+1)%iv.length];
				int b=iv[q];
				int diff=a-b;
				if (diff==0){
					tval="0";
					break;
				}else if (diff==-1)
					tval="-1";
			}
			levi.getComponent(iv).appendText(tval);
		}
		for (int i=0;i<levi.getFrames().length;i++)
			levi.setFlag(i,out_kernelIndicator);
		return levi;
	}

}
