/*
 * Checks that a supplier session copies remote repositories into the local cache named by a cache
 * config file, whose path it reads from a system property. Each test gets a fresh cache config in
 * its own temp folder: the cache path, a remote regex that matches any location with a /web/ part,
 * and a wait of zero minutes. The tests cover a copied repository, a skipped web repository, a
 * skipped folder without repository.config, a replica that is already locked, and a copy that
 * fails part-way.
 */
package com.ibm.build.suppliers;

import static com.ibm.build.suppliers.FileSupplierUtil.repository;
import static com.ibm.build.suppliers.FileSupplierUtil.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.build.suppliers.api.SupplierSession;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalReplicationTest {

	@TempDir
	Path tmp;

	private File cache;

	@BeforeEach
	void cacheConfig() throws Exception {
		cache = tmp.resolve("cache").toFile();
		// The property must be set before any SupplierSession is built. The locked-replica test
		// relies on the zero wait so that it ends in its time-out.
		System.setProperty(SupplierSession.PROP_CACHE_CONFIG, write(tmp.resolve("cache.properties"),
				"supplierLocalRepositoryPath=" + cache,
				"supplierRemoteRegex=.*/web/.*",
				"supplierMaxWaitInMinutes=0"));
	}

	@AfterEach
	void clearCacheConfig() {
		// Clearing the property keeps this cache config from leaking into later tests that build
		// sessions.
		System.clearProperty(SupplierSession.PROP_CACHE_CONFIG);
	}

	/**
	 * Builds a one-rule set whose value is the repository prefix followed by the location.
	 */
	private static Properties rules(String key, String location) {
		Properties rules = new Properties();
		rules.setProperty(key, Constants.REPOSITORY_PREFIX + location);
		return rules;
	}

	/**
	 * Three sources: src.a is a real repository outside any /web/ folder, src.w is a repository
	 * that the regex matches, and src.n is a folder that has no repository.config.
	 */
	@Test
	void replicatesRemoteRepositoriesUnlessTheyMatchTheRemoteRegex() throws Exception {
		String remote = repository(tmp.resolve("remote/a"));
		write(tmp.resolve("remote/a/plugins/p.jar"), "jar");
		String web = repository(tmp.resolve("web/w"));
		Properties rules = rules("src.a", remote);
		rules.setProperty("src.w", Constants.REPOSITORY_PREFIX + web);
		String plain = tmp.resolve("remote/plain").toString();
		write(tmp.resolve("remote/plain/readme.txt"), "no repository.config");
		rules.setProperty("src.n", Constants.REPOSITORY_PREFIX + plain);
		FileSupplierUtil util = new FileSupplierUtil();

		SupplierSession session = new SupplierSession(rules, util);

		// The resolved value of a replicated supplier is a URI string, so it is turned back into a
		// File to compare paths.
		File replica = new File(URI.create(session.resolveSupplier("src.a")));
		assertTrue(replica.getPath().startsWith(cache.getPath()), replica.getPath());
		assertTrue(new File(replica, "plugins/p.jar").isFile());
		// Available again after the copy means the replica has its repository.config and the
		// session left no lock on it.
		assertTrue(RepoUtil.localRepositoryAvailable(replica));
		// The remote resolution still gives the original location, not the replica.
		assertEquals(remote, session.resolveRemoteSupplier("src.a"));
		assertEquals(web, session.resolveSupplier("src.w"));
		// getLocalRepositoryFile gives the replica path for a location, so its absence shows that
		// the web repository was never copied.
		assertFalse(RepoUtil.getLocalRepositoryFile(web, cache).exists());
		assertEquals(plain, session.resolveSupplier("src.n"));
		// Keeping only events that start with "cop" drops the monitor's beginTask, worked and done
		// events. One copy pair means only src.a was copied.
		assertEquals(Arrays.asList("copy " + remote, "copied true"),
				util.events.stream().filter(e -> e.startsWith("cop")).collect(Collectors.toList()));
	}

	@Test
	void timesOutOnAReplicaThatAnotherProcessLocked() throws Exception {
		String remote = repository(tmp.resolve("remote/a"));
		File replica = RepoUtil.getLocalRepositoryFile(remote, cache);
		// The test takes the lock itself, as another process would, so the constructor has to give
		// up on the replica.
		assertTrue(RepoUtil.lockLocalRepository(replica));

		Exception e = assertThrows(RepositoryReplicationException.class,
				() -> new SupplierSession(rules("src.a", remote), new FileSupplierUtil()));
		assertTrue(e.getMessage().startsWith("Timed out"), e.getMessage());
	}

	@Test
	void removesTheReplicaOfAFailedCopy() throws Exception {
		// The caller reads this web repository, but it can be copied from no local folder.
		String remote = "http://repos.invalid/repo";
		// Only the repository.config of this web location is served, so the session treats it as a
		// repository and starts a copy. The copy provider copies only local directories, so that
		// copy fails.
		FileSupplierUtil util = new FileSupplierUtil() {
			public InputStream getRemoteStream(String uri) {
				return uri.equals(remote + "/repository.config")
						? new ByteArrayInputStream("LayoutPolicyVersion=1".getBytes()) : super.getRemoteStream(uri);
			}
		};

		assertThrows(RepositoryReplicationException.class, () -> new SupplierSession(rules("src.a", remote), util));
		// The half-made replica must be gone, the caller must be told the copy failed, and the
		// cache folder itself must remain.
		assertFalse(RepoUtil.getLocalRepositoryFile(remote, cache).exists());
		assertTrue(util.events.contains("copied false"));
		assertTrue(Files.isDirectory(cache.toPath()));
	}
}
