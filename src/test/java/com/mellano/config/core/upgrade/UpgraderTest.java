package com.mellano.config.core.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mellano.config.ConfigManager;
import com.mellano.config.ReadConfigFiles;
import com.mellano.config.core.cli.DeliveryFiles;
import com.mellano.config.core.diff.MergePolicyReport;
import com.mellano.config.core.diff.MergePolicyReport.MergePolicyConflictData;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.MutableConfigManager;
import com.mellano.config.core.model.MutableNode;

/**
 * The library's Upgrader with a merge policy: a repository whose layer "runtime" customizes
 * app/port to 9999, merged onto a new delivery that changes that port.
 */
public class UpgraderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The upgrade registers the merged model as the default manager; later tests start anew. */
	@After
	public void resetDefaultManager() {
		ConfigManager.resetInstance();
	}

	private MutableNode oldRoot() throws Exception {
		File dir = ReadConfigFiles.write(tmp.newFolder(), DeliveryFiles.layeredRoot("<app><port>9999</port></app>"),
				DeliveryFiles.app("demo", 8080, false));
		MutableConfigManager m = MutableConfigManager.getIndependentInstance(null);
		m.setRootXmlLocation(new File(dir, "root.conf").getPath());
		m.initialize();
		return (MutableNode) m.getRoot();
	}

	private MutableConfigManager delivery(String app) throws Exception {
		File dir = ReadConfigFiles.write(tmp.newFolder(), DeliveryFiles.layeredRoot(""), app);
		MutableConfigManager m = MutableConfigManager.getIndependentInstance(null);
		m.setRootXmlLocation(new File(dir, "root.conf").getPath());
		m.initialize();
		return m;
	}

	@Test
	public void conflictingChangeFollowsThePolicy() throws Exception {
		String changed = DeliveryFiles.app("demo", 8081, false);
		// the default policy keeps the customization
		MutableConfigManager newMgr = delivery(changed);
		MergePolicyReport report = new Upgrader(oldRoot(), newMgr, true).execute();
		assertTrue(report.allConflictsResolved());
		MergePolicyConflictData c = report.getAllConflicts().get(0);
		assertEquals("CHANGE_CHANGE", c.getConflictType());
		assertEquals("KEEP_MY_CHANGES", c.getFixType());
		assertEquals(9999, newMgr.getRoot().getInt("app/port"));

		// a policy file chooses the core value; a fix the conflict does not offer leaves it open
		File policy = tmp.newFile("policy.properties");
		Files.write(policy.toPath(), "CHANGE_CHANGE=RESET_TO_CORE_VALUE\n".getBytes("UTF-8"));
		newMgr = delivery(changed);
		report = new Upgrader(oldRoot(), newMgr, policy.getPath(), true).execute();
		assertTrue(report.allConflictsResolved());
		assertEquals(MergePolicyReport.MergePolicyStatus.APPLIED_CUSTOMIZED, report.getAllConflicts().get(0).getStatus());
		assertEquals(8081, newMgr.getRoot().getInt("app/port"));
		Files.write(policy.toPath(), "CHANGE_CHANGE=ACCEPT_CORE\n".getBytes("UTF-8"));
		report = new Upgrader(oldRoot(), delivery(changed), policy.getPath(), true).execute();
		assertFalse(report.allConflictsResolved());
		assertEquals(MergePolicyReport.MergePolicyStatus.FAILED, report.getAllConflicts().get(0).getStatus());

		// a policy that is missing or names an unknown conflict stops the upgrade
		Files.write(policy.toPath(), "NO_SUCH_CONFLICT=ACCEPT_CORE\n".getBytes("UTF-8"));
		for (String file : new String[] { policy.getPath(), "nosuch.properties" }) {
			try {
				new Upgrader(oldRoot(), delivery(changed), file, true).execute();
				fail(file);
			} catch (ConfigException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(file));
			}
		}
	}
}
