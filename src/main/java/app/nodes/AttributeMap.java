/*
 * Maps attribute names to values by keeping raw text per key as LineClassifier entries and
 * producing a value only when the key is read. Entries flagged hasBracket go through the injected
 * Resolver, and the results of evaluateAttribute are cached in evaluated until the key is written
 * again; other entries return their text unchanged. Keys missing from the map fall back to the
 * attribute of the same name in the style named by the "style" entry, looked up through the root
 * view's StyleManager. Writes through put and putAll ask the container to re-evaluate all
 * attributes, and pending records whether an evaluation is still owed.
 */
package app.nodes;

import app.core.ApplicationContext;
import app.layout.ScreenPosLayoutException;
import app.util2.Logger;
import com.obsavio.android.container.ContainerException;
import com.obsavio.android.container.RootView;
import com.obsavio.android.container.WireContainer;
import com.obsavio.android.core.StyleManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class AttributeMap implements Map<String, String>
{
   /**
    * resolveValue passes its caller's flag and map here; every other path passes false and null.
    */
   public interface Resolver
   {
      String resolve(String line, WireContainer container, boolean flag, Map<String, String> map);
   }

   // Matches values that refer to a script object.
   private static final Pattern objectPattern = Pattern.compile(".*\\[object.*:.*\\].*");
   /**
    * resolveValue replaces this with any non-null container it is given, so later evaluations and
    * the resolver use the last container a read named.
    */
   private WireContainer container;
   private HashMap<String, LineClassifier> entries;
   /**
    * Only evaluateAttribute fills this cache, and resolving consults it first; put and putAll drop
    * the key's cached value.
    */
   private HashMap<String, String> evaluated;
   private boolean hasScript;
   private boolean hasStyle;
   private boolean pending;
   private Resolver resolver;
   /**
    * Valid only while hasStyle is true; getStyleName then returns it instead of reading the
    * "style" entry.
    */
   private String styleName;

   public AttributeMap(Resolver resolver, WireContainer container1)
   {
      this.resolver = resolver;
      container = container1;
      hasStyle = false;
      entries = new HashMap<>();
      evaluated = new HashMap<>();
      hasScript = false;
      pending = false;
   }

   private void updateStyleName()
   {
      // hasStyle is cleared first so getStyleName reads the current "style" entry rather than
      // returning the stored name.
      hasStyle = false;
      styleName = getStyleName();

      if (styleName != null)
         hasStyle = true;
   }

   private String evaluateEntry(LineClassifier classifier, Object key)
   {
      return resolveEntry(classifier, key, false, null);
   }


   private synchronized String resolveEntry(LineClassifier classifier, Object key, boolean flag, Map<String, String> map)
   {
      if (classifier.hasBracket)
      {

         // hasScript is set as a side effect of resolving, and only when a bracketed entry refers
         // to an object, so it stays false until such an entry is read.
         if (objectPattern.matcher(classifier.text).matches())
            hasScript = true;

         // A cached value takes precedence even over an entry that mentions eval, so only an
         // uncached entry of that kind throws.
         if (evaluated != null && evaluated.containsKey(key))
            return evaluated.get(key);

         else if (classifier.mentionsEval)
         {
            // The runtime script use is reported before the ContainerException is thrown.
            // evaluateAttribute catches and logs that exception, but get and resolveValue let it
            // through.
            ApplicationContext.getInstance().getSessionStore().reportRuntimeScript(container);
            throw new ContainerException("Tried to evaluate JavaScript at runtime.");
         }

         return resolver.resolve(classifier.text, container, flag, map);
      }

      return classifier.text;
   }

   private LineClassifier findStyleEntry(Object key)
   {
      StyleManager styleManager;
      String style;
      LineClassifier classifier = null;

      // "name" is never taken from the style, and nothing is looked up until a style is known.
      if (hasStyle && key != null && !"name".equals(key))
      {
         style = getStyleName();

         if (getRootView() != null)
         {
            styleManager = getRootView().getStyleManager();

            if (styleManager.hasStyleAttribute(style, key.toString()))
               classifier = new LineClassifier(styleManager.getStyleAttribute(style, key.toString()));
         }
      }

      return classifier;
   }

   private RootView getRootView()
   {
      if (container == null)
         return null;

      else if (container instanceof RootView || container.getRootView() == null)
         return (RootView) container;

      else
         return container.getRootView();
   }

   private String getStyleName()
   {
      String line;
      LineClassifier classifier;

      if (hasStyle)
         return styleName;

      classifier = entries.get("style");

      if (classifier == null)
         return null;

      else if (classifier.hasBracket)
      {
         if (evaluated != null && evaluated.containsKey("style"))
            return evaluated.get("style");

         line = resolver.resolve(classifier.text, container, false, null);
      }

      else
         line = classifier.text;

      return line;
   }

   /**
    * Resolves one key, caches the result, clears pending and then runs the callback on the calling
    * thread. A ScreenPosLayoutException or ContainerException is logged and the callback still
    * runs, but a key found neither in the map nor in the style returns before the callback.
    */
   public synchronized void evaluateAttribute(String key, Runnable runnable)
   {
      LineClassifier classifier;
      classifier = entries.get(key);

      if (classifier == null)
         classifier = findStyleEntry(key);

      if (classifier == null)
      {
         Logger.warnFormat("AttributeMap", "Tried to evaluate invalid attribute named `%s`.", key);
         return;
      }

      try
      {
         evaluated.put(key, evaluateEntry(classifier, key));
      }

      catch (ScreenPosLayoutException layoutException)
      {
         Logger.warnFormat("AttributeMap", "ScreenPosLayoutException thrown while evaluating attribute %s: %s", key, layoutException.getMessage());
      }

      catch (ContainerException containerException)
      {
         Logger.warnFormat("AttributeMap", "Layout exception while evaluating attribute %s: %s", key, containerException.getMessage());
      }

      pending = false;

      if (runnable != null)
         runnable.run();
   }

   @Override
   public String get(Object key)
   {
      LineClassifier classifier;
      classifier = entries.get(key);

      if (classifier == null)
         classifier = findStyleEntry(key);

      if (classifier == null)
         return null;

      return evaluateEntry(classifier, key);
   }

   @Override
   public void clear()
   {
      entries = new HashMap<>();
      hasStyle = false;
   }

   @Override
   public boolean containsKey(Object key)
   {
      LineClassifier entry;

      // A key whose stored text is null counts as absent here, and the style is checked instead.
      if(entries.containsKey(key) && entries.get(key).text != null)
         return true;

      if(!hasStyle)
         return false;

      entry = findStyleEntry(key);

      return (entry != null && entry.text != null);
   }

   @Override
   public boolean containsValue(Object value)
   {
      return values().contains(value);
   }

   public String resolve(Object key, WireContainer container)
   {
      return resolveValue(key, container, false, null);
   }

   public String resolveFlagged(Object key, WireContainer container, boolean flag)
   {
      return resolveValue(key, container, flag, null);
   }

   @Override
   public Set<Entry<String, String>> entrySet()
   {
      // Builds a new map of evaluated values, so changes to the returned set do not reach this
      // map, and style-only attributes are not included.
      synchronized (entries)
      {
         HashMap map;

         map = new HashMap();

         for (String key : entries.keySet())
            map.put(key, evaluateEntry(entries.get(key), key));

         return map.entrySet();
      }
   }

   public String resolveValue(Object key, WireContainer container, boolean flag, Map<String, String> map)
   {
      LineClassifier classifier;
      classifier = entries.get(key);

      if (classifier == null)
         classifier = findStyleEntry(key);

      if (classifier == null)
         return null;

      if (container != null)
         this.container = container;

      return resolveEntry(classifier, key, flag, map);
   }

   @Override
   public boolean isEmpty()
   {
      return entries.isEmpty();
   }

   @Override
   public Set<String> keySet()
   {
      // Holds only the map's own keys, and the result is the live key view of entries rather than
      // a copy.
      synchronized (entries)
      {
         return entries.keySet();
      }
   }

   public boolean hasScript()
   {
      return hasScript;
   }

   public boolean isPending()
   {
      return pending;
   }

   @Override
   public String put(String key, String value) { synchronized (entries)
      {
         String prev;
         LineClassifier classifier;

         classifier = entries.get(key);
         entries.put(key, new LineClassifier(value));
         // The cached value is dropped before updateStyleName runs, so a new "style" value is not
         // shadowed by an older cached one.
         evaluated.remove(key);

         if ("style".equals(key))
            updateStyleName();

         container.evaluateAllAttributes();

         // Returns "" rather than null when the key was new.
         if (classifier == null)
            prev = "";
         else
            prev = classifier.text;

         return prev;
      }
   }

   @Override
   public String remove(Object key)
   {
      synchronized (entries)
      {
         LineClassifier classifier;
         classifier = entries.remove(key);

         // For a key only the style supplies, the style's text is returned but nothing is removed.
         if (classifier == null)
            classifier = findStyleEntry(key);

         if (classifier == null)
            return null;

         updateStyleName();
         return classifier.text;
      }
   }

   public void markPending()
   {
      pending = true;
   }

   @Override
   public void putAll(Map<? extends String, ? extends String> newEntries)
   {
      synchronized (newEntries)
      {
         for (String key : newEntries.keySet())
         {
            entries.put(key, new LineClassifier(newEntries.get(key)));
            evaluated.remove(key);
         }

         // Every key in newEntries has already replaced any existing entry and its cached value,
         // so a single re-evaluation covers the whole batch.
         container.evaluateAllAttributes();
         updateStyleName();
      }
   }

   @Override
   public int size()
   {
      return entries.size();
   }

   @Override
   public String toString()
   {
      return entries.toString();
   }

   @Override
   public Collection<String> values()
   {
      ArrayList<String> values;

      values = new ArrayList<>();

      synchronized (entries)
      {
         for (String key : entries.keySet())
            values.add(evaluateEntry(entries.get(key), key));

         return values;
      }
   }
}
