package moo.locker.util;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;

public class ScreenSize {

  private static int screenWidth;
  private static int screenHeight;

  @SuppressWarnings("deprecation") public static void measureScreen(Context context) {
    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();

    DisplayMetrics outMetrics = new DisplayMetrics();
    // getMetrics leaves out system decorations such as the navigation bar. These values remain if
    // the reflective lookups below fail.
    display.getMetrics(outMetrics);
    screenWidth = outMetrics.widthPixels;
    screenHeight = outMetrics.heightPixels;

    // Prefer the real size including system decorations, looked up reflectively
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      try {
        Point point = new Point();
        // API 17+ gives the full physical size. Any reflection failure keeps the getMetrics
        // values.
        display.getClass().getMethod("getRealSize", Point.class).invoke(display, point);
        screenWidth = point.x;
        screenHeight = point.y;
      } catch (IllegalAccessException e) {
      } catch (InvocationTargetException e) {
      } catch (NoSuchMethodException e) {
      }
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      try {
        // API 14 to 16 use the raw getters. If only the height call fails, the width is raw and
        // the height comes from getMetrics.
        screenWidth = (Integer) display.getClass().getMethod("getRawWidth").invoke(display);
        screenHeight = (Integer) display.getClass().getMethod("getRawHeight").invoke(display);
      } catch (IllegalAccessException e) {

      } catch (InvocationTargetException e) {

      } catch (NoSuchMethodException e) {

      }
    }
  }

  /**
   * Returns 0 until measureScreen has run.
   */
  public static int getScreenWidth() {
    return screenWidth;
  }
}
