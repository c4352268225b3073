/*
 * Builds the live-stream settings screen. It reads saved platforms, URLs and choices from shared
 * preferences and fills spinners for video source, orientation, resolution and frame rate. When
 * the start button is tapped it saves the choices and passes a SettingMessageDto to
 * VideoLiveActivity. Resolutions and frame-rate ranges come from the first one or two Camera2
 * devices. A USBMonitor listener asks for USB permission when a device is attached, and when the
 * USB source is selected it briefly opens a UVCCamera to replace the resolution list with that
 * device's sizes. The source listener, onConnect and the resolution adapter all share sizeList,
 * and mUSBMonitor is registered in onStart, unregistered in onStop and destroyed in onDestroy.
 */
package com.mirarex.usbcamlive.activity;

import static android.hardware.camera2.CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES;
import static android.hardware.camera2.CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP;

import android.Manifest;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Range;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mirarex.usbcamlive.R;
import com.mirarex.usbcamlive.dto.SettingMessageDto;
import com.torlaren.usbaudio.UsbAudio;
import com.torlaren.zxing.android.CaptureActivity;
import com.torlaren.zxing.bean.ZxingConfig;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class VideoSettingActivity extends AppCompatActivity {

    private static final boolean DEBUG = false;
    private static final String TAG = VideoSettingActivity.class.getSimpleName();
    /**
     * Lock shared by openUSBCamera and releaseUSBCamera so the mUVCCamera field is set and cleared
     * under one monitor.
     */
    private final Object mSync = new Object();
    private USBMonitor mUSBMonitor;
    /**
     * Index, within the filtered list from getUsbDeviceList, of the device whose permission was
     * last requested; -1 means none is recorded yet, and the start button refuses the USB source
     * in that state.
     */
    private int requestUSBDeviceCount = -1;
    /**
     * Set by the first onAttach so later attach events are ignored until onDetach clears it again.
     */
    private boolean isRequest = false;
    private UVCCamera mUVCCamera;
    private USBMonitor.UsbControlBlock mCtrlBlock;
    //intent跳转使用的buttong
    private Button toVideoBtn;
    //输入的RTMP服务端地址
    private EditText rtmp_url;
    private ImageView videoBack;
    private EditText urlKey;
    private ImageView qrCodeBtn;
    private TextView reset;
    private CheckBox saveFlv;

    /**
     * Backing list of the resolution spinner; both spinner listeners and onConnect rewrite it in
     * place and then notify mSizeAdapter, so it must stay the same list object.
     */
    ArrayList<android.util.Size> sizeList = new ArrayList<>();
    private SettingMessageDto settingMessageDto = new SettingMessageDto();

    /**
     * Holds permissions that were refused earlier; the start button reads it to block the built-in
     * camera source when camera or audio is among them.
     */
    private List<String> PERMISSION_NOT_LIST = new ArrayList<>();
    /**
     * Keeps the video source spinner for onConnect, which runs outside initView and checks whether
     * the USB source is selected.
     */
    private Spinner mSpinner;
    private ArrayAdapter mSizeAdapter;
    private SharedPreferences preference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 获取语言设置
        SharedPreferences im = getSharedPreferences("languageShare", Context.MODE_PRIVATE);
        String lang = im.getString("language", "");
        // The current locale string, for example "en_US", is tested by substring; the app restarts
        // in the saved language only when that language differs from the one in use.
        if (!getResources().getConfiguration().locale.toString().contains("en") && lang.equals("en")) {
            changeAppLanguage(Locale.US);
        } else if (!getResources().getConfiguration().locale.toString().contains("zh") && lang.equals("cn")) {
            changeAppLanguage(Locale.SIMPLIFIED_CHINESE);
        } else if (!getResources().getConfiguration().locale.toString().contains("ja") && lang.equals("jp")) {
            changeAppLanguage(Locale.JAPAN);
        }
        setContentView(R.layout.activity_video_setting);
        //取消全屏
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //透明状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // Created before initView so that the source spinner listener and onAttach can already
        // resolve devices through it.
        mUSBMonitor = new USBMonitor(this, mOnDeviceConnectListener);


        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        for (String str : permissions) {
            if (ContextCompat.checkSelfPermission(this, str) != PackageManager.PERMISSION_GRANTED) {// 权限是否已经 授权 GRANTED---授权  DINIED---拒绝
                // The platform returns true here only after an earlier refusal, so a permission
                // that has never been asked for is not recorded.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, str)) {// 这里权限拒绝了
                    PERMISSION_NOT_LIST.add(str);
                }
            }
        }
        initView();

    }

    private void initView() {

        videoBack = findViewById(R.id.video_back);
        toVideoBtn = findViewById(R.id.toVideoBtn);
        rtmp_url = findViewById(R.id.urlServer);
        urlKey = findViewById(R.id.urlKey);
        qrCodeBtn = findViewById(R.id.qrCodeBtn);
        reset = findViewById(R.id.reset);

        saveFlv = findViewById(R.id.saveFlv);

        final Spinner video_stand = findViewById(R.id.spinner_video);
        // Kept in a field because onConnect needs the selected source after initView has returned.
        mSpinner = video_stand;
        final Spinner video_platform = findViewById(R.id.spinner_video2);
        final Spinner video_orientation = findViewById(R.id.spinner_video3);
        final Spinner video_resolution = findViewById(R.id.spinner_video4);
        final Spinner video_fps = findViewById(R.id.spinner_video5);
        final EditText et_stand = findViewById(R.id.et_stand);


        //获取当前的平台和对应的URL
        final SharedPreferences preferenceUrl = getSharedPreferences("urlShare", MODE_PRIVATE);

        final List<String> strings = new ArrayList<>();
        final Map<String, String> platform = new HashMap<>();
        // Platform keys are 1-based: "platform1"/"url1", "platform2"/"url2" and so on, read until
        // the first missing number.
        int i = 1;
        while (true) {
            String s = preferenceUrl.getString("platform" + i, null);
            if (s != null) {
                strings.add(s);
                platform.put(s, preferenceUrl.getString("url" + i, null));
            } else {
                // With no saved platform, the name field replaces the spinner and suggests
                // "platform1", which is the key the start button will use for it.
                if (strings.size() == 0) {
                    et_stand.setVisibility(View.VISIBLE);
                    video_platform.setVisibility(View.GONE);
                    et_stand.setText("platform1");

                }
                break;
            }
            i++;
        }
        //保存直播视频到SD卡
        preference = getSharedPreferences("videoShare", MODE_PRIVATE);
        preference.getString("url", "");
        // Restores the save-to-file checkbox; it stays unchecked until a value has been saved.
        boolean flvbool = preference.getBoolean("flv", false);
        saveFlv.setChecked(flvbool);


        CameraManager mCameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        Range<Integer>[] r = null;
        Range<Integer>[] r2 = null;
        ArrayList<android.util.Size> sizeArrayList2 = new ArrayList<>();
        try {
            String[] cameraIdList = mCameraManager.getCameraIdList();
            // With no camera reported, both lists get a single 1920x1080 size and the frame-rate
            // list gets a single range of 30 to 30 fps, so no spinner starts empty.
            if (cameraIdList.length <= 0) {
                r = new Range[1];
                r[0] = new Range<>(30, 30);
                sizeList.add(new android.util.Size(1920, 1080));
                sizeArrayList2.add(new android.util.Size(1920, 1080));
            } else {
                // The first two cameras of cameraIdList are read.
                CameraCharacteristics mCameraCharacteristics = mCameraManager.getCameraCharacteristics(cameraIdList[0]);
                r = mCameraCharacteristics.get(CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                android.util.Size[] s1 = mCameraCharacteristics.get(SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(SurfaceTexture.class);
                if (cameraIdList.length < 2) {
                    for (android.util.Size si : s1) {
                        // Only widths strictly between 700 and 2000 pass: 1920x1080 and 1280x720
                        // are kept, 640x480 and 3840x2160 are dropped.
                        if (si.getWidth() < 2000 && si.getWidth() > 700) {
                            sizeList.add(si);
                            // sizeArrayList2 keeps an untouched copy of the camera sizes, because
                            // sizeList is overwritten when the USB source is chosen and must be
                            // restored from this copy.
                            sizeArrayList2.add(si);
                        }
                    }
                } else {
                    CameraCharacteristics mCameraCharacteristics2 = mCameraManager.getCameraCharacteristics(cameraIdList[1]);
                    r2 = mCameraCharacteristics2.get(CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                    android.util.Size[] s2 = mCameraCharacteristics2.get(SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(SurfaceTexture.class);
                    // With two or more cameras, only sizes listed by both are kept, so
                    // the chosen size should work whichever camera is used. Pairs are matched on
                    // width and height, not on object identity.
                    for (android.util.Size s3 : s1) {
                        for (android.util.Size s4 : s2) {
                            if (s3.getWidth() == s4.getWidth() && s3.getHeight() == s4.getHeight()) {
                                if (s3.getWidth() < 2000 && s3.getWidth() > 700) {
                                    sizeList.add(s3);
                                    sizeArrayList2.add(s3);
                                }
                            }
                        }
                    }
                    // Frame-rate ranges are kept only if both cameras list them, compared by their
                    // text form such as "[15, 30]".
                    ArrayList<Range> objects = new ArrayList<>();
                    for (Range r3 : r) {
                        for (Range r4 : r2) {
                            if (r3.toString().equals(r4.toString())) {
                                objects.add(r3);
                            }
                        }
                    }
                    // The common ranges are copied back into an array for the frame-rate adapter;
                    // if the two cameras share none, that spinner is left empty.
                    r = new Range[objects.size()];
                    for (int i1 = 0; i1 < objects.size(); i1++) {
                        r[i1] = objects.get(i1);
                    }
                }
            }

        } catch (CameraAccessException e) {
            // When access fails, the spinners get the same defaults as with no camera.
            r = new Range[1];
            r[0] = new Range<>(30, 30);
            sizeList.add(new android.util.Size(1920, 1080));
            sizeArrayList2.add(new android.util.Size(1920, 1080));
            e.printStackTrace();
        }

        videoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //模拟返回键
                new Thread() {
                    @Override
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
        toVideoBtn.setOnClickListener(new View.OnClickListener() {
            /**
             *跳转
             */

            @Override
            public void onClick(View view) {

                String url = rtmp_url.getText().toString().trim();

                // Position 1 is the USB source; without a recorded device index there is nothing
                // to stream from, so the click stops here.
                if (video_stand.getSelectedItemPosition() == 1 && requestUSBDeviceCount == -1) {
                    showShortMsg("请接入usb摄像头或采集卡。");
                    return;
                }

                // Position 0 uses the device's own camera and microphone, so a refused camera or
                // audio permission stops the click.
                if (video_stand.getSelectedItemPosition() == 0) {
                    for (String str : PERMISSION_NOT_LIST) {
                        if (str.equals(Manifest.permission.CAMERA) || str.equals(Manifest.permission.RECORD_AUDIO)) {
                            Toast.makeText(VideoSettingActivity.this, "请在系统设置中允许必要权限，否则无法使用该功能", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }


                String key = urlKey.getText().toString().trim();

                // Joins the server URL and the key with exactly one slash: "x/" and "k" give
                // "x/k", "x" and "k" give "x/k", and an empty key leaves the URL unchanged. An
                // empty URL with a key gives "/k".
                if (!"".equals(url) && url.charAt(url.length() - 1) == '/') {
                    url += key;
                } else {
                    if (!key.trim().isEmpty()) {
                        url = url + "/" + key;
                    }
                }
                settingMessageDto.setRtmpUrl(url);

                settingMessageDto.setSaveFlv(saveFlv.isChecked());

                SharedPreferences.Editor edit = preferenceUrl.edit();
                // A visible name field means a new platform is being added. strings already ends
                // with the extra "add new" entry, so with n saved platforms its size is n+1, the
                // next free key number, and with none saved it is 1, which matches "platform1".
                if (et_stand.getVisibility() == View.VISIBLE) {
                    int size = strings.size();
                    edit.putString("platform" + size, et_stand.getText().toString().trim());
                    edit.putString("url" + size, url);
                } else {
                    // Spinner positions are 0-based while the keys are 1-based, so position 0
                    // updates "url1".
                    edit.putString("url" + (video_platform.getSelectedItemPosition() + 1), url);
                }
                edit.apply();

                // Spinner positions are stored as plain indexes; onCreate restores them with
                // setSelection on the next visit.
                SharedPreferences.Editor edit1 = preference.edit();
                edit1.putInt("stand", video_stand.getSelectedItemPosition());
                edit1.putInt("orientation", video_orientation.getSelectedItemPosition());
                edit1.putInt("resolution", video_resolution.getSelectedItemPosition());
                edit1.putInt("fps", video_fps.getSelectedItemPosition());
                edit1.putBoolean("flv", saveFlv.isChecked());
                edit1.apply();
                Intent intent = new Intent(VideoSettingActivity.this, VideoLiveActivity.class);
                intent.putExtra("settingMessageDto", settingMessageDto);
                startActivity(intent);
            }
        });

        qrCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startQrCode();
            }
        });

        // spinner控件的使用（视频源）
        ArrayAdapter<CharSequence> arr_adapter = ArrayAdapter.createFromResource(this, R.array.video_stand, R.layout.spinner_item);
        arr_adapter.setDropDownViewResource(R.layout.spinner_dropdown_stytle);
        video_stand.setAdapter(arr_adapter);
        video_stand.setSelection(preference.getInt("stand", 0));


        ArrayAdapter adapter;
        // This listener uses mSizeAdapter, which is assigned further down in initView.
        video_stand.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // For the USB source, sizeList is cut to a single 1920x1080 entry until onConnect
                // fills in the device's own sizes. A permission request is sent only if onAttach
                // has already recorded a device index.
                if (i == 1) {
                    video_resolution.setSelection(0);
                    if (requestUSBDeviceCount != -1) {
                        requestPermission(requestUSBDeviceCount);
                    } else {
                        showShortMsg("请接入USB设备（如果已接入，则请稍候）！");
                    }
                    sizeList.clear();
                    sizeList.add(new android.util.Size(1920, 1080));
                } else {
                    sizeList.clear();
                    for (android.util.Size size : sizeArrayList2) {
                        sizeList.add(size);
                    }
                    // The saved resolution index may come from a longer list, so it is applied
                    // only if it still fits; otherwise the first size is used.
                    if (preference.getInt("resolution", 0) < sizeList.size()) {
                        video_resolution.setSelection(preference.getInt("resolution", 0));
                    } else {
                        video_resolution.setSelection(0);
                    }
                }
                mSizeAdapter.notifyDataSetChanged();
                settingMessageDto.setVideoStand(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // A final "add new" entry is appended after the saved platforms; choosing it swaps the
        // spinner for the name field.
        strings.add("新增");
        adapter = new ArrayAdapter(this, R.layout.spinner_item2, strings);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_stytle2);
        video_platform.setAdapter(adapter);

        video_platform.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                String s = adapterView.getItemAtPosition(i).toString();
                if ("新增".equals(s)) {
                    et_stand.setVisibility(View.VISIBLE);
                    video_platform.setVisibility(View.GONE);
                    et_stand.setText("");
                } else {
                    // Fills the server field from the URL saved for that platform name; a
                    // duplicate name holds the URL read last.
                    rtmp_url.setText(platform.get(s));
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // spinner控件的使用（方向）
        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this, R.array.video_or, R.layout.spinner_item2);
        adapter2.setDropDownViewResource(R.layout.spinner_dropdown_stytle2);
        video_orientation.setAdapter(adapter2);
        video_orientation.setSelection(preference.getInt("orientation", 0));

        video_orientation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                settingMessageDto.setVideoOrientation(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // spinner控件的使用（分辨率）
        ArrayAdapter adapter3 = new ArrayAdapter(this, R.layout.spinner_item, sizeList);
        mSizeAdapter = adapter3;
        adapter3.setDropDownViewResource(R.layout.spinner_dropdown_stytle);
        video_resolution.setAdapter(adapter3);

        video_resolution.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // An empty list, possible when no size was found, falls back to 1920x1080 so the
                // settings object always carries a resolution.
                if (parent != null && parent.getCount() > 0) {
                    android.util.Size selectedItem = (android.util.Size) parent.getItemAtPosition(position);
                    settingMessageDto.setResolution(selectedItem);
                } else {
                    // 处理没有成功获取外接设备分辨率的情况，设置默认分辨率值
                    android.util.Size defaultResolution = new android.util.Size(1920, 1080);
                    settingMessageDto.setResolution(defaultResolution);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // spinner控件的使用（帧率）

        ArrayAdapter adapter5 = new ArrayAdapter(this, R.layout.spinner_item2, r);
        adapter5.setDropDownViewResource(R.layout.spinner_dropdown_stytle2);
        video_fps.setAdapter(adapter5);
        // Without a saved choice the last range is preselected, and reset does the same.
        video_fps.setSelection(preference.getInt("fps", adapter5.getCount() - 1));
        video_fps.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The frame rate is passed on as the range's text, for example "[30, 30]", not as
                // a number.
                String selectedItem = adapterView.getItemAtPosition(i).toString();
                settingMessageDto.setVideoFps(selectedItem);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rtmp_url.setText("");
                urlKey.setText("");
                video_stand.setSelection(0);
                video_platform.setSelection(0);
                video_orientation.setSelection(0);
                video_resolution.setSelection(0);
                video_fps.setSelection(adapter5.getCount() - 1);
            }
        });


    }

    /**
     * Asks for the camera permission, then for storage read permission, before opening the QR
     * scanner; each request ends the click, so the scan opens on a later tap once both are
     * granted.
     */
    private void startQrCode() {
        // 检查相机权限
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                Toast.makeText(VideoSettingActivity.this, "请在设置里允许应用相机访问权限", Toast.LENGTH_SHORT).show();
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 11003);
            return;
        }
        // 申请sd卡读写权限
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Either way this click returns without scanning.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Toast.makeText(VideoSettingActivity.this, "请在设置里允许应用文件读写权限", Toast.LENGTH_SHORT).show();
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 11004);

            return;
        }
        //申请成功调起扫描页面
        Intent intent = new Intent(VideoSettingActivity.this, CaptureActivity.class);
        ZxingConfig config = new ZxingConfig();
        config.setShake(false);
        config.setFullScreenScan(false);
        intent.putExtra("zxingConfig", config);
        // Request code 11002 is the one onActivityResult matches to read the scan.
        startActivityForResult(intent, 11002);
    }

    /**
     * 获取扫描结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful scan with the "qr_scan_result" extra writes into the server URL field;
        // a cancelled scan leaves it as it was.
        if (requestCode == 11002 && resultCode == RESULT_OK) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    String qs = bundle.getString("qr_scan_result");
                    rtmp_url.setText(qs);
                }
            }
        }
    }


    private final USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(UsbDevice device) {
            // Only the first attach is handled. Each attach rescans every connected device, so one
            // pass covers all devices already present.
            if (!isRequest) {
                isRequest = true;
                //检测是否含有音频设备
                UsbAudio.haveAudio = false;
                //检查是连接！
                UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                boolean hasSet = false;
                if (usbManager != null) {
                    // index is a device's place in the filtered list from getUsbDeviceList.
                    List<UsbDevice> devlist = new ArrayList<>(usbManager.getDeviceList().values());
                    int index = 0;

                    for (UsbDevice d : devlist) {
                        String productNameVal = d.getProductName();
                        //检测是否是采集卡
                        if (productNameVal != null && productNameVal.toUpperCase().contains("Capture".toUpperCase()) && !productNameVal.toUpperCase().contains("MiraBox".toUpperCase())) {
                            showShortMsg("无法识别当前设备：" + d.getProductName());
                        } else {
                            // The index comes from the filtered device list, not from devlist,
                            // because requestPermission looks the device up in that filtered list.
                            index = getUsbDeviceList().indexOf(d);
                            int x = d.getInterfaceCount();
                            if (x > 0) {
                                for (int i = 0; i < x; ++i) {
                                    UsbInterface usbInterface = d.getInterface(i);
                                    if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO) {
                                        if (usbInterface.getEndpointCount() > 0) {
                                            hasSet = true;
                                            UsbAudio.haveAudio = true;
                                            // The audio interface number, the address and max
                                            // packet size of its first endpoint, and its alternate
                                            // setting are stored in static UsbAudio fields for use
                                            // elsewhere.
                                            UsbAudio.IN_FACE_NUM = usbInterface.getId();
                                            UsbAudio.EP_ISO_IN = usbInterface.getEndpoint(0).getAddress();
                                            UsbAudio.MAX_PACKET_SIZE = usbInterface.getEndpoint(0).getMaxPacketSize();
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                UsbAudio.alternateSetting = usbInterface.getAlternateSetting();
                                            }
                                        }
                                    }

                                    // A device qualifies for a permission request if any of its
                                    // interfaces is video or audio class.
                                    if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO || usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO) {
                                        hasSet = true;
                                    }
                                }

                                if (hasSet) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        showShortMsg("申请设备权限：" + d.getProductName());
                                    } else {
                                        showShortMsg("申请设备权限：" + d);
                                    }

                                    // Permission is asked only when the index differs from the
                                    // last one requested, so a repeat pass does not ask for the
                                    // same device twice.
                                    if (requestUSBDeviceCount != index) {
                                        requestUSBDeviceCount = index;
                                        requestPermission(index);
                                    }
                                    // Reset so the next device in the loop is judged on its own
                                    // interfaces.
                                    hasSet = false;
                                }

                            } else {
                                // A device that reports no interfaces is asked for permission
                                // without the class check.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    showShortMsg("申请设备权限：" + d.getProductName());
                                } else {
                                    showShortMsg("申请设备权限：" + d);
                                }
                                if (requestUSBDeviceCount != index) {
                                    requestUSBDeviceCount = index;
                                    requestPermission(index);
                                }
                            }
                        }
                    }
                } else {
                    showShortMsg("无法获取usb设备。");
                }
            }
        }

        @Override
        public void onDetach(UsbDevice device) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                showShortMsg("拔出设备：" + device.getProductName());
            } else {
                showShortMsg("拔出设备：" + device);
            }
            // Clearing the flag and the index lets the next attach scan again, and the start
            // button refuses the USB source until then.
            if (isRequest) {
                isRequest = false;
                requestUSBDeviceCount = -1;
                releaseUSBCamera();
            }
        }

        @Override
        public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {

            // Runs only when the USB source is selected and no camera is open. The camera is
            // opened just long enough to read its sizes and is released at the end of this block.
            if (mSpinner != null && mSpinner.getSelectedItemPosition() == 1 && mUVCCamera == null) {
                //确定连接后再切换视频源
                showShortMsg("正在获取USB设备参数，请稍候...");
                mCtrlBlock = ctrlBlock;
                //打开usb摄像头
                openUSBCamera(ctrlBlock);

                // Returns null if openUSBCamera failed, in which case sizeList keeps its single
                // 1920x1080 entry.
                List<Size> list = getSupportedResolution();

                if (list != null && list.size() > 0) {
                    sizeList.clear();
                    for (Size size : list) {
                        if (size != null) {
                            sizeList.add(new android.util.Size(size.width, size.height));
                        }
                    }
                    // The spinner is told on the main thread, as this callback may run on another.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSizeAdapter.notifyDataSetChanged();
                        }
                    });
                }
                releaseUSBCamera();


            }
        }

        @Override
        public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
        }

        @Override
        public void onCancel(UsbDevice device) {
            showShortMsg("无法获取设备权限！");
        }
    };

    /**
     * Opens a UVCCamera on the given control block and publishes it in mUVCCamera only after open
     * succeeds.
     */
    public void openUSBCamera(USBMonitor.UsbControlBlock ctrlBlock) {

        final UVCCamera camera = new UVCCamera();
        try {
            camera.open(ctrlBlock);
            // mSync guards mUVCCamera against releaseUSBCamera. If open() throws, the camera is
            // destroyed and mUVCCamera stays unchanged.
            synchronized (mSync) {
                mUVCCamera = camera;
            }
        } catch (Exception e) {
            //打开摄像头失败！
            camera.destroy();
            e.printStackTrace();
        }
    }

    /**
     * Destroys and clears the open camera, if any. It is synchronized on both the instance and
     * mSync, and a failing destroy is logged while the field is still cleared.
     */
    private synchronized void releaseUSBCamera() {
        synchronized (mSync) {
            if (mUVCCamera != null) {
                try {
                    mUVCCamera.destroy();
                } catch (final Exception e) {
                    e.printStackTrace();
                }
                mUVCCamera = null;
            }
        }
    }

    /**
     * usb摄像头支持的分辨率
     */
    public List<Size> getSupportedResolution() {
        // Reads mUVCCamera without taking mSync; it returns null when no camera is open.
        if (mUVCCamera == null) {
            return null;
        } else {
            return mUVCCamera.getSupportedSizeList();
        }
    }


    /**
     * usb设备集合
     */
    public List<UsbDevice> getUsbDeviceList() {
        // Device filters are read from R.xml.device_filter on every call. Null is returned when
        // either the filters or the monitor is missing, and callers must check for that.
        List<DeviceFilter> deviceFilters = DeviceFilter.getDeviceFilters(getApplicationContext(), R.xml.device_filter);
        if (null == mUSBMonitor || null == deviceFilters) {
            return null;
        }
        return mUSBMonitor.getDeviceList(deviceFilters);
    }

    /**
     * usb设备申请权限
     */
    public void requestPermission(int index) {
        List<UsbDevice> usbDeviceList = getUsbDeviceList();
        if (null == usbDeviceList || usbDeviceList.size() == 0) {
            return;
        }
        int count = usbDeviceList.size();
        // An empty or missing device list returns silently, but an index past its end throws. The
        // list is fetched again for the request itself.
        if (index >= count) {
            throw new IllegalArgumentException("index illegal, should be < devList.size()");
        }
        if (mUSBMonitor != null) {
            mUSBMonitor.requestPermission(getUsbDeviceList().get(index));
        }
    }

    private void showShortMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private void showLongMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Applies the locale to the app resources, then starts a new instance of this screen and
     * finishes the current one so the views are inflated in the new language. The rest of the
     * current onCreate still runs before it closes.
     */
    public void changeAppLanguage(Locale locale) {
        // 本地语言设置
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
        } else {
            config.locale = locale;
        }
        resources.updateConfiguration(config, dm);
        startActivity(new Intent(this, VideoSettingActivity.class));
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mUSBMonitor != null) {
            // The monitor receives attach and detach events only between onStart and onStop.
            mUSBMonitor.register();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mUSBMonitor != null) {
            mUSBMonitor.unregister();
        }
    }

    @Override
    protected void onDestroy() {
        // The monitor is set to null after destroy, so later null checks skip it.
        if (mUSBMonitor != null) {
            mUSBMonitor.destroy();
            mUSBMonitor = null;
        }
        super.onDestroy();
    }
}
