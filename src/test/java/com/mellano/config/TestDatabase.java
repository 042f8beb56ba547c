package com.mellano.config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

import org.h2.tools.RunScript;

/**
 * Creates a database for the oracle.jdbc.OracleDriver stand-in from the README's script, through
 * H2's RunScript, as a user does.
 */
public final class TestDatabase {

	public static final String USER = "scott";
	public static final String PASSWORD = "tiger";

	private TestDatabase() {
	}

	/** Creates and fills the database of the service in the folder; returns the Oracle URL. */
	public static String create(File dir, String service) throws SQLException {
		RunScript.execute(h2Url(dir, service), USER, PASSWORD, "stubs/sql/config-tables.sql", StandardCharsets.UTF_8, false);
		return "jdbc:oracle:thin:@localhost:1521:" + service;
	}

	/** The H2 URL of the service's database in the folder. */
	public static String h2Url(File dir, String service) {
		return "jdbc:h2:file:" + new File(dir, service).getAbsolutePath() + ";MODE=Oracle;NON_KEYWORDS=VALUE";
	}
}
