// Stand-in for the host's loader API, which the native host provides: only the members that the
// web view calls. Settings come from system properties; Robolectric is the Android host.
package com.ideaworks3d.marmalade;

import android.view.View;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;

public class LoaderAPI
{
  static LoaderActivity s_Activity;
  private static final Deque<View.OnKeyListener> s_KeyListeners = new ArrayDeque<View.OnKeyListener>();

  public static LoaderActivity getActivity()
  {
    return s_Activity;
  }

  public static void trace(String line)
  {
    System.out.println(line);
  }

  // The host's integer setting: here the system property of that name, else the default.
  public static int s3eConfigGet(String name, int defaultValue)
  {
    return Integer.getInteger(name, defaultValue);
  }

  public static void pushKeyListener(View.OnKeyListener listener)
  {
    s_KeyListeners.push(listener);
  }

  public static void popKeyListener()
  {
    s_KeyListeners.pop();
  }

  static View.OnKeyListener topKeyListener()
  {
    return s_KeyListeners.peek();
  }

  // Lets the UI thread's pending work run for ms milliseconds.
  public static void s3eDeviceYield(int ms)
  {
    ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
  }
}
