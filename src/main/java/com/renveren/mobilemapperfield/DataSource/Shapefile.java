package com.renveren.mobilemapperfield.DataSource;

import org.gdal.ogr.Driver;
import org.gdal.ogr.ogr;

public class Shapefile {

	/**
	 * Gets the SHP driver with the default encoding applied based off of locale.
	 * @return A Driver object representing the GDAL driver.
	 */
	public static Driver getDriver()
	{
		if (ogr.GetDriverCount() < 1)
			ogr.RegisterAll();
		
		Driver drv = ogr.GetDriverByName("ESRI Shapefile");
		
		// The encoding follows the default locale at call time. A Russian locale, for example,
		// gives OEM 866 and ANSI 1251.
		Codepage enc = new Codepage();
		drv.SetMetadataItem("OEM_ENCODING", enc.getCurrentOemEncoding());
		drv.SetMetadataItem("ANSI_ENCODING", enc.getCurrentAnsiEncoding());
		
		return drv;
	}
}
