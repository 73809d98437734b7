package com.ibm.build.suppliers;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * The caller's part, as the tests play it: reads plain paths and file: URIs, and records the copy
 * notices and the progress reported on its monitor.
 */
public class FileSupplierUtil implements ISupplierUtilEx {

	public final List<String> events = new ArrayList<String>();

	public InputStream getRemoteStream(String uri) {
		try {
			return uri.startsWith("file:") ? new URL(uri).openStream() : new FileInputStream(uri);
		} catch (IOException e) {
			return null;
		}
	}

	public IProgressMonitor startCopyNotify(String sourceURI, String destinationLocation) {
		events.add("copy " + sourceURI);
		return new NullProgressMonitor();
	}

	public void completeCopyNotify(boolean success) {
		events.add("copied " + success);
	}

	public IProgressMonitor getMonitor() {
		return new NullProgressMonitor() {
			public void beginTask(String name, int totalWork) {
				events.add("beginTask " + totalWork);
			}

			public void worked(int work) {
				events.add("worked " + work);
			}

			public void done() {
				events.add("done");
			}
		};
	}

	/** Writes the lines in Latin-1, creating the folders, and returns the file's path. */
	public static String write(Path file, String... lines) throws IOException {
		Files.createDirectories(file.getParent());
		Files.write(file, Arrays.asList(lines), StandardCharsets.ISO_8859_1);
		return file.toString();
	}

	/** Makes a repository folder whose repository.config has LayoutPolicyVersion. */
	public static String repository(Path dir) throws IOException {
		write(dir.resolve("repository.config"), "LayoutPolicyVersion=0.0.0.1");
		return dir.toString();
	}
}
