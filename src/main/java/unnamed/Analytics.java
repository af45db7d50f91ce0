/*
 * Wraps Google Analytics. The constructor configures the shared GoogleAnalytics instance.
 * getTracker creates one Tracker per TrackerType on first use and caches it. The send methods
 * report events and screen views through the app tracker, and print any exception instead of
 * throwing it.
 */
package unnamed;

import android.content.Context;

import com.welretix.digitalrecorder.App;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public final class Analytics {
  public enum TrackerType {
    APP_TRACKER,
    GLOBAL_TRACKER,
    ECOMMERCE_TRACKER
  }

  Context context;
  HashMap<TrackerType, Tracker> trackers = new HashMap<>();
  /**
   * Static, so each new Analytics instance reconfigures the same object.
   */
  private static GoogleAnalytics analytics;
  private String logTag = "DsGoogleAnalytics";

  public Analytics(Context context) {
    this.context = context;
    analytics = GoogleAnalytics.getInstance(context);
    // Debuggable builds use dry run, which builds hits but never sends them; other builds send
    // them and dispatch every 30 seconds.
    if (App.isDebuggable()) {
      analytics.setDryRun(true);
      analytics.getLogger().setLogLevel(1);
    } else {
      analytics.setDryRun(false);
      analytics.getLogger().setLogLevel(1);
      analytics.setLocalDispatchPeriod(30);
    }
  }

  /**
   * Synchronized so that two callers cannot each create a tracker for the same type; later calls
   * return the cached one.
   */
  public final synchronized Tracker getTracker(TrackerType trackerType) {
    if (!trackers.containsKey(trackerType)) {
      String trackId = "UA-XXXXXXXX-";
      Tracker tracker;
      if (trackerType == TrackerType.APP_TRACKER) {
        tracker = analytics.newTracker(trackId + "3");
      } else if (trackerType == TrackerType.GLOBAL_TRACKER) {
        tracker = analytics.newTracker(trackId + "7");
      } else {
        tracker = analytics.newTracker(trackId + "5");
      }
      trackers.put(trackerType, tracker);
    }
    return trackers.get(trackerType);
  }

  public final void sendEvent(String category, String label) {
    try {
      Tracker t = getTracker(TrackerType.APP_TRACKER);
      // The label is passed as both the action and the label.
      t.send(new HitBuilders.EventBuilder()
          .setCategory(category)
          .setAction(label)
          .setLabel(label)
          .build());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void sendScreenView(String screenName) {
    try {
      Tracker t = getTracker(TrackerType.APP_TRACKER);
      t.setScreenName(screenName);
      t.send(new HitBuilders.AppViewBuilder().build());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
