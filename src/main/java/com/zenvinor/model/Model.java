package com.zenvinor.model;

public class Model {

	/**
	 * Names the temporary output file beside FileName: encryption renames it over the source,
	 * decryption leaves the plain copy there.
	 */
	public static String RTRenameFile(String FileName)
	{
		return FileName+".tmp";
	}
}
