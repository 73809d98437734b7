package com.ibm.build.suppliers;

import java.io.File;
import java.text.MessageFormat;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;

public class LocalRepository {
	private int maxWaitInMinutes;
	/**
	 * Used when a negative wait is given.
	 */
	private static final int defaultMaxWaitInMinutes = 60;  // how long to wait before timing out when waiting on another host for a replication to complete
	private static final int checkIntervalInSeconds = 15;
	private File repositoryRoot;
	private Pattern remoteRegex;
	
	/**
	 * 
	 * @param localRepositoryRootDir location to replicate a remote repository to before using it
	 * @param remoteRegex regex which checks for remote repository locations that should not be replicated (ie web based repositories)
	 * @param maxWaitInMinutes maximum time to wait if a repository is already being replicated to localRepositoryRootDir (another process is working on replicating it)
	 */
	public LocalRepository(File localRepositoryRootDir, Pattern remoteRegex, int maxWaitInMinutes) {
		this.repositoryRoot = localRepositoryRootDir;
		// "\\A\\Z" matches only the empty string, so by default every nonempty location may be
		// replicated.
		this.remoteRegex = (remoteRegex!=null) ? remoteRegex : Pattern.compile("\\A\\Z"); //$NON-NLS-1$
		// Zero is kept and means no waiting; only negative values fall back to 60 minutes.
		this.maxWaitInMinutes = (maxWaitInMinutes>=0) ? maxWaitInMinutes : defaultMaxWaitInMinutes;
	}
	
	/**
	 * Check to see if we are already replicating the repository to the local repository directory. If
	 * we are, we will wait up to maxWaitInMinutes before giving up.
	 * 
	 * @param remoteRepository
	 * @param supplierUtil
	 * @return local repository file, null if invalid remoteRepository
	 * @throws RepositoryReplicationException
	 */
	public File getLocalReplica(String remoteRepository, ISupplierUtil supplierUtil) throws RepositoryReplicationException {
		// if it matches the regex, then do not check local replicas
        if (remoteRegex.matcher(remoteRepository).matches()) {
            // Null leaves the supplier on its remote url.
            return null;
        }
        
		// if remoteRepository doesn't exists, skip this
		if (!RepoUtil.repositoryExists(remoteRepository, supplierUtil)) {
			return null;
		}

		File localRepository = RepoUtil.getLocalRepositoryFile(remoteRepository, this.repositoryRoot);
		if (localRepository == null) {
			return null;
		}
        // If the repository is locked this means that another process is in the process
        // of replicating this remote repository to  local repository. We check every
        // checkIntervalInSeconds for up to maxWaitInMinutes before giving up
		for(int totalWait=0; RepoUtil.localRepositoryLocked(localRepository) && this.maxWaitInMinutes*60 > totalWait; totalWait+=checkIntervalInSeconds) {
			Util.sleep(checkIntervalInSeconds);
		}

		// If the temprepo is still locked, then someone else is still doing something and we
		// have timed out
		if (RepoUtil.localRepositoryLocked(localRepository)) {
			throw new RepositoryReplicationException(MessageFormat.format("Timed out waiting for replication to local repository at {0}", localRepository.getAbsolutePath())); //$NON-NLS-1$
		}
		
		// if local repository is not currently available
		if (!RepoUtil.localRepositoryAvailable(localRepository)) {
			// createNewFile fails if the lock exists, so only one process copies; the loser
			// returns the unfinished replica without copying.
			if (RepoUtil.lockLocalRepository(localRepository)) {
				// we have locked the repository, now copy the repository and release
				// the lock on the local replica
				try {
				    boolean success = false;
				    IProgressMonitor monitor = supplierUtil.startCopyNotify(remoteRepository, localRepository.getAbsolutePath());
				    // The inner finally reports completion even when the copy throws, before the
				    // outer catch cleans up.
				    try {
				        RepoUtil.copyRepository(remoteRepository, localRepository, monitor);
				        success = true;
				    } finally {
				        supplierUtil.completeCopyNotify(success);
				    }
				} catch(RepositoryReplicationException rre) {
					// attempt to clean up repository
					try {
						// Forced delete, because a partial replica is less than a day old and
						// would otherwise be kept.
						RepoUtil.deleteLocalRepository(localRepository, true);
					} catch(RepositoryReplicationException rre2) {
						throw new RepositoryReplicationException(MessageFormat.format("{0}  The automatic cleanup of the incomplete repository also failed and should be manually cleaned.",rre.getMessage()),rre);
					}
					throw rre;
				}
				// Reached only after a successful copy; on failure the cleanup removes the lock
				// along with the directory.
				RepoUtil.unlockLocalRepository(localRepository);
			}
		}

		// May point to a replica that is not usable yet; Supplier.getRepositoryUri rechecks
		// availability and falls back to the remote url.
		return localRepository;
	}
}
