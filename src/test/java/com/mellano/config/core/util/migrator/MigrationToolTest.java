/*
 * Writes version 1.0 root and app files, checks that validation rejects the old version, and then
 * runs MigrationTool on a loaded manager. The migrated tree is saved, and the files are read back
 * as text and loaded again to check the written-out templates, the array values and a clean
 * validation. Every load goes through a new independent manager on the same folder, so each check
 * sees only what was saved to disk.
 */
package com.mellano.config.core.util.migrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mellano.config.CNode;
import com.mellano.config.ReadConfigFiles;
import com.mellano.config.core.cli.CommandMain;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.MutableConfigManager;
import com.mellano.config.core.model.XMLFileToResourceImpl;

/**
 * Migrating version 1.0 files, whose array templates were declared once and left virtual where a
 * layer or an inheriting node adds elements, to version 1.1 with the templates written out.
 */
public class MigrationToolTest {

	/**
	 * The shared header must contain version="1.1" exactly, or replace changes nothing and the
	 * status 41 check fails.
	 */
	private static final String HEADER = ReadConfigFiles.HEADER.replace("version=\"1.1\"", "version=\"1.0\"");
	/**
	 * The runtime layer adds host h2 to the core hosts without declaring the array template, which
	 * is the virtual case the migration writes out.
	 */
	private static final String ROOT = HEADER + "<md:effectiveroot>runtime</md:effectiveroot>\n"
			+ "<core><app><md:include>app.conf</md:include></app></core>\n"
			+ "<runtime><md:customize>../core</md:customize><app><hosts><host ID=\"h2\">beta</host></hosts></app></runtime>\n"
			+ "</MellanoConfig>\n";
	/**
	 * hosts declares the template and h1; spare inherits hosts and adds h3 without a template of
	 * its own.
	 */
	private static final String APP = HEADER + "<app>\n"
			+ "<hosts><host><md:isarray>true</md:isarray><md:type>string</md:type></host><host ID=\"h1\">alpha</host></hosts>\n"
			+ "<spare><md:inherit>../hosts</md:inherit><host ID=\"h3\">gamma</host></spare>\n"
			+ "</app>\n</MellanoConfig>\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static MutableConfigManager load(File dir) throws Exception {
		MutableConfigManager m = MutableConfigManager.getIndependentInstance();
		m.initialize(new XMLFileToResourceImpl(dir.getPath()));
		return m;
	}

	private static List<String> values(CNode root, String path) throws Exception {
		List<String> out = new ArrayList<String>();
		for (Object n : root.getNodes(path))
			out.add(((CNode) n).getString());
		return out;
	}

	private static String read(File dir, String name) throws Exception {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void migratesVirtualTemplatesOnceAndRefusesReadOnlyFiles() throws Exception {
		File dir = tmp.getRoot();
		ReadConfigFiles.write(dir, ROOT, APP);
		File app = new File(dir, "app.conf");
		CommandMain validate = new CommandMain(new String[] { "acfg_validate", "-P=" + dir, "/" });
		assertEquals(41, validate.getCommandStatus());
		assertTrue(validate.getCommandOutput().contains("version 1.0 is older"));

		// a read-only file stops migration before anything changes (as root every file is writable)
		if (app.setWritable(false) && !app.canWrite()) {
			try {
				// The failure must be a ConfigException whose message mentions the read-only file.
				MigrationTool.execute(load(dir));
				fail("a read-only file was migrated");
			} catch (ConfigException e) {
				assertTrue(e.getMessage().contains("read-only"));
			}
		}
		// Restores write access so that the migration below can save both files.
		app.setWritable(true);

		MutableConfigManager m = load(dir);
		// execute returns true when it changed the model; the second call returns false because
		// nothing is left to migrate.
		assertTrue(MigrationTool.execute(m));
		m.saveTree();
		assertTrue(read(dir, "root.conf").contains("version=\"1.1\""));
		assertTrue(read(dir, "app.conf").contains("version=\"1.1\""));
		// the runtime layer and the inheriting node now hold their own template
		assertEquals(1, read(dir, "root.conf").split("md:isarray>true").length - 1);
		assertEquals(2, read(dir, "app.conf").split("md:isarray>true").length - 1);
		assertFalse(MigrationTool.execute(m));

		CNode root = load(dir).getRoot();
		assertEquals(List.of("alpha", "beta"), values(root, "app/hosts/host"));
		// spare sees the inherited alpha, the runtime layer's beta and its own gamma, in that
		// order.
		assertEquals(List.of("alpha", "beta", "gamma"), values(root, "app/spare/host"));
		validate = new CommandMain(new String[] { "acfg_validate", "-P=" + dir, "/" });
		assertEquals(0, validate.getCommandStatus());
		// reading the output also clears the log text that in-process commands share
		assertFalse(validate.getCommandOutput().contains("older"));
	}
}
