/*
 * Names fixed camera capture resolutions plus a max entry resolved from the device camera when the
 * enum is initialized. Building max calls loadMaxSize twice; the first call queries the camera and
 * caches the result, and the second returns the cache.
 */
package app.core2;

import android.hardware.Camera;
import android.util.Log;

import com.brinetia.mobileclient.appmain.AppMain;

import app.drawing.PermissionUtil;

import java.util.List;

public enum CaptureSize
{
    small(640, 480),
    medium(1280, 960),
    large(2048, 1536),
    max(loadMaxSize().width, loadMaxSize().height),
    userSelect(0, 0);
    
    private int width;
    private int height;

    /**
     * Has no initializer, so the value stored while max is being built is not reset afterwards.
     */
    private static Size maxSizeCache;
    
    private CaptureSize(int width, int height) 
    {
        this.width = width;
        this.height = height;
    }
    
    /**
     *  Method to find maximum image size supported by camera
     */
    
    private static Size loadMaxSize()
    {
    	int maxWidth;
    	int maxHeight;
    	 
    	if(maxSizeCache != null)
    	{
    		return maxSizeCache;
    	}
    	// Fallback built from large's dimensions, kept when the permission is missing, the camera
    	// query fails or it lists no sizes.
    	maxSizeCache = new Size(large.width, large.height);    
    	 try
    	 {
    		if(PermissionUtil.hasPermission(AppMain.currentActivity, android.Manifest.permission.CAMERA))
    		{
    			try
    			{
    				Log.i("CaptureImageSize","Getting maximum resolution of Camera");
    				final Camera camera = Camera.open();
    				final Camera.Parameters param = camera.getParameters();
    				final List<Camera.Size> availableSizes = param.getSupportedPictureSizes();
    				// The camera is released before the list is scanned, since only the size list
    				// is needed.
    				camera.release();
    				if(availableSizes != null && availableSizes.size() > 0)
    				{
    					Camera.Size best = availableSizes.get(0);
    					for (Camera.Size s : availableSizes)
    					{
    						// Picks the largest pixel area, multiplied as long so the product
    						// cannot overflow int; e.g. 4000x3000 (12,000,000) beats 4032x2268
    						// (9,144,576).
    						if ((long) s.width * s.height > (long) best.width * best.height)
    						{
    							best = s;
    						}
    					}
    					maxWidth = best.width;
    					maxHeight = best.height;
    					maxSizeCache.width = maxWidth;
    					maxSizeCache.height = maxHeight;
    				}
    			}
    			catch (Exception e)
    			{
    				Log.e("CaptureImageSize","Exception in getting maximum resolution of Camera",e);				
    			
    			}
    		}
    	 }
    	 catch (NullPointerException nPE)
    	 {
    		 Log.i("CaptureImageSize","Unable to get the Camera maximum resolution.",nPE);
    	 }
        return maxSizeCache;
    }
    
    public int getHeight()
    {
        return height;
    }
    
    public int getWidth()
    {
        return width;
    }
}
