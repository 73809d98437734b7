package com.ibm.build.suppliers;

import com.ibm.cic.author.core.IRepositoryCopyProvider;
import com.ibm.cic.author.core.RepositoryCopyProviderFactory;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Utilities class for dealing wit repositories
 *  
 */
public class RepoUtil {

	/**
	 * A directory holding this file counts as a repository when scanning for replicas and checking
	 * availability.
	 */
	private static final String REPOSITORY_CONFIG = "repository.config"; //$NON-NLS-1$
	/**
	 * While this file exists the replica is treated as being copied or deleted.
	 */
	private static final String REPOSITORY_LOCK = "repository.lock"; //$NON-NLS-1$
	/**
	 * A config without this key is treated as no repository.
	 */
	private static final String LAYOUT_POLICY_VERSION = "LayoutPolicyVersion"; //$NON-NLS-1$

	/**
	 * Returns the location for the local replica of remoteRepository, based on the
	 * path mappings
	 * 
	 * @param remoteRepository
	 *            URI of remote repository
	 * @param localRepositoryRoot
	 *            root of local repository replications
	 * @return file object, null if the location has no path segment to place under the root
	 */
	public static File getLocalRepositoryFile(String remoteRepository,
			File localRepositoryRoot) {
	    // A mapped local path takes precedence over a location under the replica root.
	    File file = PathReplacementMapper.INSTANCE.getLocalPath(remoteRepository);
	    if(file != null ) {
	        return file;
	    }
		Matcher match = Pattern.compile("^(.+?[^/]/)([^/].+)$").matcher(remoteRepository); //$NON-NLS-1$
		// A location with no such slash leaves no match, and no local replica.
		if (!match.find()) {
			return null;
		}
		return new File(localRepositoryRoot, match.group(2));
	}

	/**
	 * Gets a list of File, that contain any Repositories. Only checks for local Repos.
	 * 
	 * @param localRepoRoot -
	 *            Root of local Repository replications
	 * @return array of File objects for repositories found
	 */
	public static File[] getLocalReplicas(File localRepoRoot) {
		List arrayList = new ArrayList();
		if (localRepoRoot.isDirectory()) {
			recursiveGetLocalReplicas(localRepoRoot, arrayList);
		}

		File files[] = new File[arrayList.size()];
		arrayList.toArray(files);
		return files;
	}

	/**
	 * Recursively gets the local repositories in a directory
	 * 
	 * @param path
	 *            - path of root folder
	 * @param arrayList
	 *            - list of Files for the folders found.
	 */
	private static void recursiveGetLocalReplicas(File path, List arrayList) {
		// Descent stops at the first directory holding a config, so repositories nested inside a
		// replica are not listed.
		if (new File(path, REPOSITORY_CONFIG).exists()) {
			arrayList.add(path);
		} else {
			File[] f = path.listFiles();
			// listFiles returns null for an I/O error or a non-directory.
			if (f == null)
				return;
			for (int i = 0; i < f.length; i++) {
				if (f[i].isDirectory()) {
					recursiveGetLocalReplicas(f[i], arrayList);
				}
			}
		}
	}

	/**
	 * Checks if a local replica is available
	 * 
	 * @param localRepository -
	 *            root of local repository
	 * @return true if local repository is NOT locked
	 */
	public static boolean localRepositoryAvailable(File localRepository) {
		boolean result = false;
		if (localRepository.exists()) {
			File repositoryConfig = new File(localRepository,
					REPOSITORY_CONFIG); //$NON-NLS-1$
			if (repositoryConfig.exists()) {
				if (!localRepositoryLocked(localRepository)) {
					// Touching the config on every availability check resets the age used by
					// deleteLocalRepository, so replicas in use are kept.
					repositoryConfig.setLastModified(System.currentTimeMillis());
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Checks if a local repository is locked, ie. it is in the middle of being
	 * replicated.
	 * 
	 * @param localRepository
	 * @return true if the repository is locked
	 */
	public static boolean localRepositoryLocked(File localRepository) {
		return new File(localRepository, REPOSITORY_LOCK).exists(); //$NON-NLS-1$
	}

	/**
	 * Gets the age of the repository
	 * 
	 * @param localRepository
	 * @return age in days
	 */
	public static int getLocalRepositoryAge(File localRepository) {
		File repositoryConfig = new File(localRepository, REPOSITORY_CONFIG); //$NON-NLS-1$
		long lastModified = repositoryConfig.lastModified();
		long now = System.currentTimeMillis();
		long ageInMilliseconds = (now - lastModified);
		// Integer division truncates: 47 hours gives 1 day, 23 hours gives 0.
		int ageInDays = (int) (ageInMilliseconds / (1000 * 60 * 60 * 24)); // convert
																			// to
																			// days
		return (ageInDays > 0) ? ageInDays : 0; // don't return negatives
	}

	/**
	 * Checks if a repository exists Determines a repository exists by verifying
	 * the repository.config file exists and contains a layoutPolicyVersion
	 * property
	 * 
	 * @param repoLocation
	 *            repository location
	 * @return true if repository exists
	 */
	public static boolean repositoryExists(String repoLocation,
			ISupplierUtil supplierUtil) {
		// Any failure reading the config, including an unreachable location, counts as no
		// repository.
		try {
			String propName = Util.concat(new String[] {repoLocation, REPOSITORY_CONFIG});
			// Only a missing key returns the very NONE instance passed as default.
			return Util.loadRemoteProperties(propName, supplierUtil).getProperty(
					LAYOUT_POLICY_VERSION, Constants.NONE) != Constants.NONE; 
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Removes the lock on a local repository
	 * 
	 * @param localRepository
	 * @throws RepositoryReplicationException 
	 */
	static void unlockLocalRepository(File localRepository) throws RepositoryReplicationException {
		// delete repository.lock
		if (!new File(localRepository, RepoUtil.REPOSITORY_LOCK).delete()) { 
			throw new RepositoryReplicationException(
					MessageFormat.format("Unable to unlock lock repository {0}", localRepository.getAbsolutePath())); //$NON-NLS-1$
		}
	}

	/**
	 * @param localRepository
	 * @return true if the lock was created
	 * @throws RepositoryReplicationException
	 */
	static boolean lockLocalRepository(File localRepository) throws RepositoryReplicationException {
		// create folder if it doesn't already exist
		localRepository.mkdirs();
		// try to create a repository.lock
		try {
			// Returns false without throwing when the lock already exists, which tells the caller
			// another process holds it.
			return new File(localRepository, RepoUtil.REPOSITORY_LOCK).createNewFile();
		} catch (IOException e) {
			throw new RepositoryReplicationException(
					MessageFormat.format("Error trying to create lock on local repository found at {0}", localRepository.getAbsolutePath()), e); //$NON-NLS-1$
		}
	}

	/**
	 * copy remote repository to local replica
	 * 
	 * @param remoteRepository
	 * @param localRepository
	 * @param copyMonitor
	 * @throws RepositoryReplicationException
	 */
	static void copyRepository(String remoteRepository, File localRepository, IProgressMonitor copyMonitor) throws RepositoryReplicationException {
		// copy from remote to local
		try {
			IRepositoryCopyProvider copyProvider = RepositoryCopyProviderFactory.getCopyProvider(Util.getLogger(), localRepository, localRepository);
			copyProvider.addRepository(remoteRepository);
			copyProvider.execute(copyMonitor);
		} catch (Exception e) {
			throw new RepositoryReplicationException(MessageFormat.format("Error copying repository from {0}", remoteRepository)); //$NON-NLS-1$
		}
	}

	static void deleteLocalRepository(File localRepository) throws RepositoryReplicationException {
		deleteLocalRepository(localRepository, false);
	}
	
	/**
	 * If local repository is older than 1 day, we want to delete it. 0 is default if the conditional in
	 * getLocalRepositoryAge fails
	 * 
	 * @param localRepository
	 * @param deleteNewRepository
	 *            delete the repository even if it is less than a day old
	 * @throws RepositoryReplicationException 
	 */
	static void deleteLocalRepository(File localRepository, boolean deleteNewRepository) throws RepositoryReplicationException {
		// Locks first so no other process starts copying into this directory; an existing lock
		// does not stop the deletion.
		lockLocalRepository(localRepository);
		if ((getLocalRepositoryAge(localRepository)>0) || deleteNewRepository) {
			// Config goes first so a partly removed directory no longer counts as a repository or
			// as available.
			new File(localRepository, REPOSITORY_CONFIG).delete();
			if (!removeDirectory(localRepository)) {
				throw new RepositoryReplicationException(MessageFormat.format("Problems deleting {0}", localRepository)); //$NON-NLS-1$
			}
		} else {
			// Replicas younger than a day are kept and only unlocked.
			unlockLocalRepository(localRepository);
		}
	}

	/**
	 * Results of deleting children are ignored; success rests on deleting dir itself, which fails
	 * while any child remains.
	 */
	private static boolean removeDirectory(File dir) {
		if (dir.isDirectory()) {
			File[] children = dir.listFiles();
			for (int i = 0; i < children.length; i++) {
				removeDirectory(children[i]);
			}
		}
		return dir.delete();
	}	
}
