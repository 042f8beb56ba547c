/*
 * Edits a loaded tree through MutableNode with a value change, a new typed child, an array item, a
 * removal, a rename, a reset and a new segment. It then saves the tree in place with saveTree and
 * into a second folder with saveAs. Both folders are loaded again through a fresh ConfigManager,
 * so the assertions see what was written to disk and not the edited tree in memory. The starting
 * files come from ChangeCommandsIT.write.
 */
package com.mellano.config.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.core.cli.ChangeCommandsIT;

/**
 * Changing a tree through MutableNode and saving it with saveTree and saveAs.
 */
public class SaveThroughLibraryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static CNode load(File dir) throws Exception {
		ConfigManager m = ConfigManager.getIndependentInstance();
		m.setRootXmlLocation(new File(dir, "root.conf").getPath());
		m.initialize();
		return m.getRoot();
	}

	@Test
	public void changesAreSavedAndLoadAgain() throws Exception {
		File dir = ChangeCommandsIT.write(tmp.newFolder("conf"));
		// a command run in-process may have left a plain manager under the default context
		ConfigManager.resetInstance();
		// getInstance returns the shared default-context manager, which is why the reset above
		// comes first.
		MutableConfigManager m = MutableConfigManager.getInstance();
		m.initialize(new XMLFileToResourceImpl(dir.getPath()));
		MutableNode root = (MutableNode) m.getRoot();

		assertTrue(((MutableNode) root.getNode("app/port")).setValue("9191"));
		MutableNode timeout = (MutableNode) ((MutableNode) root.getNode("app")).createChildNode("timeout");
		timeout.setType(CNode.INTEGER);
		assertTrue(timeout.setValue("30"));
		// The reload finds this host second of two, so it is appended after the one item the file
		// held.
		assertTrue(((MutableNode) ((MutableNode) root.getNode("app/hosts")).addArrayItem("host")).setValue("gamma"));
		assertTrue(((MutableNode) root.getNode("app/level")).remove());
		assertTrue(((MutableNode) root.getNode("db/primary")).rename("main"));
		((MutableNode) root.getNode("db/backup/host")).reset();
		MutableNode ext = (MutableNode) root.createChildNode("ext");
		// ext is saved to its own file ext.conf; the loop checks that this file exists in both the
		// original and the copied folder.
		ext.setNodeAsSegment("ext.conf");
		((MutableNode) ext.createChildNode("flag")).setValue("on");
		m.saveTree();
		File copy = tmp.newFolder("copy");
		m.saveAs(new XMLFileToResourceImpl(copy.getPath()));

		for (File d : new File[] { dir, copy }) {
			assertTrue(new File(d, "ext.conf").exists());
			CNode r = load(d);
			assertEquals(9191, r.getInt("app/port"));
			assertEquals(30, r.getInt("app/timeout"));
			assertEquals(2, r.getNodes("app/hosts/host").size());
			assertEquals("gamma", ((CNode) r.getNodes("app/hosts/host").get(1)).getString());
			assertNull(r.getNode("app/level"));
			// The rename moved primary's children with it, so its port is now found under db/main.
			assertEquals(5432, r.getInt("db/main/port"));
			assertEquals("db1", r.getString("db/backup/host"));
			assertEquals("on", r.getString("ext/flag"));
		}
	}
}
