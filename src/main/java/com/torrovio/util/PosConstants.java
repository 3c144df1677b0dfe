package com.torrovio.util;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PosConstants {

    private static final Logger log = LoggerFactory.getLogger(PosConstants.class);


    /**
     * Get the base directory for application data.
     */
    public static File getAppDataDir() {
        // The path is user.home/Torrovio/POS. Every getter calls createFolder, so each call
        // touches the file system.
        File appDataDir = new File(System.getProperty("user.home"), "Torrovio");
        appDataDir=new File(appDataDir,"POS");
        createFolder(appDataDir);
        return appDataDir;
    }


    /**
     * Get the data directory for database and temporary files
     */
    public static File getDataDir(){
        File dataDir=new File(getAppDataDir(),"data");
        createFolder(dataDir);
        return dataDir;
    }


    /**
     * Get DB data directory for database files
     */
    public static File getDBDataDir(){
        File dbDir=new File(getDataDir(),"db");
        createFolder(dbDir);
        return dbDir;
    }

    /**
     * Get DB temp directory
     */
    public static File getDBTempDir(){
        File dbTmpDir=new File(getDataDir(),"tmp");
        createFolder(dbTmpDir);
        return dbTmpDir;
    }

    /**
     * Get uploads directory
     */
    public static File getUploadsDir(){
        File uploadsDir=new File(getAppDataDir(),"uploads");
        createFolder(uploadsDir);
        return uploadsDir;
    }

    /**
     * Get uploads directory for produt Images
     */
    public static File getProductImagesDir(){
        File productImagesDir=new File(getUploadsDir(),"products");
        createFolder(productImagesDir);
        return productImagesDir;
    }

    /**
     * Get image cache dir
     * exp: user.home/Torrovio/POS/image_cache/
     */
    public static File getImageCacheDir(){
        // This is the directory ImageCache writes downloaded images into.
        File imageCacheDir=new File(getAppDataDir(),"image_cache");
        createFolder(imageCacheDir);
        return imageCacheDir;
    }


    /**
     * Create folders if it doesn't exist
     */
    public static void createFolder(File folder){
        try{
            // mkdirs creates any missing parents as well. Its boolean result is ignored, so a
            // failed creation goes unreported, and callers still get the File back.
            if(!folder.exists()){
                folder.mkdirs();
            }
        }catch(Exception e){
            log.error("Failed to create folder: "+e.getMessage(),e);
        }
    }

    /**
     * Get log directory for application logs
     */
    public static String getLogDirectory() {
        // The absolute path is returned as a String, unlike the other getters, which return a
        // File.
        File logDir = new File(getAppDataDir(), "logs");
        createFolder(logDir);
        return logDir.getAbsolutePath();
    }

}
