// The start: plays the native host's part for one web view, with Robolectric as Android, and prints
// every return value and each callback that the native side received. Run it with the README's
// start command; the properties url and script choose what it navigates to and sends.
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.ideaworks3d.marmalade.LoaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewExample
{
  @Test
  public void run() throws Exception
  {
    // setup() runs onCreate, which stores the activity in LoaderAPI, so LoaderAPI.getActivity()
    // returns it before any web view is created.
    final LoaderActivity activity = Robolectric.buildActivity(LoaderActivity.class).setup().get();
    s3eWebView webView = new s3eWebView();
    String url = System.getProperty("url", "rom://index.html");

    // s3eWebViewCreate is private, so it is reached through reflection, as the host's JNI call
    // would reach it.
    int handle = create(webView, false);
    print("s3eWebViewCreate", handle);
    // The page's part: its load finishes, then its script calls the "s3e" bridge.
    ShadowWebView page = shadowOf(findWebView(webView, handle));
    page.performSuccessfulPageLoadClientCallbacks();
    print("s3eWebViewNavigate", webView.s3eWebViewNavigate(handle, url));
    // Runs the work that the calls posted to the main looper before the result is read.
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("The web view loaded " + page.getLastLoadedUrl());
    ((s3eWebView.WMJavaScriptInterface) page.getJavascriptInterface("s3e")).exec("hello from the page");
    page.performNoPageLoadClientCallbacks();

    print("s3eWebViewShow", webView.s3eWebViewShow(handle, 10, 20, 300, 200));
    shadowOf(Looper.getMainLooper()).idle();
    print("s3eWebViewGetHandleProperty width", webView.s3eWebViewGetHandleProperty(handle, 1));
    print("s3eWebViewGetHandleProperty height", webView.s3eWebViewGetHandleProperty(handle, 2));
    print("s3eWebViewGetHandleProperty left", webView.s3eWebViewGetHandleProperty(handle, 3));
    print("s3eWebViewGetHandleProperty top", webView.s3eWebViewGetHandleProperty(handle, 4));
    print("s3eWebViewSendJavaScript", webView.s3eWebViewSendJavaScript(handle, System.getProperty("script", "document.title")));
    System.out.println("The web view loaded " + page.getLastLoadedUrl());

    // Back arrives while the modal web view waits.
    new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
    {
      public void run()
      {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      }
    }, 100);
    print("s3eWebViewCreateModal", webView.s3eWebViewCreateModal(url));
    print("s3eWebViewRelease", webView.s3eWebViewRelease(handle));

    for (String call : ((ShadowS3eWebView) Shadow.extract(webView)).calls)
    {
      System.out.println("native side received: " + call);
    }
  }

  // The host's JNI call of the private s3eWebViewCreate.
  static int create(s3eWebView webView, boolean transparentBackground) throws Exception
  {
    // getDeclaredMethod finds private methods but cannot call them until setAccessible(true) is
    // set.
    Method create = s3eWebView.class.getDeclaredMethod("s3eWebViewCreate", boolean.class);
    create.setAccessible(true);
    return (Integer) create.invoke(webView, transparentBackground);
  }

  // The web view behind a handle, where the page lives.
  static WebView findWebView(s3eWebView webView, int handle) throws Exception
  {
    Method find = s3eWebView.class.getDeclaredMethod("findWebView", int.class);
    find.setAccessible(true);
    return (WebView) find.invoke(webView, handle);
  }

  private static void print(String call, Object result)
  {
    System.out.println(call + " -> " + result);
  }
}
