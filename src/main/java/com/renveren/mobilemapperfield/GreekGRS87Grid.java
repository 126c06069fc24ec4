/*
 * Loads the easting and northing correction grids on a background thread, then answers per-point
 * corrections by delegating to one GreekGRS87GridFile each. Corrections are meaningful only after
 * loading finishes, and bLoadGrid records whether it succeeded.
 */
package com.renveren.mobilemapperfield;

import android.os.AsyncTask;

class GreekGRS87Grid extends AsyncTask<Void, Void, Boolean>{
	
	private static final String estingGridName = "dE_2km_V1-0.grd";
	private static final String northingGridName = "dN_2km_V1-0.grd";
	protected boolean bLoadGrid = false;

	private GreekGRS87GridFile m_Xfile = new GreekGRS87GridFile();
	private GreekGRS87GridFile m_Yfile = new GreekGRS87GridFile();
	
	@Override
	protected Boolean doInBackground(Void... arg0) {
		bLoadGrid = LoadData();
		return bLoadGrid;
	}

	public boolean LoadData(){
		boolean bOk = m_Xfile.LoadData(estingGridName);
		// Short-circuits: if the easting grid fails to load, the northing grid is never read.
		bOk = bOk && m_Yfile.LoadData(northingGridName);
		
		return bOk;
	}
	
	public double GetEastingCorrection(double dX, double dY) {
		return m_Xfile.GetCorrection(dX, dY);
	}

	public double GetNorthingCorrection(double dX, double dY) {
		return m_Yfile.GetCorrection(dX, dY);
	}
}
