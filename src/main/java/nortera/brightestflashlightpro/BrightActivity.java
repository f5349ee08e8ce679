/*
 * Shows the bright_screen layout as a screen of its own and finishes on the first touch that
 * reaches it, which returns to the screen below.
 */
package nortera.brightestflashlightpro;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

import nortera.flashlightprofree.R;

public class BrightActivity extends Activity {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        this.setContentView(R.layout.bright_screen);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return false;// allow other handlers to get this event also  

    }


}
