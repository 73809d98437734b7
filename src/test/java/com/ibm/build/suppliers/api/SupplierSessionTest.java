/*
 * Checks that SupplierSession takes its override location from the cache config named by the
 * system property, and resolves only the src. keys of its rules.
 */
package com.ibm.build.suppliers.api;

import static com.ibm.build.suppliers.FileSupplierUtil.write;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.build.suppliers.FileSupplierUtil;

import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SupplierSessionTest {

	@TempDir
	Path tmp;

	@AfterEach
	void clearCacheConfig() {
		// Clears the property so that the override does not reach later tests.
		System.clearProperty(SupplierSession.PROP_CACHE_CONFIG);
	}

	@Test
	void resolvesRulesWithTheOverrideNamedByTheCacheConfig() throws Exception {
		String override = write(tmp.resolve("override.properties"), "src.b=repository./repos/b2");
		System.setProperty(SupplierSession.PROP_CACHE_CONFIG,
				write(tmp.resolve("cache.properties"), "supplierRulesOverrideLocation=" + override));
		Properties rules = new Properties();
		rules.setProperty("src.a", "repository./repos/a");
		rules.setProperty("src.b", "repository./repos/b");
		rules.setProperty("other", "repository./repos/other");

		SupplierSession session = new SupplierSession(rules, new FileSupplierUtil());
		// Adding src.c after construction changes nothing: getSupplierRules still has three
		// entries.
		rules.setProperty("src.c", "repository./repos/c");

		assertEquals("/repos/a", session.resolveSupplier("src.a"));
		assertEquals("/repos/b2", session.resolveRemoteSupplier("src.b"));
		Properties expected = new Properties();
		expected.setProperty("src.a", "/repos/a");
		expected.setProperty("src.b", "/repos/b2");
		// With no cache path configured, the resolved and remote properties match. They hold only
		// src.a and src.b, with the override value for b, and the non-src. key other is left out.
		assertEquals(expected, session.getResolvedProperties());
		assertEquals(expected, session.getResolvedRemoteProperties());
		assertEquals(3, session.getSupplierRules().size());
	}
}
