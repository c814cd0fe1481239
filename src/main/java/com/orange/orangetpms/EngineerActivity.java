/*
 * Engineer settings screen that toggles the shared debug-data flag and navigates to the other
 * screens from a tab bar. If Wi-Fi is connected at creation, it downloads a firmware hex file on a
 * background thread into the app's external files directory. The download reads the response line
 * by line, and writeToFile writes each line with CRLF, truncating the file on the first write of
 * this instance and appending after that. openFile wraps a stream in HexInputStream and derives a
 * 20-byte packet count from its available size. The static currentActobj and CurrentView are set
 * in onCreate, read by the listeners and updateBackground, and currentActobj is cleared in
 * onDestroy.
 */
package com.orange.orangetpms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.orange.orangep428.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class EngineerActivity extends Activity{
	public final static String TAG = "EngineerActivity";
	/**
	 * Static references to the layout root and the live instance; onCreate must set them before
	 * updateBackground and the tab listeners use them.
	 */
	public static View CurrentView;
	Button btn_DebugData;
	public static EngineerActivity currentActobj=null;
	/**
	 * Packet size used by getNumberOfPackets to split the hex data.
	 */
	private final int BYTES_IN_ONE_PACKET = 20;
	HexInputStream mFileStream;
	private long mFileSize = 0;
	private long mTotalPackets = 0;
	/**
	 * False until the first writeToFile call of this instance, which then truncates OtaFile; every
	 * later call appends.
	 */
	private boolean FileRdy = false;
	private String OtaFile = "OtaFile.hex";
	private String OtaUrl = "http://firmware.example/P428F.W/ble_app_template.hex";
	
	
	@Override
	protected void onCreate(final Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_engineer);
        CurrentView=findViewById(R.id.layout_Engineer);
        currentActobj=this;
        // updateBackground reads CurrentView, so it must follow the assignments above.
        updateBackground();
        MoreMenuHandle();
        TabBarHandle();
        // The download runs only if Wi-Fi is connected at creation, and on its own thread, so
        // onCreate returns before the file is written.
        if(CheckWifi())
        	DownloadTextFiles();

        
	}
	
	/**
	 * Checks only the Wi-Fi network, so a connection over mobile data returns false.
	 */
	private boolean CheckWifi(){
		ConnectivityManager connManager = (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE );
    	NetworkInfo mWifi = connManager.getNetworkInfo( ConnectivityManager.TYPE_WIFI );
    	return mWifi.isConnected();
	}
	
	/**
	 * Fetches OtaUrl on a new thread into an in-memory buffer in reads of up to 1024 bytes,
	 * logging the accumulated buffer after each read. Nothing is written to disk. Failures are
	 * printed, and the connection is disconnected in finally.
	 */
	public void DownloadFiles() {
		   Thread mThread = new Thread()
		   {
		        @Override
		        public void run() 
		        {
		            HttpURLConnection c = null;
		            try 
		            {
		                URL u = new URL(OtaUrl);
		                c = (HttpURLConnection) u.openConnection();
		                c.setRequestMethod("GET");
		                c.connect();
		                InputStream in = c.getInputStream();

		                final ByteArrayOutputStream bo = new ByteArrayOutputStream();
		                byte[] buffer = new byte[1024];
		                int count;
		                while ((count = in.read(buffer)) > 0)
		                {
		                	bo.write(buffer, 0, count);
		                	Log.d("EngineerActivity", bo.toString());
		                }
		                in.close();
		            } 
		            catch (MalformedURLException e) 
		            {
		                e.printStackTrace();
		            } 
		            catch (ProtocolException e) 
		            {
		                e.printStackTrace();
		            } 
		            catch (IOException e) 
		            {
		                e.printStackTrace();
		            }
		            finally
		            {
		                if (c != null)
		                	c.disconnect();
		            }
		        }
		   };
		   mThread.start();
		   return;
		  
	}
	
	/**
	 * Fetches OtaUrl on a new thread and copies it line by line into OtaFile. readLine strips line
	 * endings, so each line is written back with CRLF. An error is logged and ends the copy,
	 * leaving any lines already written in the file.
	 */
	public void DownloadTextFiles() {
		   Thread mThread = new Thread(){
		        @Override
		        public void run() 
		        {
		            HttpURLConnection c = null;
		            try 
		            {
		            	URL u = new URL(OtaUrl);
		                c = (HttpURLConnection) u.openConnection();
		                c.setRequestMethod("GET");
		                c.connect();
		                InputStream in = c.getInputStream();
		                String str;
		                BufferedReader inbuf = new BufferedReader(new InputStreamReader(in) );
		                while((str = inbuf.readLine()) != null) {
		                	Log.d("EngineerActivity", str);
		                	writeToFile(str+"\r\n");
		                }
		                in.close();
		            } 
		            catch (MalformedURLException mue) { Log.e(TAG, "DownloadTextFiles " + mue); }
		            catch (IOException ioe) { Log.e(TAG, "DownloadTextFiles " + ioe); }
		            finally { if (c != null) c.disconnect(); }
		        }
		   };
		   mThread.start();
		   return;
	}
	
	/**
	 * Wraps the stream in HexInputStream, then records available() as the file size and derives
	 * the packet count from it. An IOException is logged and leaves mFileSize and mTotalPackets
	 * unchanged.
	 */
	public void openFile(InputStream uri) 
	{
		try 
		{
			mFileStream = new HexInputStream(uri);
			mFileSize = mFileStream.available();
			mTotalPackets = getNumberOfPackets();
			Log.d(TAG, "File Size: " + mFileSize);
			Log.d(TAG, "mTotalPackets: " + mTotalPackets);
		} 
		catch (IOException e) 
		{
			Log.e(TAG, "OTA_ERROR_FILE_OPEN " + e);
		}
	}

	/**
	 * Ceiling division of mFileSize by 20. For example, 45 bytes gives 45 / 20 = 2 with remainder
	 * 5, so 3 packets, while 40 bytes gives exactly 2 and 0 bytes gives 0.
	 */
	private int getNumberOfPackets() 
	{
		int numOfPackets = (int) (mFileSize / BYTES_IN_ONE_PACKET);
		if(mFileSize % BYTES_IN_ONE_PACKET > 0) 
		{
			numOfPackets += 1;
		}
		return numOfPackets;

	}
	
	private void writeToFile(String data) {
	    try {
	    	// The file is kept in the app-specific external files directory under the fixed name
	    	// in OtaFile.
	    	File file = new File(getExternalFilesDir(null), OtaFile);
	    	FileOutputStream FOS;
	    	// The first write of a run overwrites the file, later writes append
	    	if(!FileRdy){
	    		FileRdy = true;
	    		FOS = new FileOutputStream(file,false);
	    	}else{
	    		FOS = new FileOutputStream(file,true);
	    	}
	        OutputStreamWriter OSWriter = new OutputStreamWriter(FOS);
	        OSWriter.write(data);
	        OSWriter.flush();
	        OSWriter.close();
	        FOS.close();
	    }
	    catch (IOException e) {
	        Log.e("Exception", "File write failed: " + e.toString());
	    } 
	}
	
	/**
	 * Sets up the debug-data toggle. ACTION_DOWN dims the button to 0.5 alpha with the pressed
	 * image. ACTION_UP restores 0.8 alpha and flips TPMSMainActivity's flag between 1 and 0,
	 * showing the matching image. CANCEL or OUTSIDE only restores the alpha and leaves the flag
	 * unchanged.
	 */
	private void MoreMenuHandle() {
		Log.d(TAG, "MoreMenuHandle");
		
		btn_DebugData = (Button) findViewById(R.id.btn_DebugData);
		btn_DebugData.setAlpha(0.8f);
		// When the flag is not 1, the layout's own background for the button is kept.
		if(TPMSMainActivity.getmDebugData() == 1)
		btn_DebugData.setBackgroundResource(R.drawable.menu_80x800_checkup);

		((Button) findViewById(R.id.btn_DebugData)).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean flag = false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
	        		flag = true;
	        		Log.d(TAG, "btn_DebugData ACTION_DOWN");
	                btn_DebugData.setAlpha(0.5f);
	                btn_DebugData.setBackgroundResource(R.drawable.menu_80x800_checkdown);
	                break;
				
        		case MotionEvent.ACTION_UP:
        			flag = true;
        			btn_DebugData.setAlpha(0.8f);
        			if(TPMSMainActivity.getmDebugData() == 1){
                    	btn_DebugData.setBackgroundResource(R.drawable.menu_80x800_uncheck);
                    	TPMSMainActivity.setmDebugData(0);
        			}else{
        				btn_DebugData.setBackgroundResource(R.drawable.menu_80x800_checkup);
        				TPMSMainActivity.setmDebugData(1);
        			}
        			break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					flag = true;
					btn_DebugData.setAlpha(0.8f);
					break;
				}
				return flag;
			}
		});
	}
	
	/**
	 * Each tab button acts on ACTION_DOWN: it starts the target screen through currentActobj,
	 * finishes this activity, and falls through to mark the event handled, so later UP or CANCEL
	 * events only return true.
	 */
	private void TabBarHandle() {
		Log.d(TAG, "TabBarHandle");
		((Button) findViewById(R.id.btn_home)).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean flag = false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
	        		flag = true;
	        		Log.d(TAG, "btn_home ACTION_DOWN");
	        		Intent intent = new Intent(currentActobj, TPMSMainActivity.class);
					// REORDER_TO_FRONT brings an existing main activity instance forward instead
					// of stacking a new one.
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					currentActobj.startActivity(intent);
					EngineerActivity.this.finish();
				
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
        		case MotionEvent.ACTION_UP:
        			flag = true;
        			break;
				}
				return flag;
			}
		});
		((Button) findViewById(R.id.btn_theme)).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean flat = false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
	        		flat = true;
	        		Log.d(TAG, "btn_theme ACTION_DOWN");
	        		Intent intent = new Intent(currentActobj, ThemeActivity.class);
					currentActobj.startActivity(intent);
					EngineerActivity.this.finish();
				
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
        		case MotionEvent.ACTION_UP:
        			flat = true;
        			break;
				}
				return flat;
			}
		});
		((Button) findViewById(R.id.btn_carowner)).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean flat = false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
	        		flat = true;
	        		Log.d(TAG, "btn_carowner ACTION_DOWN");
	        		Intent intent = new Intent(currentActobj, CarOwnerActivity.class);
					currentActobj.startActivity(intent);
					EngineerActivity.this.finish();
				
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
        		case MotionEvent.ACTION_UP:
        			flat = true;
        			break;
				}
				return flat;
			}
		});
		((Button) findViewById(R.id.btn_product)).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean flat = false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
	        		flat = true;
	        		Log.d(TAG, "btn_product ACTION_DOWN");
	        		Intent intent = new Intent(currentActobj, ProductActivity.class);
					currentActobj.startActivity(intent);
					EngineerActivity.this.finish();
				
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
        		case MotionEvent.ACTION_UP:
        			flat = true;
        			break;
				}
				return flat;
			}
		});
		((Button) findViewById(R.id.btn_more)).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean flat = false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
	        		flat = true;
	        		Log.d(TAG, "btn_more ACTION_DOWN");
	        		Intent intent = new Intent(currentActobj, MoreActivity.class);
					currentActobj.startActivity(intent);
					EngineerActivity.this.finish();
				
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
	    		case MotionEvent.ACTION_UP:
	    			flat = true;
	    			break;
				}
				return flat;
			}
		});
		
		
		((Button) findViewById(R.id.btn_back)).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean flat = false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
	        		flat = true;
	        		Log.d(TAG, "btn_back ACTION_DOWN");
					// Goes through the overridden onBackPressed, so the back tab opens
					// MoreSettingActivity just as the hardware back key does.
					onBackPressed();
				
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
	    		case MotionEvent.ACTION_UP:
	    			flat = true;
	    			break;
				}
				return flat;
			}
		});
	}
	
	/**
	 * The background resource id comes from TPMSMainActivity and is applied to the layout root
	 * held in CurrentView.
	 */
	private void updateBackground() {
		int mBackgroundImg = TPMSMainActivity.getBackgroundImg();
		Log.d(TAG, "updateBackground" + mBackgroundImg);
	    CurrentView.setBackgroundResource(mBackgroundImg);
	 }
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		
		// The keep-screen-on flag is only added here and is not cleared by this activity.
		if (TPMSMainActivity.mScreenWake){
			currentActobj.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	    // Applied again on resume so a background changed on another screen shows on return.
	    updateBackground();
	}
	
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		// Cleared so the static field no longer refers to the destroyed activity.
		currentActobj=null;
		unbindDrawables(findViewById(R.id.layout_Engineer));
		System.gc();
		super.onDestroy();
	}
	
	/**
	 * Recursively clears each background drawable's callback and empties ViewGroups after their
	 * children; AdapterView is not emptied because it does not support removeAllViews.
	 */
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
	
	@Override
	public void onBackPressed() {
		Log.d(TAG,"onBackPressed");
		// Back leads to MoreSettingActivity: it is started first, then super.onBackPressed
		// finishes this activity.
		Intent intent = new Intent(currentActobj, MoreSettingActivity.class);
        currentActobj.startActivity(intent);
        super.onBackPressed();
	}
}
