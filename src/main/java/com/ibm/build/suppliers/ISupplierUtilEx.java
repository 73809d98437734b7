/*
 * Adds a progress monitor getter; SupplierInfo uses it, substituting NullProgressMonitor when it
 * returns null.
 */
package com.ibm.build.suppliers;

import org.eclipse.core.runtime.IProgressMonitor;

public interface ISupplierUtilEx extends ISupplierUtil {

	public IProgressMonitor getMonitor();
}
