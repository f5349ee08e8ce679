/*
 * Runs a flashlight screen. A main button switches the camera torch, two buttons play fixed blink
 * and SOS patterns, one toggles a click sound, and one opens BrightActivity. One shared Camera and
 * its Parameters are opened in onCreate when a flash is reported, reopened in onResume or by the
 * main button while camera is null, and released in onStop. Each pattern is a set of delayed
 * runnables posted to the UI thread, and activity-wide boolean flags keep the button images and
 * the running patterns consistent. The main button changes the torch and isOn only through
 * setFlash.
 */
package nortera.flashlightprofree;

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

public class MainActivity extends AppCompatActivity {

    /**
     * Found once in onCreate; handlers change their image resources to show which mode is active.
     */
    ImageButton main_button, sound, flash, sos, bright;
    ImageView background;
    /**
     * Made in onCreate from the raw click resource and started for each click while isSound is
     * true.
     */
    MediaPlayer click_sound;
    /**
     * Null before a successful Camera.open() and after onStop releases it; every use is behind a
     * null check.
     */
    Camera camera;
    /**
     * Fetched right after each open and reused; each mode change edits it and pushes it back with
     * setParameters.
     */
    Camera.Parameters parameters;
    long startTime, currentTime;

    /**
     * Comes only from the flash feature check, not from whether the open succeeded; it chooses
     * between toggling the torch and the error dialog.
     */
    boolean flashExists = false;
    /**
     * Torch state of the main button, set by setFlash and cleared in onResume.
     */
    boolean isOn = false;
    /**
     * While true, setFlash, every blink step and every SOS on-step play the click.
     */
    boolean isSound=false;
    /**
     * isFlash and isSos mark a posted pattern; a press is ignored until the pattern's last
     * runnable clears its flag.
     */
    boolean isFlash=false;
    boolean isSos=false;
    /**
     * True only during a touch on the bright button, so one gesture starts BrightActivity once.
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
                // Camera.open() throws if another app holds the camera. Then camera stays null, and
                // onResume and the main button try again.
                try {
                    camera = Camera.open();
                    parameters = camera.getParameters();
                } catch (Exception e) {

                }
                // Set even if the open above failed, so the main button retries the camera rather
                // than showing the error.
                flashExists = true;
            }


        // Images change first, then setFlash applies the real state and resets the images to off
        // when no camera is available.
        main_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if(flashExists) {

                    if (!isOn) {
                        main_button.setImageResource(R.drawable.on);
                        background.setImageResource(R.drawable.background_bright);

                        // Reopens after onStop or a failed open; if this fails too, setFlash shows
                        // the off state.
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

                        // Same reopen, so setFlash(false) has a camera to write the off mode to.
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
                    // Without a flash, a dialog appears whose Ok button dismisses it and finishes
                    // the activity.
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

        // Turning sound on clears the bright button's image and flag; the bright button turns
        // sound off in return.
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

        // Called for every touch event: each event lights the flash image and clears SOS, but only
        // ACTION_UP starts a blink. Returning true makes the rest of the gesture, ACTION_UP
        // included, come back here.
        flash.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                flash.setImageResource(R.drawable.flash_on);
                sos.setImageResource(R.drawable.sos_off);
                isSos=false;

                if(event.getAction() == MotionEvent.ACTION_UP) {

                // No run while one is posted or with no camera; the preview starts once here and
                // the steps only switch the flash mode.
                if (!isFlash && camera != null){

                    camera.startPreview();
                    isFlash = true;

                    // '0' means torch on and '1' means off. At 175 ms a step, steps fall at 0,
                    // 175, ..., 1575 ms: five on-phases, ending off on the last '1'.
                    String pattern = "0101010101";
                    long blinkDelay = 175;

                    // Each step is posted for its own time, so the handler returns at once. A step
                    // that comes after onStop has released the camera is skipped.
                    for (int i = 0; i < pattern.length(); i++) {
                        // Final copy of the index for the posted runnable.
                        final int step = i;
                        flash.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (camera == null) {
                                    return;
                                }
                                if (pattern.charAt(step) == '0') {

                                    // Both branches click, so each of the ten steps clicks while
                                    // sound is on.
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
                    // At 10 × 175 = 1750 ms, after the last step at 1575 ms, this restores the
                    // image and allows a new run.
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

        // Each touch event shows SOS and clears the flash and bright images and flags; ACTION_UP
        // alone starts the pattern.
        sos.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                sos.setImageResource(R.drawable.sos_on);
                flash.setImageResource(R.drawable.flash_off);
                isFlash=false;
                bright.setImageResource(R.drawable.bright_off);
                isBright=false;

                if(event.getAction() == MotionEvent.ACTION_UP) {

                if (!isSos) {
                    isSos = true;

                    // Each '1' turns the torch on and each '0' turns it off, at 100 ms each. The
                    // 33 characters take 3300 ms, and the torch ends off. The steps are posted as
                    // in the blink pattern.
                    String pattern = "100100100100001000010000100100100";
                    // The pattern has nine on-steps; the last runs at 32 × 100 = 3200 ms.
                    long blinkDelay = 100;

                    for (int i = 0; i < pattern.length(); i++) {
                        final int step = i;
                        sos.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (camera == null) {
                                    return;
                                }
                                // On-steps set torch mode, start the preview and click; off-steps
                                // only set the mode.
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

                    // Clears the SOS image and flag at 33 × 100 = 3300 ms.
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

       // The first touch event marks the button, turns off sound, clears the flash and SOS flags
       // and images, and opens BrightActivity. Posted steps keep running. Later events skip this
       // while isBright is true.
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

                // Resets the button on ACTION_UP so another touch can open BrightActivity.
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

            // Reopens the camera onStop released, whether or not a flash is reported; skipped
            // right after onCreate opened it.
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
            // Releasing frees the camera while hidden; null makes onResume reopen it and posted
            // steps return early.
            if (camera != null) {
                camera.release();
                camera = null;
            }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The click's player is released with the screen.
        if (click_sound != null) {
            // onCreate makes a new player.
            click_sound.release();
        }
    }

    /**
     * True sets torch mode and starts the preview; false sets flash mode off. It records the
     * result in isOn. With no camera, as when it could not be reopened, the torch stays off and the
     * screen shows the off state.
     */
    private void setFlash(boolean status) {

        if (camera == null) {
            main_button.setImageResource(R.drawable.off);
            background.setImageResource(R.drawable.background);
            isOn = false;
            return;
        }

        // Clicks only with a camera present, before the mode change.
        if(isSound) {
            click_sound.start();
        }

        if(status) {
            // Torch mode is set before the preview starts.
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameters);
            camera.startPreview();
            isOn = true;
        }
        else{
            // The preview keeps running until onStop releases the camera.
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
            isOn = false;
        }
    }

}
