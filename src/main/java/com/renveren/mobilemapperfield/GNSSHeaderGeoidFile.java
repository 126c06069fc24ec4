package com.renveren.mobilemapperfield;

/**
 * Plain field holder with no parsing; headerSize is the constant 119 on every instance.
 */
class GNSSHeaderGeoidFile {
	short stb;
	short versionNumber;
	double minLat;
	double minLon;
	double maxLat;
	double maxLon;
	int nbLat;
	int nbLon;
	int nMode;
	int reserved2;
	String name = null;
	char ident;
	String comment = null;
	String date = null;
	final int headerSize=119;
}
