/*
 * A stand-in for the Oracle JDBC thin driver (oracle.jdbc.OracleDriver), which can't be had here.
 * It accepts "jdbc:oracle:thin:@host:port:service" (or "@//host:port/service") and
 * hands each connection on to an H2 database in its Oracle mode: the file <folder>/<service> in the
 * folder that the system property oracle.stub.dir names. The database must exist already (create
 * and fill it with H2's RunScript); user and password are H2's. The connection's metadata reports
 * the Oracle URL it was opened with.
 */
package oracle.jdbc;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver {

	/** The system property naming the folder that holds the H2 databases, one per service name. */
	public static final String DIR_PROPERTY = "oracle.stub.dir";

	private static final String PREFIX = "jdbc:oracle:thin:";

	static {
		try {
			DriverManager.registerDriver(new OracleDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public OracleDriver() {
	}

	/** The H2 URL for an Oracle thin URL: the database named by the service in the folder. */
	private static String toH2Url(String url) throws SQLException {
		String dir = System.getProperty(DIR_PROPERTY);
		if (dir == null || dir.isEmpty()) {
			throw new SQLException("No database folder: set the system property " + DIR_PROPERTY);
		}
		String address = url.substring(url.indexOf('@') + 1);
		String service = address.substring(Math.max(address.lastIndexOf(':'), address.lastIndexOf('/')) + 1);
		if (service.isEmpty()) {
			throw new SQLException("No service name in " + url);
		}
		return "jdbc:h2:file:" + new File(dir, service).getAbsolutePath()
				+ ";MODE=Oracle;NON_KEYWORDS=VALUE;IFEXISTS=TRUE";
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX) && url.indexOf('@') >= 0;
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Properties h2Info = new Properties();
		if (info != null) {
			h2Info.putAll(info);
		}
		Connection h2 = new org.h2.Driver().connect(toH2Url(url), h2Info);
		return reportingUrl(h2, url);
	}

	/** Wraps the H2 connection so that its metadata gives the Oracle URL. */
	private static Connection reportingUrl(Connection h2, String url) {
		return (Connection) Proxy.newProxyInstance(OracleDriver.class.getClassLoader(),
				new Class<?>[] {Connection.class}, (proxy, method, args) -> {
					Object result = invoke(h2, method, args);
					if (result instanceof DatabaseMetaData) {
						DatabaseMetaData md = (DatabaseMetaData) result;
						return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(),
								new Class<?>[] {DatabaseMetaData.class}, (p, m, a) -> {
									if (m.getName().equals("getURL")) {
										return url;
									}
									if (m.getName().equals("getConnection")) {
										return proxy;
									}
									return invoke(md, m, a);
								});
					}
					return result;
				});
	}

	private static Object invoke(Object target, java.lang.reflect.Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
