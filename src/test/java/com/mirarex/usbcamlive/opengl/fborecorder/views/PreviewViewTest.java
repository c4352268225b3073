/*
 * Drives PreviewView only through synthetic touch events under Robolectric and checks two outputs:
 * the YuvNode offsets after a drag, and the what/arg1/arg2 triples the view posts to its Handler
 * for pinch and double tap. setUp wires both outputs before any touch. touch idles the main looper
 * after each event, so posted messages are already in sent when a test asserts.
 */
package com.mirarex.usbcamlive.opengl.fborecorder.views;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.mirarex.usbcamlive.opengl.fborecorder.render.gl.YuvNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** PreviewView's gestures on a 1920x1080 view with a 600x360 inset at the top left. */
@RunWith(RobolectricTestRunner.class)
public class PreviewViewTest {
    /**
     * Grows by one triple per delivered message, in delivery order.
     */
    private final List<int[]> sent = new ArrayList<>();
    private PreviewView view;
    private YuvNode node;

    @Before
    public void setUp() {
        view = new PreviewView(RuntimeEnvironment.getApplication());
        // Inset origin, inset size and view size; the drag bounds follow from them: 1920 - 600 =
        // 1320 and 1080 - 360 = 720.
        view.setPrePoint(0, 0);
        view.setScalesSize(600, 360);
        view.setViewSize(1920, 1080);
        DisplayMetrics dm = new DisplayMetrics();
        dm.widthPixels = 1920;
        dm.heightPixels = 1080;
        view.setDisplayMetrics(dm);
        view.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                sent.add(new int[]{msg.what, msg.arg1, msg.arg2});
            }
        });
        // The node whose offsets the drag test reads back.
        node = YuvNode.create(1920, 1080, 0);
        view.setYuvNode(node);
    }

    private void touch(int action, float... xy) {
        // Coordinates come in x, y pairs, so n is the pointer count and a trailing odd value is
        // ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their index, so the second finger of a pinch is always id 1.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time and event time are 0 on every event, with unit precision and no meta state,
        // buttons, flags or source.
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dragMovesInsetWithinView() {
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // Moving 200 right and 150 down from the press shifts the inset by exactly that much.
        touch(MotionEvent.ACTION_MOVE, 300, 250);
        assertEquals(200, node.getOffsetX());
        assertEquals(150, node.getOffsetY());
        // A move of 1800 x 970 would push the inset off screen, so both offsets stop at the far
        // edges, 1320 and 720.
        touch(MotionEvent.ACTION_MOVE, 1900, 1070);
        assertEquals(1920 - 600, node.getOffsetX());
        assertEquals(1080 - 360, node.getOffsetY());
        // A far x still gives 1320; y is not checked here.
        touch(MotionEvent.ACTION_MOVE, 5000, 50);
        assertEquals(1320, node.getOffsetX());
        // Going above and left of the press clamps both offsets to 0.
        touch(MotionEvent.ACTION_MOVE, 0, 0);
        assertEquals(0, node.getOffsetX());
        assertEquals(0, node.getOffsetY());
    }

    @Test
    public void pinchSendsInsetSizesWithinLimits() {
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // Pointer index 1 goes down with the fingers 300 px apart.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 400, 100);
        for (int i = 0; i < 25; i++) {
            // Each move spreads the fingers to 500 px; the assertions below show one message with
            // what 4 per move, growing by 20 x 10.
            touch(MotionEvent.ACTION_MOVE, 100, 100, 600, 100);
        }
        // 20x10 steps from 600x360 up to half the view
        assertEquals(18, sent.size());
        // 620 - 600 = 20, and (960 - 620) / 20 = 17 more steps give 18 messages, the last at half
        // the view; the remaining 7 moves send nothing.
        assertArrayEquals(new int[]{4, 620, 370}, sent.get(0));
        assertArrayEquals(new int[]{4, 960, 540}, sent.get(17));
        for (int i = 0; i < 25; i++) {
            // Fingers 10 px apart now shrink the inset by 20 x 10 per move.
            touch(MotionEvent.ACTION_MOVE, 100, 100, 110, 100);
        }
        // down to a quarter of the width and 0.3 of the height
        assertArrayEquals(new int[]{4, 540, 330}, sent.get(sent.size() - 1));
        // 21 steps from 960 x 540 reach 540 x 330; one more would give a height of 320, below 0.3
        // x 1080 = 324, while 520 is still above the width bound of 480, so the height bound stops
        // it and 4 moves send nothing.
        assertEquals(18 + 21, sent.size());
    }

    @Test
    public void doubleTapSwapsThenSwapsBack() {
        for (int i = 0; i < 4; i++) {
            // Four taps at one spot, back to back.
            touch(MotionEvent.ACTION_DOWN, 1500, 900);
            touch(MotionEvent.ACTION_UP, 1500, 900);
        }
        // The taps pair into two double taps: the first posts what 2 with arg1 1, the second arg1
        // 2, and the four taps post nothing else.
        assertEquals(2, sent.size());
        assertArrayEquals(new int[]{2, 1, 0}, sent.get(0));
        assertArrayEquals(new int[]{2, 2, 0}, sent.get(1));
    }

    @Test
    public void doubleTapAfterTimedOutSingleTapsSwaps() throws Exception {
        for (int i = 0; i < 2; i++) {
            touch(MotionEvent.ACTION_DOWN, 1500, 900);
            touch(MotionEvent.ACTION_UP, 1500, 900);
            // A real one-second pause after each of the first two taps; they must not pair up with
            // each other or with the later taps.
            Thread.sleep(1000);
        }
        for (int i = 0; i < 2; i++) {
            touch(MotionEvent.ACTION_DOWN, 1500, 900);
            touch(MotionEvent.ACTION_UP, 1500, 900);
        }
        // Only the last two quick taps count as a double tap.
        assertEquals(1, sent.size());
    }
}
