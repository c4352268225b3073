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
import android.util.Range;
import android.util.Size;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.mirarex.usbcamlive.R;
import com.mirarex.usbcamlive.dto.SettingMessageDto;
import com.mirarex.usbcamlive.opengl.fborecorder.VideoSuperpositionActivity;
import com.serenegiant.usb.USBMonitor;
import com.torlaren.fileselector.activity.DefaultSelectorActivity;
import com.torlaren.usbaudio.UsbAudio;
import com.torlaren.zxing.android.CaptureActivity;
import com.torlaren.zxing.android.CaptureActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J7, J8, J10, J12, J14 and the rules the set-up screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class SetupScreensTest {
    private static final String URL = "rtmp://127.0.0.1/live";
    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);

    @Test
    public void j7SettingsToolbarUpAndPath() {
        SettingsActivity a = Robolectric.setupActivity(SettingsActivity.class);
        assertTrue((a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        a.mEditText.setText("/sdcard/CamLive");
        assertEquals("/sdcard/CamLive", SettingsActivity.getFilePath());
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());
    }

    @Test
    public void j8LiveSetupWithUsbCamera() {
        cameras();
        prefs("urlShare").edit().putString("platform1", "B站").putString("url1", URL).commit();
        UsbDevice dev = device("UVC Camera", true);
        shadowOf(usb).addOrUpdateUsbDevice(dev, false);
        VideoSettingActivity a = Robolectric.setupActivity(VideoSettingActivity.class);
        idle();
        assertEquals(Arrays.asList(2, 0x84, 192, 1), Arrays.asList(UsbAudio.IN_FACE_NUM, UsbAudio.EP_ISO_IN, UsbAudio.MAX_PACKET_SIZE, UsbAudio.alternateSetting));
        assertEquals("[1920x1080, 1280x720]", items(a, R.id.spinner_video4));
        assertEquals("[[15, 30], [30, 30]]", items(a, R.id.spinner_video5));
        assertEquals(URL, text(a, R.id.urlServer));
        select(a, R.id.spinner_video, 1);
        app.sendBroadcast(new Intent(USBMonitor.ACTION_USB_PERMISSION).setPackage(app.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, dev).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
        assertEquals("[1920x1080, 1280x720, 640x480]", items(a, R.id.spinner_video4));
        ((TextView) a.findViewById(R.id.urlKey)).setText("abc");
        a.findViewById(R.id.saveFlv).performClick();
        SettingMessageDto dto = start(a, R.id.toVideoBtn, VideoLiveActivity.class);
        assertEquals(Arrays.asList(1, 0, new Size(1920, 1080), "[30, 30]", URL + "/abc", true),
                Arrays.asList(dto.getVideoStand(), dto.getVideoOrientation(), dto.getResolution(), dto.getVideoFps(), dto.getRtmpUrl(), dto.getSaveFlv()));
        assertEquals(URL + "/abc", prefs("urlShare").getString("url1", null));
        assertTrue(prefs("videoShare").getBoolean("flv", false));
    }

    @Test
    public void j10TwoCameraSetupNeedsUsbDevice() {
        cameras();
        VideoMoreSettingActivity none = Robolectric.setupActivity(VideoMoreSettingActivity.class);
        none.findViewById(R.id.toVideoBtn).performClick();
        assertEquals("请接入usb摄像头或采集卡", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(none).getNextStartedActivity());

        shadowOf(usb).addOrUpdateUsbDevice(device("UVC Camera", false), true);
        VideoMoreSettingActivity a = Robolectric.setupActivity(VideoMoreSettingActivity.class);
        idle();
        assertEquals("UVC Camera", text(a, R.id.tv_device));
        assertEquals("[1920x1080, 1280x720, 640x480]", items(a, R.id.spinner_videoAdd8));
        ((TextView) a.findViewById(R.id.urlServer)).setText(URL);
        SettingMessageDto dto = start(a, R.id.toVideoBtn, VideoSuperpositionActivity.class);
        assertEquals(Arrays.asList("1", new Size(1920, 1080), URL), Arrays.asList(dto.getSystemCameraId(), dto.getResolution(), dto.getRtmpUrl()));
    }

    @Test
    public void j12FilePushSetupWithSelectorFallbackAndPicker() throws Exception {
        VideoFolderSettingActivity a = Robolectric.setupActivity(VideoFolderSettingActivity.class);
        a.findViewById(R.id.toVideoPlay).performClick();
        assertEquals("请选择视频文件", ShadowToast.getTextOfLatestToast());
        assertEquals(selectorPick(a, "a.flv"), text(a, R.id.folder_choose));

        installPicker();
        ShadowContentResolver.registerProviderInternal("media", new DataProvider("/storage/emulated/0/Movies/b.flv"));
        VideoFolderSettingActivity b = Robolectric.setupActivity(VideoFolderSettingActivity.class);
        pickerResult(b, "content://media/external/video/media/42");
        ((TextView) b.findViewById(R.id.urlServer)).setText(URL);
        select(b, R.id.spinner_folder2, 1);
        SettingMessageDto dto = start(b, R.id.toVideoPlay, VideoFolderPlayActivity.class);
        assertEquals(Arrays.asList(URL, "/storage/emulated/0/Movies/b.flv", new Size(1920, 1080), 1),
                Arrays.asList(dto.getRtmpUrl(), dto.getVideoFile(), dto.getResolution(), dto.getVideoOrientation()));
        assertEquals("/storage/emulated/0/Movies/b.flv", prefs("preference").getString("file", null));
    }

    @Test
    public void j14QrScanFillsTheAddressOfEachScreen() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent scanned = null;
        for (Class<? extends Activity> screen : Arrays.asList(VideoSettingActivity.class,
                VideoMoreSettingActivity.class, VideoFolderSettingActivity.class)) {
            Activity a = Robolectric.setupActivity(screen);
            a.findViewById(R.id.qrCodeBtn).performClick();
            IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
            if (scanned == null) {
                CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
                CaptureActivityTest.scan(capture, CaptureActivityTest.qrFrame(URL + "/qr", 220, 140));
                assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
                scanned = shadowOf(capture).getResultIntent();
            }
            shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, scanned);
            assertEquals(URL + "/qr", text(a, R.id.urlServer));
        }
    }

    @Test
    public void addressAndKeyJoinWithOneSlash() {
        VideoSettingActivity a = Robolectric.setupActivity(VideoSettingActivity.class);
        String[][] cases = {{URL + "/", "k", URL + "/k"}, {URL, "k", URL + "/k"}, {URL, " ", URL}, {URL + "/", "", URL + "/"}};
        for (String[] c : cases) {
            ((TextView) a.findViewById(R.id.urlServer)).setText(c[0]);
            ((TextView) a.findViewById(R.id.urlKey)).setText(c[1]);
            assertEquals(c[2], start(a, R.id.toVideoBtn, VideoLiveActivity.class).getRtmpUrl());
        }
    }

    @Test
    public void platformsAreNumberedFromOneAndNewGoesToNextFreeNumber() {
        VideoSettingActivity a = Robolectric.setupActivity(VideoSettingActivity.class);
        assertEquals(Arrays.asList(true, false, "platform1"), Arrays.asList(shown(a, R.id.et_stand), shown(a, R.id.spinner_video2), text(a, R.id.et_stand)));
        save(a, "a");

        a = Robolectric.setupActivity(VideoSettingActivity.class);
        assertEquals("[platform1, 新增]", items(a, R.id.spinner_video2));
        select(a, R.id.spinner_video2, 1);
        assertEquals(Arrays.asList(true, false, ""), Arrays.asList(shown(a, R.id.et_stand), shown(a, R.id.spinner_video2), text(a, R.id.et_stand)));
        ((TextView) a.findViewById(R.id.et_stand)).setText("YouTube");
        save(a, "b");

        a = Robolectric.setupActivity(VideoSettingActivity.class);
        select(a, R.id.spinner_video2, 1);
        assertEquals(URL + "/b", text(a, R.id.urlServer));
        save(a, "c");
        SharedPreferences p = prefs("urlShare");
        assertEquals(Arrays.asList("platform1", URL + "/a", "YouTube", URL + "/c", null), Arrays.asList(p.getString("platform1", null),
                p.getString("url1", null), p.getString("platform2", null), p.getString("url2", null), p.getString("platform3", null)));
    }

    @Test
    public void savedSpinnerPositionsAreRestored() {
        cameras();
        VideoSettingActivity a = Robolectric.setupActivity(VideoSettingActivity.class);
        select(a, R.id.spinner_video3, 1);
        select(a, R.id.spinner_video4, 1);
        select(a, R.id.spinner_video5, 0);
        start(a, R.id.toVideoBtn, VideoLiveActivity.class);
        a = Robolectric.setupActivity(VideoSettingActivity.class);
        idle();
        SettingMessageDto dto = start(a, R.id.toVideoBtn, VideoLiveActivity.class);
        assertEquals(Arrays.asList(1, new Size(1280, 720), "[15, 30]"), Arrays.asList(dto.getVideoOrientation(), dto.getResolution(), dto.getVideoFps()));
    }

    @Test
    public void usbIndexSkipsRefusedCaptureCardsAndDetachResetsIt() {
        VideoSettingActivity a = Robolectric.setupActivity(VideoSettingActivity.class);
        select(a, R.id.spinner_video, 1);
        a.findViewById(R.id.toVideoBtn).performClick();
        assertEquals("请接入usb摄像头或采集卡。", ShadowToast.getTextOfLatestToast());
        UsbDevice card = device("USB Capture HDMI", false);
        usbEvent(UsbManager.ACTION_USB_DEVICE_ATTACHED, card);
        assertEquals("无法识别当前设备：USB Capture HDMI", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.toVideoBtn).performClick();
        assertEquals("请接入usb摄像头或采集卡。", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        usbEvent(UsbManager.ACTION_USB_DEVICE_DETACHED, card);
        usbEvent(UsbManager.ACTION_USB_DEVICE_ATTACHED, device("MiraBox Capture", false));
        assertEquals("申请设备权限：MiraBox Capture", ShadowToast.getTextOfLatestToast());
        start(a, R.id.toVideoBtn, VideoLiveActivity.class);
    }

    @Test
    public void onlyFlvFilesAreAccepted() throws Exception {
        VideoFolderSettingActivity a = Robolectric.setupActivity(VideoFolderSettingActivity.class);
        String placeholder = text(a, R.id.folder_choose);
        selectorPick(a, "a.mp4");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("只能使用flv文件进行推流"));
        installPicker();
        a = Robolectric.setupActivity(VideoFolderSettingActivity.class);
        pickerResult(a, "file:///sdcard/Movies/b.mp4");
        assertEquals("只能使用flv文件进行推流，无法识别当前所选择的路径：\n/sdcard/Movies/b.mp4", ShadowToast.getTextOfLatestToast());
        assertEquals(placeholder, text(a, R.id.folder_choose));
    }

    /** Taps the file field with no picker app installed and picks a new file in DefaultSelectorActivity. */
    private String selectorPick(Activity a, String name) throws Exception {
        a.findViewById(R.id.folder_choose).performClick();
        IntentForResult selector = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(255, selector.requestCode);
        File file = new File(Environment.getExternalStorageDirectory(), name);
        assertTrue(file.getParentFile().mkdirs() | file.createNewFile());
        DefaultSelectorActivity s = Robolectric.buildActivity(DefaultSelectorActivity.class, selector.intent).setup().get();
        ListView list = (ListView) ((ViewGroup) ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2);
        list.performItemClick(null, ((ArrayAdapter<String>) list.getAdapter()).getPosition(name), 0);
        shadowOf(a).receiveResult(selector.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        return file.getPath();
    }

    private void installPicker() {
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.android.documentsui";
        picker.activityInfo.name = "com.android.documentsui.picker.PickActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT)
                .setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), picker);
    }

    /** Taps the file field with a picker app installed and answers its ACTION_GET_CONTENT. */
    private void pickerResult(Activity a, String uri) {
        a.findViewById(R.id.folder_choose).performClick();
        IntentForResult get = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Arrays.asList(Intent.ACTION_GET_CONTENT, 10086), Arrays.asList(get.intent.getAction(), get.requestCode));
        shadowOf(a).receiveResult(get.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
    }

    private void save(VideoSettingActivity a, String key) {
        ((TextView) a.findViewById(R.id.urlServer)).setText(URL);
        ((TextView) a.findViewById(R.id.urlKey)).setText(key);
        start(a, R.id.toVideoBtn, VideoLiveActivity.class);
    }

    private void usbEvent(String action, UsbDevice dev) {
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) shadowOf(usb).addOrUpdateUsbDevice(dev, false);
        else shadowOf(usb).removeUsbDevice(dev);
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, dev));
        idle();
    }

    private void select(Activity a, int id, int position) {
        ((Spinner) a.findViewById(id)).setSelection(position);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == android.view.View.VISIBLE;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String items(Activity a, int id) {
        Spinner s = a.findViewById(id);
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < s.getAdapter().getCount(); i++) list.add(s.getAdapter().getItem(i));
        return list.toString();
    }

    private static SettingMessageDto start(Activity a, int button, Class<?> next) {
        a.findViewById(button).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return (SettingMessageDto) intent.getSerializableExtra("settingMessageDto");
    }

    /** Cameras "0" and "1": common sizes 1920x1080, 1280x720 (700 < w < 2000); common fps [15, 30], [30, 30]. */
    private void cameras() {
        CameraManager cm = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cm).addCamera("0", characteristics(new int[]{7, 30, 15, 30, 30, 30}, 3840, 2160, 1920, 1080, 1280, 720, 640, 480));
        shadowOf(cm).addCamera("1", characteristics(new int[]{15, 30, 30, 30}, 1920, 1080, 1280, 720, 800, 600));
    }

    private static CameraCharacteristics characteristics(int[] fps, int... sizes) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        Range<Integer>[] ranges = new Range[fps.length / 2];
        for (int i = 0; i < ranges.length; i++) ranges[i] = new Range<>(fps[2 * i], fps[2 * i + 1]);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (int i = 0; i < sizes.length; i += 2) map.addOutputSize(new Size(sizes[i], sizes[i + 1]));
        shadowOf(c).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, ranges);
        shadowOf(c).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        return c;
    }

    /** A UVC device: video interface (class 14), optionally audio (class 1, id 2, alt 1, iso in 0x84, 192 bytes). */
    private static UsbDevice device(String name, boolean audio) {
        UsbInterface video = new UsbInterface(0, 0, "video", 14, 1, 0);
        video.setEndpoints(new Parcelable[0]);
        UsbInterface sound = new UsbInterface(2, 1, "audio", 1, 2, 0);
        sound.setEndpoints(new Parcelable[]{new UsbEndpoint(0x84, 1, 192, 4)});
        UsbConfiguration conf = new UsbConfiguration(1, "uvc", 0x80, 250);
        conf.setInterfaces(audio ? new Parcelable[]{video, sound} : new Parcelable[]{video});
        return new UsbDevice.Builder("/dev/bus/usb/001/" + name.length(), 0x534d, 0x2109, 239, 2, 1, "maker", name, "1.0",
                new UsbConfiguration[]{conf}, "sn", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "sn";
            }
        });
    }

    /** Serves one row of the _data column for any query. */
    private static class DataProvider extends ContentProvider {
        private final String path;
        DataProvider(String path) { this.path = path; }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
