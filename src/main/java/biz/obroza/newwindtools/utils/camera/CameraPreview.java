package biz.obroza.newwindtools.utils.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the camera preview in portrait. Once the surface is ready it starts the preview, the
 * frame callback and a first auto focus; the owner re-triggers focus itself.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private final SurfaceHolder holder;
    private Camera camera;
    private final Camera.PreviewCallback previewCallback;
    private final Camera.AutoFocusCallback autoFocusCallback;

    public CameraPreview(Context context, Camera camera,
                         Camera.PreviewCallback previewCallback,
                         Camera.AutoFocusCallback autoFocusCallback) {
        super(context);
        this.camera = camera;
        this.previewCallback = previewCallback;
        this.autoFocusCallback = autoFocusCallback;
        holder = getHolder();
        holder.addCallback(this);
    }

    /**
     * Takes a reopened camera. If the surface is still there, no surface callback will follow, so
     * the camera is bound to it here; the caller then starts the preview.
     */
    public void setCamera(Camera camera) {
        this.camera = camera;
        if (holder.getSurface() != null && holder.getSurface().isValid()) {
            try {
                camera.setDisplayOrientation(90);
                camera.setPreviewDisplay(holder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (holder.getSurface() == null) {
            return;
        }
        try {
            // stopPreview also drops a pending auto focus callback, so only one focus loop runs.
            camera.stopPreview();
        } catch (Exception e) {
            // the preview was not running
        }
        try {
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
            camera.autoFocus(autoFocusCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The camera may already be released by the owner's onPause at this point.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            camera.stopPreview();
        } catch (Exception e) {
            // already released
        }
    }
}
