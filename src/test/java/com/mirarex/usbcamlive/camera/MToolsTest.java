/*
 * Checks MTools' conversion of a strided YUV_420_888 image to NV21, and its 90 and 270 degree NV21
 * rotations, on tiny hand-computed frames.
 */
package com.mirarex.usbcamlive.camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

import static com.mirarex.usbcamlive.camera.TestImage.plane;
import static org.junit.Assert.assertArrayEquals;

@RunWith(RobolectricTestRunner.class)
public class MToolsTest {

    @Test
    public void stridedPlanesBecomeNv21AndNv21Rotates() {
        // 4x4: Y rows padded to 5 bytes; U and V share one interleaved buffer (pixel stride 2, rows of 6)
        byte[] y = new byte[20];
        for (int i = 0; i < 16; i++) {
            // Pixel i sits at (i / 4) * 5 + i % 4, so pixel 4 lands at index 5 and byte 4 of each
            // row is padding.
            y[i / 4 * 5 + i % 4] = (byte) (i + 1);
        }
        byte[] uv = {31, 41, 32, 42, 0, 0, 33, 43, 34, 44, 0, 0};
        // U reads uv from index 0 and V from a slice starting at index 1, so U is 31, 32, 33, 34
        // and V is 41, 42, 43, 44; NV21 interleaves them with V first.
        TestImage image = new TestImage(4, 4, plane(ByteBuffer.wrap(y), 5, 1),
                plane(ByteBuffer.wrap(uv), 6, 2), plane(ByteBuffer.wrap(uv, 1, 11).slice(), 6, 2));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16,
                41, 31, 42, 32, 43, 33, 44, 34}, MTools.imageYUV420ToNV21(image, new byte[24]));

        // 4x2 NV21: Y 1..8, VU pairs (9,10) (11,12); rotated frames are 2x4
        byte[] nv21 = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        // At 90 degrees the Y rows 1-4 and 5-8 become columns read bottom to top, and the single
        // VU row keeps its order; at 270 the columns are read from the right, top to bottom, and
        // the two VU pairs swap.
        assertArrayEquals(new byte[]{5, 1, 6, 2, 7, 3, 8, 4, 9, 10, 11, 12}, MTools.rotateYUV420Degree90(nv21, 4, 2));
        assertArrayEquals(new byte[]{4, 8, 3, 7, 2, 6, 1, 5, 11, 12, 9, 10}, MTools.rotateYUV420Degree270(nv21, 4, 2));
    }
}
