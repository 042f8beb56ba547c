/*
 * Checks, by running the packaged jar as a separate process, that nodes whose value comes from an
 * md:expression give computed values through acfg_getnode, acfg_export and acfg_validate. Each
 * test builds its configuration with conf, which writes the files into a new "conf" folder and
 * returns the -P option. It then calls run, which starts the jar with a fixed environment variable
 * and system property, so the expressions and exit points that read them have known values. run
 * returns the exit code at index 0 and the output at index 1, and the assertions compare both.
 * helloJar supplies an exit point class that can only be reached through the -xcp option.
 */
package com.mellano.config.core.model.xpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mellano.config.JarRun;
import com.mellano.config.ReadConfigFiles;

/**
 * Values computed by expressions and exit points, read with the packaged jar as a user does.
 */
public class ExpressionIT {

	/**
	 * Prefix of an exit-point call on a class in the exitpoint package; each use appends the
	 * simple class name, the closing quote and the arguments, so EP + "EnvVarValue',
	 * 'EXPR_GREETING')" becomes
	 * exit-point('com.mellano.config.core.model.xpath.exitpoint.EnvVarValue', 'EXPR_GREETING').
	 */
	private static final String EP = "exit-point('com.mellano.config.core.model.xpath.exitpoint.";

	/**
	 * Each test gets a fresh temporary root, which run also uses as the folder it passes to
	 * JarRun.in, so nothing is shared between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs a command of the jar with EXPR_GREETING=hello and -Dexpr.color=blue; gives exit code and output. */
	private String[] run(String... args) throws Exception {
		return new JarRun().in(tmp.getRoot()).sys("expr.color", "blue").env(Map.of("EXPR_GREETING", "hello")).run(args);
	}

	/**
	 * Puts the app text between the shared header and the closing tags and writes it next to the
	 * given root file; conf may run only once per test, because newFolder("conf") throws when the
	 * folder already exists.
	 */
	private String conf(String root, String app) throws Exception {
		File dir = ReadConfigFiles.write(tmp.newFolder("conf"), root, ReadConfigFiles.HEADER + "<app>\n" + app
				+ "</app>\n</MellanoConfig>\n");
		return "-P=" + dir;
	}

	/**
	 * The expression is inserted into the XML unescaped, so a < or > in it must already be written
	 * as an entity, as the '&gt;' argument of node-search is.
	 */
	private static String node(String name, String expression) {
		return "<" + name + "><md:type>string</md:type><md:expression>" + expression + "</md:expression></" + name + ">\n";
	}

	@Test
	public void getnodePrintsComputedValuesAndExportResolvesThem() throws Exception {
		String p = conf(ReadConfigFiles.ROOT, "<port><md:type>integer</md:type>8080</port>\n"
				+ "<debug><md:type>boolean</md:type>true</debug>\n"
				+ "<hosts><host><md:isarray>true</md:isarray><md:type>string</md:type></host>"
				+ "<host ID=\"h1\">alpha</host><host ID=\"h2\">beta</host></hosts>\n"
				+ node("greeting", "getenv('EXPR_GREETING')") + node("mode", "if(../debug = 'true', 'dev', 'prod')")
				+ node("where", "getpath()") + node("next", "string(../port + 1)") + node("first", "string(../hosts/host)")
				+ node("found", "node-search(../port, 'PORT', 'false', 'true', 'NodeSearch', '&gt;', '9000', '', '')"));
		// the custom layer sets port to 9090, and the expressions read it
		String[] r = run("acfg_getnode", p, "-v", "/app/greeting", "/app/mode", "/app/where", "/app/next", "/app/first",
				"/app/found");
		// The exit code is compared first, with the output as the failure message, so a failing
		// run shows what the jar printed.
		assertEquals(r[1], "0", r[0]);
		// The values are, in order: the variable from run, 'dev' because debug is true, the node's
		// own path, 9091 (the layered port plus one), the first host alpha, and true from the
		// node-search on the port.
		assertEquals("hello\ndev\n/app/where\n9091\nalpha\ntrue", r[1]);
		r = run("acfg_export", p, "-E", "/app");
		assertEquals(r[1], "0", r[0]);
		// With -E the export writes computed values, so no md:expression element may remain in the
		// output.
		assertFalse(r[1], r[1].contains("md:expression"));
		// Collapsing every run of whitespace to one space lets the check ignore how the export
		// indents and breaks the lines around each value.
		String xml = r[1].replaceAll("\\s+", " ");
		assertTrue(xml, xml.contains("string</md:type> hello </greeting>") && xml.contains("string</md:type> 9091 </next>"));
	}

	@Test
	public void exitPointsRunFromTheClassPathAndFromXcpJars() throws Exception {
		// The properties file read by PropertiesFileValue; the "broken" node names the same path
		// with ".gone" appended, a file that is never created.
		File props = tmp.newFile("p.properties");
		Files.write(props.toPath(), "greeting=hi there\n".getBytes(StandardCharsets.UTF_8));
		// This root includes app.conf directly under <app> with no layers, so every value comes
		// from the nodes written here.
		String p = conf(ReadConfigFiles.HEADER + "<app><md:include>app.conf</md:include></app></MellanoConfig>\n",
				node("shell", EP + "RunShellCmd', 'echo one  two')") + node("env", EP + "EnvVarValue', 'EXPR_GREETING')")
				+ node("sys", EP + "JavaSysProp', 'expr.color')")
				+ node("prop", EP + "PropertiesFileValue', '" + props + "', 'greeting')")
				+ "<impls><a/><b/><c/></impls><done><x><md:inherit>../../impls/a</md:inherit></x></done>\n"
				+ node("missing", EP + "GetMissingImplementations', '/app/impls/*', '/app/done/*')")
				+ node("ext", "exit-point('ext.Hello', 'you')")
				+ node("broken", EP + "PropertiesFileValue', '" + props + ".gone', 'greeting')"));
		String xcp = "-xcp=" + helloJar();
		String[] r = run("acfg_getnode", p, xcp, "-v", "/app/env", "/app/sys", "/app/prop", "/app/missing", "/app/ext",
				"/app/shell");
		assertEquals(r[1], "0", r[0]);
		// The shell node prints "one two" because the unquoted double space is lost when the shell
		// splits words; missing lists b and c joined by "|", since done/x inherits only a; ext
		// joins its argument and its own path.
		assertEquals("hello\nblue\nhi there\n/app/impls/b|/app/impls/c\nhello you at /app/ext\none two", r[1]);
		r = run("acfg_getnode", p, "-v", "/app/ext");
		// Without -xcp the class ext.Hello cannot be loaded, so the same query exits with 100 and
		// names the class and node.
		assertEquals("100", r[0]);
		assertTrue(r[1], r[1].contains("The exit point class ext.Hello (node /app/ext) was not found"));
		// a failing exit point is reported by validation only with -vep
		assertEquals("0", run("acfg_validate", p, xcp, "/app")[0]);
		r = run("acfg_validate", p, xcp, "-vep", "/app");
		// The unreadable properties file makes validation exit with 42, while ext, which loads
		// through -xcp, reports nothing.
		assertEquals(r[1], "42", r[0]);
		assertTrue(r[1], r[1].contains("cannot read the file " + props + ".gone"));
		assertFalse(r[1], r[1].contains("/app/ext"));
	}

	/** Compiles an exit point class ext.Hello and puts it in a jar. */
	private File helloJar() throws Exception {
		// The source implements InvokeExitPoint and casts the context to CNode to read its path,
		// which is the text the ext node is expected to print.
		File src = new File(tmp.newFolder("src"), "Hello.java");
		Files.write(src.toPath(), ("package ext; public class Hello implements"
				+ " com.mellano.config.core.model.xpath.exitpoint.InvokeExitPoint {"
				+ " public Object invoke(Object ctx, java.util.List args) {"
				+ " return \"hello \" + args.get(0) + \" at \" + ((com.mellano.config.CNode) ctx).getPath(); } }")
				.getBytes(StandardCharsets.UTF_8));
		File classes = tmp.newFolder("classes");
		// Compiling against JarRun.JAR resolves InvokeExitPoint and CNode; the system compiler
		// returns 0 only when compilation succeeds.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", JarRun.JAR,
				"-d", classes.getPath(), src.getPath()));
		File jar = new File(tmp.getRoot(), "ext.jar");
		// The jar holds just the class entry, under a path that matches its package ext, with no
		// manifest.
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new JarEntry("ext/Hello.class"));
			out.write(Files.readAllBytes(new File(classes, "ext/Hello.class").toPath()));
		}
		return jar;
	}
}
