/*
 * Holds localized message strings, which NLS fills from the named bundle when the class first
 * loads.
 */
package com.ibm.build.suppliers;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * BUNDLE_NAME
	 */
	private static final String BUNDLE_NAME = "com.ibm.build.suppliers.messages";//$NON-NLS-1$

	/**
	 * SupplierInfo formats this with the rules location when that location cannot be read.
	 */
	public static String Util_unableToOpenLocation;

	/**
	 * Prevent instantiation
	 */
	private Messages() {
	}

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
}
