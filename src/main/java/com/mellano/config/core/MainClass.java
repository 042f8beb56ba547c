/*
 * With the single argument -version, prints the product, version and build date from the manifest
 * of the jar on the class path and exits 0, or exits 1 if that fails; any other arguments print
 * usage and exit 0.
 */
package com.mellano.config.core;

import java.io.File;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

public class MainClass {
	public static void main(String[] args) {
        if(args!=null && args.length==1 && args[0].equals("-version")) {
            try{
                // Works only when the class path is exactly one jar; otherwise opening the jar
                // fails and the catch exits with 1.
                JarFile jf = new JarFile(new File(System.getProperty("java.class.path")));
                Attributes attrs = jf.getManifest().getMainAttributes();
                System.out.println("Product:" + attrs.getValue("Mellano-Product") + 
                        " Version:" + attrs.getValue("Mellano-Version") + " Build-Date:" + 
                        attrs.getValue("Build-Date"));
                // Exiting here keeps the usage text from being printed after the version line.
                System.exit(0);
            }catch (Exception e) {
                e.printStackTrace();
                System.err.println("Error: Version information is not available. The jar file or manifest is corrupted");
                System.exit(1);
            }
        }
        System.out.println("Usage:");
        System.out.println("\t"+"-version"+"\t"+"Print out the manifest information.");
        System.exit(0);
	}
}
