package com.mellano.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes the configuration the read tests use: a root file with a base layer "core" and a
 * customization layer "custom" chosen by md:effectiveroot, and the segment app.conf that core
 * includes (a string, an integer, a boolean, an enum, an array of two and an inheriting node).
 */
public class ReadConfigFiles {

	public static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<!DOCTYPE ASC [\n<!ENTITY empty \"&#x2400;\" >]>\n"
			+ "<MellanoConfig xmlns:md=\"mellano.com\" version=\"1.1\">\n";

	public static final String ROOT = HEADER + "<md:effectiveroot>custom</md:effectiveroot>\n"
			+ "<core><app><md:include>app.conf</md:include></app></core>\n"
			+ "<custom><md:customize>../core</md:customize>\n"
			+ "  <app><port>9090</port></app></custom>\n</MellanoConfig>\n";

	public static final String APP = HEADER + "<app>\n"
			+ "<name><md:type>string</md:type>demo</name>\n"
			+ "<port><md:type>integer</md:type>8080</port>\n"
			+ "<debug><md:type>boolean</md:type>true</debug>\n"
			+ "<level><md:type>string</md:type><md:enum>\n"
			+ "  <row><md:isarray>true</md:isarray><val><md:type>string</md:type></val><desc><md:type>string</md:type></desc></row>\n"
			+ "  <row ID=\"r1\"><val>INFO</val><desc>Normal</desc></row>\n"
			+ "  <row ID=\"r2\"><val>DEBUG</val><desc>Verbose</desc></row>\n"
			+ "</md:enum>DEBUG</level>\n"
			+ "<hosts><host><md:isarray>true</md:isarray><md:type>string</md:type></host>\n"
			+ "  <host ID=\"h1\">alpha</host><host ID=\"h2\">beta</host></hosts>\n"
			+ "<primaryDb><dbHost><md:type>string</md:type>db1</dbHost><dbPort><md:type>integer</md:type>5432</dbPort></primaryDb>\n"
			+ "<backupDb><md:inherit>../primaryDb</md:inherit><dbHost><md:type>string</md:type>db2</dbHost></backupDb>\n"
			+ "</app>\n</MellanoConfig>\n";

	public static File write(File dir, String root, String app) throws IOException {
		Files.write(new File(dir, "root.conf").toPath(), root.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "app.conf").toPath(), app.getBytes(StandardCharsets.UTF_8));
		return dir;
	}
}
