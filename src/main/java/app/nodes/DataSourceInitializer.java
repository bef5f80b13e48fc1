/*
 * Attaches actions to the data sources already registered on a root view, so those data sources
 * must be added first. For each data source it resolves the "querycomplete" and "datasourceerror"
 * attributes to action names and looks each name up in the root view's action manager. Each action
 * found is added as a listener: under 0 for query completion and under 1 for failure, as the log
 * messages state. The optional onComplete callback runs from onResult after runInBackground
 * returns.
 */
package app.nodes;

import app.action.Action;
import app.datasource.DataSource;
import app.util2.Logger;
import com.obsavio.android.container.RootView;

import java.util.Iterator;

public class DataSourceInitializer extends WireTask<Void, Void, Void>
{
   private final RootView container;
   private Runnable onComplete;

   public DataSourceInitializer(RootView view)
   {
      container = view;
   }

   private void attachErrorActions(RootView container)
   {
      Iterator all = container.getDataSourceMap().keySet().iterator();

      while (all.hasNext())
      {
         DataSource dataSource = container.getDataSourceByName((String) all.next());
         // The attribute is resolved with tag expansion against the root view, and a missing
         // attribute attaches nothing.
         String attribute = dataSource.getProperties().getAttribute("datasourceerror", container);

         if (attribute != null)
         {
            Action action = container.getActionManager().getAction(attribute);

            // A name with no matching action only logs a warning and leaves the data source
            // without that listener.
            if (action != null)
            {
               Logger.verbose("DataSourceInitializer", "Adding action " + action.getName() + " to execute when datasource " + dataSource.getName() + " query fails.");
               dataSource.addListener(1, action);
            }

            else
               Logger.warn("DataSourceInitializer", "Action specified in 'datasourceerror' attribute (" + attribute + ") of datasource tag " + dataSource.getName() + " could not be found.");
         }
      }
   }

   private void attachQueryActions(RootView container)
   {
      Iterator all = container.getDataSourceMap().keySet().iterator();

      while (all.hasNext())
      {
         DataSource dataSource = container.getDataSourceByName((String) all.next());
         String attribute = dataSource.getProperties().getAttribute("querycomplete", container);

         if (attribute != null)
         {
            Action action = container.getActionManager().getAction(attribute);

            if (action != null)
            {
               Logger.verbose("DataSourceInitializer", "Adding action " + action.getName() + " to execute when datasource " + dataSource.getName() + " query completes.");
               dataSource.addListener(0, action);
            }

            else
               Logger.warn("DataSourceInitializer", "Action specified in 'querycomplete' attribute (" + attribute + ") of datasource tag " + dataSource.getName() + " could not be found.");
         }
      }
   }

   @Override
   public void onResult(Void result)
   {
      // The callback is optional and is skipped when null; setOnComplete must be called before the
      // result is delivered for it to run.
      if (onComplete != null)
         onComplete.run();
   }

   @Override
   protected Void runInBackground(Void... params)
   {
      Logger.info("DataSourceInitializer", "Initializing data sources.");
      attachQueryActions(container);
      attachErrorActions(container);
      Logger.info("DataSourceInitializer", "Done initializing data sources.");
      return null;
   }

   public void setOnComplete(Runnable runnable)
   {
      onComplete = runnable;
   }
}
