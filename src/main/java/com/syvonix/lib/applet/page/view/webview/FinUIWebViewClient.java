package com.syvonix.lib.applet.page.view.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.config.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public class FinUIWebViewClient extends WebViewClient {

  private final AppConfig appConfig;
  /**
   * Package-private and possibly null; each use here checks it.
   */
  final PageEventListener listener;

  public FinUIWebViewClient(AppConfig appConfig, PageEventListener listener) {
    this.appConfig = appConfig;
    this.listener = listener;
  }

  private WebResourceResponse resolveLocalResource(Context context, String url) {
    if (!TextUtils.isEmpty(url) && url.startsWith("finfile://")) {
      FinAppTrace.d("FinUIWebViewClient", "interceptResource mAppConfig=" + appConfig
              + " url=" + url);
      File file = new File(appConfig.getLocalFileAbsolutePath(context, url));
      return createLocalResponse(file);
    }
    return null;
  }

  @Override
  public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
    super.doUpdateVisitedHistory(webView, url, isReload);
    if (listener != null) {
      listener.onUpdateVisitedHistory(webView, url, isReload);
    }
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    super.onPageFinished(view, url);
    if (listener != null) {
      listener.onPageFinished2(view, url);
    }
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    super.onPageStarted(view, url, favicon);
    if (listener != null) {
      listener.onPageStarted2(view, url);
    }
  }

  @Override
  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    super.onReceivedError(view, errorCode, description, failingUrl);
    // On Marshmallow and above, the newer onReceivedError overload's super call also reaches this
    // one for main-frame errors, so this SDK check keeps each error reported once; here the
    // failure is always reported as main-frame.
    if (listener != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      listener.onReceivedError2(view, failingUrl, true, description);
    }
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    final String url = request.getUrl().toString();
    FinAppTrace.d("FinUIWebViewClient", "shouldInterceptRequest request url : " + url);
    WebResourceResponse response = resolveLocalResource(view.getContext(), url);
    return response == null ? super.shouldInterceptRequest(view, request) : response;
  }

  @Override
  public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    super.onReceivedError(view, request, error);
    if (listener != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // A missing error or description is reported as a null description.
      listener.onReceivedError2(view, request.getUrl().toString(), request.isForMainFrame(),
          error == null || error.getDescription() == null ? null : error.getDescription().toString());
    }
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
    FinAppTrace.d("FinUIWebViewClient", "shouldInterceptRequest url : " + url);
    WebResourceResponse response = resolveLocalResource(view.getContext(), url);
    return response == null ? super.shouldInterceptRequest(view, url) : response;
  }

  private WebResourceResponse createLocalResponse(File file) {
    if (!file.exists() && !file.isFile()) {
      FinAppTrace.e("file is not exists:" + file.getAbsolutePath());
      return null;
    }
    try {
      WebResourceResponse target = new WebResourceResponse("image/*", "UTF-8",
              new FileInputStream(file));
      Map<String, String> headerMap = new HashMap<>();
      headerMap.put("Access-Control-Allow-Origin", "*");
      headerMap.put("Access-Control-Allow-Headers", "Content-Type");
      // setResponseHeaders exists only from Lollipop, so older devices get the response without
      // these cross-origin headers.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        target.setResponseHeaders(headerMap);
      }
      return target;
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }
    return null;
  }


  /**
   * Receives page events after the base client has handled them; onReceivedError2 carries whether
   * the failed request was for the main frame.
   */
  public interface PageEventListener {
    void onPageStarted2(WebView webView, String url);

    void onPageFinished2(WebView webView, String url);

    void onReceivedError2(WebView webView, String url, boolean isForMainFrame, String desc);

    void onUpdateVisitedHistory(WebView webView, String url, boolean isReload);
  }
}
