/*
 * Base content body owned by a SyncableObj container. Display settings are created lazily, and the
 * other methods are default hooks that subclasses override: the view type, holder binding, and
 * saving or restoring offline data. By default it reports plain text, binds nothing and saves no
 * offline data.
 */
package com.melbevia.model;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

public class BodyObj {
    public static class DisplaySet {
        public static final String OM_TIME = "time";
        public static final String OM_SOCIAL = "social";

        public static final String PM_PART = "part";
        public static final String PM_CONTINUE = "continue";

        public static final String TM_TIMELINE = "timeline";
        public static final String TM_BOTTOM = "bottom";
        public static final String TM_INVISIBLE = "invisible";

        public String om;
        public String pm;
        public String tm;
    }

    /**
     * Transient, so the back reference is skipped when the body is serialized. It must be assigned
     * before subclass methods that read container.cv or container.isSynced() run.
     */
    public transient SyncableObj container;
    public DisplaySet displaySet;

    /**
     * Never returns null. It creates an empty DisplaySet with all three modes null on first use.
     */
    public DisplaySet getDisplaySet() {
        if (displaySet == null) {
            displaySet = new DisplaySet();
        }
        return displaySet;
    }

    public int getViewType() {
        return Model.Content_Text;
    }

    public String saveOfflineData() {
        return null;
    }

    public void bindHolder(Context context, RecyclerView.ViewHolder holder) {
    }

    public void parseOfflineData(String off) {
    }
}
