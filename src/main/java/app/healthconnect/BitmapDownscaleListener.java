/*
 * Configures each image decode once its header is read: software-allocated memory, sRGB output,
 * and a width cap that keeps the aspect ratio.
 */
package app.healthconnect;

import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;

// Decodes to sRGB and scales images wider than 480 px down to that width.
public final class BitmapDownscaleListener implements ImageDecoder.OnHeaderDecodedListener {
    @Override
    public final void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
        decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
        int width = info.getSize().getWidth();
        if (width > 480) {
            // Height is scaled by 480/width in long arithmetic so the product cannot overflow int;
            // e.g. 1920x1080 gives 1080*480/1920 = 270.
            int height = (int) (((long) info.getSize().getHeight() * 480) / width);
            // A very wide, short image can round down to zero, e.g. 4000x5 gives 2400/4000 = 0, so
            // height is clamped to 1.
            if (height < 1) {
                height = 1;
            }
            decoder.setTargetSize(480, height);
        }
    }
}
