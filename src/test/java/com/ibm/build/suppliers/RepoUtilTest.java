/*
 * Exercises RepoUtil's replica helpers on a temp tree: finding replicas, their age, locking and
 * unlocking them, and deleting a tree.
 */
package com.ibm.build.suppliers;

import static com.ibm.build.suppliers.FileSupplierUtil.repository;
import static com.ibm.build.suppliers.FileSupplierUtil.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RepoUtilTest {

	@TempDir
	Path tmp;

	@Test
	void findsAgesLocksAndDeletesReplicas() throws Exception {
		File a = new File(repository(tmp.resolve("x/a")));
		repository(tmp.resolve("x/a/nested"));
		File b = new File(repository(tmp.resolve("y/b")));
		write(tmp.resolve("z/notes.txt"), "no repository");
		// Only a and b are found: the nested repository inside a and the folder z, which has no
		// repository.config, are left out. The results are sorted so the check does not depend on
		// listing order.
		assertArrayEquals(new File[] {a, b}, sortedReplicas(tmp.toFile()));

		File config = new File(a, "repository.config");
		config.setLastModified(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(73));
		// 73 hours back gives an age of 3, which is 73 / 24 with the fraction dropped.
		assertEquals(3, RepoUtil.getLocalRepositoryAge(a));
		assertTrue(RepoUtil.lockLocalRepository(a));
		assertTrue(RepoUtil.localRepositoryLocked(a));
		assertFalse(RepoUtil.localRepositoryAvailable(a));
		// Locking leaves the age unchanged, but after unlocking the age reads 0.
		assertEquals(3, RepoUtil.getLocalRepositoryAge(a));
		RepoUtil.unlockLocalRepository(a);
		assertTrue(RepoUtil.localRepositoryAvailable(a));
		assertEquals(0, RepoUtil.getLocalRepositoryAge(a));
		assertFalse(RepoUtil.localRepositoryAvailable(tmp.resolve("z").toFile()));

		// deleteDir removes the whole tree, nested repository included, so only b is left.
		assertTrue(Util.deleteDir(tmp.resolve("x").toFile()));
		assertFalse(tmp.resolve("x").toFile().exists());
		assertArrayEquals(new File[] {b}, sortedReplicas(tmp.toFile()));
	}

	private static File[] sortedReplicas(File root) {
		File[] replicas = RepoUtil.getLocalReplicas(root);
		Arrays.sort(replicas);
		return replicas;
	}
}
