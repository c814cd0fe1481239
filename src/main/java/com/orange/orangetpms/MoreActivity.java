/*
 * Shows the More menu screen. onCreate loads the layout, applies the background image taken from
 * TPMSMainActivity, and attaches touch listeners to five menu buttons and to the bottom tab bar;
 * most of these listeners start another activity. The default button calls
 * TPMSMainActivity.setDefault(). When the main activity is then in STATE_CMD, a progress dialog is
 * shown while a Timer polls every 500 ms for STATE_READY, and the dialog is dismissed on success
 * or replaced by an alert once the count limit is reached. The static currentActobj and
 * CurrentView are set in onCreate and onResume and cleared in onDestroy, and both onBackPressed
 * and onDestroy stop the timer.
 */
package com.orange.orangetpms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;

import com.orange.orangep428.R;

import java.util.Timer;
import java.util.TimerTask;

public class MoreActivity extends Activity {
    public final static boolean DEBUG = false;
    private final static String TAG = "TPMSMore";
    /**
     * Shared static pointer to the live instance; every listener uses it as the context for the
     * Intent it builds and to call startActivity.
     */
    private static MoreActivity currentActobj;
    /**
     * Root layout whose background updateBackground replaces; it is reassigned in onResume and
     * nulled in onDestroy.
     */
    private static View CurrentView;
    /**
     * This flag is private and only read in this class, so with its declared value of false
     * MoreMenuHandle always disables and blanks the register button.
     */
    private static boolean VendorProduct = false;
    /**
     * Poll limit for the readiness check. CmdCntDown starts at 1 and the period is 500 ms, so the
     * 30th tick, about 14.5 s after start, finds the count at 30 and shows the failure alert.
     */
    private static final int SetCntMax = 30;

    /**
     * A delay of 0 means the first poll runs as soon as the task is scheduled.
     */
    private static final int CHKCmdDelay = 0; // ms
    private static final int CHKCmdPeriod = 500; // ms
    /**
     * Poll counter advanced by the timer task; CheckCmdTXRdy and stopCHKCmdTimer both reset it to
     * 1.
     */
    private int CmdCntDown = 1;
    /**
     * Progress dialog shown while waiting for the command; it is created on the UI thread and
     * dismissed from the timer task.
     */
    private Dialog CmdRdyDlg;
    /**
     * The Timer and its task stay null while no poll runs. startCHKCmdTimer creates them and
     * stopCHKCmdTimer cancels and nulls them, and that null check is how a fresh start is
     * recognised.
     */
    private Timer mCHKCmdTimer = null;
    private TimerTask mCHKCmdTimerTask = null;

    Button btn_MoreSetting, btn_MoreQA, btn_MoreTireKnow,btn_MoreRegister,btn_MoreDefault;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);
        // CurrentView must be set before updateBackground, which dereferences it.
        CurrentView = findViewById(R.id.layout_More);
        currentActobj = this;
        updateBackground();
        MoreMenuHandle();
        TabBarHandle();
    }

    /**
     * Looks up the five menu buttons and sets their resting alpha of 0.8. Each listener dims its
     * button to 0.5 while pressed and restores 0.8 on release, cancel or outside touch, and it
     * acts only on ACTION_UP.
     */
    private void MoreMenuHandle() {
        btn_MoreSetting = (Button) findViewById(R.id.btn_MoreSetting);
        btn_MoreQA = (Button) findViewById(R.id.btn_MoreQA);
        btn_MoreTireKnow = (Button) findViewById(R.id.btn_MoreTireKnow);
        btn_MoreRegister = (Button) findViewById(R.id.btn_MoreRegister);
        btn_MoreDefault = (Button) findViewById(R.id.btn_MoreDefault);

        btn_MoreSetting.setAlpha((float) 0.8);
        btn_MoreQA.setAlpha((float) 0.8);
        btn_MoreTireKnow.setAlpha((float) 0.8);
        btn_MoreDefault.setAlpha((float) 0.8);
        // Only the register button depends on VendorProduct; when the flag is false the button is
        // disabled, given a transparent background and emptied of text instead of being dimmed.
        if(VendorProduct) //vendor product
            btn_MoreRegister.setAlpha((float) 0.8);
        else
        {
            btn_MoreRegister.setEnabled(false);
            btn_MoreRegister.setBackgroundResource(android.R.color.transparent);
            btn_MoreRegister.setTextColor(0xeaeaea);
            btn_MoreRegister.setText("");
        }

        ((Button) findViewById(R.id.btn_MoreSetting)).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true for DOWN, UP, CANCEL and OUTSIDE keeps this listener receiving
                // the gesture; any other action, such as a move, returns false and is left to the
                // view.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha((float) 0.5);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setAlpha((float) 0.8);
                        //Jump to Acitivity
                        Intent intent = new Intent(currentActobj, MoreSettingActivity.class);
                        currentActobj.startActivity(intent);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        v.setAlpha((float) 0.8);
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });

        ((Button) findViewById(R.id.btn_MoreQA)).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha((float) 0.5);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setAlpha((float) 0.8);
                        //Jump to Acitivity
                        Intent intent = new Intent(currentActobj, MoreQAListActivity.class);
                        currentActobj.startActivity(intent);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        v.setAlpha((float) 0.8);
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });

        ((Button) findViewById(R.id.btn_MoreTireKnow)).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha((float) 0.5);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setAlpha((float) 0.8);
                        //Jump to Acitivity
                        Intent intent = new Intent(currentActobj, MoreTKListActivity.class);
                        currentActobj.startActivity(intent);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        v.setAlpha((float) 0.8);
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });

        ((Button) findViewById(R.id.btn_MoreRegister)).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha((float) 0.5);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setAlpha((float) 0.8);
                        //Jump to Acitivity
                        Intent intent = new Intent(currentActobj, MoreRegActivity.class);
                        currentActobj.startActivity(intent);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        v.setAlpha((float) 0.8);
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });

        ((Button) findViewById(R.id.btn_MoreDefault)).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha((float) 0.5);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setAlpha((float) 0.8);
                        // The reset is requested first. The readiness poll starts only if the main
                        // activity is then in STATE_CMD; otherwise the tap ends here with no
                        // dialog.
                        TPMSMainActivity.setDefault();
                        if( TPMSMainActivity.mState == TPMSMainActivity.STATE_CMD)
                        {
                            // Touch callbacks run on the UI thread, and CheckCmdTXRdy relies on
                            // that.
                            CheckCmdTXRdy(); 
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        v.setAlpha((float) 0.8);
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });
    }

    /**
     * Wires the bottom tab bar. Unlike the menu buttons, these listeners act on ACTION_DOWN and
     * then fall through to the shared break, so the press is consumed.
     */
    private void TabBarHandle() {
        /*
        **  Home Button
        */
        ((Button) findViewById(R.id.btn_home)).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d(TAG, "btn_home ACTION_DOWN");
                        // Goes through onBackPressed so that the poll timer is stopped and the
                        // main activity is reordered to the front before this screen finishes.
                        onBackPressed();
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });

        /*
        ** Theme Button
        */
        ((Button) findViewById(R.id.btn_theme)).setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d(TAG, "btn_theme ACTION_DOWN");
                        //Jump to Acitivity
                        Intent intent = new Intent(currentActobj, ThemeActivity.class);
                        currentActobj.startActivity(intent);
                        // Calling finish after startActivity replaces this screen with the theme
                        // screen instead of stacking it; the car owner and product buttons do the
                        // same.
                        finish();
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });

        /*
        ** CarOwner Button
        */
        ((Button) findViewById(R.id.btn_carowner)).setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //Jump to Acitivity
                        Intent intent = new Intent(currentActobj, CarOwnerActivity.class);
                        currentActobj.startActivity(intent);
                        finish();
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });

        ((Button) findViewById(R.id.btn_product)).setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //Jump to Acitivity
                        Intent intent = new Intent(currentActobj, ProductActivity.class);
                        currentActobj.startActivity(intent);
                        finish();
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });

        ((Button) findViewById(R.id.btn_more)).setOnTouchListener(new OnTouchListener() {
            // Consumes every handled touch without acting, so pressing this tab here does nothing.
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });

        ((Button) findViewById(R.id.btn_about)).setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //Jump to Acitivity
                        Intent intent = new Intent(currentActobj, AboutActivity.class);
                        // There is no finish here, so this screen stays beneath the about screen
                        // and shows again when that screen closes.
                        currentActobj.startActivity(intent);
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });

    }

    /**
     * Reads the background resource id from TPMSMainActivity on each call, so a change made
     * elsewhere appears on the next onResume.
     */
    private void updateBackground() {
       int mBackgroundImg = TPMSMainActivity.getBackgroundImg();
       CurrentView.setBackgroundResource(mBackgroundImg);
    }
    /**
     * Called from the touch handler on the UI thread, where runOnUiThread runs the runnable at
     * once. CmdRdyDlg is therefore assigned before the timer's first tick, which has no delay, can
     * dismiss it.
     */
    private void CheckCmdTXRdy()
     {
        Log.d(TAG, "CheckCmdTXRdy");
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                CmdRdyDlg = ProgressDialog.show(MoreActivity.this, getResources().getString(R.string.chktxcmd_title), getResources().getString(R.string.chktxcmd_msg), true);
            }
        });
        // The count is restarted even if a poll is already scheduled, because startCHKCmdTimer
        // then adds no second task.
        CmdCntDown = 1;
        startCHKCmdTimer();
     }

    private void startCHKCmdTimer() {
        // The Timer and task are created only when absent, so a call while a poll is running
        // leaves the existing schedule unchanged.
        if (mCHKCmdTimer == null) {
            mCHKCmdTimer = new Timer();
        }
        if (mCHKCmdTimerTask == null) {
            mCHKCmdTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Each tick below the limit either finishes on STATE_READY or counts one more
                    // failed check. For example, starting from 1, twenty-nine unready ticks bring
                    // the count to 30, and the next tick takes the failure branch.
                    if (CmdCntDown < SetCntMax) {
                        if (TPMSMainActivity.getmState() == TPMSMainActivity.STATE_READY) {
                            // This runs on the Timer thread, not on the UI thread.
                            CmdRdyDlg.dismiss();
                            stopCHKCmdTimer();
                        } else {
                            CmdCntDown++;
                        }
                    } else {
                        CmdRdyDlg.dismiss();
                        // Building and showing the alert needs the UI thread, so it is posted
                        // there; its OK button only closes the alert.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(MoreActivity.this)
                                        .setTitle(R.string.chktxcmd_title)
                                        .setMessage(R.string.chktxcmd_fail)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert).show();
                            }
                        });
                        // Cancelling from inside the task's own run stops any further ticks after
                        // this one.
                        stopCHKCmdTimer();
                    }
                }
            };
            mCHKCmdTimer.schedule(mCHKCmdTimerTask, CHKCmdDelay, CHKCmdPeriod);
        }
    }

    /**
     * Cancels and drops both objects, because a cancelled Timer cannot schedule again, and the
     * next startCHKCmdTimer builds new ones. When no poll is running, only the counter reset has
     * any effect.
     */
    private void stopCHKCmdTimer() {
        CmdCntDown = 1;
        if (mCHKCmdTimer != null) {
            mCHKCmdTimer.cancel();
            mCHKCmdTimer = null;
        }
        if (mCHKCmdTimerTask != null) {
            mCHKCmdTimerTask.cancel();
            mCHKCmdTimerTask = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Points the shared statics back at this instance, since another MoreActivity may have
        // replaced or cleared them.
        currentActobj = this;
        CurrentView = findViewById(R.id.layout_More);
        // The keep-screen-on flag follows TPMSMainActivity.mScreenWake and is only ever added
        // here.
        if (TPMSMainActivity.mScreenWake)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        updateBackground();
    }

    @Override
    public void onDestroy() {
        // Polling stops first so that no later tick touches the dialog after teardown begins.
        stopCHKCmdTimer();
        currentActobj = null;
        CurrentView = null;
        // Detaches drawables and child views so the layout tree no longer holds references back to
        // this activity.
        unbindDrawables(findViewById(R.id.layout_More));
        System.gc();
        super.onDestroy();
    }

    /**
     * Recursively clears each background drawable's callback, depth first, then empties each
     * ViewGroup. AdapterView is skipped because its removeAllViews throws
     * UnsupportedOperationException.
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
        Log.d(TAG, "onBackPressed");
        stopCHKCmdTimer();
        // REORDER_TO_FRONT brings an existing main activity instance forward instead of creating a
        // new one, and super then finishes this screen.
        Intent intent = new Intent(currentActobj, TPMSMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
        currentActobj.startActivity(intent);
        super.onBackPressed();
    }

}
