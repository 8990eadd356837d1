/*
 * Unit tests, run on Robolectric so that Android bitmaps work on the JVM, for ExploreDirectory's
 * extension parsing and decode sampling and for ImagePHash. Pictures writes the test images as PNG
 * files into a folder that JUnit removes after each test.
 */
package com.evrerex.hur.declutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ExploreDirectoryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ExploreDirectory explore = new ExploreDirectory();

    @Test
    public void extensionIsTextAfterLastDot() {
        assertNull(explore.getFileExtention("photo"));
        // A leading dot with nothing before it counts as no extension.
        assertNull(explore.getFileExtention(".nomedia"));
        // Only the text after the last dot is returned, and its case is kept.
        assertEquals("JPG", explore.getFileExtention("a.tar.JPG"));
    }

    @Test
    public void sampleSizeHalvesUntilWithinRequestedBounds() throws Exception {
        File large = folder.newFile("large.png");
        Pictures.write(large, Pictures.SQUARE, 1000, 800);
        File small = folder.newFile("small.png");
        Pictures.write(small, Pictures.SQUARE, 60, 40);

        // 1000 x 800 halves to 500 x 400, 250 x 200, 125 x 100 and then 62 x 50, which fits 94 x
        // 64, so 16. A 60 x 40 picture already fits, yet the answer is 2.
        assertEquals(16, explore.calculateInSampleSize(94, 64, large.getPath()));
        assertEquals(2, explore.calculateInSampleSize(94, 64, small.getPath()));
    }

    @Test
    public void hashMatchesOnePictureAtTwoSizesAndTellsPicturesApart() {
        String square = new ImagePHash(16, 8).culcPHash(bitmap(Pictures.SQUARE, 64));

        assertEquals(64, square.length());
        // Both sizes are scaled to 16 x 16 first, so the same picture at 64 and 256 pixels gives
        // an identical hash.
        assertEquals(square, new ImagePHash(16, 8).culcPHash(bitmap(Pictures.SQUARE, 256)));
        assertNotEquals(square, new ImagePHash(16, 8).culcPHash(bitmap(Pictures.STRIPE, 64)));
    }

    private static Bitmap bitmap(int kind, int side) {
        return Bitmap.createBitmap(Pictures.pixels(kind, side, side), side, side,
                Bitmap.Config.ARGB_8888);
    }
}
