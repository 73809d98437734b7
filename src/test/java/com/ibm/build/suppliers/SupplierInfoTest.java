/*
 * Checks that SupplierInfo reads a config file that names a rules file and an override file, and
 * resolves each src. rule. The tests cover the resolved and remote properties, the server list,
 * the written buildSuppliers.properties and composite repository.config, the errors it reports,
 * location replacements, and progress reporting.
 */
package com.ibm.build.suppliers;

import static com.ibm.build.suppliers.FileSupplierUtil.repository;
import static com.ibm.build.suppliers.FileSupplierUtil.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SupplierInfoTest {

	@TempDir
	Path tmp;

	private final FileSupplierUtil util = new FileSupplierUtil();

	/** Rules for z, a, m and o: a repository, a latest file, a src. reference and an override. */
	private String config() throws IOException {
		String z = tmp.resolve("z").toString();
		write(tmp.resolve("z/buildSuppliers.properties"), "src.m = repository./repos/m");
		File latest = tmp.resolve("latest.properties").toFile();
		Util.writeLatestProperties(latest, "a", "/repos/a");
		String rules = write(tmp.resolve("rules.properties"),
				"# supplier rules",
				"src.z = repository." + z,
				"src.a: latest." + latest,
				"build.id=7",
				"src.m=src.z",
				"src.o=repository./repos/o");
		String override = write(tmp.resolve("override.properties"), "src.o=repository./repos/o2");
		return write(tmp.resolve("config.properties"),
				"supplierRulesLocation=" + rules,
				"supplierRulesOverrideLocation=" + override);
	}

	@Test
	void resolvesEachRuleKindInTheRulesFileOrder() throws Exception {
		SupplierInfo info = new SupplierInfo(config(), util);

		// The servers are listed in rules-file order and joined with ", ". Here src.o shows the
		// override's /repos/o2.
		assertEquals(tmp.resolve("z") + ", /repos/a, /repos/m, /repos/o2", info.getRepositoryServersList());
		Properties remote = info.createProperties(true);
		// Four entries, because build.id has no src. prefix and is left out.
		assertEquals(4, remote.size());
		assertEquals("/repos/m", remote.getProperty("src.m"));
	}

	@Test
	void writesSuppliersAndCompositeRepositoryInSupplierOrder() throws Exception {
		SupplierInfo info = new SupplierInfo(config(), util);
		File suppliers = tmp.resolve("out/buildSuppliers.properties").toFile();
		suppliers.getParentFile().mkdirs();
		info.writeBuildSuppliersProperties(suppliers);
		info.createCompositeRepository(suppliers.getParentFile());

		// Each line is "key = repository.location", in rules order, with no header or timestamp
		// line.
		assertEquals(Arrays.asList(
				"src.z = repository." + tmp.resolve("z"),
				"src.a = repository./repos/a",
				"src.m = repository./repos/m",
				"src.o = repository./repos/o2"), read(suppliers));
		// Keys are padded so the "=" signs line up. Each URL key is a two-digit position plus the
		// supplier name without "src.", so the fourth supplier, src.o, gives repository.url.04o.
		assertEquals(Arrays.asList(
				"LayoutPolicy        = Composite",
				"LayoutPolicyVersion = 0.0.0.1",
				"repository.url.01z  = " + tmp.resolve("z"),
				"repository.url.02a  = /repos/a",
				"repository.url.03m  = /repos/m",
				"repository.url.04o  = /repos/o2"), read(new File(suppliers.getParentFile(), "repository.config")));
	}

	/**
	 * Each failure has to name what went wrong: the unresolved key, the config or rules path that
	 * could not be opened, or the missing supplierRulesLocation setting.
	 */
	@Test
	void reportsWhatCannotBeResolved() throws Exception {
		String rules = write(tmp.resolve("rules.properties"), "src.x=src.missing");
		IOException unresolved = assertThrows(IOException.class,
				() -> new SupplierInfo(write(tmp.resolve("c1.properties"), "supplierRulesLocation=" + rules), util));
		assertTrue(unresolved.getMessage().contains("src.x"), unresolved.getMessage());

		String missing = tmp.resolve("missing.properties").toString();
		IOException unopened = assertThrows(IOException.class, () -> new SupplierInfo(missing, util));
		assertTrue(unopened.getMessage().contains(missing), unopened.getMessage());
		IOException noRulesFile = assertThrows(IOException.class,
				() -> new SupplierInfo(write(tmp.resolve("c3.properties"), "supplierRulesLocation=" + missing), util));
		assertTrue(noRulesFile.getMessage().contains(missing), noRulesFile.getMessage());

		Exception noRules = assertThrows(Exception.class,
				() -> new SupplierInfo(write(tmp.resolve("c2.properties"), "supplierLocalRepositoryPath=" + tmp), util));
		assertTrue(noRules.getMessage().contains("supplierRulesLocation"), noRules.getMessage());
	}

	@Test
	void readsRulesAndRepositoriesThroughTheReplacements() throws Exception {
		Path mirror = tmp.resolve("mirror");
		write(mirror.resolve("rules.properties"), "src.a=repository.http://server/repos/a");
		repository(mirror.resolve("a"));
		Properties map = new Properties();
		map.setProperty("http://server/repos", mirror.toString());
		File replacements = tmp.resolve("replacements.properties").toFile();
		try (OutputStream out = new FileOutputStream(replacements)) {
			// store escapes the colons in the URL keys, which a hand-written line would need as
			// well.
			map.store(out, null);
		}
		// The rules location and the repository location are both reached through the replacement
		// of the server prefix by the mirror folder. The doubled backslash writes an escaped
		// colon, which reads back as a plain colon.
		SupplierInfo info = new SupplierInfo(write(tmp.resolve("config.properties"),
				"supplierRulesLocation=http\\://server/repos/rules.properties",
				"supplierRepositoryReplacements=" + replacements), util);

		// The resolved value is the mirror folder's file URI, while the remote value keeps the
		// server URL.
		assertEquals(mirror.resolve("a").toFile().toURI().toString(), info.createProperties(false).getProperty("src.a"));
		assertEquals("http://server/repos/a", info.createProperties(true).getProperty("src.a"));
	}

	@Test
	void reportsProgressOncePerSupplier() throws Exception {
		new SupplierInfo(config(), util);

		// beginTask gets the supplier count of 4, and each supplier adds one worked(1). No copy
		// events appear, because no cache config is set.
		assertEquals(Arrays.asList("beginTask 4", "worked 1", "worked 1", "worked 1", "worked 1", "done"), util.events);
	}

	private static List<String> read(File file) throws IOException {
		// Reads in Latin-1, the same charset that write uses.
		return Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
	}
}
