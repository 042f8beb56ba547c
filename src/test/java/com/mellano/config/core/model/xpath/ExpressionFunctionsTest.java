/*
 * Evaluates the program's XPath extension functions, variables and exit points over a small tree
 * loaded from one root.conf. load writes the file, installs the given variable resolver on an
 * independent ConfigManager and returns the root. eval turns a node-set result into the path of
 * its first node, or an empty string, and turns any other result into text. fails expects a
 * ConfigException whose message contains the given text. The url node's expression uses $scheme
 * and $n, which only the resolver in the second test supplies.
 */
package com.mellano.config.core.model.xpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.ReadConfigFiles;
import com.mellano.config.XPathVariablesResolver;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.util.logging.log4j.Log4jLogger;

/**
 * The rules of the expression functions and exit points, evaluated through the library.
 */
public class ExpressionFunctionsTest {

	/**
	 * Prefix for calling an exit point by class name; each use appends the simple class name, the
	 * closing quote and any arguments.
	 */
	private static final String EP = "exit-point('com.mellano.config.core.model.xpath.exitpoint.";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The errors logged here would otherwise show as the output of the next command run in-process. */
	@After
	public void clearLoggedOutput() {
		Log4jLogger.resetOutputMsg();
	}

	private CNode load(XPathVariablesResolver resolver) throws Exception {
		Files.write(new File(tmp.getRoot(), "root.conf").toPath(), (ReadConfigFiles.HEADER + "<app>\n"
				+ "<port><md:type>integer</md:type><md:description>The HTTP port</md:description>8080</port>\n"
				+ "<name><md:type>string</md:type>demo</name><alias><md:type>string</md:type>demo</alias>\n"
				+ "<primaryDb><dbHost>db1</dbHost></primaryDb>\n"
				+ "<backupDb><md:inherit>../primaryDb</md:inherit><dbHost>db2</dbHost></backupDb>\n"
				+ "<url><md:type>string</md:type><md:expression>concat($scheme, '://', ../name, ':', $n * 2)</md:expression></url>\n"
				+ "</app></MellanoConfig>\n").getBytes(StandardCharsets.UTF_8));
		ConfigManager m = ConfigManager.getIndependentInstance();
		// Set before initialize; with null, as in two of the tests, no variable can be resolved
		// and $scheme fails.
		m.setxPathVariablesResolver(resolver);
		m.setRootXmlLocation(new File(tmp.getRoot(), "root.conf").getPath());
		m.initialize();
		return m.getRoot();
	}

	private static String eval(CNode root, String expression) throws ConfigException {
		Object r = root.evaluateXPathExpression(expression);
		// A List is a node-set: an empty one gives "", otherwise the path of its first node.
		// Anything else, such as a Boolean, goes through String.valueOf, so true becomes "true".
		return r instanceof List ? ((List<?>) r).isEmpty() ? "" : ((CNode) ((List<?>) r).get(0)).getPath() : String.valueOf(r);
	}

	/**
	 * fail() throws AssertionError, which this catch does not take, so an expression that
	 * evaluates without error fails the test.
	 */
	private static void fails(CNode root, String expression, String message) {
		try {
			eval(root, expression);
			fail(expression);
		} catch (ConfigException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	@Test
	public void functionsFollowTheirArgumentRules() throws Exception {
		CNode root = load(null);
		// if: the value after the first true condition, else the last argument; an odd count of three or more
		assertEquals("y", eval(root, "if(false(), 'x', app/port > 80, 'y', 'z')"));
		// A missing node counts as false, so the last argument, z, is returned.
		assertEquals("z", eval(root, "if(app/nosuch, 'x', 'z')"));
		// Two arguments is an even count, which the argument rule rejects.
		fails(root, "if(true(), 'x')", "Wrong number of arguments for if");
		// getenv: a Java system property first, then the environment
		System.setProperty("expr.test.var", "fromprop");
		assertEquals("fromprop", eval(root, "getenv('expr.test.var')"));
		// No system property named PATH is set, so the value comes from the environment.
		assertEquals(System.getenv("PATH"), eval(root, "getenv('PATH')"));
		fails(root, "getenv('EXPR_NO_SUCH_VAR')", "The variable EXPR_NO_SUCH_VAR does not exist");
		// a node-set gives the value of its first node
		assertEquals("8081", eval(root, "string(app/port + 1)"));
		// A union is in document order, and primaryDb comes before backupDb in the file, so its
		// host db1 is the first node.
		assertEquals("db1", eval(root, "string(app/backupDb/dbHost | app/primaryDb/dbHost)"));
		// node-search: name (case and whole word as asked), value with an operator, description text
		assertEquals("true", eval(root, "node-search(app/port, 'PORT', 'false', 'true', 'NodeSearch', '', '', '', '')"));
		// With the third argument true the case must match, so PORT no longer finds port; on the
		// next line the fourth argument asks for a whole word, so por does not match.
		assertEquals("false", eval(root, "node-search(app/port, 'PORT', 'true', 'false', 'NodeSearch', '', '', '', '')"));
		assertEquals("false", eval(root, "node-search(app/port, 'por', 'false', 'true', 'NodeSearch', '', '', '', '')"));
		assertEquals("true", eval(root, "node-search(app/port, '', 'false', 'false', 'ValueSearch', '>=', '8080', 'Numeric', '')"));
		// The same 8080 compared with = as a String gives false, while the Numeric >= comparison
		// above gives true.
		assertEquals("false", eval(root, "node-search(app/port, '', 'false', 'false', 'ValueSearch', '=', '8080', 'String', '')"));
		// The description The HTTP port contains http when case is ignored.
		assertEquals("true", eval(root, "node-search(app/port, 'http', 'false', 'false', 'TEXTSearch', '', '', '', '')"));
		// node functions
		assertEquals("true", eval(root, "isinstance(app/backupDb, app/primaryDb)"));
		assertEquals("false", eval(root, "isinstance(app/primaryDb, app/backupDb)"));
		// name and alias both hold demo, so name's value is not unique within the set.
		assertEquals("false", eval(root, "isuniquevalue(app/name, app/port | app/alias)"));
		assertEquals("true", eval(root, "isuniquename(app/name, app/*)"));
		assertEquals("true false", eval(root, "isparameter(app/port)") + " " + eval(root, "isparameter(app)"));
		assertEquals("/app/backupDb", eval(root, "getpath(app/backupDb)"));
		// getpath takes a single node, and a set of two nodes is rejected with an argument error.
		fails(root, "getpath(app/backupDb/dbHost | app/primaryDb/dbHost)", "argument");
	}

	@Test
	public void variablesComeFromTheManagersResolver() throws Exception {
		CNode root = load(new XPathVariablesResolver() {
			public List<String> getAvailableVariables(Object context) {
				return List.of("scheme", "n");
			}

			public Object getVariableValue(String name, Object context) {
				// Any other name gets null.
				return name.equals("scheme") ? "https" : name.equals("n") ? Integer.valueOf(4) : null;
			}
		});
		assertEquals("https://demo:8", root.getString("app/url"));
		// The resolver returns null for other, and the expression comes back as its own text.
		assertEquals("$other", eval(root, "$other"));
		fails(load(null), "$scheme", "scheme");
	}

	@Test
	public void exitPointsCheckTheirClassAndArguments() throws Exception {
		CNode root = load(null);
		// java.lang.String exists but does not implement the exit point interface.
		fails(root, "exit-point('java.lang.String', 'a')", "does not implement the exit point interface");
		// The message names the node the expression was evaluated from, here the root, /.
		fails(root, "exit-point('no.such.Exit')", "The exit point class no.such.Exit (node /) was not found");
		fails(root, "exit-point(app/port)", "must be the class name as a quoted string");
		fails(root, EP + "JavaSysProp', 'a', 'b')", "takes exactly one argument");
		fails(root, EP + "GetMissingImplementations', 'app/*')", "expected 2 arguments");
		// a command that ends with a non-zero code, and an unset variable, give no value
		assertEquals(Collections.singletonList(null), root.evaluateXPathExpression(EP + "RunShellCmd', 'false')"));
		assertEquals(Collections.singletonList(null), root.evaluateXPathExpression(EP + "EnvVarValue', 'EXPR_NO_SUCH_VAR')"));
		// The registry check is skipped on Windows, where the call would run instead of failing.
		Assume.assumeFalse(System.getProperty("os.name").startsWith("Windows"));
		fails(root, EP + "WinRegistryValue', 'HKLM\\Software')", "works only on Windows");
	}
}
