/*
 * Loads Properties from a file beside the code location, from a file path, or from a classpath
 * resource. On each failure it catches, it returns a Properties object, empty or partly filled,
 * instead of throwing.
 */
package com.cyridor.util;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PropertiesLoader {
	static Logger logger = Logger.getLogger(PropertiesLoader.class);

	public static Properties fromLocalFile(String filename){
		try {
			// Resolves the name against the directory that FileUtil takes from the code location.
			return fromFile(FileUtil.getLocalFilePath(filename));
		} catch (UnsupportedEncodingException ex) {
			logger.warn(ex.getMessage(), ex);
			return new Properties();
		}
	}
	
	public static Properties fromFile(String filePath) {
		// Create new properties
		Properties properties = new Properties();

		try {
			// Load properties
			try (InputStream in = new DataInputStream(new FileInputStream(filePath))) {
				properties.load(in);
				return properties;
			}
    	} catch (FileNotFoundException ex){
    	    // A missing file is only logged at info level and gives empty properties.
    	    logger.info("Could not find: "+filePath);
    	} catch (IOException ex) {
			// A read error partway through keeps the keys loaded before it.
			logger.warn(ex.getMessage(), ex);
		}
		
		return properties;
	}

	public static Properties fromResource(String path) {
		Properties properties = new Properties();
		InputStream is = Thread.currentThread().getContextClassLoader()
				.getResourceAsStream(path);
		if (is != null) {
			// try (is) closes the resource stream after loading; an absent resource leaves is null
			// and skips loading, and a read error here is dropped silently.
			try (is) {
				properties.load(is);
			} catch (IOException ex) {
			}
		}
		return properties;
	}
}
