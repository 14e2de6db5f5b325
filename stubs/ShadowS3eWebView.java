// Stand-in for the native side: the host implements s3eWebView's four C callbacks. This Robolectric
// shadow records each call in order, as "callback handle URL-or-text".
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(className = "s3eWebView")
public class ShadowS3eWebView
{
  public final List<String> calls = new ArrayList<String>();

  @Implementation
  protected boolean s3eWebViewLoading(int handle, String url)
  {
    calls.add("s3eWebViewLoading " + handle + " " + url);
    return false;
  }

  @Implementation
  protected boolean s3eWebViewLoaded(int handle, String url)
  {
    calls.add("s3eWebViewLoaded " + handle + " " + url);
    return false;
  }

  @Implementation
  protected void s3eWebViewFailed(int handle, String url)
  {
    calls.add("s3eWebViewFailed " + handle + " " + url);
  }

  @Implementation
  protected void s3eWebViewExec(int handle, String text)
  {
    calls.add("s3eWebViewExec " + handle + " " + text);
  }
}
