package com.mellano.config.core.cli;

import static com.mellano.config.JarRun.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * acfg_repository from the packaged jar, run from a folder that holds ConfigTemplateFiles.
 */
public class RepositoryIT {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void createsRepositoryFromTemplateAndPointsScripts() throws Exception {
		File work = tmp.getRoot();
		File template = new File(work, "ConfigTemplateFiles/root.conf");
		template.getParentFile().mkdirs();
		Files.copy(new File("ConfigTemplateFiles/root.conf").toPath(), template.toPath());
		File script = new File(work, "env.sh");
		Files.write(script.toPath(), "export ACFG_PATH=/old\necho ok\n".getBytes(StandardCharsets.UTF_8));

		// a dot in the new folder's name does not make it a file
		String[] r = run(work, "acfg_repository", "-c=env.sh", "repo.v2");
		assertEquals(r[1], "0", r[0]);
		assertTrue(new String(Files.readAllBytes(new File(work, "repo.v2/root.conf").toPath()), StandardCharsets.UTF_8)
				.contains("<MellanoConfig xmlns:md=\"mellano.com\" version=\"1.1\">"));
		assertEquals("export ACFG_PATH=repo.v2\necho ok\n",
				new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8));
		// an existing directory only with -n, which just rewrites the scripts; -n needs the directory
		assertEquals("31", run(work, "acfg_repository", "repo.v2")[0]);
		new File(work, "repo2").mkdir();
		assertEquals("0", run(work, "acfg_repository", "-n", "-c=env.sh", "repo2")[0]);
		assertTrue(new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8).startsWith("export ACFG_PATH=repo2\n"));
		assertEquals("31", run(work, "acfg_repository", "-n", "-c=env.sh", "nosuch")[0]);
		assertEquals("31", run(work, "acfg_repository", "-c=missing.sh", "repo3")[0]);
		// the template is looked up in the working folder
		assertEquals("31", run(new File(work, "repo.v2"), "acfg_repository", "repo4")[0]);
		assertEquals("100", run(work, "acfg_repository")[0]);
	}
}
