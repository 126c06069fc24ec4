/*
 * Looks up a shift value for one point in a binary grid file of little-endian doubles: a six-value
 * header followed by one double per node, row by row. loadArrays reads the header, rejects points
 * too close to the edge, and fills the 16 node numbers and basis terms. doInterpolation then reads
 * those nodes and hands them to BSplineInterpolation. The coordinates set by doInterpolation or
 * setCoordinates are shared state that loadArrays reads.
 */
package com.renveren.mobilemapperfield;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

class Interpolation_1D
{
private double phi, la, shift_value1;
/**
 * Holds the 1-based node numbers of the 4x4 neighbourhood; slot 0 is unused, as in basis.
 */
protected long[] nodeIndex = new long[17];
protected double basis[]=new double[17];
private String fileName;
public Interpolation_1D(String cfileName){
	fileName = "/data/data/" + MapActivity.class.getPackage().getName()+"/libdata/"+cfileName;
}

public void setCoordinates(double cphi, double cla){
	phi = cphi;
	la = cla;
}

public double getShift_value1(){
	return shift_value1;
}

protected static double readFP(RandomAccessFile in) throws IOException
{
	byte b0 = in.readByte();
	byte b1 = in.readByte();
	byte b2 = in.readByte();
	byte b3 = in.readByte();
	byte b4 = in.readByte();
	byte b5 = in.readByte();
	byte b6 = in.readByte();
	byte b7 = in.readByte();

	// The file stores each double least significant byte first, while DataInputStream.readDouble
	// expects most significant first, so the bytes are reversed.
	byte[] bytes = {b7,b6,b5,b4,b3,b2,b1,b0};
	DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
	 double x = dis.readDouble();
	return x;
}
protected int loadArrays(RandomAccessFile in){
	double minE,maxE,minN,maxN,stepE,stepN;

	try {
		in.seek(0); 
		minE = readFP(in); 
		maxE = readFP(in); 
		minN = readFP(in); 
		maxN = readFP(in); 
		stepE = readFP(in); 
		stepN = readFP(in);
	} catch (IOException e) {
		e.printStackTrace();
		return -1;
	}

	// Number of nodes per row; for example, minE 0, maxE 10 and stepE 0.5 give 21.
	long nrjx =Math.round((maxE-minE)/stepE +1); //считает кол-во колонок

	// The one-step margin keeps nodcolx at least 1 and nodcolx+2 at most the last column, so all
	// 16 nodes exist; the same holds for rows.
	if(la <= minE+stepE || la >= maxE-stepE  ||
			phi <= minN+stepN || phi >= maxN-stepN  )
		return -1;

	long nodcolx,nodliny; //Координаты, указывающие номер узла интерполяции, ближайшего к точке запроса с меньшими X и Y.
	nodcolx = (long)Math.abs(Math.round((int) ((la-minE)/stepE)));
	nodliny = (long)Math.abs(Math.round((int) ((phi-minN)/stepN)));

	double xk,yk;
	xk=minE + nodcolx * stepE; //Координаты точки меньше
	yk=minN + nodliny * stepN;
	// xk and yk become the offset within the cell in units of one step, in [0,1).
	xk = (la-xk)/stepE;
	yk= (phi-yk)/stepN;
	//Тут определим базисы для bsplain

	basis[1]=1;
	// basis[1 + i + 4j] holds xk^i times yk^j, matching the coefficient order BSplineInterpolation
	// produces.
	basis[2]=xk;
	basis[3]=xk*xk;
	basis[4]=xk*xk*xk;
	basis[5]=yk;
	basis[6]=xk*yk;
	basis[7]=xk*xk*yk;
	basis[8]=xk*xk*xk*yk;
	basis[9]=yk*yk;
	basis[10]=xk*yk*yk;
	basis[11]=xk*xk*yk*yk;
	basis[12]=xk*xk*xk*yk*yk;
	basis[13]=yk*yk*yk;
	basis[14]=xk*yk*yk*yk;
	basis[15]=xk*xk*yk*yk*yk;
	basis[16]=xk*xk*xk*yk*yk*yk;


	//Тут подставим окрестность из 16 узлов
	nodeIndex[6] = nodcolx+nodliny*nrjx+1;
	// Covers rows nodliny-1 to nodliny+2, with four consecutive nodes in each starting one column
	// before the cell; node 6 is the cell's lower-left corner. Node n lies at byte 48 + 8*(n-1).
	nodeIndex[1] = nodcolx+(nodliny-1)*nrjx;
	nodeIndex[2] = nodcolx+(nodliny-1)*nrjx+1;
	nodeIndex[3] = nodcolx+(nodliny-1)*nrjx+2;
	nodeIndex[4] = nodcolx+(nodliny-1)*nrjx+3;
	nodeIndex[5] = nodcolx+(nodliny)*nrjx;
	nodeIndex[7] = nodcolx+(nodliny)*nrjx+2;
	nodeIndex[8] = nodcolx+(nodliny)*nrjx+3;
	nodeIndex[9] = nodcolx+(nodliny+1)*nrjx;
	nodeIndex[10] = nodcolx+(nodliny+1)*nrjx+1;
	nodeIndex[11] = nodcolx+(nodliny+1)*nrjx+2;
	nodeIndex[12] = nodcolx+(nodliny+1)*nrjx+3;
	nodeIndex[13] = nodcolx+(nodliny+2)*nrjx;
	nodeIndex[14] = nodcolx+(nodliny+2)*nrjx+1;
	nodeIndex[15] = nodcolx+(nodliny+2)*nrjx+2;
	nodeIndex[16] = nodcolx+(nodliny+2)*nrjx+3;

	return 0;
}
/**
 * Returns 0 and sets shift_value1 on success. Returns -1 if the file cannot be opened or read, the
 * point falls inside the edge margin, or any node carries the 999 value.
 */
public int doInterpolation(double cphi, double cla){
	phi = cphi;
	la = cla;

	double[] nodeValues = new double[17];

	try {

		RandomAccessFile xin = new RandomAccessFile(fileName,"r");

		if(loadArrays(xin) == -1) { xin.close(); return -1; }



		double value;
		int ii=1;
		boolean outside = false;
		try{
			while (ii <=16){

				xin.seek(nodeIndex[ii]*8 - 8 + 48); // 48-byte header of six doubles
				value = readFP(xin);
				// The value is truncated to int before comparing, so anything from 999.0 up to
				// just under 1000 sets the flag. Reading continues, and the file is closed before
				// returning.
				if (Math.round((int) value) == 999) outside = true;
				nodeValues[ii]=value;
				ii++;
			}
			xin.close();
			if(outside) return -1;
		}catch (IOException e){
			e.printStackTrace();
			xin.close();
			return -1;
		}


		BSplineInterpolation bsi = new BSplineInterpolation();
		bsi.doBSInterpolation(basis, nodeValues);

		shift_value1 = bsi.getShift_value();

	} catch (IOException e) {
		e.printStackTrace();
		return -1;
	}
		return 0;
}

}
