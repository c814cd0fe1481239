/*
 * Shows a count-down while a deflation learn runs, polling TPMSMainActivity.getmLearnDeflate once
 * a second through the DeflateCountDown runnable on a Handler. onCreate posts the first poll; each
 * poll either finishes with RESULT_OK once the flag is set or steps the image and reposts itself,
 * until the counter reaches 30. Back presses and outside touches are ignored, so only the runnable
 * closes the screen, and onDestroy removes any pending poll.
 */
package com.orange.orangetpms;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.orange.orangep428.R;

public class SensorLearnDeflateActivity extends Activity{
	public static SensorLearnDeflateActivity currentActobj;
	public static final String TAG = "DeflateActivity";	
	public static LinearLayout FrameView;  
	public static ImageView CountDownView;
	private Handler handler = new Handler();
	/**
	 * Counts polls so far; starting at 1 means the first poll shows the image whose resource id is
	 * one below number30.
	 */
	private int ImgCntDown = 1; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG,"onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sensorlearndeflate);
		currentActobj = this;
		FrameView = (LinearLayout)findViewById(R.id.CountDownImgFrame);
		setFinishOnTouchOutside(false);
		FrameView.setAlpha(0.8F);
		CountDownView = (ImageView)findViewById(R.id.CountDownImg);
		CountDownView.setImageResource(R.drawable.number30);
		ImgCntDown = 1;
		handler.postDelayed(DeflateCountDown, 1000);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(TPMSMainActivity.mScreenWake)
		{
			currentActobj.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG,"onDestroy()");		
		// Removing the pending poll keeps it from running after the static views are nulled.
		handler.removeCallbacks(DeflateCountDown);
		currentActobj = null;
		FrameView = null;		 
		CountDownView = null;
		unbindDrawables(findViewById(R.id.layout_SensorLearnDeflate));
		System.gc();
		super.onDestroy();		
	}
	
	/**
	 * Left empty so the user cannot leave before the count-down ends.
	 */
	@Override
	public void onBackPressed() {
	}
	private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);        
        }
        
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }
	private Runnable DeflateCountDown = new Runnable() {
	    public void run() {
			boolean mLearnDeflate;
			mLearnDeflate = TPMSMainActivity.getmLearnDeflate();
			// With posts at one second, polls run with ImgCntDown from 1 to 29 and step the image,
			// and the poll with 30 finishes, about 30 seconds after onCreate.
			if ( ImgCntDown < 30 )
			{
				if(mLearnDeflate)
				{
					setResult(Activity.RESULT_OK);
					finish();
				}
				else
				{
					// step the count-down image once per second
					CountDownView.setImageResource((R.drawable.number30 - ImgCntDown));					
					ImgCntDown += 1;
					handler.postDelayed(this, 1000);
				}			
			}
			else
			{
				// The result is OK on timeout too; SensorLearnActivity reads the learn flag itself
				// to decide between success and fail.
				setResult(Activity.RESULT_OK);
				finish();
			}			
	    }
	};
}
