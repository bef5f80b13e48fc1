/*
 * Loads a label template from the repository directory and fills its tokens from a lookup map,
 * keeping image entries apart. Keys starting with '$image' are never replaced into the text.
 * getImageValues collects their values instead, in map iteration order. loadTemplate chains
 * readTemplate and replaceTokens.
 */
package app.printing;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.drawing.FileStore;
import app.cache.StorageLocation;
import util.ServiceRegistry;

public class TemplateUtils {
    private static String IMAGE_PREFIX = "$image";

    public static List<String> getImageValues(Map<String,String> lookupList){
        List<String> imageTokens = new ArrayList<>();
        for(Map.Entry<String,String> lookup : lookupList.entrySet()){
            if(lookup.getKey().startsWith(IMAGE_PREFIX)){
               imageTokens.add(lookup.getValue());
            }
        }
        return imageTokens;
    }
    /**
     * Keeps only the last name of the given path and looks for it in the repository location of
     * the current client session, so any directory part is ignored. A missing file throws
     * FileNotFoundException naming the resolved path.
     */
    public static String readTemplate(String fileName) throws IOException {
        File f = new File(fileName);
        fileName = FileStore.getFullPath(ServiceRegistry.logger.getClientSession(),f.getName(), StorageLocation.REPOSITORY);
        File file = new File(fileName);
        if(!file.exists())throw new FileNotFoundException(fileName);
        return  FileStore.readFileText(file.getAbsolutePath());
    }
    //get formatted Template with Replaced Values
    public static String loadTemplate(String fileName, Map<String,String> lookupList) throws IOException {
        String template = readTemplate(fileName);
        return replaceTokens(template,lookupList);
    }

    /**
     * Replaces literally, in map order. With {'$Name$':'Bob', '$image1':'logo.pcx'}, 'Hi $Name$'
     * becomes 'Hi Bob', and any '$image1' text is left in place.
     */
    public static String replaceTokens(String template, Map<String,String> lookupList ){
        for(Map.Entry<String,String> lookup : lookupList.entrySet()){
            if(lookup.getKey().startsWith(IMAGE_PREFIX))continue;
            template = template.replace(lookup.getKey(), lookup.getValue());
        }
        return template;
    }

}
