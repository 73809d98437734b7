// Stand-in for the installer toolkit's repository copy factory, which no registry serves: it
// copies local repository directories (a path or a file: URI) with all their files into the
// destination. Web locations are not copied; they throw like any location that cannot be read.
package com.ibm.cic.author.core;

import com.ibm.cic.author.core.internal.operations.IOpLogger;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class RepositoryCopyProviderFactory {

	/**
	 * @param logger receives what the copy did and why it failed
	 * @param destination the directory the repositories are copied into
	 * @param workDirectory a work area; a plain copy needs none
	 */
	public static IRepositoryCopyProvider getCopyProvider(IOpLogger logger, File destination, File workDirectory) {
		return new DirectoryCopyProvider(logger, destination.toPath());
	}

	private static class DirectoryCopyProvider implements IRepositoryCopyProvider {
		private final IOpLogger logger;
		private final Path destination;
		private final List<String> locations = new ArrayList<String>();

		DirectoryCopyProvider(IOpLogger logger, Path destination) {
			this.logger = logger;
			this.destination = destination;
		}

		public void addRepository(String location) {
			locations.add(location);
		}

		public void execute(IProgressMonitor monitor) throws CoreException {
			// Lists every file first, so that the monitor knows the whole amount of work.
			Map<Path, List<Path>> files = new LinkedHashMap<Path, List<Path>>();
			int total = 0;
			for (String location : locations) {
				Path source = toDirectory(location);
				try (Stream<Path> walk = Files.walk(source)) {
					files.put(source, walk.filter(Files::isRegularFile).collect(Collectors.toList()));
				} catch (IOException e) {
					throw fail("Unable to read repository " + location, e);
				}
				total += files.get(source).size();
			}
			monitor.beginTask("Copying repositories to " + destination, total);
			try {
				for (Map.Entry<Path, List<Path>> entry : files.entrySet()) {
					for (Path file : entry.getValue()) {
						Path target = destination.resolve(entry.getKey().relativize(file).toString());
						try {
							Files.createDirectories(target.getParent());
							Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
						} catch (IOException e) {
							throw fail("Unable to copy " + file + " to " + target, e);
						}
						monitor.worked(1);
					}
					logger.logInfo("Copied " + entry.getValue().size() + " files from " + entry.getKey() + " to " + destination);
				}
			} finally {
				monitor.done();
			}
		}

		private Path toDirectory(String location) throws CoreException {
			Path path;
			if (location.startsWith("file:")) {
				path = Paths.get(URI.create(location));
			} else if (location.matches("[A-Za-z][A-Za-z0-9+.-]+:.*")) {
				throw fail("Only local repositories are copied: " + location, null);
			} else {
				path = Paths.get(location);
			}
			if (!Files.isDirectory(path)) {
				throw fail("Unable to read repository " + location, null);
			}
			return path;
		}

		private CoreException fail(String message, Throwable cause) {
			logger.logError(message, cause);
			return new CoreException(new Status(IStatus.ERROR, "com.ibm.cic.author.core", message, cause));
		}
	}
}
