package com.ibm.build.suppliers;

import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * ISupplierUtil provides the methods required to support the access of the
 * remote suppliers and logging.
 */
public interface ISupplierUtil {

	/**
	 * Open the {@link InputStream} at the corresponding URI.
	 * 
	 * Implementations must handle the following failures themselves:
	 * <ul>
	 * <li>a {@code MalformedURLException} if the URI is not a valid URL
	 * <li>an {@code IOException} if password is needed but not available
	 * <li>a {@code FileNotFoundException} if remote location is not
	 * available
	 * </ul>
	 * 
	 * @param uri
	 * @return the opened stream
	 */
	InputStream getRemoteStream(String uri);

	/**
	 * If implemented, this should notify users that a copy has started and
	 * return a progress monitor that can be used to monitor the progress of the
	 * copy.
	 * 
	 * @param sourceURI
	 * @param destinationLocation
	 */
	IProgressMonitor startCopyNotify(String sourceURI,
			String destinationLocation);

	/**
	 * Notifies the user that the local copy operation has completed.
	 * 
	 * @param success
	 *            true if copy operation was successful, false if it failed
	 */
	void completeCopyNotify(boolean success);
}
