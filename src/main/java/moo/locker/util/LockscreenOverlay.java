package moo.locker.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import moo.locker.core.AppCore;
import moo.locker.core.Logger;
import moo.locker.service.LockscreenService;

public class LockscreenOverlay {

  /**
   * Static, so all instances share it: each constructor overwrites it and any hideOverlay clears
   * it.
   */
  private static Activity activity;
  private LayoutParams layoutParams;
  private WindowManager wm;
  private View view;
  private boolean attached;

  public LockscreenOverlay(Activity activity) {
    this.activity = activity;
    this.attached = false;

    if (wm == null) {
      wm = (WindowManager) this.activity.getSystemService(Context.WINDOW_SERVICE);
    }
    layoutParams = new LayoutParams();
    layoutParams.width = LayoutParams.MATCH_PARENT;
    layoutParams.height = LayoutParams.MATCH_PARENT;
    // The window type depends on the API level; see AppUtils.getOverlayWindowType.
    layoutParams.type = AppUtils.getOverlayWindowType();
    layoutParams.flags = LayoutParams.FLAG_LAYOUT_IN_SCREEN;

    layoutParams.windowAnimations = android.R.style.Animation_Toast;
  }

  public synchronized static LockscreenOverlay create(Activity activity) {
    return new LockscreenOverlay(activity);
  }

  public static void stopService(Context c) {
    if (c != null && AppUtils.isLockscreenRunning(c)) {
      Intent i = new Intent(c, LockscreenService.class);
      c.stopService(i);
    }
  }

  /**
   * On API 26+ a service started from the background must go through startForegroundService, which
   * then requires it to call startForeground promptly.
   */
  public static void startService(Context c, boolean isBackground) {
    if (c != null && !AppUtils.isLockscreenRunning(c)) {
      Intent i = new Intent(c, LockscreenService.class);
      i.putExtra("service_is_background", isBackground);
      i.setPackage(AppUtils.getPackageName(c));
      Logger.log("openLockScreenService:" + (isBackground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O));
      if (isBackground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
      else c.startService(i);
    } else {
      // Restart a service that is stuck in the foreground as a normal one
      if (AppUtils.isServiceForeground(c, LockscreenService.class, AppUtils.getPackageName(c))) {
        c.stopService(new Intent(c, LockscreenService.class));
        // Passes false so the restart goes through plain startService, not the foreground path.
        startService(c, false);
      }
    }
  }

  public synchronized void showOverlay() {
    // Does nothing until setView has supplied a view. The attached flag keeps the same view from
    // being added twice, which WindowManager rejects.
    if (this.view != null && !this.attached) {
      this.wm.addView(this.view, layoutParams);
      this.attached = true;
      AppCore.isOverlayShowing = true;
    }
  }

  public synchronized void hideOverlay() {
    if (wm != null && this.attached) {
      // removeView throws IllegalArgumentException for a view the window manager no longer holds.
      // That case is ignored, and attached then stays true.
      try {
        wm.removeView(view);
        this.attached = false;
        AppCore.isOverlayShowing = false;
      } catch (IllegalArgumentException ignored) {
      }
    }
    // Clears the shared activity even when nothing was attached.
    activity = null;
  }

  public synchronized void setView(View view) {
    this.view = view;
  }
}
