/*
 * Moves a paging container to a page, given as "next", "prev" or a number, or to a pixel position,
 * and reveals the child on the chosen page. execute checks that the target is a PageContainer and
 * works out the page or pixel and whether to animate. It hands the scroll to the UI thread and
 * completes without waiting for the scroll.
 */
package app.action;

import app.core.ApplicationContext;
import app.util2.Logger;
import app.wire.WireFragment;
import com.obsavio.android.container.PageContainer;
import com.obsavio.android.container.WireContainer;

import java.util.Map;

/**
 * This class implements the <scroll> action.
 */
public class ScrollTag extends Action {
    /**
     * Instantiate the action.
     *
     * @param parent     Parent action (possibly null)
     * @param properties Properties of the action
     */
    public ScrollTag(ActionManager actionManager, Action parent, Map<String, String> properties) {
        super(actionManager, parent, properties);
    }

    /**
     * Execute the action.
     *
     * @param container Resolved properties container
     */
    @Override
    public void execute(final WireContainer container) {
        // Grab the target container.
        WireContainer scrollView;
        String targetPath = "";
        mergeAttributes();

        // The target path is searched from the action's own container; without one, the passed
        // container is scrolled.
        if (properties.hasAttribute("target")) {
            targetPath = properties.getAttribute("target", container);
            scrollView = getContainer().findContainerByPath(targetPath);
        } else {
            scrollView = container;
        }

        // A target that is not a PageContainer, or is missing, ends the action with a warning.
        if (!(scrollView instanceof PageContainer)) {
            complete(container);
            Logger.warnFormat("Scroll", "Target of scroll tag (%s - evaluated to %s) is not scrollable.", targetPath, scrollView);
            return;
        }

        PageContainer pageContainer = (PageContainer) scrollView;
        int currentPage = pageContainer.getPage();
        int selectedPage = -1;
        int selectedPixel = -1;
        boolean animated = false;

        final PageContainer view = pageContainer;
        if (properties.hasAttribute("page")) {
            String page = properties.getAttribute("page", container);
            // next and prev are relative to the current page, so on page 3 they give 4 and 2; no
            // bound against the page count is applied here.
            if ("next".equalsIgnoreCase(page)) {
                selectedPage = currentPage + 1;
            } else if ("prev".equalsIgnoreCase(page)) {
                selectedPage = currentPage - 1;
            } else {
                // Parse the page number
                try {
                    selectedPage = Integer.valueOf(page);
                } catch (NumberFormatException ex) {
                    Logger.warn("Scroll", "Invalid page attribute in scroll tag for target " + targetPath + " (" + page + ").");
                    // An unreadable page number falls back to page 1.
                    selectedPage = 1;
                }
            }
        } else if (properties.hasAttribute("pixel")) {
            String pixel = properties.getAttribute("pixel", container);
            try {
                // Fractional pixels are rounded, so "120.6" gives 121; a bad value leaves -1.
                selectedPixel = Math.round(Float.valueOf(pixel));
            } catch (Exception ex) {
                Logger.warn("Scroll", "Invalid pixel attribute in scroll tag for target " + targetPath + " (" + pixel + ").");
                selectedPixel = -1;
            }

        }
        // Unless animated is given, moves of fewer than five pages animate: from page 2, page 6
        // animates and page 7 does not.
        if (properties.hasAttribute("animated"))
            animated = properties.getBoolean("animated", container);
        else
            animated = Math.abs(selectedPage - currentPage) < 5;

        final boolean animated2 = animated;
        final int selectedPage2 = selectedPage;
        final int selectedPixel2 = selectedPixel;

        class ScrollTask implements Runnable {
            @Override
            public void run() {
                // A page of -1 means no page was chosen, so the pixel position is used.
                if (selectedPage2 != -1) {
                    view.showPage(selectedPage2, animated2);
                } else
                    view.selectPage(selectedPixel2, animated2);
            }
        }

        // runOnUiThread runs the task at once only when already on the UI thread; otherwise it is
        // queued, and the reveal below may run first.
        WireFragment.getCurrentActivity().runOnUiThread(new ScrollTask());

        // Pages count from 1, so page 3 reveals child index 2; values outside 1 to the child
        // count, such as -1 for pixel scrolls, reveal nothing.
        if (pageContainer.getChildList() != null && (pageContainer.getChildList().size() > 0) && (selectedPage <= pageContainer.getChildList().size()) && (selectedPage >= 1)) {
            WireContainer frontChild = pageContainer.getChildList().get(selectedPage - 1);
            ApplicationContext.getInstance().getSessionStore().revealContainer(frontChild);
        }

        complete(container);
    }


}
