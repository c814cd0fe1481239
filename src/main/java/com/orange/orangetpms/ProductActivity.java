/*
 * Shows the product page: onCreate inflates the layout, stores this instance and its root view in
 * static fields, paints the shared background image, then wires the product menu and the bottom
 * tab bar. Each button is driven by a touch listener reading raw MotionEvent actions rather than a
 * click listener; the tab buttons act on press and the spec button on release. Navigation either
 * starts another activity and finishes this one, or starts one on top and leaves this page on the
 * back stack. onResume refreshes the statics, the screen-on flag and the background, and onDestroy
 * clears the statics and detaches drawables.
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
//                        ProductActivity class	                     //
//////////////////////////////////////////////////////////////////////////
public class ProductActivity extends Activity {
	public static final String TAG = "TPMSProduct";
	/**
	 * Static handles to the live instance and its root layout, read by the listeners and lifecycle
	 * methods; onCreate and onResume set them and onDestroy sets them back to null.
	 */
	public static ProductActivity currentActobj = null;
	public static View CurrentView;
	/**
	 * Decides how the three extra product buttons look; it starts false and nothing in this class
	 * assigns it, so ProdMenuHandle takes the branch that disables and blanks them.
	 */
	private static boolean VendorProduct = false;
	
	Button btn_ProdSpec, btn_ProdDM, btn_ProdWeb, btn_ProdFace;
	// Activity Start
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product);
		CurrentView =findViewById(R.id.layout_Product);
		currentActobj = this;
		// Must follow the CurrentView assignment above, since updateBackground sets the background
		// on that view.
		updateBackground();		
		ProdMenuHandle();
		TabBarHandle();
	}	
	
	// Product Menu Functions Handle 
	private void ProdMenuHandle(){
	    Log.d(TAG,"ProdMenuHandle"); 
	    btn_ProdSpec = (Button)findViewById(R.id.btn_ProdSpec);
	    // 0.8 is the idle opacity; the touch listener below dims the button to 0.5 while pressed
	    // and brings it back to 0.8.
	    btn_ProdSpec.setAlpha((float) 0.8);
	    
		btn_ProdDM = (Button)findViewById(R.id.btn_ProdDM);
		btn_ProdWeb = (Button)findViewById(R.id.btn_ProdWeb);
		btn_ProdFace = (Button)findViewById(R.id.btn_ProdFace);
		if (VendorProduct) {
			btn_ProdDM.setAlpha((float) 0.8);
			btn_ProdWeb.setAlpha((float) 0.8);
			btn_ProdFace.setAlpha((float) 0.8);
		} 
		else{
			// Disabled, transparent and emptied, the three buttons keep their place in the layout
			// but show and do nothing; the color 0xEAEAEA has a zero alpha byte, so its text is
			// fully transparent.
			btn_ProdDM.setEnabled(false);
			btn_ProdDM.setBackgroundResource(android.R.color.transparent);
			btn_ProdDM.setTextColor(0xEAEAEA);
			btn_ProdDM.setText("");
			
			btn_ProdWeb.setEnabled(false);
			btn_ProdWeb.setBackgroundResource(android.R.color.transparent);
			btn_ProdWeb.setTextColor(0xEAEAEA);
			btn_ProdWeb.setText("");
			
			btn_ProdFace.setEnabled(false);
			btn_ProdFace.setBackgroundResource(android.R.color.transparent);
			btn_ProdFace.setTextColor(0xEAEAEA);
			btn_ProdFace.setText("");
		}
		final Button btn_ProdSpec = (Button) findViewById(R.id.btn_ProdSpec);
	    btn_ProdSpec.setOnTouchListener(new View.OnTouchListener() 
	    {
		    public boolean onTouch(View v, MotionEvent event) 
		    {    
		    	switch (event.getAction()) {
		    	// Returning true claims the gesture, which Android requires before it delivers the
		    	// later UP or CANCEL events to this listener.
		    	case MotionEvent.ACTION_DOWN:   // pressed
		    	{
		    		Log.d(TAG,"btn_ProdSpec ACTION_DOWN");
		    		v.setAlpha((float) 0.5);
		    		return true;
		    	}
		    	// Navigation happens on release, so the spec page opens only after a full press;
		    	// this activity is not finished and stays under the spec page on the back stack.
		    	case MotionEvent.ACTION_UP: 
		    	{
		    		v.setAlpha((float) 0.8);
		    		Intent myIntent = new Intent(currentActobj, ProductSpecActivity.class);
		    		currentActobj.startActivity(myIntent);
		    		return true;
		    	}
		    	// The press was aborted, so only the idle opacity is restored and nothing opens.
		    	case MotionEvent.ACTION_CANCEL: 
		    	case MotionEvent.ACTION_OUTSIDE: 
		    	{
		    		v.setAlpha((float) 0.8);
		    		return true;
		    	}
				// Other actions, such as moves, return false and are left to the view.
				default:
					return false;
				}			
		    }
	    });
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
		    	case MotionEvent.ACTION_DOWN:   // pressed
		    	{
		    		Log.d(TAG,"btn_home ACTION_DOWN");
		    		// Goes through onBackPressed so the home tab uses the same return path to the
		    		// main activity as the system back key.
		    		ProductActivity.this.onBackPressed();
		    		return true;
		    	}
		    	// The tab buttons already act on ACTION_DOWN; the rest of the gesture is only
		    	// consumed so it reaches nothing else.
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
		    		// Starting the next tab and then finishing this one keeps tab switches from
		    		// piling activities onto the stack.
		    		Intent myIntent = new Intent(currentActobj, ThemeActivity.class);
		    		currentActobj.startActivity(myIntent);
		    		ProductActivity.this.finish();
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
		    		ProductActivity.this.finish();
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
		    	// The product tab is the current page, so a press is logged and consumed but
		    	// changes nothing.
		    	case MotionEvent.ACTION_DOWN:   // pressed
		    	{
		    		Log.d(TAG,"btn_product ACTION_DOWN");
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
		    		ProductActivity.this.finish();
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
	    
		final Button btn_about = (Button) findViewById(R.id.btn_about);
		btn_about.setOnTouchListener(new View.OnTouchListener() 
		{
		    public boolean onTouch(View v, MotionEvent event) 
		    {    
		    	switch (event.getAction()) {
		    	case MotionEvent.ACTION_DOWN:   // pressed
		    	{
		    		Log.d(TAG,"btn_about ACTION_DOWN");
		    		// Unlike the other tabs, About opens without finish(), so leaving About
		    		// returns to this page.
		    		Intent myIntent = new Intent(currentActobj, AboutActivity.class);
		    		currentActobj.startActivity(myIntent);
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
		// The resource id comes from TPMSMainActivity, so every page shares one background choice.
		int mBackgroundImg = TPMSMainActivity.getBackgroundImg();
		Log.d(TAG,"updateBackground" + mBackgroundImg);
		CurrentView.setBackgroundResource(mBackgroundImg);		       		
	}
	
	// Application onResume
	public void onResume(){
		super.onResume();
		Log.d(TAG,"onResume");
		// Re-pointing the statics on each resume keeps them on the instance in the foreground,
		// even if another instance replaced them in between.
		currentActobj = this;
		CurrentView = findViewById(R.id.layout_Product);
		// The keep-screen-on flag is only added here; nothing in this class clears it, so it stays
		// set for this window.
		if(TPMSMainActivity.mScreenWake)
			currentActobj.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		updateBackground();
	}
		
	//Application onDestroy
	public void onDestroy() {
		Log.d(TAG,"onDestroy()");
		// Nulling the statics lets the activity and its views be collected; a listener that reads
		// currentActobj after this sees null.
		currentActobj = null;
		CurrentView = null;
		super.onDestroy();
		
		 // Walks the view tree to drop drawable callbacks and child views, then only requests a
		 // collection, since System.gc does not guarantee one runs.
		 unbindDrawables(findViewById(R.id.layout_Product));
	     System.gc();        
	}
	
	// Release memory 
	private void unbindDrawables(View view) {
	    // Clearing the callback stops the background drawable from holding a reference back to its
	    // view.
	    if (view.getBackground() != null) {
	        view.getBackground().setCallback(null);    
	    }
	    // AdapterView is skipped because its removeAllViews throws UnsupportedOperationException.
	    if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            // Children are unbound before removeAllViews below, because once removed they can
	            // no longer be reached through getChildAt.
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	        ((ViewGroup) view).removeAllViews();
	    }
	}
	
	// onBackPressed
	public void onBackPressed() {
		Log.d(TAG,"onBackPressed");
		Intent myIntent = new Intent(currentActobj, TPMSMainActivity.class);
		// REORDER_TO_FRONT brings an existing TPMSMainActivity instance forward instead of
		// creating a new one; the super call then finishes this page.
		myIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		currentActobj.startActivity(myIntent);
		super.onBackPressed();		
	}	
}
