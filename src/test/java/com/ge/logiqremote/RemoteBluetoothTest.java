/*
 * Runs RemoteBluetooth under Robolectric against an ImagingSystem that each test starts, covering
 * pairing, login, the remote controls and the indicators they mirror. A pairing code follows the
 * user's path: the Scan button starts a real BarcodeScanner, which is fed a synthetic camera frame
 * holding the code as a QR image, and its result goes back to the activity. Packets the system
 * received are read per channel with received(). Channel 1 is consumed in order through next() and
 * the shared seen counter, and expected packets are built with fire() and query() through
 * LoginPayload. The link runs on background threads, so waitUntil and settle poll while draining
 * the main looper.
 */
package com.ge.logiqremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ge.logiqremote.barcodescanner.BarcodeScanner;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RemoteBluetoothTest {
    /**
     * A key:value pairing code with api 1, which leads to the login form.
     */
    private static final String PAIRING_CODE = "api:1;pcl:Bluetooth;mac:001122AABBCC";

    private ActivityController<RemoteBluetooth> controller;
    private RemoteBluetooth activity;
    private ImagingSystem system;
    /**
     * How many channel-1 packets next() has already handed out; each call returns only later ones.
     */
    private int seen = 0;

    /**
     * With the adapter enabled, a phone shows the connect prompt over the controls in portrait. A
     * second activity with Bluetooth unsupported finishes during create().
     */
    @Test
    public void startShowsConnectPromptOverThePanelAndNeedsAnAdapter() {
        start();
        assertTrue(find(R.id.loginContainer).isShown());
        assertTrue(find(R.id.connectPanel).isShown());
        assertFalse(find(R.id.loginPanel).isShown());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertTrue(Robolectric.buildActivity(RemoteBluetooth.class).create().get().isFinishing());
    }

    /**
     * With the sw600dp qualifier the activity asks for sensor landscape instead of portrait.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletRunsInLandscape() {
        start();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }

    /**
     * Without start() the adapter stays off, so the activity asks to enable it with request code
     * 1. Accepting keeps it running with the link fragment under tag "data"; refusing shows a
     * toast and finishes.
     */
    @Test
    public void bluetoothOffAsksToEnableAndLeavesWhenRefused() {
        activity = Robolectric.buildActivity(RemoteBluetooth.class).setup().get();
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        assertEquals(1, ask.requestCode);
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertFalse(activity.isFinishing());
        assertTrue(activity.getFragmentManager().findFragmentByTag("data") instanceof BluetoothCommandService);

        activity = Robolectric.buildActivity(RemoteBluetooth.class).setup().get();
        ask = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /**
     * Bluetooth and vibrate are granted beforehand, so the only request is for the camera, with
     * code 0. A denial without rationale brings the always-denied dialog, whose positive button
     * opens this app's settings. With rationale it brings the plain dialog, whose positive button
     * closes it and asks again with code 0.
     */
    @Test
    public void deniedPermissionOffersSettingsOrRetry() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.VIBRATE);
        start();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0, asked.requestCode);
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);

        deny(Manifest.permission.CAMERA);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permissionDeniedAlways), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        deny(Manifest.permission.CAMERA);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permissionDenied), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    /**
     * The scanner's result code shows it decoded the frame, and the address is kept in saved state
     * in colon form. A second scanner fed a blank frame finds no code and stays open.
     */
    @Test
    public void scannedPairingCodeShowsLoginFormForItsAddress() throws Exception {
        start();
        assertEquals(Activity.RESULT_OK, scan(PAIRING_CODE));
        assertTrue(find(R.id.loginPanel).isShown());
        assertEquals("00:11:22:AA:BB:CC", saved().getString("address"));

        click(R.id.scanButton);
        BarcodeScanner scanner = Robolectric.buildActivity(BarcodeScanner.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        assertEquals(activity.getString(R.string.pairScan),
                ((TextView)scanner.findViewById(R.id.scanPrompt)).getText().toString());
        scanner.onPreviewFrame(new byte[640 * 480 * 3 / 2], null);
        assertFalse(scanner.isFinishing());
    }

    /**
     * Accepted forms: twelve bare hex digits, and a key list with an unknown key and a
     * colon-separated mac. Back returns to the connect prompt between scans. A mac of ten hex
     * digits, or a list with no mac key, leaves the connect prompt showing.
     */
    @Test
    public void pairingCodeForms() throws Exception {
        start();
        scan("001122AABBCC");
        assertTrue(find(R.id.loginPanel).isShown());
        assertEquals("00:11:22:AA:BB:CC", saved().getString("address"));

        activity.onBackPressed();
        scan("api:1;xyz:9;mac:00:11:22:AA:BB:DD");
        assertTrue(find(R.id.loginPanel).isShown());
        assertEquals("00:11:22:AA:BB:DD", saved().getString("address"));

        activity.onBackPressed();
        scan("api:1;mac:001122AABB");
        scan("api:1;xyz:001122AABBCC");
        assertTrue(find(R.id.connectPanel).isShown());
    }

    /**
     * An api other than 1 skips the login form and connects at once. Credentials go out on channel
     * 5 joined by '!', so with none entered only "!" arrives.
     */
    @Test
    public void pairingCodeWithOtherApiConnectsAtOnce() throws Exception {
        system("", "", "2DLive", new HashMap<>());
        start();
        scan("api:2;mac:001122AABBCC");
        waitUntil(() -> !find(R.id.loginContainer).isShown());
        assertEquals(Arrays.asList("!"), system.received(5));
    }

    /**
     * The order the system must see after login: credentials on channel 5, then on channel 1
     * DisableSetParams, a GetState query and one FPIndicator query per mirrored button, then the
     * adapter's name on channel 6. Discovery is off afterwards.
     */
    @Test
    public void loginSendsCredentialsThenQueriesAndHidesThePanel() throws Exception {
        logIn(new HashMap<>());
        assertEquals(Arrays.asList("op!pw"), system.received(5));
        assertEquals(Arrays.asList(fire("DisableSetParams", ""), query("GetState", ""),
                query("FPIndicator", "FreezeBut"), query("FPIndicator", "MeasureBut"),
                query("FPIndicator", "PWBut"), query("FPIndicator", "CFMBut"), query("FPIndicator", "2DBut"),
                query("FPIndicator", "ImgLeftBut"), query("FPIndicator", "ImgRightBut")), next(9));
        assertEquals(Arrays.asList(BluetoothAdapter.getDefaultAdapter().getName()), system.received(6));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void refusedLoginShowsLoginError() throws Exception {
        // The system accepts only "secret", so "pw" is refused.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.loginError), failedLogin("secret", true));
    }

    @Test
    public void unreachableSystemShowsConnectError() throws Exception {
        // The system is unreachable, so the link attempt itself fails.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.connectError), failedLogin("pw", false));
    }

    /**
     * Ten clicks must send ten FireEvents in order, then long presses on the dual and clear
     * buttons send their Hold events; the last vibration asked for lasts 100 ms.
     */
    @Test
    public void buttonsFireTheirEventsAndLongPressesVibrate() throws Exception {
        logIn(new HashMap<>());
        // Skips the nine login packets so next(13) starts at the first button event.
        next(9);
        for (int id : new int[] { R.id.touchPrint, R.id.touchMeasure, R.id.touchCursor, R.id.touchFreeze,
                R.id.touchLeftDual, R.id.touchRightDual, R.id.touchClear, R.id.touchB, R.id.touchPW, R.id.touchCF }) {
            click(id);
        }
        for (int id : new int[] { R.id.touchLeftDual, R.id.touchRightDual, R.id.touchClear }) {
            find(id).performLongClick();
        }
        assertEquals(Arrays.asList(fire("PrintBut1", ""), fire("MeasureBut", ""), fire("FreeCursorBut", ""),
                fire("FreezeBut", ""), fire("ImgLeftBut", ""), fire("ImgRightBut", ""), fire("ClearBut", ""),
                fire("2DBut", ""), fire("PWBut", ""), fire("CFMBut", ""), fire("ImgLeftButHold", ""),
                fire("ImgRightButHold", ""), fire("ClearHold", "")), next(13));
        assertEquals(100L, shadowOf(activity.getSystemService(android.os.Vibrator.class)).getMilliseconds());
    }

    @Test
    public void rotariesStepByTapHalfAndByDrag() throws Exception {
        logIn(new HashMap<>());
        next(9);
        View gain = find(R.id.touchBGain);
        // A tap near the top of the 2D gain rotary sends +1 and its release sends 0; near the
        // bottom of the PW rotary it sends -1, then 0.
        touch(gain, MotionEvent.ACTION_DOWN, 0, 1);
        touch(gain, MotionEvent.ACTION_UP, 0, 1);
        View pw = find(R.id.touchPWGain);
        touch(pw, MotionEvent.ACTION_DOWN, 0, pw.getHeight() - 1);
        touch(pw, MotionEvent.ACTION_UP, 0, pw.getHeight() - 1);
        View cf = find(R.id.touchCFGain);
        // The drag rises 24 px and falls back 14; the assertion expects two +1 steps and one -1
        // from it, then 0 on release.
        float[] drag = { 100, 95, 88, 76, 90 };
        touch(cf, MotionEvent.ACTION_DOWN, 0, drag[0]);
        for (int i = 1; i < drag.length; i++) {
            touch(cf, MotionEvent.ACTION_MOVE, 0, drag[i]);
        }
        touch(cf, MotionEvent.ACTION_UP, 0, 90);
        assertEquals(Arrays.asList(fire("2DGainRot", "1"), fire("2DGainRot", "0"),
                fire("PWRot", "-1"), fire("PWRot", "0"),
                fire("CFMRot", "1"), fire("CFMRot", "1"), fire("CFMRot", "-1"), fire("CFMRot", "0")), next(8));
    }

    // With the GetState re-query that a pushed indicator brings
    @Test
    public void f1FollowsScannerStateAndStepsByHalf() throws Exception {
        // FreezeBut off with mode 2DLive makes F1 the depth control; the tap and the bottom-to-top
        // drag together must send just one DepthButU -1 and no closing 0.
        Map<String, Boolean> indicators = new HashMap<>();
        indicators.put("FreezeBut", false);
        logIn(indicators);
        next(9);
        waitUntil(() -> text(R.id.touchF1Text).equals(activity.getString(R.string.depth)));
        View f1 = find(R.id.touchF1);
        touch(f1, MotionEvent.ACTION_DOWN, 0, 1);
        touch(f1, MotionEvent.ACTION_UP, 0, 1);
        touch(f1, MotionEvent.ACTION_DOWN, 0, f1.getHeight() - 1);
        touch(f1, MotionEvent.ACTION_MOVE, 0, 1);
        touch(f1, MotionEvent.ACTION_UP, 0, 1);
        assertEquals(Arrays.asList(fire("DepthButU", "-1")), next(1));

        // Switching the system to CF and pressing Freeze triggers the re-query. After it, F1 is
        // the scale control, and taps step Rotary_CFPrf +1 at the top and -1 at the bottom.
        system.mode = "CFLive";
        click(R.id.touchFreeze);
        assertEquals(Arrays.asList(fire("FreezeBut", ""), query("GetState", "")), next(2));
        waitUntil(() -> text(R.id.touchF1Text).equals(activity.getString(R.string.scale)));
        touch(f1, MotionEvent.ACTION_DOWN, 0, 1);
        touch(f1, MotionEvent.ACTION_UP, 0, 1);
        touch(f1, MotionEvent.ACTION_DOWN, 0, f1.getHeight() - 1);
        touch(f1, MotionEvent.ACTION_UP, 0, f1.getHeight() - 1);
        assertEquals(Arrays.asList(fire("Rotary_CFPrf", "1"), fire("Rotary_CFPrf", "-1")), next(2));
    }

    @Test
    public void touchPadTapsAndDragsScaledBySpeed() throws Exception {
        logIn(new HashMap<>());
        View pad = find(R.id.touchArea);
        // A press with a 30 px move is expected as the single packet 0:1:1. The drag that follows
        // must give three packets, the last being 1:0:0 on release.
        touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
        touch(pad, MotionEvent.ACTION_MOVE, 130, 100);
        touch(pad, MotionEvent.ACTION_UP, 130, 100);
        float[][] drag = { { 100, 100 }, { 150, 100 }, { 160, 100 }, { 200, 110 }, { 201, 110 } };
        touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
        for (float[] point : drag) {
            touch(pad, MotionEvent.ACTION_MOVE, point[0], point[1]);
        }
        touch(pad, MotionEvent.ACTION_UP, 201, 110);
        waitUntil(() -> system.received(7).size() == 4);
        assertEquals(Arrays.asList("0:1:1", "1:5:0", "1:48:12", "1:0:0"), system.received(7));
    }

    @Test
    public void indicatorsMirrorRepliesAndPushes() throws Exception {
        Map<String, Boolean> indicators = new HashMap<>();
        // FreezeBut and PWBut on in the replies select Freeze, PW and the PW gain rotary; CFMBut
        // off leaves CF and 2D unselected.
        indicators.put("FreezeBut", true);
        indicators.put("PWBut", true);
        indicators.put("CFMBut", false);
        indicators.put("ImgLeftBut", false);
        logIn(indicators);
        waitUntil(() -> find(R.id.touchFreeze).isSelected() && find(R.id.touchPWGain).isSelected());
        assertTrue(find(R.id.touchPW).isSelected());
        assertFalse(find(R.id.touchCF).isSelected() || find(R.id.touchB).isSelected());

        // Pressing CF selects it and its gain rotary once the system pushes the change, and
        // relabels it.
        click(R.id.touchCF);
        waitUntil(() -> find(R.id.touchCF).isSelected() && find(R.id.touchCFGain).isSelected());
        assertEquals(activity.getString(R.string.cfMode), text(R.id.touchCF));

        click(R.id.touchLeftDual);
        waitUntil(() -> find(R.id.touchLeftDual).isSelected());
        // After the nine login packets, each press brings a GetState re-query, and the left dual
        // also brings its own FPIndicator query.
        next(9);
        assertEquals(Arrays.asList(fire("CFMBut", ""), query("GetState", ""), fire("ImgLeftBut", ""),
                query("GetState", ""), query("FPIndicator", "ImgLeftBut")), next(5));
        // Nothing more may arrive on channel 1 after a quiet spell.
        settle();
        assertEquals(seen, system.received(1).size());
    }

    @Test
    public void menuOffersCameraWhenAnAppAnswersAndDisconnects() throws Exception {
        logIn(new HashMap<>());
        // The camera entry stays hidden until some activity answers the photo request action in
        // the default category.
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.disconnect).isVisible());
        assertFalse(menu.findItem(R.id.camera_button).isVisible());

        ComponentName capture = new ComponentName("com.example.capture", "com.example.capture.Capture");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(capture);
        IntentFilter filter = new IntentFilter("com.ge.logiqphoto.REQUEST");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(capture, filter);
        activity.invalidateOptionsMenu();
        idle();
        assertTrue(menu.findItem(R.id.camera_button).isVisible());

        shadowOf(activity).clickMenuItem(R.id.camera_button);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The photo request uses code 2; a barcode extra in its result goes out on channel 2 and
        // photo bytes on channel 0.
        assertEquals(2, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("barcode", "CODE39"));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("photo", new byte[] { 'j', 'p', 'g' }));
        waitUntil(() -> system.received(0).size() == 1);
        assertEquals(Arrays.asList("CODE39"), system.received(2));
        assertEquals(Arrays.asList("jpg"), system.received(0));

        // Disconnect returns to the connect prompt and hides its own menu entry.
        shadowOf(activity).clickMenuItem(R.id.disconnect);
        idle();
        assertTrue(find(R.id.connectPanel).isShown());
        assertFalse(menu.findItem(R.id.disconnect).isVisible());
    }

    @Test
    public void backDropsPairingBeforeLoginOnly() throws Exception {
        // Back after pairing but before login drops the address and returns to the connect prompt;
        // after login, back neither shows the panel nor finishes.
        system("op", "pw", "2DLive", new HashMap<>());
        start();
        scan(PAIRING_CODE);
        activity.onBackPressed();
        idle();
        assertTrue(find(R.id.connectPanel).isShown());

        scan(PAIRING_CODE);
        enterCredentials("op", "pw");
        waitUntil(() -> !find(R.id.loginContainer).isShown());
        activity.onBackPressed();
        settle();
        assertFalse(find(R.id.loginContainer).isShown());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void recreationKeepsLoginAndLinkAndResyncs() throws Exception {
        logIn(new HashMap<>());
        next(9);
        // The link fragment is retained, so the same object must come back after recreate.
        Object link = activity.getFragmentManager().findFragmentByTag("data");
        controller.recreate();
        activity = controller.get();
        idle();
        assertSame(link, activity.getFragmentManager().findFragmentByTag("data"));
        assertFalse(find(R.id.loginContainer).isShown());
        // Resync differs from login: no DisableSetParams, the indicator queries first and GetState
        // last.
        assertEquals(Arrays.asList(query("FPIndicator", "FreezeBut"), query("FPIndicator", "MeasureBut"),
                query("FPIndicator", "PWBut"), query("FPIndicator", "CFMBut"), query("FPIndicator", "2DBut"),
                query("FPIndicator", "ImgLeftBut"), query("FPIndicator", "ImgRightBut"), query("GetState", "")),
                next(8));
    }

    @Test
    public void loginPayloadReadsBackItsMessage() {
        // A query message survives the round trip, and a two-field line leaves the remaining
        // fields empty.
        LoginPayload payload = new LoginPayload();
        payload.parse(new LoginPayload("GetParam", "", "2DBut", "", "").getMessage());
        assertEquals("GetParam", payload.getOperatorId());
        assertEquals("", payload.getPassword());
        assertEquals("2DBut", payload.getRegion());
        payload.parse("HandleEvent|FPSetIndicator");
        assertEquals("FPSetIndicator", payload.getPassword());
        assertEquals("", payload.getStation());
    }

    private void start() {
        // Enabling first keeps the activity from asking to turn Bluetooth on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        controller = Robolectric.buildActivity(RemoteBluetooth.class).setup();
        activity = controller.get();
    }

    private void system(String operatorId, String password, String mode, Map<String, Boolean> indicators)
            throws Exception {
        system = new ImagingSystem(operatorId, password, mode, indicators);
        system.start();
    }

    private void logIn(Map<String, Boolean> indicators) throws Exception {
        system("op", "pw", "2DLive", indicators);
        start();
        scan(PAIRING_CODE);
        enterCredentials("op", "pw");
        waitUntil(() -> !find(R.id.loginContainer).isShown());
    }

    /** Logs in with "op" and "pw"; returns the error shown with the connect prompt. */
    private String failedLogin(String acceptedPassword, boolean reachable) throws Exception {
        system("op", acceptedPassword, "2DLive", new HashMap<>());
        if (!reachable) {
            system.unreachable();
        }
        start();
        scan(PAIRING_CODE);
        enterCredentials("op", "pw");
        // Both must show at once: a failed login drops back to the connect prompt with the error
        // above it.
        waitUntil(() -> find(R.id.loginError).isShown() && find(R.id.connectPanel).isShown());
        return text(R.id.loginError);
    }

    private void enterCredentials(String operatorId, String password) {
        ((EditText)find(R.id.operatorIdField)).setText(operatorId);
        ((EditText)find(R.id.passwordField)).setText(password);
        click(R.id.loginButton);
    }

    /** Scans a code as the user does: the Scan button, then the scanner reading a camera frame. */
    private int scan(String code) throws Exception {
        click(R.id.scanButton);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        BarcodeScanner scanner = Robolectric.buildActivity(BarcodeScanner.class, request).setup().get();
        // The 400x400 QR image sits centred in a 640x480 frame, with 120 px margins left and right
        // and 40 at top and bottom.
        BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 400, 400);
        // Sized as NV21: width*height luminance bytes plus half as many chroma bytes. The loop
        // below overwrites every luminance byte, so only the chroma keeps 128.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte)128);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // Dark modules become 0 and everything else 255 in the luminance plane.
                boolean dark = x >= 120 && x < 520 && y >= 40 && y < 440 && qr.get(x - 120, y - 40);
                frame[y * 640 + x] = (byte)(dark ? 0 : 255);
            }
        }
        scanner.onPreviewFrame(frame, null);
        // Hands back what the scanner set; a frame with no code leaves RESULT_CANCELED and no
        // intent.
        shadowOf(activity).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        idle();
        return shadowOf(scanner).getResultCode();
    }

    private Bundle saved() {
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        return state;
    }

    private void deny(String permission) {
        // Code 0 matches the camera request the activity makes.
        activity.onRequestPermissionsResult(0, new String[] { permission },
                new int[] { PackageManager.PERMISSION_DENIED });
    }

    private View find(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView)find(id)).getText().toString();
    }

    private void click(int id) {
        find(id).performClick();
        // Runs what the click posted to the main looper.
        idle();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * FireEvent goes in the first slot, the widget in the second and the value in the fourth.
     */
    private static String fire(String widget, String value) {
        return new LoginPayload("FireEvent", widget, "", value, "").getMessage();
    }

    /**
     * GetParam goes in the first slot, the query type in the second and the region in the third.
     */
    private static String query(String queryType, String region) {
        return new LoginPayload("GetParam", queryType, region, "", "").getMessage();
    }

    /** The next count packets that the system receives on channel 1. */
    private List<String> next(int count) throws Exception {
        waitUntil(() -> system.received(1).size() >= seen + count);
        List<String> packets = system.received(1).subList(seen, seen + count);
        // Moving seen on makes the next call start after these packets.
        seen += count;
        return packets;
    }

    private static void idle() {
        // Runs the handler messages that the link threads posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the link and the main looper run for a while. */
    private static void settle() throws Exception {
        // About 200 ms in all, so stray packets have time to show up.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private static void waitUntil(BooleanSupplier done) throws Exception {
        // Polls up to 500 times at 10 ms, about 5 s, then asserts, so a timeout fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
