package com.ibm.build.suppliers;

import com.ibm.cic.common.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Resolves the ordered supplier list from rules properties, attaches mapped paths or local
 * replicas, and writes the result as build suppliers properties or a composite repository config.
 */
public class SupplierInfo {
	
	private static final Logger log = Logger.getLogger(SupplierInfo.class);
	/**
	 * Set by checkMonitor before any loading and never null afterwards.
	 */
	private IProgressMonitor fMonitor;
	
    private Supplier[] suppliers;

    private ISupplierUtil supplierUtil;

	/**
	 * Constructs a SupplierInfo instance form a supplier rules properties file.
	 * 
	 * @param propertiesLocation location of the supplier rules property file
	 * @throws Exception 
	 */
	public SupplierInfo(String propertiesLocation, ISupplierUtil supUtil) throws Exception {
	    // The loaded properties supply the rules location and the other settings under the keys in
	    // Constants.
	    this(Util.loadRemoteProperties(propertiesLocation, supUtil), supUtil);
	}
	
	/**
	 * Constructs a SupplierInfo instance form a supplier rules properties file.
	 * 
	 * @param properties supplier rules properties
	 * @throws Exception 
	 */
	public SupplierInfo(Properties properties, ISupplierUtil supUtil) throws Exception {
	    this(properties.getProperty(Constants.SUPPLIER_RULES_LOCATION),
                properties.getProperty(Constants.SUPPLIER_RULES_OVERRIDE_LOCATION),
                properties.getProperty(Constants.LOCAL_REPOSITORY_PATH),
                properties.getProperty(Constants.SUPPLIER_REMOTE_REGEX),
                properties.getProperty(Constants.SUPPLIER_MAX_WAIT_IN_MINUTES),
                properties.getProperty(Constants.REPOSITORY_REPLACEMENTS), supUtil);
	}
	
    /**
     * Constructs a SupplierInfo instance form a supplier rules properties file.
     * 
     *  @param supplierRulesLocation the supplier rules properties
     * @param supplierRulesOverrideLocation (optional) overrides for the supplier rules
     * @param localRepositoryRootDir the local directory in which to replicate any remote repository locations
     * @param remoteRegex (optional) regex to specify script-accessible web accessible locations
     * @param maxWaitInMinutes max time (in minutes) to wait for someone else to replicate the same site
     * @param repositoryReplacements flat-property file containing repository.url-path=local-path mappings
     * @param supUtil supplier util
     * @throws Exception
     */
    public SupplierInfo(String supplierRulesLocation, String supplierRulesOverrideLocation, String localRepositoryRootDir, String remoteRegex, String maxWaitInMinutes, 
                        String repositoryReplacements, ISupplierUtil supUtil) throws Exception {
        // A missing root directory is created; null or uncreatable gives null, an invalid regex
        // gives null, and an unparseable wait gives -1, selecting the 60 minute default.
        this(supplierRulesLocation, supplierRulesOverrideLocation, getFile(localRepositoryRootDir), getPattern(remoteRegex), getInt(maxWaitInMinutes),(repositoryReplacements == null) ? null : new File(repositoryReplacements) , supUtil);        
    }
    

    /**
     * Constructs a SupplierInfo instance form a supplier rules properties file.
     * 
     *  @param supplierRulesLocation the supplier rules properties
     * @param supplierRulesOverrideLocation (optional) overrides for the supplier rules
     * @param localRepositoryRootDir the local directory in which to replicate any remote repository locations
     * @param remoteRegex (optional) regex to specify script-accessible web accessible locations
     * @param maxWaitInMinutes max time (in minutes) to wait for someone else to replicate the same site
     * @param repositoryReplacements flat-property file containing repository.url-path=local-path mappings
     * @param supUtil supplier util
     * @throws Exception
     */
    public SupplierInfo(String supplierRulesLocation, String supplierRulesOverrideLocation, File localRepositoryRootDir, Pattern remoteRegex, int maxWaitInMinutes,
                        File repositoryReplacements, ISupplierUtil supUtil) throws Exception {
        
        // Checked before the shared replacement map is changed.
        if(supplierRulesLocation == null) {
            throw new Exception("The \"supplierRulesLocation\" property must be set");
        }

        // setup replacements map
        PathReplacementMapper.INSTANCE.setMapperFromFile(repositoryReplacements);
        
        // Must run before loadSuppliersList, which reports progress on fMonitor.
        checkMonitor(supUtil);
        // Assigned before loading because loadSuppliersList reads supplierUtil.
        this.supplierUtil = supUtil;
        this.suppliers = loadSuppliersList(supplierRulesLocation, supplierRulesOverrideLocation, fMonitor);
        // Runs after the supplier list exists, since lookups are by supplier url; this can block
        // waiting on other processes and copy whole repositories.
        setLocalRepositories(localRepositoryRootDir, remoteRegex, maxWaitInMinutes);
    }

	/**
     * Constructs a SupplierInfo instance form a supplier rules properties which were
     * loaded into a Properties object
     * 
     * @param supplierRules the supplier rules properties
     * @param supplierRulesOverrideLocation (optional) override properties for the supplier rules 
     * @param localRepositoryLocation the local directory in which to replicate any remote repository locations
     * @param remoteRegex (optional) regex to specify script-accessible web accessible locations
     * @param maxWaitInMinutes max time (in minutes) to wait for someone else to replicate the same site
     * @param repositoryReplacements flat-property file containing repository.url-path=local-path mappings
     * @param supUtil supplier util
     * @throws Exception
     */
    public SupplierInfo(Properties supplierRules, String supplierRulesOverrideLocation, String localRepositoryLocation, String remoteRegex, String maxWaitInMinutes,
                        String repositoryReplacements, ISupplierUtil supUtil) throws Exception {

        // set the replacements map
        PathReplacementMapper.INSTANCE.setMapperFromFile((repositoryReplacements == null) ? null : new File(repositoryReplacements));
        
        checkMonitor(supUtil);
        this.supplierUtil = supUtil;
        File localRepositoryRootDir = getFile(localRepositoryLocation);
        Pattern pattern = getPattern(remoteRegex);
        Properties supplierRulesOverride;
        // A null location gives empty overrides, so the same loading path serves both cases.
        if(supplierRulesOverrideLocation!=null) {
        	supplierRulesOverride = Util.loadRemoteProperties(supplierRulesOverrideLocation, supUtil);
        } else {
           supplierRulesOverride = new Properties(); 
        }
        this.suppliers = loadSuppliersList(supplierRules, supplierRulesOverride, fMonitor);
        setLocalRepositories(localRepositoryRootDir, pattern, getInt(maxWaitInMinutes));
    }
   
    /**
     * A monitor from ISupplierUtilEx is used when present; otherwise, or if it returns null, a
     * NullProgressMonitor lets later calls skip null checks.
     */
    protected void checkMonitor(ISupplierUtil supUtil) {
        if(supUtil instanceof ISupplierUtilEx) {
            fMonitor = ((ISupplierUtilEx)supUtil).getMonitor();
        }
        if (fMonitor == null) {
            fMonitor = new NullProgressMonitor();
        }
        
    }


    /**
     * Creates a composite repository.  
     * 
     * @param repositoryDirectory the location where the repository.config file will be written
     * @throws IOException
     */
	public void createCompositeRepository(File repositoryDirectory) throws IOException {
		File repositoryConfig = new File(repositoryDirectory, "repository.config"); //$NON-NLS-1$
		// setup the properties we want to write out
		String[] keys = new String[suppliers.length+2];
		// Two extra slots for the layout header written before the supplier entries.
		String[] values = new String[suppliers.length+2];
		keys[0] = "LayoutPolicy"; //$NON-NLS-1$
		values[0] = "Composite"; //$NON-NLS-1$
		keys[1] = "LayoutPolicyVersion"; //$NON-NLS-1$
		values[1] = "0.0.0.1"; //$NON-NLS-1$

		for (int i=0; i<suppliers.length; i++) {
			// Zero-padded so keys sort in supplier order: index 0 gives 01, index 9 gives 10, and
			// from 100 on the width grows to three digits.
			String loadOrder = (i < 9) ? "0"+Integer.toString(i+1) : Integer.toString(i+1); //$NON-NLS-1$
			keys[i+2] = "repository.url." + loadOrder  //$NON-NLS-1$
                    + suppliers[i].getName();  
            
			// Uses the local replica when it is available at write time, otherwise the remote url.
			values[i+2] = suppliers[i].getRepositoryUri();
		}
		// now write them out in the order
		Util.writeOrderedProperties(repositoryConfig, keys, values);
	}

	/**
	 * @return comma separated list of repositories
	 */
	public String getRepositoryServersList() {
		// Follows supplier order; an empty list gives an empty string.
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<suppliers.length; i++) {
			if (i>0) sb.append(", "); //$NON-NLS-1$
			sb.append(suppliers[i].getRepositoryUri());
		}
		return sb.toString();
	}

    /**
     * writes out the suppliers list in to a buildSuppliers file
     *
     */
    public void writeBuildSuppliersProperties(File buildSuppliersFile) throws IOException {

        // Writes remote urls, not replicas, with prefixes restored, e.g. src.a=repository.url.
        String keys[] = new String[suppliers.length];
        String values[] = new String[keys.length];
        for (int i=0; i<keys.length; i++) {
        	keys[i] = suppliers[i].getSrcName();
        	values[i] = suppliers[i].getRepositoryUrl();
        }
        Util.writeOrderedProperties(buildSuppliersFile, keys, values);
    }

    /**
	 * @param regularExpression
	 * @return regex Pattern compiled from the regular expression
	 */
	private static Pattern getPattern(String regularExpression) {
		// A null or invalid regex gives null, which LocalRepository replaces with a pattern
		// matching only the empty string.
		Pattern result = null;
		try {
			if (regularExpression == null) {
				return null;
			}
			result = Pattern.compile(regularExpression);
		} catch(Exception e) {
			e.printStackTrace();  // Invalid regular expression
		}
		return result;
	}

	/**
	 * get File object from a directory name string, creates the location if it doesn't already exist
	 * 
	 * @param directoryName name to use for the directory
	 * @return file object
	 */
	private static File getFile(String directoryName) {
		if (directoryName == null) return null;
		File file = new File(directoryName);
		// A path that cannot be created gives null, which disables replication when used as the
		// root.
		if (!file.exists()) {
			if (!file.mkdirs()) { // try to create directory
				file = null; // on failure, return null
			}
		}
		return file;
	}

    /**
     * @param str
     * @return number from string, -1 if error
	 */
	private static int getInt(String str) {
		int myInt;
		try {
			// A null string also throws NumberFormatException, so an unset value becomes -1.
			myInt = Integer.parseInt(str);
		} catch(NumberFormatException nfe) {
			myInt = -1;
		}
		return myInt;
	}
	
    /**
     * calls into LocalRepository for each repository defined in the suppliers file.
     * 
     * @param localRepositoryRootDir
     * @param remoteRegex
     * @param maxWaitInMinutes
     * @throws RepositoryReplicationException
	 */
	private void setLocalRepositories(File localRepositoryRootDir, Pattern remoteRegex, int maxWaitInMinutes) throws RepositoryReplicationException {
        // Without a root directory only mapped local paths are attached and nothing is replicated.
        LocalRepository localRepository = null;
        if(localRepositoryRootDir != null) {
            localRepository = new LocalRepository(localRepositoryRootDir, remoteRegex, maxWaitInMinutes);
        }
        
		for(int i=0; i<suppliers.length; i++) {
            // A mapped local path takes precedence and skips replication and waiting.
            File file = PathReplacementMapper.INSTANCE.getLocalPath(suppliers[i].getUrl());
		    if(file != null) {
		        suppliers[i].setLocalRepository(file);
		    } else if(localRepository != null) {
                // May set null when the url matches the remote regex or has no repository, leaving
                // the supplier on its remote url.
                suppliers[i].setLocalRepository(localRepository.getLocalReplica(suppliers[i].getUrl(), supplierUtil));
		    }
		}
	}

	    private Supplier[] loadSuppliersList(String supplierRules, String supplierRulesOverride, IProgressMonitor monitor) throws IOException {
        // Properties loses file order, so the key order is read separately; keys that appear only
        // in the overrides are never added to the list.
        String orderedList[] = Util.loadRemotePropertiesKeyOrder(supplierRules, supplierUtil);
        // A null order means the rules could not be read.
        if (orderedList == null) throw new IOException(MessageFormat.format(Messages.Util_unableToOpenLocation, new String [] {supplierRules}));
        orderedList = Util.getSrcKeyOrder(orderedList);
        Properties properties = Util.loadRemoteProperties(supplierRules,supplierUtil);   
        if(supplierRulesOverride != null) {
        	// Loaded after the rules so override values replace rule values for the same key.
        	properties.putAll(Util.loadRemoteProperties(supplierRulesOverride, supplierUtil));
        }
        return loadSuppliersList(properties, orderedList, monitor);
    }

    private Supplier[] loadSuppliersList(Properties supplierRules, Properties supplierOverrideRules, IProgressMonitor monitor) throws IOException {
        Properties properties = new Properties();
        String orderedList[] = new String[supplierRules.keySet().size()];
        // Here the order is the key set's iteration order, not the order of any file.
        orderedList = supplierRules.keySet().toArray(orderedList);
        orderedList = Util.getSrcKeyOrder(orderedList);

        // The override rules are added last, so they take precedence over the supplier rules
        properties.putAll(supplierRules);
        properties.putAll(supplierOverrideRules);
        return loadSuppliersList(properties, orderedList, monitor);
    }
	
    private Supplier[] loadSuppliersList(Properties properties, String orderedList[], IProgressMonitor monitor) throws IOException {
        
        Supplier[] suppliersArr = new Supplier[orderedList.length];
        
        // One unit of work per supplier; done() in the finally runs on success and failure.
        monitor.beginTask("Resolving Suppliers", orderedList.length);
        try {
            for(int i=0; i<orderedList.length; i++) {
                try {
                    // Resolve src.xxx=repository.yyy
                    String remoteRepository = Util.resolveValue(orderedList[i], properties, supplierUtil, 0);
                    // Each key is resolved against properties and the result stored back as
                    // repository.value before the next key, so keys resolved later see earlier
                    // results.
                    log.info(MessageFormat.format("Supplier \"{0}\" resolved as:\t{1}", orderedList[i], remoteRepository));
                    // Now reset accordingly src.xxx=repository.remoteRepository
                    properties.setProperty(orderedList[i], Constants.REPOSITORY_PREFIX + remoteRepository);
                    // Supplier strips the src. prefix; e.g. src.a resolving to x gives name a and
                    // url x.
                    suppliersArr[i] = new Supplier(orderedList[i], remoteRepository);
                    
                } catch(Exception e) {
                    e.printStackTrace();
                    // Any failure aborts the whole load as an IOException naming the key; the
                    // original exception is printed but not chained.
                    throw new IOException(MessageFormat.format("Unable to resolve supplier key {0}. Cause: {1}", orderedList[i], e.getMessage()));
                }
                monitor.worked(1);
            }
            return suppliersArr;
        }
        finally {
            monitor.done();
        }
    }

    /**
     * @param remoteOnly
     *            true to write the remote urls, false to write the repository URIs (local replicas where available)
     * @return supplier properties as src.xxxx=yyy locations
     */
    public Properties createProperties(boolean remoteOnly) {
        // Output order is not kept since Properties is a hash table; writeBuildSuppliersProperties
        // keeps supplier order.
        Properties properties = new Properties();
        for(int j=0; j<suppliers.length; j++) {
            String key = suppliers[j].getSrcName();
            String val = remoteOnly ? suppliers[j].getUrl() : suppliers[j].getRepositoryUri();
            properties.put(key, val);
        }
        return properties;
    }

}
