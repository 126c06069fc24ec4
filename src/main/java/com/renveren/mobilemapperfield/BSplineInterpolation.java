/*
 * Evaluates a bicubic patch over one grid cell from a 4x4 block of node values and a 16-term
 * monomial basis, and leaves the sum in shift_value for getShift_value. doBSInterpolation first
 * derives the corner values and finite differences into g3. It then rewrites nodeValues in place
 * as polynomial coefficients before taking the dot product, so callers must pass a fresh array on
 * each call.
 */
package com.renveren.mobilemapperfield;

class BSplineInterpolation
{
private double shift_value;
public double getShift_value(){
return shift_value;
}

/**
 * Do BSplineInterpolation.
 * 
 * @param basis
 *            The base.
 * @param nodeValues
 *            The node values.
 */
public void doBSInterpolation(double basis[],double nodeValues[])
{

	// Slots 1 to 4 hold the four cell-corner nodes 6, 7, 10 and 11 (the nodes are row-major, four
	// per row). The remaining slots are differences of neighbouring nodes divided by 2 or 4. Slot
	// 0 is unused.
	double[] g3={0,nodeValues[6],nodeValues[7],
			nodeValues[10],nodeValues[11],
			(-nodeValues[8]+4*nodeValues[7]-3*nodeValues[6])/2.0,(3*nodeValues[7]-4*nodeValues[6]+nodeValues[5])/2.0,
			(-nodeValues[12]+4*nodeValues[11]-3*nodeValues[10])/2.0,(3*nodeValues[11]-4*nodeValues[10]+nodeValues[9])/2.0,
			(-nodeValues[14]+4*nodeValues[10]-3*nodeValues[6])/2.0,(-nodeValues[15]+4*nodeValues[11]-3*nodeValues[7])/2.0,			
			(3*nodeValues[10]-4*nodeValues[6]+nodeValues[2])/2.0,(3*nodeValues[11]-4*nodeValues[7]+nodeValues[3])/2.0,
			(nodeValues[1]+nodeValues[11]-(nodeValues[3]+nodeValues[9]))/4.0,(nodeValues[2]+nodeValues[12]-(nodeValues[4]+nodeValues[10]))/4.0,
			(nodeValues[5]+nodeValues[15]-(nodeValues[7]+nodeValues[13]))/4.0,(nodeValues[6]+nodeValues[16]-(nodeValues[8]+nodeValues[14]))/4.0};


	// From here on nodeValues holds coefficients, ordered like basis (index 1 + i + 4j for x^i
	// y^j). Every read below comes from g3, so overwriting nodeValues here does not alter later
	// terms.
	nodeValues[1]=g3[1];
	nodeValues[2]=g3[5];
	nodeValues[3]=-3*g3[1]+3*g3[2]-2*g3[5]-g3[6];
	nodeValues[4]=2*g3[1]-2*g3[2]+g3[5]+g3[6];
	nodeValues[5]=g3[9];
	nodeValues[6]=g3[13];
	nodeValues[7]=-3*g3[9]+3*g3[10]-2*g3[13]-g3[14];
	nodeValues[8]=2*g3[9]-2*g3[10]+g3[13]+g3[14];
	nodeValues[9]=-3*g3[1]+3*g3[3]-2*g3[9]-g3[11];
	nodeValues[10]=-3*g3[5]+3*g3[7]-2*g3[13]-g3[15];
	nodeValues[11]=9*g3[1]-9*g3[2]-9*g3[3]+9*g3[4]+
			6*g3[5]+3*g3[6]-6*g3[7]-3*g3[8]+
			6*g3[9]-6*g3[10]+3*g3[11]-3*g3[12]+
			4*g3[13]+2*g3[14]+2*g3[15]+g3[16];
	nodeValues[12]=-6*g3[1]+6*g3[2]+6*g3[3]-6*g3[4]-
			3*g3[5]-3*g3[6]+3*g3[7]+3*g3[8]-
			4*g3[9]+4*g3[10]-2*g3[11]+2*g3[12]-
			2*g3[13]-2*g3[14]-g3[15]-g3[16];
	nodeValues[13]=2*g3[1]-2*g3[3]+g3[9]+g3[11];
	nodeValues[14]=2*g3[5]-2*g3[7]+g3[13]+g3[15];
	nodeValues[15]=-6*g3[1]+6*g3[2]+6*g3[3]-6*g3[4]-
			4*g3[5]-2*g3[6]+4*g3[7]+2*g3[8]-
			3*g3[9]+3*g3[10]-3*g3[11]+3*g3[12]-
			2*g3[13]-g3[14]-2*g3[15]-g3[16];
	nodeValues[16]=4*g3[1]-4*g3[2]-4*g3[3]+4*g3[4]+
			2*g3[5]+2*g3[6]-2*g3[7]-2*g3[8]+
			2*g3[9]-2*g3[10]+2*g3[11]-2*g3[12]+
			g3[13]+g3[14]+g3[15]+g3[16];

	// Sums slots 1 to 16. Example: if all 16 nodes equal c, every difference is 0 and only
	// coefficient 1 stays c, so the result is c*basis[1] = c.
	shift_value = 0;
	for (int ii=1; ii<g3.length; ii++){
		shift_value += nodeValues[ii]*basis[ii];

	}



}
}
