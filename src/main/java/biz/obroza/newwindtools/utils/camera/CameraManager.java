package biz.obroza.newwindtools.utils.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.Display;
import android.view.WindowManager;

import java.util.List;

/**
 * Opens the back camera and picks its preview size. The preview size is in the camera's own
 * (landscape) orientation.
 */
public class CameraManager {

    private final Context context;
    private Camera camera;
    private Point cameraResolution;

    public CameraManager(Context context) {
        this.context = context;
    }

    /**
     * Opens the back camera unless it is already open. Throws a RuntimeException when the camera
     * cannot be opened.
     */
    public void open() {
        if (camera != null) {
            return;
        }
        Camera theCamera = Camera.open();
        if (theCamera == null) {
            throw new RuntimeException("No back camera");
        }
        Camera.Parameters parameters = theCamera.getParameters();
        Camera.Size size = findBestPreviewSize(parameters.getSupportedPreviewSizes());
        if (size != null) {
            parameters.setPreviewSize(size.width, size.height);
            theCamera.setParameters(parameters);
        }
        Camera.Size previewSize = theCamera.getParameters().getPreviewSize();
        cameraResolution = new Point(previewSize.width, previewSize.height);
        camera = theCamera;
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * The preview size as x = width, y = height.
     */
    public Point getCameraResolution() {
        return cameraResolution;
    }

    public void close() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * The supported size whose aspect ratio is closest to the screen's (taken in landscape), the
     * larger one on a tie.
     */
    private Camera.Size findBestPreviewSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point screen = new Point();
        display.getSize(screen);
        float screenRatio = (float) Math.max(screen.x, screen.y) / Math.max(1, Math.min(screen.x, screen.y));

        Camera.Size best = null;
        float bestDiff = Float.MAX_VALUE;
        for (Camera.Size size : sizes) {
            float diff = Math.abs((float) size.width / size.height - screenRatio);
            if (best == null || diff < bestDiff
                    || (diff == bestDiff && size.width * size.height > best.width * best.height)) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }
}
