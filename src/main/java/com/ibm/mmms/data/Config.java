/*
 * Holds process-wide settings read from an ini file under the install path and exposes them as
 * public static fields. init builds the file path once, and loadConfigFile parses the file with
 * PropertiesConfigurator and copies each property into a field through the private setters.
 * installed, uninstall, updateDB, writeKey and save change the in-memory properties and write the
 * whole set back to the same file, so they need a completed load first. If pc is still null, the
 * resulting NullPointerException is caught and logged. The path getters build locations from
 * _path, and the backup getters also read env.
 */
package com.ibm.mmms.data;

import com.ibm.mmms.utils.PropertiesConfigurator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Has only static state and a private constructor, so every caller shares one configuration.
 */
public class Config {
    
    public static final long serialVersionUID = 105L;
    /*@formatter:off*/
    static final String copyright(){return   "\n\nLicensed Materials - Property of Example Corp\n" +
            "Package: com.ibm.mmms\n" +
            "(C) Copyright Example Corp. 2009. All Rights Reserved.\n" +
            "US Government Users Restricted Rights - Use, duplication or\n" +
            "disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";}
   /*@formatter:on*/
    
    private final static Log log = LogFactory.getLog(Config.class);
    
    /**
     * Acts as the load guard in init. When the file can't be opened, pc stays null and a later
     * init retries. When the stream opens but parsing fails, pc is already set, so init won't try
     * again.
     */
    private static PropertiesConfigurator pc = null;
    public static String         dbtype;
    public static String           dbname;
    public static String           env;
    public static String         structure;
    public static String         memregion;
    public static String           key;
    public static boolean         installed;
    public static boolean         debug;
    public static boolean         cache;
    public static boolean         dlog;
    public static int             keyVersion;
    /**
     * Is reset to an empty string, never null, when mmms.import.hosts is absent.
     */
    public static String         importHosts = "";   //hosts that offering importdata may read from
    public static String             _path;       //base install path, without trailing separator
    
    /**
     * Is set as soon as readProperties returns, before the fields are copied, so it stays true
     * even if a later property step throws.
     */
    private static boolean           isLoaded        = false;
    private static String            _filePath;                            //Full path to config file
    
    private static final String     CONFIG_PATH     ="META-INF"+File.separator+"config";
    private static final String     LOG_PATH        ="META-INF"+File.separator+"logs";
    private static final String     JS_CUSTOM_FOLDER="dev"+File.separator+"custom";
    private static final String   DATA_BACKUP_PATH  ="META-INF"+File.separator+"data_backup";
    private static final String DATA_BACKUP_PATH_MH ="META-INF"+File.separator+"tracking_backup";

    
    private Config(){
        
    }

    /**
     * Strips one trailing separator and then appends the fixed relative path. For example,
     * "/opt/app/" becomes "/opt/app", which gives "/opt/app/META-INF/config/mmms.config.ini" where
     * the separator is a slash. A null path throws here, outside any catch.
     */
    public static void init(String path){
        if(pc==null){
            _path=path;
            if(_path.endsWith(File.separator)){
                _path=_path.substring(0,_path.length()-1);
            }
            _filePath=_path+File.separator+CONFIG_PATH+File.separator+"mmms.config.ini";
            loadConfigFile(_filePath);
        } 
    }
    
    public static boolean isLoaded(){
        return isLoaded;
    }
    
    /**
     * A missing file is logged as fatal but not rethrown, so callers must check isLoaded.
     */
    public static void loadConfigFile(String file){
        try{
            loadConfigFile(new FileInputStream(new File(file)));
        }catch(FileNotFoundException e){
            log.fatal("Config file doesn't exists",e);
        }catch(Exception e){
            log.fatal("Error reading config file",e);
        }
    }

    public static void loadConfigFile(InputStream istream){

        // Is replaced on every call, so a reload drops any properties that were set but not saved.
        pc = new PropertiesConfigurator();
        try {
            pc.readProperties(istream);
            isLoaded=true;
            // parseBoolean yields false for a missing value and for anything other than "true" in
            // any case.
            setInstalled(Boolean.parseBoolean(pc.getProperty("mmms.service.installed")));
            setDBType(pc.getProperty("mmms.db.type"));
            setDBName(pc.getProperty("mmms.db.name"));
            setEnvironment(pc.getProperty("mmms.environment"));
            setStructure(pc.getProperty("mmms.db.structure"));
            setCache(Boolean.parseBoolean(pc.getProperty("mmms.cache")));
            setCacheRegion(pc.getProperty("mmms.cache.region"));
            setDebug(Boolean.parseBoolean(pc.getProperty("mmms.log.debug")));
            setKey(pc.getProperty("mmms.key"));
            // Reads the property twice, once for the null check and once for the value.
            importHosts = pc.getProperty("mmms.import.hosts") == null ? "" : pc.getProperty("mmms.import.hosts");
            String keyv=pc.getProperty("mmms.key.version");
            if(keyv!=null){
                // A non-numeric value throws NumberFormatException, which the outer catch logs.
                // The dlog step is then skipped, and the fields set above keep their new values.
                setKeyVersion(Integer.parseInt(keyv));
            }else{
                setKeyVersion(1);
            }
            // The inner catch keeps a failure in this optional setting from reaching the outer
            // fatal log.
            try{
                String tdlog=pc.getProperty("mmms.log.depreciatedapi");
                if(tdlog!=null){
                    Config.setLogDepAPI(Boolean.parseBoolean(tdlog));
                }else{
                    Config.setLogDepAPI(false);
                }
            }catch(Exception e){
                //ignored, dlog keeps its previous value
            }catch(Throwable t){
                //ignored, dlog keeps its previous value
            }
        } catch (Exception e) {
            log.fatal("Error reading config file",e);
        }
    }
    
    public static String getFileBackupPath(){
        // Uses a separate tracking_backup folder when env is exactly "mashuphub". A null env, for
        // example before any load, throws NullPointerException.
        if(env.equals("mashuphub")) {
            return _path+File.separator+DATA_BACKUP_PATH_MH+File.separator+"failedqueries.sql";
        }else {
            return _path+File.separator+DATA_BACKUP_PATH+File.separator+"failedqueries.sql";
        }
    }
    
    
    public static String getLogPath(){
        return  _path+File.separator+LOG_PATH+File.separator+"mmms.log";
    }
    
    public static String getCustomJSPath(){
        return  _path+File.separator+JS_CUSTOM_FOLDER+File.separator;
    }

    /**
     * Unlike getFileBackupPath, this returns the folder with a trailing separator so callers can
     * append a file name.
     */
    public static String getDataBackupPath(){
        if(env.equals("mashuphub")) {
            return _path+File.separator+DATA_BACKUP_PATH_MH+File.separator;
        }else {
            return _path+File.separator+DATA_BACKUP_PATH+File.separator;
        }
    }
    
    /**
     * The property and field are changed before the write, so if writeProperties fails, memory
     * says installed while the file does not.
     */
    public static void installed() {
        try {
            pc.setProperty("mmms.service.installed","true");
            Config.installed=true;
            pc.writeProperties(_filePath);
        } catch (Exception e) {
            log.fatal("Error reading config file",e);
        }
    
    
    }
    
    /**
     * Mirrors installed(), with the same order and the same risk of memory and file disagreeing on
     * failure.
     */
    public static void uninstall() {
        try {
            pc.setProperty("mmms.service.installed","false");
            Config.installed=false;
            pc.writeProperties(_filePath);
        } catch (Exception e) {
            log.fatal("Error reading config file",e);
        }
    
    
    }
    
    /**
     * Unlike installed(), this logs without the exception and prints the stack trace to stderr.
     */
    public static void updateDB(String type) {
        try {
            pc.setProperty("mmms.db.type",type);
            dbtype=type;
            pc.writeProperties(_filePath);
        } catch (Exception e) {
            log.fatal("Error reading config file");
            e.printStackTrace();
        }
    
    
    }
    
    
    
    /**
     * Stores the key in plain form in both the field and the file.
     */
    public static void writeKey(String k) {
        try {
            pc.setProperty("mmms.key",k);
            key=k;
            pc.writeProperties(_filePath);
        } catch (Exception e) {
            log.fatal("Error reading config file");
            e.printStackTrace();
        }
    
    
    }

    
    
    /**
     * Writes back only these eight fields. installed, importHosts, keyVersion and dlog keep
     * whatever values pc loaded or was last given.
     */
    public static void save() {
        try {
            pc.setProperty("mmms.db.type",dbtype);
            pc.setProperty("mmms.db.name",dbname);
            pc.setProperty("mmms.environment",env);
            pc.setProperty("mmms.db.structure",structure);
            pc.setProperty("mmms.cache",""+cache);
            pc.setProperty("mmms.cache.region",memregion);
            pc.setProperty("mmms.log.debug",""+debug);
            pc.setProperty("mmms.key",key);
            pc.writeProperties(_filePath);
        } catch (Exception e) {
            log.fatal("Error reading config file");
            e.printStackTrace();
        }
    
    
    }
    
    /**
     * The setters are private and are called only during loading, so outside code changes settings
     * by assigning the public fields and then calling save.
     */
    private static void setStructure(String s){
        structure=s;
    }
    
    private static void setInstalled(boolean s){
        installed=s;
    }
    
    private static void setDBType(String s){
        dbtype=s;
    }
    
    private static void setDBName(String s){
        dbname=s;
    }
    
    private static void setEnvironment(String s){
        env=s;
    }
    
    private static void setDebug(boolean s){
        debug=s;
    }
    
    private static void setCache(boolean s){
        cache=s;
    }
    
    private static void setCacheRegion(String s){
        memregion=s;
    }
    
    private static void setKey(String s){
        key=s;
    }

    private static void setKeyVersion(int s){
        keyVersion=s;
    }

    /**
     * Is called only when mmms.log.depreciatedapi is present or explicitly defaults to false.
     */
    private static void setLogDepAPI(boolean toLog){
        dlog=toLog;
    }



}
