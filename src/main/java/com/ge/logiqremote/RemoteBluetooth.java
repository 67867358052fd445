/*
 * Turns the device into a remote control panel for a machine reached over Bluetooth. A scanned
 * pairing code fills the session fields (address, api, platform, protocol). connectDevice then
 * hands the address to a BluetoothCommandService fragment kept under the tag "data", and state
 * changes and replies come back through messageHandler. When the link reports state 3, the stored
 * credentials, a DisableSetParams command and state queries are sent; the replies then drive the
 * F1 label and the selected state of the panel buttons. Clicks, long clicks, rotary strips, the F1
 * strip and the touchpad are bound once in onCreate, and each writes short text commands to the
 * same connection.
 */
package com.ge.logiqremote;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ge.logiqremote.barcodescanner.BarcodeScanner;

import java.util.List;

public class RemoteBluetooth extends Activity {
    /**
     * Touchpad gesture mode shared by all touch events: 0x00 means no drag has started yet, so a
     * release counts as a tap, and 0x02 means a drag is in progress. It is static, so it outlives
     * a recreated activity within the same process.
     */
    private static int touchMode = 0x00;
    /**
     * Finger count used to pick the drag threshold from inertialMinY; the pointer-down handler
     * caps it with Math.min(count, 1), so it stays 1 and the lookup always uses index 0.
     */
    private static int touchPointerCount = 0x01;
    private static AudioManager audioManager;
    private static Vibrator vibrator;

    private LoginFragment panelFragment;
    /**
     * Intent action used both to check whether an installed activity can handle capture requests
     * and to launch that activity with request code 2.
     */
    private String intentAction = "com.ge.logiqphoto.REQUEST";
    private String deviceName = null;
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Set only by initConnection; the send helpers dereference it directly, so they rely on
     * initConnection having run first.
     */
    private BluetoothCommandService connection = null;
    /**
     * Last state reported by the connection: 2 is connecting, 3 is connected, and 0 and 1 are
     * treated as disconnected. The handler reads the old value before overwriting it.
     */
    private int connectionState = 0;
    /**
     * Widget name the F1 strip fires, chosen by updateF1Label from the reported imaging state; it
     * stays empty until the first GetState reply maps to a known state.
     */
    private String f1Function = "";

    private String operatorId = "";
    private String password = "";
    private boolean authenticated = false;
    private String address = "";
    /**
     * "1" means the pairing code asks for an operator login before connecting; resetSession sets
     * "-1", which makes updateLoginUi show the connect prompt instead.
     */
    private String api = "";
    private String platform = "";
    private String protocol = "";

    /**
     * Kept so requestMissingPermissions does not stack new requests on top of a denial dialog
     * still on screen, and so the retry button can dismiss it.
     */
    private AlertDialog permissionDialog = null;

    /**
     * Receives connection events on the thread that created the activity; msg.what selects data or
     * login acceptance (2), the device name (4) or a state change (1).
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Data received or login accepted
                case 2:
                    // arg1 1 carries raw reply bytes in msg.obj; arg1 5 means the login was
                    // accepted, so this device's name is sent, the login fields are cleared and
                    // the panel is hidden.
                    if (msg.arg1 == 1) {
                        handleResponse((byte[])msg.obj);
                    } else if (msg.arg1 == 5) {
                        sendDeviceName();
                        authenticated = true;
                        if (panelFragment != null) {
                            panelFragment.clearLoginFields();
                        }
                        updateLoginUi();
                    }
                    break;

                // Name of the connected device
                case 4:
                    deviceName = msg.getData().getString("device_name");
                    break;

                // Connection state changed
                case 1:
                    switch (msg.arg1) {
                        case 0:
                        case 1:
                            // For states 0 and 1, connectionState still holds the previous state
                            // at this point. A drop from 3 without authentication is shown as a
                            // failed login, and a drop from 2 as a failed connection. The session
                            // is then cleared, so the next attempt needs a new pairing code.
                            if (panelFragment != null) {
                                if (connectionState == 3 && !authenticated) {
                                    panelFragment.showLoginError();
                                } else if (connectionState == 2) {
                                    panelFragment.showConnectError();
                                }
                            }
                            authenticated = false;
                            updateLoginUi();
                            resetSession();
                            break;

                        // Link is up: the credentials go first as "operatorId!password", then
                        // setting changes are disabled, and the current state and all seven
                        // indicators are requested; their replies arrive as arg1 1 messages.
                        case 3:
                            sendKeyValue(operatorId, password);
                            sendCommand("DisableSetParams");
                            requestParam("GetState");
                            syncIndicators();
                            break;
                    }
                    // Stored only after the switch so the branches above can compare against the
                    // previous state; invalidateOptionsMenu then reruns onPrepareOptionsMenu for
                    // the new state.
                    connectionState = msg.arg1;
                    updateLoginUi();
                    invalidateOptionsMenu();
                    break;
            }
        }
    };

    /**
     * Joins key and value with "!", e.g. "op" and "pw" become "op!pw", and writes the result with
     * type code 5.
     */
    private void sendKeyValue(String key, String value) {
        String combined = String.format("%s!%s", key, value);
        connection.write(5, combined.getBytes());
    }

    /**
     * Formats "index:value1:value2", e.g. 1, "8", "-6" becomes "1:8:-6", and writes it with type
     * code 7; the touchpad uses index 0 for a tap and index 1 for drag offsets.
     */
    private void sendIndexedValue(int index, String value1, String value2) {
        String combined = String.format("%d:%s:%s", index, value1, value2);
        connection.write(7, combined.getBytes());
    }

    /**
     * Decodes the reply with the platform default charset and parses it with LoginPayload, whose
     * getters carry protocol fields here: getOperatorId is the message kind, getPassword the query
     * or event name, getRegion the button id and getStation the value. GetParamResponse answers
     * one of our queries, while HandleEvent reports a change made on the machine.
     */
    private void handleResponse(byte[] message) {
        String strBuff = new String(message);
        Log.d("MessageReceived", strBuff);

        LoginPayload payload = new LoginPayload();
        payload.parse(strBuff);

        if (payload.getOperatorId().equals("GetParamResponse")) {
            if (payload.getPassword().equals("GetState")) {
                updateF1Label(payload.getStation());
            } else if(payload.getPassword().equals("FPIndicator")){
                boolean isEnable = payload.getStation().equalsIgnoreCase("true");
                // mirrorState true marks this as the reply to our own query, so updateButtonState
                // must not query again.
                updateButtonState(payload.getRegion(), isEnable, true);
            }
        } else if(payload.getOperatorId().equals("HandleEvent")) {
            if(payload.getPassword().equals("FPSetIndicator")) {
                // An indicator change can come with a new imaging state, so GetState is asked for
                // again to refresh the F1 label.
                requestParam("GetState");

                boolean isEnable = payload.getStation().equalsIgnoreCase("true");
                // mirrorState false lets the dual-image buttons confirm the change with a
                // follow-up FPIndicator query; that reply comes back through the branch above with
                // mirrorState true, which ends the exchange.
                updateButtonState(payload.getRegion(), isEnable, false);
            }
        }
    }

    /**
     * Maps the reported state to the F1 label and command: the 2D states give the depth label and
     * DepthButU, the CF states the scale label and Rotary_CFPrf, and the PW states the scale label
     * and Rotary_PWPrf. Any other state leaves both the label and f1Function as they were.
     */
    private void updateF1Label(String scannerState) {
        TextView txtView = findViewById(R.id.touchF1Text);
        if (txtView != null) {
            int resId = -1;
                           
            switch (scannerState) {
                case "2DLive": 
                case "2DFrozen": 
                case "2DHARLive": 
                case "2DHARFrozen": {
                    resId = R.string.depth;
                    f1Function = "DepthButU";
                } break;
                        
                case "CFLive": 
                case "CFFrozen": {
                    resId = R.string.scale;
                    f1Function = "Rotary_CFPrf";
                } break;
                        
                case "PWLive": 
                case "PWFrozen": {
                    resId =R.string.scale;
                    f1Function = "Rotary_PWPrf";
                } break;
                        
                default: break;
            }
            
            if (resId != -1) {
                txtView.setText(resId);
            }
        }
    }

    /**
     * Selects the views that mirror a front-panel indicator; the mode buttons also select their
     * gain strip. Unknown ids are ignored.
     */
    private void updateButtonState(String buttonId, boolean state, boolean mirrorState)
    {
        if (buttonId.equals("FreezeBut")) {
            setViewSelected(R.id.touchFreeze, state);

        } else if (buttonId.equals("MeasureBut")) {
            setViewSelected(R.id.touchMeasure, state);
            
        } else if (buttonId.equals("PWBut")) {
            setViewSelected(R.id.touchPW, state);
            setViewSelected(R.id.touchPWGain, state);
            
        } else if (buttonId.equals("CFMBut")) {
            setViewSelected(R.id.touchCF, state);
            setViewSelected(R.id.touchCFGain, state);
            
            Button cfButton = findViewById(R.id.touchCF);
            // Clearing the tag makes bindClick fall back to sending CFMBut, and the label returns
            // to the CF mode text.
            if (cfButton != null && state) {
                cfButton.setTag("");
                cfButton.setText(R.string.cfMode);
            }
            
        } else if (buttonId.equals("2DBut")) {
            setViewSelected(R.id.touchB, state);
            setViewSelected(R.id.touchBGain, state);
            
        } else if (buttonId.equals("ImgLeftBut")) {
            setViewSelected(R.id.touchLeftDual, state);
            
            if (!mirrorState) {
                sendQuery("FPIndicator", "ImgLeftBut");
            }

        } else if (buttonId.equals("ImgRightBut")) {
            setViewSelected(R.id.touchRightDual, state);
            
            if (!mirrorState) {
                sendQuery("FPIndicator", "ImgRightBut");
            }
        }
    }

    private void setViewSelected(int id, boolean selected)
    {
        View v = findViewById(id);
        if (v != null) {
            v.setSelected(selected);
            v.invalidate();
        }
    }

    /**
     * Queries every indicator that updateButtonState knows; each reply arrives as a
     * GetParamResponse and is applied with mirrorState true.
     */
    private void syncIndicators() {
        sendQuery("FPIndicator", "FreezeBut");
        sendQuery("FPIndicator", "MeasureBut");
        sendQuery("FPIndicator", "PWBut");
        sendQuery("FPIndicator", "CFMBut");
        sendQuery("FPIndicator", "2DBut");
        sendQuery("FPIndicator", "ImgLeftBut");
        sendQuery("FPIndicator", "ImgRightBut");
    }

    private void sendQuery(String queryType, String region) {
        sendGetParam(queryType, region, "");
    }

    /**
     * Builds a GetParam message through LoginPayload, with the query type, region and station in
     * its slots, and writes it with type code 1, the same code FireEvent commands use.
     */
    private void sendGetParam(String queryType, String region, String station) {
        String msg = new LoginPayload("GetParam", queryType, region, station, "").getMessage();
        connection.write(1, msg.getBytes());
    }

    private void requestParam(String queryType) {
        sendGetParam(queryType, "", "");
    }

    /**
     * Sends this device's Bluetooth adapter name with type code 6, right after the login is
     * accepted.
     */
    private void sendDeviceName() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        connection.write(6, adapter.getName().getBytes());
    }

    /**
     * Wraps a widget name, command and parameter into a FireEvent message; buttons pass only the
     * widget name, while rotary strips also pass "1", "-1" or "0" as the parameter.
     */
    private void sendFireEvent(String widgetName, String cmd, String wParam) {
        String msg = new LoginPayload("FireEvent", widgetName, cmd, wParam, "").getMessage();
        connection.write(1, msg.getBytes());
    }

    private void sendCommand(String cmd) {
        sendFireEvent(cmd, "", "");
    }

    /**
     * Reads the view's tag at click time, so a non-empty tag set later replaces the bound command;
     * a null or empty tag falls back to function.
     */
    private void bindClick(final String function, int id) {
        final View v = findViewById(id);
        if (v != null) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String tag = (String)v.getTag();
                    if (tag == null || tag.isEmpty()) {
                        tag = function;
                    }
                    Log.i("GestureListener", tag + " - Click");
                    sendCommand(tag);
                }
            });
        }
    }

    /**
     * Returning true consumes the long press, so a click listener bound to the same view does not
     * also fire; a vibration or click sound confirms the press.
     */
    private void bindLongClick(final String function, int id) {
        View v = findViewById(id);
        if (v != null) {
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    Log.i("GestureListener", function + " - Long Click");
                    sendCommand(function);
                    vibrateFeedback();
                    return true;
                }
            });
        }
    }

    /**
     * Turns a vertical strip into a rotary control. Every 10 pixels of drag sends one step, "1"
     * upward and "-1" downward, and moves the anchor so the steps keep coming. A release without a
     * drag steps once by side: with a 200-pixel strip, half is 100, so a tap at y 40 sends "1".
     * Every release ends with "0".
     */
    private void bindRotary(final String function, int id) {
        View v = findViewById(id);
        if (v != null) {
            v.setOnTouchListener(new View.OnTouchListener() {
                float startPos;
                boolean doSingleTap = true;

                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getActionMasked()) {

                        case MotionEvent.ACTION_DOWN: {
                            startPos = event.getY();
                            break;
                        }

                        case MotionEvent.ACTION_UP: {
                            if (doSingleTap) {
                                int half = view.getHeight() / 2;
                                if (startPos <= half) {
                                    sendFireEvent(function, "", "1");
                                } else {
                                    sendFireEvent(function, "", "-1");
                                }
                            }
                            // Reset for the next gesture; the trailing "0" is sent after both taps
                            // and drags.
                            doSingleTap = true;
                            sendFireEvent(function, "", "0");
                            break;
                        }

                        case MotionEvent.ACTION_MOVE: {
                            float y = event.getY();
                            // y decreases upward, so startPos - y above 10 means the finger moved
                            // up more than 10 pixels since the last step.
                            if (startPos - y > 10.0f) {
                                sendFireEvent(function, "", "1");
                                startPos = y;
                                doSingleTap = false;
                            } else if (startPos - y < -10.0f) {
                                sendFireEvent(function, "", "-1");
                                startPos = y;
                                doSingleTap = false;
                            }
                            break;
                        }
                    }

                    return true;
                }
            });
        }
    }

    /**
     * Works like a rotary strip but reacts only to taps: a drag of more than 10 pixels cancels the
     * tap and sends nothing, and no "0" follows the release.
     */
    private void bindF1Touch() {
        View v = findViewById(R.id.touchF1);
        if (v != null) {
            v.setOnTouchListener(new View.OnTouchListener() {
                float startPos;
                boolean doSingleTap = true;

                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getActionMasked()) {

                        case MotionEvent.ACTION_DOWN: {
                            startPos = event.getY();
                            break;
                        }

                        case MotionEvent.ACTION_UP: {
                            if (doSingleTap) {
                                int half = view.getHeight() / 2;
                                if (startPos <= half) {
                                    // Depth runs the other way: for DepthButU the top half sends
                                    // "-1" and the bottom half "1", while the scale commands send
                                    // "1" for the top half.
                                    if(f1Function.equals("DepthButU")){
                                        sendFireEvent(f1Function, "", "-1");
                                    }else{
                                        sendFireEvent(f1Function, "", "1");
                                    }
                                } else {
                                    if(f1Function.equals("DepthButU")){
                                        sendFireEvent(f1Function, "", "1");
                                    }else{
                                        sendFireEvent(f1Function, "", "-1");
                                    }
                                }
                            }
                            
                            doSingleTap = true;
                            
                            break;
                        }

                        case MotionEvent.ACTION_MOVE: {
                            float y = event.getY();
                            if (Math.abs(startPos - y) > 10.0f) {
                                doSingleTap = false;
                            }
                            break;
                        }
                    }

                    return true;
                }
            });
        }
    }

    /**
     * Turns the touch area into a touchpad that tracks only the first pointer. A release with no
     * drag sends a tap as "0:1:1". A drag begins once the Manhattan distance from touch-down
     * passes 40 pixels; it then sends scaled offsets with index 1 and ends with "1:0:0" on
     * release.
     */
    private void bindTouchArea() {
        View v = findViewById(R.id.touchArea);
        if (v != null) {
            v.setOnTouchListener(new View.OnTouchListener() {
                int curPointer = -1;
                boolean newGesture = true;
                float startX;
                float startY;
                float curX;
                float curY;

                final int initialPointers = 1;
                // Drag thresholds indexed by touchPointerCount - 1; only the first entry is
                // reached while the count stays 1.
                final int[] inertialMinY = new int[] { 40, 40, 30 };
                final int inertialMinDiff = 3;
                final int inertialMinFactor = 5;
                final int inertialMaxFactor = 30;
                final double inertialMinMultiplier = 0.4;
                final double inertialMaxMultiplier = 1.2;

                public boolean onTouch(View view, MotionEvent event) {
                    float x = event.getX(0);
                    float y = event.getY(0);

                    int pointer = event.getPointerId(0);
                    // A new gesture or a different first pointer restarts the anchors at the
                    // current position, so no jump is reported.
                    if (newGesture || pointer != curPointer) {
                        curPointer = pointer;
                        startX = x;
                        startY = y;
                        curX = x;
                        curY = y;
                        newGesture = false;
                    }

                    switch (event.getActionMasked()) {

                        case MotionEvent.ACTION_DOWN: {
                            break;
                        }

                        case MotionEvent.ACTION_UP: {
                            // Mode 0 at release means the drag threshold was never passed, so the
                            // gesture is sent as a tap; mode 2 ends the drag with a zero offset.
                            if (touchMode == 0x00) {
                                sendIndexedValue(0x00, "1", "1");
                            } else if (touchMode == 0x02) {
                                sendIndexedValue(0x01, "0", "0");
                            }

                            newGesture = true;
                            touchPointerCount = initialPointers;
                            touchMode = 0x00;
                            break;
                        }

                        case MotionEvent.ACTION_MOVE: {
                            // Moves with several fingers down send nothing.
                            if (event.getPointerCount() <= 1) {
                                float deltaX = x - startX;
                                float deltaY = y - startY;
                                // Ignore small movements until the drag threshold is passed
                                if (touchMode == 0x00 && !(Math.abs(deltaX) + Math.abs(deltaY) > inertialMinY[touchPointerCount - initialPointers])) {
                                    return true;
                                }
                                // Crossing the threshold only switches to drag mode; the break
                                // reaches the anchor reset below, so the first offset is measured
                                // from this point and not from touch-down.
                                if (touchMode == 0x00) {
                                    touchMode = 0x02;
                                    break;
                                }

                                // Offsets are measured from the last sent position, which moves
                                // only when an offset is sent, so small moves add up until they
                                // reach inertialMinDiff (3 pixels).
                                deltaX = x - curX;
                                deltaY = y - curY;

                                if (Math.abs(deltaX) + Math.abs(deltaY) >= inertialMinDiff) {
                                    float distance = Math.abs(deltaX) + Math.abs(deltaY);
                                    double multiplier = inertialMinMultiplier;
                                    // Scale the movement up with the speed of the finger
                                    if (distance > inertialMinFactor && distance < inertialMaxFactor) {
                                        // Linear ramp from 0.4 at distance 5 to 1.2 at distance
                                        // 30, e.g. distance 17.5 gives 0.4 + 12.5 * 0.8 / 25 =
                                        // 0.8; distances from 3 to 5 stay at 0.4.
                                        multiplier = inertialMinMultiplier + (distance - inertialMinFactor) * (inertialMaxMultiplier - inertialMinMultiplier) / (inertialMaxFactor - inertialMinFactor);
                                    } else if (distance >= inertialMaxFactor) {
                                        multiplier = inertialMaxMultiplier;
                                    }

                                    // The int cast truncates toward zero, e.g. deltaX 10 and
                                    // deltaY -7.5 at multiplier 0.8 give offsets 8 and -6.
                                    int offsetX = (int)(deltaX * multiplier);
                                    int offsetY = (int)(multiplier * deltaY);

                                    curX = x;
                                    curY = y;

                                    sendIndexedValue(0x01, Integer.toString(offsetX), Integer.toString(offsetY));
                                    // Early returns skip the anchor reset at the end, which would
                                    // otherwise move the start point that the threshold test
                                    // measures from.
                                    return true;
                                }
                            }
                            return true;
                        }

                        case MotionEvent.ACTION_POINTER_DOWN: {
                            if (touchMode == 0x00) {
                                // Math.min with 1 yields 1 for one or more pointers, so the count
                                // never changes here; the break still resets the anchors to the
                                // first pointer's position.
                                int capped = Math.min(event.getPointerCount(), 1);
                                if (capped != touchPointerCount) {
                                    touchPointerCount = capped;
                                }
                            }
                            break;
                        }

                        // Other actions, such as a pointer going up or a cancel, leave the anchors
                        // and touchMode as they are.
                        default:
                            return true;
                    }

                    // Reached after DOWN, after the switch into drag mode and after POINTER_DOWN,
                    // making the current position both the start and the last-sent point.
                    startX = x;
                    startY = y;
                    curX = x;
                    curY = y;

                    return true;
                }
            });
        }
    }

    /**
     * Reads a boolean resource, so the result depends on which resource qualifiers the device
     * matches.
     */
    private boolean isTablet() {
        return getResources().getBoolean(R.bool.tablet);
    }

    /**
     * Looks the system services up once and keeps them in static fields; it vibrates for 100 ms,
     * or plays the key-click effect when there is no vibrator.
     */
    private void vibrateFeedback() {
        if (vibrator == null) {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        }
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(100L);
        } else {
            // Fall back to a click sound when the device cannot vibrate
            if (audioManager == null) {
                audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            }
            if (audioManager != null) {
                audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
            }
        }
    }

    /**
     * checkSelfPermission exists from API 23 on; onStart only reaches the permission path on those
     * versions.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasPermission(String perm) {
        return checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Shows the camera item only while connected and only if some activity resolves intentAction
     * with the default category; the returned visibility tells onPrepareOptionsMenu where to place
     * the disconnect item.
     */
    private boolean updateCameraMenu(Menu menu, boolean connected)
    {
        MenuItem item = menu.findItem(R.id.camera_button);
        if (item != null) {
            boolean canCapture = false;

            if (connected) {
                Intent intent = new Intent();
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setAction(intentAction);

                List<ResolveInfo> list =
                        getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                canCapture = list != null && list.size() > 0;
            }

            item.setVisible(canCapture);
            return canCapture;
        }

        return false;
    }

    /**
     * getRemoteDevice throws on a malformed address, and that failure is logged like any other;
     * discovery is cancelled first because an ongoing Bluetooth scan slows down connecting.
     */
    private void connectDevice() {
        try {
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            bluetoothAdapter.cancelDiscovery();
            connection.connect(device);
        } catch (Exception ex) {
            Log.e("QR Error", address + " exception");
        }
    }

    /**
     * Finds the login fragment in loginContainer or adds a new one, then shows or hides it in one
     * transaction. commitAllowingStateLoss lets this run from handler messages after the state has
     * been saved, and any commit exception is swallowed.
     */
    private void updateLoginUi() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        if (panelFragment == null)
        {
            panelFragment = (LoginFragment)fm.findFragmentById(R.id.loginContainer);
            if (panelFragment == null)
            {
                panelFragment = new LoginFragment();
                transaction.add(R.id.loginContainer, panelFragment);
            }
        }

        View container = findViewById(R.id.loginContainer);
        // Logged in: the panel and its container are hidden and the soft keyboard is dismissed, so
        // the control surface can be used.
        if (authenticated) {
            transaction.hide(panelFragment);
            container.setVisibility(View.GONE);

            panelFragment.hideKeyboard();

        } else {
            transaction.show(panelFragment);

            // 3 = connected, 2 = connecting
            if (connectionState == 3 ||
                    connectionState == 2) {
                panelFragment.showConnectingState();

            } else {
                // api "1" means the pairing code asked for a login, so the credential form is
                // shown; any other value uses showConnectPrompt.
                if (api.equals("1")) {
                    panelFragment.showLoginForm();
                } else {
                    panelFragment.showConnectPrompt();
                }
            }

            container.setVisibility(View.VISIBLE);
        }

        try
        {
            transaction.commitAllowingStateLoss();
        }
        catch (Exception ex)
        {
            // Commit failures are ignored.
        }
    }

    /**
     * Clears the pairing data; api becomes "-1" rather than empty, so updateLoginUi shows the
     * connect prompt and not the login form.
     */
    private void resetSession() {
        operatorId = "";
        password = "";
        address = "";
        api = "-1";
        platform = "";
        protocol = "";
    }

    /**
     * Calls connection.start(), the same call the disconnect menu item makes, then clears the
     * session and refreshes the panel; initConnection must have run first.
     */
    public void disconnect() {
        connection.start();
        resetSession();
        updateLoginUi();
    }

    /**
     * The credentials are only stored here; the handler sends them with sendKeyValue once it sees
     * state 3.
     */
    public void connectWithCredentials(String username, String password) {
        operatorId = username;
        this.password = password;

        connectDevice();
    }

    /**
     * The scan result returns to onActivityResult with request code 3.
     */
    public void launchBarcodeScanner() {
        Intent barcodeScan = new Intent(this, BarcodeScanner.class);
        barcodeScan.putExtra("prompt", getString(R.string.pairScan));

        startActivityForResult(barcodeScan, 3);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            // Pairing QR code scanned
            case 3:
                // The defaults assume a bare address code: api "1", so a login is required, and
                // the whole text as the address. A code containing ";" is read as key:value pairs
                // instead.
                if (data != null) {
                    if (data.hasExtra("barcode")) {
                        String barcode = data.getStringExtra("barcode");
                        if (barcode != null) {
                            api = "1";
                            platform = "LOGIQE10";
                            protocol = "Bluetooth";
                            address = barcode;

                            if (barcode.contains(";")) {
                                String[] pairs = barcode.split(";");
                                for (String pair : pairs) {
                                    // Splits at the first colon only, so a value that itself
                                    // contains colons, such as an address already formatted, stays
                                    // whole.
                                    int pos = pair.indexOf(':');
                                    if (pos != -1) {
                                        String key = pair.substring(0, pos);
                                        String value = pair.substring(pos + 1, pair.length());

                                        switch (key) {
                                            case "api":
                                                api = value;
                                                break;
                                            case "pfm":
                                                platform = value;
                                                break;
                                            case "pcl":
                                                protocol = value;
                                                break;
                                            case "mac":
                                                address = value;
                                                break;
                                            default:
                                                Log.e("QR Error", key + " is unsupported.");
                                                break;
                                        }
                                    } else {
                                        Log.e("QR Error", pair + " format not supported.");
                                    }
                                }
                            }

                            // Twelve characters are split into pairs: the regex matches every two
                            // characters not at the end and appends a colon, giving six pairs and
                            // five colons, 17 characters in all.
                            if (address.length() == 12) {
                                // device address needs to be formatted
                                address = address.replaceAll("..(?!$)", "$0:");
                            }

                            // Only a 17-character address is used; when api is "1" the connection
                            // waits for connectWithCredentials from the login form, otherwise it
                            // starts at once.
                            if (address.length() == 17) {
                                updateLoginUi();
                                if (!api.equals("1")) {
                                    connectDevice();
                                }
                            } else {
                                Log.e("QR Error", address + " incorrect length");
                            }
                        }
                    }
                }
                break;

            // Result of the photo/barcode capture app
            case 2:
                // Reply from the capture activity: barcode text goes out with type code 2, and a
                // photo goes out as raw bytes with type code 0.
                if (data != null) {
                    if (data.hasExtra("barcode")) {
                        String barcode = data.getStringExtra("barcode");
                        if (barcode != null) {
                            connection.write(2, barcode.getBytes());
                        }
                    } else if (data.hasExtra("photo")) {
                        byte[] photo = data.getByteArrayExtra("photo");
                        connection.write(0, photo);
                    }
                }
                break;

            // Bluetooth enable request
            case 1:

                // Result of the Bluetooth enable request made in onStart; refusing it ends the
                // activity, because nothing can be sent without Bluetooth.
                if (resultCode == Activity.RESULT_OK) {
                    initConnection();
                } else {
                    Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestMissingPermissions() {
        // Skipped while a denial dialog is on screen. Each missing permission gets its own
        // request, with codes 0 to 3, and onRequestPermissionsResult treats all four the same.
        if (permissionDialog == null || !permissionDialog.isShowing()) {
            if (!hasPermission(Manifest.permission.CAMERA)) {
                requestPermissions(
                        new String[] { Manifest.permission.CAMERA },
                        0);
            }

            if (!hasPermission(Manifest.permission.BLUETOOTH)) {
                requestPermissions(
                        new String[] { Manifest.permission.BLUETOOTH },
                        1);
            }

            if (!hasPermission(Manifest.permission.BLUETOOTH_ADMIN)) {
                requestPermissions(
                        new String[] { Manifest.permission.BLUETOOTH_ADMIN },
                        2);
            }

            if (!hasPermission(Manifest.permission.VIBRATE)) {
                requestPermissions(
                        new String[] { Manifest.permission.VIBRATE },
                        3);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back only disconnects while not logged in; super is never called, so back never closes
        // the activity.
        if (!authenticated) {
            disconnect();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setTitle(getResources().getString(R.string.app_name));

        // Restore state
        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState stored; initConnection later resets authenticated
            // if the link is not in state 3.
            authenticated = savedInstanceState.getBoolean("authenticated");
            operatorId = savedInstanceState.getString("operatorId");
            password = savedInstanceState.getString("password");
            address = savedInstanceState.getString("address");
            api = savedInstanceState.getString("api");
            platform = savedInstanceState.getString("platform");
            protocol = savedInstanceState.getString("protocol");
        }

        // Tablets use landscape, phones portrait
        if (isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Set up the Bluetooth adapter and check to see if the device supports Bluetooth
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // No default adapter means the device has no Bluetooth, so the activity ends before
        // binding anything.
        if (bluetoothAdapter == null) {
            finish();
        } else {
            // Make sure that we display the correct form
            updateLoginUi();

            //View Touches
            bindClick("PrintBut1", R.id.touchPrint);
            bindClick("MeasureBut", R.id.touchMeasure);
            bindClick("FreeCursorBut", R.id.touchCursor);
            bindClick("FreezeBut", R.id.touchFreeze);
            bindClick("ImgLeftBut", R.id.touchLeftDual);
            bindLongClick("ImgLeftButHold", R.id.touchLeftDual);
            bindClick("ImgRightBut", R.id.touchRightDual);
            bindLongClick("ImgRightButHold", R.id.touchRightDual);
            bindClick("ClearBut", R.id.touchClear);
            bindLongClick("ClearHold", R.id.touchClear);
            bindClick("2DBut", R.id.touchB);
            bindClick("PWBut", R.id.touchPW);
            bindClick("CFMBut", R.id.touchCF);
            bindRotary("2DGainRot", R.id.touchBGain);
            bindRotary("PWRot", R.id.touchPWGain);
            bindRotary("CFMRot", R.id.touchCFGain);
                    
            //F1 and Touch Area
            bindF1Touch();
            bindTouchArea();
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.option_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }    
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // Launches the capture activity; its result comes back with request code 2 and is
            // forwarded over the link.
            case R.id.camera_button:
                Intent intent = new Intent(intentAction);
                startActivityForResult(intent, 2);
                break;

            case R.id.disconnect:
                // Same connection call as disconnect(), but the session fields and the login panel
                // are left untouched here.
                connection.start();
                break;

            default:
                handled = false;
                break;
        }

        return handled;
    }    
    
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs again after each invalidateOptionsMenu. In state 3 the disconnect item is shown, moved
     * to the overflow when the camera item is visible and kept in the bar if there is room
     * otherwise. In any other state both items are hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.disconnect);

        switch (connectionState) {
            // Connected
            case 3:
                item.setVisible(true);

                boolean cameraVisible = updateCameraMenu(menu, true);
                if (cameraVisible) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                } else {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
                break;

            default:
                item.setVisible(false);
                updateCameraMenu(menu, false);
                break;
        }

        return true;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each request carries a single permission, so only the first result is checked. A denial
        // that warrants a rationale offers a retry; otherwise the dialog opens this app's details
        // page in settings. Neither dialog can be cancelled.
        switch (requestCode) {
            case 0:
            case 1:
            case 2:
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                } else if (permissions.length > 0) {
                    if (shouldShowRequestPermissionRationale(permissions[0])) {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                        dialogBuilder.setTitle(R.string.permissionDeniedTitle);
                        dialogBuilder.setMessage(R.string.permissionDenied)
                                .setCancelable(false)
                                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        permissionDialog.dismiss();
                                        requestMissingPermissions();
                                    }
                                });

                        permissionDialog = dialogBuilder.create();
                        permissionDialog.show();
                    } else {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                        dialogBuilder.setTitle(R.string.permissionDeniedTitle);
                        dialogBuilder.setMessage(R.string.permissionDeniedAlways)
                                .setCancelable(false)
                                .setPositiveButton(R.string.openSettings, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);

                                        startActivity(intent);
                                    }
                                });

                        permissionDialog = dialogBuilder.create();
                        permissionDialog.show();
                    }
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // State 0 restarts the connection. A missing connection is created here too, e.g. when
        // onStart only asked for Bluetooth to be enabled.
        if (connection != null) {
            if (connection.getState() == 0) {
                connection.start();
            }
        } else {
            initConnection();
        }

        invalidateOptionsMenu();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save state
        savedInstanceState.putBoolean("authenticated", authenticated);
        savedInstanceState.putString("operatorId", operatorId);
        savedInstanceState.putString("password", password);
        savedInstanceState.putString("address", address);
        savedInstanceState.putString("api", api);
        savedInstanceState.putString("platform", platform);
        savedInstanceState.putString("protocol", protocol);
    }

    /**
     * Reuses the fragment tagged "data" when one survives recreation, so an open link is kept, and
     * points it at this activity's handler. When the link is already in state 3, the new views are
     * synced by querying the indicators and state; otherwise any restored login is dropped.
     */
    private void initConnection() {
        FragmentManager fm = getFragmentManager();
        connection = (BluetoothCommandService) fm.findFragmentByTag("data");
        if (connection == null) {
            connection = new BluetoothCommandService();
            connection.setHandler(messageHandler);
            fm.beginTransaction().add(connection, "data").commit();
        } else {
            connection.setHandler(messageHandler);
        }

        connectionState = connection.getState();
        if (connectionState == 3) {
            syncIndicators();
            requestParam("GetState");
        } else {
            authenticated = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Request permissions if required
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestMissingPermissions();
        }

        // Make sure Bluetooth is enabled
        if (!bluetoothAdapter.isEnabled()) {
            // The result arrives with request code 1, where the connection is created; when
            // Bluetooth is already on, the connection is created here, once.
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 1);

        } else if (connection == null) {
            initConnection();
        }

        // Refreshed after initConnection, which may have cleared authenticated.
        updateLoginUi();
    }
}
