package com.mellano.config.core.cli;

import java.io.File;
import java.nio.charset.StandardCharsets;

import com.mellano.config.ReadConfigFiles;

/**
 * Configurations for the delivery tests (package, install, upgrade), and a runner that starts the
 * packaged jar in a working folder as a user does.
 */
public class DeliveryFiles {

	/** A delivery: one base layer "core" that includes app.conf. */
	public static final String CORE_ROOT = ReadConfigFiles.HEADER + "<md:effectiveroot>core</md:effectiveroot>\n"
			+ "<core><app><md:include>app.conf</md:include></app></core>\n</MellanoConfig>\n";

	/** A repository: "core" and the layer "runtime" over it that holds the given customizations. */
	public static String layeredRoot(String runtimeBody) {
		return ReadConfigFiles.HEADER + "<md:effectiveroot>runtime</md:effectiveroot>\n"
				+ "<core><app><md:include>app.conf</md:include></app></core>\n"
				+ "<runtime><md:customize>../core</md:customize>" + runtimeBody + "</runtime>\n</MellanoConfig>\n";
	}

	/** app.conf with the given name and port values, an enum and, if asked, the node timeout. */
	public static String app(String name, int port, boolean timeout) {
		return ReadConfigFiles.HEADER + "<app>\n"
				+ "<name><md:type>string</md:type>" + name + "</name>\n"
				+ "<port><md:type>integer</md:type>" + port + "</port>\n"
				+ (timeout ? "<timeout><md:type>integer</md:type>30</timeout>\n" : "")
				+ "<level><md:type>string</md:type><md:enum>\n"
				+ "  <row><md:isarray>true</md:isarray><val><md:type>string</md:type></val><desc><md:type>string</md:type></desc></row>\n"
				+ "  <row ID=\"r1\"><val>INFO</val><desc>Normal</desc></row>\n"
				+ "</md:enum>INFO</level>\n</app>\n</MellanoConfig>\n";
	}

	/** Runs the jar with the arguments in workDir; gives the exit code and the output. */
	public static String[] run(File workDir, String... args) throws Exception {
		String[] cmd = new String[args.length + 3];
		cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		cmd[1] = "-jar";
		cmd[2] = System.getProperty("config.jar");
		System.arraycopy(args, 0, cmd, 3, args.length);
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(workDir).redirectErrorStream(true);
		pb.environment().remove("ACFG_PATH");
		pb.environment().remove("CONF_ROOT");
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new String[] { String.valueOf(p.waitFor()), out.replace("\r\n", "\n").trim() };
	}
}
