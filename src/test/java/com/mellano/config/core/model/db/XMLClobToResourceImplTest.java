/*
 * Saves a tree built from two files into a database table, then loads it back through a db:
 * location. A db: location is the JDBC URL, then after ! the table and its name, value and date
 * column names as parameters, then the configuration name after a slash. database() creates a
 * fresh database for each test and sets oracle.stub.dir to the temporary folder; credentials holds
 * the user and password for both saving and loading. rows() counts table rows directly over JDBC
 * to show how many documents a save stored.
 */
package com.mellano.config.core.model.db;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.TestDatabase;
import com.mellano.config.core.model.ExpandedNode;

/**
 * db:jdbc: locations: a tree loaded from files is saved into the asc_config table of a database
 * made by the README's script, through the database stand-in, and loaded back.
 */
public class XMLClobToResourceImplTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String url;
	private final Properties credentials = new Properties();

	@Before
	public void database() throws Exception {
		// Set before the database is created, so it names the same temporary folder that
		// TestDatabase.create writes into.
		System.setProperty("oracle.stub.dir", tmp.getRoot().getPath());
		url = TestDatabase.create(tmp.getRoot(), "CLOBDB");
		credentials.setProperty("username", TestDatabase.USER);
		credentials.setProperty("password", TestDatabase.PASSWORD);
	}

	private ConfigManager fileTree() throws Exception {
		File dir = tmp.newFolder("conf");
		// The root includes app.conf under core/app, so the tree is made of two documents.
		Files.writeString(new File(dir, "root.conf").toPath(), "<MellanoConfig xmlns:md=\"mellano.com\" version=\"1.1\">"
				+ "<core ID=\"c\"><app ID=\"a\"><md:include>app.conf</md:include></app></core></MellanoConfig>");
		Files.writeString(new File(dir, "app.conf").toPath(), "<MellanoConfig xmlns:md=\"mellano.com\" version=\"1.1\">"
				+ "<app ID=\"a\"><port ID=\"p\"><md:type>integer</md:type>8080</port></app></MellanoConfig>");
		ConfigManager mgr = ConfigManager.getIndependentInstance(null, null);
		mgr.setRootXmlLocation(new File(dir, "root.conf").getPath());
		mgr.initialize();
		return mgr;
	}

	private ConfigManager load(String location) throws Exception {
		ConfigManager mgr = ConfigManager.getIndependentInstance(null, null);
		mgr.setRootXmlLocation(location, credentials);
		mgr.initialize();
		return mgr;
	}

	private static String port(ConfigManager mgr) throws Exception {
		// The path begins at core, the search stays within the effective root and skips templates,
		// and the first match is the port node.
		return ((CNode) ((ExpandedNode) mgr.getRoot()).getNodesWithinEffRootAllChildrenNoTemplates("/core/app/port").get(0)).getString();
	}

	private int rows() throws Exception {
		try (Connection c = DriverManager.getConnection(url, TestDatabase.USER, TestDatabase.PASSWORD);
				ResultSet rs = c.createStatement().executeQuery("select count(*) from asc_config")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	public void forceSavedTreeLoadsBackWithItsSegmentRow() throws Exception {
		String location = "db:" + url + "!table=asc_config&name=name&val=value&datecol=config_date/tree.conf";
		// The save keeps the include, so the root and the app.conf segment each take a row, giving
		// two rows in all.
		fileTree().forceSave(new XMLClobToResourceImpl(location, credentials), false, false);
		assertEquals(2, rows());
		assertEquals("8080", port(load(location)));
	}

	@Test
	public void flattenedSaveInsertsThenUpdatesOneRowAndItsReportedLocationLoads() throws Exception {
		// Upper-case table and column names reach the same asc_config table that rows() queries in
		// lower case.
		String location = "db:" + url + "!table=ASC_CONFIG&name=NAME&val=VALUE&datecol=CONFIG_DATE/flat.conf";
		ConfigManager tree = fileTree();
		// The last flag saves a single flattened document; the second save updates that row
		// instead of adding another, leaving one row.
		tree.saveAs(new XMLClobToResourceImpl(location, credentials), false, true);
		tree.saveAs(new XMLClobToResourceImpl(location, credentials), false, true);
		assertEquals(1, rows());
		ConfigManager loaded = load(location);
		assertEquals("8080", port(loaded));
		// The location the loaded manager reports for its root is itself a working location that
		// yields the same port.
		assertEquals("8080", port(load(loaded.getRootXmlLocation())));
	}
}
