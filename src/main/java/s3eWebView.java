/*
 * Manages native WebViews for the native side, addressing each by an integer handle through a
 * synchronized map, with most view work posted to the OS thread through the loader.
 * AccessWebClient and the "s3e" JavaScript interface report page loads, failures and exec strings
 * back through the native callbacks, tagged with the handle found for the view. A WebView is made
 * with s3eWebViewCreate, then navigated, shown, resized, hidden and finally released, which
 * removes its handle so later events from it are dropped. Views shown with a size sit in one
 * shared full-screen RelativeLayout, and the others fill the activity. The modal path chains
 * create, navigate and show, then yields until the back key ends it.
 */
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.ideaworks3d.marmalade.LoaderAPI;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class s3eWebView implements View.OnKeyListener, View.OnTouchListener
{
  /**
   * Property ids read by s3eWebViewGetHandleProperty; any other value makes it return -1.
   */
  static final int S3E_WEBVIEW_WIDTH  = 1;
  static final int S3E_WEBVIEW_HEIGHT = 2;
  static final int S3E_WEBVIEW_LEFT   = 3;
  static final int S3E_WEBVIEW_TOP    = 4;

  //////////////////
  //  Interface   //
  //////////////////
  
  private Map<Integer, WebView> m_Handles = Collections.synchronizedMap(new HashMap<Integer, WebView>());
  /**
   * Next handle to give out; handles start at 1 and only increase, so -1 is free to mean no
   * WebView.
   */
  private int m_LastHandle = 1;
  
  /**
   * Handle of the open modal WebView, or -1 when none; s3eWebViewCreateModal waits for this to go
   * back to -1.
   */
  private int m_ModalHandle = -1;
  
  /**
   * A single instance for all WebViews; each create replaces it, and s3eWebViewSendJavaScript uses
   * whichever is current.
   */
  private InputHack m_InputHack;

  /**
   * Bound into each page as "s3e", so script calling s3e.exec("x") reaches the native
   * s3eWebViewExec with this WebView's handle.
   */
  public class WMJavaScriptInterface
  {
    private int m_Handle;
    
    public WMJavaScriptInterface(int handle)
    {
      m_Handle = handle;
    }
    
    /**
     * Without this annotation the method is not exposed to page script on newer Android levels.
     */
    @JavascriptInterface
    public void exec(String execString)
    {
      s3eWebViewExec(m_Handle, execString);
    }
  }
  
  /**
   * Maps WebView events to native callbacks by handle; events from a view no longer in the handle
   * map are ignored.
   */
  private class AccessWebClient extends WebViewClient
  {
    public void onPageFinished(WebView view, String url)
    {
      LoaderAPI.trace("onPageFinished: " + url);
      int handle = findHandle(view);
      if (handle != -1)
      {
        s3eWebViewLoaded(handle, url);
      }
    }
    
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      LoaderAPI.trace("onPageLoad: " + url);
      int handle = findHandle(view);
      if (handle == -1)
      {
        return false;
      }
      
      s3eWebViewLoading(handle, url);

      //Make sure we load app:// or s3e:// urls natively
      return url.startsWith("app://") || url.startsWith("s3e://");
    }
    
    /**
     * Only the failing URL is passed on; errorCode and description go no further than this method.
     */
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
      LoaderAPI.trace("onReceivedError: " + failingUrl);
      int handle = findHandle(view);
      if (handle != -1)
      {
        s3eWebViewFailed(handle, failingUrl);
      }
    }
  }
  
  //////////////////
  // C Callbacks  //
  //////////////////
  
  private native boolean s3eWebViewLoading(int handle, String url);
  private native boolean s3eWebViewLoaded(int handle, String url);
  private native void s3eWebViewFailed(int handle, String url);
  private native void s3eWebViewExec(int handle, String execString);
  
  //////////////////
  //  Platform    //
  //////////////////
  
  //Container for WebViews shown at a given position and size.
  private RelativeLayout m_Container;
  
  /**
   * Builds and registers the WebView for a handle that s3eWebViewCreate has already given out,
   * called from the Runnable it posts to the OS thread.
   */
  private void s3eWebViewCreate_real(int handle, boolean transparentBackground)
  {
    LoaderAPI.trace("CreateWebView");
    WebView wv = new WebView(LoaderAPI.getActivity());
    
    // Config AndroidWebViewAPIEnable defaults to 0, so geolocation, DOM storage, databases and the
    // custom chrome client stay off unless the app's config sets it.
    final boolean enableAPI = LoaderAPI.s3eConfigGet("AndroidWebViewAPIEnable", 0) != 0;

    WebView.enablePlatformNotifications();

    // Zoom controls are on unless AndroidWebViewZoomControlsEnable is set to 0.
    final boolean enableZoomControls = LoaderAPI.s3eConfigGet("AndroidWebViewZoomControlsEnable", 1) != 0;
    wv.getSettings().setBuiltInZoomControls(enableZoomControls);
    wv.getSettings().setJavaScriptEnabled(true);
    wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
    wv.setWebViewClient(new AccessWebClient());

    if (enableAPI)
    {
      wv.getSettings().setGeolocationEnabled(true);
      wv.getSettings().setDomStorageEnabled(true);
      wv.getSettings().setDatabaseEnabled(true);

      // Web databases are kept under the app's private "database" directory.
      String databasePath = LoaderAPI.getActivity().getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
      wv.getSettings().setDatabasePath(databasePath);

      // Quota in bytes, default 2*1024*1024 = 2097152; any page that exceeds its database quota is
      // simply raised to this value.
      final int dbQuota = LoaderAPI.s3eConfigGet("WebViewSQLDatabaseQuota", 2*1024*1024);
      
      wv.setWebChromeClient(new s3eWebChromeClient()
      {
          public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) 
          {
               // Grant the location only when the user allows it.
               DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener()
               {
                 public void onClick(DialogInterface dialog, int which)
                 {
                   // The third argument false means the answer is not retained, so the prompt can
                   // come again for the same origin.
                   callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
                 }
               };
               new AlertDialog.Builder(LoaderAPI.getActivity())
                       .setTitle("Location")
                       .setMessage("Share your location with " + origin + "?")
                       .setPositiveButton(android.R.string.ok, answer)
                       .setNegativeButton(android.R.string.cancel, answer)
                       .setCancelable(false)
                       .create()
                       .show();
          }
          
          public void onExceededDatabaseQuota(String url, String databaseIdentifier,
              long currentQuota, long estimatedSize,
              long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
          {
              quotaUpdater.updateQuota(dbQuota);
          }
      });


    }

    if (transparentBackground)
    {
      wv.setBackgroundColor(Color.TRANSPARENT);
    }
    else
    {
      wv.setBackgroundColor(Color.WHITE);
    }

    // Gives the view focus on press or release; see onTouch.
    wv.setOnTouchListener(this);
    
    // Until this put, findWebView returns null for the handle and client events from the view map
    // to -1.
    synchronized (m_Handles)
    {
      m_Handles.put(handle, wv);
    }

    // Used to keep the InputMethodManager out of the way while JavaScript is sent.
    m_InputHack = new InputHack();

    // The interface carries this handle, so exec calls from any page loaded in this view report
    // the same handle.
    wv.addJavascriptInterface(new WMJavaScriptInterface(handle), "s3e");
  }
  
  private String m_UAString;

  /**
   * Hands out the handle at once and builds the view through the OS thread; the flag picks a
   * TRANSPARENT rather than WHITE background.
   */
  private int s3eWebViewCreate(final boolean transparentBackground)
  {
    // Post-increment: the first call returns 1 and leaves 2 for the next.
    final int handle = m_LastHandle++;

    LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable()
    {
      public void run()
      {
        s3eWebViewCreate_real(handle, transparentBackground);
      }
    });

    LoaderAPI.trace("WebView creation complete");
    return handle;
  }
  
  /**
   * Returns 0 after moving and sizing a shown view, 1 for an unknown handle or a view not
   * currently shown.
   */
  public int s3eWebViewResize_real(int handle, int x, int y, int w, int h)
  {
    WebView wv = findWebView(handle);
    if (wv == null)
    {
      return 1;
    }

    if(wv.isShown()) 
    {
      // The cast needs layout params that carry margins, as the RelativeLayout.LayoutParams given
      // to views placed in m_Container do.
      ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)wv.getLayoutParams();
      params.leftMargin = x;
      params.topMargin = y;
      params.width = w;
      params.height = h;
      wv.setLayoutParams(params);

      return 0;
    }

    return 1;
  }
    
  public int s3eWebViewResize(int handle, final int x, final int y, final int w, final int h)
  {
    // A one-element array lets the Runnable hand its result back, since the anonymous class can
    // only capture final locals; the value is read after runOnOSThread returns.
    final int[] returnValue = new int[1];
      
    LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable()
    {
      public void run()
      {
        returnValue[0] = s3eWebViewResize_real(handle, x, y, w, h);
      }
    });
    
    return returnValue[0];
  }
  
  /**
   * Returns 1 for an unknown handle or a view already shown, else 0 after attaching it.
   */
  public int s3eWebViewShow_real(int handle, int x, int y, int w, int h)
  {
    final WebView wv = findWebView(handle);
    if (wv == null)
    {
      return 1;
    }
    
    if (wv.isShown())
    {
      return 1;
    }
        
    // Example: show(h, 10, 20, 300, 200) places a 300x200 view at (10, 20) in the container; a
    // zero width or height, as in the modal path's (0, 0, 0, 0), makes it fill the activity
    // instead.
    if (w != 0 && h != 0)
    {
      // Create a container for the WebView (if we haven't already done so),
      // so it can be well-behaved in complex layouts and the position won't
      // assume to occupy the screen
      if (m_Container == null)
      {
        // The container is made once and reused for every sized WebView, and it stays attached to
        // the activity after views are removed from it.
        m_Container = new RelativeLayout(LoaderAPI.getActivity());
        LoaderAPI.getActivity().addContentView(m_Container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                                                                                       ViewGroup.LayoutParams.FILL_PARENT));
      }
      
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
      params.leftMargin = x;
      params.topMargin = y;
      
      m_Container.addView(wv, params);
    }
    else
    {
      LoaderAPI.getActivity().addContentView(wv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                                                                         ViewGroup.LayoutParams.FILL_PARENT));
    }
  
    return 0;
  }
  
  public int s3eWebViewShow(int handle, final int x, final int y, final int w, final int h)
  {
    final int[] returnValue = new int[1];
    
    LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable()
    {
      public void run()
      {
        returnValue[0] = s3eWebViewShow_real(handle, x, y, w, h);
      }
    });
    
    return returnValue[0];
  }
  
  /**
   * The handle lookup runs on the calling thread and the removal on the OS thread; 0 only means
   * the handle was valid, not that the view had been shown.
   */
  public int s3eWebViewHide(int handle)
  {
    final WebView wv = findWebView(handle);
    if (wv == null)
    {
      return 1;
    }
    
    LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable()
    {
      public void run()
      {
        LoaderAPI.trace("removing WebView");
        // Remove from the parent (either the activity or our container)
        final ViewGroup container = (ViewGroup)wv.getParent();
        if (container != null)
        {
          container.removeView(wv);
        }
        
      }
    });
    
    return 0;
  }

  public int s3eWebViewSendJavaScript(int handle, final String sendJS)
  {
    LoaderAPI.trace("s3eWebViewSendJavaScript: " + sendJS);

    final WebView wv = findWebView(handle);
    if (wv == null)
    {
      return 1;
    }

    LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable()
    {
      public void run()
      {
        // With AndroidWebViewKeyboardProtect set, the InputMethodManager instance is cleared
        // around loadUrl and put back right after; otherwise both calls return at once.
        m_InputHack.DisableInputHandler();
        // A javascript: URL runs the script in the current page, so "alert(1)" is loaded as
        // "javascript:alert(1)".
        wv.loadUrl("javascript:" + sendJS);
        m_InputHack.EnableInputHandler();
      }
    });
    return 0;
  }
  
  /**
   * Reads the view's current layout values on the calling thread; returns -1 for an unknown handle
   * or property id.
   */
  public int s3eWebViewGetHandleProperty(int handle, int property)
  {
    int result = -1;
    WebView wv = findWebView(handle);
    if (wv == null)
    {
      return result;
    }
    switch (property)
    {
      case S3E_WEBVIEW_WIDTH:
        result = wv.getWidth();
        break;
      case S3E_WEBVIEW_HEIGHT:
        result = wv.getHeight();
        break;
      case S3E_WEBVIEW_LEFT:
        result = wv.getLeft();
        break;
      case S3E_WEBVIEW_TOP:
        result = wv.getTop();
        break;
    }
    return result;
  }

  /**
   * Here the handle is looked up inside the Runnable, so the result reflects the map as seen on
   * the OS thread; passing true to clearCache also drops cached files on disk.
   */
  public int s3eWebViewClearCache(final int handle)
  {
    final int[] returnValue = new int[1];

    LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable()
    {
      public void run()
      {
        WebView wv = findWebView(handle);
        if(wv == null)
        {
          returnValue[0] = 1;
        }
        else
        {
          wv.clearCache(true);
          returnValue[0] = 0;
        }
      }
    });

    return returnValue[0];
  }

  
  /**
   * Order matters: the view is hidden, then dropped from the map so its client events are ignored,
   * and destroyed last on the OS thread.
   */
  public int s3eWebViewRelease(int handle)
  {
    final WebView wv = findWebView(handle);
    if (wv == null)
    {
      return 1;
    }
    
    //Hide the WebView as well
    s3eWebViewHide(handle);

    synchronized (m_Handles) 
    {
      m_Handles.remove(handle);
    }

    LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable()
    {
      public void run()
      {
        wv.destroy();
      }
    });
    
    return 0;
  }
  
  /**
   * Blocks the caller: returns 2 if a modal view is already open, 1 if the new view is not found,
   * else 0 once the back key has closed it.
   */
  public int s3eWebViewCreateModal(String url)
  {

    if (m_ModalHandle != -1)
    {
      return 2;
    }

    m_ModalHandle = s3eWebViewCreate(true);
    s3eWebViewNavigate(m_ModalHandle, url);
    s3eWebViewShow(m_ModalHandle, 0, 0, 0, 0);
    
    if (findWebView(m_ModalHandle) == null)
    {
      return 1;
    }
    
    // The pushed listener lets onKey see the back key while the loop runs; it is popped once the
    // loop ends.
    LoaderAPI.pushKeyListener(this);
    
    //Yield until m_ModalHandle is invalidated
    while (m_ModalHandle != -1)
    {
      // Yields on each pass so other work keeps running until onKey resets m_ModalHandle.
      LoaderAPI.s3eDeviceYield(20);
    }
    
    LoaderAPI.popKeyListener();
    
    return 0;
  }

  public int s3eWebViewNavigate(int handle, String url)
  {
    final WebView wv = findWebView(handle);
    if (wv == null)
    {
      return 1;
    }

    if (url.startsWith("rom://"))
    {
      url = "file:///android_asset/" + url.substring(6);
    }

    else if (url.startsWith("ram://"))
    {
      String packageName = LoaderAPI.getActivity().getPackageName();
      url = "file:///data/data/" + packageName + "/files/" + url.substring(6);
    }
    final String finalUrl = url;

    LoaderAPI.trace("Navigating to: " + url);
    // Only a non-null m_UAString overrides the WebView's user agent.
    if(m_UAString != null)
    {
      LoaderAPI.trace("UserAgent:" + m_UAString);
      wv.getSettings().setUserAgentString(m_UAString);
    }

    LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable()
    {
      public void run()
      {
        wv.loadUrl(finalUrl);
        LoaderAPI.trace("Navigated to: " + finalUrl);
      }
    });
    

    
    return 0;
  }  

  /**
   * Returns false for an unknown handle; otherwise isShown, which also needs the view attached and
   * every ancestor visible.
   */
  public boolean s3eWebViewIsVisible(int handle)
  {
    WebView wv = findWebView(handle);
    if (wv == null)
    {
      return false;
    }
    
    return wv.isShown();
  }

  /**
   * Acts only on the back key while a modal view is open; clearing m_ModalHandle first ends the
   * yield loop in s3eWebViewCreateModal, and returning true consumes the key.
   */
  public boolean onKey(View view, int keyCode, KeyEvent event)
  {
    if (keyCode != KeyEvent.KEYCODE_BACK || m_ModalHandle == -1)
    {
      return false;
    }
    
    LoaderAPI.trace("Quitting modal WebView");
    
    int oldHandle = m_ModalHandle;
    m_ModalHandle = -1;
    
    s3eWebViewRelease(oldHandle);
    
    return true;
  }


  @Override
  public boolean onTouch(View view, MotionEvent event)
  {
    // Give the touched WebView the focus if it doesn't have it.
    switch (event.getAction())
    {
    case MotionEvent.ACTION_DOWN:
    case MotionEvent.ACTION_UP:
    {
      // Requesting focus on press or release lets the touched WebView take keyboard input;
      // returning false leaves the touch to the WebView's own handling.
      if (!view.hasFocus())
      {
        view.requestFocus();
      }
      return false;
    }
    }
    return false;
  }

  //////////////////
  //    Helpers   //
  //////////////////
  
  private WebView findWebView(int handle)
  {
    synchronized (m_Handles)
    {
      WebView wv = m_Handles.get(handle);
      if (wv == null)
      {
        // Each lookup miss is traced, so bad handles show up in the log.
        LoaderAPI.trace("Invalid handle: " + handle);
        return null;
      }
      
      return wv;
    }
  }
  
  private int findHandle(WebView wv)
  {
    // Iterating a synchronized map needs its lock held by hand; the search compares views by
    // identity and is linear in the number of handles.
    synchronized (m_Handles)
    {
      for (Integer key : m_Handles.keySet())
      {
        if (m_Handles.get(key) == wv)
        {
          return key.intValue();
        }
      }
    }
    
    return -1;
  }


  /**
   * Swaps InputMethodManager's static mInstance to null and back by reflection, but only when
   * config AndroidWebViewKeyboardProtect is nonzero, its default being 0.
   */
  private class InputHack
  {
    public InputHack()
    {
      m_Field = null;
      m_InputMethodManager = null;
    }

    boolean m_Enabled = LoaderAPI.s3eConfigGet("AndroidWebViewKeyboardProtect", 0) != 0;
    private Field m_Field;
    private InputMethodManager m_InputMethodManager;

    public void DisableInputHandler()
    {
      if(m_Enabled == false)
      {
        return;
      }

      // Clearing the saved values first means a failed lookup leaves nothing for
      // EnableInputHandler to restore.
      m_Field = null;
      m_InputMethodManager = null;

      // Clear the static "mInstance" of InputMethodManager through reflection,
      // keeping the old value so EnableInputHandler() can restore it.
      try {
        m_Field = InputMethodManager.class.getDeclaredField("mInstance");
        if (m_Field != null)
        {
          m_Field.setAccessible(true);
        }

        // get(null) and set(null, ...) address the static field, so no instance is needed.
        m_InputMethodManager = (InputMethodManager)m_Field.get(null);
        m_Field.set(null, null);
      }

      catch (Exception e)
      {
        LoaderAPI.trace("Could not disable InputMethodManager: " + e.getMessage());
      }
    }

    public void EnableInputHandler()
    {
      if(m_Enabled == false)
      {
          return;
      }

      // If DisableInputHandler failed or found no instance, nothing is restored and only a trace
      // is written.
      if(m_Field != null && m_InputMethodManager != null)
      {
        try
        {
          m_Field.set(null, m_InputMethodManager);
        }
        catch (Exception e)
        {
          LoaderAPI.trace("Could not restore InputMethodManager: " + e.getMessage());
        }
      }
      else
      {
        LoaderAPI.trace("m_Field or m_InputMethodManager was null");
      }
    }
  };
}
