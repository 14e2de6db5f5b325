/*
 * Tests the web view bridge under Robolectric by calling its host-facing methods the way the
 * native host would. Each test asserts on return codes, on the Android views those calls produce,
 * and on the callbacks recorded by the ShadowS3eWebView shadow. Settings are read as system
 * properties through LoaderAPI.s3eConfigGet, so a test sets them before it creates the web view
 * they should affect. Work posted to the main looper takes effect only after idle() runs it, which
 * is why many assertions follow an idle().
 */
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ideaworks3d.marmalade.LoaderActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class s3eWebViewTest
{
  private LoaderActivity activity;
  private s3eWebView webView;
  /**
   * First handle, made in setUp; the tests expect it to be 1, so numbering starts afresh with each
   * new s3eWebView.
   */
  private int handle;

  @Before
  public void setUp() throws Exception
  {
    // The activity is built first because LoaderActivity.onCreate stores it where
    // LoaderAPI.getActivity() returns it.
    activity = Robolectric.buildActivity(LoaderActivity.class).setup().get();
    webView = new s3eWebView();
    handle = WebViewExample.create(webView, false);
  }

  @After
  public void clearSettings()
  {
    // These are JVM-wide system properties, so one left set would change every web view created by
    // later tests.
    for (String setting : new String[] {"AndroidWebViewAPIEnable", "AndroidWebViewZoomControlsEnable",
                                        "AndroidWebViewKeyboardProtect", "WebViewSQLDatabaseQuota"})
    {
      System.clearProperty(setting);
    }
  }

  private WebView view(int h) throws Exception
  {
    return WebViewExample.findWebView(webView, h);
  }

  private List<String> calls()
  {
    // The list belongs to the shadow of this test's own s3eWebView instance, so it starts empty in
    // each test.
    return ((ShadowS3eWebView) Shadow.extract(webView)).calls;
  }

  private static void idle()
  {
    // Runs every runnable posted to the main looper so far, including those that add, lay out or
    // focus views.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private int[] properties()
  {
    int[] result = new int[4];
    // Properties 1 to 4 are width, height, left and top in that order, so a show at (10, 20, 300,
    // 200) gives {300, 200, 10, 20}.
    for (int property = 1; property <= 4; property++)
    {
      result[property - 1] = webView.s3eWebViewGetHandleProperty(handle, property);
    }
    return result;
  }

  @Test
  public void createGivesNewHandlesWithScriptBridgeAndBackground() throws Exception
  {
    // Handles count up from 1, so this second web view gets 2.
    int transparent = WebViewExample.create(webView, true);
    assertEquals(1, handle);
    assertEquals(2, transparent);
    ShadowWebView shadow = shadowOf(view(handle));
    assertTrue(view(handle).getSettings().getJavaScriptEnabled());
    assertTrue(view(handle).getSettings().getBuiltInZoomControls());
    assertEquals(Color.WHITE, shadow.getBackgroundColor());
    // With the transparent flag the background is Color.TRANSPARENT; without it the background is
    // white.
    assertEquals(Color.TRANSPARENT, shadowOf(view(transparent)).getBackgroundColor());
    assertTrue(shadow.getJavascriptInterface("s3e") instanceof s3eWebView.WMJavaScriptInterface);
    // A chrome client is only set when AndroidWebViewAPIEnable is on, as the API test shows.
    assertNull(shadow.getWebChromeClient());

    // Integer.getInteger parses "0", so zoom controls are off only for web views created after
    // this line.
    System.setProperty("AndroidWebViewZoomControlsEnable", "0");
    assertFalse(view(WebViewExample.create(webView, false)).getSettings().getBuiltInZoomControls());
  }

  @Test
  public void navigateMapsRomAndRamUrls() throws Exception
  {
    ShadowWebView shadow = shadowOf(view(handle));
    assertEquals(0, webView.s3eWebViewNavigate(handle, "rom://pages/a.html"));
    assertEquals("file:///android_asset/pages/a.html", shadow.getLastLoadedUrl());
    webView.s3eWebViewNavigate(handle, "ram://b.html");
    assertEquals("file:///data/data/" + activity.getPackageName() + "/files/b.html", shadow.getLastLoadedUrl());
    webView.s3eWebViewNavigate(handle, "https://example.org/c");
    assertEquals("https://example.org/c", shadow.getLastLoadedUrl());
  }

  @Test
  public void showAtPositionOrFullScreen() throws Exception
  {
    assertEquals(0, webView.s3eWebViewShow(handle, 10, 20, 300, 200));
    idle();
    assertTrue(webView.s3eWebViewIsVisible(handle));
    assertArrayEquals(new int[] {300, 200, 10, 20}, properties());
    // Property numbers outside 1 to 4 answer -1.
    assertEquals(-1, webView.s3eWebViewGetHandleProperty(handle, 5));
    // A second show of the same handle returns 1.
    assertEquals(1, webView.s3eWebViewShow(handle, 0, 0, 0, 0));

    int second = WebViewExample.create(webView, false);
    assertEquals(0, webView.s3eWebViewShow(second, 30, 40, 50, 60));
    // Positioned web views share one parent container.
    assertSame(view(handle).getParent(), view(second).getParent());

    int full = WebViewExample.create(webView, false);
    // A zero height, here with width 100, gives a full-screen view added straight to the content
    // view and sized to it.
    assertEquals(0, webView.s3eWebViewShow(full, 0, 0, 100, 0));
    idle();
    View content = activity.findViewById(android.R.id.content);
    assertSame(content, view(full).getParent());
    assertEquals(content.getWidth(), view(full).getWidth());
    assertEquals(content.getHeight(), view(full).getHeight());
  }

  @Test
  public void resizeOnlyAShownWebView() throws Exception
  {
    // Resize needs a shown web view and returns 1 before any show.
    assertEquals(1, webView.s3eWebViewResize(handle, 5, 6, 70, 80));
    webView.s3eWebViewShow(handle, 10, 20, 300, 200);
    idle();
    assertEquals(0, webView.s3eWebViewResize(handle, 5, 6, 70, 80));
    idle();
    assertArrayEquals(new int[] {70, 80, 5, 6}, properties());

    int full = WebViewExample.create(webView, false);
    webView.s3eWebViewShow(full, 0, 0, 0, 0);
    // A full-screen web view can also be resized; the new width takes effect after idle.
    assertEquals(0, webView.s3eWebViewResize(full, 5, 6, 70, 80));
    idle();
    assertEquals(70, view(full).getWidth());
  }

  @Test
  public void hideRemovesTheWebView() throws Exception
  {
    webView.s3eWebViewShow(handle, 10, 20, 300, 200);
    assertEquals(0, webView.s3eWebViewHide(handle));
    assertFalse(webView.s3eWebViewIsVisible(handle));
    // Hide detaches the view but keeps the handle, so it can be shown again.
    assertNull(view(handle).getParent());
    assertEquals(0, webView.s3eWebViewShow(handle, 10, 20, 300, 200));
    assertTrue(webView.s3eWebViewIsVisible(handle));
  }

  @Test
  public void sendJavaScriptLoadsIt() throws Exception
  {
    assertEquals(0, webView.s3eWebViewSendJavaScript(handle, "f(1)"));
    assertEquals("javascript:f(1)", shadowOf(view(handle)).getLastLoadedUrl());

    // With keyboard protection on, the script is still loaded the same way.
    System.setProperty("AndroidWebViewKeyboardProtect", "1");
    int guarded = WebViewExample.create(webView, false);
    assertEquals(0, webView.s3eWebViewSendJavaScript(guarded, "g(2)"));
    assertEquals("javascript:g(2)", shadowOf(view(guarded)).getLastLoadedUrl());

    // From the loader thread, the script reaches the web view on the UI thread.
    Thread loader = new Thread(() -> webView.s3eWebViewSendJavaScript(handle, "h(3)"));
    loader.start();
    // runOnOSThread posts to the main looper and blocks until the task has run, so this thread
    // must keep idling the looper or both threads would wait. ShadowLaidOutWebView.loadUrl throws
    // off the UI thread, so the loaded URL proves the call was moved there.
    while (loader.isAlive())
    {
      idle();
    }
    assertEquals("javascript:h(3)", shadowOf(view(handle)).getLastLoadedUrl());
  }

  @Test
  public void clearCache() throws Exception
  {
    assertEquals(0, webView.s3eWebViewClearCache(handle));
    assertTrue(shadowOf(view(handle)).wasClearCacheCalled());
  }

  @Test
  public void releasedOrUnknownHandleAnswersEverywhere() throws Exception
  {
    // The view and its client are captured before release, because findWebView can no longer reach
    // them afterwards.
    WebView released = view(handle);
    WebViewClient client = shadowOf(released).getWebViewClient();
    webView.s3eWebViewShow(handle, 10, 20, 300, 200);
    assertEquals(0, webView.s3eWebViewRelease(handle));
    assertNull(released.getParent());

    // After release every entry point answers as for an unknown handle such as 99: 1, false or -1.
    assertEquals(1, webView.s3eWebViewRelease(handle));
    assertEquals(1, webView.s3eWebViewNavigate(handle, "https://example.org"));
    assertEquals(1, webView.s3eWebViewShow(handle, 10, 20, 300, 200));
    assertEquals(1, webView.s3eWebViewResize(handle, 10, 20, 300, 200));
    assertEquals(1, webView.s3eWebViewHide(handle));
    assertFalse(webView.s3eWebViewIsVisible(handle));
    assertEquals(-1, webView.s3eWebViewGetHandleProperty(handle, 1));
    assertEquals(1, webView.s3eWebViewSendJavaScript(handle, "f()"));
    assertEquals(1, webView.s3eWebViewClearCache(handle));
    assertEquals(1, webView.s3eWebViewRelease(99));

    // No callback reaches the native side for a released web view.
    assertFalse(client.shouldOverrideUrlLoading(released, "app://x"));
    // These callbacks on the released view record nothing, as the empty list confirms.
    client.onPageFinished(released, "https://example.org");
    client.onReceivedError(released, -2, "gone", "https://example.org");
    assertEquals(new ArrayList<String>(), calls());
  }

  @Test
  public void modalWebViewReturnsOnBack() throws Exception
  {
    // Records the nested modal call's result, whether Enter was consumed, and whether handle 2 is
    // visible while the modal runs.
    final int[] during = new int[3];
    // Posted before the modal call, which only returns after Back; the runnable runs while that
    // call lets the main looper work, and LoaderActivity sends its keys to the top listener on
    // LoaderAPI's stack.
    new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
    {
      public void run()
      {
        during[0] = webView.s3eWebViewCreateModal("https://example.org/second");
        during[1] = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)) ? 1 : 0;
        during[2] = webView.s3eWebViewIsVisible(2) ? 1 : 0;
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      }
    }, 100);
    assertEquals(0, webView.s3eWebViewCreateModal("https://example.org/modal"));
    assertArrayEquals(new int[] {2, 0, 1}, during);
    // Once Back ends the modal, handle 2 is hidden and already released, and the listener no
    // longer consumes Back.
    assertFalse(webView.s3eWebViewIsVisible(2));
    assertEquals(1, webView.s3eWebViewRelease(2));
    assertFalse(webView.onKey(null, KeyEvent.KEYCODE_BACK, null));
  }

  @Test
  public void pageEventsReachTheNativeSide() throws Exception
  {
    WebView wv = view(handle);
    WebViewClient client = shadowOf(wv).getWebViewClient();
    assertTrue(client.shouldOverrideUrlLoading(wv, "app://open"));
    assertTrue(client.shouldOverrideUrlLoading(wv, "s3e://call"));
    assertFalse(client.shouldOverrideUrlLoading(wv, "http://example.org/p"));
    client.onPageFinished(wv, "http://example.org/p");
    client.onReceivedError(wv, -2, "no host", "http://example.org/q");
    assertEquals(Arrays.asList("s3eWebViewLoading 1 app://open", "s3eWebViewLoading 1 s3e://call",
                               "s3eWebViewLoading 1 http://example.org/p", "s3eWebViewLoaded 1 http://example.org/p",
                               "s3eWebViewFailed 1 http://example.org/q"), calls());
  }

  @Test
  public void pageScriptExecReachesTheNativeSide() throws Exception
  {
    s3eWebView.WMJavaScriptInterface bridge =
        (s3eWebView.WMJavaScriptInterface) shadowOf(view(handle)).getJavascriptInterface("s3e");
    // Page scripts reach the native side through exec on the "s3e" interface, tagged with the
    // handle.
    bridge.exec("say hi");
    assertEquals(Arrays.asList("s3eWebViewExec 1 say hi"), calls());
    // Android exposes to page scripts only methods marked with @JavascriptInterface, so exec needs
    // the annotation.
    assertNotNull(bridge.getClass().getMethod("exec", String.class).getAnnotation(JavascriptInterface.class));
  }

  @Test
  public void apiSettingGivesAlertsGeolocationAndQuota() throws Exception
  {
    // This setting gives the web view a s3eWebChromeClient and turns on database storage.
    System.setProperty("AndroidWebViewAPIEnable", "1");
    WebView wv = view(WebViewExample.create(webView, false));
    s3eWebChromeClient chrome = (s3eWebChromeClient) shadowOf(wv).getWebChromeClient();
    assertTrue(wv.getSettings().getDatabaseEnabled());

    JsResult result = new JsResult(r -> { });
    assertTrue(chrome.onJsAlert(wv, "http://example.org", "Hello", result));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertEquals("Hello", shadowOf(dialog).getMessage().toString());
    // The alert handled the call (true) but confirms the result only when OK is pressed.
    assertFalse(result.getResult());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertTrue(result.getResult());

    final List<Object> granted = new ArrayList<Object>();
    GeolocationPermissions.Callback record = (origin, allow, retain) -> granted.addAll(Arrays.asList(origin, allow, retain));
    // Nothing is granted until a button is pressed. The negative button gives (origin, false,
    // false) and the positive one gives (origin, true, false), so retain stays false.
    chrome.onGeolocationPermissionsShowPrompt("http://example.org", record);
    assertEquals(new ArrayList<Object>(), granted);
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    chrome.onGeolocationPermissionsShowPrompt("http://example.org", record);
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(Arrays.asList("http://example.org", false, false, "http://example.org", true, false), granted);

    final long[] quota = new long[1];
    chrome.onExceededDatabaseQuota("http://example.org", "db", 0, 10, 0, newQuota -> quota[0] = newQuota);
    // The default quota is 2 * 1024 * 1024 = 2097152 bytes.
    assertEquals(2 * 1024 * 1024, quota[0]);
    // The property overrides the quota only for web views created afterwards, as the fresh create
    // below shows.
    System.setProperty("WebViewSQLDatabaseQuota", "4096");
    ((s3eWebChromeClient) shadowOf(view(WebViewExample.create(webView, false))).getWebChromeClient())
        .onExceededDatabaseQuota("http://example.org", "db", 0, 10, 0, newQuota -> quota[0] = newQuota);
    assertEquals(4096, quota[0]);
  }

  @Test
  public void touchFocusesTheWebView() throws Exception
  {
    WebView wv = view(handle);
    webView.s3eWebViewShow(handle, 10, 20, 300, 200);
    idle();
    assertFalse(wv.hasFocus());
    // A touch down gives focus; ShadowLaidOutWebView passes requestFocus on to View so focus can
    // change.
    wv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
    assertTrue(wv.hasFocus());
  }
}
