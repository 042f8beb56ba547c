/*
 * Runs acfg_deploy from the packaged jar on the configuration from ReadConfigFiles, with a
 * Deployer block of units added to the core layer. Each unit names a transporter class and its
 * parameters: unitA and unitB use DefaultTransporter with destinations outA and outB, and unitB
 * also expands and flattens includes. The deploy helper empties both output folders before every
 * run and returns the exit code, the output and a listing of each folder, so a test can see which
 * units ran from file names alone. The first test reloads each written copy with an independent
 * ConfigManager to check that the values survived.
 */
package com.mellano.config.core.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.JarRun;
import com.mellano.config.ReadConfigFiles;

/**
 * acfg_deploy as a user starts it, from the packaged jar: units with a DefaultTransporter each
 * writing to its own folder, the unit selection flags, and a transporter class from an -xcp jar.
 */
public class DeployIT {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String param(String name, String type, String value) {
		// For example, param("Expand", "boolean", "true") gives
		// <Expand><md:type>boolean</md:type>true</Expand>.
		return "<" + name + "><md:type>" + type + "</md:type>" + value + "</" + name + ">";
	}

	/** A unit whose transporter has the given class and parameters. */
	private static String unit(String name, String cls, String params) {
		// The transporter child is named t, which is why the Mark transporter, writing
		// d.getName(), leaves "t" in mark.txt.
		return "<" + name + "><Transporter><t>" + param("Class", "string", cls) + params + "</t></Transporter></" + name + ">";
	}

	private File config(String units) throws Exception {
		// Inserting before </core> puts the units inside the base layer that custom customizes, so
		// the deployed tree still shows custom's port 9090.
		String root = ReadConfigFiles.ROOT.replace("</core>", "<mellanoCommon><config><Deployer><DeploymentUnits>"
				+ units + "</DeploymentUnits></Deployer></config></mellanoCommon></core>");
		return ReadConfigFiles.write(tmp.newFolder("conf"), root, ReadConfigFiles.APP);
	}

	private String[] deploy(File dir, String... args) throws Exception {
		// A test calls deploy several times on the same folders, and leftover files would hide
		// which units ran, so both folders are emptied first.
		for (String out : new String[] { "outA", "outB" }) {
			File d = new File(tmp.getRoot(), out);
			// On the first call neither folder exists, and the empty array skips the loop before
			// mkdirs creates it.
			for (File f : d.exists() ? d.listFiles() : new File[0]) {
				f.delete();
			}
			d.mkdirs();
		}
		String[] r = new JarRun().in(tmp.getRoot()).args("acfg_deploy", "-P=" + dir).run(args);
		// The third element joins the two listings with |, for example
		// "app.conf,root.conf|root.conf" when both units ran and "|" when none did.
		return new String[] { r[0], r[1], written("outA") + "|" + written("outB") };
	}

	private String written(String folder) {
		String[] names = new File(tmp.getRoot(), folder).list();
		// File.list gives no fixed order, so the names are sorted before joining to make the
		// listings comparable.
		Arrays.sort(names);
		return String.join(",", names);
	}

	private String unitsAB() {
		String dir = tmp.getRoot().getPath() + File.separator;
		return unit("unitA", "com.mellano.config.core.deploy.DefaultTransporter", param("DestinationURL", "string", dir + "outA"))
				+ unit("unitB", "com.mellano.config.core.deploy.DefaultTransporter", param("DestinationURL", "string", dir + "outB")
						+ param("Expand", "boolean", "true") + param("FlattenInclude", "boolean", "true"));
	}

	@Test
	public void deploysEachUnitIntoItsFolder() throws Exception {
		String[] r = deploy(config(unitsAB()));
		assertEquals(r[1], "0", r[0]);
		// unitA keeps the include as its own file; unitB writes one expanded file
		assertEquals("app.conf,root.conf|root.conf", r[2]);
		for (String out : new String[] { "outA", "outB" }) {
			ConfigManager m = ConfigManager.getIndependentInstance();
			m.setRootXmlLocation(new File(new File(tmp.getRoot(), out), "root.conf").getPath());
			m.initialize();
			CNode root = m.getRoot();
			// Both copies must give the same values: 9090 from the custom layer, 5432 inherited by
			// backupDb from primaryDb, and two host rows.
			assertEquals(out, 9090, root.getInt("app/port"));
			assertEquals(out, "demo", root.getString("app/name"));
			assertEquals(out, 5432, root.getNode("app/backupDb").getInt("dbPort"));
			assertEquals(out, 2, root.getNodes("app/hosts/host").size());
		}
	}

	@Test
	public void selectsUnitsByName() throws Exception {
		File dir = config(unitsAB());
		// -du includes units and -xd excludes them; "*" after -du selects every unit, and after
		// -xd it removes every unit.
		assertEquals("app.conf,root.conf|", deploy(dir, "-du=unitA")[2]);
		assertEquals("|root.conf", deploy(dir, "-xd=unitA")[2]);
		assertEquals("app.conf,root.conf|root.conf", deploy(dir, "-du=unitB", "-du=*")[2]);
		// unknown names stop the deploy before any unit runs
		String[] r = deploy(dir, "-du=unitA", "-du=nosuch");
		assertEquals("100|", r[0] + r[2]);
		assertTrue(r[1], r[1].contains("error:Error: The included deployment units do not exist: 2. nosuch"));
		r = deploy(dir, "-xd=nosuch");
		assertEquals("100|", r[0] + r[2]);
		// nothing selected is only a warning
		r = deploy(dir, "-du=unitA", "-xd=*");
		assertEquals("0|", r[0] + r[2]);
		assertTrue(r[1], r[1].contains("warning:Error: There are no deployment units to deploy"));
		// A positional argument is refused with 100.
		assertEquals("100", deploy(dir, "positional")[0]);
	}

	@Test
	public void runsTransporterFromExternalJar() throws Exception {
		// a transporter that writes its name into the file given as parameter "Mark"
		File src = tmp.newFolder("src", "p");
		Files.writeString(new File(src, "Mark.java").toPath(), "package p; public class Mark implements "
				+ "com.mellano.config.core.deploy.Transporter { public void transport(com.mellano.config.core.model."
				+ "MutableConfigManager m, com.mellano.config.core.deploy.data.TransporterData d, java.util.Map g) {"
				+ " try { java.nio.file.Files.writeString(java.nio.file.Path.of(d.getTransporterParams()"
				+ ".getProperty(\"Mark\")), d.getName()); } catch (Exception e) { throw new RuntimeException(e); } } }");
		// Compiled against the jar so that Transporter and TransporterData resolve; the compiler
		// returns 0 on success.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
				"-cp", JarRun.JAR, new File(src, "Mark.java").getPath()));
		File jar = new File(tmp.getRoot(), "plug.jar");
		// Only the class file goes into plug.jar, under its package path p/.
		try (JarOutputStream jo = new JarOutputStream(new FileOutputStream(jar))) {
			jo.putNextEntry(new JarEntry("p/Mark.class"));
			jo.write(Files.readAllBytes(new File(src, "Mark.class").toPath()));
		}
		File mark = new File(tmp.getRoot(), "mark.txt");
		File dir = config(unitsAB() + unit("unitC", "p.Mark", param("Mark", "string", mark.getPath())));

		// With -xcp the class is loaded from plug.jar, and only unitC runs, writing its name into
		// mark.txt.
		assertEquals("0", deploy(dir, "-du=unitC", "-xcp=" + jar)[0]);
		assertEquals("t", Files.readString(mark.toPath()));
		// without the jar the class is not found: that unit fails, the others are deployed
		String[] r = deploy(dir);
		assertEquals("1", r[0]);
		assertEquals("app.conf,root.conf|root.conf", r[2]);
		assertTrue(r[1], r[1].contains("[unitC]"));
	}
}
