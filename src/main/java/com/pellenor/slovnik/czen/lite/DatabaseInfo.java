/*
 * Supplies the download location and expected zip size, and ensures the local database directory
 * exists before downloading.
 */
package com.pellenor.slovnik.czen.lite;

import java.io.File;

public class DatabaseInfo {
	public String dbPath;
	public int dbZipSize;
	
	public void GetInfo()
	{
		dbPath = "http://dictionary.example/projects/dict/db-czen-lite.zip";
		// The downloaded byte count must equal this exactly, otherwise the zip is deleted and the
		// download fails.
		dbZipSize = 6173852;
	}
	
	public boolean CheckDirectory()
	{
		File dbdir = new File(DatabaseHelper.DATABASE_PATH);
		return dbdir.isDirectory() || dbdir.mkdirs();
	}
}
