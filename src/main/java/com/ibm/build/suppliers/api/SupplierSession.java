package com.ibm.build.suppliers.api;

import com.ibm.build.suppliers.ISupplierUtil;
import com.ibm.build.suppliers.SupplierInfo;
import com.ibm.build.suppliers.Util;

import java.util.Properties;

/**
 * An API for managing a session-scoped instance of SupplierInfo
 *
 */
public class SupplierSession {

	private SupplierInfo supplierInfo;
	private Properties fOriginalRules;

	/**
	 * System property naming the cache config location. If it is unset or empty, an empty config
	 * is used, so every setting read below is null.
	 */
	public static final String PROP_CACHE_CONFIG = "com.ibm.build.suppliers.cacheConfig";
	
	/**
	 * Constructor
	 * @param rulesToResolve This is the in-memory representation of the supplier rules to be resolved
	 * @param util An implementation of ISupplierUtil which can read the current and overriding supplier rules files
	 * @throws Exception if encounterd while attempting to load the rules
	 */
	public SupplierSession(Properties rulesToResolve, ISupplierUtil util) throws Exception {
		// An empty override location means the cache config decides.
		this (rulesToResolve, "", util);
	}

	/**
	 * Constructor
	 * @param rules This is the in-memory representation of the supplier rules to be resolved
	 * @param rulesToResolve the location of the overriding supplier rules; if empty, it is taken from the cache config
	 * @param util An implementation of ISupplierUtil which can read the current and overriding supplier rules files
	 * @throws Exception if encounterd while attempting to load the rules
	 */
	public SupplierSession (Properties rules, String rulesToResolve, ISupplierUtil util) throws Exception {
		// Only for getSupplierRules()
		fOriginalRules = (Properties) rules.clone();
		
		String configUri = System.getProperty(PROP_CACHE_CONFIG);
		Properties cacheConfigProperties ;
		if (configUri != null && configUri.length() > 0) {
			// A cache config is specified; load its properties
			cacheConfigProperties = Util.loadRemoteProperties(configUri, util);
		} else {
			// Default cache config
			cacheConfigProperties = new Properties();
		}
		// Check whether we should use the override (in the cacheConfig)
		if (rulesToResolve == null || rulesToResolve.equals("")) { // no explicit override
			// This stays null when the cache config has no override entry.
			rulesToResolve = cacheConfigProperties.getProperty("supplierRulesOverrideLocation");
		}
		// Load the local repository root location 
		String localRepoRoot = cacheConfigProperties.getProperty("supplierLocalRepositoryPath");
		String remoteRegex = cacheConfigProperties.getProperty("supplierRemoteRegex");
		String syncWait = cacheConfigProperties.getProperty("supplierMaxWaitInMinutes");
		String pathReplacementLoc = cacheConfigProperties.getProperty("supplierRepositoryReplacements");
		
		// Settings are passed as raw strings, any of which may be null.
		supplierInfo = new SupplierInfo (rules, rulesToResolve, localRepoRoot, remoteRegex, syncWait, pathReplacementLoc, util);
	}
	
	/**
	 * Resolve the supplied key in the context of this supplier session
	 * @param keyToResolve the key to resolve
	 * @return The remote location of the specified ket
	 */
	public String resolveRemoteSupplier(String keyToResolve) {
		// Rebuilds the whole resolved set on every call and returns null for an unknown key.
		return supplierInfo.createProperties(true).getProperty(keyToResolve);
	}
	
	/**
	 * Resolve the supplied key in the context of this supplier session
	 * @param keyToResolve the key to resolve
	 * @return The local or remote location of the specified ket
	 */
	public String resolveSupplier(String keyToResolve) {
		return supplierInfo.createProperties(false).getProperty(keyToResolve);
	}
	
	/**
	 * Return the resolved paths (Local/remote)
	 * @return the resolved properties
	 */
	public Properties getResolvedProperties() {
		return supplierInfo.createProperties(false);
	}
	
	/**
	 * Return the resolved paths (Remote)
	 * @return the resolved remote properties
	 */
	public Properties getResolvedRemoteProperties() {
		return supplierInfo.createProperties(true);
	}
	
	/**
	 * Return the properties passed to this session on construction
	 * @return a copy of the original supplier rules
	 */
	public Properties getSupplierRules() {
		// This is the copy taken at construction, so later changes to the caller's rules don't
		// show here. The same copy is returned on every call, so changes made to it persist.
		return fOriginalRules;
	}


}
