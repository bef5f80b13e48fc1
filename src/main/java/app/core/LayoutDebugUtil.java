package app.core;

import com.obsavio.android.container.WireContainer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import app.nodes.LayoutTask;
import app.util2.Logger;

/**
 * Utility class to record accesses to dynamic layouts.
 * 
 * Provides methods for recording, printing and resetting
 * the access log.
 * 
 */
public class LayoutDebugUtil {

   /**
    * A TreeMap keeps keys sorted for printLog(). It is created on the first record or by
    * clearLog().
    */
   private static TreeMap<String, List<Date>> accessLog;


   /**
    * Resets the log.
    */
   public static synchronized void clearLog() {
      accessLog = new TreeMap<String, List<Date>>();
   }
   
   
   private static void initLog() {
      accessLog = new TreeMap<String, List<Date>>();
   }
   
   
   private static synchronized void recordAccess(String task) {
      List<Date> timestamps;
      
      // The lazy creation happens under the class lock, since the map lock needs the map itself.
      if(accessLog == null) {
         initLog();
      }

      synchronized(accessLog) {
         if (accessLog.containsKey(task)) {
            timestamps = accessLog.get(task);
            timestamps.add(new Date());
         } else {
            timestamps = new ArrayList<Date>();
            timestamps.add(new Date());
         }
         // put() matters only for a new key, because an existing list is updated in place.
         accessLog.put(task, timestamps);
      }
   }


   /**
    * Makes a new access record for the path of the given container.
    * 
    * @param container
    */
   public static void recordContainer(WireContainer container) {
      recordAccess(container.getPath());
   }


   /**
    * Makes a new access record for the given {@link LayoutTask} resource.
    * @param task
    */
   public static void recordResource(LayoutTask task) {
      recordAccess(task.toString());
   }


   /**
    * Prints the log at the INFO logging level.
    */
   public static void printLog() {
      // Nothing is printed before the first record or after a clear.
      if (accessLog == null || accessLog.size() == 0) {
         return;
      }
      List<Date> timestamps;

      Logger.info("LayoutDebugUtil", "LAYOUT DEBUG LOG:");
      Logger.info("LayoutDebugUtil", "-----------------"); 

      synchronized(accessLog) {
         for (String key : accessLog.keySet()) {
            timestamps = accessLog.get(key);
            // Each line shows the access count, the key and its timestamps, for example "[2] -
            // key: [...]".
            Logger.infoFormat("LayoutDebugUtil", "[%d] - %s: %s", timestamps.size(), key, timestamps.toString());
         }
      }
      Logger.info("LayoutDebugUtil", "=================");
   }

}
