package com.mellano.config.core.util;

import com.mellano.config.ConfigManager;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.XMLToResource;
import com.mellano.config.core.model.XMLToResourceFactory;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Holds the ordered list of lookup locations as URL strings, each ending in '/'. An entry is
 * either a "file:" directory or a "jar:file:...!/" archive location. Finds the ".conf" files under
 * these locations and under the folder of the root XML.
 */
public class ConfigLookupPath {

	static private	IConfigLogger						m_logger								= null;

	private List<String>																m_lookupPathList								= Collections.emptyList();

	private ConfigManager m_manager;

	static { m_logger = ConfigLogManager.getInstance().getLogger(ConfigLookupPath.class.getName()); }
	
	public enum							PATH_TYPE {FULL,FILE_NAME,LOOKUP_PATH};
	
	public ConfigLookupPath(ConfigManager manager)
	{
		m_manager = manager;
	}
	/**
	 * Sets the config lookup path
	 * @param lookupPathList
	 */
	public void setConfigLookupPathList(List<String> lookupPathList)
	{
		// A fresh list replaces the old one even for empty input, so this call clears earlier
		// entries. Order and duplicates of the input are kept.
		m_lookupPathList = new ArrayList<String>();
		
		if (ConfigUtil.isEmptyList(lookupPathList))
			return;
		
		for (String path : lookupPathList)
		{
			// An entry that fails URL validation is dropped on its own; the remaining entries are
			// still added.
			try
			{
				String newPath = reformat(path);

				if (!ConfigUtil.isEmptyString(newPath))
					m_lookupPathList.add(newPath);
			}
			catch (MalformedURLException e)
			{
				// invalid paths are skipped
			}
		}
	}
	
	/**
	 * Entries are stored without reformat, and the caller's list object is kept, so entries must
	 * already be in the form reformat produces. The list may be null; isEmpty and getResource
	 * allow that.
	 */
	public void setConfigLookupPathListNoValidate(List<String> lookupPathList)
	{
		m_lookupPathList = lookupPathList;
	}
	
	/**
	 * Normalizes a path into a lookup URL string ending in '/'. Example: "/opt/cfg" becomes
	 * "/opt/cfg/", fails as a URL and becomes "file:/opt/cfg/". "C:\lib\a.jar" becomes
	 * "jar:file:C:/lib/a.jar!/". Throws MalformedURLException when even the "file:" form is
	 * rejected.
	 */
	public static String reformat(String path) throws MalformedURLException
	{
		String reformatedPath = reformatGeneral(path);
		
		// The test is on the original argument; an empty one returns its separator-normalized form
		// without URL validation.
		if (ConfigUtil.isEmptyString(path))
			return reformatedPath;
		
		// Archive paths get their "!/" suffix and "jar:file:" prefix before validation, so the URL
		// test sees the final archive form.
		reformatedPath = reformatToArchive(reformatedPath);
		
		try
		{
			testCreateURL(reformatedPath);
		} catch (MalformedURLException e)
		{
			// Archive and "file:" paths are left unchanged by reformatToFileURI. If they failed
			// the first test, they fail again below and the exception escapes.
			reformatedPath = reformatToFileURI(reformatedPath);
		}
				
		testCreateURL(reformatedPath);
		
		return reformatedPath;
	}
	
	private static String reformatToArchive(String path)
	{
		// Detection is by substring anywhere in the path, and ".jar" is checked before ".zip".
		// Only the "!/" step needs the extension at the end.
		if (isJarFile(path))
		{
			path = concatArchiveFileSuffix(path, ".jar");
			path = concatArchiveURIPrefix(path);
		}
		else if (isZipFile(path))
		{
			path = concatArchiveFileSuffix(path, ".zip");
			path = concatArchiveURIPrefix(path);
		}
		
		return path;
	}
	
	private static String reformatGeneral(String path)
	{
		path = reformatSeperators(path);
		
		return concatFileSeparatorSuffix(path);
	}
	
	private static boolean isZipFile(String path)
	{
		return path.contains(".zip");
	}
	
	private static boolean isJarFile(String path)
	{
		return path.contains(".jar");
	}
	/**
	 * This method will reformat the file separators to UNIX format
	 * 
	 * @param path String to reformat
	 */
	public static String reformatSeperators(String path)
	{	
		return path.replace('\\','/');
	}
	/**
	 * This method will concatenate the suffix !/ to the end of the archive file
	 * location
	 * @param path
	 *            path to reformat
	 * @param archiveSuffix the type of archive (.jar or .zip)
	 * @return String reformated path
	 */
	private static String concatArchiveFileSuffix(String path,String archiveSuffix)
	{
		// "a.jar" and "a.jar/" become "a.jar!/", and "a.jar!" becomes "a.jar!/". Anything else,
		// such as "a.jar!/conf/", is returned unchanged.
		if (path.endsWith(archiveSuffix))
			return path.concat("!/");
		else if (path.endsWith(archiveSuffix + '/'))
		{
			path = path.substring(0, path.length() - 1);
			return path.concat("!/");
		}
		else if (path.endsWith(archiveSuffix + '!'))
			return path + '/';
		
		return path;
	}

	public List<String> getConfigLookupPathList()
	{
		return m_lookupPathList;
	}
	/**
	 * Returns true if the lookup path list is empty. false otherwize.
	 * @return boolean
	 */
	public boolean isEmpty() 
	{
		// Null is possible after setConfigLookupPathListNoValidate.
		return (m_lookupPathList == null || m_lookupPathList.isEmpty());
	}
	/**
	 * This method extract the files list from the folder of the root configuration file
	 * @param pathType can be one of the following type file name, file name and path or the lookup path
	 * @return
	 * @throws ConfigException 
	 */
	public List<String> getConfFilesListFromRootLocation(PATH_TYPE pathType) throws ConfigException
	{
		List<String> confFilesList = new ArrayList<String>();
		
		// Throws ConfigException when the root folder cannot be turned into a URL.
		String rootLocation = getRootFolder();
		
		confFilesList.addAll(extractFilesFromLookupPath(rootLocation, pathType));
		
		return confFilesList;
	}

	private String getRootFolder() throws ConfigException
	{
		String rootLocation = m_manager.getRootXmlLocation();
		
		rootLocation = getPathWithoutFileName(rootLocation);
		
		try
		{
			rootLocation = reformat(rootLocation);
		} catch (MalformedURLException e)
		{
			throw new ConfigException(e.getMessage());
		}
		
		return rootLocation;
	}
	/**
	 * This method extract the files list path from the lookup path (ACFG, mellano.config.path, and the include element location)
	 * @param pathType can be one of the following type file name, file name and path or the lookup path
	 * @return List<String> of the files list related to the lookup path element
	 */
	public List<String> getConfFilesListInLookupPath(PATH_TYPE pathType)
	{

		// Unreadable locations do not stop the scan. They are collected and logged once each after
		// all locations were tried, and files from the other locations are still returned.
		List<String> confFilesList = new ArrayList<String>();
		List<String> listPathsNotFoundList = new ArrayList<String>();

		for (String path: m_lookupPathList)
		{
			try
			{
				confFilesList.addAll(extractFilesFromLookupPath( path, pathType));
			}
			catch (ConfigException e)
			{
					listPathsNotFoundList.add(path);
			}
		}
		
		if (!ConfigUtil.isEmptyList(listPathsNotFoundList))
		{
			for (String location : listPathsNotFoundList)
			{
				m_logger.error("config_CantOpenTheFollowingLocationInLookupPath", new Object[]{location});
			}
		}
		
		return confFilesList;
	}
	/**
	 * This method extract the files list located in the looKup element.
	 * @param lookupPath location to extract from
	 * @param pathType can be one of the following type file name, file name and path or the lookup path
	 * @return List<String> of files list 
	 * @throws ConfigException 
	 * 
	 */
	public List<String> extractFilesFromLookupPath(String lookupPath, PATH_TYPE pathType) throws ConfigException
	{
		List<String> filesList = new ArrayList<String>(); 
		
		try
		{
			// An archive location either ends in "!/", meaning the whole archive, or is split at
			// the first "!/" into the archive URL and an entry-name prefix. Example:
			// "jar:file:/a/b.jar!/conf/" gives "jar:file:/a/b.jar!/" and "conf/".
			if (isArchive(lookupPath))
			{
				String	pathInJar	= "";
				JarFile jarFile = null;  
				JarURLConnection URLcon = null;
				if (lookupPath.endsWith("!/"))
				{
					URL url = new URL(lookupPath);
					URLcon = (JarURLConnection)url.openConnection();	
					jarFile = URLcon.getJarFile();
					filesList = extractFilesFromJar(jarFile,lookupPath, pathInJar, pathType);
				}
				else
				{
					int index = lookupPath.indexOf("!/");
					String jarName = lookupPath.substring(0, index+2);
					pathInJar = lookupPath.substring(index+2);
					URL url = new URL(jarName);
					URLcon = (JarURLConnection)url.openConnection();	
					jarFile = URLcon.getJarFile();
					filesList = extractFilesFromJar(jarFile,jarName,pathInJar,pathType);
				}
			}
			else if (isFile(lookupPath))
			{
				URL url = new URL(lookupPath);
				File file = new File(url.getFile()); 
				filesList = extractFromFileSystem(file,pathType);
			}
		} catch (IOException e)
		{
			// I/O failures, including a malformed URL, become ConfigException so
			// getConfFilesListInLookupPath can record the location.
			throw new ConfigException(e.getMessage());
		}
		return filesList;
	}
	/**
	 * This method extract files list from a file system
	 * @param directory File to extract files from
	 * @param pathType can be one of the following type file name, file name and path or the lookup path
	 * @return List<String> of files list
	 * 
	 */
	private List<String> extractFromFileSystem(File directory, PATH_TYPE pathType) {
		// A non-directory yields an empty list. Subdirectories are scanned before the directory's
		// own files, so deeper files come first in the result.
		List<String> confFilesList = new ArrayList<String>();
		if (directory.isDirectory())
		{
			FileFilter directoryFilter = getDirectoriesFilter();
			FileFilter confFilesFilter = getConfFilesFilter();
			
			File[] subDirList = directory.listFiles(directoryFilter);
			// listFiles returns null on an I/O error; such directories are skipped.
			if (subDirList!=null)
			{
			for (File subDir : subDirList)
			{
			List<String> subDirFilesList = extractFromFileSystem(subDir,pathType);
			confFilesList.addAll(subDirFilesList);
			}
			}
			
			File [] fileList = directory.listFiles(confFilesFilter);
			if (fileList!=null)
			{
			for (int i=0; i < fileList.length; i++)
			{
				// For LOOKUP_PATH each file adds its own folder, so a folder appears once per
				// ".conf" file in it.
				if  (pathType.equals(PATH_TYPE.FILE_NAME))
					confFilesList.add(fileList[i].getName());
				else if (pathType.equals(PATH_TYPE.FULL))
					confFilesList.add(fileList[i].getPath());
				else
					confFilesList.add(getPathWithoutFileName(fileList[i].getPath()));
			}
		}
		}
		return confFilesList;
	}
	/**
	 * This method is a directory filter which return only directories. This filter is used in the extractFromFileSystem method.
	 * @return FileFilter directory filter.
	 */
	private FileFilter getDirectoriesFilter() {
	    FileFilter directoryFilter = new FileFilter()
	    {
	    public boolean accept(File file)
	    {
	    	return file.isDirectory();
	    }
	    };
	    return directoryFilter;
	}
	/**
	 * This method is a config file filter which return only config files. This filter is used in the extractFromFileSystem method.
	 * @return FileFilter config files filter.
	 */
	private FileFilter getConfFilesFilter() {
		FileFilter confFilesFilter = new FileFilter()
	    {
	    public boolean accept(File pathName)
	    {
	    	return pathName.getName().endsWith(".conf");
	    }
	    };
		return confFilesFilter;
	}
	/**
	 * This method extract config files from jar/zip type archive.
	 * @param jarFile
	 * @param jarQualifiedName
	 * @param subPath
	 * @param pathType can be one of the following type file name, file name and path or the lookup path
	 * @return ArrayList which contain the config files list
	 * @throws ConfigException 
	 */
	public static ArrayList<String> extractFilesFromJar(JarFile jarFile, String jarQualifiedName, String subPath, PATH_TYPE pathType) throws ConfigException 
		{
	        // Matching uses a plain string prefix on the entry name, and an empty subPath matches
	        // every entry. FULL joins qualified name "jar:file:/a/b.jar!/" and entry "conf/x.conf"
	        // into "jar:file:/a/b.jar!/conf/x.conf".
	        ArrayList<String> outList = new ArrayList<String>();
	        String strJarEntry = null;
	        JarEntry jarEntry = null;
	        for (Enumeration<JarEntry> e =jarFile.entries(); e.hasMoreElements();)
	        {
	            jarEntry = e.nextElement();
	            strJarEntry = jarEntry.getName();
	            if(strJarEntry.startsWith(subPath) && !jarEntry.isDirectory() && strJarEntry.endsWith(".conf"))
	            {
	        		if  (pathType.equals(PATH_TYPE.FILE_NAME))
		            		outList.add(ConfigLookupPath.getFileNameFromPath(strJarEntry));
	        		else
	        		{
	        			String fullFileName = jarQualifiedName + strJarEntry;
	        			if (pathType.equals(PATH_TYPE.LOOKUP_PATH))
			               outList.add(ConfigLookupPath.getPathWithoutFileName(fullFileName));
	        			else
	        				outList.add(fullFileName);
	        		}
	            }
	        }
	        return outList;
		}
	
	public static String concatFileSeparatorSuffix(String path)
	{
		if (!path.endsWith("/"))  
			return path + '/';
		
		return path;
	}
	
	public static String reformatToFileURI(String path)
	{	
		path = concatFileSeparatorSuffix(path);
		
		// Archives and "file:" paths keep their form; everything else gets a "file:" prefix.
		if (!(isArchive(path) || isFile(path)))
			return "file:" + path;
		
		return path;
	}
	
	private static boolean isFile(String path) 
	{
		return path.startsWith("file:");
	}
	
	private static boolean isJarPrefix(String path) 
	{
		return path.startsWith("jar:");
	}
	
	public static String concatArchiveURIPrefix(String path)
	{
		// Every "file:" and "jar:" occurrence is removed before the "jar:file:" prefix is added,
		// so "file:/a/b.jar!/" becomes "jar:file:/a/b.jar!/".
		if (isArchive(path) && !isValidArchivePrefix(path))
		{
			if (isFile(path))
				path = path.replace("file:", "");
			
			if (isJarPrefix(path))
				path = path.replace("jar:", "");
			
			return "jar:file:" + path;
		}
		
		return path;
	}
	
	public static boolean isValidArchivePrefix(String path)
	{
		return path.startsWith("jar:file:");
	}
	
	public static boolean isArchive(String path)
	{
		return isZipFile(path) || isJarFile(path);
	}	

	public boolean isFileInLookupPath(String fileSubPath) throws ConfigException
	{
		String lookupPath = getFileLookupPath(fileSubPath, PATH_TYPE.FULL);
		
		return !ConfigUtil.isEmptyString(lookupPath);
	}

	/**
	 * This method gets the subPath of the file location from the lookup path 
	 * if the file is located in the lookup path, it returns only the needed sub path.
	 * if the file is located in the relative path, it returns the entire fileLocationPath.
	 * @param fileNameAndPath the file location
	 * @return the sub path inside the lookup path
	 * @throws ConfigException 
	 */	
	public String getFileNameSubPathInLookupPath(String fileNameAndPath) throws ConfigException
	{
		String pathWithoutFileName = getPathWithoutFileName(fileNameAndPath);
		
		try
		{
			// The folder goes through reformat so the string has the same form as the lookup
			// entries it is compared with. For example, "/opt/cfg/sub/a.conf" becomes
			// "file:/opt/cfg/sub/a.conf".
			fileNameAndPath = reformat(pathWithoutFileName) + getFileNameFromPath(fileNameAndPath);
		} catch (MalformedURLException e)
		{
			throw new ConfigException(e.getMessage());
		}
		
		List<String> pathList = new ArrayList<String>();
		pathList.addAll(m_lookupPathList);
		pathList.add(getRootFolder());
		
		String maxFittingLookupPath = "";
		// The longest lookup path contained in the file path wins, and the root folder is a
		// candidate too. With lookup path "file:/opt/cfg/" the example above yields "sub/a.conf".
		// With no match, the whole reformatted path is returned.
		for (String path : pathList)
		{
			if (fileNameAndPath.contains(path) && path.length() > maxFittingLookupPath.length())
				maxFittingLookupPath = path;
		}
		
		return fileNameAndPath.substring(maxFittingLookupPath.length());
	}
	
	/**
	 * 
	 * @param subPathWithFileName relative path to the file location
	 * @param pathType
	 * @return the lookup path which the file is located in
	 * @throws ConfigException 
	 */
	public String getFileLookupPath(String subPathWithFileName, PATH_TYPE pathType) throws ConfigException
	{
		subPathWithFileName = reformatSeperators(subPathWithFileName); 
		
		// Files under the root folder come first, so a match there wins over the lookup path. File
		// systems and archives are rescanned on every call.
		List<String> filePathList = getConfFilesListFromRootLocation(pathType);
		filePathList.addAll(getConfFilesListInLookupPath(pathType));
		
		for (String file : filePathList)
		{
			file = reformatSeperators(file);
			
			// This is a suffix match, so the first listed file whose path ends with the sub path
			// is taken.
			if (file.endsWith(subPathWithFileName))
			{
				if (pathType.equals(PATH_TYPE.FILE_NAME))
					return file;
				
				// Empty when the file path equals the sub path exactly, and such a file is passed
				// over.
				String path = getPathWithoutFileName(file, subPathWithFileName);
				if (!ConfigUtil.isEmptyString(path))
				{
					if (pathType.equals(PATH_TYPE.FULL))
						return file;
					
					if (pathType.equals(PATH_TYPE.LOOKUP_PATH))
						return path;
				}
			}
		}
		
		return "";
	}
	
	public static void testCreateURL(String url) throws MalformedURLException
	{
		// Bare scheme prefixes name no location and are rejected, and so is a "jar:file:" URL
		// without ".jar" or ".zip".
		if(!(url.equals("file:/") || url.equals("file:") || 
			(url.equals("jar:file:/") || url.equals("jar:file:"))))
		{
			if (isValidArchivePrefix(url) && !isArchive(url))
				throw new MalformedURLException(url);
			
			new URL(url);
		}
		else
			throw new MalformedURLException(url);
	}

	public static String getDefaultLookupPath() throws ConfigException
	{
		// A missing ACFG_PATH counts as empty. Only when the mellano.config.path property is set is
		// it appended after ';' and the combined value passed through reformat. Otherwise the
		// variable's value is returned as read.
		String defaultLookupPath = ShellCommands.getEnvVar("ACFG_PATH");
		
		if (defaultLookupPath == null)
			defaultLookupPath = "";
		
		String	envVariable	= System.getProperty("mellano.config.path");
		
		if (!ConfigUtil.isEmptyString(envVariable))
		{
			try
			{
				envVariable = reformat(envVariable);
				defaultLookupPath += ";" + envVariable;
				defaultLookupPath = reformat(defaultLookupPath);
			} catch (MalformedURLException e)
			{
				throw new ConfigException(e.getMessage());
			}
		}
		
		return defaultLookupPath;
	}
	
	/**
	 * This function will get the location of specified file and will return the 
	 * file location without the file name
	 * 
	 * @param location
	 *            location of the file including file name
	 * @return
	 *            path to the file 
	 */
	public static String getPathWithoutFileName(String location)
	{
		if (!ConfigUtil.isEmptyString(location))
		{
			location = ConfigLookupPath.reformatSeperators(location);
			// The result keeps the trailing '/', e.g. "a/b/c.conf" gives "a/b/". Without any '/'
			// it is empty.
			final int fileNameIndex = location.lastIndexOf('/');
			return location.substring(0, fileNameIndex + 1);
		}
		else
			return "";
	}
	
	public static String getPathWithoutFileName(String location, String fileName)
	{
		if (!ConfigUtil.isEmptyString(location))
		{
			// The last occurrence is used and no separator normalization is done; a name that is
			// not found gives "".
			final int fileNameIndex = location.lastIndexOf(fileName);
			
			if (fileNameIndex == -1)
				return "";
			
			return location.substring(0, fileNameIndex);
		}
		else
			return "";
	}

	public static String getFileNameFromPath(String location)
	{
		if (!ConfigUtil.isEmptyString(location))
		{
			location = ConfigLookupPath.reformatSeperators(location);
			// Without '/' the whole string is the name; a trailing '/' gives "".
			final int fileNameIndex = location.lastIndexOf('/');
			return location.substring(fileNameIndex + 1);
		}
		else
			return "";
	}
		
	/**
	 * This function returns the first existing resource found by appending the
	 * include path to each lookup path.
	 * @param includePath path relative to the lookup path
	 * @return the resource, or null if none exists
	 * @throws ConfigException
	 */
	public XMLToResource getResource(String includePath) throws ConfigException
	{
		if (m_lookupPathList == null)
			return null;
		
		// Plain concatenation relies on each entry ending in '/', as reformat guarantees. The
		// first existing resource in list order wins, so entry order sets precedence.
		for (String lookupPath : m_lookupPathList) 
		{
			XMLToResource resource = XMLToResourceFactory.newInstance(lookupPath + includePath);
			if (resource.exists())
				return resource;
		}
		
		return null;
	}
}
