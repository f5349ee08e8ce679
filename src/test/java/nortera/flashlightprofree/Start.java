/*
 * Runs as a single JUnit test, so Robolectric supplies the Android environment, and reads -D
 * system properties to set up the device, choose the launched class and list the presses. After
 * each press the main looper is drained, and report prints and clears the recorded events and then
 * prints the images. The fields main, bright and dialog carry state between presses. An ok press
 * needs a dialog that an earlier report picked up, and a touch press needs a bright screen that an
 * earlier bright press opened.
 */
package nortera.flashlightprofree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start. Robolectric is the Android host here, so this does the host's and the device's
 * part: it makes the stand-in device, launches a MainActivity, performs the presses named in
 * -Dpress, in order, and prints after each what the torch and the screen show.
 *
 * <pre>mvn test -Dtest=Start -Dpress=main,main [-Dflash=false] [-Dheld=true]
 *     [-Dactivity=nortera.brightestflashlightpro.MainActivity]</pre>
 *
 * Presses: main, sound, flash, sos, bright, ok (the dialog's button), touch (on the bright
 * screen), leave and return.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingDevice.Camera.class, RecordingDevice.Player.class})
public class Start {

    // Image views reported after each press, printed by resource entry name in this order.
    private static final int[] IMAGES = {R.id.main_button, R.id.background, R.id.sound, R.id.flash,
            R.id.sos, R.id.bright};

    private ActivityController<? extends Activity> main;
    // Set only while a started bright screen is open; report clears it once that screen finishes.
    private ActivityController<? extends Activity> bright;
    // The last dialog that was printed; ok clicks its positive button, and report compares against
    // it so each new dialog is printed once.
    private Dialog dialog;

    @Test
    public void run() throws Exception {
        // The flash is present unless -Dflash is exactly false; the camera is held only when
        // -Dheld is exactly true.
        RecordingDevice.install(!"false".equals(System.getProperty("flash")),
                "true".equals(System.getProperty("held")));
        String launched = System.getProperty("activity", MainActivity.class.getName());
        // Unlike the tests, this builds the activity without a launcher intent.
        main = Robolectric.buildActivity(Class.forName(launched).asSubclass(Activity.class));
        main.setup();
        report("launch " + launched);
        // A missing or empty -Dpress gives one blank entry, which is skipped; e.g. "main, ,sound"
        // runs main, then sound.
        for (String press : System.getProperty("press", "").split(",")) {
            if (!press.isBlank()) {
                press(press.trim());
                report(press.trim());
            }
        }
    }

    private void press(String press) {
        switch (press) {
            case "main":
                main.get().findViewById(R.id.main_button).performClick();
                break;
            case "sound":
                main.get().findViewById(R.id.sound).performClick();
                break;
            case "flash":
                touch(main.get().findViewById(R.id.flash));
                break;
            case "sos":
                touch(main.get().findViewById(R.id.sos));
                break;
            case "bright":
                touch(main.get().findViewById(R.id.bright));
                break;
            case "ok":
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                break;
            case "touch":
                bright.get().dispatchTouchEvent(event(MotionEvent.ACTION_DOWN));
                break;
            case "leave":
                main.pause().stop();
                break;
            case "return":
                main.restart().resume();
                break;
            default:
                // An unknown name ends the run with this exception.
                throw new IllegalArgumentException("no such press: " + press);
        }
        // runToEndOfTasks also runs delayed tasks, moving the clock forward, so a whole flash or
        // SOS run finishes inside this one press.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
    }

    private static void touch(View view) {
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP));
    }

    private static MotionEvent event(int action) {
        return MotionEvent.obtain(0, 0, action, 0, 0, 0);
    }

    /** Prints what the press did, and does the host's part where an activity opens or closes. */
    private void report(String press) throws Exception {
        System.out.println("== " + press);
        for (String event : RecordingDevice.events) {
            System.out.println(event.equals("click") ? "  sound: click" : "  flash mode: " + event);
        }
        RecordingDevice.events.clear();
        // A started activity is built by hand, with main paused before and stopped after.
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        if (started != null) {
            System.out.println("  started " + started.getComponent().getClassName());
            main.pause();
            bright = Robolectric.buildActivity(
                    Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class),
                    started).setup();
            main.stop();
        }
        // Once the bright screen has finished, e.g. after touch, it is torn down and main is
        // restarted and resumed.
        if (bright != null && bright.get().isFinishing()) {
            System.out.println("  finished " + bright.get().getClass().getName());
            bright.pause().stop().destroy();
            bright = null;
            main.restart().resume();
        }
        Dialog latest = ShadowDialog.getLatestDialog();
        // Only a dialog that is new and still showing is printed and remembered.
        if (latest != null && latest != dialog && latest.isShowing()) {
            dialog = latest;
            System.out.println("  dialog: " + text(android.support.v7.appcompat.R.id.alertTitle)
                    + ": " + text(android.R.id.message));
        }
        StringBuilder images = new StringBuilder("  images:");
        for (int id : IMAGES) {
            images.append(' ').append(main.get().getResources().getResourceEntryName(id))
                    .append('=').append(RecordingDevice.image(main.get(), id));
        }
        System.out.println(images);
        // A finish, e.g. after ok, is reported after the images.
        if (main.get().isFinishing()) {
            System.out.println("  finished " + main.get().getClass().getName());
        }
    }

    private CharSequence text(int id) {
        return ((TextView) dialog.findViewById(id)).getText();
    }
}
