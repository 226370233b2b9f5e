/*
 * Checks Point2Bitmap, which renders strokes into a fixed 128 x 64 bitmap: the drawing is scaled
 * down to fit and centred, a lone point becomes a dot, and no strokes give a plain fill. The first
 * colour draws the strokes and the second fills the background, as the empty case shows.
 */
package io.github.dallenix.tfarith.util;

import static io.github.dallenix.tfarith.DigitalClassifierTest.strokes;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class Point2BitmapTest {

    @Test
    public void strokesAreShrunkToFitAndCentred() {
        // 256 wide and 64 high: scale 0.5, so the lines land 32 apart around the middle row.
        Bitmap bitmap = Point2Bitmap.points2Bitmap(
                strokes(new float[]{0, 0, 256, 0}, new float[]{0, 64, 256, 64}), Color.WHITE, Color.BLACK);
        // The size stays 128 x 64 whatever the strokes span.
        assertEquals(128, bitmap.getWidth());
        assertEquals(64, bitmap.getHeight());
        // Strokes are WHITE here, the background BLACK: the lines fall on rows 32 - 16 = 16 and 32
        // + 16 = 48, while row 32 between them and the margins near 5 and 58 stay background.
        assertEquals(Color.WHITE, bitmap.getPixel(64, 16));
        assertEquals(Color.WHITE, bitmap.getPixel(64, 48));
        assertEquals(Color.BLACK, bitmap.getPixel(64, 32));
        assertEquals(Color.BLACK, bitmap.getPixel(64, 5));
        assertEquals(Color.BLACK, bitmap.getPixel(64, 58));
    }

    @Test
    public void aSinglePointIsDrawnAsADotInTheMiddle() {
        // The lone point far off-canvas is still moved to the centre.
        Bitmap bitmap = Point2Bitmap.points2Bitmap(strokes(new float[]{300, 300}), Color.WHITE, Color.BLACK);
        assertEquals(Color.WHITE, bitmap.getPixel(64, 32));
        // Four pixels left of centre is background, so the dot is narrower than that.
        assertEquals(Color.BLACK, bitmap.getPixel(60, 32));
    }

    @Test
    public void emptyInputGivesABlankBitmap() {
        // With no strokes every pixel is the second colour, BLUE.
        Bitmap bitmap = Point2Bitmap.points2Bitmap(new ArrayList<>(), Color.WHITE, Color.BLUE);
        assertEquals(128, bitmap.getWidth());
        assertEquals(64, bitmap.getHeight());
        int[] pixels = new int[128 * 64];
        bitmap.getPixels(pixels, 0, 128, 0, 0, 128, 64);
        for (int pixel : pixels) {
            assertEquals(Color.BLUE, pixel);
        }
    }
}
