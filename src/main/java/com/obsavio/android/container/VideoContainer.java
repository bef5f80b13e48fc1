/*
 * Embeds a video player fragment in the container and exposes it through properties.
 * loadAttributes registers the properties, runs the base loading and then calls initPlayer, which
 * builds the fragment from videoid, developerkey and enablefullscreen and commits it. buildLayout
 * then moves the fragment's view into this container. Lifecycle callbacks and saved state are
 * forwarded to the player, so they expect loadAttributes to have run first. The property setters
 * and loadContainerType check for a missing player instead.
 */
package com.obsavio.android.container;

import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import app.nodes.AttributeManager;
import app.property.BooleanProperty;
import app.property.Property.Access;
import app.property.StringProperty;
import app.wire.AppConfig;
import app.wire.WireFragment;
import com.obsavio.android.container.view.WireLayout;

import java.util.Map;

public class VideoContainer extends WireContainer implements LifecycleListener
{


    /**
     * Compared with the type attribute in loadContainerType.
     */
    private static final Object exitFullscreenEvent;

    static
    {
        exitFullscreenEvent = "exitfullscreen";
    }

    private VideoFragment player;

    public VideoContainer(Context c)
    {
        super(c);      
    }
    
    
    /**
     * Builds the fragment from property values, so the properties must already be registered and
     * filled. Each action name is passed only when its attribute is present: onplay goes to
     * setPreviousAction, onpause to setEndAction and onfinish to setErrorAction.
     */
    private void initPlayer()
    {
    	FragmentTransaction transaction = WireFragment.getCurrentActivity().getFragmentManager().beginTransaction();

        this.player = VideoFragment.newInstance(this, PropertyMap.getString("developerkey"), PropertyMap.getString("videoid"), PropertyMap.getBoolean("enablefullscreen"));
        
        if (getAttributeManager().hasAttribute("onplay")) {
        	this.player.setPreviousAction(PropertyMap.getString("onplay"));
        }
        if (getAttributeManager().hasAttribute("onpause")) {
        	this.player.setEndAction(PropertyMap.getString("onpause"));
        }
        if (getAttributeManager().hasAttribute("onfinish")) {
        	this.player.setErrorAction(PropertyMap.getString("onfinish"));
        }
        
        // Container id 0 attaches the fragment to no view. buildLayout adds its view to this
        // container by hand.
        transaction.add(0, this.player);
        transaction.commit();
        
    }
    
    @Override
    public void onDestroy()
    {
        this.player.onDestroy();
    }

    /**
     * Maps the type attribute to a player command. Fullscreen changes go through the property, so
     * its setValue forwards them to the player, and unknown types do nothing.
     */
    @Override
    public void loadContainerType(AttributeManager attrs)
    {
        String type = attrs.getAttribute("type", this);
        
        if ("play".equals(type))
        {
        	if(this.player != null)
        		this.player.playVideo();
        }
        else if ("pause".equals(type))
        {
        	if(this.player != null)
        			this.player.pauseVideo();
        }
        else if ("fullscreen".equals(type))
        {
        	PropertyMap.setBoolean("fullscreen", true);
        }
        else if (VideoContainer.exitFullscreenEvent.equals(type))
        {
        	PropertyMap.setBoolean("fullscreen", false);
        }
    }
    
    /**
     * Each lifecycle callback records an interaction and then forwards the call to the player.
     */
    @Override
	public void onResume()	{
		
		markInteraction();
		
        this.player.onResume();        

	}
	
	
    @Override
    public void loadAttributes()
    {
    	// Stores the id first, then switches the player to it when one exists. Before initPlayer
    	// only the stored value changes, and initPlayer later reads it.
    	PropertyMap.add(new StringProperty("videoid", Access.ReadWrite) {
			@Override
			public void setValue(String value) {
				super.setValue(value);		
				
				if(VideoContainer.this.player != null)
					VideoContainer.this.player.setVideoId(value);
			}
        });       
        
        PropertyMap.add(new StringProperty("developerkey", Access.ReadOnly, AppConfig.getYoutubeDeveloperKey()));
        
        PropertyMap.add(new BooleanProperty("enablefullscreen", Access.ReadOnly, Boolean.TRUE));
 
        // Forwards the flag to the player, when there is one, before storing it.
        PropertyMap.add(new BooleanProperty("fullscreen", Access.ReadWrite) {
			@Override
			public void setValue(Boolean value) {
				if(VideoContainer.this.player != null)
					VideoContainer.this.player.setFullscreen(value);
			
				super.setValue(value);
			}
		});
        
        // Reads the live playing state from the player when there is one, otherwise the last
        // stored value. The setter plays or pauses only when the state differs, and it stores
        // nothing when no player exists.
        PropertyMap.add(new BooleanProperty("playing", Access.ReadWrite) {
			@Override
			public Boolean getValue() {
				
				if(VideoContainer.this.player != null)
					value = VideoContainer.this.player.isPlaying();
				
				return value;
			}

			@Override
			public void setValue(Boolean value) {
				
				if(VideoContainer.this.player == null)
					return;
				
				if(value == true)
				{
					if(!VideoContainer.this.player.isPlaying())
						VideoContainer.this.player.playVideo();
				}
				else
				{
					if(VideoContainer.this.player.isPlaying())
						VideoContainer.this.player.pauseVideo();
				}
				
				super.setValue(value);
			}
		});
        
        PropertyMap.add(new StringProperty("onplay", Access.ReadOnly));       
        PropertyMap.add(new StringProperty("onpause", Access.ReadOnly));        
        PropertyMap.add(new StringProperty("onfinish", Access.ReadOnly));        
        
        
        // Runs after the properties are added and before initPlayer, which reads them.
        super.loadAttributes();
        
        initPlayer();
        
    }
    
    @Override
    public void onStart()
    {
        markInteraction();
        
        player.onStart();

    }
    
    @SuppressWarnings("deprecation")
    @Override
	public void buildLayout()
    {
        super.buildLayout();
        
        // Moves the fragment's view here only when it is not already a child. A view held by
        // another parent is detached first, since a view can have only one parent.
        View view = player.getView();
        
        view.setLayoutParams(new WireLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        
        if (view.getParent() != this)
        {
            if (view.getParent() != null)
            {
                ((ViewGroup)view.getParent()).removeView(view);
            }
            
            this.addView(view);
        }
        
        this.setLayoutBuilt(true);
    }
    
    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
    		this.player.onSaveInstanceState(savedInstanceState);
    }
    

    
    /**
     * A videoid parameter goes through setPropertyValue, so the property's setter also updates the
     * player.
     */
    @Override
    public void applyOnLoad(Map<String, String> params) {
    	if(params.containsKey("videoid"))
    	{
    		this.setPropertyValue("videoid", params.get("videoid"));
    	}
	}
    
    @Override
    public void onPause()
    {
    	this.markInteraction();

    	this.player.onPause();    
    }
    
    @Override
    public void onStop()
    {
	   this.markInteraction();

	  this.player.onStop();      
    }
    
    /**
     * Enables or disables the player's controls when a player exists, then the container itself.
     */
    @Override
	public void setEnabled(boolean isEnabled)
	{	
    	if(player != null)
    		player.setControlsEnabled(isEnabled);
    	
		super.setEnabled(isEnabled);
	}
    

}
