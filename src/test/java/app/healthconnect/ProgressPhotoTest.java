/*
 * Tests the progress_photos channel's writeThumbnail with real PNG files in the cache directory.
 * Wide images are scaled down to a width of 480 with their aspect ratio kept, smaller ones keep
 * their size, and a missing source or an unknown method gets an error or notImplemented.
 */
package app.healthconnect;

import dartside.PhotoHost;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import testsupport.AppTestCase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Decoding needs real image code: Robolectric's native graphics. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgressPhotoTest extends AppTestCase {
    private static final String CHANNEL = "com.obledex.app/progress_photos";

    @Test
    public void writeThumbnailWritesADownscaledPng() throws Exception {
        File source = photo("wide.png", 1200, 900);
        File target = new File(context.getCacheDir(), "wide_thumb.png");

        JSONObject reply = writeThumbnail(source, target);

        assertEquals(JSONObject.NULL, reply.get("success"));
        // 1200 × 900 scaled to width 480 gives a height of 900 × 480 / 1200 = 360.
        assertArrayEquals(new int[] {480, 360}, PhotoHost.pngSize(target));
    }

    @Test
    public void narrowImagesKeepTheirSizeAndVeryWideOnesKeepOnePixel() throws Exception {
        File small = new File(context.getCacheDir(), "small_thumb.png");
        writeThumbnail(photo("small.png", 300, 200), small);
        // A width of 300 is already under 480, so the image is not enlarged.
        assertArrayEquals(new int[] {300, 200}, PhotoHost.pngSize(small));

        File strip = new File(context.getCacheDir(), "strip_thumb.png");
        writeThumbnail(photo("strip.png", 10000, 5), strip);
        // 10000 × 5 scaled to width 480 would give a height of 5 × 480 / 10000 = 0.24, and the
        // thumbnail keeps one pixel.
        assertArrayEquals(new int[] {480, 1}, PhotoHost.pngSize(strip));
    }

    @Test
    public void missingSourceFailsAndOtherMethodsAreNotImplemented() throws Exception {
        File target = new File(context.getCacheDir(), "missing_thumb.png");

        JSONObject reply = writeThumbnail(new File(context.getCacheDir(), "missing.png"), target);

        assertEquals("thumbnail_failed", reply.getString("error"));
        // The error message names the missing source file.
        assertTrue(reply.getString("message").contains("missing.png"));
        // A failed source read leaves no target file behind.
        assertFalse(target.exists());
        assertTrue(call(CHANNEL, "deleteThumbnail", null).getBoolean("notImplemented"));
    }

    private File photo(String name, int width, int height) throws Exception {
        File file = new File(context.getCacheDir(), name);
        PhotoHost.writePng(file, width, height);
        return file;
    }

    private JSONObject writeThumbnail(File source, File target) throws Exception {
        return call(CHANNEL, "writeThumbnail", Map.of("sourcePath", source.getPath(), "targetPath", target.getPath()));
    }
}
