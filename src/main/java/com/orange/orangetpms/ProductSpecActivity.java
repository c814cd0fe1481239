/*
 * Shows the product specification page that ProductActivity opens, following the same pattern:
 * onCreate stores this instance and its root view in statics, applies the shared background, and
 * wires the tab bar plus a back button through touch listeners that act on ACTION_DOWN. The back
 * button and the product tab both return through onBackPressed, which starts ProductActivity and
 * then finishes this page. Home goes straight to TPMSMainActivity with the reorder flag, and
 * theme, car owner and more each start their page and finish this one. onResume reapplies the
 * screen-on flag and the background, and onDestroy clears the statics and detaches drawables.
 */
package com.orange.orangetpms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;

import com.orange.orangep428.R;

//////////////////////////////////////////////////////////////////////////
//                     ProductSpecActivity class	                    //
//////////////////////////////////////////////////////////////////////////
public class ProductSpecActivity extends Activity {
	public static final String TAG = "TPMSProductSpec";
	/**
	 * Static handles set in onCreate and nulled in onDestroy; onResume here reads currentActobj
	 * without reassigning it.
	 */
	public static ProductSpecActivity currentActobj = null;
	public static View CurrentView;
	
	// Activity Start
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_productspec);
		CurrentView =findViewById(R.id.layout_ProductSpec);
		currentActobj = this;
		// Runs after CurrentView is set, since the background is applied to that view.
		updateBackground();		
		TabBarHandle();
	}	
	
	// Tab Bar Handle, Switch Activities by buttons
	private void TabBarHandle(){
	    Log.d(TAG,"TabBarHandle"); 
		final Button btn_home = (Button) findViewById(R.id.btn_home);
		btn_home.setOnTouchListener(new View.OnTouchListener() 
		{
		    public boolean onTouch(View v, MotionEvent event) 
		    {    
		    	switch (event.getAction()) {
		    	// Acting on press rather than release switches the page as soon as the finger
		    	// lands; the cases below only consume the rest of the gesture.
		    	case MotionEvent.ACTION_DOWN:   // pressed
		    	{
		    		Log.d(TAG,"btn_home ACTION_DOWN");
		    		Intent myIntent = new Intent(currentActobj, TPMSMainActivity.class);
		    		// The reorder flag brings an existing main activity forward instead of
		    		// creating a new one, and finish() removes this page; unlike the product tab,
		    		// home does not go through onBackPressed, so ProductActivity is not started on
		    		// the way.
		    		myIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		    		currentActobj.startActivity(myIntent);
		    		ProductSpecActivity.this.finish();
		    		return true;
		    	}
		    	case MotionEvent.ACTION_UP: 
		    	case MotionEvent.ACTION_CANCEL: 
		    	case MotionEvent.ACTION_OUTSIDE: 
		    	{
		    		return true;
		    	}
				default:
					return false;
				}			
		    }
		});	
		
		final Button btn_theme = (Button) findViewById(R.id.btn_theme);
	    btn_theme.setOnTouchListener(new View.OnTouchListener() 
	    {
		    public boolean onTouch(View v, MotionEvent event) 
		    {    
		    	switch (event.getAction()) {
		    	case MotionEvent.ACTION_DOWN:   // pressed
		    	{
		    		Log.d(TAG,"btn_theme ACTION_DOWN");
		    		Intent myIntent = new Intent(currentActobj, ThemeActivity.class);
		    		currentActobj.startActivity(myIntent);
		    		ProductSpecActivity.this.finish();
		    		return true;
		    	}
		    	case MotionEvent.ACTION_UP: 
		    	case MotionEvent.ACTION_CANCEL: 
		    	case MotionEvent.ACTION_OUTSIDE: 
		    	{
		    		return true;
		    	}
				default:
					return false;
				}			
		    }
	    });					
	    
		final Button btn_carowner = (Button) findViewById(R.id.btn_carowner);
		btn_carowner.setOnTouchListener(new View.OnTouchListener() 
		{
		    public boolean onTouch(View v, MotionEvent event) 
		    {    
		    	switch (event.getAction()) {
		    	case MotionEvent.ACTION_DOWN:   // pressed
		    	{
		    		Log.d(TAG,"btn_carowner ACTION_DOWN");
		    		Intent myIntent = new Intent(currentActobj, CarOwnerActivity.class);
		    		currentActobj.startActivity(myIntent);
		    		ProductSpecActivity.this.finish();
		    		return true;
		    	}
		    	case MotionEvent.ACTION_UP: 
		    	case MotionEvent.ACTION_CANCEL: 
		    	case MotionEvent.ACTION_OUTSIDE: 
		    	{	    			    		
					return true;
		    	}
				default:
					return false;
				}			
		    }
	    });	
	    
		final Button btn_product = (Button) findViewById(R.id.btn_product);
		btn_product.setOnTouchListener(new View.OnTouchListener() 
		{
		    public boolean onTouch(View v, MotionEvent event) 
		    {    
		    	switch (event.getAction()) {
		    	case MotionEvent.ACTION_DOWN:   // pressed
		    	{
		    		Log.d(TAG,"btn_product ACTION_DOWN");
		    		// The product tab leads back to the product page, so it reuses the same path
		    		// as the back button.
		    		ProductSpecActivity.this.onBackPressed();
		    		return true;
		    	}
		    	case MotionEvent.ACTION_UP: 
		    	case MotionEvent.ACTION_CANCEL: 
		    	case MotionEvent.ACTION_OUTSIDE: 
		    	{
		    		return true;
		    	}
				default:
					return false;
				}			
		    }
	    });
		
		final Button btn_more = (Button) findViewById(R.id.btn_more);
	    btn_more.setOnTouchListener(new View.OnTouchListener() 
	    {
		    public boolean onTouch(View v, MotionEvent event) 
		    {    
		    	switch (event.getAction()) {
		    	case MotionEvent.ACTION_DOWN:   // pressed
		    	{
		    		Log.d(TAG,"btn_more ACTION_DOWN");
		    		Intent myIntent = new Intent(currentActobj, MoreActivity.class);
		    		currentActobj.startActivity(myIntent);
		    		ProductSpecActivity.this.finish();
		    		return true;
		    	}
		    	case MotionEvent.ACTION_UP: 
		    	case MotionEvent.ACTION_CANCEL: 
		    	case MotionEvent.ACTION_OUTSIDE: 
		    	{	    			    		
					return true;
		    	}
				default:
					return false;
				}			
		    }
	    });
		    
		// A button that ProductActivity does not have; it behaves exactly like the product tab.
		final Button btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnTouchListener(new View.OnTouchListener() 
		{		
		    public boolean onTouch(View v, MotionEvent event) 
		    {    
		    	switch (event.getAction()) {
		    	case MotionEvent.ACTION_DOWN:   // pressed
		    	{
		    		Log.d(TAG,"btn_back ACTION_DOWN");
		    		ProductSpecActivity.this.onBackPressed();	
		    		return true;
		    	}
		    	case MotionEvent.ACTION_UP: 
		    	case MotionEvent.ACTION_CANCEL: 
		    	case MotionEvent.ACTION_OUTSIDE: 
		    	{		    		
		    		return true;
		    	}
				default:
					return false;
				}			
		    }
	    });	
	}	
	
	// Set background image
	private void updateBackground(){
		// The background resource id is read from TPMSMainActivity on every call, so a change made
		// on another page shows on the next resume.
		int mBackgroundImg = TPMSMainActivity.getBackgroundImg();
		Log.d(TAG,"updateBackground" + mBackgroundImg);
		CurrentView.setBackgroundResource(mBackgroundImg);		       		
	}
		
	// Application onResume
	public void onResume(){
		super.onResume();
		Log.d(TAG,"onResume");
		// Only adds the keep-screen-on flag; nothing in this class removes it.
		if(TPMSMainActivity.mScreenWake)
			currentActobj.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		updateBackground();
	}
		
	//Application onDestroy
	public void onDestroy() {
		Log.d(TAG,"onDestroy()");
		// Here the statics are cleared and the views unbound before super.onDestroy, while the
		// layout can still be looked up.
		currentActobj = null;		
		CurrentView = null;
		
		unbindDrawables(findViewById(R.id.layout_ProductSpec));
	    System.gc();	    
		super.onDestroy();
	}
	
	// Release memory 
	private void unbindDrawables(View view) {
	    if (view.getBackground() != null) {
	        view.getBackground().setCallback(null);    
	    }
	    // AdapterView is skipped because its removeAllViews throws UnsupportedOperationException.
	    if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	        ((ViewGroup) view).removeAllViews();
	    }
	}
		
	// onBackPressed
	public void onBackPressed() {
		Log.d(TAG,"onBackPressed");
		// A plain intent, without the reorder flag used for home, reopens the product page; the
		// super call then finishes this page.
		Intent myIntent = new Intent(currentActobj, ProductActivity.class);
		currentActobj.startActivity(myIntent);
		super.onBackPressed();		
	}	
}
