/*
 * Holds a view's attributes in an AttributeMap and hands them out as strings, decimals, numbers,
 * booleans and colours. Each read goes through the map. The map falls back to the root view's
 * style for keys it lacks, and for entries that need resolving it calls the resolver built in
 * createAttributeMap, which has the root view's property manager either expand tags or evaluate an
 * expression. evaluateAll resolves and caches every entry and counts completions so its callback
 * fires once. invalidate marks the map pending and the next attribute evaluation clears it, which
 * isDirty reports. The typed getters turn missing or unparsable values into fixed defaults instead
 * of throwing, and the alias methods at the end forward to them.
 */
package app.nodes;

import app.util2.Logger;
import app.web.HttpRuntimeException;
import app.wire.WireFragment;
import com.obsavio.android.container.RootView;
import com.obsavio.android.container.WireContainer;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class AttributeManager
{
   /**
    * setAttributes(null) replaces this map outright; otherwise the same map is kept and added to.
    */
   private AttributeMap attributes;
   private final WireContainer container;
   /**
    * evaluatedCount and totalCount belong to the current evaluateAll call and are reset at its
    * start.
    */
   private int evaluatedCount;
   private final RootView root;
   /**
    * setAttributes sets this once a "style" attribute is present; isStyled answers false until
    * then.
    */
   private boolean styleApplied;
   private int totalCount;
   /**
    * Only getResolvedAttribute, and so getAttribute and the typed getters, pass this map to the
    * resolver; getAllAttributes resolves without it.
    */
   private final Map<String, String> variables = new HashMap<String, String>();

   public AttributeManager(RootView view, WireContainer container1)
   {
      // root and container are assigned before createAttributeMap runs, because that method builds
      // the map around the container field and its resolver reads root whenever it resolves.
      root = view;
      container = container1;
      attributes = createAttributeMap();
   }

   /**
    * Returns the container itself when it is a root view, otherwise its root view, and null for a
    * null container.
    */
   private RootView toRootView(WireContainer container)
   {
      if (container instanceof RootView)
         return (RootView) container;

      else if (container != null)
         return container.getRootView();

      return null;
   }

   // Parses "RRGGBB" or "#RRGGBB" into an opaque ARGB colour.
   private int parseColor(String color)
   {
      int i;
      String redColor;
      String greenColor;
      String blueColor;

      // Any '#' in the string, not only a leading one, selects the offset-by-one split. Blue takes
      // all the text that is left. A string too short for the substrings throws
      // IndexOutOfBoundsException, which getColor catches.
      if (color.indexOf('#') > -1)
      {
         redColor = color.substring(1, 3);
         greenColor = color.substring(3, 5);
         blueColor = color.substring(5);
      }

      else
      {
         redColor = color.substring(0, 2);
         greenColor = color.substring(2, 4);
         blueColor = color.substring(4);
      }

      // Example: "#FF8000" gives red 255, green 128 and blue 0, so the result is 0xFF000000 |
      // 255<<16 | 128<<8 | 0, which is 0xFFFF8000; the alpha byte is always full.
      i = Integer.parseInt(redColor, 16);
      return Integer.parseInt(blueColor, 16) | (i << 16 | 0xFF000000 | (Integer.parseInt(greenColor, 16) << 8));
   }

   // Evaluates every attribute and runs the callback on the UI thread once all are done.
   public void evaluateAll(Runnable runnable)
   {
      // The counters are reset on each call. The callback is posted once as many completions have
      // arrived as there were attributes at the start. With no attributes the callback is posted
      // straight away.
      evaluatedCount = 0;
      totalCount = attributes.size();
      if (totalCount == 0 && runnable != null)
         WireFragment.getCurrentActivity().runOnUiThread(runnable);
      // AttributeMap.evaluateAttribute runs each completion before it returns, even after a logged
      // evaluation failure, so the count rises during this loop and the callback is posted from
      // within the last call.
      for (String attribute : attributes.keySet())
         attributes.evaluateAttribute(attribute, new Runnable()
         {
            @Override
            public void run()
            {
               AttributeManager.this.evaluatedCount++;

               if (AttributeManager.this.evaluatedCount >= AttributeManager.this.totalCount && runnable != null)
                  WireFragment.getCurrentActivity().runOnUiThread(runnable);
            }
         });
   }

   public String getAttribute(String attribute, WireContainer container)
   {
      return getResolvedAttribute(attribute, container, false);
   }

   /**
    * With flag true the resolver evaluates the text as an expression, and with false it only
    * expands tags; both cases receive this manager's variables.
    */
   public String getResolvedAttribute(String attribute, WireContainer container, boolean flag)
   {
      return attributes.resolveValue(attribute, container, flag, variables);
   }

   public Map<String, String> getAttributes()
   {
      return attributes;
   }

   /**
    * Each of the map's own keys is resolved through resolve, which passes no variables map, so the
    * variables are not applied here. Style-only attributes are left out because keySet holds only
    * the map's own entries.
    */
   public Map<String, String> getAllAttributes(WireContainer container)
   {
      HashMap hashMap;
      hashMap = new HashMap();
      for (String attribute : attributes.keySet())
         hashMap.put(attribute, attributes.resolve(attribute, container));

      return hashMap;
   }

   /**
    * A missing value, or one BigDecimal rejects such as "1,5", yields BigDecimal.ZERO; only the
    * rejected case is logged.
    */
   public BigDecimal getDecimal(String attribute, WireContainer container)
   {
      String value = getAttribute(attribute, container);

      if (value != null)
         try
         {
            return new BigDecimal(value);
         }

         catch (NumberFormatException ex)
         {
            Logger.warnFormat("AttributeManager", "Illegal decimal value %s for attribute %s of container %s.", new Object[]{value, attribute, container});
         }

      return BigDecimal.ZERO;
   }

   public boolean getBoolean(String attribute, WireContainer container)
   {
      String value;

      value = getAttribute(attribute, container);

      // Accepts "yes" and "true" in any case; null and every other text, including "1", give
      // false.
      if ("YES".equalsIgnoreCase(value) || "TRUE".equalsIgnoreCase(value))
         return true;

      else
         return false;
   }

   public int getColor(String attribute, WireContainer container)
   {
      String value = getAttribute(attribute, container);

      // -16777216 is 0xFF000000, opaque black. It is returned both for a missing value and for one
      // parseColor cannot read.
      if (value == null)
         return -16777216;

      try
      {
         return parseColor(value);
      }

      catch (NumberFormatException | IndexOutOfBoundsException ex)
      {
         Logger.warnFormat("AttributeManager", "Illegal color value %s for attribute %s of container %s.", new Object[]{value, attribute, container});
      }

      return -16777216;
   }

   public float getFloat(String attribute, WireContainer container)
   {
      float value;
      String text;

      text = getAttribute(attribute, container);

      // Unlike getInt and getDecimal, a bad value here falls back to 0 without a warning.
      if (text == null)
         return 0.0F;

      try
      {
         value = Float.parseFloat(text);
      }

      catch (NumberFormatException ex)
      {
         value = 0.0F;
      }

      return value;
   }

   public int getInt(String attribute, WireContainer container)
   {
      String value = getAttribute(attribute, container);
      int number = 0;

      if (value != null)
         try
         {
            // Only whole numbers parse: "3.5" or "" logs a warning and returns 0.
            number = Integer.parseInt(value);
         }

         catch (NumberFormatException ex)
         {
            Logger.warnFormat("AttributeManager", "Illegal int value %s for attribute %s of container %s.", new Object[]{value, attribute, container});
         }

      return number;
   }

   public boolean usesScript()
   {
      return attributes.hasScript();
   }

   public boolean hasAttribute(String key)
   {
      return attributes.containsKey(key);
   }

   public boolean isStyled(WireContainer container, String key)
   {
      RootView rootView;
      String style;

      // Returns false when there is no reachable root view or no style has been applied. Otherwise
      // the resolved "style" value names the style the StyleManager is asked about.
      rootView = toRootView(container);

      if (rootView == null)
         return false;

      if (styleApplied)
      {
         style = attributes.get("style");
         return rootView.getStyleManager().hasStyleAttribute(style, key);
      }

      return false;
   }

   public boolean isDecimal(String attribute, WireContainer container)
   {
      String value = getAttribute(attribute, container);

      if (value == null)
         return false;

      try
      {
         new BigDecimal(value);
         return true;
      }

      catch (NumberFormatException ex)
      {
         return false;
      }
   }

   public boolean isDirty()
   {
      // invalidate sets this and the next AttributeMap.evaluateAttribute clears it.
      return attributes.isPending();
   }

   AttributeMap createAttributeMap()
   {
      // AttributeMap calls this resolver for the entries it must resolve; flag chooses
      // evaluateExpression over expandTags.
      AttributeMap.Resolver resolver = new AttributeMap.Resolver()
      {
         @Override
         public String resolve(String line, WireContainer container, boolean flag, Map<String, String> map)
         {
            try
            {
               String s;

               if (flag)
                  s = AttributeManager.this.root.getPropertyManager().evaluateExpression(line, container, map);

               else
                  s = AttributeManager.this.root.getPropertyManager().expandTags(line, container, map);

               return s;
            }

            catch (HttpRuntimeException runtimeException)
            {
               // An HttpRuntimeException during resolution yields the unresolved text, so callers
               // get the raw attribute rather than an exception.
               return line;
            }
         }
      };


      return new AttributeMap(resolver, container);
   }


   public void setAttribute(String key, String value)
   {
      // A null value removes the key, so this method never stores null.
      if (value == null)
         attributes.remove(key);

      else
         attributes.put(key, value);
   }

   public void setAttributes(Map<String, String> map)
   {
      // null replaces the map with an empty one built on the current container. A non-null map is
      // merged in, overwriting keys of the same name and keeping the rest.
      if (map == null)
         attributes = createAttributeMap();

      else
         attributes.putAll(map);

      if (attributes.get("style") != null)
         styleApplied = true;
   }

   public synchronized void invalidate()
   {
      attributes.markPending();
   }

   public void removeAttribute(String key)
   {
      // containsKey also answers true for keys the style supplies; AttributeMap.remove then
      // returns the style's text and leaves the style unchanged.
      if (attributes.containsKey(key))
         attributes.remove(key);
   }

   // The callers name the accessors above in several ways; each of these is the same as the one
   // it calls.

   public String getValue(String attribute, WireContainer container)
   {
      return getAttribute(attribute, container);
   }

   public String get(String attribute, WireContainer container)
   {
      return getAttribute(attribute, container);
   }

   public String getString(String attribute, WireContainer container)
   {
      return getAttribute(attribute, container);
   }

   public String getProperty(String attribute, WireContainer container)
   {
      return getAttribute(attribute, container);
   }

   public String resolveAttribute(String attribute, WireContainer container)
   {
      return getAttribute(attribute, container);
   }

   public boolean has(String key)
   {
      return hasAttribute(key);
   }

   public boolean contains(String key)
   {
      return hasAttribute(key);
   }

   public boolean hasValue(String key)
   {
      return hasAttribute(key);
   }

   public boolean hasProperty(String key)
   {
      return hasAttribute(key);
   }

   /**
    * Whether the container's style gives the attribute.
    */
   public boolean hasAttributeFor(WireContainer container, String key)
   {
      return isStyled(container, key);
   }

   public void set(String key, String value)
   {
      setAttribute(key, value);
   }

   public void setValue(String key, String value)
   {
      setAttribute(key, value);
   }

   public boolean isNumber(String attribute, WireContainer container)
   {
      return isDecimal(attribute, container);
   }

   public Map<String, String> resolveAll(WireContainer container)
   {
      return getAllAttributes(container);
   }

   /**
    * Values handed to the actions run from here, kept apart from the attributes; [param:NAME]
    * in an attribute reads them.
    */
   public Map<String, String> getVariables()
   {
      return variables;
   }
}
