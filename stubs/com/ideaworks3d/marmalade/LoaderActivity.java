// Stand-in for the host's activity: LoaderAPI.getActivity() returns it once it is created, and
// key events go first to the listener on top of LoaderAPI's stack.
package com.ideaworks3d.marmalade;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

public class LoaderActivity extends Activity
{
  private final LoaderThread m_LoaderThread = new LoaderThread();

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    LoaderAPI.s_Activity = this;
  }

  public LoaderThread LoaderThread()
  {
    return m_LoaderThread;
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event)
  {
    View.OnKeyListener listener = LoaderAPI.topKeyListener();
    if (listener != null && listener.onKey(getWindow().getDecorView(), event.getKeyCode(), event))
    {
      return true;
    }
    return super.dispatchKeyEvent(event);
  }
}
