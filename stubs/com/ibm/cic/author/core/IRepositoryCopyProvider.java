// Stand-in for the installer toolkit's repository copy interface, which no registry serves: the
// two methods RepoUtil.copyRepository calls.
package com.ibm.cic.author.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IRepositoryCopyProvider {

	void addRepository(String location);

	void execute(IProgressMonitor monitor) throws CoreException;
}
