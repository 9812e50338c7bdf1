/*
 * Shows the back camera preview full screen and draws an overlay that places aircraft from
 * RidAircraftStore at their compass bearing and elevation angle as seen from the phone.
 * Rotation-vector events are smoothed as quaternions and handed to the overlay as a rotation
 * matrix. Location fixes compete to become one reference position, which is locked after an
 * accurate fix or a delay; updates then stop. Camera2 opens on a background HandlerThread, and a
 * semaphore pairs each pending open with closeCamera. onResume must start the thread before
 * opening the camera, and onPause must close the camera before stopping the thread.
 */
package com.zenmerel.ridviewer;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;
import android.util.SizeF;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * The activity owns the camera, sensor and location lifecycles and pushes their results into the
 * overlay through its setters.
 */
public class ArActivity extends Activity implements SensorEventListener {
  /**
   * Request code that onRequestPermissionsResult matches, so results of other requests are
   * ignored.
   */
  private static final int PERMISSION_REQUEST = 71;
  /**
   * Minimum interval per provider for location updates. Each request also uses a 0.5 m minimum
   * distance.
   */
  private static final long LOCATION_INTERVAL_MS = 1000L;
  /**
   * After this delay, lockBestReferenceLocation takes the best candidate so far, even if no fix
   * reached 20 m accuracy.
   */
  private static final long REFERENCE_LOCK_DELAY_MS = 3000L;

  private TextureView cameraView;
  private ArOverlayView overlayView;
  private HandlerThread cameraThread;
  private Handler cameraHandler;
  private CameraDevice cameraDevice;
  private CameraCaptureSession captureSession;
  private CaptureRequest.Builder previewRequest;
  private String cameraId;
  private Size previewSize;
  /**
   * Stays 90 until readCameraCharacteristics reads SENSOR_ORIENTATION. configurePreviewTransform
   * checks it for 270.
   */
  private int cameraSensorOrientation = 90;
  /**
   * Set on the UI thread in openCamera and cleared by callbacks on the camera thread. It is true
   * exactly while the semaphore is held for an open that has not yet reported back.
   */
  private volatile boolean cameraOpening;
  /** Held while an open is pending, so closeCamera waits for the device that it opens. */
  private final Semaphore cameraOpenCloseLock = new Semaphore(1);

  private SensorManager sensorManager;
  private Sensor rotationSensor;
  private LocationManager locationManager;
  /**
   * The best fix seen during warm-up, held as a copy. offerReferenceLocation replaces it; the lock
   * step hands it to the overlay.
   */
  private Location referenceCandidate;
  /**
   * Once true, later fixes are ignored and startLocationUpdates returns at once, even on a later
   * onResume.
   */
  private boolean referenceLocationLocked;
  /**
   * Uses the main looper, so lockBestReferenceLocation runs on the UI thread, where the overlay is
   * touched.
   */
  private final Handler referenceHandler = new Handler(Looper.getMainLooper());
  private final Runnable referenceLockRunnable = this::lockBestReferenceLocation;
  /**
   * Event timestamp of the previous rotation sample in nanoseconds. Zero means none since resume
   * and forces the filter to reseed.
   */
  private long lastRotationTimestampNanos;
  private boolean hasSmoothedRotation;
  /**
   * The filtered quaternion as x, y, z, w. It feeds getRotationMatrixFromVector on every event.
   */
  private final float[] smoothedRotationVector = new float[4];

  private final LocationListener locationListener =
      location -> {
        // Fixes that arrive before the overlay exists are dropped.
        if (location != null && overlayView != null) offerReferenceLocation(location);
      };

  private final TextureView.SurfaceTextureListener textureListener =
      new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
          openCamera(width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
          configurePreviewTransform(width, height);
        }

        // Returning true lets the TextureView release the SurfaceTexture itself.
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
          return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
      };

  /**
   * These callbacks run on cameraHandler's thread, because that handler is passed to openCamera.
   */
  private final CameraDevice.StateCallback cameraStateCallback =
      new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
          // The semaphore is released only after createPreviewSession has issued its session
          // request. A closeCamera waiting on the lock therefore cannot close the device halfway
          // through setup.
          cameraOpening = false;
          cameraDevice = camera;
          createPreviewSession();
          cameraOpenCloseLock.release();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
          // Releases only while this open is still pending. A disconnect that arrives after
          // onOpened already released the lock must not release it a second time.
          if (cameraOpening) cameraOpenCloseLock.release();
          cameraOpening = false;
          camera.close();
          if (cameraDevice == camera) cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
          if (cameraOpening) cameraOpenCloseLock.release();
          cameraOpening = false;
          camera.close();
          if (cameraDevice == camera) cameraDevice = null;
          // The overlay is changed only on the UI thread, so the message is posted there from the
          // camera thread.
          runOnUiThread(
              () -> {
                if (overlayView != null) overlayView.setCameraMessage("相机启动失败");
              });
        }
      };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    buildUi();

    sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    // A null sensor here makes onResume mark the overlay as having no orientation sensor.
    rotationSensor =
        sensorManager == null
            ? null
            : sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    // Asks for permissions up front. onRequestPermissionsResult retries the camera and location
    // once they are answered.
    requestMissingPermissions();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Makes the next rotation event seed the filter, instead of blending from an orientation left
    // over from before the pause.
    hasSmoothedRotation = false;
    lastRotationTimestampNanos = 0L;
    // Must come before openCamera, which returns quietly while cameraHandler is null.
    startCameraThread();
    if (rotationSensor != null) {
      sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_GAME);
    } else {
      overlayView.setSensorAvailable(false);
    }
    startLocationUpdates();

    // If the surface is already available, the camera opens now; otherwise the texture listener
    // opens it once the surface exists.
    if (cameraView.isAvailable()) {
      openCamera(cameraView.getWidth(), cameraView.getHeight());
    } else {
      cameraView.setSurfaceTextureListener(textureListener);
    }
  }

  @Override
  protected void onPause() {
    // Cancels a pending reference lock. If the reference is still unlocked, startLocationUpdates
    // posts it again on resume.
    referenceHandler.removeCallbacks(referenceLockRunnable);
    // closeCamera may block until a camera callback releases the semaphore. Those callbacks need
    // the camera thread, so that thread is stopped only afterwards.
    closeCamera();
    stopCameraThread();
    if (sensorManager != null) sensorManager.unregisterListener(this);
    if (locationManager != null) {
      try {
        locationManager.removeUpdates(locationListener);
      } catch (Exception ignored) {
      }
    }
    super.onPause();
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    if (event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR) return;

    float[] incoming = rotationQuaternion(event.values);
    // A gap over 0.5 s between events counts as stale, so the filter snaps to the new sample
    // instead of sweeping slowly toward it.
    boolean resetSmoothing =
        lastRotationTimestampNanos == 0L
            || event.timestamp - lastRotationTimestampNanos > 500_000_000L;
    lastRotationTimestampNanos = event.timestamp;

    if (!hasSmoothedRotation || resetSmoothing) {
      System.arraycopy(incoming, 0, smoothedRotationVector, 0, smoothedRotationVector.length);
      hasSmoothedRotation = true;
    } else {
      float dot = quaternionDot(smoothedRotationVector, incoming);
      // q and -q describe the same rotation. Flipping the sign keeps the blend on the short path;
      // averaging quaternions of opposite sign would pass near zero.
      if (dot < 0f) {
        for (int i = 0; i < incoming.length; i++) incoming[i] = -incoming[i];
        dot = -dot;
      }

      // The angle between two unit quaternions is 2·acos(dot). For dot 0.9962: acos gives about
      // 0.0872 rad, doubled is 0.1745 rad, about 10°, so alpha = 0.08 + 10/120 ≈ 0.163.
      double angularDelta = Math.toDegrees(Math.acos(clamp(dot, -1f, 1f)) * 2.0);
      float adaptiveAlpha = 0.08f + (float) angularDelta / 120f;
      // Small jitter is blended at 8% per event. The 0.42 cap is reached at about 40.8° of change,
      // so fast turns are followed quickly.
      adaptiveAlpha = clamp(adaptiveAlpha, 0.08f, 0.42f);
      for (int i = 0; i < smoothedRotationVector.length; i++) {
        smoothedRotationVector[i] +=
            adaptiveAlpha * (incoming[i] - smoothedRotationVector[i]);
      }
      // A linear blend shortens the quaternion, so it is rescaled to unit length before the matrix
      // is built.
      normalizeQuaternion(smoothedRotationVector);
    }

    float[] rotationMatrix = new float[9];
    SensorManager.getRotationMatrixFromVector(rotationMatrix, smoothedRotationVector);
    overlayView.setRotationMatrix(rotationMatrix);
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {}

  /**
   * Some devices report only x, y, z. w is then rebuilt from the unit-norm rule; for example, x
   * 0.6, y 0, z 0 gives w 0.8. Math.max keeps rounding from passing a negative value to sqrt.
   */
  private float[] rotationQuaternion(float[] values) {
    float x = values.length > 0 ? values[0] : 0f;
    float y = values.length > 1 ? values[1] : 0f;
    float z = values.length > 2 ? values[2] : 0f;
    float w = values.length > 3
        ? values[3]
        : (float) Math.sqrt(Math.max(0f, 1f - x * x - y * y - z * z));
    float[] quaternion = new float[] {x, y, z, w};
    normalizeQuaternion(quaternion);
    return quaternion;
  }

  private float quaternionDot(float[] first, float[] second) {
    return first[0] * second[0]
        + first[1] * second[1]
        + first[2] * second[2]
        + first[3] * second[3];
  }

  /**
   * Scales the four components to unit length in place. A norm below 0.0001 is replaced by the
   * identity (0, 0, 0, 1) instead of dividing by almost zero.
   */
  private void normalizeQuaternion(float[] quaternion) {
    float norm =
        (float) Math.sqrt(
            quaternion[0] * quaternion[0]
                + quaternion[1] * quaternion[1]
                + quaternion[2] * quaternion[2]
                + quaternion[3] * quaternion[3]);
    if (norm < 0.0001f) {
      quaternion[0] = 0f;
      quaternion[1] = 0f;
      quaternion[2] = 0f;
      quaternion[3] = 1f;
      return;
    }
    for (int i = 0; i < quaternion.length; i++) quaternion[i] /= norm;
  }

  private float clamp(float value, float minimum, float maximum) {
    return Math.max(minimum, Math.min(maximum, value));
  }

  /**
   * Stacks three children in one FrameLayout: the camera texture, the overlay, then the close
   * button. Later children draw on top.
   */
  private void buildUi() {
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.BLACK);
    setContentView(root);

    cameraView = new TextureView(this);
    cameraView.setSurfaceTextureListener(textureListener);
    root.addView(cameraView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

    overlayView = new ArOverlayView(this);
    root.addView(overlayView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

    ImageButton close = new ImageButton(this);
    close.setImageResource(R.drawable.ic_close);
    close.setImageTintList(ColorStateList.valueOf(Color.WHITE));
    close.setContentDescription("关闭 AR");
    close.setPadding(dp(13), dp(13), dp(13), dp(13));
    close.setBackground(roundRipple(0xB31A2433));
    close.setOnClickListener(view -> finish());
    FrameLayout.LayoutParams closeParams =
        new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.LEFT | Gravity.TOP);
    closeParams.leftMargin = dp(16);
    closeParams.topMargin = dp(18);
    root.addView(close, closeParams);
  }

  /**
   * The oval mask keeps the ripple inside the circular button shape.
   */
  private RippleDrawable roundRipple(int color) {
    GradientDrawable content = new GradientDrawable();
    content.setShape(GradientDrawable.OVAL);
    content.setColor(color);
    GradientDrawable mask = new GradientDrawable();
    mask.setShape(GradientDrawable.OVAL);
    mask.setColor(Color.WHITE);
    return new RippleDrawable(ColorStateList.valueOf(0x40FFFFFF), content, mask);
  }

  /**
   * Collects every missing permission into one request. Both location permissions are asked for
   * only when neither is held.
   */
  private void requestMissingPermissions() {
    List<String> missing = new ArrayList<>();
    if (!hasPermission(Manifest.permission.CAMERA)) {
      missing.add(Manifest.permission.CAMERA);
    }
    if (!hasLocationPermission()) {
      missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
      missing.add(Manifest.permission.ACCESS_COARSE_LOCATION);
    }
    if (!missing.isEmpty()) requestPermissions(missing.toArray(new String[0]), PERMISSION_REQUEST);
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode != PERMISSION_REQUEST) return;
    // The camera is required, so the activity finishes without it. Location is optional;
    // startLocationUpdates reports its absence to the overlay.
    if (!hasPermission(Manifest.permission.CAMERA)) {
      Toast.makeText(this, "需要相机权限才能使用 AR", Toast.LENGTH_LONG).show();
      finish();
      return;
    }
    startLocationUpdates();
    // Retries an open that openCamera skipped earlier because the camera permission was not yet
    // granted.
    if (cameraView.isAvailable()) openCamera(cameraView.getWidth(), cameraView.getHeight());
  }

  private boolean hasPermission(String permission) {
    return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }

  private boolean hasLocationPermission() {
    return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        || hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
  }

  /**
   * Reads the last known fix of the GPS and network providers, keeps the one with the newest time,
   * and registers updates on each provider. A provider that throws is skipped, so the other is
   * still tried. Finally it schedules the fallback lock.
   */
  private void startLocationUpdates() {
    // The observer position is collected during a short warm-up and then locked, not tracked.
    if (referenceLocationLocked) return;
    if (locationManager == null || !hasLocationPermission()) {
      overlayView.setLocationPermission(false);
      return;
    }
    overlayView.setLocationPermission(true);
    Location newest = null;
    for (String provider : Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
      try {
        Location lastKnown = locationManager.getLastKnownLocation(provider);
        if (lastKnown != null && (newest == null || lastKnown.getTime() > newest.getTime())) {
          newest = lastKnown;
        }
        locationManager.requestLocationUpdates(provider, LOCATION_INTERVAL_MS, 0.5f, locationListener);
      } catch (Exception ignored) {
      }
    }
    // The cached fix only becomes a candidate if offerReferenceLocation finds it no more than 30 s
    // old.
    if (newest != null) offerReferenceLocation(newest);
    if (!referenceLocationLocked) {
      // Removing before posting keeps a single pending lock when this runs again from onResume or
      // the permission result.
      referenceHandler.removeCallbacks(referenceLockRunnable);
      referenceHandler.postDelayed(referenceLockRunnable, REFERENCE_LOCK_DELAY_MS);
    }
  }

  /**
   * A fix is fresh if its time is within 30 s of now, in either direction. A fresh fix replaces
   * the candidate when there is none, when the candidate is over 30 s old, or when the fix's
   * accuracy radius is strictly smaller. A missing accuracy counts as Float.MAX_VALUE. For
   * example, a candidate at 35 m is replaced by a fresh 25 m fix, but the reference stays
   * unlocked.
   */
  private void offerReferenceLocation(Location incoming) {
    if (referenceLocationLocked || incoming == null) return;
    Location candidate = new Location(incoming);
    long age = Math.abs(System.currentTimeMillis() - candidate.getTime());
    float accuracy = candidate.hasAccuracy() ? candidate.getAccuracy() : Float.MAX_VALUE;
    float currentAccuracy =
        referenceCandidate == null || !referenceCandidate.hasAccuracy()
            ? Float.MAX_VALUE
            : referenceCandidate.getAccuracy();
    boolean fresh = age <= 30_000L;
    boolean shouldReplace = fresh
        && (referenceCandidate == null
            || Math.abs(System.currentTimeMillis() - referenceCandidate.getTime()) > 30_000L
            || accuracy < currentAccuracy);
    if (shouldReplace) {
      referenceCandidate = candidate;
      overlayView.setReferenceCandidate(candidate);
    }
    // A fresh fix at or under 20 m locks at once. Whichever candidate is held then is at least as
    // accurate as this fix, since otherwise it would just have been replaced.
    if (fresh && accuracy <= 20f) lockBestReferenceLocation();
  }

  /**
   * With no candidate yet, it retries every 1.5 s until one arrives. After locking, the overlay
   * gets the candidate and location updates stop.
   */
  private void lockBestReferenceLocation() {
    if (referenceLocationLocked) return;
    if (referenceCandidate == null) {
      referenceHandler.postDelayed(referenceLockRunnable, 1500L);
      return;
    }
    referenceLocationLocked = true;
    referenceHandler.removeCallbacks(referenceLockRunnable);
    overlayView.lockReferenceLocation(referenceCandidate);
    if (locationManager != null) {
      try {
        locationManager.removeUpdates(locationListener);
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Idempotent, so repeated resumes do not start a second thread.
   */
  private void startCameraThread() {
    if (cameraThread != null) return;
    cameraThread = new HandlerThread("RidArCamera");
    cameraThread.start();
    cameraHandler = new Handler(cameraThread.getLooper());
  }

  /**
   * quitSafely lets messages already queued run before the looper ends, and join waits for that.
   * An interrupt during the wait is re-asserted instead of being lost.
   */
  private void stopCameraThread() {
    if (cameraThread == null) return;
    cameraThread.quitSafely();
    try {
      cameraThread.join();
    } catch (InterruptedException ignored) {
      Thread.currentThread().interrupt();
    }
    cameraThread = null;
    cameraHandler = null;
  }

  /**
   * Returns quietly without the camera permission, while a device is open or opening, without a
   * camera thread, or for a zero-sized surface. Resume, texture availability and the permission
   * result each call it again.
   */
  private void openCamera(int width, int height) {
    if (!hasPermission(Manifest.permission.CAMERA)
        || cameraDevice != null
        || cameraOpening
        || cameraHandler == null
        || width <= 0
        || height <= 0) {
      return;
    }
    CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
    if (manager == null) {
      overlayView.setCameraMessage("此设备没有可用相机");
      return;
    }
    try {
      setupCamera(manager, width, height);
      // cameraId stays null only when the device lists no camera at all.
      if (cameraId == null) {
        overlayView.setCameraMessage("此设备没有后置相机");
        return;
      }
      // Taken before the request and released by whichever callback reports its outcome, so
      // closeCamera cannot run while this open is unresolved.
      cameraOpenCloseLock.acquireUninterruptibly();
      cameraOpening = true;
      manager.openCamera(cameraId, cameraStateCallback, cameraHandler);
    } catch (CameraAccessException | SecurityException error) {
      // The failure may come from setupCamera, before the lock was taken; the lock is released
      // only when this call actually took it.
      if (cameraOpening) cameraOpenCloseLock.release();
      cameraOpening = false;
      overlayView.setCameraMessage("无法打开相机");
    }
  }

  /**
   * Chooses the first back-facing camera. If none is found, it chooses the first camera listed.
   * For ids listed as a front "1" then a back "0", it picks "0".
   */
  private void setupCamera(CameraManager manager, int width, int height)
      throws CameraAccessException {
    String fallback = null;
    for (String id : manager.getCameraIdList()) {
      CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
      Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
      if (fallback == null) fallback = id;
      if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
        cameraId = id;
        readCameraCharacteristics(characteristics, width, height);
        return;
      }
    }
    if (fallback != null) {
      cameraId = fallback;
      readCameraCharacteristics(manager.getCameraCharacteristics(fallback), width, height);
    }
  }

  /**
   * Reads sensor orientation (default 90), chooses a preview size (default 1280x720), and derives
   * the field of view. It then reapplies the view transform for the new size.
   */
  private void readCameraCharacteristics(
      CameraCharacteristics characteristics, int width, int height) {
    Integer orientation =
        characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
    cameraSensorOrientation = orientation == null ? 90 : orientation;

    StreamConfigurationMap map =
        characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    previewSize = new Size(1280, 720);
    if (map != null) previewSize = choosePreviewSize(map.getOutputSizes(SurfaceTexture.class), width, height);

    float horizontal = 48f;
    float vertical = 68f;
    float[] focalLengths =
        characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
    SizeF sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
    // Without a positive focal length and a physical sensor size, the defaults of 48° and 68°
    // stay.
    if (focalLengths != null && focalLengths.length > 0 && sensorSize != null
        && focalLengths[0] > 0f) {
      double focal = focalLengths[0];
      // Field of view is 2·atan(size / (2·focal)). The sensor's height feeds the horizontal angle
      // and its width the vertical one. For a 4.0 mm height and 4.0 mm focal length: 2·atan(0.5) ≈
      // 53.1° horizontal.
      horizontal = (float) Math.toDegrees(2.0 * Math.atan(sensorSize.getHeight() / (2.0 * focal)));
      vertical = (float) Math.toDegrees(2.0 * Math.atan(sensorSize.getWidth() / (2.0 * focal)));
    }
    overlayView.setCameraFov(horizontal, vertical);
    configurePreviewTransform(width, height);
  }

  /**
   * Both aspects are long side over short side, so the view's orientation does not matter. For a
   * 1080x2340 view, the target is 2.167. 1920x1080 scores |1.778 − 2.167|·10 + 0 ≈ 3.89; 1440x720
   * scores 1.67 + 0.5 = 2.17 and wins. If every size is over 1920, choices[0] is returned.
   */
  private Size choosePreviewSize(Size[] choices, int width, int height) {
    if (choices == null || choices.length == 0) return new Size(1280, 720);
    double targetAspect = (double) Math.max(width, height) / Math.max(1, Math.min(width, height));
    Size best = choices[0];
    double bestScore = Double.MAX_VALUE;
    for (Size choice : choices) {
      long pixels = (long) choice.getWidth() * choice.getHeight();
      // Skip sizes above 1920 and favor ones close to 1920x1080 pixels.
      if (choice.getWidth() > 1920 || choice.getHeight() > 1920) continue;
      double aspect =
          (double) Math.max(choice.getWidth(), choice.getHeight())
              / Math.max(1, Math.min(choice.getWidth(), choice.getHeight()));
      double pixelPenalty = Math.abs(pixels - 2_073_600L) / 2_073_600.0;
      double score = Math.abs(aspect - targetAspect) * 10.0 + pixelPenalty;
      if (score < bestScore) {
        best = choice;
        bestScore = score;
      }
    }
    return best;
  }

  /**
   * Called from onOpened on the camera thread. It returns quietly if the texture is not ready. The
   * buffer size must be set before the Surface wraps the texture.
   */
  private void createPreviewSession() {
    if (cameraDevice == null || previewSize == null || !cameraView.isAvailable()) return;
    SurfaceTexture texture = cameraView.getSurfaceTexture();
    if (texture == null) return;
    texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
    Surface surface = new Surface(texture);
    try {
      previewRequest = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
      previewRequest.addTarget(surface);
      cameraDevice.createCaptureSession(
          Collections.singletonList(surface),
          new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession session) {
              // If closeCamera cleared the device while the session was configuring, the session
              // is not kept.
              if (cameraDevice == null) return;
              captureSession = session;
              previewRequest.set(
                  CaptureRequest.CONTROL_AF_MODE,
                  CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
              try {
                captureSession.setRepeatingRequest(previewRequest.build(), null, cameraHandler);
                // An empty camera message lets drawBottomStatus move on to the location and sensor
                // states, since a non-empty camera message takes priority.
                runOnUiThread(() -> overlayView.setCameraMessage(""));
              } catch (CameraAccessException error) {
                runOnUiThread(() -> overlayView.setCameraMessage("相机预览启动失败"));
              }
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession session) {
              runOnUiThread(() -> overlayView.setCameraMessage("相机预览配置失败"));
            }
          },
          cameraHandler);
    } catch (CameraAccessException error) {
      overlayView.setCameraMessage("相机预览启动失败");
    }
  }

  /**
   * In landscape rotations, it maps the view onto the buffer rectangle, scales up to cover the
   * view, and rotates by 90·(rotation − 2): −90° for ROTATION_90 and 90° for ROTATION_270.
   * Otherwise it rotates 180° for ROTATION_180 or a sensor orientation of 270; in any other case
   * the matrix is the identity.
   */
  private void configurePreviewTransform(int viewWidth, int viewHeight) {
    if (previewSize == null || cameraView == null || viewWidth == 0 || viewHeight == 0) return;
    int rotation = getWindowManager().getDefaultDisplay().getRotation();
    Matrix matrix = new Matrix();
    RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
    // previewSize is given with width and height swapped relative to this rectangle.
    RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
    float centerX = viewRect.centerX();
    float centerY = viewRect.centerY();
    if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
      bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
      matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
      // The larger ratio fills the view and crops the excess. A 2340x1080 view with a 1920x1080
      // preview gives max(1.0, 1.219) = 1.219.
      float scale =
          Math.max(
              (float) viewHeight / previewSize.getHeight(),
              (float) viewWidth / previewSize.getWidth());
      matrix.postScale(scale, scale, centerX, centerY);
      matrix.postRotate(90f * (rotation - 2), centerX, centerY);
    } else if (rotation == Surface.ROTATION_180 || cameraSensorOrientation == 270) {
      matrix.postRotate(180f, centerX, centerY);
    }
    cameraView.setTransform(matrix);
  }

  /**
   * Closes the session before the device and clears both, so openCamera can open the camera again
   * on the next resume.
   */
  private void closeCamera() {
    // A pending open is waited for here, on the still-running camera thread, and then closed.
    cameraOpenCloseLock.acquireUninterruptibly();
    cameraOpening = false;
    if (captureSession != null) {
      captureSession.close();
      captureSession = null;
    }
    if (cameraDevice != null) {
      cameraDevice.close();
      cameraDevice = null;
    }
    cameraOpenCloseLock.release();
  }

  /**
   * Converts dp to pixels with the display density, rounded to whole pixels.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * Smoothed screen position and distance for one aircraft id. lastSeenMillis decides whether
   * smoothing continues or restarts, and when the entry is pruned.
   */
  private static final class ProjectionState {
    float x;
    float y;
    double distanceMeters;
    long lastSeenMillis;

    ProjectionState(float x, float y, double distanceMeters, long timeMillis) {
      this.x = x;
      this.y = y;
      this.distanceMeters = distanceMeters;
      this.lastSeenMillis = timeMillis;
    }
  }

  /**
   * One frame's result for an aircraft. visible means it lies inside the safe drawing area; left
   * means its bearing lies counterclockwise of the heading, and chooses the edge for the arrow.
   */
  private static final class ProjectedTarget {
    final RidAircraftStore.AircraftSnapshot aircraft;
    final float x;
    final float y;
    final double distanceMeters;
    final double bearingDegrees;
    final double elevationDegrees;
    final boolean visible;
    final boolean left;

    ProjectedTarget(
        RidAircraftStore.AircraftSnapshot aircraft,
        float x,
        float y,
        double distanceMeters,
        double bearingDegrees,
        double elevationDegrees,
        boolean visible,
        boolean left) {
      this.aircraft = aircraft;
      this.x = x;
      this.y = y;
      this.distanceMeters = distanceMeters;
      this.bearingDegrees = bearingDegrees;
      this.elevationDegrees = elevationDegrees;
      this.visible = visible;
      this.left = left;
    }
  }

  /**
   * Draws all AR content. The activity sets state through the setters on the UI thread, and each
   * onDraw reads RidAircraftStore.current() afresh.
   */
  private static final class ArOverlayView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Keyed by aircraft id. Entries are created in smoothProjection and removed by
     * pruneProjectionStates or by a new reference lock.
     */
    private final Map<String, ProjectionState> projectionStates = new LinkedHashMap<>();
    private final float density;
    /**
     * Stays null until lockReferenceLocation. Nothing is projected before then.
     */
    private Location phoneLocation;
    private float[] rotationMatrix;
    /**
     * NaN means unknown. The bottom status shows the accuracy only when it is finite.
     */
    private float referenceAccuracy = Float.NaN;
    private boolean sensorAvailable = true;
    private boolean locationPermission = true;
    private boolean referenceLocked;
    private String cameraMessage = "相机启动中";
    private float horizontalFovDegrees = 48f;
    private float verticalFovDegrees = 68f;
    /**
     * Holds the last valid heading, used while the camera points almost straight up or down.
     */
    private float lastCameraHeading = Float.NaN;

    ArOverlayView(Context context) {
      super(context);
      density = context.getResources().getDisplayMetrics().density;
      paint.setTypeface(Typeface.create("sans", Typeface.NORMAL));
      strokePaint.setStyle(Paint.Style.STROKE);
      strokePaint.setStrokeCap(Paint.Cap.ROUND);
      setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    void setReferenceCandidate(Location candidate) {
      referenceAccuracy = candidate.hasAccuracy() ? candidate.getAccuracy() : Float.NaN;
      invalidate();
    }

    /**
     * Clears the smoothing states, so markers restart from positions computed against the new
     * reference.
     */
    void lockReferenceLocation(Location locked) {
      phoneLocation = new Location(locked);
      referenceAccuracy = locked.hasAccuracy() ? locked.getAccuracy() : Float.NaN;
      referenceLocked = true;
      projectionStates.clear();
      invalidate();
    }

    void setRotationMatrix(float[] matrix) {
      // Clones, so the overlay keeps its own copy of the matrix.
      rotationMatrix = matrix.clone();
      postInvalidateOnAnimation();
    }

    void setCameraFov(float horizontal, float vertical) {
      // Keeps derived angles in usable ranges. A computed 120° vertical angle becomes 110°.
      horizontalFovDegrees = clamp(horizontal, 30f, 100f);
      verticalFovDegrees = clamp(vertical, 35f, 110f);
      invalidate();
    }

    void setSensorAvailable(boolean available) {
      sensorAvailable = available;
      invalidate();
    }

    void setLocationPermission(boolean granted) {
      locationPermission = granted;
      invalidate();
    }

    void setCameraMessage(String message) {
      cameraMessage = message == null ? "" : message;
      invalidate();
    }

    /**
     * The status, compass and reticle are drawn first. Markers are sorted far to near, so nearer
     * ones paint on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      float heading = currentHeading();
      float cameraElevation = currentCameraElevation();
      List<RidAircraftStore.AircraftSnapshot> aircraft = RidAircraftStore.current();
      List<ProjectedTarget> projected = projectTargets(aircraft, heading, cameraElevation);
      int visibleTargets = 0;
      for (ProjectedTarget target : projected) if (target.visible) visibleTargets++;

      drawTopStatus(canvas, aircraft.size(), visibleTargets, heading, cameraElevation);
      drawCompass(canvas, heading);
      drawReticle(canvas);

      Collections.sort(projected, (first, second) -> Double.compare(second.distanceMeters, first.distanceMeters));
      for (ProjectedTarget target : projected) if (target.visible) drawAircraftMarker(canvas, target);
      drawEdgeTargets(canvas, projected);
      drawBottomStatus(canvas, aircraft.size());

      // Keeps redrawing while any target exists, for the pulse and the smoothing. Otherwise
      // redraws wait for a setter or a sensor update.
      if (!projected.isEmpty()) postInvalidateOnAnimation();
    }

    /**
     * Returns an empty list until a reference is locked, a rotation matrix exists, and heading and
     * elevation are finite. Offsets use a flat-earth model: 110,540 m per degree of latitude, and
     * 111,320 m times the cosine of the mean latitude per degree of longitude. An aircraft 0.001°
     * north is about 110.5 m away.
     */
    private List<ProjectedTarget> projectTargets(
        List<RidAircraftStore.AircraftSnapshot> aircraft, float heading, float cameraElevation) {
      List<ProjectedTarget> results = new ArrayList<>();
      if (!referenceLocked || phoneLocation == null || rotationMatrix == null
          || !finite(heading) || !finite(cameraElevation)) {
        return results;
      }
      double phoneLat = Math.toRadians(phoneLocation.getLatitude());
      double tanHorizontal = Math.tan(Math.toRadians(horizontalFovDegrees / 2f));
      double tanVertical = Math.tan(Math.toRadians(verticalFovDegrees / 2f));
      // The safe area leaves out 18 dp side margins, the top 132 dp used by status and compass,
      // and the bottom 118 dp used by status.
      float margin = d(18);
      float safeTop = d(132);
      float bottomControlHeight = d(118);
      float minX = margin;
      float maxX = getWidth() - margin;
      float minY = safeTop;
      float maxY = getHeight() - bottomControlHeight;
      long now = System.currentTimeMillis();
      for (RidAircraftStore.AircraftSnapshot item : aircraft) {
        double north = (item.latitude - phoneLocation.getLatitude()) * 110_540.0;
        double east =
            (item.longitude - phoneLocation.getLongitude())
                * 111_320.0
                * Math.cos((Math.toRadians(item.latitude) + phoneLat) / 2.0);
        double up = targetVerticalOffset(item);
        double horizontalDistance = Math.hypot(east, north);
        // Within 0.5 m horizontally, the bearing is undefined, so the heading is used and the
        // target sits at the horizontal centre.
        double bearing = horizontalDistance < 0.5 ? heading : Math.toDegrees(Math.atan2(east, north));
        if (bearing < 0) bearing += 360.0;
        // The 0.5 m floor keeps the angle defined directly overhead. Being 50 m up at 100 m away
        // gives 26.6°.
        double elevation = Math.toDegrees(Math.atan2(up, Math.max(0.5, horizontalDistance)));
        double headingDelta = normalizeDegrees(bearing - heading);
        double elevationDelta = elevation - cameraElevation;
        // Near 90° the tangent blows up. Such targets get zero coordinates, are never visible, and
        // can only appear as edge arrows.
        boolean inFront = Math.abs(headingDelta) < 88.0 && Math.abs(elevationDelta) < 88.0;
        // tan(delta) / tan(half FOV) is ±1 at the edge of the field of view. With a 48° horizontal
        // FOV, tan 24° = 0.445, and a 12° delta gives 0.478, so x ≈ 0.739 of the width.
        float normalizedX = inFront
            ? (float) (Math.tan(Math.toRadians(headingDelta)) / tanHorizontal)
            : 0f;
        float normalizedY = inFront
            ? (float) (Math.tan(Math.toRadians(elevationDelta)) / tanVertical)
            : 0f;
        float targetX = getWidth() * 0.5f + normalizedX * getWidth() * 0.5f;
        // Subtracted because screen y grows downward while elevation grows upward.
        float targetY = getHeight() * 0.5f - normalizedY * getHeight() * 0.5f;
        float displayX = targetX;
        float displayY = targetY;
        double displayDistance = horizontalDistance;
        if (inFront && finite(targetX) && finite(targetY)) {
          // Limits positions to one screen beyond each edge, so smoothing does not chase huge
          // values near the 88° limit.
          targetX = clamp(targetX, -getWidth(), getWidth() * 2f);
          targetY = clamp(targetY, -getHeight(), getHeight() * 2f);
          ProjectionState smoothed =
              smoothProjection(item.id, targetX, targetY, horizontalDistance, now);
          displayX = smoothed.x;
          displayY = smoothed.y;
          displayDistance = smoothed.distanceMeters;
        }
        boolean visible =
            inFront && displayX >= minX && displayX <= maxX && displayY >= minY && displayY <= maxY;
        results.add(
            new ProjectedTarget(
                item,
                displayX,
                displayY,
                displayDistance,
                bearing,
                elevation,
                visible,
                headingDelta < 0));
      }
      // Only in-front targets refresh their state, so aircraft that stay behind the camera expire
      // here after 3 s.
      pruneProjectionStates(now);
      return results;
    }

    /**
     * Starts a new state, without smoothing, when none exists or the last one is over 1.2 s old.
     * Otherwise alpha per 16.67 ms frame is compounded over the elapsed frames: base 0.09 over 33
     * ms (about 2 frames) gives 1 − 0.91² ≈ 0.172. Larger jumps, relative to the screen diagonal,
     * raise the base alpha up to 0.52.
     */
    private ProjectionState smoothProjection(
        String id, float targetX, float targetY, double distanceMeters, long now) {
      ProjectionState previous = projectionStates.get(id);
      if (previous == null || now - previous.lastSeenMillis > 1_200L) {
        ProjectionState state = new ProjectionState(targetX, targetY, distanceMeters, now);
        projectionStates.put(id, state);
        return state;
      }

      // Bounds the catch-up to 0.5–5 frames, so a long gap under 1.2 s does not snap the marker
      // fully.
      float elapsedFrames = clamp((now - previous.lastSeenMillis) / 16.67f, 0.5f, 5f);
      float distance = (float) Math.hypot(targetX - previous.x, targetY - previous.y);
      // Tiny absolute deltas are treated as stillness, so sensor noise does not make the
      // marker crawl.
      if (distance < d(2.2f)) {
        targetX = previous.x;
        targetY = previous.y;
        distance = 0f;
      }
      float screenScale = Math.max(1f, (float) Math.hypot(getWidth(), getHeight()));
      float baseAlpha = 0.09f + distance / (screenScale * 0.75f);
      baseAlpha = clamp(baseAlpha, 0.09f, 0.52f);
      float alpha = 1f - (float) Math.pow(1f - baseAlpha, elapsedFrames);
      previous.x += alpha * (targetX - previous.x);
      previous.y += alpha * (targetY - previous.y);
      // Distance blends at no more than 18% per step, so the distance label changes more slowly
      // than the position.
      previous.distanceMeters += Math.min(alpha, 0.18f) * (distanceMeters - previous.distanceMeters);
      previous.lastSeenMillis = now;
      return previous;
    }

    private void pruneProjectionStates(long now) {
      Iterator<Map.Entry<String, ProjectionState>> iterator =
          projectionStates.entrySet().iterator();
      while (iterator.hasNext()) {
        if (now - iterator.next().getValue().lastSeenMillis > 3_000L) iterator.remove();
      }
    }

    /**
     * Uses the relative height when finite. Otherwise it uses absolute altitude minus phone
     * altitude when both exist. Failing both it returns 0, which puts the aircraft at the phone's
     * height.
     */
    private double targetVerticalOffset(RidAircraftStore.AircraftSnapshot item) {
      if (finite(item.relativeHeightMeters)) return item.relativeHeightMeters;
      if (item.hasAbsoluteAltitude && phoneLocation != null && phoneLocation.hasAltitude()) {
        return item.absoluteAltitudeMeters - phoneLocation.getAltitude();
      }
      return 0.0;
    }

    /**
     * The pill fits the wider of title and subtitle plus 34 dp. The heading and elevation readout
     * sits to its right only when the heading is finite.
     */
    private void drawTopStatus(
        Canvas canvas, int total, int visible, float heading, float cameraElevation) {
      float cx = getWidth() / 2f;
      float top = d(18);
      String title = "AR 方位指示";
      String subtitle = String.format(Locale.CHINA, "%d 架在线 · %d 架视野内", total, visible);
      paint.setTextAlign(Paint.Align.CENTER);
      paint.setTypeface(Typeface.create("sans", Typeface.BOLD));
      paint.setTextSize(d(16));
      float width = Math.max(paint.measureText(title), measureText(subtitle, d(12))) + d(34);
      drawRoundRect(canvas, cx - width / 2f, top, cx + width / 2f, top + d(58), d(20), 0xB31A2433);
      // Reset needed because measureText left the paint at 12 dp.
      paint.setTextSize(d(16));
      paint.setColor(Color.WHITE);
      canvas.drawText(title, cx, top + d(24), paint);
      paint.setTypeface(Typeface.create("sans", Typeface.NORMAL));
      paint.setTextSize(d(12));
      paint.setColor(0xFFD9E7F5);
      canvas.drawText(subtitle, cx, top + d(45), paint);
      if (finite(heading)) {
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(Typeface.create("sans", Typeface.BOLD));
        paint.setTextSize(d(12));
        paint.setColor(0xFF71D0FF);
        canvas.drawText(
            String.format(
                Locale.CHINA, "%03.0f° · %+.0f°", heading, cameraElevation),
            cx + width / 2f + d(10),
            top + d(34),
            paint);
      }
    }

    /**
     * Draws a tick every 15° over ±60° at 2.2 dp per degree, with a label every 30°. At heading
     * 100, the −60 tick is labelled for 40°, which rounds to sector 1, NE.
     */
    private void drawCompass(Canvas canvas, float heading) {
      if (!finite(heading)) return;
      float cx = getWidth() / 2f;
      float top = d(96);
      float pixelsPerDegree = d(2.2f);
      strokePaint.setColor(0x88FFFFFF);
      strokePaint.setStrokeWidth(d(1));
      for (int degree = -60; degree <= 60; degree += 15) {
        float x = cx + degree * pixelsPerDegree;
        float tick = degree % 30 == 0 ? d(8) : d(4);
        canvas.drawLine(x, top, x, top + tick, strokePaint);
        if (degree % 30 == 0) {
          // Adding 360 keeps the dividend positive, since the heading is at least 0 and the offset
          // at least −60.
          float label = (heading + degree + 360f) % 360f;
          paint.setTextAlign(Paint.Align.CENTER);
          paint.setTypeface(Typeface.create("sans", Typeface.BOLD));
          paint.setTextSize(d(11));
          paint.setColor(0xEFFFFFFF);
          canvas.drawText(cardinalLabel(label), x, top - d(7), paint);
        }
      }
      paint.setColor(0xFF23B6FF);
      path.reset();
      path.moveTo(cx, top + d(14));
      path.lineTo(cx - d(5), top + d(22));
      path.lineTo(cx + d(5), top + d(22));
      path.close();
      canvas.drawPath(path, paint);
    }

    private void drawReticle(Canvas canvas) {
      float cx = getWidth() / 2f;
      float cy = getHeight() / 2f;
      strokePaint.setColor(0x99FFFFFF);
      strokePaint.setStrokeWidth(d(1.5f));
      canvas.drawCircle(cx, cy, d(13), strokePaint);
      canvas.drawLine(cx - d(24), cy, cx - d(16), cy, strokePaint);
      canvas.drawLine(cx + d(16), cy, cx + d(24), cy, strokePaint);
      canvas.drawLine(cx, cy - d(24), cx, cy - d(16), strokePaint);
      canvas.drawLine(cx, cy + d(16), cx, cy + d(24), strokePaint);
    }

    /**
     * The pulse oscillates between 0 and 1 with a period of about 2 s (2π·320 ms) and widens the
     * outer ring by up to 3 dp. The info card goes below the marker unless it would reach within
     * 92 dp of the bottom; then it goes above.
     */
    private void drawAircraftMarker(Canvas canvas, ProjectedTarget target) {
      float pulse = (float) (0.5 * (1.0 + Math.sin(System.currentTimeMillis() / 320.0)));
      int color = target.aircraft.color;
      float radius = d(21);
      strokePaint.setStrokeWidth(d(2));
      strokePaint.setColor(withAlpha(color, 112));
      canvas.drawCircle(target.x, target.y, radius + d(3) * pulse, strokePaint);
      paint.setColor(withAlpha(color, 232));
      canvas.drawCircle(target.x, target.y, radius, paint);
      canvas.save();
      canvas.translate(target.x, target.y);
      drawDirectionGlyph(canvas);
      canvas.restore();

      float cardWidth = Math.min(getWidth() - d(32), d(230));
      float cardHeight = d(72);
      // Keeps the card at least 16 dp from both side edges.
      float cardLeft = clamp(target.x - cardWidth / 2f, d(16), getWidth() - cardWidth - d(16));
      float cardTop = target.y + d(30);
      if (cardTop + cardHeight > getHeight() - d(92)) cardTop = target.y - cardHeight - d(30);
      drawRoundRect(
          canvas,
          cardLeft,
          cardTop,
          cardLeft + cardWidth,
          cardTop + cardHeight,
          d(14),
          0xD91A2433);
      paint.setColor(color);
      canvas.drawRoundRect(
          new RectF(cardLeft, cardTop, cardLeft + d(4), cardTop + cardHeight),
          d(4),
          d(4),
          paint);

      paint.setTextAlign(Paint.Align.LEFT);
      paint.setTypeface(Typeface.create("sans", Typeface.BOLD));
      paint.setTextSize(d(14));
      paint.setColor(Color.WHITE);
      canvas.drawText(ellipsize(target.aircraft.name, 20), cardLeft + d(14), cardTop + d(23), paint);
      paint.setTypeface(Typeface.create("sans", Typeface.NORMAL));
      paint.setTextSize(d(12));
      paint.setColor(0xFFD8E2ED);
      String bearing =
          String.format(
              Locale.CHINA,
              "方位 %03.0f° · 高度角 %+.1f°",
              target.bearingDegrees,
              target.elevationDegrees);
      canvas.drawText(bearing, cardLeft + d(14), cardTop + d(43), paint);
      paint.setTextSize(d(11));
      paint.setColor(0xFF91A7BA);
      canvas.drawText(
          formatDistance(target.distanceMeters) + " · " + formatHeight(target.aircraft),
          cardLeft + d(14),
          cardTop + d(62),
          paint);
    }

    /**
     * Draws around the origin, so the caller translates to the marker first. The glyph always
     * points up the screen.
     */
    private void drawDirectionGlyph(Canvas canvas) {
      strokePaint.setColor(Color.WHITE);
      strokePaint.setStrokeWidth(d(2.4f));
      path.reset();
      path.moveTo(0, -d(12));
      path.lineTo(-d(8), d(7));
      path.lineTo(0, d(3));
      path.lineTo(d(8), d(7));
      path.close();
      canvas.drawPath(path, strokePaint);
      paint.setColor(Color.WHITE);
      canvas.drawCircle(0, 0, d(3), paint);
    }

    /**
     * Shows at most three off-screen targets, nearest first, stacked 52 dp apart from 170 dp down.
     * Each arrow points out of the side given by its left flag.
     */
    private void drawEdgeTargets(Canvas canvas, List<ProjectedTarget> targets) {
      List<ProjectedTarget> offscreen = new ArrayList<>();
      for (ProjectedTarget target : targets) if (!target.visible) offscreen.add(target);
      Collections.sort(offscreen, (first, second) -> Double.compare(first.distanceMeters, second.distanceMeters));
      int maximum = Math.min(3, offscreen.size());
      for (int i = 0; i < maximum; i++) {
        ProjectedTarget target = offscreen.get(i);
        float y = d(170) + i * d(52);
        float x = target.left ? d(14) : getWidth() - d(14);
        paint.setColor(withAlpha(target.aircraft.color, 232));
        path.reset();
        if (target.left) {
          path.moveTo(x, y);
          path.lineTo(x + d(11), y - d(8));
          path.lineTo(x + d(11), y + d(8));
        } else {
          path.moveTo(x, y);
          path.lineTo(x - d(11), y - d(8));
          path.lineTo(x - d(11), y + d(8));
        }
        path.close();
        canvas.drawPath(path, paint);
        paint.setTextAlign(target.left ? Paint.Align.LEFT : Paint.Align.RIGHT);
        paint.setTypeface(Typeface.create("sans", Typeface.BOLD));
        paint.setTextSize(d(11));
        paint.setColor(Color.WHITE);
        canvas.drawText(
            formatDistance(target.distanceMeters),
            target.left ? x + d(16) : x - d(16),
            y + d(4),
            paint);
      }
    }

    /**
     * The first matching state wins, in this order: camera message, missing location permission,
     * reference not locked, no orientation, no aircraft, then the locked accuracy.
     */
    private void drawBottomStatus(Canvas canvas, int total) {
      String text;
      int dotColor;
      if (!cameraMessage.isEmpty()) {
        text = cameraMessage;
        dotColor = 0xFFFFB74D;
      } else if (!locationPermission) {
        text = "未获得定位权限";
        dotColor = 0xFFE85353;
      } else if (!referenceLocked || phoneLocation == null) {
        text =
            finite(referenceAccuracy)
                ? String.format(Locale.CHINA, "正在锁定手机基准点 · 精度 %.0f m", referenceAccuracy)
                : "正在锁定手机基准点";
        dotColor = 0xFFFFB74D;
      } else if (!sensorAvailable || rotationMatrix == null) {
        text = "正在校准手机方向";
        dotColor = 0xFFFFB74D;
      } else if (total == 0) {
        text = "扫描站暂无有效飞机位置";
        dotColor = 0xFF8FA0B2;
      } else {
        text =
            String.format(
                Locale.CHINA,
                "基准点已锁定 · 精度 %.0f m",
                phoneLocation.hasAccuracy() ? phoneLocation.getAccuracy() : 0f);
        dotColor = 0xFF20D17C;
      }
      paint.setTypeface(Typeface.create("sans", Typeface.BOLD));
      paint.setTextSize(d(13));
      float width = paint.measureText(text) + d(48);
      float left = (getWidth() - width) / 2f;
      float bottom = getHeight() - d(28);
      drawRoundRect(canvas, left, bottom - d(42), left + width, bottom, d(21), 0xB31A2433);
      paint.setColor(dotColor);
      canvas.drawCircle(left + d(18), bottom - d(21), d(4), paint);
      paint.setTextAlign(Paint.Align.LEFT);
      paint.setColor(Color.WHITE);
      canvas.drawText(text, left + d(30), bottom - d(16), paint);
    }

    /**
     * Follows the same order as targetVerticalOffset, but shows the absolute altitude itself
     * rather than a difference.
     */
    private String formatHeight(RidAircraftStore.AircraftSnapshot item) {
      if (finite(item.relativeHeightMeters)) {
        return String.format(Locale.CHINA, "高度 %.1f m", item.relativeHeightMeters);
      }
      if (item.hasAbsoluteAltitude && finite(item.absoluteAltitudeMeters)) {
        return String.format(Locale.CHINA, "海拔 %.1f m", item.absoluteAltitudeMeters);
      }
      return "高度 --";
    }

    /**
     * The check uses the raw value: 1534 gives "1.53 km", while 999.6 prints as "1000 m".
     */
    private String formatDistance(double meters) {
      if (meters >= 1000.0) return String.format(Locale.CHINA, "%.2f km", meters / 1000.0);
      return String.format(Locale.CHINA, "%.0f m", meters);
    }

    /**
     * The rotation matrix's third column holds the device Z axis in east, north, up terms. If its
     * horizontal part is under 0.08 (pitch beyond about 85.4°), the last heading is kept, since
     * the bearing is unreliable there.
     */
    private float currentHeading() {
      if (rotationMatrix == null) return Float.NaN;
      // With the phone held portrait, its back camera axis is -Z in device coordinates.
      double east = -rotationMatrix[2];
      double north = -rotationMatrix[5];
      if (Math.hypot(east, north) > 0.08) {
        lastCameraHeading = (float) ((Math.toDegrees(Math.atan2(east, north)) + 360.0) % 360.0);
      }
      return lastCameraHeading;
    }

    /**
     * Elevation of the camera axis above the horizon. Pointing level gives 0; tilting up gives
     * positive values.
     */
    private float currentCameraElevation() {
      if (rotationMatrix == null) return Float.NaN;
      double horizontalLength = Math.hypot(rotationMatrix[2], rotationMatrix[5]);
      return (float) Math.toDegrees(Math.atan2(-rotationMatrix[8], horizontalLength));
    }

    /**
     * Rounds to the nearest 45° sector. 350 gives round(7.78) = 8, and the modulo turns it into 0,
     * N.
     */
    private String cardinalLabel(float degrees) {
      String[] labels = new String[] {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
      return labels[Math.round(degrees / 45f) % labels.length];
    }

    private float measureText(String text, float textSize) {
      paint.setTextSize(textSize);
      return paint.measureText(text);
    }

    private void drawRoundRect(
        Canvas canvas, float left, float top, float right, float bottom, float radius, int color) {
      paint.setColor(color);
      canvas.drawRoundRect(new RectF(left, top, right, bottom), radius, radius, paint);
    }

    /**
     * Text longer than maximum keeps maximum − 1 characters plus an ellipsis. Null or empty text
     * gives a placeholder.
     */
    private String ellipsize(String text, int maximum) {
      if (text == null || text.isEmpty()) return "未知";
      return text.length() <= maximum ? text : text.substring(0, maximum - 1) + "…";
    }

    /**
     * Replaces the top byte. 0xFF3366CC with alpha 112 gives 0x703366CC.
     */
    private int withAlpha(int color, int alpha) {
      return (alpha << 24) | (color & 0x00FFFFFF);
    }

    private float d(float dp) {
      return density * dp;
    }

    /**
     * Rejects NaN and both infinities. A missing rotation matrix yields a NaN heading, which fails
     * here.
     */
    private static boolean finite(double value) {
      return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    private static float clamp(float value, float minimum, float maximum) {
      return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Brings an angle into [−180, 180]. 10 − 350 gives −340, which becomes 20; 350 − 10 gives 340,
     * which becomes −20.
     */
    private static double normalizeDegrees(double degrees) {
      double result = degrees % 360.0;
      if (result > 180.0) result -= 360.0;
      else if (result < -180.0) result += 360.0;
      return result;
    }
  }
}
