/*
 * Stores and loads an XML configuration document as one row of a database table, through JDBC
 * connections taken from a DButilFactory. The table, its name, text and date columns, and the
 * document's row name are kept in m_dbTblProps. These come from a "db:" location string, from
 * properties the caller passes, or from defaults. getXMLBytes reads the text column of the row
 * whose name column equals the file name, and saveXML writes a tree dumped by Dumper back into
 * that row. Every database method frees its connection through the same factory in a finally
 * block. m_dbUrl holds the location string that parseDbUrlFromFactory and parseDbUrlFromString
 * turn into each other.
 */
package com.mellano.config.core.model.db;

import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.exception.DbStringFormatException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.model.XMLToResource;
import com.mellano.config.core.model.XMLToResourceBase;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.Dumper;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Properties;

/**
 * Database-backed resource: the inherited fields m_encoding, m_lastLoadTime and out are shared
 * state between loading and saving.
 */
public class XMLClobToResourceImpl extends XMLToResourceBase {
    /* The property key containing the DB table */
    public static final String CONFIG_DB_TBL_NAME = "tbl_name";
    /* The property default value containing the DB table */
    public static final String DEF_CONFIG_DB_TBL_NAME = "asc_config";
    /* The property key containing the DB's table clob column */
    public static final String CONFIG_DB_TBL_CLOB_COL = "clob_col";
    /* The property default value containing the DB's table clob column */
    public static final String DEF_CONFIG_DB_TBL_CLOB_COL = "value";
    /* The property key containing the DB's table date column */
    public static final String CONFIG_DB_TBL_DATE_COL = "date_col";
    /* The property default value containing the DB's table date column */
    public static final String DEF_CONFIG_DB_TBL_DATE_COL = "config_date";

    /* The property column containing the name of the document */
    public static final String CONFIG_DB_TBL_NAME_COL = "name_col";
    /* The default column containing the name of the document */
    public static final String DEF_CONFIG_DB_TBL_NAME_COL = "name";
    /* The property key containing the name of the document */
    public static final String CONFIG_FILE_NAME = "root_file_name";
    /* The property column containing the key of the document */
    public static final String CONFIG_DB_TBL_KEY_COL = "key_col";
    /* Mapping properties given to the location constructor */
    public static Properties m_mappingProperties = null;

    /**
     * Column and table settings read by every query: table, name, clob and date column keys,
     * CONFIG_FILE_NAME and the optional CONFIG_DB_TBL_KEY_COL. The constructor taking a factory
     * stores the caller's object as is, so init and setters write into it.
     */
    private Properties m_dbTblProps;

    /**
     * Location of this resource: either the canonical "db:" string built by parseDbUrlFromFactory
     * or the raw string given to setXMLLocation; null after a rejected URL.
     */
    private String m_dbUrl;

    private IConfigLogger m_logger;

    // Factory for the jdbc connections

    private DButilFactory m_dbConFactory = null;

    public static final String TABLE_URL_TOKEN = "!table=";
    public static final String NAME_URL_TOKEN = "&name=";
    public static final String VAL_URL_TOKEN = "&val=";
    public static final String DATE_URL_TOKEN = "&datecol=";
    public static final String FILE_NAME_URL_TOKEN = "/";

    /**
     * Starts with an empty property set and no connection factory, so only the root file name from
     * the environment is set.
     */
    public XMLClobToResourceImpl() {
        init(null, new Properties());
    }

    /**
     * Overwrites the static m_mappingProperties, which all instances share. It then parses the
     * location into table settings and replaces m_dbUrl with the canonical form built from the
     * factory's real JDBC URL.
     */
    public XMLClobToResourceImpl(String dbUrlLocation, Properties mappingProperties) throws DbStringFormatException {
        m_mappingProperties = mappingProperties;
        DButilFactoryImpl dbUtilFactory = new DButilFactoryImpl(dbUrlLocation);
        init(dbUtilFactory, parseDbUrlFromString(dbUrlLocation));
        parseDbUrlFromFactory(dbUtilFactory);
    }

    /**
     * Uses conProps directly as the table settings, so the caller must supply the table and column
     * keys. m_dbUrl is then derived from them and the factory.
     */
    public XMLClobToResourceImpl(DButilFactory dbUtil, Properties conProps) {
        init(dbUtil, conProps);
        parseDbUrlFromFactory(dbUtil);
    }

    /**
     * Must run before parseDbUrlFromFactory, which reads both m_dbConFactory and m_dbTblProps.
     */
    private void init(DButilFactory dbUtil, Properties conProps) {
        m_dbTblProps = conProps;
        m_dbConFactory = dbUtil;
        m_logger = ConfigLogManager.getInstance().getLogger(this.getClass().getName());
        // A missing document name falls back to the root file name from the environment, so the
        // queries always have a value to bind to the name column.
        if(m_dbTblProps.getProperty(CONFIG_FILE_NAME) == null) {
            m_dbTblProps.setProperty(CONFIG_FILE_NAME, getRootFileNameFromEnv());
        }
    }

    @Override
    public void setXMLURL(URL dbUrl) {
        // A null URL clears the location. A URL whose file part is null leaves the current
        // location unchanged.
        if(dbUrl == null) {
            m_dbUrl = null;
        } else {
            String urlStr = dbUrl.getFile();
            if(urlStr != null) {
                // Accepts the URL when its file part contains "file:" after the first
                // character, or is itself a "db:" location as built by getXMLURL. Any other URL
                // clears the location.
                if(urlStr.indexOf("file:") > 0 || urlStr.startsWith("db:")) {
                    // A ConfigException from setXMLLocation is not passed on; it only clears
                    // m_dbUrl.
                    try {
                        setXMLLocation(urlStr.indexOf("file:") > 0 ? urlStr.substring(urlStr.indexOf("file:") + "file:".length()) : urlStr);
                    } catch (ConfigException e) {
                        m_dbUrl = null;
                    }
                } else {
                    m_dbUrl = null;
                }
            }
        }
    }

    @Override
    public void setXMLLocation(String location) throws ConfigException {
        // For a non-null location, builds a fresh factory and table settings from the string.
        // Unlike the constructors, it keeps the raw string as m_dbUrl rather than rebuilding it
        // from the factory.
        if(location == null) {
            m_dbUrl = null;
        } else {
            init(new DButilFactoryImpl(location), parseDbUrlFromString(location));
            m_dbUrl = location;
        }
    }

    @Override
    public String getXMLLocation() {
        return m_dbUrl;
    }

    @Override
    public InputStream getXMLInputStream() throws ConfigException {
        // Reads the whole document into memory first, so the stream holds no database resources.
        return new ByteArrayInputStream(getXMLBytes());
    }

    @Override
    public byte[] getXMLBytes() throws ConfigException {
        byte[] retVal;
        Connection jdbcCon = null;
        ResultSet result = null;
        PreparedStatement queryStmt = null;

        // Selects the text column and the date column by the document name, decodes the text with
        // the XML-declared encoding, and records the row's date as the load time. Any SQL or
        // encoding failure becomes a ConfigException after logging.
        try {
            jdbcCon = this.getConnection();
            // The column and table names are concatenated into the SQL text from m_dbTblProps;
            // only the document name is bound as a parameter.
            queryStmt = jdbcCon.prepareStatement("select " + m_dbTblProps.get(CONFIG_DB_TBL_CLOB_COL) + "," + m_dbTblProps.get(CONFIG_DB_TBL_DATE_COL) + " from " + m_dbTblProps.get(CONFIG_DB_TBL_NAME)+ " where " + m_dbTblProps.get(CONFIG_DB_TBL_NAME_COL) + "= ?");
            queryStmt.setString(1, (String) m_dbTblProps.get(CONFIG_FILE_NAME));
            result = queryStmt.executeQuery();
            // If no result set is returned, throw an exception.
            if (result == null) {
                m_logger.error("config_ClobLoadError", new Object[] { m_dbTblProps.get(CONFIG_DB_TBL_NAME), m_dbTblProps.get(CONFIG_DB_TBL_CLOB_COL), m_dbTblProps.get(CONFIG_FILE_NAME) });
                String message = m_logger.format("config_ClobLoadError", new Object[] { m_dbTblProps.get(CONFIG_DB_TBL_NAME), m_dbTblProps.get(CONFIG_DB_TBL_CLOB_COL), m_dbTblProps.get(CONFIG_FILE_NAME) });
                throw new ConfigException(message);
            }

            // The result of next() is not checked, and only the first matching row is read.
            result.next();
            Object configObj = result.getObject(1);
            String configObjStr;
            if (configObj == null) {
                m_logger.error("config_ClobLoadError", new Object[] { m_dbTblProps.get(CONFIG_DB_TBL_NAME), m_dbTblProps.get(CONFIG_DB_TBL_CLOB_COL), m_dbTblProps.get(CONFIG_FILE_NAME) });
                String message = m_logger.format("config_ClobLoadError", new Object[] { m_dbTblProps.get(CONFIG_DB_TBL_NAME), m_dbTblProps.get(CONFIG_DB_TBL_CLOB_COL), m_dbTblProps.get(CONFIG_FILE_NAME) });
                throw new ConfigException(message);
            }
            // A Clob value is streamed in chunks; any other column type is converted with
            // toString().
            if (configObj instanceof Clob) {
                // The clob is read as a character stream in 1024-character chunks, and reading
                // stops on a zero or negative count.
                Reader inStream = ((Clob)configObj).getCharacterStream();
                StringBuffer sb = new StringBuffer();
                try {
                    char[] buf = new char[1024];
                    int bufLen = -1;
                    while ((bufLen = inStream.read(buf)) > 0) {
                        sb.append(buf,0,bufLen);
                    }
                } catch(java.io.IOException e) {
                    m_logger.error("config_DbError", new Object[] { e.getMessage() });

                    m_logger.error("config_ClobLoadError", new Object[] { m_dbTblProps.get(CONFIG_DB_TBL_NAME), m_dbTblProps.get(CONFIG_DB_TBL_CLOB_COL), m_dbTblProps.get(CONFIG_FILE_NAME) });
                    throw new ConfigException(e.getMessage(),e);
                }

                configObjStr = sb.toString();
                // An encoding declared in the XML text replaces m_encoding for this object.
                // saveXML later uses that encoding to decode its dump, so a load changes how the
                // next save is encoded.
                String encoding = extractXMLEncoding(configObjStr);
                if ((encoding != null) && !("".equals(encoding))) {
                    m_encoding = encoding;
                }
                retVal = configObjStr.getBytes(m_encoding);
            }else {
                configObjStr = configObj.toString();
                String encoding = extractXMLEncoding(configObjStr);
                if ((encoding != null) && !("".equals(encoding))) {
                    m_encoding = encoding;
                }
                retVal = configObj.toString().getBytes(m_encoding);
            }

            // The date column is cast to java.util.Date, which a JDBC Timestamp satisfies, and its
            // milliseconds become m_lastLoadTime.
            m_lastLoadTime = ((Date) result.getObject(2)).getTime();

        } catch (SQLException e) {
            m_logger.error("config_DbError", new Object[] { e.getMessage() });

            m_logger.error("config_ClobLoadError", new Object[] { m_dbTblProps.get(CONFIG_DB_TBL_NAME), m_dbTblProps.get(CONFIG_DB_TBL_CLOB_COL), m_dbTblProps.get(CONFIG_FILE_NAME) });
            throw new ConfigException(e.getMessage(),e);
        } catch (UnsupportedEncodingException e) {
            m_logger.error("config_ClobLoadError", new Object[] { m_dbTblProps.get(CONFIG_DB_TBL_NAME), m_dbTblProps.get(CONFIG_DB_TBL_CLOB_COL), m_dbTblProps.get(CONFIG_FILE_NAME) });
            String message = m_logger.format("config_ClobLoadError", new Object[] { m_dbTblProps.get(CONFIG_DB_TBL_NAME), m_dbTblProps.get(CONFIG_DB_TBL_CLOB_COL), m_dbTblProps.get(CONFIG_FILE_NAME) });
            throw new ConfigException(message,e);
        } finally {
            // Close failures are only logged, so they never hide the result or the original
            // exception, and the connection is always handed back to the factory.
            if (result != null) {
                try {
                    result.close();
                } catch (SQLException e2) {
                    m_logger.error("config_DbError", new Object[] { e2.getMessage() });
                }
            }
            if (queryStmt != null) {
                try {
                    queryStmt.close();
                } catch (SQLException e2) {
                    m_logger.error("config_DbError", new Object[] { e2.getMessage() });
                }
            }
            m_dbConFactory.freeConnection(jdbcCon);
        }
        return retVal;
    }

    @Override
    public void saveXML(ExpandedNode root) throws ConfigException {
        // Defaults: no include flattening and no expansion.
        saveXML(root, false, false);
    }

    @Override
    public void saveXML(ExpandedNode root, boolean flattenInclude, boolean expand) throws ConfigException {
        // Defaults writeInclude to false.
        saveXML(root, flattenInclude, false, expand);
    }

    @Override
    public void saveXML(ExpandedNode root, boolean flattenInclude, boolean writeInclude, boolean expand) throws ConfigException {
        PreparedStatement stmt = null;
        Connection jdbcCon = null;
        ResultSet result = null;
        try {
            ByteArrayOutputStream xmlOutRes = new ByteArrayOutputStream();
            // out is set before the dump so that getOutputStream returns this buffer while
            // Dumper.dumpTree runs with this object.
            out = xmlOutRes;
            // A root named "MellanoConfig" dumps the whole config manager rather than just this
            // node.
            if (root.getName().equals("MellanoConfig")) {
                Dumper.dumpTree(this, root.getConfigManager(), flattenInclude, writeInclude, expand);
            } else {
                Dumper.dumpTree(this, root, flattenInclude, writeInclude, expand);
            }
            // Decodes the dumped bytes with m_encoding, which may have been set by an earlier
            // getXMLBytes. An unknown encoding is reported through the
            // UnsupportedEncodingException handler.
            String xml = xmlOutRes.toString(m_encoding);
            jdbcCon = this.getConnection();
            stmt = jdbcCon.prepareStatement("select " + m_dbTblProps.get(CONFIG_DB_TBL_CLOB_COL) + "," + m_dbTblProps.get(CONFIG_DB_TBL_DATE_COL) + " from " + m_dbTblProps.get(CONFIG_DB_TBL_NAME)+ " where " + m_dbTblProps.get(CONFIG_DB_TBL_NAME_COL) + "= ?");
            stmt.setString(1, (String) m_dbTblProps.get(CONFIG_FILE_NAME));
            result = stmt.executeQuery();
            // A select by document name decides between insert and update. If no row is found, a
            // new row is inserted; otherwise the existing row is updated.
            if (result == null || !result.next()) {
                if (result != null) {
                    result.close();
                    result = null;
                }
                stmt.close();
                stmt = null;

                // When a key column is configured, the new row also gets a key from the factory's
                // generateKey, bound as the fourth parameter.
                if(m_dbTblProps.get(CONFIG_DB_TBL_KEY_COL) != null) {
                    long newKey = generateKey();
                    // generateKey may have used the connection, so it is reopened when it is null
                    // or closed before the insert is prepared.
                    if (jdbcCon == null || (jdbcCon != null && jdbcCon.isClosed())) {
                        jdbcCon = this.getConnection();
                    }
                    stmt = jdbcCon.prepareStatement("insert into " + m_dbTblProps.get(CONFIG_DB_TBL_NAME) + " (" + m_dbTblProps.get(CONFIG_DB_TBL_CLOB_COL) + " , " + m_dbTblProps.get(CONFIG_DB_TBL_DATE_COL) + " , " + m_dbTblProps.get(CONFIG_DB_TBL_NAME_COL) + " , " + m_dbTblProps.get(CONFIG_DB_TBL_KEY_COL) + " ) " + " values " +  " (?, ?, ?, ?) ");
                    stmt.setLong(4, newKey);
                } else {
                    stmt = jdbcCon.prepareStatement("insert into " + m_dbTblProps.get(CONFIG_DB_TBL_NAME) + " (" + m_dbTblProps.get(CONFIG_DB_TBL_CLOB_COL) + " , " + m_dbTblProps.get(CONFIG_DB_TBL_DATE_COL) + " , " + m_dbTblProps.get(CONFIG_DB_TBL_NAME_COL) + " ) " + " values " +  " (?, ?, ?) ");
                }

                StringReader strRd = new StringReader(xml);
                // The text is bound as a character stream whose length is counted in chars, not
                // bytes, so it matches the String length.
                stmt.setCharacterStream(1, strRd, xml.length());
                // The date column is set to the current time on each save, while m_lastLoadTime is
                // not changed here.
                stmt.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
                stmt.setString(3, (String) m_dbTblProps.get(CONFIG_FILE_NAME));

                String dbUrl = "";
                DatabaseMetaData dbMd = jdbcCon.getMetaData();
                if (dbMd != null) {
                    dbUrl = dbMd.getURL();
                    if (dbUrl == null) {
                        dbUrl = "";
                    }
                }
                m_logger.info("config_ClobInsertInfo", new Object[] { m_dbTblProps.get(CONFIG_FILE_NAME), dbUrl });
                stmt.executeUpdate();

            } else {
                result.close();
                result = null;
                stmt.close();
                stmt = null;
                // Writes the name column back with the same value it is matched on, so the row
                // keeps its name.
                stmt = jdbcCon.prepareStatement("update " + m_dbTblProps.get(CONFIG_DB_TBL_NAME) + " set " + m_dbTblProps.get(CONFIG_DB_TBL_CLOB_COL) + "= ? , " + m_dbTblProps.get(CONFIG_DB_TBL_DATE_COL) + "= ? , " +  m_dbTblProps.get(CONFIG_DB_TBL_NAME_COL) + "= ? " + " where " + m_dbTblProps.get(CONFIG_DB_TBL_NAME_COL) + "= ? ");
                StringReader strRd = new StringReader(xml);
                stmt.setCharacterStream(1, strRd, xml.length());
                stmt.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
                stmt.setString(3, (String) m_dbTblProps.get(CONFIG_FILE_NAME));
                stmt.setString(4, (String) m_dbTblProps.get(CONFIG_FILE_NAME));
                DatabaseMetaData dbMd = jdbcCon.getMetaData();
                if (dbMd != null) {
                    String url = dbMd.getURL();
                    m_logger.info("config_ClobUpdateInfo", new Object[] { m_dbTblProps.get(CONFIG_FILE_NAME), ((url != null) ? url.toString() : "") });

                }
                stmt.executeUpdate();
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }

            // Commits only when the connection is not in auto-commit mode, where the driver has
            // already committed each update.
            if (!(jdbcCon.getAutoCommit())) {
                jdbcCon.commit();
            }

        } catch (SQLException e) {

            m_logger.error("config_DbError", new Object[] { e.getMessage() });

            m_logger.error("config_ClobLoadError", new Object[] { m_dbTblProps.get(CONFIG_DB_TBL_NAME), m_dbTblProps.get(CONFIG_DB_TBL_CLOB_COL), m_dbTblProps.get(CONFIG_FILE_NAME) });
            throw new ConfigException(e.getMessage(),e);

        } catch (UnsupportedEncodingException e) {
            // This handler sits before the IOException handler because
            // UnsupportedEncodingException is a subclass of IOException, and Java rejects a
            // superclass handler placed before its subclass.
            m_logger.error("config_UnsupportedEncoding", new Object[] { m_encoding, m_dbUrl }, e);
            String message = m_logger.format("config_UnsupportedEncoding", new Object[] { m_encoding, m_dbUrl });
            throw new ConfigException(message, e);
        } catch (IOException e) {
            m_logger.error("config_FileLoadIOException", new Object[] { m_dbUrl }, e);
            String message = m_logger.format("config_FileLoadIOException", new Object[] { m_dbUrl });
            throw new ConfigException(message, e);
        } finally {
            // Cleanup closes the statement, then the result set, then the dump buffer, logging but
            // swallowing close errors, and finally returns the connection to the factory.
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e2) {
                    m_logger.error("config_DbCloseObjError", new Object[] { e2.getMessage() });
                }
            }
            if (result != null) {
                try {
                    result.close();
                } catch (SQLException e2) {
                    m_logger.error("config_DbCloseObjError", new Object[] { e2.getMessage() });
                }

            }

            // out stream close operation
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e2) {
                    m_logger.warning("config_CliErrorMessages", e2);
                }
            }

            m_dbConFactory.freeConnection(jdbcCon);
        }
    }

    @Override
    public long lastModifiedDate() throws ConfigException {

        Connection jdbcCon = null;
        // Stays -1 when the driver returns no result set.
        long retVal = -1;
        ResultSet result = null;
        PreparedStatement queryStmt = null;

        try {
            jdbcCon = this.getConnection();
            if (jdbcCon == null) {
                m_logger.format("config_ClobDBconnectionError", new Object[0]);
                throw new ConfigException(m_logger.format("config_ClobDBconnectionError", new Object[0]));
            }

            // Reads only the date column of the row matching the document name, the same row
            // getXMLBytes and saveXML use.
            queryStmt = jdbcCon.prepareStatement("select " + m_dbTblProps.get(CONFIG_DB_TBL_DATE_COL) + " from " + m_dbTblProps.get(CONFIG_DB_TBL_NAME)+ " where " + m_dbTblProps.get(CONFIG_DB_TBL_NAME_COL) + "= ?");
            queryStmt.setString(1, (String) m_dbTblProps.get(CONFIG_FILE_NAME));

            result = queryStmt.executeQuery();
            if (result == null) {
                m_logger.error("config_ClobLoadError", new Object[] { m_dbTblProps.get(CONFIG_DB_TBL_NAME), m_dbTblProps.get(CONFIG_DB_TBL_CLOB_COL), m_dbTblProps.get(CONFIG_FILE_NAME) });
            } else {
                result.next();
                // Only the first row's date is used, converted to epoch milliseconds like
                // m_lastLoadTime.
                retVal = ((Date) result.getObject(1)).getTime();
            }
        } catch (SQLException e) {

            m_logger.error("config_DbError", new Object[] { e.getMessage() });

            m_logger.error("config_ClobLoadError", new Object[] { m_dbTblProps.get(CONFIG_DB_TBL_NAME), m_dbTblProps.get(CONFIG_DB_TBL_CLOB_COL), m_dbTblProps.get(CONFIG_FILE_NAME) });
            // Unlike getXMLBytes, the SQLException is not attached as the cause of the
            // ConfigException.
            throw new ConfigException(e.getMessage());

        }  finally {
            if (result != null) {
                try {
                    result.close();
                } catch (SQLException e2) {
                    m_logger.error("config_DbCloseObjError", new Object[] { e2.getMessage() });
                }
            }
            if (queryStmt != null) {
                try {
                    queryStmt.close();
                } catch (SQLException e2) {
                    m_logger.error("config_DbCloseObjError", new Object[] { e2.getMessage() });
                }
            }
            m_dbConFactory.freeConnection(jdbcCon);
        }
        return retVal;
    }

    private Connection getConnection() throws ConfigException {
        Connection jdbcCon = null;
        jdbcCon = m_dbConFactory.getConnection();

        // Callers can rely on a non-null connection, because a null from the factory becomes a
        // ConfigException here.
        if (jdbcCon == null) {
            String message = m_logger.format("config_ClobDBconnectionError",
                            new Object[0]);
            throw new ConfigException(
                                    message);
        }
        return jdbcCon;
    }

    private long generateKey() throws ConfigException {
        // Key values come entirely from the factory; used only when inserting into a table with a
        // key column.
        return m_dbConFactory.generateKey();
    }

    @Override
    public URL getXMLURL() {
        try {
            // Prefixes the location with "file:", which gives the "file:db:..." form that
            // setXMLURL and createResource recognise. A null location produces the text
            // "file:null".
            return new URL("file:" + getXMLLocation());
        } catch (MalformedURLException e) {
            return null;
        }
    }

    @Override
    public XMLToResource createRelativeResource(String relativePath) {
        // Relative paths are treated exactly like absolute ones, because only the document name
        // differs between resources in the same table.
        return createResource(relativePath);
    }

    @Override
    public XMLToResource createResource(String relativePath) {
        Properties newRelPathResProp = new Properties();
        // The copy keeps the table and column settings of this resource while leaving this
        // object's properties untouched.
        newRelPathResProp.putAll(m_dbTblProps);
        //schema could be db:jdbc: but we should pick up only the file
        if (relativePath.startsWith("file:db:jdbc:")){
            // For a full "file:db:jdbc:" location, keeps only the text after the last "/":
            // "file:db:jdbc:x!table=t/child.xml" becomes "child.xml".
            relativePath = relativePath.substring(relativePath.lastIndexOf("/")+"/".length());
        }
        newRelPathResProp.setProperty(CONFIG_FILE_NAME, relativePath);
        // The new resource shares this resource's connection factory.
        return new XMLClobToResourceImpl(m_dbConFactory, newRelPathResProp);
    }

    public boolean reallyCanSave(String relativePath) {
        Connection jdbcCon = null;
        ResultSet rs = null;
        Statement queryStmt = null;
        try {
            jdbcCon = this.getConnection();
            queryStmt = jdbcCon.createStatement();
            // A plain Statement over the whole table, with no where clause, is run only to obtain
            // column metadata; no row is read.
            rs = queryStmt.executeQuery("select " + m_dbTblProps.get(CONFIG_DB_TBL_DATE_COL) + "," + "" + m_dbTblProps.get(CONFIG_DB_TBL_CLOB_COL) + "," + "" + m_dbTblProps.get(CONFIG_DB_TBL_NAME_COL) + " from " + m_dbTblProps.get(CONFIG_DB_TBL_NAME));
            ResultSetMetaData rsmd = rs.getMetaData();
            // Saving is allowed only if the driver reports all three selected columns (date, clob
            // and name) as writable. Any failure, including no connection, yields false.
            if(rsmd.isWritable(1) && rsmd.isWritable(2) && rsmd.isWritable(3)) {
                return true;
            } else {
                return false;
            }
        } catch (ConfigException e) {
            m_logger.error("config_DbError", new Object[] {e.getMessage()});
            return false;
        } catch (SQLException e) {
            m_logger.error("config_DbError", new Object[] { e.getMessage() });
            m_logger.error("config_ClobLoadError", new Object[] { m_dbTblProps.get(CONFIG_DB_TBL_NAME), m_dbTblProps.get(CONFIG_DB_TBL_CLOB_COL), m_dbTblProps.get(CONFIG_FILE_NAME) });
            return false;
         } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e2) {
                    m_logger.error("config_DbError", new Object[] { e2.getMessage() });
                }
            }
            if (queryStmt != null) {
                try {
                    queryStmt.close();
                } catch (SQLException e2) {
                    m_logger.error("config_DbError", new Object[] { e2.getMessage() });
                }
            }
            m_dbConFactory.freeConnection(jdbcCon);
        }
    }


    private Properties parseDbUrlFromString(String location) {
        // Each value runs from the end of its token to the start of the next token that follows
        // it, tried in the order name, val, datecol, "/". A missing token gives the default.
        int tableNameStartIx = location.indexOf(TABLE_URL_TOKEN);
        int  nameColNameStartIx = location.indexOf(NAME_URL_TOKEN);
        int clobColNameStartIx = location.indexOf(VAL_URL_TOKEN);
        // datecol and the file separator use the last occurrence, so a "/" inside the JDBC part
        // does not end the file name early.
        int dateColNameStartIx = location.lastIndexOf(DATE_URL_TOKEN);
        int fileNameStartIx = location.lastIndexOf(FILE_NAME_URL_TOKEN);

        Properties retProps = new Properties();

        if(tableNameStartIx < 0) {
            retProps.put(CONFIG_DB_TBL_NAME, DEF_CONFIG_DB_TBL_NAME);
        } else {
            int valueStartIx = tableNameStartIx + TABLE_URL_TOKEN.length();
            // Example: for "db:jdbc:x!table=cfg&val=body/root.xml", name is absent (-1, skipped)
            // and the val index comes next, so the table is "cfg". The clob column is then "body",
            // ended by the "/" index.
            String tableName = location.substring(valueStartIx, valueEnd(location, valueStartIx, nameColNameStartIx, clobColNameStartIx, dateColNameStartIx, fileNameStartIx));
            retProps.put(CONFIG_DB_TBL_NAME, tableName);
        }

        if(nameColNameStartIx < 0) {
            retProps.put(CONFIG_DB_TBL_NAME_COL, DEF_CONFIG_DB_TBL_NAME_COL);
        } else {
            int valueStartIx = nameColNameStartIx + NAME_URL_TOKEN.length();
            String colName = location.substring(valueStartIx, valueEnd(location, valueStartIx, clobColNameStartIx, dateColNameStartIx, fileNameStartIx));
            retProps.put(CONFIG_DB_TBL_NAME_COL, colName);
        }

        if(clobColNameStartIx < 0) {
            retProps.put(CONFIG_DB_TBL_CLOB_COL, DEF_CONFIG_DB_TBL_CLOB_COL);
        } else {
            int valueStartIx = clobColNameStartIx + VAL_URL_TOKEN.length();
            String colClob = location.substring(valueStartIx, valueEnd(location, valueStartIx, dateColNameStartIx, fileNameStartIx));
            retProps.put(CONFIG_DB_TBL_CLOB_COL, colClob);
        }

        if(dateColNameStartIx < 0) {
            retProps.put(CONFIG_DB_TBL_DATE_COL, DEF_CONFIG_DB_TBL_DATE_COL);
        } else {
            int valueStartIx = dateColNameStartIx + DATE_URL_TOKEN.length();
            String colDate = location.substring(valueStartIx, valueEnd(location, valueStartIx, fileNameStartIx));
            retProps.put(CONFIG_DB_TBL_DATE_COL, colDate);
        }

        // Without any "/" the index is -1, so this substring is the whole location. The check
        // below then replaces it with the environment's root file name, as it does for an empty
        // name after the last "/".
        String fileName = location.substring(fileNameStartIx + FILE_NAME_URL_TOKEN.length());
        if(ConfigUtil.isEmptyString(fileName) || fileNameStartIx < 0) {
            fileName = getRootFileNameFromEnv();
        }

        retProps.put(CONFIG_FILE_NAME, fileName);
        return retProps;
    }

    /**
     * Returns the first of the given indexes at or after start, or the location's length.
     */
    private static int valueEnd(String location, int start, int... nextIxs) {
        // The first index at or after start is returned, in argument order rather than the
        // smallest. Indexes of -1 or before start are skipped, so the value runs to the end of the
        // string when no later token exists.
        for (int ix : nextIxs) {
            if (ix >= start) {
                return ix;
            }
        }
        return location.length();
    }

    /**
     * Reads the JDBC URL from the factory's connection metadata. A failed connection or metadata
     * call is ignored and leaves the JDBC part empty.
     */
    private void parseDbUrlFromFactory(DButilFactory dbUtil) {
        String jdbcUrl = "";
        Connection jdbcConn = null;
        try {
            jdbcConn = m_dbConFactory.getConnection();
            DatabaseMetaData dbMd;
            if (jdbcConn != null && (dbMd = jdbcConn.getMetaData()) != null) {
                  jdbcUrl = dbMd.getURL();
                  if (jdbcUrl == null) {
                      jdbcUrl = "";
                  }
            }
        }catch(ConfigException ex) {
            // Ignore
        }catch(SQLException sEx) {
            // Ignore
        }finally {
            if(jdbcConn != null) {
                m_dbConFactory.freeConnection(jdbcConn);
            }
        }

        // Defaults with metadata URL "jdbc:x" and file "root.xml" give
        // "db:jdbc:x!table=asc_config&name=name&val=value&datecol=config_date/root.xml", which
        // parseDbUrlFromString can read back.
        m_dbUrl = "db:" + jdbcUrl
        + TABLE_URL_TOKEN + m_dbTblProps.getProperty(CONFIG_DB_TBL_NAME)
        + NAME_URL_TOKEN + m_dbTblProps.getProperty(CONFIG_DB_TBL_NAME_COL)
        + VAL_URL_TOKEN + m_dbTblProps.getProperty(CONFIG_DB_TBL_CLOB_COL)
        + DATE_URL_TOKEN + m_dbTblProps.getProperty(CONFIG_DB_TBL_DATE_COL)
        + FILE_NAME_URL_TOKEN + m_dbTblProps.getProperty(CONFIG_FILE_NAME);
    }

    @Override
    public boolean exists() {
        // Not supported for database resources.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean checkSegmentLocation(XMLToResource xmlToResource) {
        // Not supported for database resources.
        throw new UnsupportedOperationException();
    }

    public String getLocationForOldVersion() throws ConfigException {
        // Not supported for database resources.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean exists(String name) throws ConfigException {
        // Not supported for database resources.
        throw new UnsupportedOperationException();
    }

    public void deleteTemporaryContainer(String tempLocation) {
        // Not supported for database resources.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getResourceName() throws ConfigException {
        
        // Returns the text after the last "/" of the location, which in the canonical form is the
        // document name. It requires a non-null m_dbUrl.
        return m_dbUrl.substring(m_dbUrl.lastIndexOf("/") + 1);
        
    }
    
    @Override
    public boolean canSaveURL() {
        // Database resources are never saved through a URL.
        return false;
    }

    @Override
    public IConfigLogger getLogger(){
        return m_logger;
    }
    @Override
    public OutputStream getOutputStream() {
        // Returns the buffer installed by saveXML, or whatever out holds outside a save. saveXML
        // closes it when the save ends.
        return out;
    }
}
