package com.ibm.build.suppliers;

import com.ibm.cic.author.core.internal.operations.IOpLogger;
import com.ibm.cic.common.core.utils.Encodings;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.logging.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

public class Util {

	/**
	 * Shortcut for writing the latest properties file
	 * @param latestPropertiesFile
	 * @param targetPropertiesKey
	 * @param targetPropertiesLocation
	 * @throws IOException
	 */
	public static final void writeLatestProperties (File latestPropertiesFile, String targetPropertiesKey, String targetPropertiesLocation) throws IOException {
		// Prefixes are added only when missing. For example, key "abc" and location "x" become
		// "src.abc" and "repository.x".
		writeOrderedProperties(latestPropertiesFile, 
							   new String[]{(targetPropertiesKey.startsWith("src.")) ? targetPropertiesKey : "src." + targetPropertiesKey}, 
						       new String[]{(targetPropertiesLocation.startsWith("repository.")) ? targetPropertiesLocation : "repository." + targetPropertiesLocation});
	}
	/**
	 * Load a remote properties file using the given util and return the ordered keys
	 * @param remotePropertiesLocation The location of the properties
	 * @param util the implementation of ISupplierUtil that can load from the remote location
	 * @return an array of keys in the file or null if a problem is encountered
	 */
	public static String[] loadRemotePropertiesKeyOrder (String remotePropertiesLocation, ISupplierUtil util) {
		String [] keys = null;
		try {
			// A mapped local copy takes precedence over the remote location.
			File localFile = PathReplacementMapper.INSTANCE.getLocalPath(remotePropertiesLocation);
			if (localFile != null) {
				keys = loadPropertiesKeyOrder (new FileInputStream(localFile));
			} else {
				InputStream stream = util.getRemoteStream(remotePropertiesLocation);
				// getRemoteStream may give null, which gives the documented null result.
				keys = (stream == null) ? null : loadPropertiesKeyOrder (stream);
			}
		} catch (IOException e) {
			keys = null;
		}
		return keys;
	}
	
	
	/**
	 * Load the keys from a properties file inputstream in the order in which they apper in the file
	 * The file is assumed to be in Latin1 encoding
	 * @param stream The stream to be read
	 * @return an array of strings
	 * @throws IOException
	 */
	private static String[] loadPropertiesKeyOrder (InputStream stream) throws IOException {
		BufferedReader r = null;
		try {
			r = new BufferedReader(Encodings.LATIN1.reader(stream));
			String line;
			// Captures the key as the text before the first whitespace, ':' or '='. For example, "
			// src.a: x" yields "src.a". A line with no separator after the key is skipped.
			Pattern pat = Pattern.compile("^\\s*(.+?)\\s*[:=\\s]");
			Vector keyOrder = new Vector();
			while ((line = r.readLine()) != null) {
				Matcher mat = pat.matcher(line);
				if (mat.find()) {
					keyOrder.add(mat.group(1));
				}
			}
			String[] keys = new String[keyOrder.size()];
			keyOrder.toArray(keys);
			return keys;
		} finally {
			// Both the reader and the underlying stream are closed, whichever one was opened.
			FileUtil.close(stream);
			FileUtil.close(r);
		}
	}
	
	/**
	 * Keeps only "src." keys, in their original order. Returns an empty array if none match.
	 */
	public static String [] getSrcKeyOrder (String [] keyOrder) {
		String src = "src.";
		Vector srcOrder = new Vector();
		for (int i = 0; i < keyOrder.length; i++) {
			String s = keyOrder[i];
			if (s.startsWith(src)) {
				srcOrder.add(s);
			}
		}
		String [] result = new String [srcOrder.size()];
		srcOrder.toArray(result);
		return result;
	}
	/**
	 * This method writes the input keys and values as property=value statements to the
	 * specified output file in the order supplied
	 * @param outputFile
	 * @param orderedKeys
	 * @param orderedValues
	 * @throws IOException
	 */
	public static final void writeOrderedProperties(File outputFile, String [] orderedKeys, String [] orderedValues) throws IOException {
		BufferedWriter bw = null;
		int len = 0;
		// Finds the longest key so every value starts in the same column. For example, with keys
		// "a" and "abc" the lines are "a   = v" and "abc = v".
		for (int i = 0; i < orderedKeys.length; i++) {
			String key = orderedKeys[i];
			len=key.length() > len ? key.length() : len;
		}
		try {
			bw = new BufferedWriter(Encodings.LATIN1.writer(outputFile));
			for (int i = 0; i < orderedKeys.length; i++) {
				String key = orderedKeys[i];
				// orderedValues must be at least as long as orderedKeys.
				String value = orderedValues[i];
				key=key+getWhitespace(key.length(), len);
				bw.write(key+" = "+value);
				bw.newLine();
			}
			bw.flush();
		} finally {
			FileUtil.close(bw);
		}
	}
	/**
	 * Pads keyLen up to min. Returns an empty string when keyLen is already min or more.
	 */
	private static String getWhitespace(int keyLen, int min) {
		StringBuffer sb = new StringBuffer();
		while (keyLen < min) {
			sb.append(" ");
			keyLen++;
		}
		return sb.toString();
	}
	/**
	 * Load the properties
	 * @param location the file location
	 * @param util the ISupplierUtil implementation that can access the location to be loaded
	 * @return the loaded properties
	 * @throws IOException
	 */
	public static Properties loadRemoteProperties(String location, ISupplierUtil util) throws IOException {
		Properties p = new Properties();
		File f = PathReplacementMapper.INSTANCE.getLocalPath(location);
		InputStream is = null;
		try {
			if (f != null) {
				is = new FileInputStream(f);
			} else {
				is = util.getRemoteStream(location);
			}
			// getRemoteStream may give null, which becomes an IOException here.
			if (is == null) throw new IOException(MessageFormat.format(Messages.Util_unableToOpenLocation, new String [] {location}));
			p.load(is);
		} finally {
			FileUtil.close(is);
		}
		return p;
	}
	/**
	 * Join the given strings with the '/' separator
	 * @param strings the strings to be joined
	 * @return a string concatenation of the supplied names using the '/' separator
	 */
	public static String concat (String [] strings) {
		if (strings.length < 1) {
			return "";
		}
		StringBuffer sb = new StringBuffer(strings[0]);
		for (int i = 1; i < strings.length; i++) {
			//remove a leading slash
			if (strings[i].startsWith("/")) {
				// This changes the caller's array in place, and the next iteration's check uses
				// the stripped element. For example, {"a/", "/b", "c"} gives "a/b/c". A leading
				// slash on the first element is kept.
				strings[i] = strings[i].substring(1);
			}
			//add a separator unless the previous part already ends with one
			if (!strings[i-1].endsWith("/")) {
				sb.append("/");
			}
			sb.append(strings[i]);
		}
		return sb.toString();
	}
	/**
	 * Resolve a property to a remote path, or a path relative to the remote repository root
	 * @param key the key to resolve
	 * @param rules the rules to lookup the key in
	 * @param util an implementation of the ISupplierUtil interface that can locate a rules file remotely
	 * @param depth the current recursion depth, used for log indentation
	 * @return the path in the remote repository corresponding to the key 
	 * @throws IOException if unable to fully resolve the key
	 */
	public static String resolveValue(String key, Properties rules, ISupplierUtil util, int depth) throws IOException {
		key = key.trim();
		// A missing key resolves to "NONE". That value has no known prefix, so it is returned
		// unchanged.
		String value = rules.getProperty(key, "NONE").trim();
		// Only the outermost call logs the header and the final value. depth otherwise only
		// affects logging.
		if (depth == 0) {
			print ("Resolving "+key, depth);
			print (key+"= "+value, depth + 1);
		}
		if (value.startsWith("repository.")) {
			value = value.substring("repository.".length());
			print(key+" = "+value, depth + 1);
		} else if (value.startsWith("latest.")) {
			print(MessageFormat.format("Looking up {0} at {1}", new String [] {key, value.substring("latest.".length())}), depth + 1);
			// "latest.<location>" loads the properties at that location and resolves the same key
			// there.
			value = resolveValue(key, loadRemoteProperties(value.substring("latest.".length()), util), util, depth + 1);
			
		} else if (value.startsWith("src.")) {
			// "src.<key>" resolves the referenced key in the same rules, then looks up the
			// original key in that location's buildSuppliers.properties.
			String suppliersFileLocation = Util.concat(new String[]{resolveValue(value, rules, util, depth + 1), "buildSuppliers.properties"});
			// An unresolved reference yields "NONE/buildSuppliers.properties", which is detected
			// here.
			if (suppliersFileLocation.startsWith("NONE")) {
				throw new IOException(MessageFormat.format("Unable to resolve key {0}.  It references key {1} which could not be resolved.", new String [] {key, value}));
			}
			print(MessageFormat.format("Looking up {0} at {1}", new String [] {key, suppliersFileLocation}), depth + 1);
			value = resolveValue (key, loadRemoteProperties(suppliersFileLocation, util), util, depth + 1);
		}
		if (depth == 0) {
			print (key+" = "+value, 0);
			print ("", 0);
		}
		return value;
	}
	
	/*
	 * Logging
	 */
	private static boolean verbose = false;
	/**
	 * Always logs to the logger. Console output, indented with one tab per level, appears only
	 * when verbose.
	 */
	private static void print(String msg, int indent) {
		logger.info(msg+"(level "+indent+")");
		if (verbose) {
			while (indent-- > 0) {
				System.out.print("\t");
			}
			System.out.println(msg);
		}
	}

	private static final Logger logger = Logger.getLogger(SupplierInfo.class);
    private static class WrappedLog implements IOpLogger {

		public void logError(String msg, Throwable e) {
			logger.error(e, msg, new Object[]{});
		}

		public void logError(String error) {
			logger.error(error);
		}

		public void logError(Throwable e) {
			logger.error(e);
		}

		public void logException(CoreException ex) {
			logger.error(ex);
		}

		public void logInfo(String str) {
			logger.info(str);
		}

		public void logStatus(IStatus status) {
			// For errors, the message and the exception are logged separately. Severities other
			// than ERROR and WARNING go to info.
			switch (status.getSeverity()) {
			case IStatus.ERROR: 
				logger.error(status.getMessage());
				if (status.getException() != null) {
					logError(status.getException());
				}
				break;
			case IStatus.WARNING: 
				logger.warning(status.getMessage());
				break;
			default:
				logInfo(status.getMessage());
			}
		}
    }

	/**
	 * Recursively delete the given directory/file
	 * @param file the directory/file to be deleted
	 * @return true if the directory/file was deleted
	 */
	public static boolean deleteDir(File file) {
		if (file.isDirectory()) {
			File [] kids = file.listFiles();
			for (int i = 0; i < kids.length; i++) {
				// Children are deleted first because a directory must be empty to be deleted. Only
				// the top-level result is returned.
				deleteDir(kids[i]);
			}
			return file.delete();
		} else {
			return file.delete();
		}
	}
	
	public static void sleep(int seconds) {
		try {
			// An interrupt ends the wait early and is not rethrown.
			Thread.sleep(seconds * 1000);
		} catch (InterruptedException e) {}
	}
	/**
	 * Return a logging tool
	 * @return a logger that forwards to this class's log
	 */
	public static IOpLogger getLogger() {
		return new WrappedLog();
	}
	
	public static void setVerbose(boolean verbose) {
		Util.verbose = verbose;
	}
}
