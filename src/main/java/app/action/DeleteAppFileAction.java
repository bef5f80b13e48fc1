/*
 * Deletes a file that sits directly under the configured root directory and is named by the
 * "apptoken" property. It then blanks the "<productid>-installed" preference stored under the root
 * view's app token. The delete and the preference update happen only when the resolved file lies
 * inside the root directory. complete runs in the finally block even if a step throws.
 */
package app.action;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import app.nodes.PreferencesStore;
import app.util2.FileUtils;
import com.obsavio.android.container.WireContainer;

/**
 * Deletes an app's record file and clears its installed flag.
 *
 *
 */
public class DeleteAppFileAction extends Action
{

    public DeleteAppFileAction(ActionManager mgr, Action parent, Map<String, String> attributes)
    {
        super(mgr, parent, attributes);
    }

    /** {@inheritDoc} */
    @Override
    public void execute(WireContainer container)
    {
        try
        {
            this.mergeAttributes();

            String appToken = this.getProperty("apptoken");
            String productID = this.getProperty("productid");
            String rootFolder = FileUtils.getInstance().getConfig().getPaths().getRootDirectory().getAbsolutePath();
            File recordFile = new File(rootFolder + "/" + appToken);
            if (recordFile != null && isWithin(new File(rootFolder), recordFile))
            {
                FileUtils.delete(recordFile);
                PreferencesStore.putValue(container.getRootView().getAppToken(), productID+"-installed", "");
            }
        }
        finally
        {
            complete(container);
        }
    }

    private static boolean isWithin(File base, File file)
    {
        try
        {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Adding the separator stops a sibling directory from passing as inside. A base of
            // "/data/root" must not accept "/data/root2/x". An apptoken such as "../other"
            // resolves outside the root and returns false.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        }
        catch (IOException ex)
        {
            // If a canonical path cannot be resolved, the file is treated as outside, so nothing
            // is deleted.
            return false;
        }
    }
}
