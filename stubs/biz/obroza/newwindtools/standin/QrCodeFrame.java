// Stand-in for what the phone's back camera sees while a QR code is held up to the scan frame: the
// preview frame its sensor delivers, made with ZXing (com.google.zxing:core).
package biz.obroza.newwindtools.standin;

import android.hardware.Camera;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

public final class QrCodeFrame {

    private QrCodeFrame() {
    }

    /**
     * The NV21 preview frame of the camera (its preview size, landscape as the sensor is mounted,
     * 90 degrees from the upright phone) with a QR code for text on a grey scene. In the upright
     * picture, which fills the preview view, the code with its white margin sits centred on the
     * aim view and three quarters as wide as the aim's shorter side.
     */
    public static byte[] build(String text, Camera camera, View preview, View aim) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width;
        int h = size.height;
        // The upright picture is h wide and w high.
        int[] p = new int[2];
        int[] a = new int[2];
        preview.getLocationInWindow(p);
        aim.getLocationInWindow(a);
        int left = (a[0] - p[0]) * h / preview.getWidth();
        int top = (a[1] - p[1]) * w / preview.getHeight();
        int right = (a[0] - p[0] + aim.getWidth()) * h / preview.getWidth();
        int bottom = (a[1] - p[1] + aim.getHeight()) * w / preview.getHeight();
        int side = Math.min(right - left, bottom - top) * 3 / 4;
        int x0 = (left + right - side) / 2;
        int y0 = (top + bottom - side) / 2;
        BitMatrix code;
        try {
            code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
        byte[] frame = new byte[w * h * 3 / 2];
        // Grey luminance everywhere and neutral chroma; the code's card is white, its modules black.
        Arrays.fill(frame, (byte) 128);
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                // Sensor pixel (col, row) shows upright pixel (h - 1 - row, col).
                int x = h - 1 - row - x0;
                int y = col - y0;
                if (x >= 0 && x < side && y >= 0 && y < side) {
                    frame[col + row * w] = (byte) (code.get(x, y) ? 16 : 235);
                }
            }
        }
        return frame;
    }
}
