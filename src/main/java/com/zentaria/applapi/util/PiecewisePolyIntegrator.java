package com.zentaria.applapi.util;

import com.zentaria.util.methods.ArrayUtils;

/**
 * Matrix generator and load vector generator for functions 
 * given by piecewise polynomials. Each polynomial is supported on an
 * interval [lower, upper] and is mapped to a global index. Integrals are
 * computed unweighted, with a cylindrical weight (2*pi*r) or with a
 * spherical weight (4*pi*r^2).
 */
public class PiecewisePolyIntegrator {

    /**
     * Piece i has ascending coefficients coeffs[i], support [lower[i], upper[i]] and global index
     * indices[i] in [0, dim). There are count pieces.
     */
    protected double coeffs[][];
    protected double lower[];
    protected double upper[];
    protected int indices[];
    protected int count;
    protected int dim;
    
    public int getDim() {
        return dim;
    }
    
    /**
     * Supports are closed, so at a shared endpoint both pieces contain x. For equal indices the
     * later piece overwrites instead of adding; for [0,1] and [1,2] at x=1, piece 2 wins.
     */
    public double[] evaluate(double x){
	double ret[]=new double[dim];
       
	for (int i=0;i<count;i++) {
	    double coeff=0;
	    if(containsPoint(i,x)) {
		coeff = evalPoly(coeffs[i],x);
		ret[indices[i]]=coeff;
	    }
	}
	return ret;
    }
    
    /**
     * Creates an integration matrix in 1D of the products of the basis
     * polynomials, multiplied with a factor of 2*scale.
     */ 
    public double[][] scaledMassMatrix(double scale){
        
        double ret[][]=new double[dim][];
        for (int i=0;i<dim;i++) ret[i]=ArrayUtils.filled(dim, 0.0);
        
        double bounds[]=new double[2];
        double poly[];
        
        for (int i=0;i<count;i++) {
            for (int j=0;j<count;j++) {
            
                // Pieces that only touch at an endpoint do not overlap and contribute nothing.
                if(overlapInterval(i, j, bounds)) {
                    poly = multiplyPoly(coeffs[i],coeffs[j]);
                    poly = integratePoly(poly);
                    
                    // Factor 2*scale; with scale 0.5 the raw integral is used unchanged.
                    double val=2*scale*(evalPoly(poly, bounds[1])-evalPoly(poly, bounds[0]));
                    // Entries are summed, so several pieces sharing a global index add up.
                    ret[indices[i]][indices[j]]+=val;
                }
            }
        }
        return ret;
    }

    /**
     * Creates an integration matrix in 1D of the products of the derivatives
     * of the basis polynomials, multiplied with a factor of 2/scale.
     */ 
    public double[][] invScaledMatrix(double scale){
        
        double ret[][]=new double[dim][];
        for (int i=0;i<dim;i++) ret[i]=ArrayUtils.filled(dim, 0.0);
        
        double bounds[]=new double[2];
        double poly[];
        
        for (int i=0;i<count;i++) {
            for (int j=0;j<count;j++) {
            
                if(overlapInterval(i, j, bounds)) {
                    poly = multiplyPoly(differentiatePoly(coeffs[i]),differentiatePoly(coeffs[j]));
                    poly = integratePoly(poly);
                    
                    // Factor 2/scale; with scale 2 the raw integral is used unchanged.
                    double val=2/scale*(evalPoly(poly, bounds[1])-evalPoly(poly, bounds[0]));
                    ret[indices[i]][indices[j]]+=val;
                }
            }
        }
        return ret;
    }

    /**
     * Load vector: twice the basis polynomials evaluated at load/scale.
     */ 
    public double[] projectLoad( double scale, double load ) {
        
        double ret[]=ArrayUtils.filled(dim, 0.0);
        
        for (int i=0;i<count;i++) {
            // only basis functions whose support contains the point
            if(containsPoint( i,load/scale )) {
                // Assigned, not summed. A point on a shared endpoint keeps only the later piece's
                // value.
                double coeff=2*evalPoly(coeffs[i], load/scale);
                ret[indices[i]]=coeff;
            }
        }
        
        return ret;
    }

/**
 * Integration matrix of the products of the basis polynomials,
 * weighted with 2*pi*scale^2*r.
 */
public double[][] radialMatrixA(double scale){
	
double ret[][]=new double[dim][];
for (int i=0;i<dim;i++) ret[i]=ArrayUtils.filled(dim, 0.0);
double bounds[]=new double[2];
double poly[];

// [0, c] is the polynomial c*r, so the integrand is weighted by r. With scale 1 the weight is
// 2*pi*r.
double scaldr[]={0,2*Math.PI*Math.pow(scale,2)};

for (int i=0;i<count;i++) {
    for (int j=0;j<count;j++) {
    
        if(overlapInterval(i, j, bounds)) {
            poly = multiplyPoly(coeffs[i],coeffs[j]);
            poly = multiplyPoly(scaldr,poly);
            poly = integratePoly(poly);
            
            double val=evalPoly(poly, bounds[1])-evalPoly(poly, bounds[0]);
            ret[indices[i]][indices[j]]+=val;
        }
    }
}
return ret;
}

/**
 * Integration matrix of the products of the derivatives of the basis
 * polynomials, weighted with 2*pi*r.
 */
public double[][] angularMatrix(double scale){
	
double ret[][]=new double[dim][];
for (int i=0;i<dim;i++) ret[i]=ArrayUtils.filled(dim, 0.0);
double bounds[]=new double[2];
double poly[];

// Same r weighting without the scale factor, so the scale argument has no effect here.
double scaldr[]={0,2*Math.PI};

for (int i=0;i<count;i++) {
    for (int j=0;j<count;j++) {
    
        if(overlapInterval(i, j, bounds)) {
        	poly = multiplyPoly(differentiatePoly(coeffs[i]),differentiatePoly(coeffs[j]));
        	poly = multiplyPoly(scaldr,poly);
        	poly = integratePoly(poly);
            
            double val=evalPoly(poly, bounds[1])-evalPoly(poly, bounds[0]);
            ret[indices[i]][indices[j]]+=val;
        }
    }
}
return ret;
}

public double[] weightedLoad( double scale, double load ) {
            
        double ret[]=ArrayUtils.filled(dim, 0.0);
        
        for (int i=0;i<count;i++) {
            // only basis functions whose support contains the point
            if(containsPoint( i,load/scale )) {
                // Weight is 2*pi*load, taken at the unscaled load, times the basis value at
                // load/scale.
                double coeff=2*Math.PI*load*evalPoly(coeffs[i], load/scale);
                ret[indices[i]]=coeff;
            }
        }
        
        return ret;
    }

/**
 * Integration matrix of the products of the basis polynomials,
 * weighted with 4*pi*scale^3*r^2.
 */
public double[][] sphericalMatrix(double scale){
	
double ret[][]=new double[dim][];
for (int i=0;i<dim;i++) ret[i]=ArrayUtils.filled(dim, 0.0);
double bounds[]=new double[2];
double poly[];

	// [0, 0, c] is c*r^2, weighting the integrand by r squared.
	double scaldr[]={0,0,4*Math.PI*Math.pow(scale,3)};

for (int i=0;i<count;i++) {
for (int j=0;j<count;j++) {

    if(overlapInterval(i, j, bounds)) {

    		poly = multiplyPoly(coeffs[i],coeffs[j]);

        	poly = multiplyPoly(scaldr,poly);
        	poly = integratePoly(poly);
        	
        	double val=evalPoly(poly, bounds[1])-evalPoly(poly, bounds[0]);
        	ret[indices[i]][indices[j]]+=val;

    }
}
}
return ret;
}  

public double[][] linearMatrix(double scale){
	
double ret[][]=new double[dim][];
for (int i=0;i<dim;i++) ret[i]=ArrayUtils.filled(dim, 0.0);
double bounds[]=new double[2];
double poly[];

// Derivative products weighted by 4*pi*scale*r^2.
double scaldr[]={0,0,4*Math.PI*scale};

for (int i=0;i<count;i++) {
for (int j=0;j<count;j++) {

    if(overlapInterval(i, j, bounds)) {

    		poly = multiplyPoly(differentiatePoly(coeffs[i]),differentiatePoly(coeffs[j]));

        	poly = multiplyPoly(scaldr,poly);
        	poly = integratePoly(poly);
        	
        	double val=evalPoly(poly, bounds[1])-evalPoly(poly, bounds[0]);
        	ret[indices[i]][indices[j]]+=val;

    }
}
}
return ret;
}

public double[] radialLoad( double scale, double load ) {
		
	double ret[]=ArrayUtils.filled(dim, 0.0);
	
	for (int i=0;i<count;i++) {
		// only basis functions whose support contains the point
		if(containsPoint( i,load/scale )) {
			// Weight is 4*pi*load^2 times the basis value at load/scale; assigned, so shared
			// endpoints keep the later piece.
			double coeff=4*Math.PI*load*load*evalPoly(coeffs[i], load/scale);
			ret[indices[i]]=coeff;
		}
	  }
	
	return ret;
	}

/**
 * Basic poly multiplication. Our polynoms are array which correspond to the
 * coefficients of x^0 to x^n. This means, if p and q are represented as arrays
 * p=[p1,p2,p3,...], q=[q1,q2,...], the result of multiplication is a vector
 * r=[r1,r2,r3...] with r1 = p1*q1, r2=p1*q2+p2*q1 and so on...
 */
protected double[] multiplyPoly(double p[], double q[]) {
    	    // Length is one more than the product needs. Two linear polynomials give length 4 with
    	    // a trailing zero, which evaluation ignores.
    	    double[] ret = ArrayUtils.filled(p.length+q.length, 0.0);
     
     for (int i=0;i<p.length;i++) 
     	for (int j=0;j<q.length;j++)
         	ret[i+j]+=p[i]*q[j];

    
    return ret;
}

/**
 * adds two polynoms, as described by multiplypoly.
 */
protected double[] addPoly(double p[], double q[]) {
    // The result takes the longer length, so neither input is cut off.
    double sm[]=(p.length<q.length?p:q),
            lg[]=(p.length<q.length?q:p);
    double ret[]=ArrayUtils.copy(lg);
    for (int i=0;i<sm.length;i++) {
        ret[i]+=sm[i];
    }

    return ret;
}

/**
 * derivative of the polynomial.
 */
protected double[] differentiatePoly(double p[]) {
    // A constant gives an empty array, which evaluates to 0. An empty input throws on the negative
    // array size.
    double ret[]=new double[p.length-1];
    for (int i=1;i<p.length;i++) {
        ret[ i-1 ] = ( double ) i*p[ i ];
    }
    return ret;
}

/**
 * antiderivative of the polynomial, with a zero constant term.
 */
protected double[] integratePoly(double p[]) {
    double ret[]=new double[p.length+1];
    ret[0]=0;
    for (int i=0;i<p.length;i++)  {
        // Example: [3, 2] (3 + 2x) becomes [0, 3, 1] (3x + x^2).
        ret[i+1] = p[i]/( i+1 );
    }
    return ret;
}

/**
 * Polynomial evaluation by Horner's scheme.
 */
protected double evalPoly(double p[], double val){
    double ret=0.0;
    // Example: [1, 2, 3] at 2 runs 3, then 3*2+2=8, then 8*2+1=17.
    for (int i=p.length-1;i>=0;i--) {
        ret=val*ret+p[i];
    }
    return ret;
}

/**
 * Checks if the given point lies in the support of a spline mapping.
 */
private boolean containsPoint(int mapping, double r) {
    // Both ends are inclusive.
    if(r >= lower[mapping] && r <= upper[mapping])
        return true;
    return false;
}

/**
 * Retrieves the overlapping of two intervals. If they dont overlap at all, this method returns false.
 * 
 * @param i index of the first interval
 * @param j index of the second interval
 * @param ret the return double[2] array, filled with the two boundaries of the intersection.
 * @return true if and only if the two given intervals do overlap.
 */
private boolean overlapInterval(int i, int j, double ret[]) {
    
    ret[0]=(lower[i]>lower[j]?lower[i]:lower[j]);
    ret[1]=(upper[i]<upper[j]?upper[i]:upper[j]);

    // Touching intervals return false, but ret is filled either way.
    return (ret[0]<ret[1]);
}

    
}
