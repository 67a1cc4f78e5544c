/*
 * Finds the first front-facing camera, opens it and takes one JPEG still into an ImageReader, with
 * every callback posted to the main looper. capture sets up the reader and its listener before it
 * opens the camera. onOpened creates a session whose only output is the reader, and onConfigured
 * sends one still-capture request to it. When the image arrives, its bytes are copied out and
 * close releases the camera and reader. The bytes are then written to a temporary cache file, and
 * that file's path goes to the ByteStore with the bytes.
 */
package com.belnorex.privacyvault.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;

import com.belnorex.privacyvault.storage.ByteStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Takes one still with the front camera, without a preview, through camera2 (API 21 and up).
 * The JPEG is written to a temporary file in the cache folder and handed to the store with that
 * file's path. Without a front camera nothing happens.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BreakInCamera {
    /**
     * Set in onOpened and cleared by close; the session and capture callbacks read it after the
     * open has completed.
     */
    private CameraDevice camera;
    /**
     * Holds at most one image (maxImages 1); its surface is both the only session output and the
     * request target.
     */
    private ImageReader reader;

    public void capture(final Context context, final ByteStore store) {
        // Main-looper handler, so the reader listener, the device callbacks, the session callbacks
        // and the capture callback all run on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            String frontId = null;
            // Fallback size, used only when the front camera reports no JPEG output sizes.
            Size size = new Size(640, 480);
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // LENS_FACING may be null, so it is checked before unboxing; the loop stops at the
                // first front camera.
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    frontId = id;
                    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    Size[] sizes = map == null ? null : map.getOutputSizes(ImageFormat.JPEG);
                    if (sizes != null && sizes.length > 0) {
                        // Takes the first size the map lists, with no sorting applied.
                        size = sizes[0];
                    }
                    break;
                }
            }
            // With no front camera the method returns before any reader or device exists, so there
            // is nothing to close.
            if (frontId == null) {
                return;
            }
            reader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.JPEG, 1);
            reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader imageReader) {
                    // acquireLatestImage returns null when no new image is queued; only one
                    // capture is requested, so one image is expected.
                    Image image = imageReader.acquireLatestImage();
                    if (image == null) {
                        return;
                    }
                    // A JPEG image has a single plane that holds the compressed bytes; they are
                    // copied out before image.close, after which the buffer can't be read.
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    byte[] data = new byte[buffer.remaining()];
                    buffer.get(data);
                    image.close();
                    // Releases the camera and reader once the bytes are copied; the data array
                    // stays usable afterwards.
                    close();
                    try {
                        File temp = File.createTempFile("breakin", ".jpg", context.getCacheDir());
                        FileOutputStream out = new FileOutputStream(temp);
                        out.write(data);
                        out.close();
                        // The store gets the file path and the same bytes; under ByteStore's
                        // contract it may delete the temporary file.
                        store.store(temp.getAbsolutePath(), data);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }, handler);
            manager.openCamera(frontId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice cameraDevice) {
                    camera = cameraDevice;
                    try {
                        // The reader's surface is the session's only output; the request below may
                        // only target surfaces from this list.
                        camera.createCaptureSession(Arrays.asList(reader.getSurface()), new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(CameraCaptureSession session) {
                                try {
                                    // A single still request is sent straight after configuration,
                                    // with no repeating preview before it.
                                    CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                                    request.addTarget(reader.getSurface());
                                    session.capture(request.build(), null, handler);
                                } catch (Exception e) {
                                    Log.e("BreakInCamera", "capture failed", e);
                                    close();
                                }
                            }

                            @Override
                            public void onConfigureFailed(CameraCaptureSession session) {
                                close();
                            }
                        }, handler);
                    } catch (CameraAccessException e) {
                        Log.e("BreakInCamera", "no capture session", e);
                        close();
                    }
                }

                @Override
                public void onDisconnected(CameraDevice cameraDevice) {
                    cameraDevice.close();
                }

                @Override
                public void onError(CameraDevice cameraDevice, int error) {
                    cameraDevice.close();
                }
            }, handler);
        } catch (CameraAccessException | SecurityException e) {
            // Reached when the camera list or characteristics can't be read, or when openCamera
            // throws SecurityException because the camera permission is missing.
            Log.e("BreakInCamera", "front camera not available", e);
            close();
        }
    }

    /**
     * The null checks let close run from any failure path, or a second time, without touching an
     * object that has already been released.
     */
    private void close() {
        if (camera != null) {
            camera.close();
            camera = null;
        }
        if (reader != null) {
            reader.close();
            reader = null;
        }
    }
}
