package unnamed;

import android.app.Activity;
import android.provider.Settings;

public class ScreenUtils {

    /**
     * Whether the system's auto-rotate setting is on
     */
    public static boolean canRotate(Activity activity) {
        return Settings.System.getInt(activity.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }
}
