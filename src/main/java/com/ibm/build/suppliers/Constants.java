package com.ibm.build.suppliers;

/**
 * Constants used when resolving and writing out suppliers.
 */
public class Constants {
	/**
	 * This is the name of the file that contains the suppliers list.
	 */
	public static final String BUILD_SUPPLIERS_FILE_NAME = "buildSuppliers.properties"; //$NON-NLS-1$

	/**
	 * src. prefix
	 */
	public final static String SRC_PREFIX = "src."; //$NON-NLS-1$

	/**
	 * repository. prefix
	 */
	public final static String REPOSITORY_PREFIX = "repository."; //$NON-NLS-1$

	/**
	 * latest. prefix
	 */
	public final static String LATEST_PREFIX = "latest."; //$NON-NLS-1$

	/**
	 * Property key for the supplier rules location; SupplierInfo throws if it is unset.
	 */
	public static final String SUPPLIER_RULES_LOCATION = "supplierRulesLocation";//$NON-NLS-1$

	public static final String SUPPLIER_RULES_OVERRIDE_LOCATION = "supplierRulesOverrideLocation";//$NON-NLS-1$

	public static final String LOCAL_REPOSITORY_PATH = "supplierLocalRepositoryPath";//$NON-NLS-1$

	public static final String SUPPLIER_REMOTE_REGEX = "supplierRemoteRegex";//$NON-NLS-1$

	/**
	 * An unparseable or missing value becomes -1, which LocalRepository replaces with its 60
	 * minute default.
	 */
	public static final String SUPPLIER_MAX_WAIT_IN_MINUTES = "supplierMaxWaitInMinutes";//$NON-NLS-1$

	public static final String PASSWORD_FILE_LOCATION = "passwordFile";//$NON-NLS-1$

	public static final String REPOSITORY_DIR_PATH = "repositoryDirPath";//$NON-NLS-1$

	public static final String COMPOSITE_REPOSITORY_PATH = "compositeRepositoryPath";//$NON-NLS-1$

	/**
	 * Names a properties file of url-prefix to local-path mappings loaded into
	 * PathReplacementMapper.
	 */
	public static final String REPOSITORY_REPLACEMENTS = "supplierRepositoryReplacements";//$NON-NLS-1$

	/**
	 * RepoUtil.repositoryExists compares against this by reference, so a stored value of "NONE"
	 * still counts as present.
	 */
	public static final String NONE = "NONE";//$NON-NLS-1$

}
