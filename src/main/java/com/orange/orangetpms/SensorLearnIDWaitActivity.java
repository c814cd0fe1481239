/*
 * Shows the five-byte ID passed in the intent as ten hex digits, then checks
 * TPMSMainActivity.getmLearnID() once a second and ends with a success or failure message. The
 * IDWaitCountDown runnable re-posts itself on the Handler until the flag is set or the count runs
 * out, then enables the only button, which finishes the activity. The back key is ignored, so that
 * button is the only exit. The static currentActobj and FrameView are set in onCreate and cleared
 * in onDestroy.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.orange.orangep428.R;

public class SensorLearnIDWaitActivity extends Activity 
{
	public static final String TAG = "IDWaitActivity";
	 
	 public static LinearLayout FrameView;
	 public static SensorLearnIDWaitActivity currentActobj = null;
	 
	 TextView IDWaitDisp;
	 Button btn_IDWait;
	 String MenuIDStr;
	 private Handler handler = new Handler();
	 private int IDWaitCntDown = 1;
	 
	 protected void onCreate(Bundle savedInstanceState) 
	 {
		 super.onCreate(savedInstanceState);
		 
		 Log.d(TAG, "onCreate");
		 
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		 setContentView(R.layout.activity_sensorlearnidwait);

		 currentActobj = this;

		 FrameView = (LinearLayout) findViewById(R.id.SensorLearnIDWaitFrame);
		 FrameView.setAlpha((float)0.8);  // 80% 透明度    
		 
		 IDWaitDisp = (TextView) findViewById(R.id.IDWaitMsg);
		 
		 byte[] MenuID = getIntent().getByteArrayExtra(SensorLearnActivity.MENU_ID_STRING);
		 // The extra must hold at least five bytes. Each byte prints as two lowercase hex digits,
		 // and negative bytes print unsigned, so (byte)-1 gives "ff".
		 MenuIDStr = String.format("%02x%02x%02x%02x%02x", MenuID[0], MenuID[1], MenuID[2],MenuID[3],MenuID[4]);
		 IDWaitDisp.setText("Learn by Enter ID\n" + MenuIDStr + "\nProcessing\n");
         
		 //設定以點選題以外不會消失
		 setFinishOnTouchOutside( false );
		 
		 // The count starts at 1 so the first check runs one second after creation.
		 IDWaitCntDown = 1;
		 handler.postDelayed( IDWaitCountDown , 1000 );		// 1 sec
		 
		 btn_IDWait = (Button)findViewById(R.id.btn_IDWait);
		 btn_IDWait.setAlpha((float)0.5); 
		 // The button stays disabled and dimmed until the runnable reaches success or failure.
		 btn_IDWait.setEnabled(false);
		 
		 btn_IDWait.setOnClickListener(new View.OnClickListener() 
		 {
             @Override
             public void onClick(View v) 
             {
                 finish();
             }
		 });
	 }
	 
	 public void onResume()
	 {
		 super.onResume();
		 
		 if (TPMSMainActivity.mScreenWake)
			 currentActobj.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	 }
	 
	 public void onDestroy()
	 {
		 Log.d(TAG, "onDestroy()");
		 
		 // Removing the pending callback keeps the runnable from updating views after destroy.
		 handler.removeCallbacks(IDWaitCountDown);
		 currentActobj = null;
		 FrameView = null;
		 
		 unbindDrawables(findViewById(R.id.layout_SensorLearnIDWait));
		 
		 System.gc();
		 super.onDestroy();
	 }
	 
	 
	@Override
	 
	public void onBackPressed() 
	{
	// 不改寫 super.onBackPressed() 就可以監聽返回鍵     
	}	 
	 
	private void unbindDrawables(View view) 
	{
	    if (view.getBackground() != null) 
	    {
	    	view.getBackground().setCallback(null);
	    }
	    // AdapterView is skipped because it does not support removeAllViews.
	    if (view instanceof ViewGroup 
	    		&& !(view instanceof AdapterView) ) 
	    {        	
	    	for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) 
	        {
	    		unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	        ((ViewGroup) view).removeAllViews();   
	    }
	}
	 
	
	private Runnable IDWaitCountDown = new Runnable()
	{
        @Override
        public void run()
        {
        	if (TPMSMainActivity.getmLearnID())
        	{
        		IDWaitDisp.setText("Learn by Enter ID Success!");
        		btn_IDWait.setAlpha((float)1.0); 
        		btn_IDWait.setEnabled(true);
        	}
        	else if (IDWaitCntDown < 30)
        	{
        		IDWaitDisp.append(".");
        		IDWaitCntDown++;
        		handler.postDelayed(this, 1000);
        	}	
        	else
        	{
        		IDWaitDisp.setText("Learn by Enter ID Fail!");
        		btn_IDWait.setAlpha((float)1.0); 
        		btn_IDWait.setEnabled(true);
        	}
        }
	}; 
	
	
}
