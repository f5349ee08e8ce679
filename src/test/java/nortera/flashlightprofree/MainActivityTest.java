/*
 * Runs every test once for each activity class listed in copies(), launching that class through a
 * MAIN/LAUNCHER intent on a device whose flash feature and camera availability are set by
 * RecordingDevice.install. Tests drive the screen with clicks and raw touch events and advance the
 * main looper so posted work runs. They then compare the shared RecordingDevice.events list and
 * the drawable names the image views show. Each test calls launch first, because it clears the
 * recorded events and sets the controller and activity fields that every helper reads.
 */
package nortera.flashlightprofree;

import static java.util.Collections.frequency;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** What the app does, through each copy of MainActivity as the manifest launches it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = {RecordingDevice.Camera.class, RecordingDevice.Player.class})
public class MainActivityTest {

    // The name template is the class name, so each test is reported once per MainActivity class;
    // each row's single string goes to the constructor.
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> copies() {
        return Arrays.asList(new Object[][] {
                {MainActivity.class.getName()},
                {nortera.brightestflashlightpro.MainActivity.class.getName()}});
    }

    // Fully qualified name of the MainActivity class under test, from one row of copies().
    private final String copy;
    // Kept so lifecycle tests can pause, stop, restart and resume the same activity instance.
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public MainActivityTest(String copy) {
        this.copy = copy;
    }

    // Launches with the camera free.
    private void launch(boolean flash) {
        launch(flash, false);
    }

    private void launch(boolean flash, boolean held) {
        // install comes before building, so the flash feature and the held state are in place when
        // setup() runs the activity through create and resume.
        RecordingDevice.install(flash, held);
        // The intent names the class under test inside the R package, so the activity starts from
        // the same MAIN/LAUNCHER intent a launcher would send.
        controller = Robolectric.buildActivity(loadCopy(copy), launcher().setClassName(
                R.class.getPackage().getName(), copy)).setup();
        activity = controller.get();
    }

    // Also used unaddressed by startShowsOffAndOpensCamera to ask the package manager which
    // activities answer as launchers.
    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(R.class.getPackage().getName());
    }

    private static Class<? extends Activity> loadCopy(String name) {
        try {
            return Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            // Turns a missing class into an AssertionError, so the test fails instead of every
            // caller handling a checked exception.
            throw new AssertionError(e);
        }
    }

    private String image(int id) {
        return RecordingDevice.image(activity, id);
    }

    private void assertShows(String mainButton, String background) {
        assertEquals(mainButton, image(R.id.main_button));
        assertEquals(background, image(R.id.background));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // idle() runs tasks already due on the main looper, so work the click handler posts has
        // run before assertions; delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(int id, int... actions) {
        // One event per action, in order, on the same view, so touch(id, ACTION_DOWN, ACTION_UP)
        // is a full press.
        for (int action : actions) {
            activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        }
    }

    private void idleFor(int millis) {
        // Moves the looper clock forward by millis and runs every task that falls due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Camera camera() {
        // Reads the activity's field named camera by reflection; the held-camera test expects it
        // to be null.
        return ReflectionHelpers.getField(activity, "camera");
    }

    @Test
    public void startShowsOffAndOpensCamera() {
        launch(true);
        List<String> launchers = new ArrayList<>();
        for (ResolveInfo info : activity.getPackageManager().queryIntentActivities(launcher(), 0)) {
            launchers.add(info.activityInfo.name);
        }
        // The class under test must be among the activities that answer the launcher intent.
        assertTrue(launchers.contains(copy));
        assertShows("off", "background");
        assertNotNull(camera());
        // Starting and opening the camera sets no flash mode and plays no click.
        assertTrue(RecordingDevice.events.isEmpty());
    }

    @Test
    public void mainButtonTurnsTorchOnThenOff() {
        launch(true);
        click(R.id.main_button);
        // The first press records one flash-mode change; the second press adds "off".
        assertEquals(List.of("torch"), RecordingDevice.events);
        assertShows("on", "background_bright");
        click(R.id.main_button);
        assertEquals(List.of("torch", "off"), RecordingDevice.events);
        assertShows("off", "background");
    }

    @Test
    public void withoutFlashMainButtonShowsErrorAndOkCloses() {
        launch(false);
        click(R.id.main_button);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("ERROR", ((TextView) dialog.findViewById(
                android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .startsWith("Flash is not available on this device."));
        // The error dialog alone does not finish the activity; the positive button does.
        assertFalse(activity.isFinishing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void soundClicksOnTorchChangesAndClearsBright() {
        launch(true);
        // Pressing bright first lets the sound press show that another mode clears bright's active
        // image.
        touch(R.id.bright, MotionEvent.ACTION_DOWN);
        assertEquals("bright_on", image(R.id.bright));
        click(R.id.sound);
        assertEquals("sound_on", image(R.id.sound));
        assertEquals("bright_off", image(R.id.bright));
        click(R.id.main_button);
        // With sound on, the click is recorded before the torch change.
        assertEquals(List.of("click", "torch"), RecordingDevice.events);
        // Sound off again, so the second main press records only "off" and no second click.
        click(R.id.sound);
        click(R.id.main_button);
        assertEquals(List.of("click", "torch", "off"), RecordingDevice.events);
    }

    @Test
    public void flashReleaseBlinksTenStepsEndingOff() {
        launch(true);
        touch(R.id.flash, MotionEvent.ACTION_DOWN);
        assertEquals("flash_on", image(R.id.flash));
        // Neither pressing nor releasing flash touches the torch at once; the blinking comes from
        // posted work that only idleFor runs.
        assertTrue(RecordingDevice.events.isEmpty());
        touch(R.id.flash, MotionEvent.ACTION_UP);
        assertTrue(RecordingDevice.events.isEmpty());
        // After 1750 ms the events must be exactly five torch/off pairs, ten changes ending with
        // off.
        idleFor(1750);
        List<String> blink = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            blink.addAll(List.of("torch", "off"));
        }
        assertEquals(blink, RecordingDevice.events);
        assertEquals("flash_off", image(R.id.flash));
    }

    @Test
    public void sosReleaseRunsPatternEndingOff() {
        launch(true);
        touch(R.id.sos, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        // After 3300 ms the SOS run must have recorded 33 changes, 9 of them torch, and the last,
        // at index 32, off.
        assertTrue(RecordingDevice.events.isEmpty());
        idleFor(3300);
        assertEquals(33, RecordingDevice.events.size());
        assertEquals(9, frequency(RecordingDevice.events, "torch"));
        assertEquals("off", RecordingDevice.events.get(32));
        assertEquals("sos_off", image(R.id.sos));
    }

    @Test
    public void brightOpensOwnBrightActivityThatTouchCloses() {
        launch(true);
        touch(R.id.bright, MotionEvent.ACTION_DOWN);
        assertEquals("bright_on", image(R.id.bright));
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The expected class comes from swapping the name, e.g.
        // nortera.brightestflashlightpro.MainActivity becomes
        // nortera.brightestflashlightpro.BrightActivity, so each copy must start the
        // BrightActivity of its own package.
        String bright = copy.replace("MainActivity", "BrightActivity");
        assertEquals(bright, started.getComponent().getClassName());
        touch(R.id.bright, MotionEvent.ACTION_UP);
        assertEquals("bright_off", image(R.id.bright));

        // Robolectric only records the started intent, so the test builds the screen from it and
        // checks that one ACTION_DOWN finishes it.
        Activity screen = Robolectric.buildActivity(loadCopy(bright), started).setup().get();
        assertFalse(screen.isFinishing());
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void leavingReleasesCameraAndReturnLightsOnFirstPress() {
        launch(true);
        click(R.id.main_button);
        touch(R.id.flash, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        Camera before = camera();
        // Leaving with the torch on and a flash run queued must release the camera; after the
        // events are cleared, 1750 ms of idling must record nothing.
        controller.pause().stop();
        assertTrue(shadowOf(before).isReleased());
        RecordingDevice.events.clear();
        idleFor(1750);
        assertTrue(RecordingDevice.events.isEmpty());
        // On return a camera is present again, the screen shows off, and one main press records
        // just "torch".
        controller.restart().resume();
        assertNotNull(camera());
        assertShows("off", "background");
        click(R.id.main_button);
        assertEquals(List.of("torch"), RecordingDevice.events);
        assertShows("on", "background_bright");
    }

    @Test
    public void heldCameraCrashesNothingAndMainButtonTriesAgain() {
        // With held set, Camera.open throws, so the activity starts with no camera.
        launch(true, true);
        assertNull(camera());
        click(R.id.main_button);
        assertShows("off", "background");
        touch(R.id.flash, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        touch(R.id.sos, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        idleFor(3300);
        // Main, flash and SOS presses without a camera record nothing and leave the off images.
        assertTrue(RecordingDevice.events.isEmpty());
        // Freeing the camera lets the next main press open it and light the torch on that press.
        RecordingDevice.held = false;
        click(R.id.main_button);
        assertEquals(List.of("torch"), RecordingDevice.events);
        assertShows("on", "background_bright");
    }

    @Test
    public void onlyTheLastPressedModeShowsActive() {
        launch(true);
        click(R.id.sound);
        touch(R.id.flash, MotionEvent.ACTION_DOWN);
        touch(R.id.bright, MotionEvent.ACTION_DOWN);
        assertEquals("sound_off", image(R.id.sound));
        assertEquals("flash_off", image(R.id.flash));
        touch(R.id.sos, MotionEvent.ACTION_DOWN);
        assertEquals("sos_on", image(R.id.sos));
        assertEquals("bright_off", image(R.id.bright));
        touch(R.id.flash, MotionEvent.ACTION_DOWN);
        assertEquals("sos_off", image(R.id.sos));
        // No looper idling happens here, so these mode presses change only images, never the
        // torch.
        assertTrue(RecordingDevice.events.isEmpty());
    }
}
