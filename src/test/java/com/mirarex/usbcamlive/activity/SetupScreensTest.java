/*
 * Drives the live-setup, two-camera, file-push, settings and QR capture screens inside
 * Robolectric, feeding them fake cameras, USB devices, shared preferences, a media provider and
 * picker results. It then checks spinner contents, toasts, saved preferences and the
 * SettingMessageDto that each start button sends. Each test opens its activities with open() and
 * sets up shadows beforehand wherever a screen reads them while it is created. It calls idle() so
 * that broadcasts and posted listener work reach the screen before any assertion. Preferences
 * written by one activity stay visible to the next within a test, which the save-and-reload checks
 * depend on.
 */
package com.mirarex.usbcamlive.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.os.Vibrator;
import android.util.Range;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mirarex.usbcamlive.R;
import com.mirarex.usbcamlive.dto.SettingMessageDto;
import com.mirarex.usbcamlive.opengl.fborecorder.VideoSuperpositionActivity;
import com.serenegiant.usb.USBMonitor;
import com.torlaren.fileselector.activity.DefaultSelectorActivity;
import com.torlaren.usbaudio.UsbAudio;
import com.torlaren.zxing.android.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings, set-up and QR-scan screens, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SetupScreensTest {
    /**
     * Server address that tests type or store and expect back, either alone or joined with a
     * stream key as URL + "/" + key.
     */
    private static final String URL = "rtmp://127.0.0.1/live";
    /**
     * Path the fake media provider returns for every query, so a content URI picked in the file
     * test resolves to this flv file.
     */
    private static final String FLV = "/storage/emulated/0/b.flv";
    /**
     * Prefix of the rejection toast; the tests append the chosen path, for example the
     * external-storage a.mp4 path or /sdcard/b.mp4.
     */
    private static final String FLV_ONLY = "只能使用flv文件进行推流，无法识别当前所选择的路径：\n";
    /**
     * Expected toast when position 1 of spinner_video is started without a usable device; it ends
     * with a full stop, unlike the two-camera screen's toast.
     */
    private static final String NO_USB = "请接入usb摄像头或采集卡。";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this service holds the fake device list that the tests and usbEvent edit.
     */
    private final UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);

    @Test
    public void settingsToolbarUpAndPath() {
        // getFilePath is static, yet it returns the text just set on this instance's field, so it
        // reads from the open screen.
        SettingsActivity a = open(SettingsActivity.class);
        assertTrue((a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        a.mEditText.setText("/sdcard/CamLive");
        assertEquals("/sdcard/CamLive", SettingsActivity.getFilePath());
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());
    }

    @Test
    public void saveFileSwitchTurnsThePathFieldOffAndOn() {
        SettingsActivity a = open(SettingsActivity.class);
        // The first click turns the switch off, so it starts on; off must make both the path field
        // and its button unclickable, and on must restore both.
        a.switchCompat.performClick();
        assertFalse(a.mEditText.isClickable() || a.mButton.isClickable());
        a.switchCompat.performClick();
        assertTrue(a.mEditText.isClickable() && a.mButton.isClickable());
    }

    @Test
    public void liveSetupWithUsbCamera() {
        // Registered before open() so the lists filled while the screen is created can see both
        // cameras.
        cameras();
        // A stored first platform makes the screen prefill urlServer with URL, which is checked
        // below.
        prefs("urlShare").edit().putString("platform1", "B站").putString("url1", URL).commit();
        // An audio-capable camera that has no permission yet; permission arrives through the
        // broadcast further down.
        UsbDevice dev = device("UVC Camera", 14, true);
        shadowOf(usb).addOrUpdateUsbDevice(dev, false);
        VideoSettingActivity a = open(VideoSettingActivity.class);
        idle();
        // These UsbAudio statics trace back to device(): audio interface id 2, endpoint 0x84 =
        // 132, 192-byte packets, alternate setting 1.
        assertEquals("2 132 192 1", UsbAudio.IN_FACE_NUM + " " + UsbAudio.EP_ISO_IN + " " + UsbAudio.MAX_PACKET_SIZE + " " + UsbAudio.alternateSetting);
        // Before permission is granted, the lists hold only the sizes and fps ranges that cameras
        // 0 and 1 share, and the server comes from the saved url1.
        assertEquals("[1920x1080, 1280x720][[15, 30], [30, 30]]" + URL, items(a, R.id.spinner_video4) + items(a, R.id.spinner_video5) + text(a, R.id.urlServer));
        select(a, R.id.spinner_video, 1);
        // The broadcast carries the app's package, the device and the granted flag; after idle()
        // the resolution list grows to three sizes.
        app.sendBroadcast(new Intent(USBMonitor.ACTION_USB_PERMISSION).setPackage(app.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, dev).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
        assertEquals("[1920x1080, 1280x720, 640x480]", items(a, R.id.spinner_video4));
        type(a, R.id.urlKey, "abc");
        // Turns flv saving on, which must show up both in the DTO and in the videoShare flv
        // preference.
        a.findViewById(R.id.saveFlv).performClick();
        SettingMessageDto dto = start(a, R.id.toVideoBtn, VideoLiveActivity.class);
        // Expects videoStand 1 after position 1 of spinner_video, orientation 0, the first size,
        // the last fps range, URL + "/abc" as the address and as url1, and flv saving on.
        assertEquals(asList(1, 0, new Size(1920, 1080), "[30, 30]", URL + "/abc", true, URL + "/abc", true),
                asList(dto.getVideoStand(), dto.getVideoOrientation(), dto.getResolution(), dto.getVideoFps(), dto.getRtmpUrl(),
                        dto.getSaveFlv(), prefs("urlShare").getString("url1", null), prefs("videoShare").getBoolean("flv", false)));
    }

    @Test
    public void resolutionSpinnerShowsTheUsbCameraSizes() {
        cameras();
        // Added with permission already granted, so choosing position 1 shows three sizes without
        // any broadcast.
        shadowOf(usb).addOrUpdateUsbDevice(device("UVC Camera", 14, false), true);
        VideoSettingActivity a = open(VideoSettingActivity.class);
        idle();
        select(a, R.id.spinner_video, 1);
        assertEquals(3, ((Spinner) a.findViewById(R.id.spinner_video4)).getCount());
    }

    @Test
    public void twoCameraSetupNeedsUsbDevice() {
        VideoMoreSettingActivity a = open(VideoMoreSettingActivity.class);
        // No USB device is attached yet, so start must show a toast and launch nothing.
        a.findViewById(R.id.toVideoBtn).performClick();
        assertEquals("请接入usb摄像头或采集卡", toast());
        assertNull(shadowOf(a).getNextStartedActivity());
        // Added with permission before a fresh open(), so the new screen finds the device while it
        // is created.
        shadowOf(usb).addOrUpdateUsbDevice(device("UVC Camera", 14, false), true);
        a = open(VideoMoreSettingActivity.class);
        idle();
        assertEquals("UVC Camera[1920x1080, 1280x720, 640x480]", text(a, R.id.tv_device) + items(a, R.id.spinner_videoAdd8));
        type(a, R.id.urlServer, URL);
        SettingMessageDto dto = start(a, R.id.toVideoBtn, VideoSuperpositionActivity.class);
        // With no cameras registered, the expected system camera id is 1, and the address is the
        // server alone because no key is added.
        assertEquals(asList("1", new Size(1920, 1080), URL), asList(dto.getSystemCameraId(), dto.getResolution(), dto.getRtmpUrl()));
    }

    @Test
    public void filePushSetupWithSelectorFallbackPickerAndFlvOnly() throws Exception {
        VideoFolderSettingActivity a = open(VideoFolderSettingActivity.class);
        // Starting with no file chosen is refused.
        a.findViewById(R.id.toVideoPlay).performClick();
        assertEquals("请选择视频文件", toast());
        File dir = Environment.getExternalStorageDirectory();
        // The mp4 pick is rejected with FLV_ONLY plus its full path, then the flv pick fills
        // folder_choose.
        selectorPick(a, "a.mp4", "a.flv");
        assertTrue(ShadowToast.showedToast(FLV_ONLY + new File(dir, "a.mp4")));
        assertEquals(new File(dir, "a.flv").getPath(), text(a, R.id.folder_choose));

        // Registers a provider for the media authority whose query answers any URI with one row
        // holding FLV, under whatever projection is asked, so the content URI below resolves to
        // that path.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
                MatrixCursor cursor = new MatrixCursor(p);
                cursor.addRow(new Object[]{FLV});
                return cursor;
            }

            @Override
            public String getType(Uri u) {
                return null;
            }

            @Override
            public Uri insert(Uri u, ContentValues v) {
                return null;
            }

            @Override
            public int delete(Uri u, String s, String[] a) {
                return 0;
            }

            @Override
            public int update(Uri u, ContentValues v, String s, String[] a) {
                return 0;
            }
        });
        a = open(VideoFolderSettingActivity.class);
        // The file URI is rejected by its path; the content URI goes through the provider and
        // yields FLV.
        pickerResult(a, "file:///sdcard/b.mp4", "content://media/external/video/media/42");
        assertTrue(ShadowToast.showedToast(FLV_ONLY + "/sdcard/b.mp4"));
        type(a, R.id.urlServer, URL);
        select(a, R.id.spinner_folder2, 1);
        SettingMessageDto dto = start(a, R.id.toVideoPlay, VideoFolderPlayActivity.class);
        // Expects FLV in the DTO and in the preference file entry, 1920x1080, orientation 1 after
        // position 1 of spinner_folder2, and URL saved as url1.
        assertEquals(asList(URL, FLV, new Size(1920, 1080), 1, FLV, URL),
                asList(dto.getRtmpUrl(), dto.getVideoFile(), dto.getResolution(), dto.getVideoOrientation(),
                        prefs("preference").getString("file", null), prefs("urlShare").getString("url1", null)));
    }

    @Test
    public void qrScanFillsTheAddressOfEachScreen_centreBoxOnly() throws Exception {
        // Granting both permissions up front lets the QR button start the capture screen instead
        // of asking for them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent scanned = null;
        for (Class<? extends Activity> screen : asList(VideoSettingActivity.class, VideoMoreSettingActivity.class, VideoFolderSettingActivity.class)) {
            Activity a = open(screen);
            a.findViewById(R.id.qrCodeBtn).performClick();
            IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
            // Only the first screen runs the capture activity; the later screens reuse its result
            // intent, since what is checked is how each screen handles the returned text.
            if (scanned == null) {
                CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
                // A code in the top-left corner must not finish the capture; one at 220,140 sits
                // centred in the 640x480 frame (220+200+220 = 640, 140+200+140 = 480) and is
                // accepted.
                scan(capture, 0, 0);
                assertFalse(capture.isFinishing());
                scan(capture, 220, 140);
                // Success means RESULT_OK with the vibrator not running at the moment of the
                // check.
                assertTrue(shadowOf(capture).getResultCode() == Activity.RESULT_OK && !vibrating());
                scanned = shadowOf(capture).getResultIntent();
            }
            // Each screen must put the scanned text into its urlServer field.
            shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, scanned);
            assertEquals(URL, text(a, R.id.urlServer));
        }
    }

    @Test
    public void startSavesNumberedPlatformsJoinedAddressesAndSpinnerPositionsForTheNextVisit() {
        cameras();
        VideoSettingActivity a = open(VideoSettingActivity.class);
        // First visit: with no saved platforms, spinner_video2 is GONE and et_stand holds the
        // default name platform1.
        assertEquals(View.GONE + "platform1", a.findViewById(R.id.spinner_video2).getVisibility() + text(a, R.id.et_stand));
        select(a, R.id.spinner_video3, 1);
        select(a, R.id.spinner_video4, 1);
        select(a, R.id.spinner_video5, 0);
        // A key of a single space leaves the address as URL with nothing appended.
        assertEquals(URL, save(a, URL, " ").getRtmpUrl());
        a = open(VideoSettingActivity.class);
        // Second visit lists the saved platform plus one trailing entry; choosing that entry
        // clears et_stand so a new name can be typed.
        assertEquals("[platform1, 新增]", items(a, R.id.spinner_video2));
        select(a, R.id.spinner_video2, 1);
        assertEquals(View.GONE + "", a.findViewById(R.id.spinner_video2).getVisibility() + text(a, R.id.et_stand));
        type(a, R.id.et_stand, "YouTube");
        // A server ending in a slash plus key b gives URL/b with no doubled slash; orientation 1,
        // 1280x720 and [15, 30] are the spinner positions chosen on the first visit, restored
        // here.
        SettingMessageDto dto = save(a, URL + "/", "b");
        assertEquals(asList(URL + "/b", 1, new Size(1280, 720), "[15, 30]"),
                asList(dto.getRtmpUrl(), dto.getVideoOrientation(), dto.getResolution(), dto.getVideoFps()));
        a = open(VideoSettingActivity.class);
        // Third visit: position 1 is now the saved second platform, whose stored address URL/b
        // refills urlServer.
        select(a, R.id.spinner_video2, 1);
        assertEquals(URL + "/b", text(a, R.id.urlServer));
        assertEquals(URL + "/c", save(a, URL, "c").getRtmpUrl());
        SharedPreferences p = prefs("urlShare");
        // Saving again under the second platform overwrites url2 with URL/c and adds no third
        // platform, while platform1 keeps URL.
        assertEquals(asList("platform1", URL, "YouTube", URL + "/c", null), asList(p.getString("platform1", null),
                p.getString("url1", null), p.getString("platform2", null), p.getString("url2", null), p.getString("platform3", null)));
    }

    @Test
    public void usbIndexSkipsRefusedCaptureCardsAndDetachResetsIt() {
        VideoSettingActivity a = open(VideoSettingActivity.class);
        // Position 1 of spinner_video with no device attached refuses to start.
        select(a, R.id.spinner_video, 1);
        a.findViewById(R.id.toVideoBtn).performClick();
        assertEquals(NO_USB, toast());
        UsbDevice card = device("USB Capture HDMI", 14, false);
        // This card name is rejected with an unrecognised-device toast, and start stays refused.
        usbEvent(UsbManager.ACTION_USB_DEVICE_ATTACHED, card);
        assertEquals("无法识别当前设备：USB Capture HDMI", toast());
        a.findViewById(R.id.toVideoBtn).performClick();
        assertEquals(NO_USB, toast());
        assertNull(shadowOf(a).getNextStartedActivity());
        // After this card is detached, another capture card is attached and asked for permission,
        // and start then launches the live screen.
        usbEvent(UsbManager.ACTION_USB_DEVICE_DETACHED, card);
        usbEvent(UsbManager.ACTION_USB_DEVICE_ATTACHED, device("MiraBox Capture", 14, false));
        assertEquals("申请设备权限：MiraBox Capture", toast());
        start(a, R.id.toVideoBtn, VideoLiveActivity.class);
    }

    @Test
    public void usbCameraAfterAHubIsAskedForPermission() {
        // UsbManager lists the hub (device name ending 11) before the camera (10).
        shadowOf(usb).addOrUpdateUsbDevice(device("USB 2.0 Hub", 9, false), true);
        shadowOf(usb).addOrUpdateUsbDevice(device("UVC Camera", 14, false), true);
        // The hub (class 9) comes first in the list, yet the screen must show the camera (class
        // 14).
        VideoMoreSettingActivity a = open(VideoMoreSettingActivity.class);
        idle();
        assertEquals("UVC Camera", text(a, R.id.tv_device));
        VideoSettingActivity b = open(VideoSettingActivity.class);
        idle();
        select(b, R.id.spinner_video, 1);
        // The live setup must also pass over the hub and start with the camera.
        start(b, R.id.toVideoBtn, VideoLiveActivity.class);
    }

    @Test
    public void qrButtonAsksForTheCameraPermission() {
        // No permission is granted in this test, so each QR button must request exactly the camera
        // permission.
        for (Class<? extends Activity> screen : asList(VideoSettingActivity.class, VideoMoreSettingActivity.class, VideoFolderSettingActivity.class)) {
            Activity a = open(screen);
            a.findViewById(R.id.qrCodeBtn).performClick();
            assertEquals(asList(Manifest.permission.CAMERA), asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        }
    }

    @Test
    public void setupScreensReadTheCamerasTheDeviceLists() {
        CameraManager cm = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // A single camera with an id other than 0 or 1, whose one size and one fps range must be
        // all that the two screens offer.
        shadowOf(cm).addCamera("5", camera(new int[]{15, 30}, 1280, 720));
        VideoSettingActivity a = open(VideoSettingActivity.class);
        VideoMoreSettingActivity b = open(VideoMoreSettingActivity.class);
        assertEquals("[1280x720][[15, 30]][[15, 30]]", items(a, R.id.spinner_video4) + items(a, R.id.spinner_video5) + items(b, R.id.spinner_videoAdd9));
    }

    @Test
    @Config(shadows = NoCameraAccess.class)
    public void setupScreensOfferDefaultsWhenCameraAccessFails() {
        // With the camera id list throwing, the screens fall back to fixed lists: one size and
        // [30, 30] on the live setup, three sizes and [15, 30] on the two-camera setup.
        VideoSettingActivity a = open(VideoSettingActivity.class);
        VideoMoreSettingActivity b = open(VideoMoreSettingActivity.class);
        assertEquals("[1920x1080][[30, 30]][1920x1080, 1280x720, 640x480][[15, 30]]", items(a, R.id.spinner_video4)
                + items(a, R.id.spinner_video5) + items(b, R.id.spinner_videoAdd8) + items(b, R.id.spinner_videoAdd9));
    }

    /** The camera service refuses access, as when the camera is disabled by policy. */
    @Implements(CameraManager.class)
    public static class NoCameraAccess extends ShadowCameraManager {
        @Implementation
        @Override
        protected String[] getCameraIdList() throws CameraAccessException {
            // Every call throws, so every lookup of camera ids fails.
            throw new CameraAccessException(CameraAccessException.CAMERA_DISABLED);
        }
    }

    /** The surface appears; the camera gets a 640x480 NV21 frame with a QR code of URL at x, y. */
    private static void scan(CaptureActivity capture, int x, int y) throws Exception {
        // The capture layout's first content child is taken as its SurfaceView; firing
        // surfaceCreated on its fake holder's callbacks makes the activity set up its camera
        // before a frame is sent.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(
                ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0))).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        BitMatrix m = new QRCodeWriter().encode(URL, BarcodeFormat.QR_CODE, 200, 200);
        // NV21 holds a full-size luma plane followed by half as much chroma: 640*480*3/2 = 460800
        // bytes.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // Filling with 255 gives a white background; only the luma plane is then written.
        Arrays.fill(frame, (byte) 255);
        for (int i = 0; i < 200 * 200; i++) {
            if (m.get(i % 200, i / 200)) {
                // Module i sits at column i % 200 and row i / 200, offset by x and y inside the
                // row-major luma plane; i = 201 at 220,140 lands at 141*640 + 221 = 90461.
                frame[(y + i / 200) * 640 + x + i % 200] = 0;
            }
        }
        // Reads the activity's private camera field and hands the frame to its preview callback.
        shadowOf((Camera) ReflectionHelpers.getField(capture, "camera")).invokePreviewCallback(frame);
    }

    private void selectorPick(Activity a, String... names) throws Exception {
        a.findViewById(R.id.folder_choose).performClick();
        IntentForResult selector = shadowOf(a).getNextStartedActivityForResult();
        // The built-in selector is expected under request code 255.
        assertEquals(255, selector.requestCode);
        for (String name : names) {
            File file = new File(Environment.getExternalStorageDirectory(), name);
            // The non-short-circuit | runs both calls: the first name creates the directory and
            // the file, later names only the file, and the check passes if either created
            // something.
            assertTrue(file.getParentFile().mkdirs() | file.createNewFile());
            // A fresh selector is built from the same intent for each name, so its list includes
            // the file just created.
            DefaultSelectorActivity s = Robolectric.buildActivity(DefaultSelectorActivity.class, selector.intent).setup().get();
            // The list is the second child of the selector's root layout.
            ListView list = (ListView) ((ViewGroup) ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
            // Clicks the row whose adapter position matches the name; the next line returns the
            // selector's result code and intent to the screen.
            list.performItemClick(null, ((ArrayAdapter<String>) list.getAdapter()).getPosition(name), 0);
            shadowOf(a).receiveResult(selector.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        }
    }

    private void pickerResult(Activity a, String... uris) {
        // A resolve entry for an openable GET_CONTENT of any type gives the package manager a
        // handler, and the click is then expected to start that intent with request code 10086.
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.name = "com.android.documentsui";
        picker.activityInfo.packageName = picker.activityInfo.name;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT)
                .setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), picker);
        a.findViewById(R.id.folder_choose).performClick();
        IntentForResult get = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(asList(Intent.ACTION_GET_CONTENT, 10086), asList(get.intent.getAction(), get.requestCode));
        for (String uri : uris) {
            // Each URI is delivered as a separate OK result carrying that URI as its data.
            shadowOf(a).receiveResult(get.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
        }
    }

    /**
     * Types the server and key, then starts and returns the DTO sent to the live screen.
     */
    private static SettingMessageDto save(Activity a, String server, String key) {
        type(a, R.id.urlServer, server);
        type(a, R.id.urlKey, key);
        return start(a, R.id.toVideoBtn, VideoLiveActivity.class);
    }

    private void usbEvent(String action, UsbDevice dev) {
        // The device list is changed before the broadcast, so a receiver that reads UsbManager
        // sees the new state; detach removes the device.
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            shadowOf(usb).addOrUpdateUsbDevice(dev, false);
        } else {
            shadowOf(usb).removeUsbDevice(dev);
        }
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, dev));
        // The broadcast is handled on the main looper, so idle() must run before the caller checks
        // toasts.
        idle();
    }

    private void select(Activity a, int id, int position) {
        ((Spinner) a.findViewById(id)).setSelection(position);
        // Lets the selection listener and any work it posts run before the caller reads the
        // screen.
        idle();
    }

    private static <T extends Activity> T open(Class<T> screen) {
        // Creates, starts and resumes the activity, so lists filled during creation are ready on
        // return.
        return Robolectric.setupActivity(screen);
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private boolean vibrating() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Collects each adapter item in order and relies on List.toString, giving text such as
     * [1920x1080, 1280x720] for comparison.
     */
    private static String items(Activity a, int id) {
        Adapter adapter = ((Spinner) a.findViewById(id)).getAdapter();
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            list.add(adapter.getItem(i));
        }
        return list.toString();
    }

    private static SettingMessageDto start(Activity a, int button, Class<?> next) {
        a.findViewById(button).performClick();
        // getNextStartedActivity takes a started intent off the shadow's queue; the DTO travels as
        // the settingMessageDto serializable extra.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return (SettingMessageDto) intent.getSerializableExtra("settingMessageDto");
    }

    /** Cameras "0" and "1": common sizes 1920x1080, 1280x720 (700 < w < 2000), common fps [15, 30], [30, 30]. */
    private void cameras() {
        CameraManager cm = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // Flat pairs: camera 0 offers [7, 30], [15, 30] and [30, 30], and four sizes from
        // 3840x2160 down to 640x480.
        shadowOf(cm).addCamera("0", camera(new int[]{7, 30, 15, 30, 30, 30}, 3840, 2160, 1920, 1080, 1280, 720, 640, 480));
        shadowOf(cm).addCamera("1", camera(new int[]{15, 30, 30, 30}, 1920, 1080, 1280, 720, 800, 600));
    }

    private static CameraCharacteristics camera(int[] fps, int... sizes) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        // fps holds lower and upper pairs, so its length must be even; {15, 30} gives the single
        // range [15, 30].
        Range<Integer>[] ranges = new Range[fps.length / 2];
        for (int i = 0; i < ranges.length; i++) {
            ranges[i] = new Range<>(fps[2 * i], fps[2 * i + 1]);
        }
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        // sizes holds width and height pairs, each added as one stream output size.
        for (int i = 0; i < sizes.length; i += 2) {
            map.addOutputSize(new Size(sizes[i], sizes[i + 1]));
        }
        shadowOf(c).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, ranges);
        shadowOf(c).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        return c;
    }

    /** Interface of the class given (14 video, 9 hub), optionally audio (class 1, id 2, alt 1, endpoint 0x84, 192 bytes). */
    private static UsbDevice device(String name, int cls, boolean audio) {
        // UsbInterface arguments are id, alternate setting, name, class, subclass and protocol, so
        // the video interface is id 0 of the given class.
        UsbInterface video = new UsbInterface(0, 0, "video", cls, 1, 0);
        UsbInterface sound = new UsbInterface(2, 1, "audio", 1, 2, 0);
        video.setEndpoints(new Parcelable[0]);
        // Endpoint arguments are address 0x84, attributes 1, a 192-byte maximum packet and
        // interval 4.
        sound.setEndpoints(new Parcelable[]{new UsbEndpoint(0x84, 1, 192, 4)});
        UsbConfiguration conf = new UsbConfiguration(1, "uvc", 0x80, 250);
        conf.setInterfaces(audio ? new Parcelable[]{video, sound} : new Parcelable[]{video});
        // The device path ends in the name's length, so UVC Camera gives /dev/bus/usb/001/10, and
        // two devices get distinct paths only when their names differ in length.
        return new UsbDevice.Builder("/dev/bus/usb/001/" + name.length(), 0x534d, 0x2109, 239, 2, 1, "maker", name, "1.0",
                new UsbConfiguration[]{conf}, "sn", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                // The serial reader stub answers every package with the same serial.
                return "sn";
            }
        });
    }
}
