/*
 * On every creation, including recreation, the activity passes the intent that started it to
 * ProximityService.sendConversion once the superclass is set up.
 */
package at.ellalin.app;

import android.app.Activity;
import android.os.Bundle;

import com.cyrevik.proximitysdk.ProximityService;

/**
 * The host app's launcher; a tap on a campaign notification opens it with the NotificationID,
 * which counts as a conversion.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProximityService.sendConversion(this, getIntent());
    }
}
