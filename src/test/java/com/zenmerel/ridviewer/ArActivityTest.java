/*
 * Robolectric tests that drive ArActivity through permissions, camera selection, preview sizing,
 * rotation and location input, and check the results by reading back the text its overlay draws.
 * setUp builds the activity without creating it, so each test can first grant permissions,
 * register cameras through the shadow CameraManager, or add a rotation sensor, and only then call
 * setup(). Input is fed in through shadow services and the aircraft store, then settle() runs the
 * queued work on every looper before the overlay is drawn into a TextCanvas. The static aircraft
 * store is shared, so setUp empties it before each test.
 */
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
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class ArActivityTest {
    /**
     * Reference position of the phone: simulated fixes and every aircraft offset are built around
     * this point.
     */
    private static final double PHONE_LAT = 40.0;
    private static final double PHONE_LON = 116.0;
    /**
     * The order matters: it is compared with the requested permission list as it stands, and
     * entries 1 and 2 are used on their own as the location pair.
     */
    private static final String[] ALL = {
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final int DENIED = PackageManager.PERMISSION_DENIED;
    /** Phone upright, its back camera facing north. */
    private static final float[] UPRIGHT_NORTH = {0.7071f, 0f, 0f, 0.7071f};

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ArActivity> controller;
    private ArActivity activity;
    /**
     * Number of fixes offered so far; each new fix uses it to move its clock and latitude on from
     * the last one.
     */
    private int fixes;
    /** Rotation events come a second apart, so each is taken as it is, unsmoothed. */
    private int rotations;

    @Before
    public void setUp() {
        // The store is static and outlives a test, so aircraft left by an earlier test would
        // otherwise show up in the overlay.
        RidAircraftStore.replace(Collections.emptyList());
        // Only built here, not set up, so the tests can prepare cameras, permissions and sensors
        // before onCreate runs.
        controller = Robolectric.buildActivity(ArActivity.class, launchIntent());
        activity = controller.get();
    }

    @Test
    public void launcherStartsArActivity() {
        assertEquals(ArActivity.class.getName(), launchIntent().getComponent().getClassName());
        controller.setup();
        // The layout is read by position: child 0 is the camera TextureView, child 1 the overlay
        // and child 2 the close button.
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
        // All three permissions come back denied, and the camera refusal alone is enough to show
        // the toast and finish.
        activity.onRequestPermissionsResult(71, ALL, new int[] {DENIED, DENIED, DENIED});
        assertEquals("需要相机权限才能使用 AR", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedLocationShowsInTheStatus() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 90);
        controller.setup();
        // The camera is already granted, so only the two location permissions are reported, both
        // denied, and the preview can still start.
        activity.onRequestPermissionsResult(71, new String[] {ALL[1], ALL[2]}, new int[] {DENIED, DENIED});
        startPreview(new SurfaceTexture(0), 320, 470);
        assertTrue(overlayTexts().contains("未获得定位权限"));
    }

    @Test
    public void backCameraPreviewStarts() {
        shadowOf(app).grantPermissions(ALL);
        // The front camera is registered first under id "0", so the activity must choose by lens
        // facing and not by order.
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
    public void pauseWhileTheCameraOpensClosesItAndResumeStartsThePreviewAgain() {
        shadowOf(app).grantPermissions(ALL);
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 90);
        controller.setup();
        // The camera thread is held, so the opened callback is still queued when the screen pauses.
        CountDownLatch hold = new CountDownLatch(1);
        // The camera thread is found by its name, and a task that blocks on the latch is posted to
        // it.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("RidArCamera")) {
                new Handler(looper).post(() -> awaitOrFail(hold));
            }
        }
        SurfaceTexture texture = new SurfaceTexture(0);
        cameraView().setSurfaceTexture(texture);
        cameraView().getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 320, 470);
        // Releases the camera thread after about half a second, so the pause and resume below
        // happen while the thread is still blocked.
        new Thread(() -> {
            LockSupport.parkNanos(500_000_000L);
            hold.countDown();
        }).start();
        controller.pause().resume();
        settle();
        // Once everything settles, the status that follows a started preview shows again, so
        // resume has reopened the camera.
        assertTrue(overlayTexts().contains("正在锁定手机基准点"));
    }

    @Test
    public void noCameraShowsInTheStatus() {
        shadowOf(app).grantPermissions(ALL);
        controller.setup();
        // No camera was added, so there is no back-facing one to open.
        startPreview(new SurfaceTexture(0), 320, 470);
        assertTrue(overlayTexts().contains("此设备没有后置相机"));
    }

    @Test
    public void freshAccurateFixLocksThePhonePositionAtOnce() {
        ready(true);
        RidAircraftStore.replace(Collections.singletonList(aircraft("UAS-1", 200, 0, 30)));
        rotate(UPRIGHT_NORTH);
        // Accuracy 8 m and age 0 is enough to lock at once, with no wait on the main looper.
        offerFix(8f, 0L);
        assertTrue(overlayTexts().contains("基准点已锁定 · 精度 8 m"));
    }

    @Test
    public void phonePositionKeepsTheBestFreshFixUntilTheLock() throws InterruptedException {
        ready(true);
        RidAircraftStore.replace(Collections.singletonList(aircraft("UAS-1", 200, 0, 30)));
        rotate(UPRIGHT_NORTH);
        // Taken 31 s ago, this 5 m fix is too old to count despite its accuracy, so no accuracy is
        // shown yet.
        offerFix(5f, 31_000L);
        assertTrue(overlayTexts().contains("正在锁定手机基准点"));
        offerFix(25f, 29_000L);
        // The 30 m fix is fresh but worse than the 25 m one, so the status keeps 25 m.
        offerFix(30f, 0L);
        assertTrue(overlayTexts().contains("正在锁定手机基准点 · 精度 25 m"));
        // Fix times are wall-clock times: a second on, the 25 m fix is over 30 s old and a worse
        // fresh one takes its place.
        Thread.sleep(1_100L);
        offerFix(60f, 0L);
        assertTrue(overlayTexts().contains("正在锁定手机基准点 · 精度 60 m"));
        // A fresh fix that is more accurate replaces the held one.
        offerFix(40f, 0L);
        assertTrue(overlayTexts().contains("正在锁定手机基准点 · 精度 40 m"));
        // Advancing the main looper by 3 s runs the delayed lock, which uses the best fix held at
        // that point.
        idleFor(3_000L);
        assertTrue(overlayTexts().contains("基准点已锁定 · 精度 40 m"));
    }

    @Test
    public void rotationGivesHeadingAndElevation() {
        ready(true);
        rotate(UPRIGHT_NORTH);
        // The upright, north-facing pose reads as heading 000 and elevation +0.
        assertTrue(overlayTexts().contains("000° · +0°"));
        // Turned to face east with the camera tilted 30° up.
        rotate(new float[] {0.6124f, -0.6124f, -0.3536f, 0.3536f});
        assertTrue(overlayTexts().contains("090° · +30°"));
    }

    @Test
    public void missingRotationSensorShowsInTheStatus() {
        ready(false);
        // Without a rotation sensor, even an accurate fix leaves the status on orientation
        // calibration.
        offerFix(8f, 0L);
        assertTrue(overlayTexts().contains("正在校准手机方向"));
    }

    @Test
    public void aircraftInViewGetACardAndTheRestEdgeArrows() {
        ready(true);
        rotate(UPRIGHT_NORTH);
        offerFix(8f, 0L);
        // With a lock but an empty store, the overlay shows the no-aircraft message.
        assertTrue(overlayTexts().contains("扫描站暂无有效飞机位置"));
        RidAircraftStore.replace(Arrays.asList(
                aircraft("UAS-AHEAD", 200, 0, 30),
                aircraft("UAS-FAR", -2000, 0, 30),
                aircraft("UAS-BEHIND", -300, 0, 30),
                aircraft("UAS-WEST", 0, -1500, 30),
                aircraft("UAS-EAST", 0, 100, 30)));
        List<String> texts = overlayTexts();
        // All five aircraft count as online, but only the one straight ahead is in view.
        assertTrue(texts.contains("5 架在线 · 1 架视野内"));
        assertTrue(texts.containsAll(Arrays.asList(
                "UAS-AHEAD", "方位 000° · 高度角 +8.5°", "200 m · 高度 30.0 m")));
        assertFalse(texts.contains("UAS-BEHIND"));
        // The edge arrows are sorted by distance: east at 100 m, behind at 300 m, then west at 1.5
        // km. The 2 km aircraft gets no arrow.
        int east = texts.indexOf("100 m");
        assertTrue(east >= 0 && east < texts.indexOf("300 m")
                && texts.indexOf("300 m") < texts.indexOf("1.50 km"));
        assertFalse(texts.contains("2.00 km"));
    }

    @Test
    public void closeButtonFinishes() {
        controller.setup();
        screen().getChildAt(2).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void previewSizeFitsTheViewUnderTheCap() {
        shadowOf(app).grantPermissions(ALL);
        CameraCharacteristics back = addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 90);
        StreamConfiguration[] sizes = {
                new StreamConfiguration(0x22, 2340, 1080, false),
                new StreamConfiguration(0x22, 1920, 1080, false),
                new StreamConfiguration(0x22, 1664, 768, false)};
        StreamConfigurationDuration[] none = {};
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                new StreamConfigurationMap(sizes, none, none, null, null, null, null, null, null,
                        null, null, null, null, null, null, null, null, false));
        // Holds the width and height that the activity passes to the texture.
        int[] buffer = new int[2];
        controller.setup();
        startPreview(new SurfaceTexture(0) {
            @Override
            public void setDefaultBufferSize(int width, int height) {
                buffer[0] = width;
                buffer[1] = height;
            }
        }, 1080, 2340);
        // 2340x1080 fits the view best but is over 1920 px; 1664x768 has its aspect.
        assertEquals(1664, buffer[0]);
        assertEquals(768, buffer[1]);
    }

    /**
     * Common start for the pose and location tests: all permissions, one back camera, an optional
     * rotation sensor and a started preview.
     */
    private void ready(boolean withRotationSensor) {
        shadowOf(app).grantPermissions(ALL);
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 90);
        if (withRotationSensor) {
            shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        }
        controller.setup();
        startPreview(new SurfaceTexture(0), 320, 470);
    }

    private SensorManager sensorManager() {
        return (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    }

    private void rotate(float[] values) {
        Sensor sensor = sensorManager().getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(values).setTimestamp(++rotations * 1_000_000_000L).build());
    }

    /** Each fix comes 2 s and about 1 m from the last, so the provider passes it on. */
    private void offerFix(float accuracy, long ageMillis) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // Elapsed time goes up by 2 s for each fix and latitude by 0.00001°, about 1.1 m.
        fix.setElapsedRealtimeNanos(fixes * 2_000_000_000L);
        fix.setLatitude(PHONE_LAT + fixes++ * 0.00001);
        fix.setLongitude(PHONE_LON);
        fix.setAccuracy(accuracy);
        // The age is taken back from the wall clock, since the freshness checks compare against
        // the fix's wall-clock time.
        fix.setTime(System.currentTimeMillis() - ageMillis);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
        settle();
    }

    /**
     * Runs on the camera thread. An interrupt becomes an AssertionError, so the wait cannot end
     * quietly.
     */
    private static void awaitOrFail(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private void idleFor(long millis) {
        // Moves the main looper's clock forward, so delayed posts due within that time run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static RidAircraftStore.AircraftSnapshot aircraft(
            String name, double northMeters, double eastMeters, double heightMeters) {
        // Metres become degrees: 110 540 m per degree of latitude, and 111 320 × cos 40° ≈ 85 276
        // m per degree of longitude, so 200 m north adds about 0.00181°.
        return new RidAircraftStore.AircraftSnapshot(name, name, "", PHONE_LAT + northMeters / 110_540.0,
                PHONE_LON + eastMeters / (111_320.0 * Math.cos(Math.toRadians(PHONE_LAT))),
                false, Double.NaN, heightMeters, 0, 0, 0xFF20B26B, 0L);
    }

    private Intent launchIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private CameraCharacteristics addCamera(String id, int facing, int orientation) {
        // Each camera gets only a lens facing and a sensor orientation, plus whatever a test adds
        // to the returned object.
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
        // Three rounds, because work run on one looper can post more work to another, such as a
        // camera callback that updates the main thread.
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        }
    }

    private FrameLayout screen() {
        // The activity's content view holds the screen's root FrameLayout as its first child.
        return (FrameLayout) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private TextureView cameraView() {
        return (TextureView) screen().getChildAt(0);
    }

    private List<String> overlayTexts() {
        // The overlay is drawn by hand into a canvas that records text, and what was drawn is
        // returned in order.
        TextCanvas canvas = new TextCanvas();
        screen().getChildAt(1).draw(canvas);
        return canvas.texts;
    }
}
