/*
 * Loads a whole file into a byte array sized from the file's reported length; a missing file
 * passes through unchanged, while any other read error is logged and rethrown as
 * CodeSignException.
 */
package GalveLio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class BinaryFile 
{	
	public static byte[] Read(String strPath)
                                     throws FileNotFoundException, CodeSignException
	{
		byte[] bFileBuf = null;
		FileInputStream inFile = null;
		try
		{
			File fileFile = new File(strPath);
			inFile = new FileInputStream(fileFile);
			
			// The length is taken once before reading, and an empty file gives a zero-length
			// array.
			bFileBuf = new byte[(int) fileFile.length()];
			inFile.read(bFileBuf);
		}
		catch (FileNotFoundException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			JavaLogger.log("IOException " + e);
			throw new CodeSignException("Could not read " + strPath + ": " + e);
		}
		return bFileBuf;
	}
}
