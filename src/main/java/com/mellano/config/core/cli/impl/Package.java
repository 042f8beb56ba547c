package com.mellano.config.core.cli.impl;

import com.mellano.config.CNode;
import com.mellano.config.core.cli.CommandBase;
import com.mellano.config.core.cli.FlagInfo;
import com.mellano.config.core.exception.ArgumentsException;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.MutableConfigManager;
import com.mellano.config.core.model.MutableNode;
import com.mellano.config.core.model.MutableNodeImpl;
import com.mellano.config.core.model.TreeContext;
import com.mellano.config.core.model.XMLFileToResourceImpl;
import com.mellano.config.core.model.jdomhelpers.MutableNodeFactory;
import com.mellano.config.core.model.xpath.ConfigXPathEng;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.validator.DummyMutableNode;
import com.mellano.config.core.validator.FixableErrorList;
import com.mellano.config.core.validator.Validator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * Packages the current configuration into a destination directory, or into a .zip/.tgz file, then
 * adds a new layer under the root with its own stub segment file. Returns 0 on success and 100 on
 * failure.
 */
public class Package extends CommandBase {
	/** Zip suffix value. */
	public static final String ZIP_SUFFIX = ".zip";
	/** Tgz suffix value. */
	public static final String TGZ_SUFFIX = ".tgz";
	/** Delimiter for destination directory short flag */
	public static final String DEST_DIR_SHORT = "-d";
	/** Delimiter for destination directory long flag */
	public static final String DEST_DIR_LONG = "--destdir";
	/** Delimiter for new layer name short flag. */
	public static final String LAYER_NAME_SHORT = "-l";
	/** Delimiter for new layer name long flag. */
	public static final String LAYER_NAME_LONG = "--layername";
	/** Delimiter for new stub file name short flag. */
	public static final String LAYER_FILE_SHORT = "-L";
	/** Delimiter for new stub file name long flag. */
	public static final String LAYER_FILE_LONG = "--layerfile";
	/** Delimiter for version number short flag. */
	public static final String VERSION_SHORT = "-v";
	/** Delimiter for version number long flag. */
	public static final String VERSION_LONG = "--version";
	/** Help line header */
	public static final String HELP_LINE_HEADER = "Usage: acfg_package [options] --destdir=<dir>";
	/** An empty string. */
	private static final String EMPTY_STRING = "";
	/** A temporary zip folder name prefix. A suffix will be added. */
	private static final String TMP_ZIP_FOLDER_PFX = "tmpzip";
	/** Destination directory URI. */
	private String m_destDirName;
	/** Destination directory. */
	private File m_destDir;
	/** Directory the root configuration is copied to. */
	private File m_copiedRootDest;
	/** Package version name. */
	private String m_versionName;	
	/** New effective root path */
	private StringBuffer m_newEffRootPath = new StringBuffer();
	/** Zip file created from the destination directory. */
	private File m_zipFile;

	/**
	 * Constructor of Package Command.
	 * 
	 * @param argsLine -
	 *           configuration command options
	 */
	public Package(String[] argsLine) {
		super(argsLine);
	}

	@Override
	public int executeImpl() throws ConfigException {		
		// -d is mandatory. Without it the command throws ArgumentsException instead of returning
		// an exit code.
		if (!ConfigUtil.isEmptyList(m_validOptions.getPrm(DEST_DIR_SHORT))) {
			setLazyConfigContext();
			// Only the first -d value is used.
			m_destDirName = (String) m_validOptions.getPrm(DEST_DIR_SHORT).get(0);
			// \ is an escape sequence char in URL
			m_destDirName = m_destDirName.replace('\\', '/');
			// -v always has a value, because getValidArgs supplies a time-based default.
			m_versionName = (String) m_validOptions.getPrm(VERSION_SHORT).get(0);
			try {
				// Using the URL will ensure that all characters (control, invisible characters, etc.)
				// will be unescaped and converted from URI to OS path.
				// This should be done only once - the output of new URL is already unescaped.
				m_destDir = new File(new URL("file:" + m_destDirName).getFile());
				boolean pkgToZipFile = false;
				String zipFileName = null;
				// We should package the configuration to a zip file
				if (!m_destDir.isDirectory()) {
					// If it's a zip file name create a source directory and delete it 
					// after successfully zip it.
					if (m_destDir.getParentFile() == null || (!m_destDir.getPath().endsWith(ZIP_SUFFIX) && !m_destDir
							.getPath().endsWith(TGZ_SUFFIX))) {
						// A path that is not an existing directory is accepted only if it has a
						// parent and ends in .zip or .tgz. For example, "out.tar" is rejected with
						// 100. A .tgz name gets a gzip-compressed tar, a .zip name a zip.
						m_cliLogger.error("config_CliPkgDestDirErr", new Object[] { m_destDir.getPath() });
						return 100;
					}
					zipFileName = m_destDir.getName();
					// The work folder is "tmpzip" followed by the current millisecond count,
					// placed beside the requested archive so the archive can be written next to
					// it.
					m_destDir = new File(m_destDir.getParentFile(), TMP_ZIP_FOLDER_PFX + System.currentTimeMillis());
					m_destDirName = m_destDir.getPath();
					// Create temporary folder under the destination zip/tgz file parent.
					if (!m_destDir.mkdir()) {
						// A failed mkdir is only logged; packaging still continues into that path.
						m_cliLogger.error("config_CliPkgZipTmpDir", new Object[] { m_destDirName });
					} else {
						m_cliLogger.info("config_CliPkgZipTmpDirCre", new Object[] { m_destDirName });
					}
					pkgToZipFile = true;
				}
				// When zipping, the copy goes into the temporary folder, so the archive ends up
				// holding the root file and the stub.
				m_copiedRootDest = m_destDir;
				// Save the current repository so that we can add a new md:include to it.
				String rooFilePath = m_configMng.getXmlToResource().getXMLLocation();
				// Takes the text after the last '/'. With no '/', lastIndexOf gives -1 and the
				// whole location is used.
				String rootFileName = rooFilePath.substring(rooFilePath.lastIndexOf('/') + 1);
				// Copy the current root configuration into destination, before adding include layer.
				XMLFileToResourceImpl destResource = new XMLFileToResourceImpl(m_copiedRootDest.toURL() + rootFileName);
				// Must run before addNewLayerToRoot, which reloads the configuration from
				// m_copiedRootDest. The new layer is then added to the copy, not to the source
				// repository.
				m_configMng.saveAs(destResource);
				// Create the last layer and update the root file with the stub definition.
				// m_copiedRootDest holds the path of the destination directory.
				addNewLayerToRoot();
				if (pkgToZipFile) {
					// The archive gets the name the user gave and sits in the parent of the
					// temporary folder.
					m_zipFile = new File(m_destDir.getParent(), zipFileName);
					// Populate the ZIP output stream from the temporary folder structure.
					ArchiveOutputStream zipStrm = null;
					try {
						// Zip the content of the target directory 
						zipStrm = zipFileName.endsWith(TGZ_SUFFIX)
								? new TarArchiveOutputStream(new GZIPOutputStream(new FileOutputStream(m_zipFile)))
								: new ZipArchiveOutputStream(new FileOutputStream(m_zipFile));
						// The empty prefix makes entry names relative to the temporary folder,
						// e.g. "root.conf" rather than "tmpzip.../root.conf".
						zipDestDir(m_destDir, EMPTY_STRING, zipStrm);
						// Delete the temporary folder
						if (!m_destDir.delete()) {
							// This delete succeeds only if zipDestDir has already removed every
							// child.
							m_cliLogger.warning("config_CliPkgRmvDirErr", new Object[] { m_destDir.getPath() });
						}
					} catch (IOException e) {
						// Only a failure to open the archive is handled here. IO errors while
						// zipping arrive as ConfigException and reach the outer catch, leaving the
						// temporary folder in place.
						m_cliLogger.error("config_CliPkgZipErr", new Object[] { m_zipFile.getPath(),
								e.getMessage() }, e);
						return 100;
					} finally {
						if (zipStrm != null) {
							try {
								zipStrm.close();
							} catch (IOException e) {
								m_cliLogger.error("config_GenExceptionMessage", e);
							}
						}
					}
				}
			} catch (MalformedURLException e) {
				m_cliLogger.error("config_CliPkgDestDirUriErr", new Object[] { m_destDirName }, e);
				return 100;
			} catch (ConfigException e) {
				// Log the cause here as well, since not every failure is logged before throwing.
				m_cliLogger.error("config_GenExceptionMessage", e);
				return 100;
			}
		} else {
			m_cliLogger.error("config_CliPkgMandatoryFlag", new Object[] { DEST_DIR_SHORT });
			String message = m_cliLogger.format("config_CliPkgMandatoryFlag", new Object[] {DEST_DIR_SHORT});
			throw new ArgumentsException(message);
		}
		return 0;
	}

	/**
	 * Zip the content of the temporary directory into the ZIP file. The zip file
	 * is located in the destination directory parent.
	 * @param fileToZip - entry to add to the zip stream.
	 * @param zipDir - zip file sub dir patth for the entry.
	 * @param zipStrm - zip stream
	 * @throws ConfigException
	 */
	private void zipDestDir(File fileToZip, String zipDir, ArchiveOutputStream zipStrm) throws ConfigException {
		// listFiles returns null for a non-directory or on an IO error; nothing is added then.
		File[] childFile = fileToZip.listFiles();
		FileInputStream srcFileStrm = null;
		try {
			// Add all entries recursively
			if (childFile != null) {
				for (int i = 0; i < childFile.length; i++) {
					// If it's a directory zip each file recursively.
					if (childFile[i].isDirectory()) {
						// A trailing '/' marks a directory entry in a zip. Nested names
						// accumulate, e.g. "conf/sub/".
						String dirZipEntryName = zipDir + childFile[i].getName() + '/';
						zipStrm.putArchiveEntry(zipStrm.createArchiveEntry(childFile[i], dirZipEntryName));
						zipStrm.closeArchiveEntry();
						zipDestDir(childFile[i], dirZipEntryName, zipStrm);
						// It should be a file
					} else {
						zipStrm.putArchiveEntry(zipStrm.createArchiveEntry(childFile[i], zipDir + childFile[i].getName()));
						// One stream is opened per file and closed right after copying; the
						// finally block only covers a stream left open by an exception.
						srcFileStrm = new FileInputStream(childFile[i]);
						// Copy the content of the file to the zip file
						copyToDest(srcFileStrm, childFile[i].getName(), zipStrm);
						zipStrm.closeArchiveEntry();
						if (srcFileStrm != null) {
							try {
								srcFileStrm.close();
							} catch (IOException e) {
								m_cliLogger.error("config_GenExceptionMessage", e);
							}
						}
					}
					// Delete the file
					if (!childFile[i].delete()) {
						m_cliLogger.warning("config_CliPkgRmvDirErr", new Object[] { m_destDir.getPath() });
					}
				}
			}
		} catch (IOException e) {
			// Only the message is kept, so the caller sees a ConfigException.
			throw new ConfigException(e.getMessage());
		} finally {
			if (srcFileStrm != null) {
				try {
					srcFileStrm.close();
				} catch (IOException e) {
					m_cliLogger.error("config_GenExceptionMessage", e);
				}
			}
		}
	}

	/**
	 * Create a new layer with the given layer name, under the current effective
	 * root. In addition, a stub file representing the layer should be created in
	 * the configured location.
	 */
	private void addNewLayerToRoot() throws ConfigException {
		// Defaults to "runtime" when -l is not given.
		String nextLayerName = (String) m_validOptions.getPrm(LAYER_NAME_SHORT).get(0);
		// Link the new file to the configuration
		setConfigContext(m_copiedRootDest.getPath(), null, true);
		MutableNodeImpl newFileRootNode = (MutableNodeImpl) m_configMng.getRoot();
		// Checksum and version metadata are stamped on the copy's root before the layer is added.
		newFileRootNode.setChecksumMDnode();
		newFileRootNode.setVersionMDnode(m_versionName);
		MutableNodeImpl newAbsRootNode = (MutableNodeImpl) ConfigXPathEng.selectNodePastEffRoot(newFileRootNode, "/");
		FixableErrorList validationErrors = validateCreateNewLayer(((MutableNodeImpl)m_configRootNode).getParentPastEffRoot(),
		                                                                       nextLayerName);
		if(!(ConfigUtil.isEmptyList(validationErrors)) && validationErrors.isError()) {
			// Only "runtime" recovers from a validation error, by appending a 14-digit
			// yyyyMMddHHmmss stamp. The renamed value is not validated again. Any other name fails
			// with ConfigException.
			if (nextLayerName.equals("runtime")) {
				Date temp = new Date(System.currentTimeMillis());
				nextLayerName = nextLayerName + ConfigUtil.formatDate(temp,"yyyyMMddHHmmss");
			}
			else {
				String msg = m_cliLogger.format("config_CliPkgFailToCreateLayer", new Object[] { nextLayerName, ConfigUtil.formatValidatorMessages(validationErrors) }); 
				m_cliLogger.error("config_CliPkgFailToCreateLayer", new Object[] { nextLayerName, ConfigUtil.formatValidatorMessages(validationErrors) } );
				throw new ConfigException(msg);
			}
		}

		// The layer is created under the absolute root. It records the absolute path of
		// m_configRootNode as the layer it is customized from.
		MutableNodeImpl newLayer = (MutableNodeImpl)newAbsRootNode.createChildNode(nextLayerName);
		newLayer.setCustomizedFrom(((MutableNode)m_configRootNode).getAbsolutePath());
		//Create the new md:include segment - new file for the next layer runtime configurations
		createNextLayerStub(newLayer);
		// Define the new effective root.
		// It's the path value of the sub tree md:effective-root element.
		MutableNodeImpl effRootMDnode = (MutableNodeImpl)newAbsRootNode.getEffectiveRootMDnode();
		// m_newEffRootPath starts empty, so the effective root becomes just the layer name, e.g.
		// "runtime".
		m_newEffRootPath.insert(0, newLayer.getName());
		effRootMDnode.setValue(m_newEffRootPath.toString());
		((MutableConfigManager)m_configMng).saveTree();
	}

	/**
	 * Create new stub configuration segment and update root file with the
	 * appropriate inclusion directives.
	 *
	 * @param nextLayer - the stub layer node
	 * @throws ConfigException - in case it fails to create the stub
	 */
 	private void createNextLayerStub(MutableNode nextLayer) throws ConfigException {
		// Create new layer segment file. It includes the segment definition
		// (md:segment) and customized-from definition.
		// Default is <new_layer_name>.conf - if a runtime segment fails validation,
		// the current date is appended to its name.
		String nextLayerFileName = EMPTY_STRING;
		// The raw -L value, or else the raw -l value, is used; a layer renamed in
		// addNewLayerToRoot does not change it.
		if (!ConfigUtil.isEmptyList(m_validOptions.getPrm(LAYER_FILE_SHORT))) {
			nextLayerFileName = (String) m_validOptions.getPrm(LAYER_FILE_SHORT).get(0);
		} else {
			nextLayerFileName = (String) m_validOptions.getPrm(LAYER_NAME_SHORT).get(0);
		}
		
		// ".conf" is appended here, so -L takes a name without suffix: "-L site" gives site.conf.
		FixableErrorList validationErrors = validateCreateNewLayerFile(nextLayer, nextLayerFileName + ".conf");
		if(!(ConfigUtil.isEmptyList(validationErrors)) && validationErrors.isError()) {
			// Same fallback as for the layer name: only "runtime" gets a timestamp, others abort.
			if (nextLayerFileName.equals("runtime")) {
				Date temp = new Date(System.currentTimeMillis());
				nextLayerFileName = nextLayerFileName + ConfigUtil.formatDate(temp,"yyyyMMddHHmmss");
			}
			else {
				String msg = m_cliLogger.format("config_CliPkgFailToCreateLayerSegment", new Object[] { nextLayerFileName, ConfigUtil.formatValidatorMessages(validationErrors) }); 
				m_cliLogger.error("config_CliPkgFailToCreateLayerSegment", new Object[] { nextLayerFileName + ".conf", ConfigUtil.formatValidatorMessages(validationErrors) } );
				throw new ConfigException(msg);
			}
		}
		
		// Create the segment file
		String stubFileAbsPath = m_copiedRootDest.toURI().getPath();
		// The stub is written into the destination directory, and its segment root is named after
		// the layer node.
		ConfigUtil.createEmptyConfigSegment(stubFileAbsPath, nextLayerFileName,
		                             nextLayer.getName(), new MutableNodeFactory(new TreeContext(m_configMng)));
		// Update the new node as segment. Segment is performed relatively to root
		nextLayer.setNodeAsSegment("./" + nextLayerFileName + ".conf");
	}

	/**
	 * copyToDest - copy the input stream into the output stream.
	 * @param inStream - the input stream to be copied
	 * @param inStreamName - the name of the input stream
	 * @param dstConfigFile - the output stream to copy into
	 * @throws ConfigException - In case it failed to copy
	 */
	private void copyToDest(InputStream inStream, String inStreamName, OutputStream dstConfigFile)
	                throws ConfigException {
		try {
			// Copies in 1024-byte chunks until read returns -1. The output stream is not closed
			// here, because the zip stream goes on receiving entries.
			byte[] buf = new byte[1024];
			int bufLen = -1;
			while ((bufLen = inStream.read(buf)) > 0) {
				dstConfigFile.write(buf, 0, bufLen);
			}
		} catch (IOException e) {
			m_cliLogger.error("config_CliPkgCopyFileInfo", new Object[] { inStreamName, e.getMessage() }, e);
			throw new ConfigException(e.getMessage());
		}
	}

	/**
	 * getValidArgs - returns the valid FlagInfo for acfg_package.
	 * @return - an array of flagInfo
	 */	
	@Override
	public FlagInfo[] getValidArgs() {
		// Default version name based on the current time.
		SimpleDateFormat dateFormat = new SimpleDateFormat("'version_'yyyyMMdd_HHmmss");
		// Computed on each call, so the default looks like "version_" plus yyyyMMdd_HHmmss of that
		// moment.
		String defPkgVerDate = dateFormat.format(new Date(System.currentTimeMillis()));
		return new FlagInfo[] {
		                      new FlagInfo(DEST_DIR_LONG, DEST_DIR_SHORT, true, false, null, m_cliLogger
		                                      .format("config_CliPkgDestDirFlagDesc")),
		                      new FlagInfo(LAYER_NAME_LONG, LAYER_NAME_SHORT, true, true, "runtime", m_cliLogger
		                                      .format("config_CliPkgLayerNameFlagDesc")),
		                      new FlagInfo(LAYER_FILE_LONG, LAYER_FILE_SHORT, true, true, null, m_cliLogger
		                                      .format("config_CliPkgLayerFileFlagDesc")),
		                      new FlagInfo(VERSION_LONG, VERSION_SHORT, true, false, defPkgVerDate, m_cliLogger
		                                      .format("config_CliPkgVersionFlagDesc"))
		         };
	}

	@Override
	public String getHelpLineHeader() {
		return HELP_LINE_HEADER;
	}
	
	/**
	 * validateCreateNewLayer - Calls the Validator and gets the results
	 * @param node - Parent MutableNode
	 * @param text - The child's name that we want to create
	 * @return - validation errors if exist
	 */
	private FixableErrorList validateCreateNewLayer(CNode node, String text) {
		Validator validator = new Validator();
		return validator.validateCreate((MutableNode)node, text, (MutableNode)node);
	}
	
	/**
	 * validateCreateNewLayerFile - Calls the Validator and gets the results
	 * @param nextLayer - the new layer node
	 * @param nextLayerFileName - The child file's name that we want to create
	 * @return - validation errors if exist
	 */
	private FixableErrorList validateCreateNewLayerFile(CNode nextLayer, String nextLayerFileName) {
		FixableErrorList validationErrors = new FixableErrorList();
		try {
			// A dummy node with the layer's name and parent carries the md:include value, so the
			// include can be validated without changing the real tree.
			MutableNode newValidation = new DummyMutableNode(((MutableNode)nextLayer).getName(), ((MutableNode)nextLayer).getParent());
			
			newValidation.setChildValue("md:include",nextLayerFileName);
			
			Validator validator = new Validator();
			validationErrors = validator.validate(newValidation, 0);
			
		} catch (ConfigException e) {
			// Ignored; the validation errors list is returned as is
		}
		
		// If validation threw, the list is returned empty or partial, and callers treat an empty
		// list as no error.
		return validationErrors;
		
	}
}
