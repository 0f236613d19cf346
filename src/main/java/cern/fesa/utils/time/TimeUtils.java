package cern.fesa.utils.time;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Various time utilities.
 */
public class TimeUtils {

    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss"; //$NON-NLS-1$

    /**
     * @return the current local time, "yyyy-MM-dd HH:mm:ss"
     */
    public static String getTime() {
        // A new formatter is made for each call, because a SimpleDateFormat must not be shared
        // between threads.
        return new SimpleDateFormat(TIME_FORMAT).format(new Date());
    }
}
