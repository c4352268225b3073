/*
 * Lets the user pick an .flv file, an RTMP server address and stream key, and a video orientation,
 * then saves them and opens VideoFolderPlayActivity with a SettingMessageDto that carries them.
 * Saved platforms are read from the urlShare preferences as numbered platformN/urlN pairs. They
 * fill a spinner whose last entry swaps it for a text field where a new name is typed. The file
 * path comes back through onActivityResult from the system file manager or a file selector, and a
 * QR scan can also fill the server URL. The chosen file and orientation persist in the preference
 * store and are restored on the next creation.
 */
package com.mirarex.usbcamlive.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Size;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mirarex.usbcamlive.R;
import com.mirarex.usbcamlive.dto.SettingMessageDto;
import com.mirarex.usbcamlive.utils.NoDoubleClickListener;
import com.torlaren.filepicker.FileBrowserActivity;
import com.torlaren.fileselector.activity.DefaultSelectorActivity;
import com.torlaren.fileselector.util.FileSelectorUtils;
import com.torlaren.systemfilemanager.FileManager;
import com.torlaren.zxing.android.CaptureActivity;
import com.torlaren.zxing.bean.ZxingConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoFolderSettingActivity extends AppCompatActivity {
    /**
     * Shows the chosen file path, or the chooseFolder prompt string while nothing is chosen; the
     * play button compares against that prompt to detect that no file was picked.
     */
    private TextView folder_choose;
    private EditText rtmp_url, urlKey;
    private ImageView qrCodeBtn;
    private ImageView videoBack;
    private Button toVideoPlay;
    private FileManager fileManager;
    private SharedPreferences preference;
    /**
     * A single instance, updated by the orientation spinner and by the play button, then passed as
     * an Intent extra on each launch.
     */
    private SettingMessageDto settingMessageDto = new SettingMessageDto();
    /**
     * Permissions that were not granted and for which the system asked for a rationale when
     * onCreate ran; the folder picker refuses to open while storage read is listed.
     */
    private List<String> PERMISSION_NOT_LIST = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_folder);

        //  透明状态栏
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        FileBrowserActivity.setBackContext(this);

        String[] permissions = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        // Only a permission already denied once is recorded, because the rationale check returns
        // false for one that was never requested.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    PERMISSION_NOT_LIST.add(permission);
                }
            }
        }

        initView();
    }

    private void initView() {
        fileManager = new FileManager(this);
        videoBack = findViewById(R.id.video_back);
        toVideoPlay = findViewById(R.id.toVideoPlay);
        folder_choose = findViewById(R.id.folder_choose);
        rtmp_url = findViewById(R.id.urlServer);
        urlKey = findViewById(R.id.urlKey);
        qrCodeBtn = findViewById(R.id.qrCodeBtn);
        Spinner spinner = findViewById(R.id.spinner_folder);
        Spinner spinnerVideo = findViewById(R.id.spinner_folder2);
        EditText etStand = findViewById(R.id.et_stand);

        // Saved platforms are stored here as platformN name and urlN address pairs, numbered from
        // 1.
        SharedPreferences standSp = getSharedPreferences("urlShare", Activity.MODE_PRIVATE);
        List<String> standList = new ArrayList<>();
        Map<String, String> standUrlMap = new HashMap<>();
        // Reads platform1, platform2 and so on in order and stops at the first missing key, so a
        // gap hides every later entry; each name maps to its urlN, which may be null.
        int i = 1;
        while (true) {
            String stand = standSp.getString("platform" + i, null);
            if (stand == null) {
                break;
            } else {
                standList.add(stand);
                String url = standSp.getString("url" + i, null);
                standUrlMap.put(stand, url);
                i++;
            }
        }
        // With no stored platform, the name field replaces the spinner and is prefilled with
        // platform1.
        if (standList.size()==0){
            etStand.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.GONE);
            etStand.setText("platform1");
        }

        preference = getSharedPreferences("preference", Activity.MODE_PRIVATE);
        String folderPath = preference.getString("file", getString(R.string.chooseFolder));
        preference.getString("url", "");
        folder_choose.setText(folderPath);

        videoBack.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                // Injects a back key press on a worker thread, because Instrumentation's
                // synchronous key sending may not be called from the main thread.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Instrumentation inst = new Instrumentation();
                            inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                        } catch (Exception ignore) {
                            ignore.printStackTrace();
                        }
                    }
                }.start();
            }
        });

        toVideoPlay.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                // Stops with a hint while the label still equals the prompt string.
                if (getString(R.string.chooseFolder).equals(folder_choose.getText().toString())) {
                    Toast.makeText(VideoFolderSettingActivity.this, "请选择视频文件", Toast.LENGTH_SHORT).show();
                }
                else {
                    String rtmpUrl = rtmp_url.getText().toString().trim();
                    String keyStr = urlKey.getText().toString().trim();
                    if (!("".equals(rtmpUrl)) && rtmpUrl.charAt(rtmpUrl.length() - 1) == '/') {
                        rtmpUrl = rtmpUrl + keyStr;
                    } else if (!(keyStr.trim().isEmpty())) {
                        rtmpUrl = rtmpUrl + "/" + keyStr;
                    }

                    SharedPreferences.Editor editor = standSp.edit();
                    // The add-new entry is already appended to standList when this runs, so its
                    // size is the next free index: two stored platforms give a list of three and
                    // write platform3/url3, and with none stored it writes platform1.
                    if (etStand.getVisibility() == View.VISIBLE) {
                        int size = standList.size();
                        editor.putString("platform" + (size), etStand.getText().toString().trim());
                        editor.putString("url" + (size), rtmpUrl);
                    } else {
                        // Spinner positions follow key order starting from 1, so position 0
                        // overwrites url1 and keeps the platform name.
                        editor.putString("url" + (spinner.getSelectedItemPosition() + 1), rtmpUrl);
                    }
                    editor.apply();

                    // The file path and the orientation index are saved so that the next onCreate
                    // can restore them.
                    SharedPreferences.Editor edit = preference.edit();
                    edit.putString("file", folder_choose.getText().toString());
                    edit.putInt("orientation", spinnerVideo.getSelectedItemPosition());
                    edit.apply();
                    settingMessageDto.setRtmpUrl(rtmpUrl);
                    settingMessageDto.setVideoFile(folder_choose.getText().toString());
                    settingMessageDto.setResolution(new Size(1920, 1080));
                    // 视频分辨率写死

                    Intent intent = new Intent(VideoFolderSettingActivity.this, VideoFolderPlayActivity.class);
                    intent.putExtra("settingMessageDto",settingMessageDto);
                    startActivity(intent);
                }
            }
        });

        folder_choose.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                // Opens the picker unless storage read was recorded as denied in onCreate.
                for (String s : PERMISSION_NOT_LIST) {
                    if (s.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        Toast.makeText(VideoFolderSettingActivity.this, "请在系统设置中允许必要权限，否则无法使用该功能", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                startSystemFileManager();
            }
        });

        qrCodeBtn.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                startQrCode();
            }
        });


        // Appended after loading, so it sits last and is never a stored platform; selecting it
        // switches to the name field.
        standList.add("新增");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item2, standList);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_stytle2);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String item = parent.getItemAtPosition(position).toString();
                // Hides the spinner and clears the field so that the next save adds a new
                // platformN entry; other items fill the server field with their stored URL, which
                // is the last one read if names repeat.
                if ("新增".equals(item)) {
                    etStand.setVisibility(View.VISIBLE);
                    spinner.setVisibility(View.GONE);
                    etStand.setText("");
                } else {
                    rtmp_url.setText(standUrlMap.get(item));
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Create an ArrayAdapter from the string array
        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this, R.array.video_or, R.layout.spinner_item2);
        // Specify the layout to use when the list of choices appears
        adapter2.setDropDownViewResource(R.layout.spinner_dropdown_stytle2);
        spinnerVideo.setAdapter(adapter2);
        // Restores the saved orientation index, defaulting to the first item.
        spinnerVideo.setSelection(preference.getInt("orientation", 0));
        spinnerVideo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position itself is the orientation value; the play button saves the
                // same index.
                settingMessageDto.setVideoOrientation(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }


    /**
     * Falls back to the library file selector when FileManager.startForResult returns false.
     */
    private void startSystemFileManager() {
        if (!fileManager.startForResult()) {
            startFileSelector();
        }
    }


    public void startFileSelector() {
        DefaultSelectorActivity.startActivityForResult(this, false, true, 1);
    }


    /**
     * Asks for internal or external storage, then opens FileBrowserActivity with area true for
     * internal and false for external, under request code 101.
     */
    private void startFilePicker() {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("请选择存储区域")
                .setIcon(R.drawable.icon_opnefile_browser)
                .setSingleChoiceItems(new String[]{"内部存储", "外部存储"}, 0,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(VideoFolderSettingActivity.this, FileBrowserActivity.class);
                                if (which == 0) {
                                    intent.putExtra("area", true);
                                } else if (which == 1) {
                                    intent.putExtra("area", false);
                                }
                                startActivityForResult(intent, 101);
                                dialog.dismiss();
                            }
                        }
                )
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Camera permission is requested with code 11003 and, once it is held, storage read permission
     * with code 11004; the scanner opens only once both are granted.
     */
    private void startQrCode() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                Toast.makeText(this, "请在设置里允许应用相机访问权限", Toast.LENGTH_SHORT).show();
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 11003);
        } else {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    Toast.makeText(this, "请在设置里允许应用文件读写权限", Toast.LENGTH_SHORT).show();
                }
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 11004);
            } else {
                // The scan result comes back under request code 11002 and fills the server URL
                // field.
                Intent intent = new Intent(this, CaptureActivity.class);
                // ZxingConfig是扫描界面的配置类
                ZxingConfig config = new ZxingConfig();
                config.setShake(false);
                config.setFullScreenScan(false);//设为false则只在扫描框中进行扫描
                intent.putExtra("zxingConfig", config);
                startActivityForResult(intent, 11002);
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The branches below test three distinct request codes, so one result enters at most one
        // of them.
        super.onActivityResult(requestCode, resultCode, data);
        //处理二维码扫描结果
        if (requestCode == 11002 && resultCode == RESULT_OK) {
            //处理扫描结果（在界面上显示）
            if (null != data) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    // The scanned text replaces the server URL field unchanged.
                    String result = bundle.getString("qr_scan_result");
                    rtmp_url.setText(result);
                }
            }
        }
        if (resultCode == RESULT_OK && requestCode == 10086 && data != null) {
            Uri uri = data.getData();
            String path = null;
            // Above KitKat the URI is resolved through getPath, and otherwise through
            // getRealPathFromURI; if neither yields a path, the raw URI path is used.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                path = fileManager.getPath(this, uri);
            } else {
                path = fileManager.getRealPathFromURI(uri);
            }
            if (path == null && uri != null) {
                path = uri.getPath().toString();
            }
            // Only a path ending in .flv is accepted; anything else, including null, keeps the
            // previous choice and shows the rejected path.
            if (path != null && path.endsWith(".flv")) {
                folder_choose.setText(path);
            } else {
                Toast.makeText(this, "只能使用flv文件进行推流，无法识别当前所选择的路径：\n" + path, Toast.LENGTH_SHORT).show();
            }
        }

        if (resultCode == RESULT_OK && requestCode == 255) {
            ArrayList<String> list = DefaultSelectorActivity.getDataFromIntent(data);
            // An empty or missing selection returns without changing anything.
            if (FileSelectorUtils.isEmpty(list)) {
                return;
            }
            int listSize = list.size();
            // Entries are concatenated with no separator, so a single selection gives its path
            // unchanged, and the .flv test applies to the joined string.
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < listSize; i++) {
                builder.append(list.get(i));
            }
            if (builder.toString().endsWith(".flv")) {
                Toast.makeText(this, "当前推流文件：\n" + builder.toString(), Toast.LENGTH_SHORT).show();
                folder_choose.setText(builder.toString());
            } else {
                Toast.makeText(this, "只能使用flv文件进行推流，无法识别当前所选择的路径：\n" + builder.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
