/*
 * Runs a dialog-style screen with a sixteen-key hex keypad that builds a five-byte ID and hands it
 * back to the activity that started it. onCreate inflates the layout, resets the shared mTireID
 * buffer to 0xFF and calls KBHandle, which attaches a touch listener to every key. Each digit
 * press writes one nibble into mTireID, advances IDCnt and appends the character to IDDisp. Clear
 * resets all three together. OK returns the buffer under SensorLearnActivity.MENU_ID_STRING with
 * RESULT_OK, or RESULT_CANCELED when nothing was typed. Back and outside touches are ignored, so
 * only OK or Cancel close the screen.
 */
package com.orange.orangetpms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.orange.orangep428.R;

import java.util.Arrays;

/**
 * Keypad activity; its result reaches the caller through setResult before finish, so the caller
 * has to start it expecting a result.
 */
public class SensorLearnIDActivity extends Activity {
    public static final String TAG = "SensorLearnIDActivity";

    /**
     * Set to the newest instance in onCreate and read again in onResume; it is static, so it
     * outlives the instance until another one replaces it.
     */
    public static SensorLearnIDActivity currentActobj;
    /**
     * Holds whichever frame was styled last, which is IDKBFrame after onCreate, and is set to null
     * in onDestroy.
     */
    public static LinearLayout FrameView;

    /**
     * Digit keys whose fields are used only to dim and restore their own alpha inside the
     * listeners.
     */
    Button Num0,Num1,Num2,Num3,Num4,Num5,Num6,Num7,Num8,Num9,NumA,NumB,NumC,NumD,NumE,NumF;
    Button KeyClear, KeyOK, KeyCancel;

    /**
     * Ten nibbles fill the five bytes of mTireID exactly, so IDCnt / 2 never goes past index 4
     * while IDCnt < IDCntMax holds.
     */
    private static final int IDCntMax = 10;
    /**
     * Static, so every instance shares one buffer; onCreate and Clear refill it with 0xFF, and the
     * per-nibble AND masks in the digit listeners depend on that start value.
     */
    private static byte[] mTireID = new byte[]{(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF};
    /**
     * Shows the typed characters in order; the text is kept in step with IDCnt and is cleared only
     * by Clear.
     */
    TextView IDDisp;
    /**
     * Number of nibbles entered so far, from 0 to IDCntMax; its parity picks the nibble and its
     * half picks the byte.
     */
    private int IDCnt = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");
        // Must be requested before setContentView, otherwise the window feature can no longer be
        // changed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sensorlearnid);

        currentActobj = this;

        // Both frames get the same 0.9 alpha through the one field; the second lookup overwrites
        // the first reference.
        FrameView = (LinearLayout) findViewById(R.id.IDDispFrame);
        FrameView.setAlpha(0.9f);
        FrameView = (LinearLayout) findViewById(R.id.IDKBFrame);
        FrameView.setAlpha(0.9f);

        IDDisp = (TextView)findViewById(R.id.IDDisp);

        // Together with onBackPressed, this leaves OK and Cancel as the only ways to close the
        // screen.
        setFinishOnTouchOutside(false);
        // Restores the 0xFF start state, because the static buffer may still hold a previous
        // entry; without this the AND masks would merge old digits into the new ID.
        Arrays.fill(mTireID, (byte)0xFF);

        // Listeners are attached only after IDDisp is found, since every digit handler appends to
        // it.
        KBHandle();
    }

    /**
     * Looks up every key and installs one touch listener per key; it must run after
     * setContentView, because findViewById returns null before the layout exists.
     */
    public void KBHandle() {
        Log.d(TAG, "KBHandle()");
        Num0 = (Button)findViewById(R.id.Num0);
        Num1 = (Button)findViewById(R.id.Num1);
        Num2 = (Button)findViewById(R.id.Num2);
        Num3 = (Button)findViewById(R.id.Num3);
        Num4 = (Button)findViewById(R.id.Num4);
        Num5 = (Button)findViewById(R.id.Num5);
        Num6 = (Button)findViewById(R.id.Num6);
        Num7 = (Button)findViewById(R.id.Num7);
        Num8 = (Button)findViewById(R.id.Num8);
        Num9 = (Button)findViewById(R.id.Num9);
        NumA = (Button)findViewById(R.id.NumA);
        NumB = (Button)findViewById(R.id.NumB);
        NumC = (Button)findViewById(R.id.NumC);
        NumD = (Button)findViewById(R.id.NumD);
        NumE = (Button)findViewById(R.id.NumE);
        NumF = (Button)findViewById(R.id.NumF);

        // Control keys: Clear resets the entry, OK returns the ID, and Cancel returns without one.
        KeyClear = (Button)findViewById(R.id.KeyClear);
        KeyOK = (Button)findViewById(R.id.KeyOK);
        KeyCancel = (Button)findViewById(R.id.KeyCancel);

        // Each hex key fills one nibble of mTireID (starting at 0xFF): even positions the high nibble, odd positions the low nibble.
        Button BTempObj = (Button)findViewById(R.id.Num0);
        // The digit listeners differ only in the masks and the appended character; the logic below
        // is the same for all sixteen keys.
        BTempObj.setOnTouchListener(new Button.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true for ACTION_DOWN is what lets this listener also receive the
                // ACTION_UP that restores the alpha.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d(TAG, "Num0 ACTION_DOWN");
                        Num0.setAlpha(0.5f);
                        // Once ten digits are in, further presses still dim the key but change
                        // neither the buffer nor the display.
                        if (IDCnt < IDCntMax) {
                            // Odd count means the low nibble. For example, after "2" at count 0
                            // the byte is 0x2F; a following "1" at count 1 gives 0x2F & 0xF1 =
                            // 0x21.
                            if ((IDCnt & 0x1) == 0x01) {
                                // Clearing only the low four bits leaves the high nibble that was
                                // typed before it untouched.
                                mTireID[IDCnt / 2] &= 0xF0;
                            } else {
                                // Even count means the high nibble. From 0xFF this gives 0x0F, and
                                // the low nibble stays F until the next digit replaces it.
                                mTireID[IDCnt / 2] &= 0x0F;
                            }

                            // The display and the buffer are updated in the same branch, so the
                            // shown text always matches the nibbles stored.
                            IDDisp.append("0");
                            IDCnt++;
                        }
                        // The event is consumed even when the buffer is already full, so the key
                        // still shows pressed feedback.
                        return true;
                    case MotionEvent.ACTION_UP:
                        Num0.setAlpha(1.0f);
                        return true;
                }
                return false;
            }
        });

        BTempObj = (Button)findViewById(R.id.Num1);
        BTempObj.setOnTouchListener(new Button.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d(TAG, "Num1 ACTION_DOWN");
                        Num1.setAlpha(0.5f);
                        if (IDCnt < IDCntMax) {
                            if ((IDCnt & 0x1) == 0x01) {
                                // Cast to byte because 0xF1 does not fit in a signed byte; a
                                // compound assignment would narrow it anyway, but the cast keeps
                                // the mask visibly eight bits.
                                mTireID[IDCnt / 2] &= (byte)0xF1;
                            } else {
                                // High nibble becomes 1 and the low stays F, for example 0xFF &
                                // 0x1F = 0x1F.
                                mTireID[IDCnt / 2] &= (byte)0x1F;
                            }

                            IDDisp.append("1");
                            IDCnt++;
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        Num1.setAlpha(1.0f);
                        return true;
                }
                return false;
            }
        });

        BTempObj = (Button)findViewById(R.id.Num2);
        BTempObj.setOnTouchListener(new Button.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d(TAG, "Num2 ACTION_DOWN");
                        Num2.setAlpha(0.5f);
                        if (IDCnt < IDCntMax) {
                            if ((IDCnt & 0x1) == 0x01) {
                                mTireID[IDCnt / 2] &= (byte)0xF2;
                            } else {
                                mTireID[IDCnt / 2] &= (byte)0x2F;
                            }

                            IDDisp.append("2");
                            IDCnt++;
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        Num2.setAlpha(1.0f);
                        return true;
                }
                return false;
            }
        });

        BTempObj = (Button)findViewById(R.id.Num3);
        BTempObj.setOnTouchListener(new Button.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d(TAG, "Num3 ACTION_DOWN");
                        Num3.setAlpha(0.5f);
                        if (IDCnt < IDCntMax) {
                            if ((IDCnt & 0x1) == 0x01) {
                                mTireID[IDCnt / 2] &= (byte)0xF3;
                            } else {
                                mTireID[IDCnt / 2] &= (byte)0x3F;
                            }

                            IDDisp.append("3");
                            IDCnt++;
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        Num3.setAlpha(1.0f);
                        return true;
                }
                return false;
            }
        });

        BTempObj = (Button)findViewById(R.id.Num4);
        BTempObj.setOnTouchListener(new Button.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d(TAG, "Num4 ACTION_DOWN");
                        Num4.setAlpha(0.5f);
                        if (IDCnt < IDCntMax) {
                            if ((IDCnt & 0x1) == 0x01) {
                                mTireID[IDCnt / 2] &= (byte)0xF4;
                            } else {
                                mTireID[IDCnt / 2] &= (byte)0x4F;
                            }

                            IDDisp.append("4");
                            IDCnt++;
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        Num4.setAlpha(1.0f);
                        return true;
                }
                return false;
            }
        });

        BTempObj = (Button)findViewById(R.id.Num5);
        BTempObj.setOnTouchListener(new Button.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d(TAG, "Num5 ACTION_DOWN");
                        Num5.setAlpha(0.5f);
                        if (IDCnt < IDCntMax) {
                            if ((IDCnt & 0x1) == 0x01) {
                                mTireID[IDCnt / 2] &= (byte)0xF5;
                            } else {
                                mTireID[IDCnt / 2] &= (byte)0x5F;
                            }

                            IDDisp.append("5");
                            IDCnt++;
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        Num5.setAlpha(1.0f);
                        return true;
                }
                return false;
            }
        });

        BTempObj = (Button)findViewById(R.id.Num6);
        BTempObj.setOnTouchListener(new Button.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d(TAG, "Num1 ACTION_DOWN");
                        Num6.setAlpha(0.5f);
                        if (IDCnt < IDCntMax) {
                            if ((IDCnt & 0x1) == 0x01) {
                                mTireID[IDCnt / 2] &= (byte)0xF6;
                            } else {
                                mTireID[IDCnt / 2] &= (byte)0x6F;
                            }

                            IDDisp.append("6");
                            IDCnt++;
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        Num6.setAlpha(1.0f);
                        return true;
                }
                return false;
            }
        });

        BTempObj = (Button)findViewById(R.id.Num7);
        BTempObj.setOnTouchListener(new Button.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d(TAG, "Num7 ACTION_DOWN");
                        Num7.setAlpha(0.5f);
                        if (IDCnt < IDCntMax) {
                            if ((IDCnt & 0x1) == 0x01) {
                                mTireID[IDCnt / 2] &= (byte)0xF7;
                            } else {
                                mTireID[IDCnt / 2] &= (byte)0x7F;
                            }

                            IDDisp.append("7");
                            IDCnt++;
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        Num7.setAlpha(1.0f);
                        return true;
                }
                return false;
            }
        });

        BTempObj = (Button)findViewById(R.id.Num8);
        BTempObj.setOnTouchListener(new Button.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d(TAG, "Num8 ACTION_DOWN");
                        Num8.setAlpha(0.5f);
                        if (IDCnt < IDCntMax) {
                            if ((IDCnt & 0x1) == 0x01) {
                                mTireID[IDCnt / 2] &= (byte)0xF8;
                            } else {
                                mTireID[IDCnt / 2] &= (byte)0x8F;
                            }

                            IDDisp.append("8");
                            IDCnt++;
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        Num8.setAlpha(1.0f);
                        return true;
                }
                return false;
            }
        });

        BTempObj = (Button)findViewById(R.id.Num9);
        BTempObj.setOnTouchListener(new Button.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d(TAG, "Num9 ACTION_DOWN");
                        Num9.setAlpha(0.5f);
                        if (IDCnt < IDCntMax) {
                            if ((IDCnt & 0x1) == 0x01) {
                                mTireID[IDCnt / 2] &= (byte)0xF9;
                            } else {
                                mTireID[IDCnt / 2] &= (byte)0x9F;
                            }

                            IDDisp.append("9");
                            IDCnt++;
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        Num9.setAlpha(1.0f);
                        return true;
                }
                return false;
            }
        });

        BTempObj = (Button)findViewById(R.id.NumA);
        BTempObj.setOnTouchListener(new Button.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d(TAG, "NumA ACTION_DOWN");
                        NumA.setAlpha(0.5f);
                        if (IDCnt < IDCntMax) {
                            if ((IDCnt & 0x1) == 0x01) {
                                mTireID[IDCnt / 2] &= (byte)0xFA;
                            } else {
                                // Letters use the same pattern: 0xFF & 0xAF = 0xAF at an even
                                // count, then a later digit ANDs the low nibble.
                                mTireID[IDCnt / 2] &= (byte)0xAF;
                            }

                            IDDisp.append("A");
                            IDCnt++;
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        NumA.setAlpha(1.0f);
                        return true;
                }
                return false;
            }
        });

        BTempObj = (Button)findViewById(R.id.NumB);
        BTempObj.setOnTouchListener(new Button.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d(TAG, "NumB ACTION_DOWN");
                        NumB.setAlpha(0.5f);
                        if (IDCnt < IDCntMax) {
                            if ((IDCnt & 0x1) == 0x01) {
                                mTireID[IDCnt / 2] &= (byte)0xFB;
                            } else {
                                mTireID[IDCnt / 2] &= (byte)0xBF;
                            }

                            IDDisp.append("B");
                            IDCnt++;
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        NumB.setAlpha(1.0f);
                        return true;
                }
                return false;
            }
        });

        BTempObj = (Button)findViewById(R.id.NumC);
        BTempObj.setOnTouchListener(new Button.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d(TAG, "NumC ACTION_DOWN");
                        NumC.setAlpha(0.5f);
                        if (IDCnt < IDCntMax) {
                            if ((IDCnt & 0x1) == 0x01) {
                                mTireID[IDCnt / 2] &= (byte)0xFC;
                            } else {
                                mTireID[IDCnt / 2] &= (byte)0xCF;
                            }

                            IDDisp.append("C");
                            IDCnt++;
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        NumC.setAlpha(1.0f);
                        return true;
                }
                return false;
            }
        });

        BTempObj = (Button)findViewById(R.id.NumD);
        BTempObj.setOnTouchListener(new Button.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d(TAG, "NumD ACTION_DOWN");
                        NumD.setAlpha(0.5f);
                        if (IDCnt < IDCntMax) {
                            if ((IDCnt & 0x1) == 0x01) {
                                mTireID[IDCnt / 2] &= (byte)0xFD;
                            } else {
                                mTireID[IDCnt / 2] &= (byte)0xDF;
                            }

                            IDDisp.append("D");
                            IDCnt++;
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        NumD.setAlpha(1.0f);
                        return true;
                }
                return false;
            }
        });

        BTempObj = (Button)findViewById(R.id.NumE);
        BTempObj.setOnTouchListener(new Button.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d(TAG, "NumE ACTION_DOWN");
                        NumE.setAlpha(0.5f);
                        if (IDCnt < IDCntMax) {
                            if ((IDCnt & 0x1) == 0x01) {
                                mTireID[IDCnt / 2] &= (byte)0xFE;
                            } else {
                                mTireID[IDCnt / 2] &= (byte)0xEF;
                            }

                            IDDisp.append("E");
                            IDCnt++;
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        NumE.setAlpha(1.0f);
                        return true;
                }
                return false;
            }
        });

        BTempObj = (Button)findViewById(R.id.NumF);
        BTempObj.setOnTouchListener(new Button.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d(TAG, "NumF ACTION_DOWN");
                        NumF.setAlpha(0.5f);
                        if (IDCnt < IDCntMax) {
                            if ((IDCnt & 0x1) == 0x01) {
                                // Both masks leave the byte as it is, because an F nibble is
                                // already present from the 0xFF fill; only the count and the
                                // display change.
                                mTireID[IDCnt / 2] &= (byte)0xFF;
                            } else {
                                mTireID[IDCnt / 2] &= (byte)0xFF;
                            }

                            IDDisp.append("F");
                            IDCnt++;
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        NumF.setAlpha(1.0f);
                        return true;
                }
                return false;
            }
        });

        // Clear acts on press rather than release, so the entry is wiped as soon as the key goes
        // down.
        BTempObj = (Button)findViewById(R.id.KeyClear);
        BTempObj.setOnTouchListener(new Button.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d(TAG, "KeyClear ACTION_DOWN");
                        KeyClear.setAlpha(0.5f);
                        // Count, buffer and text are reset together. Resetting only the count
                        // would make new digits AND into the old nibbles.
                        IDCnt = 0;
                        Arrays.fill(mTireID,(byte)0xFF);
                        IDDisp.setText("");
                        return true;
                    case MotionEvent.ACTION_UP:
                        KeyClear.setAlpha(1.0f);
                        return true;
                }
                return false;
            }
        });

        // OK waits for ACTION_UP, so the pressed alpha is visible before the screen closes.
        BTempObj = (Button)findViewById(R.id.KeyOK);
        BTempObj.setOnTouchListener(new Button.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d(TAG, "KeyOK ACTION_DOWN");
                        KeyOK.setAlpha(0.5f);
                        return true;
                    case MotionEvent.ACTION_UP:
                        KeyOK.setAlpha(1.0f);

                        // With at least one digit, the untyped nibbles stay F. For example, "123"
                        // returns 12 3F FF FF FF with IDCnt 3.
                        if (IDCnt != 0) {
                            Bundle mBundle = new Bundle();
                            // Logs the count and all five bytes, including any unfilled trailing F
                            // nibbles.
                            android.util.Log.d(TAG,
                                    String.format("%d : %02x %02x %02x %02x %02x",IDCnt, mTireID[0],mTireID[1],mTireID[2],mTireID[3],mTireID[4]));

                            // The whole five-byte buffer is returned regardless of how many
                            // nibbles were typed; the digit count itself is not sent.
                            mBundle.putByteArray(SensorLearnActivity.MENU_ID_STRING, mTireID);
                            Intent result = new Intent();
                            result.putExtras(mBundle);

                            // The result has to be set before finish, or the caller receives the
                            // default result instead.
                            setResult(Activity.RESULT_OK, result);
                        }
                        else
                            setResult(Activity.RESULT_CANCELED);
                        // Both branches close the screen, so pressing OK with no digits behaves
                        // like Cancel.
                        finish();
                        return true;
                }
                return false;
            }
        });

        // Cancel never touches the buffer; the next onCreate resets it anyway.
        BTempObj = (Button)findViewById(R.id.KeyCancel);
        BTempObj.setOnTouchListener(new Button.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d(TAG, "KeyCancel ACTION_DOWN");
                        KeyCancel.setAlpha(0.5f);
                        return true;
                    case MotionEvent.ACTION_UP:
                        KeyCancel.setAlpha(1.0f);
                        // No Intent is attached, so the caller gets no data with this result.
                        setResult(Activity.RESULT_CANCELED);
                        finish();

                        return true;
                }
                return false;
            }
        });


    }

    /**
     * Applies the keep-screen-on setting from TPMSMainActivity each time the screen comes to the
     * front.
     */
    @Override
    public void onResume(){
        super.onResume();

        // The flag is only added here and never cleared; it goes through the static currentActobj,
        // which onCreate set to this instance.
        if(TPMSMainActivity.mScreenWake)
            currentActobj.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Consumes Back without calling super, so Back neither finishes the activity nor sets a
     * result.
     */
    @Override
    public void onBackPressed() {
        return;
    }

    /**
     * Releases view resources before calling super so the layout is still reachable through
     * findViewById.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");

        // Drops the static reference to the frame, which would otherwise keep the destroyed view
        // tree reachable.
        FrameView = null;

        // Walks the whole tree from the root layout, detaching drawables and removing child views.
        unbindDrawables(findViewById(R.id.layout_SensorLearnID));
        // Requests a garbage collection after the views are detached; the runtime decides whether
        // one actually runs.
        System.gc();
        super.onDestroy();
    }

    /**
     * Recursive, depth first: each child is cleaned before its parent's children are removed.
     */
    private void unbindDrawables(View view)
    {
        // Clearing the callback stops the drawable from keeping its view, and through it the
        // activity, reachable.
        if (view.getBackground() != null)
        {
            view.getBackground().setCallback(null);
        }
        // AdapterView is skipped because its removeAllViews throws UnsupportedOperationException.
        if (view instanceof ViewGroup && !(view instanceof AdapterView))
        {
            // The child count is read on every loop pass, but children are removed only after the
            // loop, so the count stays fixed during it.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                // Leaf views just get their background callback cleared, since the instanceof
                // check fails for them.
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

};
