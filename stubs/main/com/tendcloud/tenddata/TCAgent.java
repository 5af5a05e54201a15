/* Stand-in for the TalkingData analytics SDK: records nothing and sends nothing. */
package com.tendcloud.tenddata;

import android.content.Context;

public class TCAgent {
    /**
     * Does nothing, unlike TalkingData's, which initializes analytics.
     */
    public static void init(Context context) {
    }

    public static void setReportUncaughtExceptions(boolean report) {
    }
}
