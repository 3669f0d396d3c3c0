package com.cyridor.util;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

public class FileUtil {
  
    /**
     * Defaults to the jar or directory this class was loaded from, and init switches it to another
     * class's location.
     */
    static URL location = FileUtil.class.getProtectionDomain().getCodeSource().getLocation();
    
    public static void init(Class clazz){
        location = clazz.getProtectionDomain().getCodeSource().getLocation();
    }
    
    
    public static String getLocalFilePath(String filename) throws UnsupportedEncodingException{
        // Decodes escapes such as %20, keeping a plus sign as it is, then keeps the path up to
        // the last slash, e.g. /opt/app/a.jar gives /opt/app/.
        String path = URLDecoder.decode(location.getPath().replace("+", "%2B"), "UTF-8");
        path = path.substring(0, path.lastIndexOf("/")+1);
        
        return path+filename;
    }
    
}
