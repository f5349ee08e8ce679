/*
 * Drives a flashlight screen. A main button turns the camera's torch on and off, two buttons run
 * fixed blink and SOS patterns, one toggles a click sound, and one opens BrightActivity. All of
 * them share one Camera and its Parameters. They are opened in onCreate when the device reports a
 * flash, reopened in onResume or on a main-button press while camera is null, and released and set
 * to null in onStop. Patterns are posted to the UI thread as delayed steps that each set the flash
 * mode. Boolean flags on the activity keep the button images and the running patterns in step, and
 * setFlash is where the main button changes both the torch and isOn.
 */
package nortera.brightestflashlightpro;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import nortera.flashlightprofree.R;

public class MainActivity extends AppCompatActivity {

    /**
     * Looked up once in onCreate; the listeners and lifecycle methods swap their image resources
     * to show each mode's state.
     */
    ImageButton main_button, sound, flash, sos, bright;
    ImageView background;
    /**
     * Created once in onCreate from the raw click resource and replayed with start() for each
     * click while isSound is set.
     */
    MediaPlayer click_sound;
    /**
     * Null until Camera.open() succeeds and again after onStop releases it; the code that uses it
     * checks for null first.
     */
    Camera camera;
    /**
     * Read from the camera right after each open and reused: each mode change edits this object
     * and writes it back with setParameters.
     */
    Camera.Parameters parameters;
    long startTime, currentTime;

    /**
     * Set from the flash feature check alone, not from whether the camera opened; it decides
     * between toggling the torch and showing the error dialog.
     */
    boolean flashExists = false;
    /**
     * Main torch state, written by setFlash and reset to false in onResume; the main button reads
     * it to choose on or off.
     */
    boolean isOn = false;
    /**
     * While true, each torch change by setFlash, each blink step and each SOS on-step plays the
     * click.
     */
    boolean isSound=false;
    /**
     * isFlash and isSos are true while their pattern is posted; they stop a press from starting
     * another run until the pattern's final runnable clears them.
     */
    boolean isFlash=false;
    boolean isSos=false;
    /**
     * Set for the length of one touch on the bright button, so BrightActivity is started only once
     * per gesture.
     */
    boolean isBright=false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        click_sound = MediaPlayer.create(this, R.raw.click_sound);

        background = (ImageView) findViewById(R.id.background);
        main_button = (ImageButton) findViewById(R.id.main_button);
        sound = (ImageButton) findViewById(R.id.sound);
        flash = (ImageButton) findViewById(R.id.flash);
        sos = (ImageButton) findViewById(R.id.sos);
        bright = (ImageButton) findViewById(R.id.bright);

        if (getApplicationContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH)) {
            if(camera != null ) {
                camera = null;
            }
                // Camera.open() throws if another app holds the camera. Like the later opens, a
                // failure leaves camera null, and onResume and the main button try again.
                try {
                    camera = Camera.open();
                    parameters = camera.getParameters();
                } catch (Exception e) {

                }
                // Set even when the open above failed, so the main button retries the camera
                // instead of showing the error dialog.
                flashExists = true;
            }


        // The images switch first, then setFlash sets the real state, and it puts the images back
        // to off if no camera could be opened.
        main_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if(flashExists) {

                    if (!isOn) {
                        main_button.setImageResource(R.drawable.on);
                        background.setImageResource(R.drawable.background_bright);

                        // Reopens after onStop released the camera or an earlier open failed; a
                        // failure is caught, and setFlash then shows the off state.
                        if (camera == null) {
                            try {
                                camera = null;
                                camera = Camera.open();
                                parameters = camera.getParameters();
                            } catch (Exception e) {

                            }
                        }
                        setFlash(true);

                    } else {
                        main_button.setImageResource(R.drawable.off);
                        background.setImageResource(R.drawable.background);

                        // The same reopen, so setFlash(false) has a camera to write the off mode
                        // to.
                        if (camera == null) {
                            try {
                                camera = null;
                                camera = Camera.open();
                                parameters = camera.getParameters();
                            } catch (Exception e) {

                            }
                        }
                        setFlash(false);
                    }
                }

                else {
                    // Without a flash, the press shows a dialog whose Ok button dismisses it and
                    // finishes the activity.
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("ERROR");
                    builder.setMessage("Flash is not available on this device. You're probably stupid...");

                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    AlertDialog alertDialog=builder.create();
                    alertDialog.show();
                }
            }
        });

        // Turning the sound on also clears the bright button's image and flag; the bright button
        // in turn turns the sound off.
        sound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isSound) {
                    sound.setImageResource(R.drawable.sound_on);
                    isSound=true;

                    bright.setImageResource(R.drawable.bright_off);
                    isBright = false;

                }
                else{
                    sound.setImageResource(R.drawable.sound_off);
                    isSound=false;
                }
            }
        });

        // Runs for every touch event: each event lights the flash image and clears SOS, but only
        // ACTION_UP starts a blink. Returning true keeps the rest of the gesture, including
        // ACTION_UP, coming to this listener.
        flash.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                flash.setImageResource(R.drawable.flash_on);
                sos.setImageResource(R.drawable.sos_off);
                isSos=false;

                if(event.getAction() == MotionEvent.ACTION_UP) {

                // No run starts while one is posted or with no camera; startPreview is called once
                // here, and the steps only change the flash mode.
                if (!isFlash && camera != null){

                    camera.startPreview();
                    isFlash = true;

                    // Here '0' turns the torch on and '1' turns it off. With 175 ms per step, the
                    // steps run at 0, 175, ..., 1575 ms, giving five on-phases, and the final '1'
                    // leaves the torch off.
                    String pattern = "0101010101";
                    long blinkDelay = 175;

                    // Each step is posted to run at its own time, so the touch callback returns at
                    // once. A step that comes after onStop has released the camera is skipped.
                    for (int i = 0; i < pattern.length(); i++) {
                        // A final copy of the index, so each posted runnable reads its own step.
                        final int step = i;
                        flash.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (camera == null) {
                                    return;
                                }
                                if (pattern.charAt(step) == '0') {

                                    // Both branches click, so all ten steps click while sound is
                                    // on.
                                    if(isSound) {
                                        click_sound.start();
                                    }

                                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                    camera.setParameters(parameters);
                                } else {

                                    if(isSound) {
                                        click_sound.start();
                                    }

                                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                    camera.setParameters(parameters);

                                }
                            }
                        }, step * blinkDelay);
                    }
                    // Posted at 10 × 175 = 1750 ms, after the last step at 1575 ms, it restores
                    // the image and allows the next run.
                    flash.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            flash.setImageResource(R.drawable.flash_off);
                            isFlash=false;
                        }
                    }, pattern.length() * blinkDelay);
                    }
                }
                return true;}
        });

        // Every touch event shows SOS and clears the flash and bright images and flags; only
        // ACTION_UP starts a run.
        sos.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                sos.setImageResource(R.drawable.sos_on);
                flash.setImageResource(R.drawable.flash_off);
                isFlash=false;
                bright.setImageResource(R.drawable.bright_off);
                isBright=false;

                if(event.getAction() == MotionEvent.ACTION_UP) {

                // No camera check here: each step checks camera when it runs.
                if (!isSos) {
                    isSos = true;

                    // Each '1' turns the torch on and each '0' turns it off, for 100 ms per
                    // character. The 33 characters take 3300 ms, with nine on-steps. The last
                    // character is '0', so the torch ends off. The steps are posted as in the blink
                    // pattern.
                    String pattern = "100100100100001000010000100100100";
                    long blinkDelay = 100;

                    for (int i = 0; i < pattern.length(); i++) {
                        final int step = i;
                        sos.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (camera == null) {
                                    return;
                                }
                                // Each on-step sets torch mode and then starts the preview; only
                                // on-steps play the click.
                                if (pattern.charAt(step) == '1') {

                                    if(isSound) {
                                        click_sound.start();
                                    }

                                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                    camera.setParameters(parameters);
                                    camera.startPreview();
                                } else {
                                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                    camera.setParameters(parameters);

                                }
                            }
                        }, step * blinkDelay);
                    }

                    // Runs at 33 × 100 = 3300 ms, after the last step at 3200 ms.
                    sos.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sos.setImageResource(R.drawable.sos_off);
                            isSos = false;
                        }
                    }, pattern.length() * blinkDelay);
                }
                }
                return true;
            }
        });

       // The first event of a touch marks the button, turns off sound, clears the flash and SOS
       // images and flags, and starts BrightActivity. Clearing the flags does not remove steps
       // already posted. Later events skip this while isBright is set.
       bright.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (!isBright) {
                    bright.setImageResource(R.drawable.bright_on);
                    isBright = true;

                    sound.setImageResource(R.drawable.sound_off);
                    isSound = false;

                    flash.setImageResource(R.drawable.flash_off);
                    isFlash =false;

                    sos.setImageResource(R.drawable.sos_off);
                    isSos =false;

                    Intent i = new Intent(getApplicationContext(), BrightActivity.class);
                    startActivity(i);
                }

                // ACTION_UP resets the button so the next touch can start BrightActivity again.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    bright.setImageResource(R.drawable.bright_off);
                    isBright = false;
                }

                return true;
                }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();

            // The screen always comes back showing the off state. isOn is reset to match.
            main_button.setImageResource(R.drawable.off);
            background.setImageResource(R.drawable.background);
            isOn = false;

            // Reopens the camera that onStop released, whether or not the device reports a flash.
            // After onCreate has opened it, this is skipped.
            if (camera == null) {
                try {
                   camera = null;
                    camera = Camera.open();
                    parameters = camera.getParameters();
                } catch (Exception e) {

                }
            }
    }

    @Override
    protected void onStop() {
        super.onStop();
            // Releasing in onStop frees the camera while the screen is hidden; null makes onResume
            // reopen it and makes posted steps return early.
            if (camera != null) {
                camera.release();
                camera = null;
            }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The click's player is released with the screen; onCreate makes a new one.
        if (click_sound != null) {
            click_sound.release();
        }
    }

    /**
     * True sets torch mode and starts the preview; false sets flash mode off, and it records the
     * result in isOn. When camera is null, as after a failed reopen, the torch stays off and the
     * screen shows the off state.
     */
    private void setFlash(boolean status) {

        if (camera == null) {
            main_button.setImageResource(R.drawable.off);
            background.setImageResource(R.drawable.background);
            isOn = false;
            return;
        }

        // The click plays only when a camera exists, before the mode changes.
        if(isSound) {
            click_sound.start();
        }

        if(status) {
            // Torch mode is written to the camera before the preview starts.
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameters);
            camera.startPreview();
            isOn = true;
        }
        else{
            // Off only changes the flash mode; the preview keeps running until onStop releases the
            // camera.
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
            isOn = false;
        }
    }

}
