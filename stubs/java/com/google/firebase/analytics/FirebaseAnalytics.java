// Stand-in for Firebase Analytics, which no registry reached here serves: events go nowhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static final class Param {
        public static final String CONTENT_TYPE = "content_type";
        public static final String ACHIEVEMENT_ID = "achievement_id";
    }

    public static final class Event {
        public static final String UNLOCK_ACHIEVEMENT = "unlock_achievement";
        public static final String SELECT_CONTENT = "select_content";
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Drops every event, unlike Firebase Analytics, which records it for sending.
     */
    public void logEvent(String name, Bundle params) {
    }
}
