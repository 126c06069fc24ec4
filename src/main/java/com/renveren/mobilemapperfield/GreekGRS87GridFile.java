/*
 * Reads a text grid into an integer cache and returns bilinearly interpolated values for points
 * inside it. The grid has a five-line header followed by one whitespace-separated row per line.
 * LoadData must run first, because ReadHeader sets the extents and sizes that IsInFile and
 * GetCorrection rely on. Points outside the grid, or an unloaded grid, yield 0.
 */
package com.renveren.mobilemapperfield;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

class GreekGRS87GridFile {
	private FileInputStream fGrid = null;
	private BufferedReader gridReader = null;
	private double m_dNorthMin;
	private double m_dEastMin;
	private double m_dStep;
	private int m_nRowCount;
	private int m_nColCount;
	/**
	 * Indexed row-major as [row][col], with rows counting northward from m_dNorthMin. Each value
	 * is stored in hundredths, rounded half away from zero.
	 */
	private int[][] m_Cache;
	
	protected boolean ReadHeader(){
		boolean bOk = true;
		m_nRowCount = 0;
		m_nColCount = 0;
		
		for (int i=1; i<6; ++i){
			try{
				String gridLine = gridReader.readLine();
				if (gridLine == null){
					return false;
				}
				gridLine = gridLine.replace(" ", "");
				switch (i){
				case 1: m_nRowCount = Integer.valueOf(gridLine); break;
				case 2: m_nColCount = Integer.valueOf(gridLine); break;
				case 3: m_dStep = Double.valueOf(gridLine); break;
				case 4: m_dNorthMin = Double.valueOf(gridLine); break;
				case 5: m_dEastMin = Double.valueOf(gridLine); break;
				default: break;
				}
			}catch(IOException e) {
				e.printStackTrace();
				break;
			}
		}
		
		// Zero or negative sizes fail the header, including sizes left at 0 by an early
		// IOException.
		if ((m_nRowCount < 1) || (m_nColCount < 1)){
			bOk = false;
		}
		
		return bOk;
	}
	
	public boolean LoadData(String sGridFileName) {

		boolean bOk = true;

		try {
			fGrid = new FileInputStream("/data/data/" + MapActivity.class.getPackage().getName() +"/libdata/" +sGridFileName);
			gridReader = new BufferedReader(new InputStreamReader(fGrid));
			bOk = ReadHeader();
			if (bOk == false){
				return false;
			}
			
			m_Cache = new int[m_nRowCount][m_nColCount];
			
			for (int nRow = 0; nRow < m_nRowCount; ++nRow){					
				String gridLine = gridReader.readLine();
				if (gridLine == null){
					return false;
				}
				// Collapses runs of spaces, drops one leading space, then splits. Items beyond
				// m_nColCount are ignored, and fewer items fail the load. Returns inside the try
				// still reach the finally block, which closes both streams.
				gridLine = gridLine.replace("   ", " ").replace("  ", " ");
				if (gridLine.indexOf(" ") == 0){
					gridLine = gridLine.substring(1);
				}
				String[] sRowItems = gridLine.trim().split(" +");
				if (sRowItems.length < m_nColCount){
					return false;
				}
				//fill data to cache				
				for (int nCol = 0; nCol < m_nColCount; ++nCol){
					double dtemp = Double.valueOf(sRowItems[nCol]);
					
					// Example: 1.234 becomes 123.9 and truncates to 123; -1.236 becomes -124.1 and
					// truncates to -124.
					if (dtemp > 0){
						dtemp = dtemp*100+0.5;
					}
					else{
						dtemp = dtemp*100-0.5;							
					}
					m_Cache[nRow][nCol] = (int)dtemp;
				}
				
			}
		} catch (FileNotFoundException e) {
			// A missing grid loads empty and gives no correction.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			bOk = false;
		} finally {
			try {
				if (gridReader != null){
					gridReader.close();
				}
				if (fGrid != null){
					fGrid.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
					

		return bOk;
	}

	protected boolean IsInFile(double dX, double dY){
		// Upper bounds are exclusive and stop one step short of the last row and column, so j+1
		// and i+1 in GetCorrection always index inside the cache.
		return ((dX >= m_dEastMin) && (dX < m_dEastMin + (m_nColCount - 1)*m_dStep) &&
				(dY >= m_dNorthMin) && (dY < m_dNorthMin + (m_nRowCount - 1)*m_dStep));
	}
		
	public double GetCorrection(double dX, double dY){
		double dResult = 0;
		
		if (!IsInFile(dX, dY)){
			return dResult;
		}
		
		// i and j give the lower-left node of the cell, and dK and dL are the fractions across it,
		// in [0,1).
		double dK = (dX - m_dEastMin)/m_dStep;
		int i = (int) dK;
		dK -= i;
		
		double dL = (dY - m_dNorthMin)/m_dStep;
		int j = (int) dL;
		dL -= j;
		
		double dmatrix[] = {0,0,0,0};
		dmatrix[0] = m_Cache[j][i];
		int i1 = i + 1;
		dmatrix[1] = m_Cache[j+1][i];
		dmatrix[2] = m_Cache[j][i1];
		dmatrix[3] = m_Cache[j+1][i1];
		
		// Bilinear blend of the four corners. Dividing by 10000 undoes the x100 cache scaling and
		// divides once more by 100, so a cache value of 123 at every corner gives 0.0123.
		dResult = dK      *(dmatrix[2]*(1-dL) + dL*dmatrix[3]);
		dResult+= (1 - dK)*(dmatrix[0]*(1-dL) + dL*dmatrix[1]);
		dResult = dResult/10000.0;
		
		return dResult;
	}
		
}
