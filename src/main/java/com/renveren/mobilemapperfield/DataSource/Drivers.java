package com.renveren.mobilemapperfield.DataSource;

import android.content.Context;

import java.io.File;
import java.util.Vector;

import org.gdal.ogr.Driver;
import org.gdal.ogr.ogr;

public class Drivers {

	/**
	 * Gets the SHP driver with the default encoding applied based off of locale.
	 * @return A Driver object representing the GDAL driver.
	 */
	public static Driver getShpDriver()
	{
		// Delegates so the shapefile encoding is taken from the current locale on every call.
		return Shapefile.getDriver();
	}
	
	/**
	 * Gets an MIF driver.
	 * @return A Driver object representing the GDAL driver.
	 */
	public static Driver getMifDriver()
	{
		// The first caller registers every GDAL driver. Later calls reuse the registry.
		if (ogr.GetDriverCount() < 1)
			ogr.RegisterAll();
		
		Driver drv = ogr.GetDriverByName("MapInfo File");
		return drv;
	}
	
	/**
	 * Gets a CSV driver with the default geometry option applied.
	 * @return A Driver object representing the GDAL driver.
	 */
	public static Driver getCsvDriver()
	{
		if (ogr.GetDriverCount() < 1)
			ogr.RegisterAll();
		
		Driver drv = ogr.GetDriverByName("CSV");
		drv.SetMetadataItem("GEOMETRY", "AS_XYZ");
		return drv;
	}
	
	/**
	 * Gets a DXF driver with the header and trailer files added as metadata.
	 * @param context The parent Context in which the header and trailer files reside.
	 * @return A Driver object representing the GDAL driver.
	 */
	public static Driver getDxfDriver(Context context)
	{
		if (ogr.GetDriverCount() < 1)
			ogr.RegisterAll();
		
		Driver drv = ogr.GetDriverByName("DXF");
		// Both files are expected directly in the app data directory under these exact names.
		String dir = context.getApplicationInfo().dataDir; 
		drv.SetMetadataItem("HEADER", dir + File.separator + "header.dxf");
		drv.SetMetadataItem("TRAILER", dir + File.separator + "trailer.dxf");
		return drv;
	}
	
	/**
	 * Gets the DXF driver options with the header and trailer files populated.
	 * @param context The parent Context in which the header and trailer files reside.
	 * @return A Vector containing the options that should be passed to the <code>Driver.CreateDataSource</code> function.
	 */
	public static Vector<String> getDxfOpts(Context context)
	{
		// Builds the same two paths as getDxfDriver, as KEY=VALUE strings. Keep both methods in
		// step.
		String dir = context.getApplicationInfo().dataDir;
		
		Vector<String> options = new Vector<String>();
		options.add("HEADER=" + dir + File.separator + "header.dxf");
		options.add("TRAILER=" + dir + File.separator + "trailer.dxf");
		return options;
	}
}
