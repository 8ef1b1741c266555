/*
 * Reads a whole file into a byte array through RandomAccessFile. Any I/O failure returns null
 * rather than throwing, and that includes files of 2^31 bytes or more, which cannot fit in one
 * Java array.
 */
package com.akamai.android.amplite.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileUtils {

	  public static byte[] readFileToByteArray(final File file) {
			  RandomAccessFile f = null;
			  try {
			    f = new RandomAccessFile(file, "r");
			    long longlength = f.length();
			    // The cast truncates lengths above Integer.MAX_VALUE. Comparing the result back to
			    // the long catches that case, and the IOException thrown below is caught so the
			    // caller gets null.
			    int length = (int) longlength;
			    if (length != longlength)
				throw new IOException("File size >= 2GB");
			    byte[] data = new byte[length];
			    f.readFully(data);
			    return data;
			} catch (IOException e) {
			    return null;
			} finally {
			    if (null != f)
				try {
				    f.close();
				} catch (IOException e) {
				    e.printStackTrace();
				}
			}
	  }
	  
	  public static byte[] readFileToByteArray(final String url) {
		  File file = new File(url);
		  return readFileToByteArray(file);
	  }
  
}
