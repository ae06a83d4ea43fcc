// Stand-in for the unserved ZBar decoder (com.dtr.zbar): decodes the cropped part of a camera
// frame's luminance plane with ZXing.
package com.dtr.zbar.build;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

public class ZBarDecoder {

    /**
     * Returns the decoded text, or null when no code is found in the crop.
     */
    public String decodeCrop(byte[] data, int width, int height, int x, int y, int cropW, int cropH) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, x, y, cropW, cropH, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            return new MultiFormatReader().decode(bitmap).getText();
        } catch (NotFoundException e) {
            return null;
        }
    }
}
