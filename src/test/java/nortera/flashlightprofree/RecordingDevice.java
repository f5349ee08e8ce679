package nortera.flashlightprofree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.widget.ImageView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in device for the start and the tests, on Robolectric's ShadowCamera and
 * ShadowMediaPlayer: it reports a camera flash or none, lets another app hold the camera, records
 * each flash-mode change of the torch and each click of the sound, in order, and reads the image
 * each view on its screen shows.
 */
public final class RecordingDevice {

    /** The torch's flash modes ("torch", "off") and the sound's clicks ("click"), in order. */
    public static final List<String> events = new ArrayList<>();

    /** While true, another app holds the camera, and Camera.open() throws. */
    public static boolean held;

    /**
     * Only static state and shadows; never instantiated.
     */
    private RecordingDevice() {
    }

    /**
     * Reports a camera flash or none, lets another app hold the camera or not, and makes
     * R.raw.click_sound playable.
     */
    public static void install(boolean flash, boolean held) {
        // The events list is static and shared by all tests, so it is cleared at each install, or
        // a test would see the last one's events.
        events.clear();
        RecordingDevice.held = held;
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
        // ShadowMediaPlayer needs media info for each data source it plays; MediaInfo(30, 0) gives
        // a 30 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                        + application.getPackageName() + "/" + R.raw.click_sound),
                new ShadowMediaPlayer.MediaInfo(30, 0));
    }

    /** The name of the drawable that the image view with this id shows on the screen. */
    public static String image(Activity activity, int id) {
        ImageView view = activity.findViewById(id);
        // Works only for drawables created from a resource id; the shadow reports which one.
        return activity.getResources().getResourceEntryName(
                shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    /** The device's camera, recording the torch's flash mode at each change. */
    @Implements(android.hardware.Camera.class)
    public static class Camera extends ShadowCamera {
        @Implementation
        protected static android.hardware.Camera open() {
            // Checked on every open, so setting held to false lets the next open succeed.
            if (held) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open();
        }

        @Implementation
        @Override
        protected void setParameters(android.hardware.Camera.Parameters parameters) {
            super.setParameters(parameters);
            // Every setParameters call adds an entry, even one that repeats the same mode.
            events.add(parameters.getFlashMode());
        }
    }

    /** The device's audio, recording each start of the click. */
    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        @Implementation
        @Override
        protected void start() {
            super.start();
            events.add("click");
        }
    }
}
