/*
 * Shows JavaScript alert() messages in a native dialog on the loader's activity; s3eWebView
 * extends this client when its extra web APIs are enabled.
 */
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ideaworks3d.marmalade.LoaderAPI;

class s3eWebChromeClient extends WebChromeClient {
  public boolean onJsAlert(WebView view, String url, String message, final JsResult result)  {
    new AlertDialog.Builder(LoaderAPI.getActivity())
            .setTitle("Alert")
            .setMessage(message)
            .setPositiveButton(android.R.string.ok,
                               new DialogInterface.OnClickListener()
                               {
                                 public void onClick(DialogInterface dialog, int which)
                                 {
                                   // The dialog can't be cancelled, so OK is the only path that
                                   // lets the page's alert() call return.
                                   result.confirm();
                                 }
                               })
          .setCancelable(false)
          .create()
          .show();
      
    // Returning true means the WebView shows no alert dialog of its own.
    return true;
  }
}
