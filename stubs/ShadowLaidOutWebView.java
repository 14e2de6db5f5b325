// Stand-in for the web view's renderer, which Robolectric lacks: View's own setFrame,
// setLayoutParams and requestFocus let the web view be laid out where the code puts it and focused.
// Like the real web view, it loads no URL from another thread than the UI thread.
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(WebView.class)
public class ShadowLaidOutWebView extends ShadowWebView
{
  @RealObject private WebView m_Real;

  @Implementation
  protected boolean setFrame(int left, int top, int right, int bottom)
  {
    return reflector(ViewReflector.class, m_Real).setFrame(left, top, right, bottom);
  }

  @Implementation
  @Override
  protected void setLayoutParams(ViewGroup.LayoutParams params)
  {
    reflector(ViewReflector.class, m_Real).setLayoutParams(params);
  }

  @Implementation
  @Override
  protected void loadUrl(String url)
  {
    if (Looper.myLooper() != Looper.getMainLooper())
    {
      throw new IllegalStateException("A WebView method was called on thread " + Thread.currentThread().getName());
    }
    super.loadUrl(url);
  }

  @Implementation
  protected boolean requestFocus(int direction, Rect previouslyFocusedRect)
  {
    return reflector(ViewReflector.class, m_Real).requestFocus(direction, previouslyFocusedRect);
  }

  @ForType(View.class)
  interface ViewReflector
  {
    @Direct
    boolean setFrame(int left, int top, int right, int bottom);

    @Direct
    void setLayoutParams(ViewGroup.LayoutParams params);

    @Direct
    boolean requestFocus(int direction, Rect previouslyFocusedRect);
  }
}
