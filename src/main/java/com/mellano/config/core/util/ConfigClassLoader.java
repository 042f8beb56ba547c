package com.mellano.config.core.util;

import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * ConfigClassLoader is a class loader which loads the jars, embedded jars
 * and directories specified in the ConfigClassPath, after trying the System
 * class loader and the ConfigLogManager's class loader.
 */
public class ConfigClassLoader extends URLClassLoader
{

    /**
     * This is the shared instance returned by getInstance. Each createNewInstance call replaces
     * it, so later getInstance calls return the newest loader.
     */
    private static ConfigClassLoader    m_instClassLoader          = null;
    /**
     * This is passed to String.split as a regex. ";" has no special meaning there.
     */
    final static String                 CP_DELIM                   = ";";

    private IConfigLogger               m_logger                   = ConfigLogManager.getInstance().getLogger(getClass().getName());
    //class path entries of the form "outer.jar!inner.jar"
    private Set<String> embeddedJars= new HashSet<String>();
    
    private ConfigClassLoader(String classPath)
    {
        // The parent is the loader of the ConfigLogManager implementation, and loadClass consults
        // it right after the system loader. The loader starts with no URLs.
        super(new URL[0], ConfigLogManager.getInstance().getClass().getClassLoader());
        addClassPathComponent(classPath);
    }
    
    private ConfigClassLoader(List classPathLst)
    {
        super(new URL[0], ConfigLogManager.getInstance().getClass().getClassLoader());
        addClassPathComponent(classPathLst);
    }
    

    /**
     * Get a singleton instance of ConfigClassLoader
     * 
     * @return a singleton instance
     */
    public static ConfigClassLoader getInstance()
    {
        if(m_instClassLoader == null)
        {
            // The default instance has an empty class path, so findClass can find nothing. Only
            // the system and parent loaders supply classes.
            m_instClassLoader = new ConfigClassLoader("");
        }
        return m_instClassLoader;
    }
    
    /**
     * Create a new instance of ConfigClassLoader
     * @param classPath - jars/dirs to be loaded by this classloader, separated by ";"
     * @return a new instance
     */
    public static ConfigClassLoader createNewInstance(String classPath)
    {
        m_instClassLoader = new ConfigClassLoader(classPath);
        return m_instClassLoader;
    }
    
    /**
     * Create a new instance of ConfigClassLoader
     * @param classPath - list of jars/dirs to be loaded by this classloader
     * @return a new instance
     */
    public static ConfigClassLoader createNewInstance(List classPath)
    {
        m_instClassLoader = new ConfigClassLoader(classPath);
        return m_instClassLoader;
    }
    

    /**
     * Adds all components of the class path to the list of URL objects of this
     * class loader.
     * 
     * @param classPathComponent
     *            class paths to process, separated by ";"
     */
    private void addClassPathComponent(String classPathComponent)
    {
        if (!ConfigUtil.isEmptyString(classPathComponent))
        {
        	String[] paths = classPathComponent.split(CP_DELIM);
        	if(null!=paths){
                for (int i = 0; i < paths.length; i++)
                {
                    // Entries of the form "outer.jar!/inner.jar" are kept aside for findClass and
                    // getResourceAsStream instead of becoming URLs. getPathInJarInputStream splits
                    // them on "!/".
                    if(paths[i].matches(".*\\.jar!/.*\\.jar")){
                    	embeddedJars.add(paths[i]);
                    }else{
                    	try
                        {
                            // The entry is prefixed with "file:" as is. URLClassLoader treats a
                            // URL ending in "/" as a directory and anything else as a jar.
                            addURL(new URL("file:"+paths[i]));
                        }
                        catch (MalformedURLException e)
                        {
                            m_logger.error("config_MalformedURLInClassPath", new Object[] { paths[i] }, e);
                            // A malformed entry is logged and skipped, and the remaining entries
                            // are still added.
                            continue;
                        }
                    }
                }
        	}
          
        }
    }

    /**
     * Adds all components of the class path to the list of URL objects of this
     * class loader.
     * 
     * @param classPathList
     *            list of class paths to process
     */
    private void addClassPathComponent(List classPathList)
    {
        if (!ConfigUtil.isEmptyList(classPathList))
        {
            for (int i = 0; i < classPathList.size(); i++)
            {
                // Every element must be a String. Any other type fails with ClassCastException
                // here.
                String classPathObj = (String) classPathList.get(i);
                if(classPathObj.matches(".*\\.jar!/.*\\.jar")){
                	embeddedJars.add(classPathObj);
                }else{
                	try
                    {
                        addURL(new URL("file:"+classPathObj));
                    }
                    catch (MalformedURLException e)
                    {
                        m_logger.error("config_MalformedURLInClassPath", new Object[] { classPathObj }, e);
                        continue;
                    }
                }
            }
        }
    }
    

    /**
     * The lookup order is system loader, then parent, then this loader's URLs and embedded jars. A
     * class visible to the system loader always wins over a copy on the config class path.
     */
    public Class<?> loadClass(String name) throws ClassNotFoundException
    {
        Class    clazz = null;

        try
        {
            clazz = ClassLoader.getSystemClassLoader().loadClass(name);
        }
        catch (ClassNotFoundException e)
        {
            //can be ignored
        }
        
        if(clazz == null)
        {
            try
            {
                clazz = this.getParent().loadClass(name);
            }
            catch (ClassNotFoundException e)
            {
              //can be ignored
            }
        }
        
        if(clazz == null)
        {
            // A class this loader has already defined is returned as it is. A
            // ClassNotFoundException thrown here propagates to the caller when none of the three
            // sources has the class.
            clazz = findLoadedClass(name);
            if (clazz == null)
                clazz = findClass(name);
        }

        return clazz;
    }

    /**
     * A name that ConfigUtil.isEmptyString reports as empty returns null instead of throwing.
     */
    protected Class findClass(final String name) throws ClassNotFoundException
    {
        Class retClass = null;

        if (!ConfigUtil.isEmptyString(name))
        {
            try
            {
                return super.findClass(name);
            } catch (ClassNotFoundException e)
            {
            	//not under the URLs, look for it in the embedded jars
            	String fileName = name.replace('.', File.separatorChar) + ".class";
            	InputStream in=null;
            	Iterator<String> it=embeddedJars.iterator();
            	String embeddedJar;
            	// Embedded jars are searched in HashSet order, so when two jars hold the same
            	// class, which one wins does not follow class-path order.
            	while(it.hasNext()){
            		embeddedJar = it.next();
            		in = getPathInJarInputStream(fileName, embeddedJar);
            		if(null!=in){
            			break;
            		}
            	}
            	if(in==null){
	            	throw new ClassNotFoundException(name);
            	}
            	
            	try {
            		 ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            		 int ch = -1;
            	     // On a JarInputStream, read returns -1 at the end of the current entry, so
            	     // only the matched class file's bytes are collected.
            	     while((ch = in.read()) != -1)
            	     {
            	       buffer.write(ch);
            	     }
	            	return defineClass(name, buffer.toByteArray(),0,buffer.size());
				} catch (IOException ioException) {
					// An I/O failure while reading is reported as ClassNotFoundException carrying
					// the I/O message.
					throw new ClassNotFoundException(ioException.getMessage());
				}
            }
        }

        return retClass;
    }
    /**
     * Opens the JarInputStream of the embedded jar and returns it positioned
     * at the requested file.
     * 
     * @param fileName
     *            the file to search, inside of the embedded jar.
     * @param path
     *            contains the path to the jar and the entry in the jar. The
     *            substring before the "!/" is a path to the jar, and the
     *            substring after it is the entry name.
     * 
     * @return the InputStream positioned at the file, or null if the file
     *         was not found or an I/O error occurred
     */
    private InputStream getPathInJarInputStream(String fileName, String path)
    {
        final String JAR_ENETRY_SEPARATOR = "!/";
        InputStream  in  = null;

		try {
            fileName = fileName.replace('\\', '/');
            // Element 0 is the outer jar's file path and element 1 is the inner jar's entry name
            // inside it.
            String[] jarPathSplit = path.split(JAR_ENETRY_SEPARATOR);
            in = getFileInputStream(jarPathSplit[0], jarPathSplit[1]);
            if (in != null)
            {
	            // The inner jar is read sequentially from the outer zip entry. Entries are scanned
	            // until one name equals fileName exactly.
	            JarInputStream jarInputStream = new JarInputStream(in);
	            in = null;
	            JarEntry entry = jarInputStream.getNextJarEntry();
	            boolean found = false;
	
	            while (entry != null && !found)
	            {
	                if(entry.getName().equals(fileName))
	                {
	                	in = jarInputStream;
	                	found = true;
	                }
	                else
	                {
	                	entry = jarInputStream.getNextJarEntry();
	                }
	            }
            }
        }
        catch (IOException ioe)
        {
        	// Callers treat an I/O error the same as the file not being found.
        	return null;
        }

        return in;
    }

    public InputStream getFileInputStream(String zipFileName, String entryFullPath) throws IOException {
    	InputStream inputStream = null;
    	
    	// A missing outer file returns null. Errors opening an existing ZipFile propagate as
    	// IOException. The entry is read into memory so that the ZipFile can be closed.
    	if (new File(zipFileName).exists()){
	        try (ZipFile zf = new ZipFile(zipFileName)) {
	            ZipEntry zipEntry = zf.getEntry(entryFullPath);
	            // A missing entry also returns null, not an exception.
	            if (zipEntry == null)
	            	return null;
	            inputStream = new ByteArrayInputStream(zf.getInputStream(zipEntry).readAllBytes());
	        }
    	}
	        
		return inputStream;
	}

    
    public InputStream getResourceAsStream(String name)
    {
        // Parent and URL lookup come first, and embedded jars are searched only on a miss. The
        // name must match an inner-jar entry exactly, so it cannot start with "/".
        InputStream   in = super.getResourceAsStream(name);
        
        if (in == null){
        	Iterator<String> it = embeddedJars.iterator();
        	String embeddedJar;
        	while(it.hasNext()){
        		embeddedJar = it.next();
                in = getPathInJarInputStream(name, embeddedJar);
                if (in != null)
                {
                    break;
                }
        	}
        }

        return in;
    }
}
