/*
 * Base for barcode-scanning screens. It opens the camera through CameraManager, shows a
 * CameraPreview with an animated scan line, and decodes preview frames with ZBar until a code is
 * found, which it passes to the subclass's showScanResult. Before decoding, each frame is rotated
 * to portrait and cropped to the area under captureCropView. Only one frame is decoded at a time,
 * on a new thread, and the result is handled on the main thread. The scanning flag gates the
 * autofocus loop and result handling, and decodeDone marks a stopped camera that resumeScan may
 * reopen; onPause releases the camera, and onResume or the hint dialog's confirm button resumes
 * scanning.
 */
package biz.obroza.newwindtools.ui.base;

import android.animation.ObjectAnimator;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import biz.obroza.newwindtools.R;
import biz.obroza.newwindtools.net.api.ServerApi;
import biz.obroza.newwindtools.ui.device.dialog.ErrorDialog;
import biz.obroza.newwindtools.utils.camera.CameraManager;
import biz.obroza.newwindtools.utils.camera.CameraPreview;

import butterknife.BindView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dtr.zbar.build.ZBarDecoder;
import com.lichfaker.common.utils.DensityUtils;

import java.lang.reflect.Field;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Subclasses supply the title, onScanStarted and showScanResult. The layout
 * device_scan_code_layout must contain every view bound below.
 */
public abstract class BaseScanCodeActivity extends BaseActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.toolbar_title)
    TextView toolbar_title;
    @BindView(R.id.capture_preview)
    FrameLayout capturePreview;
    @BindView(R.id.capture_scan_line)
    ImageView captureScanLine;
    @BindView(R.id.capture_crop_view)
    RelativeLayout captureCropView;
    @BindView(R.id.container)
    View containerView;
    @BindView(R.id.scanCodeHintText)
    TextView hintText;

    /**
     * Set by initCamera and resumeScan from cameraManager, and null after releaseCamera.
     */
    private Camera camera;
    private CameraManager cameraManager;
    private CameraPreview cameraPreview;

    private ObjectAnimator scanLineAnimator;
    private Handler autoFocusHandler;

    /**
     * Rebuilt for every decoded frame by calculateCropRect, in pixels of the rotated frame.
     */
    private Rect cropRect = null;
    /**
     * True once the camera has been stopped, either by a found code or by releaseCamera.
     * resumeScan acts only while it is true, then resets it.
     */
    private boolean decodeDone = false;
    /**
     * True while frames should be decoded. It is set false before the camera stops, so the focus
     * loop and any late results stop too.
     */
    private boolean scanning = true;
    private Subscription decodeSubscription;
    private ErrorDialog hintDialog;
    private MaterialDialog progressDialog;

    /**
     * 对焦完成后延时再次调用 camera.autoFocus()，扫描期间循环往复地对焦。
     */

    private Runnable autoFocusRunnable = new Runnable() {
        @Override
        public void run() {
            // Once scanning is false, the chain stops here and no new focus is requested.
            if (scanning)
                camera.autoFocus(autoFocusCallback);
        }
    };

    /**
     * Registered both through CameraPreview in initCamera and directly on the camera in
     * resumeScan.
     */
    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(final byte[] data, final Camera camera) {
            /**
             * 前一个订阅未完成并未取消，则说明解码还没有完成，不再发起新的解码
             */
            if (decodeSubscription == null || decodeSubscription.isUnsubscribed()) {
                // map does the decoding. subscribeOn moves the rotation and decode onto a new
                // thread, and observeOn delivers the result to the main thread, where the camera
                // and UI calls are made.
                decodeSubscription = Observable.just(data).map(new Func1() {
                    @Override
                    public Object call(Object o) {
                        return decode((byte[]) o);
                    }

                    public String decode(byte[] mData) {
                        Camera.Size size = camera.getParameters().getPreviewSize(); //获取预览大小
                        final int w = size.width;  //宽度
                        final int h = size.height; //高度
                        /**
                         * 竖屏模式下，需要把预览帧的数据旋转一下，才能用于解码
                         */
                        byte[] rawResult = new byte[mData.length];
                        // Moves the pixel at (row, col) to row col, column h-1-row of an image h
                        // pixels wide, which is a clockwise quarter turn. Example with w=4 and
                        // h=2: row 0, col 0 (index 0) lands at 1*2-0-1=1, and row 1, col 0 (index
                        // 4) lands at 0. Only the first w*h bytes, one per pixel, are moved; the
                        // rest of the copy stays zero.
                        for (int row = 0; row < h; row++) {
                            for (int col = 0; col < w; col++) {
                                //两个循环完成 横屏->竖屏的转换
                                rawResult[(col + 1) * h - row - 1] = mData[col + row * w];
                            }
                        }
                        //旋转后交换长宽
                        size.width = h;
                        size.height = w;
                        //每次重新计算裁剪区域
                        calculateCropRect();
                        //裁剪mData
                        ZBarDecoder zBarDecoder = new ZBarDecoder();
                        // calculateCropRect has just set cropRect, and the decoder reads only that
                        // window of the rotated frame. onResult treats a null or empty string as
                        // no code.
                        return zBarDecoder.decodeCrop(rawResult, size.width, size.height, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(rx.schedulers.Schedulers.newThread()).subscribe(new Action1() {
                    public void onResult(String result) {
                        // No code in this frame, so scanning carries on with the next frame.
                        if (!TextUtils.isEmpty(result)) {
                            // The scanning flag drops a result that arrives after releaseCamera or
                            // after a code was already taken, so showScanResult runs once per
                            // scan.
                            if (scanning) {
                                scanning = false;
                                // Removing the callback and stopping the preview ends the flow of
                                // frames; decodeDone lets resumeScan restart it.
                                BaseScanCodeActivity.this.camera.setPreviewCallback(null);
                                BaseScanCodeActivity.this.camera.stopPreview();
                                decodeDone = true;
                                showScanResult(result);
                            }
                        }
                        // Reached for empty and non-empty results alike, which clears the way for
                        // the next frame's decode.
                        ServerApi.unsubscribeQuietly(decodeSubscription);
                    }

                    @Override
                    public void call(Object result) {
                        onResult((String) result);
                    }
                }, new Action1() {
                    public void onError(Throwable throwable) {
                        // Any exception in rotation, cropping or decoding ends up here. Only the
                        // subscription is cleared, so the next frame tries again.
                        ServerApi.unsubscribeQuietly(decodeSubscription);
                    }

                    @Override
                    public void call(Object throwable) {
                        onError((Throwable) throwable);
                    }
                });
            }
        }
    };

    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // Whether or not focus succeeded, the next attempt is scheduled 200 ms later through
            // autoFocusRunnable.
            autoFocusHandler.postDelayed(autoFocusRunnable, 200);
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.device_scan_code_layout;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        initCamera();
    }

    private void initCamera() {
        toolbar_title.setText(getTitleText());
        autoFocusHandler = new Handler();
        cameraManager = new CameraManager(this);
        // openCamera returns true on failure, after it has already shown a toast and called
        // finish; in that case nothing else is set up.
        if (!openCamera()) {
            camera = cameraManager.getCamera();
            cameraPreview = new CameraPreview(this, camera, previewCallback, autoFocusCallback); //创建Preview view并且将其与摄像头绑定
            capturePreview.addView(cameraPreview);
            /**
             * 扫描线动画
             */
            scanLineAnimator = ObjectAnimator.ofFloat(captureScanLine,
                    "translationY", 0, DensityUtils.dp2px(this, 200.0F));
            scanLineAnimator.setRepeatMode(ObjectAnimator.REVERSE); //设置动画重复模式：往返
            scanLineAnimator.setDuration(1000);  //设置动画时间
            scanLineAnimator.setRepeatCount(ObjectAnimator.INFINITE); //设置动画重复次数：这里是一直重复
            scanLineAnimator.start(); // 启动
            // Subclass hook, called only when the camera opened.
            onScanStarted();
        }
    }


    protected abstract void showScanResult(String scanResult);

    private boolean openCamera() {
        // True means cameraManager.open threw, and false means it succeeded.
        boolean openFailed = false;
        try {
            cameraManager.open();
        } catch (Exception e) {
            showToastRes(R.string.camera_error);
            finish();
            openFailed = true;
        }
        return openFailed;
    }

    private void releaseCamera() {
        // If camera is already null, only the animator, decodeDone and subscription steps run.
        if (camera != null) {
            // Cleared first, so a result or focus callback that arrives meanwhile does nothing.
            scanning = false;
            camera.stopPreview();
            camera.setPreviewCallback(null);
            cameraManager.close();
            camera = null;
        }
        if (scanLineAnimator != null) {
            scanLineAnimator.cancel();
        }
        // Set even when no camera was open, so the next resumeScan tries to open one.
        decodeDone = true;
        ServerApi.unsubscribeQuietly(decodeSubscription);
    }

    private void calculateCropRect() {
        //相机初始化的时候返回的预览尺寸的x/y。因为默认竖屏的原故，所以预览尺寸的x/y是反的。
        int cameraWidth = cameraManager.getCameraResolution().y;
        int cameraHeight = cameraManager.getCameraResolution().x;
        int[] location = new int[2];
        /**
         * 裁剪框在窗口中的位置
         */
        captureCropView.getLocationInWindow(location);
        int cropLeft = location[0];
        //减去状态栏高度
        int cropTop = location[1] - getStatusBarHeight();
        int cropWidth = captureCropView.getWidth();
        int cropHeight = captureCropView.getHeight();

        int containerWidth = containerView.getWidth();
        int containerHeight = containerView.getHeight();
        // Scales the crop view's window position into frame pixels by the frame-to-container
        // ratios, using integer division. Example: with a frame 1080 wide and 1920 high, a
        // container of 720 by 1280, and a crop at left 160, top 320, size 400 by 400, the result
        // is x=240, y=480, width=600, height=600, so Rect(240, 480, 840, 1080).
        int x = cropLeft * cameraWidth / containerWidth;
        int y = cropTop * cameraHeight / containerHeight;
        int width = cropWidth * cameraWidth / containerWidth;
        int height = cropHeight * cameraHeight / containerHeight;

        cropRect = new Rect(x, y, width + x, height + y);
    }

    /**
     * 通过反射读取状态栏高度，失败时返回0
     */
    private int getStatusBarHeight() {
        int result = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            // The field holds an int resource id, which getDimensionPixelSize turns into pixels
            // for this device.
            int x = Integer.parseInt(field.get(obj).toString());
            result = getResources().getDimensionPixelSize(x);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return result;
    }

    public void showHint(@StringRes int message) {
        // Resource ids are positive, so 0 or a negative value leaves the current hint in place.
        if (message > 0)
            hintText.setText(message);
    }

    public void showHintDialog(String message) {
        // Built once and reused; its confirm button resumes scanning.
        if (hintDialog == null) {
            hintDialog = new ErrorDialog(this).setListener(new ErrorDialog.ConfirmListener() {
                @Override
                public void onConfirm(View clickView) {
                    resumeScan();
                }
            });
        }
        // A null message keeps the title from the previous call.
        if (message != null) {
            hintDialog.setTitleText(message);
        }
        hintDialog.show();
    }

    @Override
    protected Toolbar getToolbar() {
        return toolbar;
    }

    protected abstract void onScanStarted();

    @Override
    protected void onDestroy() {
        // BaseActivity.onDestroy unbinds the views and removes the activity from MyApplication
        // before the steps below run.
        super.onDestroy();
        ServerApi.unsubscribeQuietly(decodeSubscription);
        if (autoFocusHandler != null) {
            // Drops any pending focus request so the loop stops along with the activity.
            autoFocusHandler.removeCallbacks(autoFocusRunnable);
        }
        // Dialogs that are not showing are left as they are.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog.cancel();
            progressDialog = null;
        }
        if (hintDialog != null && hintDialog.isShowing()) {
            hintDialog.dismiss();
            hintDialog.cancel();
            hintDialog = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each pause stops the preview, closes the camera and sets decodeDone, so onResume reopens
        // the camera.
        releaseCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume after onCreate, decodeDone is still false and this does nothing,
        // because initCamera already started scanning.
        resumeScan();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @NonNull
    protected abstract String getTitleText();

    public void resumeScan() {
        // Acts only after the camera was stopped; if openCamera reports failure, the restart is
        // skipped. It relies on cameraPreview and scanLineAnimator from a successful initCamera.
        if (decodeDone && !openCamera()) {
            decodeDone = false;
            camera = cameraManager.getCamera();
            // The existing preview view is pointed at the new camera rather than rebuilt.
            cameraPreview.setCamera(camera);
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
            scanning = true;
            // Restarts the focus loop, which keeps running through autoFocusCallback and
            // autoFocusRunnable while scanning is true.
            camera.autoFocus(autoFocusCallback);
            scanLineAnimator.start();
        }
    }

    public void showProgress() {
        if (progressDialog == null) {
            // Built once as an indeterminate dialog that touches outside it don't dismiss, though
            // the back key can cancel it.
            progressDialog = new MaterialDialog.Builder(this).content("正在处理...").progress(true, 0).progressIndeterminateStyle(false).canceledOnTouchOutside(false).cancelable(true).build();
        }
        progressDialog.show();
    }

    public void hideProgress() {
        // Dismisses without dropping the dialog, so showProgress reuses it.
        if (progressDialog != null)
            progressDialog.dismiss();
    }
}
