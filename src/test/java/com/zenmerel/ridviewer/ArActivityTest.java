package com.zenmerel.ridviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ArActivityTest {
    private static final double PHONE_LAT = 40.0;
    private static final double PHONE_LON = 116.0;
    private static final String[] ALL = {
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ArActivity> controller;
    private ArActivity activity;

    @Before
    public void setUp() {
        RidAircraftStore.replace(Collections.emptyList());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(ArActivity.class, launch);
        activity = controller.get();
    }

    @Test
    public void launcherStartsArActivity() {
        assertEquals(ArActivity.class.getName(), controller.getIntent().getComponent().getClassName());
        controller.setup();
        assertTrue(screen().getChildAt(0) instanceof TextureView);
        assertTrue(screen().getChildAt(1).isShown());
        ImageButton close = (ImageButton) screen().getChildAt(2);
        assertEquals(R.drawable.ic_close, shadowOf(close.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void asksForPermissionsAndClosesWhenTheCameraIsRefused() {
        controller.setup();
        assertEquals(Arrays.asList(ALL),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        activity.onRequestPermissionsResult(71, ALL, new int[] {-1, -1, -1});
        assertEquals("需要相机权限才能使用 AR", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedLocationShowsInTheStatus() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 90);
        controller.setup();
        activity.onRequestPermissionsResult(71, new String[] {ALL[1], ALL[2]}, new int[] {-1, -1});
        startPreview(new SurfaceTexture(0), 320, 470);
        assertTrue(overlayTexts().contains("未获得定位权限"));
    }

    @Test
    public void backCameraPreviewStarts() {
        shadowOf(app).grantPermissions(ALL);
        addCamera("0", CameraCharacteristics.LENS_FACING_FRONT, 270);
        addCamera("1", CameraCharacteristics.LENS_FACING_BACK, 90);
        controller.setup();
        assertTrue(overlayTexts().contains("相机启动中"));
        startPreview(new SurfaceTexture(0), 320, 470);
        // The front camera's 270° sensor would turn the preview half round.
        assertTrue(cameraView().getTransform(new Matrix()).isIdentity());
        assertTrue(overlayTexts().contains("正在锁定手机基准点"));
    }

    @Test
    public void noCameraShowsInTheStatus() {
        shadowOf(app).grantPermissions(ALL);
        controller.setup();
        startPreview(new SurfaceTexture(0), 320, 470);
        assertTrue(overlayTexts().contains("此设备没有后置相机"));
    }

    private CameraCharacteristics addCamera(String id, int facing, int orientation) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        shadowOf((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE))
                .addCamera(id, characteristics);
        return characteristics;
    }

    /** Does the platform's part: the TextureView gets its surface and tells its listener. */
    private void startPreview(SurfaceTexture texture, int width, int height) {
        cameraView().setSurfaceTexture(texture);
        cameraView().getSurfaceTextureListener().onSurfaceTextureAvailable(texture, width, height);
        settle();
    }

    /** Runs what the camera thread and the main thread have queued. */
    private void settle() {
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        }
    }

    private FrameLayout screen() {
        return (FrameLayout) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private TextureView cameraView() {
        return (TextureView) screen().getChildAt(0);
    }

    private List<String> overlayTexts() {
        TextCanvas canvas = new TextCanvas();
        screen().getChildAt(1).draw(canvas);
        return canvas.texts;
    }
}
