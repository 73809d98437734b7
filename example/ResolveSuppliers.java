import com.ibm.build.suppliers.ISupplierUtilEx;
import com.ibm.build.suppliers.SupplierInfo;
import com.ibm.build.suppliers.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * The caller's part, and no more: resolves the suppliers of a config and writes
 * buildSuppliers.properties and repository.config into an output directory.
 *
 * Usage: ResolveSuppliers [-v] CONFIG_LOCATION OUTPUT_DIRECTORY
 */
public class ResolveSuppliers implements ISupplierUtilEx {

	public static void main(String[] args) {
		int first = args.length > 0 && args[0].equals("-v") ? 1 : 0;
		if (args.length - first != 2) {
			System.err.println("Usage: ResolveSuppliers [-v] CONFIG_LOCATION OUTPUT_DIRECTORY");
			System.exit(2);
		}
		Util.setVerbose(first == 1);
		try {
			SupplierInfo info = new SupplierInfo(args[first], new ResolveSuppliers());
			System.out.println("Resolved: " + info.createProperties(false));
			System.out.println("Remote: " + info.createProperties(true));
			System.out.println("Servers: " + info.getRepositoryServersList());
			File output = new File(args[first + 1]);
			output.mkdirs();
			File suppliers = new File(output, "buildSuppliers.properties");
			info.writeBuildSuppliersProperties(suppliers);
			info.createCompositeRepository(output);
			System.out.println("Wrote " + suppliers.getPath());
			System.out.println("Wrote " + new File(output, "repository.config").getPath());
		} catch (Exception e) {
			System.err.println("Failed: " + e.getMessage());
			System.exit(1);
		}
	}

	/** Opens the uri as a URL, or as a plain file path when it is not one; null when it cannot. */
	public InputStream getRemoteStream(String uri) {
		try {
			try {
				return new URL(uri).openStream();
			} catch (MalformedURLException notAUrl) {
				return new FileInputStream(uri);
			}
		} catch (IOException e) {
			return null;
		}
	}

	public IProgressMonitor startCopyNotify(String sourceURI, String destinationLocation) {
		System.out.println("Copying " + sourceURI + " to " + destinationLocation);
		return new PrintingMonitor();
	}

	public void completeCopyNotify(boolean success) {
		System.out.println(success ? "Copy complete" : "Copy failed");
	}

	public IProgressMonitor getMonitor() {
		return new PrintingMonitor();
	}

	/** Prints the task, each step of work out of the total, and the end. */
	private static class PrintingMonitor extends NullProgressMonitor {
		private int total;
		private int done;

		public void beginTask(String name, int totalWork) {
			total = totalWork;
			System.out.println(name + " (" + totalWork + ")");
		}

		public void worked(int work) {
			done += work;
			System.out.println("  " + done + "/" + total);
		}

		public void done() {
			System.out.println("  done");
		}
	}
}
