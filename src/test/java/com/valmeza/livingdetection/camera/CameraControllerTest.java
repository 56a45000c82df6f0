/*
 * Drives CameraController through the helpers in LivenessCameraExample and checks its callbacks as
 * the strings PrintingListener records. setUp registers camera "1" with permission, gives the
 * static token a fresh value and turns both recording flags off, because that
 * EsLivingDetectionManager state outlives each test. Frames are handled on other threads, so the
 * tests sleep or poll before asserting, and results() keeps only the detection results from the
 * full event list.
 */
package com.valmeza.livingdetection.camera;

import static com.valmeza.livingdetection.camera.LivenessCameraExample.feed;
import static com.valmeza.livingdetection.camera.LivenessCameraExample.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Color;

import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.EsVideoManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Uses the same runner, native graphics and shadows as LivenessCameraExample, whose helpers
 * deliver frames through ShadowCameraFrame.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowImageReader.class, LivenessCameraExample.ShadowCameraFrame.class})
public class CameraControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // JUnit makes a new instance for each test, so each test starts with an empty event list and
    // no done permits.
    private final LivenessCameraExample.PrintingListener listener = new LivenessCameraExample.PrintingListener();

    @Before
    public void setUp() {
        LivenessCameraExample.registerCamera(Manifest.permission.CAMERA);
        // A fresh token per test keeps the .mp4 and .h264 paths, which are named after it, apart
        // from other tests' files.
        EsLivingDetectionManager._token = "test-" + System.nanoTime();
        // These flags are static and other tests set them, so they are reset here.
        EsLivingDetectionManager.s_isOpenVideoRecorder = false;
        EsLivingDetectionManager.s_isDeleteVideoInNextAuth = false;
    }

    private List<String> results() {
        List<String> results = new ArrayList<>();
        // Copies the synchronized list before iterating, because callbacks keep appending from
        // other threads.
        for (String event : new ArrayList<>(listener.events)) {
            if (event.startsWith("onDetectResult")) {
                results.add(event);
            }
        }
        return results;
    }

    private void feedTexturedUntilDone(CameraController controller) throws Exception {
        // Each tryAcquire takes a permit that a 100 result or a close releases; at most 20 frames
        // are fed.
        for (int i = 0; i < 20 && !listener.done.tryAcquire(); i++) {
            feed(controller, true);
            Thread.sleep(50);
        }
    }

    private int indexOfProcess(List<String> results, int process) {
        for (int i = 0; i < results.size(); i++) {
            // The trailing space keeps 9 from matching 90 or 98.
            if (results.get(i).startsWith("onDetectResult: " + process + " ")) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void opensTheChosenSizeWithTheComputedRotationOnlyWithPermission() throws Exception {
        open(listener);
        // Expects the larger of the registered sizes and rotation 90 for the 270-degree front
        // sensor at ROTATION_0.
        assertEquals("onCameraOpened: camera 1, preview 1280x720, rotation 90", listener.events.get(0));
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        LivenessCameraExample.PrintingListener denied = new LivenessCameraExample.PrintingListener();
        // With permission denied, a new controller must report the error as its first callback
        // instead of opening.
        open(denied);
        assertEquals("onCameraError: 没有获得相机授权", denied.events.get(0));
    }

    @Test
    public void startsAgainOnTheSameControllerAfterADenialAndAfterStop() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        CameraController controller = open(listener);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Same controller, with permission now granted: start2 must open it. waitFor counts every
        // event so far, the error included.
        controller.start2();
        listener.waitFor(2);
        controller.stop();
        listener.waitFor(3);
        // After stop, start2 must open this controller again.
        controller.start2();
        listener.waitFor(4);
        // A flat frame without startDetect yields process 0 at step -1.
        feed(controller, false);
        listener.waitFor(5);
        String opened = "onCameraOpened: camera 1, preview 1280x720, rotation 90";
        assertEquals(Arrays.asList("onCameraError: 没有获得相机授权", opened, "onCameraClosed", opened, "onDetectResult: 0 检测中 (step -1)"),
                listener.events.subList(0, 5));
    }

    @Test
    public void isCameraAvailableMatchesRegisteredIds() {
        // Only "1" was registered, so "7" must be reported as unavailable.
        assertTrue(CameraController.isCameraAvailable(app, "1"));
        assertFalse(CameraController.isCameraAvailable(app, "7"));
    }

    @Test
    public void framesAreTurnedUprightAndAnalysedUntilDone() throws Exception {
        CameraController controller = open(listener);
        feed(controller, false);
        Thread.sleep(300);
        // Index 0 means the flat frame's 0 must be the first result.
        assertEquals(0, indexOfProcess(results(), 0));
        feedTexturedUntilDone(controller);
        // Results are counted after completion; one more frame must add none.
        int count = results().size();
        feed(controller, true);
        Thread.sleep(300);
        assertEquals(count, results().size());
        // 100 must follow at least one earlier result.
        assertTrue(indexOfProcess(results(), 100) > 0);
        // The 1280x720 frame is turned upright into portrait, so the preview is 720 wide.
        assertEquals(720, listener.lastFrame.getWidth());
        // Camera "1" frames turn by -90 degrees: the brightest column of the frame becomes the top row.
        assertTrue(Color.luminance(listener.lastFrame.getPixel(360, 10)) > Color.luminance(listener.lastFrame.getPixel(360, 1270)));
    }

    @Test
    public void colourStepsAdvanceWhileDetectingAndPauseDropsFrames() throws Exception {
        CameraController controller = open(listener);
        // startDetect, then four textured frames 300 ms apart, so the steps can advance between
        // frames.
        controller.startDetect();
        for (int i = 0; i < 4; i++) {
            Thread.sleep(300);
            feed(controller, true);
        }
        Thread.sleep(300);
        // The frame fed while paused must give no result.
        controller.pauseDetect();
        feed(controller, true);
        controller.resumeDetect();
        feed(controller, true);
        Thread.sleep(500);
        List<String> results = results();
        // Five results: four during detection and one after resume; the paused frame adds none.
        assertEquals(5, results.size());
        int lastStep = -1;
        for (String result : results.subList(0, 4)) {
            // Pulls N out of a trailing "(step N)", for example 2.
            int step = Integer.parseInt(result.replaceAll(".*step (-?\\d+)\\)", "$1"));
            // Steps never skip: each one equals or follows the last, and the first is at most 1.
            assertTrue(step == lastStep || step == lastStep + 1 || lastStep == -1 && step <= 1);
            lastStep = step;
        }
        // At least three steps were reached.
        assertTrue(lastStep >= 2);
        // After resume, the step reads -1 again.
        assertTrue(results.get(4).endsWith("(step -1)"));
    }

    @Test
    public void recordingWritesTheMp4WhenDoneAndStopCloses() throws Exception {
        EsLivingDetectionManager.s_isOpenVideoRecorder = true;
        EsLivingDetectionManager.s_isDeleteVideoInNextAuth = true;
        // A video left from an earlier run must be removed when the controller opens with
        // s_isDeleteVideoInNextAuth set.
        File stale = new File(EsVideoManager.getLivingDetectVideoPath(app, "earlier", "mp4"));
        assertTrue(stale.createNewFile());
        CameraController controller = open(listener);
        assertFalse(stale.exists());
        controller.startDetect();
        Thread.sleep(100);
        feedTexturedUntilDone(controller);
        List<String> results = results();
        // 98 must come directly before 100.
        assertEquals(indexOfProcess(results, 98) + 1, indexOfProcess(results, 100));
        // After completion, the .mp4 named after the token has content and no .h264 file remains.
        assertTrue(new File(EsVideoManager.getLivingDetectVideoPath(app, EsLivingDetectionManager._token, "mp4")).length() > 0);
        assertFalse(new File(EsVideoManager.getLivingDetectVideoPath(app, EsLivingDetectionManager._token, "h264")).exists());
        controller.stop();
        // feedTexturedUntilDone already took the 100 permit, so this waits for the permit from
        // onCameraClosed.
        assertTrue(listener.done.tryAcquire(2, TimeUnit.SECONDS));
        assertTrue(listener.events.contains("onCameraClosed"));
    }

    @Test
    public void recordingGoesOnWithoutItsFileAndTwoFramesFinishingTogetherEndItOnce() throws Exception {
        EsLivingDetectionManager.s_isOpenVideoRecorder = true;
        // A directory in the way: the .h264 file cannot be created.
        assertTrue(new File(EsVideoManager.getLivingDetectVideoPath(app, EsLivingDetectionManager._token, "h264")).mkdirs());
        CameraController controller = open(listener);
        // Nine textured frames 100 ms apart; the ninth result, at index 8, must be 90.
        for (int i = 0; i < 9; i++) {
            feed(controller, true);
            Thread.sleep(100);
        }
        assertEquals(8, indexOfProcess(results(), 90));
        // The next two frames are analysed at the same time, and both reach 100.
        CyclicBarrier together = new CyclicBarrier(2);
        // Swaps the controller's frameExecutor by reflection for a pool with no queue, so each
        // frame gets its own thread. beforeExecute holds each thread until both have started, so
        // the two analyses overlap.
        ReflectionHelpers.setField(controller, "frameExecutor", new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>()) {
            @Override
            protected void beforeExecute(Thread thread, Runnable task) {
                try {
                    together.await(2, TimeUnit.SECONDS);
                } catch (Exception e) {
                    // A barrier timeout fails the task instead of letting it run alone.
                    throw new IllegalStateException(e);
                }
            }
        });
        feed(controller, true);
        feed(controller, true);
        Thread.sleep(1000);
        List<String> results = results();
        // Eleven results: nine earlier ones, then one 98 and one 100. The second finishing frame
        // reports nothing, and the blocked .h264 path stops neither result.
        assertEquals(11, results.size());
        assertEquals(9, indexOfProcess(results, 98));
        assertEquals(10, indexOfProcess(results, 100));
    }
}
