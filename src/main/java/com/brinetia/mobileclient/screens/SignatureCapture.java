/*
 * Shows a drawing area where the user signs with a finger, and hands the finished strokes back to
 * the shared client session. SignatureView turns touch events into smoothed paths drawn into a
 * bitmap. It also records each stroke as a list of integer CellInfo points in the activity's
 * strokes list. OK either copies those strokes into AppMain.controller.signatureStrokes with the
 * area size, or, when an ID extra was passed, appends them to that key's entry in the current
 * panel's controlRows. Cancel and clear discard strokes in the matching place, and the activity
 * and view share strokePaint, currentStroke and the last touch-down position.
 */
package com.brinetia.mobileclient.screens;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.MCActivity;

import app.chart.ScreenTag;
import app.dialog.AboutDialog;
import app.language.LanguageManager;

import session.CellInfo;
import session.ClientSession;

import java.util.ArrayList;
import java.util.Vector;

import util.StringUtils;

public class SignatureCapture extends MCActivity {
    /**
     * Value of the ID extra; when StringUtils.isEmpty reports it empty, strokes go to the
     * session-wide signature fields, otherwise to the controlRows entry with this key.
     */
    String recordKey;
    SignatureView signatureView;
    /**
     * Set in onCreate before SignatureView is built, because the view's constructor reads it to
     * size its bitmap; being static, it keeps the last value across instances.
     */
    public static double density = 1;
    LinearLayout rootLayout;
    LinearLayout canvasContainer;
    LinearLayout buttonBar;
    Button okButton;
    Button cancelButton;
    Button clearButton;
    private Paint strokePaint;
    /**
     * Points of the stroke being drawn; null before the first touch-down, replaced on each
     * touch-down and appended to strokes on lift.
     */
    private ArrayList<CellInfo> currentStroke = null;
    /**
     * Finished strokes of this screen in drawing order; each inner list starts with its touch-down
     * point.
     */
    ArrayList<ArrayList<CellInfo>> strokes = new ArrayList<ArrayList<CellInfo>>();
    /**
     * Touch-down position of the current stroke, compared by endStroke with the last accepted
     * point to detect a tap.
     */
    float lastDownX;
    float lastDownY;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
    	DisplayMetrics metrics = getResources().getDisplayMetrics();
    	density = metrics.density;
    	recordKey = extras.getString("ID");
        signatureView = new SignatureView(this);
    	signatureView.setPadding(5, 5, 5, 5);
    	
    	rootLayout = new LinearLayout(this);
    	canvasContainer = new LinearLayout(this);
    	// The area is 720 by 250 scaled by density; at density 2.0 that is 1440 by 500 pixels, the
    	// same size SignatureView gives a new bitmap.
    	LinearLayout.LayoutParams canvasParams = new LinearLayout.LayoutParams((int)(density*720),(int)(density*250));
    	canvasContainer.setLayoutParams(canvasParams);
    	canvasContainer.setOrientation(LinearLayout.VERTICAL);
    	canvasContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.signaturecaptureborder));
    	this.canvasContainer.addView(signatureView);
    	
    	this.rootLayout.setOrientation(LinearLayout.VERTICAL);
    	this.buttonBar = new LinearLayout(this);
    	this.buttonBar.setOrientation(LinearLayout.HORIZONTAL);
    	this.okButton = new Button(this);
    	this.okButton.setText(LanguageManager.getString(0, "OK"));
    	this.cancelButton = new Button(this);
    	this.cancelButton.setText(LanguageManager.getString(0, "Cancel"));
    	this.clearButton = new Button(this);
    	this.clearButton.setText(LanguageManager.getString(0, "ClearField"));

    	okButton.setOnClickListener(this.buttonListener);
    	cancelButton.setOnClickListener(this.buttonListener);
    	clearButton.setOnClickListener(this.buttonListener);
    	
    	this.buttonBar.addView(okButton);
    	this.buttonBar.addView(cancelButton);
    	this.buttonBar.addView(clearButton);
    	
    	rootLayout.addView(canvasContainer);
    	rootLayout.addView(buttonBar);
    	
    	setContentView(rootLayout);
    	
    	// Shared with SignatureView for live and committed strokes: a 2-pixel white line with
    	// round joins and caps, so short segments and single points look rounded.
    	strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setColor(Color.parseColor("white"));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(2);
    }
    
    View.OnClickListener buttonListener = new View.OnClickListener()
    {
    	public void onClick(View v)
    	{
           // OK collects this screen's strokes into the target list, then finishes with RESULT_OK.
           if(v.equals(okButton))
           {
        	   ArrayList<ArrayList<CellInfo>> signatureStrokes; 
        	   if (StringUtils.isEmpty(recordKey))
        	   {
            	   signatureStrokes = new ArrayList<ArrayList<CellInfo>>();
        	   }
        	   else
        	   {
                   // superimpose the new strokes over the drawing already stored for this key
	           	   signatureStrokes = AppMain.controller.getCurrentPanel().controlRows.get(recordKey);
        	   }
        	   // Strokes are appended rather than replacing the list, so a keyed entry keeps what
        	   // it already held unless a clear emptied it first.
        	   for (ArrayList<CellInfo> stroke : strokes) {
        		   signatureStrokes.add(stroke);
        	   }
        	   // Only the unkeyed case copies into the session; the keyed list was already changed
        	   // in place above.
        	   if (StringUtils.isEmpty(recordKey)) {
        		   storeSignatures(signatureStrokes, AppMain.controller);
        	   }
               setResult(Activity.RESULT_OK);
               finish();
           }
           else if(v.equals(cancelButton))
           {
        	   if (StringUtils.isEmpty(recordKey))
        	   {
	        	   //erase any signatures that may have been collected.
	        	   AppMain.controller.signatureSaved = false;
	        	   AppMain.controller.signatureStrokes = new Vector<Vector<CellInfo>>();
        	   }
        	   setResult(Activity.RESULT_CANCELED);
        	   strokes = new ArrayList<ArrayList<CellInfo>>();
               finish();
           }
           else if(v.equals(clearButton)){
        	   // Wipes the bitmap that holds committed strokes.
        	   signatureView.canvas.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);
               strokes.clear();
               // The stored copy is emptied too, so a later OK carries only strokes drawn after
               // this clear.
               if (StringUtils.isEmpty(recordKey)) 
            	   AppMain.controller.signatureStrokes = new Vector<Vector<CellInfo>>();
               else
            	   AppMain.controller.getCurrentPanel().controlRows.get(recordKey).clear();
           	       // Not part of the else branch: the view is redrawn in both cases.
           	       signatureView.invalidate();
           }
    	}    	
    };

    /**
     * Replaces the session's cached strokes with Vector copies of the given lists, keeping the
     * same CellInfo objects. It then stores the view size as width "x" height, e.g. "1440x500",
     * and marks the signature saved. A null argument leaves an empty stroke list and
     * signatureSaved unchanged. Any exception is printed and keeps whatever was copied so far.
     */
    private void storeSignatures(ArrayList<ArrayList<CellInfo>> signatureStrokes, ClientSession state) {
        try {
            // clear off any cached signatures
        	state.signatureStrokes = new Vector<Vector<CellInfo>>();
            if (signatureStrokes == null)
                return;
            // for each signature stroke add a new vector
            for (int i = 0, n = signatureStrokes.size(); i < n; i++) {
                ArrayList<CellInfo> stroke = signatureStrokes.get(i);
                int pointCount = stroke.size();
                Vector<CellInfo> strokeVector = new Vector<CellInfo>();
                for (int pointNumber = 0; pointNumber < pointCount; pointNumber++) {
                    CellInfo newPoint = stroke.get(pointNumber);
                    strokeVector.addElement(newPoint);
                }
                // add the newly formed stroke vector to the state
                state.signatureStrokes.add(strokeVector);
            }
            // store the size of the signature area
            state.signatureSize = signatureView.getWidth() + "x" + signatureView.getHeight();
            // Set last, so it becomes true only once every stroke and the size were stored without
            // an exception.
            state.signatureSaved = true;
        } catch (Exception e) {
            e.printStackTrace();            
        }
    }

    /**
     * Create the options menu.
     *
     * @param menu Menu
     * @return boolean
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item ids 4 and 5 are the cases handled in onOptionsItemSelected.
        menu.add(Menu.NONE, 4, Menu.NONE, "Erase");
        menu.add(Menu.NONE, 5, Menu.NONE, "About");
        return true;
    }

    /**
     * Handle menu item selection.
     *
     * @param item MenuItem
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
    	// Puts the shared paint back to plain opaque drawing before any action, so later strokes
    	// use no transfer mode and full alpha.
    	strokePaint.setXfermode(null);
    	strokePaint.setAlpha(0xFF);
        switch (item.getItemId()) {
        case 4:
            // Same steps as the clear button: wipe the bitmap, drop local strokes and empty the
            // stored target list.
            signatureView.canvas.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);
            strokes.clear();
            if (StringUtils.isEmpty(recordKey)) 
         	   AppMain.controller.signatureStrokes = new Vector<Vector<CellInfo>>();
            else
         	   AppMain.controller.getCurrentPanel().controlRows.get(recordKey).clear();
        	       // Runs after either branch of the if above.
        	       signatureView.invalidate();
            break;
    	// Id 5 is turned into an AboutDialog by onCreateDialog.
    	case 5:
    		// About
            showDialog(5);
    		break;
        default:
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Invoked before the Options Menu is shown.
     *
     * @param menu Menu
     * @return boolean
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public void onResume()
    {
    	super.onResume();
    	requestFinishIfNeeded();
    }
    
    /**
     * Process events related to system timeout.
     */
    @Override
    public void onUserInteraction() {
    	
		//Increment or reset the inactivity timer
    	if (AppMain.inactivityTimer != null)
    	{
    		AppMain.inactivityTimer.touch();
	    	super.onUserInteraction();
    	}
	}
    
    @Override
    protected void onDestroy() {
		super.onDestroy();
		// Not finishing means the system destroyed this screen. In that case the app is torn down,
		// and AppMain.initNeeded is set so the next splash performs full initialization.
		if (!this.isFinishing()) {
			// A result code distinct from RESULT_OK and RESULT_CANCELED marks a teardown by the
			// system.
			setResult(9999);
	    	AppMain.controller.destroyed = true;
			
			if (AppMain.wakeLock != null && AppMain.wakeLock.isHeld()) 
	    	{
	    		AppMain.wakeLock.release();
	    	}
	    	
	    	if (AppMain.inactivityTimer != null)
	    	{
	    		AppMain.inactivityTimer.stopTimer();
	    	}
	    	// Blocks until the timer thread is no longer alive, so it has stopped before
	    	// initialization is requested again.
	    	while(AppMain.inactivityTimer != null && AppMain.inactivityTimer.isAlive()) {}
	    	
	    	AppMain.initNeeded = true;
	    	finish();
		}
	}
    
    /**
     * Drawing surface whose committed strokes live in an off-screen bitmap; canvas is public so
     * the activity's clear actions can wipe it directly.
     */
    public class SignatureView extends View {
        private Bitmap bitmap;
        private Paint bitmapPaint;
        public Canvas canvas;
        private Path strokePath;
        
        private float lastX;
        private float lastY;
        
        ScreenTag screenTag;
        
        /**
         * Extends the live path only when the finger moved at least 4 pixels on either axis since
         * the last accepted point, curving to the midpoint with the old point as control: from
         * (10,10) to (16,11) adds quadTo(10,10,13,10.5). A move from (10,10) to (12,12) leaves the
         * path and lastX/lastY unchanged, yet every point, truncated to int, still goes into
         * currentStroke.
         */
        private void addPoint(float x, float y)
        {
            float dx = Math.abs(x - lastX);
            float dy = Math.abs(y - lastY);
            if (dx >= 4 || dy >= 4) {
                strokePath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                lastX = x;
                lastY = y;
            }
            if (currentStroke != null)
            {
            	currentStroke.add(new CellInfo((int)x, (int)y));
            }
        }
        
        /**
         * Begins both the visible path and a new point list at the touch-down position.
         */
        private void startStroke(float x, float y)
        {
            strokePath.reset();
            strokePath.moveTo(x, y);
            lastX = x;
            lastY = y;
            lastDownX = x;
            lastDownY = y;
            currentStroke = new ArrayList<CellInfo>();
        	currentStroke.add(new CellInfo((int)x, (int)y));
        }
        
        /**
         * If no move passed the 4-pixel threshold, lastX/lastY still equal the touch-down point,
         * so the stroke counts as a tap and gets a radius-2 filled circle. The path is then
         * finished at the last accepted point, drawn into the bitmap and reset, so afterwards
         * onDraw shows it only from the bitmap.
         */
        private void endStroke()
        {
       		if (lastDownX == lastX && lastDownY == lastY) 
       		{
       			// a single isolated dot is drawn as a small filled circle
       			strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
       			canvas.drawCircle(lastX, lastY, 2, strokePaint);
       			// Style restored so later paths are outlined, not filled.
       			strokePaint.setStyle(Paint.Style.STROKE);
       		}
       		strokePath.lineTo(lastX,lastY);
       		canvas.drawPath(strokePath, strokePaint);
       		strokePath.reset();
            if (currentStroke != null)
            {
            	strokes.add(currentStroke);
            }
        }
        
         /**
          * Reuses the cached bitmap from the ScreenTag of the session's current signature view, so
          * earlier ink stays visible; otherwise creates a blank RGB_565 bitmap sized from density,
          * which onCreate must set first.
          */
         public SignatureView(Context c) {
            super(c);
            View activeView = AppMain.controller.getSignatureView();
            if (activeView != null)
            	this.screenTag = (ScreenTag)activeView.getTag(); 
            if (this.screenTag != null && this.screenTag.cachedBitmap != null) {
            	this.bitmap = this.screenTag.cachedBitmap;
            }
            else {
            	this.bitmap = Bitmap.createBitmap((int)(density*720),(int)(density*250), Bitmap.Config.RGB_565);	
            }
            canvas = new Canvas(this.bitmap);
            strokePath = new Path();
            bitmapPaint = new Paint(Paint.DITHER_FLAG);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Committed strokes from the bitmap first, then the in-progress path on top.
            canvas.drawBitmap(this.bitmap, 0, 0, bitmapPaint);
        	canvas.drawPath(strokePath, strokePaint);
        }
        
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            	startStroke(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
            	addPoint(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                endStroke(); 
                invalidate();
                break;
            }
            // Returning true for every event keeps the move and lift events of a gesture coming to
            // this view.
            return true;
        }
    }

	/**
	 * Only id 5 builds a dialog; any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {

		case 5:
			dialog = new AboutDialog(this);
			break;
		}
		return dialog;
	}

}
