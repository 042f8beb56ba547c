package com.mellano.config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the packaged jar (system property config.jar) in a new Java process as a user does and
 * gives its exit code and output (standard output and error together, line ends as \n, trimmed).
 * It runs java -jar, or with a class path or main class set, java -cp jar[:entries] main-class.
 * ACFG_PATH and CONF_ROOT are taken out of the process's environment.
 */
public final class JarRun {

	public static final String JAR = System.getProperty("config.jar");

	private File dir;
	private final Map<String, String> env = new HashMap<>();
	private final List<String> options = new ArrayList<>();
	private String classPath;
	private String main = "com.mellano.config.core.cli.CommandMain";
	private final List<String> first = new ArrayList<>();

	/** Runs java -jar with the arguments in the folder. */
	public static String[] run(File dir, String... args) throws Exception {
		return new JarRun().in(dir).run(args);
	}

	/**
	 * In the folder, with the stand-ins on the class path (target/test-classes and the jars in
	 * target/stubs-lib) and the folder as the database stand-in's (oracle.stub.dir).
	 */
	public static JarRun withStubs(File dir) {
		File target = new File(JAR).getParentFile();
		return new JarRun().in(dir).sys("oracle.stub.dir", dir.getPath()).classPath(new File(target, "test-classes").getPath(),
				new File(target, "stubs-lib") + File.separator + "*");
	}

	/** The working folder (else this process's). */
	public JarRun in(File dir) {
		this.dir = dir;
		return this;
	}

	public JarRun env(Map<String, String> vars) {
		env.putAll(vars);
		return this;
	}

	/** A system property, -Dname=value. */
	public JarRun sys(String name, String value) {
		options.add("-D" + name + "=" + value);
		return this;
	}

	/** Runs with -cp: the jar, then the entries. */
	public JarRun classPath(String... entries) {
		classPath = JAR;
		for (String entry : entries) {
			classPath += File.pathSeparator + entry;
		}
		return this;
	}

	/** Runs this main class (with -cp). */
	public JarRun main(String mainClass) {
		main = mainClass;
		classPath = classPath == null ? JAR : classPath;
		return this;
	}

	/** Arguments given before those of each run. */
	public JarRun args(String... args) {
		first.addAll(Arrays.asList(args));
		return this;
	}

	/** Starts the process and waits for it; gives { exit code, output }. */
	public String[] run(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath()));
		cmd.addAll(options);
		cmd.addAll(classPath == null ? List.of("-jar", JAR) : List.of("-cp", classPath, main));
		cmd.addAll(first);
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
		pb.environment().remove("ACFG_PATH");
		pb.environment().remove("CONF_ROOT");
		pb.environment().putAll(env);
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new String[] { String.valueOf(p.waitFor()), out.replace("\r\n", "\n").trim() };
	}
}
