/*
 * Applies a four-parameter 2D similarity transform: shifts tE and tN, a scale change dm in parts
 * per million, and a rotation Rz converted from arcseconds to radians. doTransformation stores its
 * result for getEastt and getNortht.
 */
package com.renveren.mobilemapperfield;

class Helmert2D {
	private double tE,tN,dm,Rz;
	private double Eastt;
	private double Northt;
	
	Helmert2D( double ctE, double ctN, double cdm, double cRz){
		tE = ctE;
		tN = ctN;
		dm = cdm;
		Rz = cRz;
	}
	
	public double getEastt(){
		return Eastt;
	}
	public double getNortht(){
		return Northt;
	}
	
	public void doTransformation(double Easts, double Norths){
		double m =1+dm*0.000001;
		double RzRad = Rz*Math.PI/648000.0;
		Eastt = m*Easts*Math.cos(RzRad)-m*Norths*Math.sin(RzRad)+tE;
		Northt = m*Norths*Math.cos(RzRad)+m*Easts*Math.sin(RzRad)+tN;
	}
	
}
