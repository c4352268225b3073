/*
 * Drives the folder-play screen end to end against a local RTMP server: a generated FLV is set up
 * on the settings screen and pushed until the button resets; an address that fails, or one that is
 * not RTMP, only shows a toast; and closing the screen mid-push cuts the recording short. Each
 * stream name carries the current time in milliseconds, so every run reads its own recording file.
 */
package com.mirarex.usbcamlive.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.util.Size;
import android.widget.EditText;
import android.widget.TextView;

import com.mirarex.usbcamlive.R;
import com.mirarex.usbcamlive.dto.SettingMessageDto;
import com.mirarex.usbcamlive.utils.FlvTags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A local FLV file pushed from VideoFolderPlayActivity to nginx-rtmp (.ci/start-rtmp.sh). */
@RunWith(RobolectricTestRunner.class)
public class VideoFolderPlayActivityTest {

    /**
     * Directory the tests read each stream's recording from, as REC + stream + ".flv".
     */
    private static final String REC = "/tmp/usbcamlive-rtmp/rec/";

    @Test
    public void pushesFileAsSetUpAndResetsAtItsEnd() throws Exception {
        File flv = File.createTempFile("j13", ".flv");
        FlvTags.write(flv, 12);
        String stream = "j13_" + System.currentTimeMillis();
        VideoFolderSettingActivity setting = Robolectric.setupActivity(VideoFolderSettingActivity.class);
        ((TextView) setting.findViewById(R.id.folder_choose)).setText(flv.getPath());
        ((EditText) setting.findViewById(R.id.urlServer)).setText("rtmp://127.0.0.1:1935/live/");
        ((EditText) setting.findViewById(R.id.urlKey)).setText(stream);
        // Under Robolectric the click only records the intent it would start; the next line takes
        // that intent, so the play screen gets exactly the extras the settings screen built.
        setting.findViewById(R.id.toVideoPlay).performClick();
        Intent intent = shadowOf(setting).getNextStartedActivity();
        VideoFolderPlayActivity play = Robolectric.buildActivity(VideoFolderPlayActivity.class, intent).setup().get();
        assertEquals(flv.getPath(), ((TextView) play.findViewById(R.id.videoFile)).getText().toString());

        TextView push = play.findViewById(R.id.pushVideo);
        push.performClick();
        // The label switches to its stop text as soon as the click is handled, well before the
        // push ends.
        assertEquals("停止直播", push.getText().toString());
        // The button returning to its start label marks the end of the file; only then is the
        // recording compared tag by tag with the source file.
        waitForStart(push);
        assertEquals(FlvTags.read(flv), FlvTags.read(new File(REC + stream + ".flv")));
    }

    @Test
    public void noServerToastsAndResetsButton() {
        // Port 1 on the loopback address is a push target expected to fail; the settings give
        // orientation 1, which the screen applies as landscape on creation.
        VideoFolderPlayActivity play = open("rtmp://127.0.0.1:1/live/none", "/nonexistent.flv");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, play.getRequestedOrientation());
        TextView push = play.findViewById(R.id.pushVideo);
        push.performClick();
        waitForStart(push);
        assertEquals("出现未知错误！", ShadowToast.getTextOfLatestToast());

        // An http address is refused with a toast asking for a correct RTMP push address, with no
        // wait for the button.
        play = open("http://127.0.0.1/live/none", "/nonexistent.flv");
        play.findViewById(R.id.pushVideo).performClick();
        assertEquals("请输入正确的rtmp推流地址", ShadowToast.getTextOfLatestToast());
        // Leaving the screen must start HomeActivity with FLAG_ACTIVITY_CLEAR_TOP set, checked by
        // masking the intent's flags.
        play.findViewById(R.id.exit_home).performClick();
        Intent home = shadowOf(play).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void closingTheScreenStopsThePush() throws Exception {
        File flv = File.createTempFile("stop", ".flv");
        FlvTags.write(flv, 50);
        String stream = "stop_" + System.currentTimeMillis();
        ActivityController<VideoFolderPlayActivity> c = controller("rtmp://127.0.0.1:1935/live/" + stream, flv.getPath());
        // Starts the push and, without waiting, takes the screen through pause, stop and destroy.
        c.setup().get().findViewById(R.id.pushVideo).performClick();
        c.pause().stop().destroy();
        // The file's 102 tags take 2 s to send; a push that had begun before the close ends early.
        Thread.sleep(3000);
        assertTrue(FlvTags.read(new File(REC + stream + ".flv")).size() < 102);
    }

    /**
     * Builds, but does not set up, a play screen whose intent carries a settings DTO under
     * "settingMessageDto" with 1920x1080 and orientation 1.
     */
    private static ActivityController<VideoFolderPlayActivity> controller(String url, String file) {
        SettingMessageDto dto = new SettingMessageDto();
        dto.setRtmpUrl(url);
        dto.setVideoFile(file);
        dto.setResolution(new Size(1920, 1080));
        dto.setVideoOrientation(1);
        return Robolectric.buildActivity(VideoFolderPlayActivity.class,
                new Intent().putExtra("settingMessageDto", dto));
    }

    private static VideoFolderPlayActivity open(String url, String file) {
        return controller(url, file).setup().get();
    }

    /** Runs the main looper until the push button shows "开始直播" again. */
    private static void waitForStart(TextView push) {
        // Gives the push up to 15 s. Each pass runs the main looper's queued work, so label
        // changes posted from other threads take effect, and then yields so those threads can
        // progress. The assert after the loop reports the label seen when time ran out.
        long end = System.currentTimeMillis() + 15000;
        while (!"开始直播".equals(push.getText().toString()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertEquals("开始直播", push.getText().toString());
    }
}
