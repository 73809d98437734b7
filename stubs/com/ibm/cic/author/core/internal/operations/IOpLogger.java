// Stand-in for the installer toolkit's operation logger interface, which no registry serves: the
// six methods that Util.WrappedLog implements.
package com.ibm.cic.author.core.internal.operations;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

public interface IOpLogger {

	void logError(String message, Throwable error);

	void logError(String message);

	void logError(Throwable error);

	void logException(CoreException exception);

	void logInfo(String message);

	void logStatus(IStatus status);
}
