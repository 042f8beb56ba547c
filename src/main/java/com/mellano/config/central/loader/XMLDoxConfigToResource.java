package com.mellano.config.central.loader;

import com.mellano.config.central.DoxConfigUtils;
import com.mellano.config.central.context.ConfigContext;
import com.mellano.config.central.context.ConfigContextImpl;
import com.mellano.config.central.datasource.ConfigDataSource;
import com.mellano.config.central.datasource.ConfigDataSourceFactory;
import com.mellano.config.central.entry.ConfigEntry;
import com.mellano.config.central.entry.DataConfigEntry;
import com.mellano.config.central.entry.DataConfigEntryImpl;
import com.mellano.config.central.entry.DoxConfigKey;
import com.mellano.config.central.entry.list.ConfigEntryList;
import com.mellano.config.central.entry.list.DataConfigEntryList;
import com.mellano.config.central.exceptions.DoxConfigException;
import com.mellano.config.central.exceptions.KeyNotFoundException;
import com.mellano.config.central.filter.ConfigFilter;
import com.mellano.config.central.filter.ConfigFilterImpl;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.exception.ConfigResourceNotFoundException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.model.XMLToResource;
import com.mellano.config.core.model.XMLToResourceBase;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class XMLDoxConfigToResource extends XMLToResourceBase {

    /**
     * The entry this resource stands for. It starts as a key-only entry with null data and is
     * replaced in dataEntriesToString by the fetched entry, which holds converted data and the
     * real root name.
     */
    private DataConfigEntryImpl m_parsedDBEntry;
    private IConfigLogger m_logger;
    /**
     * Filled by loadAllSegmentsFromDB on a root, or handed in by the private constructor from the
     * root's list. A non-root resource has no other source for it.
     */
    private DataConfigEntryList m_dbDataEntries = null;
    /**
     * Built once from the entry's component, instance and environment, without a configuration
     * name, so one fetch returns every configuration of that component instance.
     */
    private ConfigFilter m_filter = null;
    private ConfigDataSource m_fetcher = null;
    private ConfigContext mDoxConfigContext;

    /**
     * Used only by createRelativeResource. It looks up relativePath among the root's already
     * loaded entries, and when found it derives the URL from that entry. When not found,
     * m_parsedDBEntry stays null and getXMLInputStream later reports an invalid URL.
     */
    private XMLDoxConfigToResource(String relativePath,
            DataConfigEntryList dbDataEntries, ConfigDataSource fetcher,
            ConfigContext doxConfigContext) throws ConfigException {

        mDoxConfigContext = doxConfigContext;
        m_dbDataEntries = dbDataEntries;
        m_fetcher = fetcher;
        // Search m_parsedDBEntry in m_dbDataEntries
        for (DataConfigEntry entry : m_dbDataEntries.getList()) {
            if (entry.getConfigurationName().equals(relativePath)) {
                m_parsedDBEntry = (DataConfigEntryImpl) entry;
                m_inputURL = getUrlByConfigEntry();
                break;
            }
        }

        // Falls back to a file URL of the bare path; if even that is malformed the URL stays null.
        if (m_inputURL == null) {
            try {
                m_inputURL = new URL("file://" + relativePath);
            } catch (MalformedURLException e) {
                // m_inputURL stays null
            }
        }

        // The filter is built after the lookup so that it picks up the found entry's ids; with no
        // entry it is an unfilled filter.
        m_filter = getFilter();
        m_logger = ConfigLogManager.getInstance().getLogger(
                this.getClass().getName());
        // The load time is stamped at creation, since the data already came from the root's fetch.
        setResourceLoadTime();
    }

    /**
     * m_fetcher is null here, so getFetcher in initResource falls back to the factory's default
     * data source.
     */
    public XMLDoxConfigToResource(DoxConfigKey segmentDBKey) throws ConfigException {

        initResource(segmentDBKey, null);
    }

    public XMLDoxConfigToResource(DoxConfigKey segmentDBKey, ConfigContext doxConfigContext) throws ConfigException {

        initResource(segmentDBKey, doxConfigContext);
    }

    /* package */XMLDoxConfigToResource(DoxConfigKey segmentDBEntry,
            ConfigDataSource fetcher, ConfigContext doxConfigContext)
            throws ConfigException {

        // Set before initResource so that getFetcher keeps this source instead of the factory
        // default.
        m_fetcher = fetcher;
        initResource(segmentDBEntry, doxConfigContext);
    }

    /**
     * Init {@link DataConfigEntryImpl} and resource fields
     *
     * @param segmentDBEntry
     *            Open the configuration by this DB entry
     * @param doxConfigContext
     *            Parse the configuration on this doxConfigContext
     * @throws ConfigException
     */
    private void initResource(DoxConfigKey segmentDBEntry,
            ConfigContext doxConfigContext) throws ConfigException {

        // The key's configuration name doubles as the root name, so a resource built from a key
        // always counts as root in isRoot until the fetched entry replaces it. The date is null
        // and encryption is false until then.
        m_parsedDBEntry = new DataConfigEntryImpl(segmentDBEntry.getEnvironmentID(),
                segmentDBEntry.getComponentId(),
                segmentDBEntry.getConfigurationName(),
                segmentDBEntry.getInstanceId(),
                segmentDBEntry.getConfigurationName(), null , false);

        m_inputURL = getUrlByConfigEntry();

        // Built after m_parsedDBEntry is assigned so the filter carries its ids.
        m_filter = getFilter();
        m_fetcher = getFetcher();

        m_logger = ConfigLogManager.getInstance().getLogger(
                this.getClass().getName());

        mDoxConfigContext = doxConfigContext;
    }

    public DataConfigEntry getConfigEntry() {
        return m_parsedDBEntry;
    }

    private void loadAllResources() throws ConfigException {

        loadAllSegmentsFromDB();
        // UrlNotFoundInDB
        if (m_dbDataEntries.getSize() == 0) {
            m_logger.error("XMLDoxConfigToResource_FilterNotFoundInDB", m_filter.toString("/"));
            String message = m_logger.format("XMLDoxConfigToResource_FilterNotFoundInDB", m_filter.toString("/"));
            throw new KeyNotFoundException(message);
        }
        // Conversion runs only after the list is complete, and the load time is stamped after
        // conversion.
        dataEntriesToString();
        setResourceLoadTime();
    }

    /**
     * Converts each entry's data in place. It also re-points m_parsedDBEntry to the fetched entry
     * with the same name, so later reads use the converted data and the stored root name.
     */
    protected void dataEntriesToString() throws DoxConfigException {

        for (DataConfigEntry dataConfigEntry : m_dbDataEntries.getList()) {

            String configFileContents = dataEntryToString(dataConfigEntry);
            dataConfigEntry.setEntryData(configFileContents);
            if (dataConfigEntry.getConfigurationName().equals(m_parsedDBEntry.getConfigurationName())) {
                m_parsedDBEntry = (DataConfigEntryImpl) dataConfigEntry;
            }
        }
    }

    public void loadAllSegmentsFromDB() throws DoxConfigException {

        List<ConfigFilter> filterList = new LinkedList<ConfigFilter>();
        m_dbDataEntries = new DataConfigEntryList();
        filterList.add(m_filter);
        DataConfigEntryList tempList = m_fetcher.fetch(filterList, mDoxConfigContext);
        // The root is found by this resource's configuration name among the fetched entries.
        DataConfigEntryImpl rootEntry = (DataConfigEntryImpl) getRoot(tempList);
        if (rootEntry == null) {
            // throwExceptionOnURL always throws, so rootEntry is non-null from here on.
            throwExceptionOnURL("XMLDoxConfigToResource_UrlNotFoundInDB");
        }

        for (DataConfigEntry entry : tempList.getList()) {

            // Keeps only entries whose encryption flag matches the root's. For example, with an
            // unencrypted root, encrypted segments that share its ids are dropped, and reading
            // them later fails in checkResourceFoundInDB.
            if (rootEntry.isEncrypted() == entry.isEncrypted()) {
                m_dbDataEntries.add(entry);
            }
        }
    }

    private DataConfigEntry getRoot(DataConfigEntryList segmentList) {
        for (DataConfigEntry entry : segmentList.getList()) {
            if (m_parsedDBEntry.getConfigurationName().equals(entry.getConfigurationName())) {
                return entry;
            }
        }
        return null;
    }

    private ConfigDataSource getFetcher() {
        if (m_fetcher == null) {
            return ConfigDataSourceFactory.getConfigDataSource();
        }
        return m_fetcher;
    }

    @Override
    public XMLToResource createRelativeResource(String relativePath) throws ConfigException {
        // The relative resource shares this list, fetcher and context and does no fetch of its
        // own.
        return new XMLDoxConfigToResource(relativePath, m_dbDataEntries, m_fetcher, mDoxConfigContext);
    }

    public void setResourceLoadTime() {
        m_lastLoadTime = System.currentTimeMillis();
    }

    protected String dataEntryToString(DataConfigEntry configDataEntry) throws DoxConfigException {
        // The entry data must be non-null. String.getBytes() encodes it with the platform default
        // charset.
        InputStream is = new ByteArrayInputStream(configDataEntry.getEntryData().getBytes());
        String data = null;

        try {
            data = DoxConfigUtils.inputStreamToString(
                    is);

            // Context conversion happens only with a context, and it requires a ConfigContextImpl
            // because of the cast. A conversion failure is rethrown as a DoxConfigException that
            // names the URL.
            if (mDoxConfigContext != null)
                data = ((ConfigContextImpl) mDoxConfigContext).getDataByContext(
                        data, configDataEntry.isEncrypted());
        } catch (DoxConfigException e) {
            throwExceptionOnURL("DoxConfigASCTreeLoader_errorParseDoxConfig");
        }
        return data;
    }

    @Override
    public InputStream getXMLInputStream() throws ConfigException {

        //parsedUrrlIsValid ?
        if (m_parsedDBEntry == null) {
            m_logger.error("XMLDoxConfigToResource_InvalidUrl");
            String message = m_logger.format("XMLDoxConfigToResource_InvalidUrl", m_inputURL.toString());
            throw new ConfigResourceNotFoundException(message);
        }

        // we check if all part of the url is valid or not

        if (ConfigUtil.isEmptyString(m_parsedDBEntry.getEnvironmentID()) ||
                ConfigUtil.isEmptyString(m_parsedDBEntry.getComponentId()) ||
                ConfigUtil.isEmptyString(m_parsedDBEntry.getConfigurationName()) ||
                ConfigUtil.isEmptyString(m_parsedDBEntry.getInstanceId())) {
            m_logger.error("XMLDoxConfigToResource_InvalidUrl");
            String message = m_logger.format("XMLDoxConfigToResource_InvalidUrl", m_inputURL.toString());
            throw new ConfigResourceNotFoundException(message);
        }

        // Only a root fetches; segments read data that their root's fetch already loaded and
        // converted.
        if (isRoot()) {
            loadAllResources();
        }

        // we search for data if it exists,
        // if didn't we throw ConfigResourceNotFoundException
        checkResourceFoundInDB();

        // Returns the context-converted text, encoded with the platform default charset.
        return new ByteArrayInputStream(m_parsedDBEntry.getEntryData().getBytes());
    }

    /**
     * Matches by configuration name only, against the list fetched by the root.
     */
    private void checkResourceFoundInDB() throws ConfigResourceNotFoundException {
        boolean found = false;
        for (DataConfigEntry entry : m_dbDataEntries.getList()) {
            if (entry.getConfigurationName().equals(m_parsedDBEntry.getConfigurationName())) {
                found = true;
                break;
            }
        }
        if (!found) {
            m_logger.error("XMLDoxConfigToResource_UrlNotFoundInDB");
            String message = m_logger.format("XMLDoxConfigToResource_UrlNotFoundInDB", m_inputURL.toString());
            throw new ConfigResourceNotFoundException(message);
        }
    }

    @Override
    public String getXMLLocation() {
        return m_inputURL.toString();
    }

    @Override
    public void setXMLLocation(String location) throws ConfigException {
        try {
            m_inputURL = new URL(location);
        } catch (MalformedURLException e) {
            throw new DoxConfigException(e.getMessage());
        }
        // The location is parsed into a new key and the filter is rebuilt. The root name equals
        // the configuration name, so the resource becomes a root.
        setConfigEntry(location);
    }

    @Override
    public URL getXMLURL() {
        return m_inputURL;
    }

    @Override
    public void setXMLURL(URL url) {
        m_inputURL = url;
        setConfigEntry(url.toString());
    }

    private URL getUrlByConfigEntry() {
        try {
            return new URL("file://" + m_parsedDBEntry.toString("/"));
        } catch (MalformedURLException e) {
        }
        return null;
    }

    /**
     * Determined that the XMLDoxConfigToResource does not can save url
     */
    @Override
    public boolean canSaveURL() throws ConfigException {
        throw new UnsupportedOperationException();
    }

    @Override
    public OutputStream getOutputStream() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void saveXML(ExpandedNode root) throws ConfigException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void saveXML(ExpandedNode root, boolean flattenInclude, boolean expand) throws ConfigException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void saveXML(ExpandedNode root, boolean flattenInclude, boolean writeInclude, boolean expand) throws ConfigException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean exists() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getResourceName() throws ConfigException {
        throw new UnsupportedOperationException();
    }

    @Override
    public OutputStreamWriter getOutputStreamWriter() {
        throw new UnsupportedOperationException();
    }

    /**
     * getFilter returns the shared m_filter once one exists. The configuration name is set on it
     * only for this fetch, so that just this entry is returned, and it is reset to an empty string
     * in finally even if the fetch throws.
     */
    @Override
    public long lastModifiedDate() throws ConfigException {
        //call c fetch and if result list get size is zero then not exists
        ConfigFilter filter = getFilter();
        filter.setConfigurationName(m_parsedDBEntry.getConfigurationName());
        List<ConfigFilter> configFilterList = new LinkedList<ConfigFilter>();
        configFilterList.add(filter);
        ConfigEntryList listResoult;
        try {
            listResoult = getFetcher().fetch(configFilterList, mDoxConfigContext);
        } finally {
            filter.setConfigurationName("");
        }
        if (listResoult.getSize() == 0) {
            throwExceptionOnURL(
                    "XMLDoxConfigToResource_UrlNotFoundInDB");
        }
        // Uses the first result's modification time. Everything from the last '.' onward is
        // dropped, so a value ending in ".123" loses that suffix before it is parsed as yyyy-MM-dd
        // HH:mm:ss in the default time zone.
        String sysCreationDate = ((ConfigEntry) listResoult.getList().get(0)).getModificationDateTime();
        if (sysCreationDate.contains(".")) {
            int index = sysCreationDate.lastIndexOf(".");
            sysCreationDate = sysCreationDate.substring(0, index);
        }

        SimpleDateFormat format = new SimpleDateFormat();
        format.applyPattern("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = format.parse(sysCreationDate);
        } catch (ParseException e) {
            // throwExceptionOnURL always throws, so date is non-null at the return.
            throwExceptionOnURL("XMLDoxConfigToResource_errorParsingDateFormat");
        }
        return date.getTime();
    }

    /**
     * Returns the cached filter when present; otherwise it builds one from the entry's ids, or
     * leaves it unfilled when there is no entry.
     */
    private ConfigFilter getFilter() {
        if (m_filter != null) {
            return m_filter;
        }

        ConfigFilter filter = new ConfigFilterImpl();
        if (m_parsedDBEntry != null) {
            filter.setComponentId(m_parsedDBEntry.getComponentId());
            filter.setInstanceId(m_parsedDBEntry.getInstanceId());
            filter.setEnvironmentId(m_parsedDBEntry.getEnvironmentID());
        }
        return filter;
    }

    /**
     * Logs and throws a DoxConfigException with the URL as the message argument, so m_inputURL
     * must be non-null.
     */
    private void throwExceptionOnURL(String msg) throws DoxConfigException {
        m_logger.error(msg, m_inputURL.toString());
        String message = m_logger.format(msg, m_inputURL.toString());
        throw new DoxConfigException(message);
    }

    public boolean isRoot() throws DoxConfigException {
        return (m_parsedDBEntry.getConfigurationName().equals(m_parsedDBEntry.getRootConfigurationName()));
    }

    private void setConfigEntry(String location) {
        location = location.split("file://")[1];
        String[] splitUrl = location.split("/");
        m_parsedDBEntry = new DataConfigEntryImpl(splitUrl[0], splitUrl[1],
                splitUrl[2], splitUrl[3], splitUrl[2], null, false);
        // The filter is cleared first because getFilter returns any cached filter; clearing it
        // lets the new entry's ids be used.
        m_filter = null;
        m_filter = getFilter();
    }
}
