/*
 * Reads a grid whose nodes each hold an easting double followed by a northing double, and runs the
 * bicubic evaluation twice to give separate easting and northing shifts. Header parsing, edge
 * checks and the basis come from Interpolation_1D.loadArrays. Results are read through
 * getShift_value_E and getShift_value_N after a 0 return.
 */
package com.renveren.mobilemapperfield;

import java.io.IOException;
import java.io.RandomAccessFile;

class Interpolation_2D extends Interpolation_1D 
{
	private double shift_value_E, shift_value_N;
	/**
	 * Kept here because the parent's path field is private.
	 */
	private String fileName;
	public Interpolation_2D(String cfileName) {
		super(cfileName);
		fileName = "/data/data/" + MapActivity.class.getPackage().getName() +"/libdata/" +cfileName;
	}

	public double getShift_value_E(){
		return shift_value_E;
	}
	public double getShift_value_N(){
		return shift_value_N;
	}

	@Override
	public int doInterpolation(double cEast, double cNorth){
		// The parent stores phi first, so the northing goes there and the easting becomes la.
		super.setCoordinates(cNorth, cEast);
		double[] nodeValues2E = new double[17];
		double[] nodeValues2N = new double[17];

		try {
			RandomAccessFile xin = new RandomAccessFile(fileName,"r");
			try {
			if(loadArrays(xin) == -1) return -1;

			double value;
			int ii=1;
			boolean outside = false;
			try{
				while (ii <=16){


					// Each node takes 16 bytes: the easting at offset 48 + 16*(n-1), and the
					// northing 8 bytes later.
					xin.seek(nodeIndex[ii]*16 - 16 + 48);  // 48-byte header of six doubles
					value = readFP(xin);
					if (Math.round((int) value) == 999) outside = true;
					nodeValues2E[ii]=value;

					xin.seek(nodeIndex[ii]*16 - 8 + 48);  // 48-byte header of six doubles
					value = readFP(xin);
					if (Math.round((int) value) == 999) outside = true;

					nodeValues2N[ii]=value;
					ii++;
				}
				xin.close();
				if(outside) return -1;
			}catch (IOException e){
				e.printStackTrace();
				return -1;
			}
			} finally {
				xin.close();
			}

			BSplineInterpolation bsi = new BSplineInterpolation();
			// Each call reads only the arrays it is given, so one instance serves both passes.
			bsi.doBSInterpolation(basis, nodeValues2E);
			shift_value_E = bsi.getShift_value();

			bsi.doBSInterpolation(basis, nodeValues2N);
			shift_value_N = bsi.getShift_value();


		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}
	
  
}
