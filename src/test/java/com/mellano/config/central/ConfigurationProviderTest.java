/*
 * Tests ConfigurationProvider reading entries from a database that TestDatabase builds once per
 * class in a temporary folder. The @BeforeClass step sets oracle.stub.dir to that folder, runs the
 * table script and sets mellano.config.url, so the provider calls in every test read the same
 * rows; @AfterClass clears the URL property again. Each test builds filters with a helper that
 * fixes environment prod, instance node1 and component billing and varies only the configuration
 * name. It then checks what the data, properties and tree lookups return for those filters.
 */
package com.mellano.config.central;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.TestDatabase;
import com.mellano.config.central.entry.ASCConfigEntry;
import com.mellano.config.central.entry.DataConfigEntry;
import com.mellano.config.central.entry.PropertiesConfigEntry;
import com.mellano.config.central.exceptions.DoxConfigException;
import com.mellano.config.central.filter.ConfigExpression;
import com.mellano.config.central.filter.ConfigFilter;
import com.mellano.config.central.filter.ConfigFilterImpl;
import com.mellano.config.core.model.ExpandedNode;

/**
 * The central configuration API over the DOX_CONFIG table of a database made by the README's
 * script, located by mellano.config.url through the database stand-in.
 */
public class ConfigurationProviderTest {

	// one database for the class: connections opened through mellano.config.url are kept by URL
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void database() throws Exception {
		// Set before the database is created, so the later connections look in the same temporary
		// folder that create writes into.
		System.setProperty("oracle.stub.dir", tmp.getRoot().getPath());
		// The Oracle URL that create returns is not used; the provider URL below names the same
		// service PROVIDERDB with the user and password written inline.
		TestDatabase.create(tmp.getRoot(), "PROVIDERDB");
		System.setProperty("mellano.config.url", "db:jdbc:oracle:thin:scott/tiger@localhost:1521:PROVIDERDB");
	}

	@AfterClass
	public static void clear() {
		System.clearProperty("mellano.config.url");
	}

	/**
	 * The name may be null, as the pattern test passes, and is then set afterwards from an
	 * expression.
	 */
	private static ConfigFilterImpl filter(String name) {
		ConfigFilterImpl f = new ConfigFilterImpl();
		f.setEnvironmentId("prod");
		f.setInstanceId("node1");
		f.setComponentId("billing");
		f.setConfigurationName(name);
		return f;
	}

	/**
	 * Copies the varargs in their given order into the mutable List<ConfigFilter> that the
	 * provider methods take.
	 */
	private static List<ConfigFilter> filters(ConfigFilter... f) {
		List<ConfigFilter> list = new ArrayList<ConfigFilter>();
		for (ConfigFilter one : f) {
			list.add(one);
		}
		return list;
	}

	@Test
	public void returnsTextPropertiesAndATreeWithItsIncludedRow() throws Exception {
		// The same filter helper serves all three lookups, and the method called decides the entry
		// type: data gives the text, properties a Properties object, tree a ConfigManager.
		List<?> data = ConfigurationProvider.getConfigurationData(filters(filter("motd.txt"))).getList();
		assertEquals(1, data.size());
		assertEquals("Maintenance on Sunday", ((DataConfigEntry) data.get(0)).getEntryData());

		List<?> props = ConfigurationProvider.getConfigurationProperties(filters(filter("limits.properties"))).getList();
		assertEquals("25", ((PropertiesConfigEntry) props.get(0)).getEntryData().getProperty("max.sessions"));

		List<?> trees = ConfigurationProvider.getConfigurationTree(filters(filter("root.conf"))).getList();
		assertEquals(1, trees.size());
		ConfigManager mgr = ((ASCConfigEntry) trees.get(0)).getEntryData();
		// root.conf in the row is read together with its included row, so /app/port resolves to
		// the included segment's 8080.
		List<?> port = ((ExpandedNode) mgr.getRoot()).getNodesWithinEffRootAllChildrenNoTemplates("/app/port");
		assertEquals("8080", ((CNode) port.get(0)).getString());
	}

	@Test
	public void filtersJoinWithOrMatchPatternsAndNeedAnInstance() throws Exception {
		ConfigFilterImpl pattern = filter(null);
		// "limits" followed by a wildcard matches limits.properties by prefix; together with the
		// exact motd.txt filter the two filters are joined with OR, giving 2 rows.
		ConfigExpression like = pattern.createEmptyConfigExpression();
		like.appendDataString("limits");
		like.appendWildString();
		pattern.setConfigurationName(like);
		assertEquals(2, ConfigurationProvider.getConfigurationData(filters(pattern, filter("motd.txt"))).getList().size());
		assertEquals(0, ConfigurationProvider.getConfigurationData(filters(filter("no-such.conf"))).getList().size());
		// a tree filter keeps only rows of the tree type
		assertEquals(0, ConfigurationProvider.getConfigurationTree(filters(filter("motd.txt"))).getList().size());

		// Only a component id is set here, and that makes the lookup throw DoxConfigException
		// instead of returning an empty list.
		ConfigFilterImpl noInstance = new ConfigFilterImpl();
		noInstance.setComponentId("billing");
		try {
			ConfigurationProvider.getConfigurationData(filters(noInstance));
			fail("a filter without an instance id is refused");
		} catch (DoxConfigException expected) {
		}
	}
}
