/*
 * Runs as a WireTask over layout nodes and registers on the root view the data sources, HTTP
 * headers and text templates found among each node's direct children. Each registration holds the
 * root view's lock. A child that fails is logged and reported through the current fragment, and
 * the walk goes on with the next child. The onComplete callback runs at the end of runInBackground
 * itself rather than through onResult.
 */
package app.nodes;

import app.datasource.DataSource;
import app.util2.Logger;
import app.wire.WireFragment;
import com.obsavio.android.container.RootView;
import com.obsavio.android.core.WireNode;
import com.obsavio.android.datasources.HttpHeader;
import com.obsavio.android.template.TextTemplate;

import java.util.Iterator;

public class DataSourceBuilder extends WireTask<WireNode, Void, Void>
{
   private final RootView container;
   private final Runnable onComplete;

   public DataSourceBuilder(RootView view, Runnable runnable)
   {
      container = view;
      onComplete = runnable;
   }

   @Override
   protected Void runInBackground(WireNode... nodes)
   {
      Logger.info("DataSourceBuilder", "Building data sources.");
      int i = 0;

      // Null nodes are skipped, and only direct children are examined, not deeper descendants.
      while (i < nodes.length)
      {
         WireNode node = nodes[i];

         if (node != null)
         {
            Iterator<WireNode> iterator = java.util.Arrays.asList(node.getChildren()).iterator();

            while (iterator.hasNext())
            {
               WireNode child = iterator.next();

               try
               {
                  // "datasource" and "httpheader" must match exactly, while "texttemplate" matches
                  // in any case; children with other names are ignored.
                  if (child.getName().equals("datasource"))
                  {
                     DataSource dataSource = new DataSource(child.getAttributes(), container);
                     Logger.verbose("DataSourceBuilder", "Adding datasource " + dataSource.getName()+" to "+container);

                     synchronized (container)
                     {
                        container.addDataSource(dataSource);
                     }
                  }

                  else if (child.getName().equals("httpheader"))
                  {
                     HttpHeader header = new HttpHeader(child.getAttributes());
                     synchronized (container)
                     {
                        container.addHttpHeader(header);
                     }
                  }

                  else if (child.getName().equalsIgnoreCase("texttemplate"))
                  {
                     TextTemplate template = new TextTemplate();
                     // The template takes its title from the "name" attribute and its body from
                     // the node's text.
                     template.setTitle(child.getAttributes().get("name"));
                     template.setBody(child.getText());
                     synchronized (container)
                     {
                        container.addTemplate(template);
                     }
                  }
               }

               catch (RuntimeException runtimeException)
               {
                  // Catching per child stops one bad entry from aborting the rest of the nodes.
                  String format = String.format("Error occurred while building datasources: %s", new Object[]{runtimeException.getMessage()});
                  WireException wireException = new WireException(format, runtimeException);
                  Logger.errorWithThrowable("DataSourceBuilder", runtimeException, format);
                  ((WireFragment) WireFragment.getCurrentFragment()).showWireError(wireException);
               }
            }
         }
         i++;
      }

      Logger.info("DataSourceBuilder", "Done building data sources.");
      // onComplete is called without a null check, so the constructor must be given a callback.
      onComplete.run();
      return null;
   }
}
