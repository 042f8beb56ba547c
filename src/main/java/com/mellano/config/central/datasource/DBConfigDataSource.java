/*
 * Loads configuration entries from a relational database. fetch opens a connection through
 * createConnection, which reads either a JNDI data source name or a JDBC URL from system
 * properties. Given a security context, createConnection first decrypts the URL when it is
 * encrypted. FilterStatementBuilder turns the filter list into one SQL query, and
 * selectConfigEntries maps each row to a DataConfigEntryImpl. fetch closes the connection it
 * opened on every path.
 */
package com.mellano.config.central.datasource;

import com.mellano.config.central.DoxConfigUtils;
import com.mellano.config.central.context.ConfigContext;
import com.mellano.config.central.context.security.ISecurityContext;
import com.mellano.config.central.entry.DataConfigEntry;
import com.mellano.config.central.entry.DataConfigEntryImpl;
import com.mellano.config.central.entry.list.DataConfigEntryList;
import com.mellano.config.central.exceptions.DoxConfigException;
import com.mellano.config.central.filter.ConfigFilter;
import com.mellano.config.central.filter.FilterStatementBuilder;
import com.mellano.config.core.connection.ConfigConnectionRepository;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.util.logging.ConfigLogManager;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Retrieves the config entries from the database, using either a JDBC url or a JNDI data source.
 */
public class DBConfigDataSource extends AbstractConfigDataSource {

	/**
	 * System property holding a URL of the form prefix:user/password@rest, possibly encrypted; it
	 * is used only when the JNDI property is unset.
	 */
	public static final String DOX_CONFIG_URL = "mellano.config.url";
	public static final String DOX_CONFIG_JNDI = "mellano.config.dataSource";
	public static final String DOX_CONFIG_INSTANCE_ID = "mellano.config.instanceID";
	public static final String DOX_CONFIG_ENV_ID = "mellano.config.environmentID";

	public DBConfigDataSource() {
		m_logger = ConfigLogManager.getInstance().getLogger(getClass().getName());
	}

	public DataConfigEntryList fetch(List<ConfigFilter> configFilterList, ConfigContext ctx) throws DoxConfigException {
		Connection conn = null;
		try {

			// The connection is opened before the filter list is checked, so a null filter list
			// still opens one; the finally block closes it.
			conn = createConnection(ctx == null ? null : ctx.getSecurityContext());

			if (null == configFilterList) {
				m_logger.error("DBConfigDataSource_errorFilterListIsNull");
				String message = m_logger.format("DoxConfigPropertiesLoader_errorLoadProperties");
				throw new DoxConfigException(message);
			} else if (conn == null) {
				m_logger.error("DBConfigDataSource_errorProblemCreatingConnection");
				String message = m_logger.format("DBConfigDataSource_errorProblemCreatingConnection");
				throw new DoxConfigException(message);
			} else if (configFilterList.size() == 0) {
				// An empty filter list yields an empty list without running a query.
				return new DataConfigEntryList();
			}
			FilterStatementBuilder statementBuilder = new FilterStatementBuilder();
			String statementString = statementBuilder.prepareStatement(configFilterList);

			// A null statement from the builder also yields an empty list rather than an error.
			if (statementString == null) {
				return new DataConfigEntryList();
			}
			// retrieve from db
			List<DataConfigEntry> configEntries = selectConfigEntries(conn, statementString);

			return new DataConfigEntryList(configEntries);
		} finally {
			try {
				if (conn != null) {
					// Any SQLException from closing is dropped, so it cannot replace the result or
					// an exception already in flight.
					conn.close();
				}
			} catch (SQLException sqle) {
			}
		}
	}

	private List<DataConfigEntry> selectConfigEntries(Connection conn, String selectString) throws DoxConfigException {

		List<DataConfigEntry> dataList = new ArrayList<DataConfigEntry>();

		ResultSet srs = null;
		Statement stmt = null;
		try {
			// Forward-only and read-only, so rows are read once, in order.
			stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			srs = stmt.executeQuery(selectString);
			DataConfigEntryImpl configEntry = null;
			while (srs.next()) {
				String envID = srs.getString("ENVIRONMENT_ID");
				String componentId = srs.getString("COMPONENT_ID");
				String configName = srs.getString("CONFIGURATION_NAME");
				String istanceId = srs.getString("INSTANCE_ID");
				String isEncrypted = null;
				// the IS_ENCRYPTED column is optional
				try {
					// findColumn throws SQLException when the column is absent; the catch leaves
					// isEncrypted null. Only the exact value Y later counts as encrypted, so y, N
					// or null all give false.
					srs.findColumn("IS_ENCRYPTED");
					isEncrypted = srs.getString("IS_ENCRYPTED");
				} catch (SQLException sqle) {
				}
				String sysCreationDate = srs.getString("SYS_CREATION_DATE");
				String rootConfigName = srs.getString("ROOT_CONFIGURATION");

				InputStream is = srs.getBinaryStream("DATA");
				String data = null;
				// A null DATA column leaves the entry data null rather than an empty string.
				if (is != null) {
					data = DoxConfigUtils.inputStreamToString(is);
				}
				// create config entries
				configEntry = new DataConfigEntryImpl(envID, componentId, configName, istanceId, rootConfigName,
						sysCreationDate, isEncrypted != null && isEncrypted.equals("Y") ? true : false);
				configEntry.setEntryData(data);
				// save to list
				dataList.add(configEntry);
			}
		} catch (SQLException sqle) {
			throw new DoxConfigException(sqle.getMessage(), sqle);
		}

		finally {
			// The result set is closed before its statement; a failure to close either is logged,
			// and the rest of the cleanup still runs.
			if (srs != null) {
				try {
					srs.close();
				} catch (SQLException sqle) {
					m_logger.error("Cannot close result set", sqle);
					sqle.printStackTrace();
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException sqle) {
					m_logger.error("Cannot close statement", sqle);
				}
			}
		}
		return dataList;
	}

	public Connection createConnection(ISecurityContext securityContext) throws DoxConfigException {

		try {
			// find which property is set : configDataSourceUrl or configDataSourceJNDI
			String JNDIName = System.getProperty(DOX_CONFIG_JNDI);
			String urlString = System.getProperty(DOX_CONFIG_URL);

			// With a security context, the URL is checked and, if encrypted, replaced by its plain
			// form before parsing; a failed check is logged at debug level and the URL is used as
			// it is.
			if (securityContext != null) {
				boolean isEncrypted;
				try {
					isEncrypted = securityContext.isEncrypted(urlString);
				} catch (DoxConfigException e1) {
					m_logger.debug("Could not determinate if url is encrypted, (exception = <" + e1.toString()
							+ ">), ignoring.");
					isEncrypted = false;
				}

				if (isEncrypted) {
					urlString = securityContext.decrypt(urlString);
				}
			}

			// If none of these is set, throws an exception
			if (JNDIName == null && urlString == null) {
				m_logger.error("DBConfigDataSource_DBConnectionSystemPropAreNotSet", new Object[] {});
				String message = m_logger.format("DBConfigDataSource_DBConnectionSystemPropAreNotSet", new Object[] {});
				throw new DoxConfigException(message);
			}
			// url of the form prefix:user/password@host
			else if (JNDIName == null) {
				// Example: jdbc:sub:u/p@host:1521/svc gives postLink @host:1521/svc and preLink
				// jdbc:sub: (up to and including the last colon before @), then user u and
				// password p, and the connection URL jdbc:sub:@host:1521/svc.
				int atIndex = urlString.indexOf('@');
				if (atIndex < 0)
					throw new DoxConfigException("Could not locate the @ indication in the URL <" + urlString + ">.");
				String postLink = urlString.substring(atIndex);
				String userName = urlString.substring(0, atIndex);
				String preLink = userName.substring(0, userName.lastIndexOf(':') + 1);
				userName = userName.substring(userName.lastIndexOf(':') + 1);
				int slash = userName.indexOf('/');
				if (slash < 0)
					throw new DoxConfigException("Could not locate the / indication in the URL credentials.");
				String password = userName.substring(slash + 1);
				userName = userName.substring(0, slash);
				// get the connection
				return ConfigConnectionRepository.getInstance().getDBConnection(
						preLink + postLink, userName, password).getConnection();
			} else {
				// Reached whenever the JNDI property is set, so it takes precedence over a URL.
				DataSource ds;
				// create the initial context
				InitialContext ic = new InitialContext();
				// lookup for the datasource
				try {
					ds = (DataSource) ic.lookup(JNDIName);
				} finally {
					// The naming context is closed even if the lookup fails; the DataSource found
					// is used only after that.
					ic.close();
				}
				// The caller owns the returned connection and must close it, as fetch does.
				return ds.getConnection();
			}
		} catch (SQLException sqle) {
			// SQL, naming and core config failures are all rethrown as DoxConfigException with the
			// original exception as the cause.
			throw new DoxConfigException(sqle.getMessage(), sqle);
		} catch (NamingException ne) {
			throw new DoxConfigException(ne.getMessage(), ne);
		} catch (ConfigException ce) {
			throw new DoxConfigException(ce.getMessage(), ce);
		}
	}
}
