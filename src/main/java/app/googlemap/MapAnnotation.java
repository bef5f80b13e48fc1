/*
 * A map pin container that exposes its settings as read-only properties and supplies the Google
 * Maps pin for itself. During loadAttributes it finds its enclosing GoogleMapContainer and
 * registers itself there. It provides the marker icon (a custom repository image scaled for screen
 * density, or a colored default pin), a location parsed from a "lat lng" string, and an info
 * window built from the marker's title and snippet plus an optional accessory image. setMarker and
 * buildAccessoryView must both have run before getInfoWindow, which reads the marker and the
 * accessory view without null checks. The "selected" attribute shows or hides the marker's info
 * window once a marker is set.
 */
package app.googlemap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinetia.mobileclient.appmain.AppMain;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.obsavio.android.container.ColorContainer;
import com.obsavio.android.container.IncludeContainer;
import com.obsavio.android.container.RootView;
import com.obsavio.android.container.WireContainer;
import com.obsavio.android.container.WireImage;
import com.obsavio.android.container.view.WireLayout;
import com.obsavio.android.core.WireNode;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import app.cache.StorageLocation;
import app.core.ApplicationContext;
import app.drawing.FileStore;
import app.nodes.AttributeManager;
import app.nodes.NodeUtil;
import app.nodes.RuntimeManager;
import app.nodes.WireException;
import app.property.ActionProperty;
import app.property.BooleanProperty;
import app.property.ContainerProperty;
import app.property.IntegerProperty;
import app.property.ListValidatedProperty;
import app.property.Property;
import app.property.StringProperty;
import app.util2.DisplayUtil;
import app.util2.Logger;
import app.wire.WireFragment;

public class MapAnnotation extends WireContainer
{
   /**
    * Selection flag set by accept and setSelected; getProperty reports it as "yes" or "no" when
    * the superclass has no "selected" value.
    */
   private boolean selected;
   /**
    * Holds the container built by buildAccessoryView; getInfoWindow takes the image from its first
    * child.
    */
   private ColorContainer accessoryView;
   /**
    * Null until setMarker is called, so accept checks for null before toggling the info window.
    */
   private Marker marker;

   /**
    * Assigned by the ancestor walk in loadAttributes; createAccessoryView later hands the built
    * accessory view to it.
    */
   private GoogleMapContainer mapLayer;

   /**
    * Allowed values of the "color" property, which defaults to "red"; getIcon maps each one to a
    * hue.
    */
   private static final String[] pinColors = { "red", "green", "blue" };
   /**
    * Allowed values of "accessoryview", which defaults to "none"; getInfoWindow only tests for
    * "left".
    */
   private static final String[] accessoryPositions = { "left", "right", "none" };

   public MapAnnotation(Context context)
   {
        super(context);
   }

   /**
    * Builds this annotation's child wire nodes into a new ColorContainer that is centered and
    * sized from the accessory width and height properties. A child that fails to build is logged
    * and skipped, so the container may end up with fewer children or none. The listener is
    * attached only when the first built child is a WireImage, and is not used otherwise.
    */
   private ColorContainer createAccessoryView(Runnable listener)
   {
        ColorContainer wire = new ColorContainer(WireFragment.getCurrentActivity());
        wire.setRootView(getRootView());
        wire.setAttributeManager(new AttributeManager(getRootView(), wire));
        wire.getAttributeManager().setAttribute("align", "center");
        wire.getAttributeManager().setAttribute("valign", "center");
        wire.getAttributeManager().setAttribute("height",
                String.valueOf(getAccessoryViewHeight()));
        wire.getAttributeManager().setAttribute("width",
                String.valueOf(getAccessoryViewWidth()));
        wire.loadAttributes();

        RuntimeManager runtime = ApplicationContext.getInstance().getSessionStore();
        wire.setCanBuildBeforeParents(true);
        for (WireNode actualChild : this.getWireNode().getChildren()) {
            try {
                // Children are built with this annotation's node attributes, not with those of the
                // new container.
                NodeUtil.build(runtime, this.getRootView(), wire, actualChild,
                        this.getWireNode().getAttributes());
            }
            catch (WireException ex) {
                Logger.errorFormatWithThrowable(CLASS_NAME, ex,
                        "Error building the accessory view: %s.", ex.getMessage());
            }
        }

        WireContainer[] layoutChildren = wire.getChildrenArray();
        if ((layoutChildren != null) && (layoutChildren.length > 0)) {
            WireContainer child = layoutChildren[0];
            if (child instanceof WireImage) {
                ((WireImage)child).setImageLoaded(listener);
            }
        }

        // The container is finished while still in the parent it was built into; the detach below
        // runs after this.
        runtime.finishContainer(wire);

        // Detach the built view and hand it to the map container instead.
        if (wire.getParent() != null) {
            ((ViewGroup)wire.getParent()).removeView(wire);
            // If finishing left the container without a parent, this branch is skipped and the map
            // container never receives it.
            mapLayer.addChild2(wire);
        }

        return wire;
   }

   /**
    * Any failure to read the property is logged, and 0 is returned, which createAccessoryView then
    * writes as a height of "0".
    */
   private int getAccessoryViewHeight()
   {
       try {
           return PropertyMap.getInt("accessoryviewheight");
       }
       catch (Exception ex) {
           Logger.error(CLASS_NAME, "Error retreving accessoryviewheight");
       }

       return 0;
   }

   /**
    * Same fallback as the height: a failed read is logged and gives a width of 0.
    */
   private int getAccessoryViewWidth()
   {
       try {
           return PropertyMap.getInt("accessoryviewwidth");
       }
       catch (Exception ex) {
           Logger.error(CLASS_NAME, "Error retreving accessoryviewwidth");
       }

       return 0;
   }

   /**
    * Must run before getInfoWindow, which reads accessoryView without a null check.
    */
   public void buildAccessoryView(Runnable listener)
   {
        accessoryView = createAccessoryView(listener);
   }

   /**
    * Runs the "onclickup" action of the first child when that child is a WireImage, and does
    * nothing otherwise. The target is this annotation unless the image has a "clickuptarget" path,
    * which is resolved from here. Any exception from the action manager is logged and does not
    * propagate.
    */
   public void runSwipeAction()
   {
        WireContainer[] widgets = this.getChildrenArray();
        if ((widgets != null) && (widgets.length > 0)) {
            WireContainer widget = widgets[0];
            if (widget instanceof WireImage) {
                WireImage image = (WireImage)widget;
                String actionTag = image.getAttributeManager().getAttribute("onclickup", this);
                String elementPath = image.getAttributeManager().getAttribute("clickuptarget", this);
                WireContainer target = this;
                if (elementPath != null) {
                    target = this.findContainerByPath(elementPath);
                }

                try {
                    getRootView().getActionManager().runActionByName(actionTag, target, null);
                }
                catch (Exception ex) {
                    Logger.errorFormatWithThrowable(CLASS_NAME, ex, "Error running swipe action: %s.", ex.getMessage());
                }
            }
        }
   }

   @Override
   public void accept(String key, String value)
   {
        // Only the "selected" key is handled. "yes" in any case selects, and any other value
        // deselects.
        if ("selected".equals(key)) {
            if (value.equalsIgnoreCase("yes")) {
                selected = true;
                if (marker != null) {
                    marker.showInfoWindow();
                }
            }
            else {
                selected = false;
                if (marker != null) {
                    marker.hideInfoWindow();
                }
            }
        }
   }

   /**
    * Registers the annotation's properties after the superclass has loaded its own. It then looks
    * for the map container and registers this annotation with it.
    */
   @Override
   public void loadAttributes()
   {
       super.loadAttributes();

       Property.Access readOnly = Property.Access.ReadOnly;
       PropertyMap.addProperty(new GoogleMapContainer.LocationProperty("location", readOnly));
       PropertyMap.addProperty(new StringProperty("title", readOnly, ""));
       PropertyMap.addProperty(new StringProperty("subtitle", readOnly, ""));
       PropertyMap.addProperty(new ListValidatedProperty<String>("color",
               readOnly, "red", pinColors));
       PropertyMap.addProperty(new ListValidatedProperty<String>(
               "accessoryview", readOnly, "none", accessoryPositions));
       PropertyMap.addProperty(new IntegerProperty("accessoryviewwidth", readOnly));
       PropertyMap.addProperty(new IntegerProperty("accessoryviewheight", readOnly));
       PropertyMap.addProperty(new StringProperty("image", readOnly));
       PropertyMap.addProperty(new BooleanProperty("animatedrop", readOnly));
       PropertyMap.addProperty(new ActionProperty("onselect", readOnly, this));
       PropertyMap.addProperty(new ContainerProperty("selecttarget", readOnly, this));
       // A second "location" property, read-write and seeded with the raw attribute, is added
       // after the LocationProperty of the same name; getLocation reads "location" back as a
       // string.
       PropertyMap.addProperty(new StringProperty("location", Property.Access.ReadWrite,
       getAttribute("location")));

       // Walk up to the enclosing map container, stopping at the root or an include.
       WireContainer parent = getParentContainer();
       // The walk does not stop at the first match. With a map nested inside another map, the
       // outer GoogleMapContainer is the one kept.
       while ((parent != null) && !(parent instanceof RootView) &&
                !(parent instanceof IncludeContainer))
       {
           if (parent instanceof GoogleMapContainer) {
               mapLayer = (GoogleMapContainer)parent;
           }

           parent = parent.getParentContainer();
       }

       mapLayer.addAnnotation(this);
   }

   /**
    * The body is empty and does not call the superclass, so no on-load values are applied for
    * annotations.
    */
   @Override
   public void applyOnLoad(Map<String, String> copy)
   {

   }

   /**
    * A non-empty "image" property takes priority over "color". An unreadable or undecodable image
    * falls back to the default marker. A color other than green, red or blue returns null.
    */
   public BitmapDescriptor getIcon()
   {
       String image = PropertyMap.getString("image");
       if ((image != null) && !image.isEmpty())
       {
            // Load the image.
            try {
                // The image name is resolved to a file in repository storage before it is opened.
                String path = FileStore.getFullPath(AppMain.controller, image, StorageLocation.REPOSITORY);
                InputStream in = new FileInputStream(path);
                Bitmap bitmap;
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                }
                finally {
                    // The stream is closed in finally, so it is closed even when decoding throws.
                    in.close();
                }
                if (bitmap == null) {
                    Logger.warnFormat(CLASS_NAME, "Couldn't open custom Google Maps pin image `%s`.", image);
                    return BitmapDescriptorFactory.defaultMarker();
                }
                // Scale is the pixels per dp. For example, if dpToPx(100) gives 200, a 40x30 image
                // becomes 80x60, with fractions truncated by the int casts. The false flag turns
                // off filtering during the scale.
                double scale = DisplayUtil.dpToPx(100) / 100f;
                int width = (int)(bitmap.getWidth() * scale);
                int height = (int)(bitmap.getHeight() * scale);
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                return BitmapDescriptorFactory.fromBitmap(bitmap);
            }
            catch (IOException ex) {
                Logger.warnFormat(CLASS_NAME, "Couldn't open custom Google Maps pin image `%s`.", image);
            }

            return BitmapDescriptorFactory.defaultMarker();
       }

       // Hue values for the built-in pin colors.
       String color = PropertyMap.getString("color");
       if ("green".equals(color)) {
          return BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN);
       }
       if ("red".equals(color)) {
          return BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
       }
       if ("blue".equals(color)) {
          return BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE);
       }
       
       return null;
   }

   /**
    * Lays out a vertical column of the marker's title and snippet, with a 5 px left and bottom
    * padding. The first accessory child is added when it is a WireImage. "left" puts the image at
    * index 0, before the text, and any other value, "none" included, puts it at index 1, after the
    * text.
    */
   public View getInfoWindow()
   {
       LinearLayout layout = new LinearLayout(WireFragment.getCurrentActivity());
       WireLayout.LayoutParams layoutParams = new WireLayout.LayoutParams(WireLayout.LayoutParams.WRAP_CONTENT, WireLayout.LayoutParams.WRAP_CONTENT);
       layout.setLayoutParams(layoutParams);
       layout.setOrientation(LinearLayout.HORIZONTAL);
       layout.setGravity(Gravity.CENTER_VERTICAL);

       LinearLayout subLayout = new LinearLayout(WireFragment.getCurrentActivity());
       subLayout.setOrientation(LinearLayout.VERTICAL);
       subLayout.setPadding(5, 0, 0, 5);

       TextView title = new TextView(WireFragment.getCurrentActivity());
       title.setText(this.marker.getTitle());
       TextView subtitle = new TextView(WireFragment.getCurrentActivity());
       subtitle.setText(this.marker.getSnippet());

       subLayout.addView(title);
       subLayout.addView(subtitle);
       layout.addView(subLayout);

       // Only a first accessory child that is a WireImage is shown.
       if ((this.accessoryView.getChildrenArray().length > 0) &&
               (this.accessoryView.getChildrenArray()[0] instanceof WireImage)) {
           WireImage widget = (WireImage)this.accessoryView.getChildrenArray()[0];
           // The image view is removed from its current parent first, since Android does not allow
           // a view to be added to a second parent.
           ViewGroup parent = (ViewGroup)widget.getImageView().getParent();
           parent.removeView(widget.getImageView());
           if ("left".equalsIgnoreCase(getProperty("accessoryview"))) {
                layout.addView(widget.getImageView(), 0);
           }
           else {
                layout.addView(widget.getImageView(), 1);
           }
       }

       return layout;
   }

   /**
    * Splits the "location" string on single spaces, so "12.5 -3.25" gives LatLng(12.5, -3.25). Any
    * other number of parts gives null, and a non-numeric part throws NumberFormatException to the
    * caller.
    */
   public LatLng getLocation()
   {
       String strLoc = PropertyMap.getString("location");
       LatLng loc = null;

       if (strLoc != null) {
           String[] latLng = strLoc.split(" ");
           if (latLng.length == 2) {
               loc = new LatLng(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
           }
       }
       return loc;
   }

   public Marker getMarker()
   {
       return this.marker;
   }

   public void setMarker(Marker value)
   {
       this.marker = value;
   }

   @Override
   public void setSelected(boolean value)
   {
        selected = value;
   }

   /**
    * The superclass value wins. "selected" is answered here only when the superclass returns null,
    * and any other unknown key logs a warning and returns "".
    */
   @Override
   public String getProperty(String key)
   {
       String value = super.getProperty(key);
       if (value != null) {
           return value;
       }
       else if ("selected".equals(key)) {
           return selected == true ? "yes" : "no";
       }

       Logger.warn(CLASS_NAME, "Invalid property name '" + key + "' requested from MapAnnotation.");
       return "";
   }

   private final static String CLASS_NAME = "MapAnnotation";
}
