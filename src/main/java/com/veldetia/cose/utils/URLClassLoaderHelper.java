package com.veldetia.cose.utils;

import com.veldetia.cose.configuration.COSELocation;
import com.veldetia.cose.exceptions.COSERuntimeException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A helper class to extract URLs of the jars provided for runtime
 * 
 */
public final class URLClassLoaderHelper {

	private static final String EXCEPTION_MESSAGE =
	  "Invalid jar location defined in configuration xml -> ";
	
	/** Not able to create an object of this class */
	private URLClassLoaderHelper() { }
	
	/**
	 * Walks directories depth-first, adding every file whose name ends in .jar and skipping other
	 * files.
	 */
	private static final void searchForJars(File location, List<URL> urls) throws MalformedURLException {
		if (location.isDirectory()) {
			for (File subdir : location.listFiles()) {
				searchForJars(subdir, urls);
			}
		}
		else if (location.getName().endsWith(SupportedExtension.JAR.getExtension())) {
			urls.add(location.toURI().toURL());
		}
	}
	
	/** A simple nested class to enumerate supported extensions */
	public static enum SupportedExtension {
		JAR(".jar");
		
		private String extension;
		
		private SupportedExtension(String extension) {
			this.extension = extension;
		}
		
		public String getExtension() { 
			return extension;
		}
	}
	
	/**
	 * Extract the URLs from the given locations
	 * @param locations
	 * @return
	 */
	public static URL[] parseLocation(COSELocation... locations) {
		List<URL> urls = new ArrayList<URL>();
		
		for (COSELocation location : locations) {
			File file = new File(location.getPath());
			
			// Any location that does not exist aborts the whole call, so no partial array is
			// returned.
			if (!file.exists()) {
				throw new COSERuntimeException(EXCEPTION_MESSAGE + location);
			}
			
			try {
				searchForJars(file, urls);
			} catch (MalformedURLException x) {
				throw new COSERuntimeException(EXCEPTION_MESSAGE + location, x);
			}
		}
		// URLs follow the order of the given locations; with no locations the array is empty.
		return urls.toArray(new URL[urls.size()]);
	}

}
