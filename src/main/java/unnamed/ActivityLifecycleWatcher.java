/*
 * Forwards activity lifecycle events from the application to listeners supplied by the caller. The
 * watcher finds the Application from any context. On API 14 or later it creates a registry that
 * wraps each listener in an ActivityLifecycleCallbacks adapter and registers that adapter with the
 * application. Below API 14 no registry exists, so registering returns false and unregisterAll
 * does nothing. The registry keeps every adapter it registers so that unregisterAll can detach
 * them later.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class ActivityLifecycleWatcher {
  private final Application application;
  private LifecycleCallbackRegistry callbackRegistry;

  public ActivityLifecycleWatcher(Context context) {
    // Uses the application context so the watcher keeps no reference to a single activity; the
    // cast needs getApplicationContext to return an Application.
    this.application = (Application) context.getApplicationContext();
    // Application lifecycle callbacks exist only from API 14, so on older platforms
    // callbackRegistry stays null.
    if (Build.VERSION.SDK_INT >= 14)
      this.callbackRegistry = new LifecycleCallbackRegistry(this.application);
  }

  public final boolean registerListener(ActivityLifecycleWatcher.LifecycleListener listener) {
    return this.callbackRegistry != null && this.callbackRegistry.register(listener);
  }

  public final void unregisterAll() {
    if (this.callbackRegistry != null)
      this.callbackRegistry.unregisterAll();
  }

  /**
   * Every hook has an empty body, so a subclass overrides only the events it needs; save-state and
   * destroy events are never forwarded.
   */
  public static abstract class LifecycleListener {
    public LifecycleListener() {
    }

    public void onCreated(Activity activity) {
    }

    public void onStarted(Activity activity) {
    }

    public void onResumed(Activity activity) {
    }

    public void onPaused(Activity activity) {
    }

    public void onStopped(Activity activity) {
    }
  }

  static final class LifecycleCallbackRegistry {
    private final Application application;

    /**
     * Holds each registered adapter for unregisterAll; registering the same listener twice adds
     * two separate adapters, because each call creates a new anonymous instance.
     */
    private final Set<Application.ActivityLifecycleCallbacks> callbacks = new HashSet<>();

    LifecycleCallbackRegistry(Application application) {
      this.application = application;
    }

    @TargetApi(14)
    final void unregisterAll() {
      Iterator<Application.ActivityLifecycleCallbacks> iterator = this.callbacks.iterator();
      while (iterator.hasNext()) {
        Application.ActivityLifecycleCallbacks cb = iterator.next();
        this.application.unregisterActivityLifecycleCallbacks(cb);
      }
    }

    @TargetApi(14)
    final boolean register(final ActivityLifecycleWatcher.LifecycleListener listener) {
      // Returns false without registering anything when there is no application.
      if (this.application == null)
        return false;
      Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
          listener.onCreated(activity);
        }

        @Override
        public final void onActivityStarted(Activity activity) {
          listener.onStarted(activity);
        }

        @Override
        public final void onActivityResumed(Activity activity) {
          listener.onResumed(activity);
        }

        @Override
        public final void onActivityPaused(Activity activity) {
          listener.onPaused(activity);
        }

        @Override
        public final void onActivityStopped(Activity activity) {
          listener.onStopped(activity);
        }

        @Override
        public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public final void onActivityDestroyed(Activity activity) {
        }
      };
      // The adapter is registered first and then remembered, so a true return means it is already
      // receiving events.
      this.application.registerActivityLifecycleCallbacks(callbacks);
      this.callbacks.add(callbacks);
      return true;
    }
  }
}
