package app.compat;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

/**
 * Provides a backstack when starting new tasks.
 */
public final class ActivityStackBuilder implements Iterable<Intent> {
    /**
     * Ordered bottom to top: index 0 becomes the task root and the last entry is the activity
     * shown.
     */
    private final ArrayList<Intent> intents = new ArrayList<Intent>();
    private final Context context;

    private ActivityStackBuilder(Context context) {
        this.context = context;
    }

    /**
     * Create a new TaskStackBuilder for the given context.
     *
     * @param context
     *            The context that will launch the new task
     */
    public static ActivityStackBuilder create(Context context) {
        return new ActivityStackBuilder(context);
    }

    /**
     * Add a new Intent to the task stack. The most recently added Intent will invoke the Activity at the top of the final task stack.
     *
     * @param nextIntent
     *            Intent for the next Activity in the synthesized task stack
     * @return This TaskStackBuilder for method chaining
     */
    public ActivityStackBuilder addIntent(Intent nextIntent) {
        intents.add(nextIntent);
        return this;
    }

    /**
     * Add the parent intent of the given activity, preceded by that parent's own parent chain, to the task stack builder.
     *
     * @param sourceActivity
     *            All parents of this activity will be added
     * @return This TaskStackBuilder for method chaining
     */
    public ActivityStackBuilder addFromActivity(Activity sourceActivity) {
        // A parent supplied by the activity itself wins; the metadata lookup is only a fallback.
        // Without any parent, nothing is added.
        Intent parent = null;
        if (sourceActivity instanceof ParentIntentProvider) {
            parent = ((ParentIntentProvider) sourceActivity).getParentIntent();
        }
        if (parent == null) {
            parent = NavUtils.getParentActivityIntent(sourceActivity);
        }
        if (parent != null) {
            ComponentName target = parent.getComponent();
            // An implicit parent intent is resolved through the package manager so its own
            // ancestors can be looked up.
            if (target == null) {
                target = parent.resolveActivity(context.getPackageManager());
            }
            // Ancestors go in first so the direct parent ends up above them.
            addParentStack(target);
            addIntent(parent);
        }
        return this;
    }

    /**
     * Add the parent chain of the given component to the task stack builder.
     *
     * @param sourceActivityName
     *            All parents of this activity will be added
     * @return This TaskStackBuilder for method chaining
     */
    public ActivityStackBuilder addParentStack(ComponentName sourceActivityName) {
        // Every ancestor is inserted at the same index, so each lands below the one found before
        // it. For a chain C to B to A, B goes in first, then A before it, giving A, B.
        final int insertAt = intents.size();
        try {
            Intent parent = NavUtils.getParentActivityIntent(context, sourceActivityName);
            while (parent != null) {
                intents.add(insertAt, parent);
                parent = NavUtils.getParentActivityIntent(context, parent.getComponent());
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("TaskStackBuilder", "Bad ComponentName while traversing activity parent metadata");
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * @return an iterator over the intents added so far.
     */
    @Override
    @Deprecated
    public Iterator<Intent> iterator() {
        // Live iterator over the builder's own list, so removing through it changes the stack.
        return intents.iterator();
    }

    /**
     * Start the task stack constructed by this builder.
     */
    public void startActivities() {
        startActivitiesWithOptions(null);
    }

    /**
     * Start the task stack constructed by this builder.
     * If the activities cannot be started together, only the last intent is started in a new task.
     */
    public void startActivitiesWithOptions(Bundle options) {
        // An empty stack is a caller error.
        if (intents.isEmpty()) {
            throw new IllegalStateException("No intents added to TaskStackBuilder; cannot startActivities");
        }

        // The first intent is copied before flags are added so the caller's Intent stays
        // unchanged; the flags make it the root of a new task above home.
        Intent[] intentArray = intents.toArray(new Intent[intents.size()]);
        intentArray[0] = new Intent(intentArray[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        // When the helper reports false, only a copy of the top intent is started, in a new task
        // and without the options.
        if (!ContextCompat.startActivities(context, intentArray, options)) {
            Intent lastIntent = new Intent(intentArray[intentArray.length - 1]);
            lastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(lastIntent);
        }
    }

    /**
     * An activity can implement this interface to provide a method of navigating up its parent activity chain.
     */
    public interface ParentIntentProvider {
        public Intent getParentIntent();
    }

}
