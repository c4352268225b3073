/*
 * Builds the streaming settings screen. It loads saved push platforms and their URLs, fills
 * spinners for camera, platform, orientation, resolution and frame rate, and on confirmation joins
 * the stream URL, saves the choices to two preference files and starts VideoSuperpositionActivity
 * with a SettingMessageDto. Each spinner listener writes its selection into that one shared dto,
 * so the dto holds the last selections when the button is pressed. A USBMonitor, registered in
 * onStart and unregistered in onStop, drives USB handling: onAttach scans the attached devices,
 * records audio interface details in UsbAudio's static fields and asks for permission, and
 * onConnect briefly opens the camera to read its sizes and then releases it. requestUSBDeviceCount
 * links the two halves, because the confirm button refuses to continue until a permission request
 * has been made.
 */
package com.mirarex.usbcamlive.activity;

import android.Manifest;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Range;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.mirarex.usbcamlive.R;
import com.mirarex.usbcamlive.dto.SettingMessageDto;
import com.mirarex.usbcamlive.opengl.fborecorder.VideoSuperpositionActivity;
import com.mirarex.usbcamlive.utils.NoDoubleClickListener;
import com.torlaren.usbaudio.UsbAudio;
import com.torlaren.zxing.android.CaptureActivity;
import com.torlaren.zxing.bean.ZxingConfig;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static android.hardware.camera2.CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES;
import static android.hardware.camera2.CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP;

public class VideoMoreSettingActivity extends AppCompatActivity {
    private static final String TAG = "VideoMoreSetting";
    private static final boolean DEBUG = false;
    private USBMonitor mUSBMonitor;
    private UVCCamera mUVCCamera;
    private final Object mSync = new Object();

    /**
     * -1 means no permission request has been made since start or the last detach. Otherwise it is
     * the filtered-list index last passed to requestPermission, which both the confirm button and
     * onAttach check.
     */
    private int requestUSBDeviceCount = -1;
    /**
     * Set by the first onAttach so that later attach events skip the device scan; onDetach clears
     * it so the next attach scans again.
     */
    private boolean isRequest = false;
    private TextView deviceName;
    // 视频回退按钮
    private ImageView videoBack;
    // 视频布局
    private LinearLayout video2;
    // 视频加布局
    private LinearLayout video3;
    // 视频加布局
    private LinearLayout video4;
    // 视频确定按钮
    private Button toVideoBtn;
    // rtmp地址
    private EditText rtmp_url;
    private EditText urlKey;
    private ImageView qrCodeBtn;
    private TextView reset;
    private SharedPreferences preference;
    /**
     * Set in onConnect to the control block of the most recently connected device.
     */
    private USBMonitor.UsbControlBlock mCtrlBlock;
    /**
     * Backs the resolution spinner. The camera query in initView and the work in onConnect both
     * end by leaving the three fixed sizes 1920x1080, 1280x720 and 640x480 in it.
     */
    ArrayList<android.util.Size> sizeList = new ArrayList();
    /**
     * Collects the camera id, orientation, resolution, fps and stream URL as the listeners and the
     * confirm button set them, and is passed whole to the next activity.
     */
    private SettingMessageDto settingMessageDto = new SettingMessageDto();
    //初始化
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videomore_setting);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // The monitor is only built here; it starts receiving events once onStart registers it.
        mUSBMonitor = new USBMonitor(this, mOnDeviceConnectListener);
        initView();
    }

    private void initView() {
        deviceName = findViewById(R.id.tv_device);
        // 后退按钮
        videoBack = findViewById(R.id.video_back);
        // 视频布局
        video2 = findViewById(R.id.video2);
        // 确定按钮
        toVideoBtn = findViewById(R.id.toVideoBtn);

        // 推流服务器地址
        rtmp_url = findViewById(R.id.urlServer);
        // 推流码
        urlKey = findViewById(R.id.urlKey);
        // 二维码
        qrCodeBtn = findViewById(R.id.qrCodeBtn);
        reset = findViewById(R.id.reset);
        Spinner spinner_videoAdd2 = findViewById(R.id.spinner_videoAdd2);
        Spinner spinner_videoAdd6 = findViewById(R.id.spinner_videoAdd6);
        Spinner spinner_videoAdd7 = findViewById(R.id.spinner_videoAdd7);
        Spinner spinner_videoAdd8 = findViewById(R.id.spinner_videoAdd8);
        Spinner spinner_videoAdd9 = findViewById(R.id.spinner_videoAdd9);
        EditText et_stand = findViewById(R.id.et_stand);

        SharedPreferences urlShared = getSharedPreferences("urlShare", Context.MODE_PRIVATE);
        int index = 1;
        List<String> platformList = new ArrayList<>();
        Map<String, String> urlMap = new HashMap<>();
        // Reads platform1/url1, platform2/url2 and so on until the first missing platformN, so the
        // numbering must be contiguous: with platform1, platform2 and platform4 saved, only the
        // first two load. Each name maps to its url, and a name saved twice keeps the later url.
        for (; ; ) {
            String platform = urlShared.getString("platform" + index, null);
            if (platform != null) {
                platformList.add(platform);
                urlMap.put(platform, urlShared.getString("url" + index, null));
                index++;
            } else {
                break;
            }
        }

        // With nothing saved, a name field replaces the platform spinner and is prefilled with
        // platform1. This matches the key the confirm button writes, because platformList then
        // holds only the added entry and has size 1.
        if (platformList.size() == 0) {
            et_stand.setVisibility(View.VISIBLE);
            spinner_videoAdd6.setVisibility(View.GONE);
            et_stand.setText("platform1");
        }

        // 存储更多设置信息
        preference = getSharedPreferences("moreShare", Context.MODE_PRIVATE);

        //摄像头设备属性(系统属性)
        android.hardware.camera2.CameraCharacteristics cameraCharacteristics;
        //输出尺寸
        android.util.Size[] outputSizes;

        String[] cameraIdList;
        CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        List<Range<Integer>> supportedFramerateRanges = new ArrayList<>();
        Range<Integer>[] fpsRanges = null;
        try {
            cameraIdList = cameraManager.getCameraIdList();
            if (cameraIdList.length > 0) {
                // The first two cameras of cameraIdList are read.
                cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraIdList[0]);
                fpsRanges = cameraCharacteristics.get(CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                //获取视频大小
                StreamConfigurationMap streamConfigurationMap = cameraCharacteristics.get(SCALER_STREAM_CONFIGURATION_MAP);
                outputSizes = streamConfigurationMap.getOutputSizes(SurfaceTexture.class);
                // With a single camera, its sizes are filtered by width. With two or more cameras,
                // only sizes and fps ranges that the first two both report are kept.
                if (cameraIdList.length < 2) {
                    for (android.util.Size size : outputSizes) {
                        // Keeps widths strictly between 700 and 2000, so 1920x1080 and 1280x720
                        // pass, while 640x480 and 3840x2160 do not.
                        if (size.getWidth() < 2000 && size.getWidth() > 700) {
                            sizeList.add(size);
                        }
                    }
                } else {
                    cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraIdList[1]);
                    Range<Integer>[] cameraBack = cameraCharacteristics.get(CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                    streamConfigurationMap = cameraCharacteristics.get(SCALER_STREAM_CONFIGURATION_MAP);
                    android.util.Size[] outputSizesBack = streamConfigurationMap.getOutputSizes(SurfaceTexture.class);
                    // A size of the first camera is kept when the second camera reports the same
                    // width and height, and it is again limited to widths between 700 and 2000.
                    for (android.util.Size sizeFirst : outputSizes) {
                        for (android.util.Size sizeSecond : outputSizesBack) {
                            if (sizeFirst.getWidth() == sizeSecond.getWidth() && sizeFirst.getHeight() == sizeSecond.getHeight()) {
                                if (sizeFirst.getWidth() < 2000 && sizeFirst.getWidth() > 700) {
                                    sizeList.add(sizeFirst);
                                }
                            }
                        }
                    }
                    List<Range<Integer>> fpsList = new ArrayList<>();
                    for (Range<Integer> sizeFirst : fpsRanges) {
                        for (Range<Integer> sizeSecond : cameraBack) {
                            // Ranges are matched by their text form, such as "[15, 30]", so the
                            // lower and upper bounds must both agree.
                            if (sizeFirst.toString().equals(sizeSecond.toString())) {
                                fpsList.add(sizeFirst);
                            }
                        }
                    }
                    // The common ranges are copied back into fpsRanges, the array the frame-rate
                    // spinner is built from.
                    fpsRanges = new Range[fpsList.size()];
                    for (int i = 0; i < fpsList.size(); i++) {
                        fpsRanges[i] = fpsList.get(i);
                    }
                }
            } else {
                // With no camera ids, the frame-rate list holds only the range 15 to 30.
                fpsRanges = new Range[1];
                fpsRanges[0] = new Range(15, 30);
            }
            // 分辨率列表固定使用以下选项
            sizeList.clear();
            // The order matters, because the saved resolution value is a position: 0 is 1920x1080,
            // 1 is 1280x720 and 2 is 640x480.
            sizeList.add(new android.util.Size(1920, 1080));
            sizeList.add(new android.util.Size(1280, 720));
            sizeList.add(new android.util.Size(640, 480));
        } catch (CameraAccessException e) {
            // Without camera access the lists get the same values as with no cameras.
            fpsRanges = new Range[1];
            fpsRanges[0] = new Range(15, 30);
            sizeList.add(new android.util.Size(1920, 1080));
            sizeList.add(new android.util.Size(1280, 720));
            sizeList.add(new android.util.Size(640, 480));
            e.printStackTrace();
        }

        videoBack.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Sends a synthetic BACK key press through Instrumentation. sendKeyDownUpSync must
                // not run on the main thread, which is why a new thread is used, and the key
                // reaches this activity as an ordinary back press.
                new Thread() {
                    public void run() {
                        try {
                            Instrumentation inst = new Instrumentation();
                            inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        });

        toVideoBtn.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // requestUSBDeviceCount stays -1 until onAttach asks for a device's permission, so
                // this check only shows that a request was made, not that it was granted or that
                // the camera opened.
                if (requestUSBDeviceCount == -1) {
                    showShortMsg("请接入usb摄像头或采集卡");
                    return;
                }
                String path = rtmp_url.getText().toString().trim();
                String pathKey = urlKey.getText().toString().trim();
                // Joins server and key. "srv/live/" with "abc" gives "srv/live/abc", and
                // "srv/live" with "abc" gives the same. An empty key leaves the server unchanged,
                // and an empty server with "abc" gives "/abc".
                if (!"".equals(path) && path.charAt(path.length() - 1) == '/') {
                    path = path + pathKey;
                } else if (!pathKey.trim().isEmpty()) {
                    path = path + "/" + pathKey;
                }
                settingMessageDto.setRtmpUrl(path);

                SharedPreferences.Editor urlEdit = urlShared.edit();
                // A visible name field means a new platform is being added; otherwise the URL
                // overwrites the entry of the platform chosen in the spinner.
                if (et_stand.getVisibility() == View.VISIBLE) {
                    // 列表末尾已含"新增"项，其长度即为新平台的序号
                    int i = platformList.size();
                    // Example: with two saved platforms the list is [p1, p2, 新增], so i is 3 and
                    // the pair is written as platform3 and url3, right after the last contiguous
                    // key the loader reads.
                    urlEdit.putString("platform" + i, et_stand.getText().toString().trim());
                    urlEdit.putString("url" + i, path);
                } else {
                    // Spinner position p maps to key url(p+1), because the saved platforms occupy
                    // positions 0 to N-1 in load order.
                    urlEdit.putString("url" + (spinner_videoAdd6.getSelectedItemPosition() + 1), path);
                }
                // urlShared is read only in initView, so these values show up the next time this
                // screen is created.
                urlEdit.apply();

                SharedPreferences.Editor editor = preference.edit();
                // Only spinner positions are stored, so they restore the same choices only while
                // the adapters list the same entries in the same order.
                editor.putInt("orientation", spinner_videoAdd7.getSelectedItemPosition());
                editor.putInt("resolution", spinner_videoAdd8.getSelectedItemPosition());
                editor.putInt("fps", spinner_videoAdd9.getSelectedItemPosition());
                editor.apply();

                // The dto carries the values the listeners last wrote, plus the URL set above.
                Intent intent = new Intent(VideoMoreSettingActivity.this, VideoSuperpositionActivity.class);
                intent.putExtra("settingMessageDto", settingMessageDto);
                startActivity(intent);
            }
        });

        qrCodeBtn.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                startQrCode();
            }
        });

        // 下拉摄像头列表
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.video_camera, R.layout.spinner_item2);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_stytle2);
        spinner_videoAdd2.setAdapter(adapter);
        spinner_videoAdd2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 of the camera list selects system camera id "1", and any other
                // position selects "0".
                if (position == 0) {
                    settingMessageDto.setSystemCameraId("1");
                } else {
                    settingMessageDto.setSystemCameraId("0");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The add entry is appended after the saved platforms so that their positions stay aligned
        // with the numbered keys.
        platformList.add("新增");
        ArrayAdapter<String> standAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, platformList);
        standAdapter.setDropDownViewResource(R.layout.spinner_dropdown_stytle);
        spinner_videoAdd6.setAdapter(standAdapter);
        // Starts on the stored "stand" position, or on 0 when none is stored.
        spinner_videoAdd6.setSelection(preference.getInt("stand", 0));
        spinner_videoAdd6.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String item = parent.getItemAtPosition(position).toString();
                // Picking the add entry swaps the spinner for an empty name field. Picking a saved
                // platform puts its stored URL into the server field and leaves the key field as
                // it is.
                if ("新增".equals(item)) {
                    // 新增名称，输入完成后添加url
                    et_stand.setVisibility(View.VISIBLE);
                    spinner_videoAdd6.setVisibility(View.GONE);
                    et_stand.setText("");
                } else {
                    rtmp_url.setText(urlMap.get(item));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // 下拉横竖屏列表
        ArrayAdapter<CharSequence> spinner7 = ArrayAdapter.createFromResource(this, R.array.video_or, R.layout.spinner_item);
        spinner7.setDropDownViewResource(R.layout.spinner_dropdown_stytle);
        spinner_videoAdd7.setAdapter(spinner7);
        // Restores the orientation position saved by the confirm button, or the first entry.
        spinner_videoAdd7.setSelection(preference.getInt("orientation", 0));
        spinner_videoAdd7.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                settingMessageDto.setVideoOrientation(arg2);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // 下拉分辨率列表
        ArrayAdapter<android.util.Size> spinner8 = new ArrayAdapter<>(this, R.layout.spinner_item2, sizeList);
        spinner8.setDropDownViewResource(R.layout.spinner_dropdown_stytle2);
        spinner_videoAdd8.setAdapter(spinner8);
        spinner_videoAdd8.setSelection(preference.getInt("resolution", 0));
        spinner_videoAdd8.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // When the adapter is empty, the resolution falls back to 1920x1080.
                if (arg0 != null && arg0.getCount() > 0) {
                    android.util.Size item = (android.util.Size) arg0.getItemAtPosition(arg2);
                    settingMessageDto.setResolution(item);
                } else {
                    android.util.Size item = new android.util.Size(1920, 1080);
                    settingMessageDto.setResolution(item);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // 下拉帧率列表
        ArrayAdapter<Range<Integer>> spinner9 = new ArrayAdapter<>(this, R.layout.spinner_item, fpsRanges);
        spinner9.setDropDownViewResource(R.layout.spinner_dropdown_stytle);
        spinner_videoAdd9.setAdapter(spinner9);
        // Without a saved value the last frame-rate range is selected; for example, with [15, 15],
        // [15, 30] and [30, 30] listed, that is [30, 30].
        spinner_videoAdd9.setSelection(preference.getInt("fps", spinner9.getCount() - 1));
        spinner_videoAdd9.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The fps is stored as the range's text, for example "[15, 30]".
                String item = arg0.getItemAtPosition(arg2).toString();
                settingMessageDto.setVideoFps(item);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        reset.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Setting each adapter again puts every spinner back on its first entry, and the
                // listeners then write those entries into the dto. Nothing saved in preferences is
                // cleared.
                spinner_videoAdd2.setAdapter(adapter);
                spinner_videoAdd6.setAdapter(standAdapter);
                spinner_videoAdd7.setAdapter(spinner7);
                spinner_videoAdd8.setAdapter(spinner8);
                spinner_videoAdd9.setAdapter(spinner9);
            }
        });
    }

    private void startQrCode() {
        // Each call handles one missing permission, camera first and then external storage read,
        // and returns after requesting it, so the scanner opens only on a call made once both are
        // granted. The rationale toast appears only when the system reports an earlier denial.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                Toast.makeText(this, "请在设置里允许应用相机访问权限", Toast.LENGTH_SHORT).show();
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 11003);
        } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Toast.makeText(this, "请在设置里允许应用文件读写权限", Toast.LENGTH_SHORT).show();
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 11004);
        } else {
            Intent intent = new Intent(VideoMoreSettingActivity.this, CaptureActivity.class);
            // 扫码配置
            ZxingConfig config = new ZxingConfig();
            config.setShake(false);//是否震动
            config.setFullScreenScan(false);//是否全屏扫描，设为false则只会在扫描框中扫描
            intent.putExtra("zxingConfig", config);
            // The result returns through onActivityResult under REQUEST_CODE_SCAN.
            startActivityForResult(intent, REQUEST_CODE_SCAN);
        }
    }

    private static final int REQUEST_CODE_SCAN = 11002;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful scan with this request code is used. The scanned text replaces the
        // server field, and if qr_scan_result is missing, setText(null) leaves the field empty.
        if (requestCode == REQUEST_CODE_SCAN && resultCode == RESULT_OK) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    String content = bundle.getString("qr_scan_result");
                    rtmp_url.setText(content);
                }
            }
        }
    }

    protected void onStart() {
        super.onStart();
        if (mUSBMonitor != null) {
            // Pairs with unregister in onStop, so the monitor is registered only between start and
            // stop.
            mUSBMonitor.register();
        }
    }

    protected void onStop() {
        super.onStop();
        if (mUSBMonitor != null) {
            mUSBMonitor.unregister();
        }
    }

    protected void onDestroy() {
        if (mUSBMonitor != null) {
            // The field is set to null after destroy so that the null checks in onStart, onStop,
            // getUsbDeviceList and requestPermission skip it.
            mUSBMonitor.destroy();
            mUSBMonitor = null;
        }
        super.onDestroy();
    }

    public void openUSBCamera(USBMonitor.UsbControlBlock ctrlBlock) {
        // A local camera is opened first and is assigned to the field under mSync only if open
        // succeeds. If open throws, it is destroyed and the field keeps its previous value.
        UVCCamera mUVCCamera = new UVCCamera();
        try {
            mUVCCamera.open(ctrlBlock);
            synchronized (mSync) {
                this.mUVCCamera = mUVCCamera;
            }
        } catch (Exception e) {
            mUVCCamera.destroy();
            e.printStackTrace();
        }
    }

    /**
     * Takes both the method lock and mSync. mSync is the lock openUSBCamera uses, so a release
     * cannot interleave with the assignment there. An exception from destroy is logged and the
     * field is cleared anyway.
     */
    private synchronized void releaseUSBCamera() {
        synchronized (mSync) {
            if (mUVCCamera != null) {
                try {
                    mUVCCamera.destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mUVCCamera = null;
            }
        }
    }

    public List<Size> getSupportedResolution() {
        // Returns null when no camera is open, which onConnect treats like an empty list.
        if (mUVCCamera == null) {
            return null;
        }
        return mUVCCamera.getSupportedSizeList();
    }

    public List<UsbDevice> getUsbDeviceList() {
        // Devices are filtered by R.xml.device_filter. Null is returned when the monitor has been
        // destroyed or no filters load, and callers must handle that.
        List<DeviceFilter> deviceFilters = DeviceFilter.getDeviceFilters(getApplicationContext(), R.xml.device_filter);
        if (mUSBMonitor == null || deviceFilters == null)
            return null;
        return mUSBMonitor.getDeviceList(deviceFilters);
    }

    public void requestPermission(int index) {
        List<UsbDevice> devList = getUsbDeviceList();
        if (devList == null || devList.size() == 0) {
            return;
        }
        int count = devList.size();
        // A null or empty device list makes this method do nothing, but an index past the end
        // throws IllegalArgumentException. The list is fetched again for the request, so the
        // device used is the one at index in that fresh list.
        if (index >= count)
            throw new IllegalArgumentException("index illegal, should be < devList.size()");
        if (mUSBMonitor != null) {
            mUSBMonitor.requestPermission(getUsbDeviceList().get(index));
        }
    }

    private final USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(UsbDevice device) {
            // Only the first attach after start or after a detach runs the scan, and the scan
            // covers every device UsbManager lists, not only the one passed in.
            if(!isRequest) {
                isRequest = true;
                // Reset before the scan so it ends true only if an accepted device has an audio
                // interface with at least one endpoint.
                UsbAudio.haveAudio = false;
                UsbManager myUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                if (myUsbManager != null) {
                    HashMap<String, UsbDevice> map = myUsbManager.getDeviceList();
                    Iterator<UsbDevice> iterator = map.values().iterator();
                    int index = 0;
                    while (iterator.hasNext()) {
                        UsbDevice usbDevice = iterator.next();
                        String productName =  usbDevice.getProductName();
                        // Devices whose name contains "CAPTURE" in any case are rejected unless
                        // the name also contains "MIRABOX".
                        if (productName != null && productName.toUpperCase().contains("Capture".toUpperCase())
                                && !productName.toUpperCase().contains("MiraBox".toUpperCase())) {
                            showShortMsg("无法识别当前设备：" + usbDevice.getProductName());
                        } else {
                            // index is the device's place in the filtered list that
                            // requestPermission picks from.
                            index = getUsbDeviceList().indexOf(usbDevice);
                            // Despite its name, isAudio ends true when any interface is of the
                            // audio or video class; a device whose interfaces are of other classes
                            // gets no permission request.
                            boolean isAudio = false;
                            int count = usbDevice.getInterfaceCount();
                            if(count > 0) {
                                for(int i = 0;i < count;i++) {
                                    UsbInterface usbInterface = usbDevice.getInterface(i);
                                    // For an audio interface with endpoints, its id and the
                                    // address and max packet size of endpoint 0 are stored, plus
                                    // its alternate setting on API 21 and up. A later audio
                                    // interface overwrites the values of an earlier one.
                                    if(usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO) {
                                        if(usbInterface.getEndpointCount() > 0) {
                                            UsbAudio.haveAudio = true;
                                            UsbAudio.IN_FACE_NUM = usbInterface.getId();
                                            UsbAudio.EP_ISO_IN = usbInterface.getEndpoint(0).getAddress();
                                            UsbAudio.MAX_PACKET_SIZE = usbInterface.getEndpoint(0).getMaxPacketSize();
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                UsbAudio.alternateSetting = usbInterface.getAlternateSetting();
                                            }
                                        }
                                        isAudio = true;
                                    }else if(usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
                                        isAudio = true;
                                    }
                                }
                                if(isAudio) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        showShortMsg("申请设备权限：" + usbDevice.getProductName());
                                    } else {
                                        showShortMsg("申请设备权限：" + usbDevice);
                                    }
                                    // Permission is requested only when index differs from the
                                    // last one asked for.
                                    if (requestUSBDeviceCount != index) {
                                        requestUSBDeviceCount = index;
                                        requestPermission(index);
                                    }
                                }
                            }else {
                                // A device that reports no interfaces is asked for permission
                                // without the class check.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    showShortMsg("申请设备权限：" + usbDevice.getProductName());
                                }else {
                                    showShortMsg("申请设备权限：" + usbDevice);
                                }
                                if (requestUSBDeviceCount != index) {
                                    requestUSBDeviceCount = index;
                                    requestPermission(index);
                                }
                            }
                        }
                    }
                } else {
                    // If UsbManager is unavailable the scan is skipped, and isRequest stays true
                    // until a detach.
                    showShortMsg("无法获取usb设备。");
                }
            }
        }

        @Override
        public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
            // Runs only while no camera is held. The camera is opened, queried and released within
            // this call, so mUVCCamera is null again afterwards and a later connect repeats the
            // work.
            if (mUVCCamera == null) {
                showShortMsg("正在获取USB设备参数，请稍候...");
                mCtrlBlock = ctrlBlock;
                openUSBCamera(ctrlBlock);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deviceName.setText(device.getProductName());
                    }
                });
                List<Size> sizes = getSupportedResolution();
                // The camera's sizes, converted to android.util.Size with nulls skipped, go into
                // sizeList first; the lines after then replace them with the same three fixed
                // sizes used in initView.
                if (sizes != null && sizes.size() > 0) {
                    sizeList.clear();
                    for (Size size : sizes) {
                        if (size != null) {
                            sizeList.add(new android.util.Size(size.width, size.height));
                        }
                    }
                }
                sizeList.clear();
                sizeList.add(new android.util.Size(1920, 1080));
                sizeList.add(new android.util.Size(1280, 720));
                sizeList.add(new android.util.Size(640, 480));
                // Leaves the device closed once its sizes have been read.
                releaseUSBCamera();
            }
        }

        @Override
        public void onDisconnect(UsbDevice device,USBMonitor.UsbControlBlock ctrlBlock) {
        }

        @Override
        public void onDetach(UsbDevice device) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                showShortMsg("拔出设备：" + device.getProductName());
            } else {
                showShortMsg("拔出设备：" + device);
            }
            // Clearing both fields lets the next attach rescan and ask again, and makes the
            // confirm button refuse until then. A detach that comes before any attach scan only
            // shows the toast.
            if(isRequest) {
                isRequest = false;
                requestUSBDeviceCount = -1;
                releaseUSBCamera();
            }
        }

        @Override
        public void onCancel(UsbDevice device) {
            // requestUSBDeviceCount keeps its value after a refusal, so onAttach does not ask for
            // the same index again until a detach resets it.
            showShortMsg("无法获取设备权限！");
        }
    };


    /**
     * Shows msg in a short toast on this activity's context.
     */
    private void showShortMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows msg in a long toast, otherwise the same as showShortMsg.
     */
    private void showLongMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
}
