package com.mellano.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.util.security.GUIUAMSSecurityContext;

/**
 * Writes a configuration with external validation rules for the extvalidate tests: connections to
 * ext.xml, ext.properties and (with a database) the stand-in database EXTVALDB, one rule type per
 * kind, and for each kind a rule that passes on the files as written and one, with a quick fix,
 * that fails (xmlHost an error, propMode a warning, dbOpen an error). The database rules read the
 * table ACCOUNTS (alice OPEN, bob LOCKED), which createDatabase makes.
 */
public class ExtValidationFiles {

	public static final String XML = "<server><port>8080</port><host>db2</host></server>";
	public static final String PROPERTIES = "mode=slow\nsize=3\n";

	private static final String T = "<md:type>string</md:type>";

	private static String type(String name, String extra) {
		StringBuilder b = new StringBuilder("<" + name + ">");
		for (String child : ("connection message disabled condition severity " + extra).split(" ")) {
			b.append("<" + child + ">" + T + "</" + child + ">");
		}
		return b.append("</" + name + ">\n").toString();
	}

	private static String rule(String name, String type, String conn, String severity, String message,
			String condition, String extra, String fixClass, String fixArg) {
		return "<" + name + "><md:inherit>../../Types/" + type + "</md:inherit>"
				+ "<connection>/mellanoCommon/config/Connections/ConnectionList/" + conn + "</connection>"
				+ "<message>" + message + "</message><condition>" + condition + "</condition>"
				+ "<severity>" + severity + "</severity>" + extra
				+ (fixClass == null ? "" : "<fix><class>" + T + "com.mellano.config.core.quickfix." + fixClass + "</class>"
						+ "<setIt><disabled>" + T + "false</disabled><description>" + T + "'set it'</description>"
						+ "<id>" + T + "1</id><arguments>" + fixArg + "</arguments></setIt></fix>")
				+ "</" + name + ">\n";
	}

	/** A sign-in home folder (with its credential file) in the folder, for -ah and GUIUAMSSecurityContext. */
	public static File signInHome(File dir) throws IOException {
		File home = new File(dir, "asmhome");
		home.mkdirs();
		Files.write(new File(home, "uams_ctc.xml").toPath(), "<ctc/>".getBytes(StandardCharsets.UTF_8));
		return home;
	}

	/** The sign-in context the CLI's -ah=home -at=res/gen/file makes. */
	public static GUIUAMSSecurityContext signIn(File home) throws ConfigException {
		return new GUIUAMSSecurityContext(home.getPath(), "res/gen/file", "SysCtcUser", "ASC");
	}

	/** Creates the database EXTVALDB in the folder; returns its H2 URL. */
	public static String createDatabase(File dir) throws SQLException {
		String h2 = "jdbc:h2:file:" + new File(dir, "EXTVALDB").getAbsolutePath() + ";MODE=Oracle";
		try (Connection c = DriverManager.getConnection(h2, "scott", "tiger"); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE ACCOUNTS (NAME VARCHAR(20), STATUS VARCHAR(10))");
			s.execute("INSERT INTO ACCOUNTS VALUES ('alice', 'OPEN'), ('bob', 'LOCKED')");
		}
		return h2;
	}

	/**
	 * Writes root.conf, ext.xml and ext.properties into the folder; with the database connection's
	 * encrypted password (user scott) also the database rules, else none.
	 */
	public static File write(File dir, String dbPassword) throws IOException {
		String rules = rule("xmlOk", "XMLValidation", "xmlConn", "Error", "concat('port is ', $val)",
				"$val = '8080' and getproperty('propConn', 'size') = '3'", "<xpath>/server/port</xpath>", null, null)
				+ rule("xmlHost", "XMLValidation", "xmlConn", "Error", "concat('host is ', $val)", "$val = 'db1'",
						"<xpath>/server/host</xpath>", "XMLValidationQuickFix",
						"<expressionValue>" + T + "'db1'</expressionValue>")
				+ rule("propOk", "PropertyValidation", "propConn", "Warning", "concat('size is ', $val)",
						"$val = '3' and getxmlvalue('xmlConn', '/server/port') = '8080'",
						"<propertyName>size</propertyName>", null, null)
				+ rule("propMode", "PropertyValidation", "propConn", "Warning", "concat('mode is ', $val)",
						"$val = 'fast'", "<propertyName>mode</propertyName>", "PropertyValidationQuickFix",
						"<expressionValue>" + T + "'fast'</expressionValue>");
		if (dbPassword != null) {
			rules += rule("dbOk", "DBValidation", "dbConn", "Error", "concat('no ', $NAME)",
					"$NAME = 'alice' and getdbvalue('dbConn', 'SELECT COUNT(*) FROM ACCOUNTS') = '2'",
					"<query>SELECT NAME FROM ACCOUNTS WHERE NAME = 'alice'</query>", null, null)
					+ rule("dbOpen", "DBValidation", "dbConn", "Error", "concat($NAME, ' is ', $STATUS)",
							"$STATUS = 'OPEN'", "<query>SELECT NAME, STATUS FROM ACCOUNTS</query>",
							"DBValidationQuickFix", "<updateStatement>" + T
									+ "UPDATE ACCOUNTS SET STATUS = 'OPEN' WHERE NAME = '$NAME'</updateStatement>");
		}
		String root = ReadConfigFiles.HEADER + "<mellanoCommon><config>\n<Connections><ConnectionList>\n"
				+ "<xmlConn><path>" + T + "ext.xml</path></xmlConn>\n"
				+ "<propConn><path>" + T + "ext.properties</path></propConn>\n"
				+ "<dbConn><JdbcURL>" + T + "db:jdbc:oracle:thin:@localhost:1521:EXTVALDB;user=scott</JdbcURL>"
				+ "<password>" + T + dbPassword + "</password></dbConn>\n"
				+ "</ConnectionList></Connections>\n<ExternalValidation><Types>\n"
				+ type("XMLValidation", "xpath") + type("PropertyValidation", "propertyName") + type("DBValidation", "query")
				+ "</Types><ValidationList>\n" + rules + "</ValidationList></ExternalValidation>\n"
				+ "</config></mellanoCommon>\n</MellanoConfig>\n";
		Files.write(new File(dir, "root.conf").toPath(), root.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "ext.xml").toPath(), XML.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "ext.properties").toPath(), PROPERTIES.getBytes(StandardCharsets.UTF_8));
		return dir;
	}
}
