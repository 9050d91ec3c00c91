/*
 * Stand-in for the licence SDK's forwarding activity. The real one checks the licence and opens
 * getTargetActivity() only for a licensed copy. No licence server can be had here, so this check
 * always refuses: it shows the refusal and finishes without opening the target.
 */
package net.emome.hamiapps.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public abstract class ForwardActivity extends Activity {
    public abstract Class<? extends Activity> getTargetActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(this, "License check failed.", Toast.LENGTH_LONG).show();
        finish();
    }
}
