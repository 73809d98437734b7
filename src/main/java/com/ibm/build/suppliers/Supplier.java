package com.ibm.build.suppliers;

import java.io.File;

/**
 * A supplier name and remote url stored without their src. and repository. prefixes, plus an
 * optional local replica.
 */
public class Supplier {
	private String name;
	private String url;
	private File localRepo;
	
	/**
	 * @param name
	 * @param url
	 */
	public Supplier(String name, String url) {
		// Prefixes are stripped so the getters can add them back; "src.a" and "a" give the same
		// name.
		name = name.startsWith(Constants.SRC_PREFIX) ? name.substring(Constants.SRC_PREFIX.length()) : name;
		url = url.startsWith(Constants.REPOSITORY_PREFIX) ? url.substring(Constants.REPOSITORY_PREFIX.length()) : url; 
		this.name = name;
		this.url = url;
	}
	/**
	 * @return name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @return src.name
	 */
	public String getSrcName() {
		return Constants.SRC_PREFIX + name;
	}

	/**
	 * @return the supplier URL
	 */
	public String getUrl() {
		return url;
	}
	/**
	 * @return repository.URL
	 */
	public String getRepositoryUrl() {
		return Constants.REPOSITORY_PREFIX + url;
	}
	/**
	 * 
	 * @param localRepositoryDirectory
	 */
	public void setLocalRepository(File localRepositoryDirectory) {
		localRepo = localRepositoryDirectory;
	}
	/**
	 * @return local repository directory for this supplier or null
	 */
	public File getLocalRepository() {
		return localRepo;
	}
	/**
	 * @return the URI location for this supplier
	 */
	public String getRepositoryUri() {
		String retVal;
		// Availability is rechecked on each call, so a locked replica or one without a config
		// falls back to the remote url.
		if (localRepo != null && RepoUtil.localRepositoryAvailable(localRepo)) {
			retVal = localRepo.toURI().toString();
		} else {
			retVal = url;
		}
		return retVal;
	}
}
