package com.mellano.config.core.cli;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mellano.config.JarRun;
import com.mellano.config.ReadConfigFiles;

/**
 * acfg_install from the packaged jar: a first delivery into an empty repository, then a second
 * one merged over the repository's customization.
 */
public class InstallIT {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File work;

	private String[] run(String... args) throws Exception {
		return JarRun.run(work, args);
	}

	/** Writes a delivery and packages it into the folder pkgName. */
	private void deliver(String pkgName, String root, String app) throws Exception {
		ReadConfigFiles.write(tmp.newFolder("d-" + pkgName), root, app);
		tmp.newFolder(pkgName);
		assertEquals("0", run("acfg_package", "-P=d-" + pkgName, "-d=" + pkgName)[0]);
	}

	@Test
	public void installsDeliveriesKeepingCustomizations() throws Exception {
		work = tmp.getRoot();
		File template = new File(work, "ConfigTemplateFiles/root.conf");
		template.getParentFile().mkdirs();
		Files.copy(new File("ConfigTemplateFiles/root.conf").toPath(), template.toPath());
		assertEquals("0", run("acfg_repository", "repo")[0]);
		deliver("p1", DeliveryFiles.CORE_ROOT, DeliveryFiles.app("demo", 8080, false));
		String[] r = run("acfg_install", "-P=repo", "-s=p1");
		assertEquals(r[1], "0", r[0]);
		assertEquals("0", run("acfg_setnode", "-P=repo", "-i", "/app/port", "=", "9999")[0]);
		File saved = tmp.newFolder("saved");
		for (File f : new File(work, "repo").listFiles()) {
			Files.copy(f.toPath(), new File(saved, f.getName()).toPath());
		}

		deliver("p2", DeliveryFiles.CORE_ROOT, DeliveryFiles.app("demo2", 8080, true));
		r = run("acfg_install", "-P=repo", "-s=p2", "-ap=ASCDefault");
		assertEquals(r[1], "0", r[0]);
		assertEquals("9999\ndemo2\n30", run("acfg_getnode", "-P=repo", "-v", "/app/port", "/app/name", "/app/timeout")[1]);
		assertEquals("0", run("acfg_validate", "-P=repo", "/")[0]);
		// a delivery that gives an existing node a reference
		deliver("p5", DeliveryFiles.CORE_ROOT, DeliveryFiles.app("demo2", 8080, true).replace("<name><md:type>string</md:type>",
				"<name><md:type>string</md:type><md:reference><md:selectfrom>../*</md:selectfrom></md:reference>"));
		r = run("acfg_install", "-P=repo", "-s=p5", "-ap=ASCDefault");
		assertEquals(r[1], "0", r[0]);

		// without a policy, a base change to the customized value is left for a manual fix
		deliver("p3", DeliveryFiles.CORE_ROOT, DeliveryFiles.app("demo", 8081, false));
		assertEquals("51", run("acfg_install", "-P=saved", "-s=p3")[0]);
		assertEquals("43", run("acfg_validate", "-P=saved", "/")[0]);
		// the package's base layer or the named layer must match the repository's
		deliver("p4", DeliveryFiles.CORE_ROOT.replace("core", "base"), DeliveryFiles.app("demo", 8080, false));
		assertEquals("52", run("acfg_install", "-P=repo", "-s=p4")[0]);
		assertEquals("53", run("acfg_install", "-P=repo", "-s=p2", "-l=other")[0]);
		assertEquals("100", run("acfg_install", "-P=repo", "-s=nosuch")[0]);
		assertEquals("54", run("acfg_install", "-P=nosuch", "-s=p1")[0]);
	}
}
