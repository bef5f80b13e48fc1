/*
 * Reads a text file line by line, decoding it as UTF-16 when it starts with a byte order mark and
 * with the platform default charset otherwise. The constructor opens the file once to read its
 * first two bytes, closes that stream, then reopens the file with the matching reader. For UTF-16
 * files the first line is read early so its mark can be removed, and readLine returns that line
 * before reading on.
 */
package app.core2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

public final class BomTextReader
{

    //Declaration and initialization of constants
    private static final byte[] BOM_LITTLE_ENDIAN =
    { (byte) 0xFF, (byte) 0xFE };

    private static final byte[] BOM_BIG_ENDIAN =
    { (byte) 0xFE, (byte) 0xFF };

    //Declaration and initialization of variables
    private boolean     hasBom      = false;
    private	boolean		littleEndian = true;
    private String      firstLine   = null;
    private	BufferedReader	reader = null;

    /** Creates a new instance of BomTextReader */
    public BomTextReader(File file) throws IOException
    {
        detectBom(new FileInputStream(file));
    	    	
    	if (hasBom)
    	{
        	reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), getCharsetName()));
            firstLine = reader.readLine();
            if (firstLine != null)
            {
            	// For example, a first line decoded as U+FEFF followed by "abc" becomes "abc".
            	firstLine = firstLine.substring(1);
            }
    	}
    	else
    	{
        	// Without a mark the file is decoded with the platform default charset.
        	reader = new BufferedReader(new FileReader(file));
    	}
    }
    
    // Explicit byte order keeps the BOM as the first decoded char, which the constructor strips
    private String getCharsetName()
    {
		return littleEndian ? "UTF-16LE" : "UTF-16BE";
    }

    private static boolean matchesPrefix(byte[] array, byte[] prefix) 
    {
        boolean match = true;
        
        // Compares index by index over the buffer's length and stops at the first mismatch, so
        // prefix must be at least that long.
        for (int i = 0; match && i < array.length; i++) 
        {
            if (array[i] == prefix[i]) 
            {
                match = true;
            }
            else 
            {
                match = false;
            }
        }
        return match;
    }

    private void detectBom(FileInputStream finLocal) throws IOException
    {
        int size = BOM_LITTLE_ENDIAN.length;
        byte[] buffer = new byte[size];

        // Reading fewer than two bytes, as with an empty or one-byte file, leaves hasBom false.
        if (finLocal.read(buffer) == size) 
        {
            if (matchesPrefix(buffer, BOM_LITTLE_ENDIAN)) 
            {
            	littleEndian = true;
            	hasBom = true;
            }
            else if (matchesPrefix(buffer, BOM_BIG_ENDIAN))
            {
            	littleEndian = false;
            	hasBom = true;
            }
        }

        finLocal.close();
    }

    public void close() throws IOException 
    {
    	if (reader != null)
    	{
    		reader.close();
    	}
    }

    public	String	readLine() throws IOException
    {
    	String line = null;
    	// The stripped first line is returned once, then reading continues from the reader.
    	if (firstLine != null)
    	{
    		line = firstLine;
    		firstLine = null;
    	}
    	else
    	{
    		line = reader.readLine();
    	}

    	return line;
    }

}
