/*
 * Converts coordinates and heights for Romanian systems. It applies a 2D Helmert transform with
 * the fixed parameter sets in dV, and grid-based shifts read from binary GRD files.
 * Interpolation_1D places a point in a file's header-defined grid, picks the 4×4 block of nodes
 * around it and builds bicubic basis terms; Interpolation_2D reuses that setup to read paired
 * easting and northing shifts. BSplineInterpolation turns the 16 node values into bicubic
 * coefficients and evaluates them at the point. HMNETRS89 and ETRS89HMN add or subtract the 1D
 * shift, and like the interpolations return 0 on success and -1 when the point is outside the
 * grid, a node is flagged, or the file can't be read.
 */
package com.renveren.mobilemapperfield;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class CoordinateSystemRomania {

	private static String TAG = "CS.Romania";
	
	/**
	 * The suffix _A_B names the direction of each parameter set; the St70/OS reverse set is the
	 * exact negation of its forward set, while the St30 pair differs slightly.
	 */
	static class dV
	{
		static final String	NameFilegrd_R = "ETRS89_KRASOVSCHI42_2DJ.GRD";
		static final String	NameFilegrd_B = "ETRS89_Stereo30_2DJ.GRD";
		static final String	NameFilegrdz  = "EGG97_QGRJ.GRD";				//Interpolation 1D

		//OldStereo <-> Stereographic 1970
		public static final double dm_St70_OS = -0.11559991;
		public static final double tE_St70_OS = -119.7358;
		public static final double tN_St70_OS = -31.8051;
		public static final double Rz_St70_OS = 0.22739706;
		public static final double dm_OS_St70 = 0.11559991;
		public static final double tE_OS_St70 = 119.7358;
		public static final double tN_OS_St70 = 31.8051;
		public static final double Rz_OS_St70 = -0.22739706;

		public static final double dm_St30_OS = -13.97689927;
		public static final double tE_St30_OS = 32768.6284;
		public static final double tN_St30_OS = -13802.2702;
		public static final double Rz_St30_OS = 1006.26886393;
		public static final double dm_OS_St30 = 13.97707176;
		public static final double tE_OS_St30 = -32701.361;
		public static final double tN_OS_St30 = 13962.1632;
		public static final double Rz_OS_St30 = -1006.26886396;
	}
	
	// 2D Helmert transformation: scale dm in ppm, rotation Rz in arc seconds
	static class Helmert2D {	
		private double tE,tN,dm,Rz;
		private double Eastt,Northt;
		
		Helmert2D(double tE,double tN,double dm,double Rz)
		{
			super();
			this.tE=tE;
			this.tN=tN;
			this.dm=dm;
			this.Rz=Rz;
		}

		public double getEastt() {
			return Eastt;
		}

		public double getNortht() {
			return Northt;
		}

		/**
		 * Scale is 1 + dm·1e-6 and Rz goes from arc seconds to radians by π/648000, the number of
		 * seconds in 180°; e.g. dm 0.11559991 gives scale 1.00000011559991. Results are stored in
		 * Eastt and Northt, so the getters are meaningful only after this call.
		 */
		public void doTransformation(double East,double North)
		{
			double Cosin,Sinus,Roman;
			
			Roman=1+(dm*1e-6);
			Sinus=Rz *Math.PI/648000.;
			Cosin=Math.cos(Sinus);
			Sinus=Math.sin(Sinus);	
			this.Eastt=Roman*East*Cosin-Roman*North*Sinus+tE;
			this.Northt=Roman*North*Cosin+Roman*East*Sinus+tN;
		}
	}
	
	/**
	 * Adds the interpolated shift from the 1D height grid to the input height; the grid file is
	 * reopened on every call, and height keeps its previous value when -1 is returned.
	 */
	static class HMNETRS89
	{
		private double height;
		
		public double geth() {
			return height;
		}
		
		public int doTransformation(double latitude, double longitude, double hmn)
		{
			Interpolation_1D QGRJ = new Interpolation_1D(dV.NameFilegrdz) ;

			if (QGRJ.doInterpolation(latitude, longitude)==0)
			{
				height=hmn+QGRJ.getShift_value1();
				return 0;
			}
			else
				return -1;
		}
	}
	
	/**
	 * Subtracts the same grid shift that HMNETRS89 adds, so a round trip at the same point returns
	 * the starting height.
	 */
	static class ETRS89HMN
	{
		private double hMN;

		public double gethMN() {
			return hMN;
		}
		
		public int doTransformation(double latitude, double longitude, double ell)
		{
			Interpolation_1D QGRJ = new Interpolation_1D(dV.NameFilegrdz) ;

			if (QGRJ.doInterpolation(latitude, longitude)==0)
			{
				hMN=ell-QGRJ.getShift_value1();
				return 0;
			}
			else
				return -1;
		}
	}
	
	/**
	 * Each node in these files holds two doubles, the easting shift then the northing shift; node
	 * selection and basis terms come from the parent's loadArrays.
	 */
	static class Interpolation_2D extends Interpolation_1D
	{
		private double shift_value_E;
		private double shift_value_N;
		private String fileName;
		
		public Interpolation_2D(String filename) 
		{
			super(filename);
			// Keeps its own copy of the path because the parent's fileName is private.
			fileName="/data/data/" + MapActivity.class.getPackage().getName()
			+ "/" + "libdata/" + filename;
		}
		
		public double getShift_value_E() {
			return shift_value_E;
		}
		
		public double getShift_value_N() {
			return shift_value_N;
		}
		
		//interpolation of the easting and northing shifts
		@Override
		public int doInterpolation(double la, double phi)
		{
			// The first argument lands in la and the second in phi, the reverse of the parent's
			// doInterpolation(Latitude, Longitude).
			super.setCoordinates(phi, la);
			RandomAccessFile inputfile;
			double [] z_values_e = new double [17];
			double [] z_values_n = new double [17];
			double value;
			
			//open the file and read the values from the nodes 	
			try {
				inputfile = new RandomAccessFile (fileName, "r");
				if (loadArrays(inputfile)==0)
				{
					int m=0; //a variable that saves if there is NULL value or not
					try {
						for (int i=1;i<=16;i++)
						{
							// Node records are 16 bytes after a 48-byte header and numbered from
							// 1: node n's easting is at 48+16(n-1) and its northing 8 bytes later,
							// e.g. node 3 at offsets 80 and 88.
							inputfile.seek((nodeIndices [i]*16)-16+48);
							value=readFP(inputfile);
							// A node whose value truncates to 999 marks the point invalid; the
							// loop still finishes, so the file is closed before -1 is returned.
							if (Math.round((int)value)==999) m=-1;
							z_values_e [i]=value;

							inputfile.seek((nodeIndices[i]*16)-8+48);
							value=readFP(inputfile);
							if (Math.round((int) value)==999) m=-1;
							z_values_n [i]=value;
						}
						inputfile.close();
					} catch (IOException e) {
						Log.d(TAG,  e.toString());
						inputfile.close();
						return -1;
					}
					if (m!=0) return -1;
					
					BSplineInterpolation BSInt = new BSplineInterpolation();  
			        // doBSInterpolation overwrites the array it is given, so the easting and
			        // northing values are kept in separate arrays.
			        BSInt.doBSInterpolation(basisFunctions, z_values_e);
			        shift_value_E=BSInt.getShift_value();
			        
			        BSInt.doBSInterpolation(basisFunctions, z_values_n);
			        shift_value_N=BSInt.getShift_value();
					}
				else
				{
					inputfile.close();
					return -1;
				}
			} catch (IOException e1) {
				Log.d(TAG, e1.toString());
				return -1;
			}	
			return 0;
		}
	}
	
	/*******************
	 * 
	 * class Interpolation_1D
	 * 
	 * *********************/
	static class Interpolation_1D
	{
		//keeps the coordinates of the point
		private double phi;
		private double la;
		//keeps the indexes of nodes
		protected long [] nodeIndices = new long [17];
		//keeps the value of the shift on the point
		private double shift_value1;
		//keeps the values of the basis functions
		protected double [] basisFunctions = new double [17];
		private String fileName;
		
		public Interpolation_1D(String filename)
		{
			fileName="/data/data/" + MapActivity.class.getPackage().getName()
			+ "/" + "libdata/" + filename;
		}
		
		public void setCoordinates(double Latitude,double Longitude)
		{
			phi=Latitude;
			la=Longitude;
		}
		
		public double getShift_value1() {
			return shift_value1;
		}
		
		/**
		 * Stores the eight bytes in reverse so that DataInputStream's big-endian readDouble
		 * decodes a little-endian value; advances the file pointer by 8 and throws EOFException
		 * past the end.
		 */
		protected static double readFP(RandomAccessFile file)
		throws IOException
		{							// java 8 bytes swapped  BigEndian <-> LittleEndian
			byte []bytes=new byte[8];
			bytes[7]= file.readByte();
			bytes[6]= file.readByte();
			bytes[5]= file.readByte();
			bytes[4]= file.readByte();
			bytes[3]= file.readByte();
			bytes[2]= file.readByte();
			bytes[1]= file.readByte();
			bytes[0]= file.readByte();
			return new DataInputStream(new ByteArrayInputStream(bytes)).readDouble();
		}
		
		//read the coordinates of the nodes from the file
		protected int loadArrays(RandomAccessFile inputfile)
		{
			// The header holds six doubles (X range, Y range, X and Y spacing), 48 bytes in all,
			// which is why every node offset adds 48.
			double Xleft,Xright,Yleft,Yright,hX,hY; 
	
			try {
				inputfile.seek(0);
				Xleft  =readFP(inputfile);
				Xright =readFP(inputfile);
				Yleft  =readFP(inputfile);
				Yright =readFP(inputfile);
				hX=readFP(inputfile);
				hY=readFP(inputfile);
			} 
			catch (IOException e) {
				Log.d(TAG,  e.toString());
				return -1;
			}

			//number of nodes per row
			long LLines; 	
			// Nodes per row along X, e.g. Xleft 20, Xright 30 and hX 0.5 give 21; rows are never
			// counted.
			LLines=Math.round(((Xright-Xleft)/hX)+1);
			// A one-cell margin on every side keeps the 4×4 block, from one node before to two
			// after, inside the grid; a point exactly on the margin is rejected.
			if ((la<=Xleft+hX) || (la>=Xright-hX) || //check if the point is out of the range
					(phi<=Yleft+hY) || (phi>=Yright-hY))
				return -1;

			long p_i, p_j;
			double grad_i,grad_j;
			//indexes of the 16 nodes arround the point
			p_i=Math.abs(Math.round((int)((la-Xleft)/hX))); 
			p_j=Math.abs(Math.round((int)((phi-Yleft)/hY)));

			grad_i=(la-(Xleft+(double)p_i*hX))/hX;
			grad_j=(phi-(Yleft+(double)p_j*hY))/hY;

			//fills the array of the basis functions
			basisFunctions [1]=1.;
			basisFunctions [2]=grad_i;
			basisFunctions [3]=grad_i*grad_i;
			basisFunctions [4]=grad_i*grad_i*grad_i;
			basisFunctions [5]=grad_j;
			basisFunctions [6]=grad_i*grad_j;
			basisFunctions [7]=grad_i*grad_i*grad_j;
			basisFunctions [8]=grad_i*grad_i*grad_i*grad_j;
			basisFunctions [9]=grad_j*grad_j;
			basisFunctions [10]=grad_i*grad_j*grad_j;
			basisFunctions [11]=grad_i*grad_i*grad_j*grad_j;
			basisFunctions [12]=grad_i*grad_i*grad_i*grad_j*grad_j;
			basisFunctions [13]=grad_j*grad_j*grad_j;
			basisFunctions [14]=grad_i*grad_j*grad_j*grad_j;
			basisFunctions [15]=grad_i*grad_i*grad_j*grad_j*grad_j;
			basisFunctions [16]=grad_i*grad_i*grad_i*grad_j*grad_j*grad_j;

			//find the indexes of the 16 nodes 
			nodeIndices[6]=1+p_i+(p_j*LLines);		
			//first row (4 nodes)
			nodeIndices[1]=nodeIndices[6]-LLines-1;
			nodeIndices[2]=nodeIndices[1]+1;
			nodeIndices[3]=nodeIndices[2]+1;
			nodeIndices[4]=nodeIndices[3]+1;
			//second row 
			nodeIndices[5]=nodeIndices[6]-1;
			nodeIndices[7]=nodeIndices[6]+1;
			nodeIndices[8]=nodeIndices[6]+2;		
			//third row
			nodeIndices[9]=nodeIndices[5]+LLines; 
			nodeIndices[10]=nodeIndices[9]+1;
			nodeIndices[11]=nodeIndices[9]+2;
			nodeIndices[12]=nodeIndices[9]+3;
			//fourth row
			nodeIndices[13]=nodeIndices[9]+LLines;
			nodeIndices[14]=nodeIndices[13]+1;
			nodeIndices[15]=nodeIndices[13]+2;
			nodeIndices[16]=nodeIndices[13]+3;

			return 0;
		}
	
		//interpolation for gz 
		public int doInterpolation(double Latitude, double Longitude)
		{
			phi=Latitude;
			la=Longitude;
			
			RandomAccessFile inputfile;
			double [] z_values = new double [17];
			double value;
			
			//open the file and read the values from the nodes 	
			try {
				inputfile = new RandomAccessFile (fileName, "r");
				if (loadArrays(inputfile)==0)
				{
					int m=0;				//a variable that saves if there is NULL value or not
					try {
						for (int i=1;i<=16;i++)
						{
							// Single-value records are 8 bytes, so node n lies at 48+8(n-1).
							inputfile.seek((nodeIndices [i]*8)-8+48);
							value=readFP(inputfile);
							if (Math.round((int)value)==999) m=-1;
							z_values [i]=value;
						}
						inputfile.close();
					} catch (IOException e) {
						Log.d(TAG,  e.toString());
						inputfile.close();
						return-1;
					}
					if (m!=0) return -1;
					
					BSplineInterpolation BSInt = new BSplineInterpolation();  
			        BSInt.doBSInterpolation(basisFunctions, z_values);
			        shift_value1=BSInt.getShift_value();
					}
				else
				{
					inputfile.close();
					return -1;
				}
			} catch (IOException e1) {
				Log.d(TAG, e1.toString());
				return-1;
			}	
			return 0;
		}
	}	

	/*******************
	 * 
	 * class BSplineInterpolation
	 * 
	 * *********************/
	static class BSplineInterpolation
	{
		private double shift_value;

		//interpolation
		public void doBSInterpolation(double [] basisFunctions,double [] z_values)
		{
			// Entries 1-4 are the cell corners (nodes 6, 7, 10, 11); 5-8 are derivatives along i
			// at those corners from three-node one-sided differences taken into the block, 9-12
			// the same along j, and 13-16 centred cross differences over each corner's diagonal
			// neighbours.
			double [] bi_cubic_coef = new double [17];

			bi_cubic_coef [1]=z_values[6];
			bi_cubic_coef [2]=z_values[7];
			bi_cubic_coef [3]=z_values[10];
			bi_cubic_coef [4]=z_values[11];
			bi_cubic_coef [5]=(4*z_values[7]-z_values[8]-3*z_values[6])/2.;
			bi_cubic_coef [6]=(3*z_values[7]-4*z_values[6]+z_values[5])/2.;
			bi_cubic_coef [7]=(4*z_values[11]-z_values[12]-3*z_values[10])/2.;
			bi_cubic_coef [8]=(3*z_values[11]-4*z_values[10]+z_values[9])/2.;
			bi_cubic_coef [9]=(4*z_values[10]-z_values[14]-3*z_values[6])/2.;
			bi_cubic_coef [10]=(4*z_values[11]-z_values[15]-3*z_values[7])/2.;
			bi_cubic_coef [11]=(3*z_values[10]-4*z_values[6]+z_values[2])/2.;
			bi_cubic_coef [12]=(3*z_values[11]-4*z_values[7]+z_values[3])/2.;
			bi_cubic_coef [13]=(z_values[1]+z_values[11]-(z_values[3]+z_values[9]))/4.;
			bi_cubic_coef [14]=(z_values[2]+z_values[12]-(z_values[4]+z_values[10]))/4.;
			bi_cubic_coef [15]=(z_values[5]+z_values[15]-(z_values[7]+z_values[13]))/4.;
			bi_cubic_coef [16]=(z_values[6]+z_values[16]-(z_values[8]+z_values[14]))/4.;	

			// Overwrites the caller's array with polynomial coefficients in basisFunctions order,
			// e.g. entry 3 (grad_i²) is -3f0+3f1-2f0'-f1', the cubic Hermite form; the node values
			// passed in are lost.
			z_values [1]=bi_cubic_coef[1];
			z_values [2]=bi_cubic_coef[5];
			z_values [3]=-3*bi_cubic_coef[1]+3*bi_cubic_coef[2]-2*bi_cubic_coef[5]-bi_cubic_coef[6];
			z_values [4]=2*bi_cubic_coef[1]-2*bi_cubic_coef[2]+bi_cubic_coef[5]+bi_cubic_coef[6];
			z_values [5]=bi_cubic_coef[9];
			z_values [6]=bi_cubic_coef[13];
			z_values [7]=-3*bi_cubic_coef[9]+3*bi_cubic_coef[10]-2*bi_cubic_coef[13]-bi_cubic_coef[14];
			z_values [8]=2*bi_cubic_coef[9]-2*bi_cubic_coef[10]+bi_cubic_coef[13]+bi_cubic_coef[14];
			z_values [9]=-3*bi_cubic_coef[1]+3*bi_cubic_coef[3]-2*bi_cubic_coef[9]-bi_cubic_coef[11];
			z_values [10]=-3*bi_cubic_coef[5]+3*bi_cubic_coef[7]-2*bi_cubic_coef[13]-bi_cubic_coef[15];
			z_values [11]=9*bi_cubic_coef[1]-9*bi_cubic_coef[2]-9*bi_cubic_coef[3]+9*bi_cubic_coef[4]+6*bi_cubic_coef[5]+
			3*bi_cubic_coef[6]-6*bi_cubic_coef[7]-3*bi_cubic_coef [8]+6*bi_cubic_coef[9]-6*bi_cubic_coef[10]+
			3*bi_cubic_coef[11]-3*bi_cubic_coef[12]+4*bi_cubic_coef[13]+2*bi_cubic_coef[14]+2*bi_cubic_coef [15]+
			bi_cubic_coef [16];
			z_values [12]=-6*bi_cubic_coef[1]+6*bi_cubic_coef[2]+6*bi_cubic_coef[3]-6*bi_cubic_coef[4]-3*bi_cubic_coef[5]-
			3*bi_cubic_coef[6]+3*bi_cubic_coef[7]+3*bi_cubic_coef [8]-4*bi_cubic_coef[9]+4*bi_cubic_coef[10]-
			2*bi_cubic_coef[11]+2*bi_cubic_coef[12]-2*bi_cubic_coef[13]-2*bi_cubic_coef[14]-bi_cubic_coef [15]-
			bi_cubic_coef [16];
			z_values [13]=+2*bi_cubic_coef [1]-2*bi_cubic_coef [3]+bi_cubic_coef [9]+bi_cubic_coef [11];
			z_values [14]=+2*bi_cubic_coef [5]-2*bi_cubic_coef [7]+bi_cubic_coef [13]+bi_cubic_coef [15];
			z_values [15]=-6*bi_cubic_coef [1]+6*bi_cubic_coef [2]+6*bi_cubic_coef [3]-6*bi_cubic_coef [4]-
			4*bi_cubic_coef [5]-2*bi_cubic_coef [6]+4*bi_cubic_coef [7]+2*bi_cubic_coef [8]-3*bi_cubic_coef [9]+
			3*bi_cubic_coef [10]-3*bi_cubic_coef [11]+3*bi_cubic_coef [12]-2*bi_cubic_coef [13]-
			bi_cubic_coef [14]-2*bi_cubic_coef [15]- bi_cubic_coef [16];
			z_values [16]=+4*bi_cubic_coef [1]-4*bi_cubic_coef [2]-4*bi_cubic_coef [3]+4*bi_cubic_coef [4]+
			2*bi_cubic_coef [5]+2*bi_cubic_coef [6]-2*bi_cubic_coef [7]-2*bi_cubic_coef [8]+2*bi_cubic_coef [9]-
			2*bi_cubic_coef [10]+2*bi_cubic_coef [11]-2*bi_cubic_coef [12]+bi_cubic_coef [13]+bi_cubic_coef [14]+
			bi_cubic_coef [15]+ bi_cubic_coef [16];		

			// Sums entries 1 to 16, since index 0 is unused; at grad_i = grad_j = 0 only entry 1
			// remains, so the result equals node 6's value.
			shift_value=0.;
			for (int i=1; i< bi_cubic_coef.length; i++)
				shift_value+=z_values[i]*basisFunctions[i];
		}

		//return the value of the shift
		public double getShift_value() 
		{
			return shift_value;
		}
	}
}
