/*
 * Shows a Facebook comments plugin in a WebView for the title held by App. onCreateView finds the
 * title's MEGA node path and builds a themoviedb.org tv or movie URL from it, and loadComments()
 * puts that URL into a generated HTML page. Windows the plugin opens, such as its login, go into
 * webViewPopup inside containerWebView. A non-login page title, the close_popup reload page, or a
 * createComment request removes the popup and reloads the comments after a short delay. The
 * lifecycle methods pause, resume and destroy the popup.
 */
package com.nortevia.cineathome;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.nortevia.cineathome.utils.TinyDB;

import nz.mega.sdk.MegaApiAndroid;

/**
 * A simple {@link Fragment} subclass.
 */
public class Coments extends Fragment {

    /**
     * Parent that holds popup WebViews added by onCreateWindow; the reload steps remove the popup
     * from it.
     */
    private FrameLayout containerWebView;
    /**
     * At most one popup at a time; a new window request destroys and replaces the old one.
     */
    private WebView webViewPopup;
    private WebView commentsView;

    /**
     * Stays null if there is no node or path or the lookup throws, and then loadComments() sets up
     * the WebView but loads no page.
     */
    private String postUrl;

    MegaApiAndroid megaApi;
    App app;
    /**
     * Created in onAttach and nulled in onDetach, so it is only set while the fragment is
     * attached.
     */
    TinyDB db;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        db = new TinyDB(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        db =null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.coments, container, false);

        // The App and its MegaApiAndroid are taken once, only while an activity is attached.
        if (app == null && getActivity() != null) {
            app = (App) getActivity().getApplication();
            megaApi = app.getMegaApi();
        }


        if (megaApi != null && app.getH() != null) {
            try {
                if (megaApi.getNodePath(app.getH()) != null) {
                    String path = megaApi.getNodePath(app.getH());
                    if (path.toLowerCase().contains("series")) {
                        postUrl="https://www.themoviedb.org/tv/"+app.getId();
                    } else {
                        postUrl="https://www.themoviedb.org/movie/"+app.getId();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        commentsView=(WebView)view.findViewById(R.id.commentsView);
        containerWebView=(FrameLayout)view.findViewById(R.id.webViewContainer);

        loadComments();

        return view;
    }

    /**
     * Called on first display and again by every reload step, so it reapplies the clients,
     * settings and cookie rules each time before loading.
     */
    private void loadComments(){
        if (commentsView == null) {return;}
        commentsView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        commentsView.setWebViewClient(new Coments.UriWebViewClient());
        commentsView.setWebChromeClient(new Coments.UriChromeClient());
        configureWebSettings(commentsView);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // setMixedContentMode and setAcceptThirdPartyCookies exist only from API 21, and
        // third-party cookies are off by default from that level, so they are enabled there for
        // the embedded plugin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebSettings settings = commentsView.getSettings();
            if (settings != null) {
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            }
            cookieManager.setAcceptThirdPartyCookies(commentsView, true);
        }

        if (postUrl != null) {
            // The inline script adds the SDK script tag only if no element with id
            // "facebook-jssdk" exists; the fb-comments div points at postUrl and shows 10
            // comments, newest first.
            String data = "<!doctype html>"
                    + " <html lang=\"es\">"
                    + " <head></head>"
                    + " <body>"
                    + " <div id=\"fb-root\"></div>"
                    + " <script>(function(d, s, id) {"
                    + " var js, fjs = d.getElementsByTagName(s)[0];"
                    + " if (d.getElementById(id)) return;"
                    + " js = d.createElement(s); js.id = id;"
                    + " js.src = \"//connect.facebook.net/es_LA/sdk.js#xfbml=1&version=v3.2&appId=YOUR_FACEBOOK_APP_ID\";"
                    + " fjs.parentNode.insertBefore(js, fjs);"
                    + " }(document, 'script', 'facebook-jssdk'));</script>"
                    + " <div class=\"fb-comments\" data-href=\""+postUrl+"\" data-numposts=\"10\" data-mobile=\"true\" data-order-by=\"reverse_time\"></div>"
                    + " </body> </html>";
            // The https base URL makes the protocol-relative "//connect.facebook.net" script load
            // over https.
            commentsView.loadDataWithBaseURL("https://www.themoviedb.org",data,"text/html","UTF-8", null);
            commentsView.setMinimumHeight (200);
        }
    }

    /**
     * Builds another version of the page that loads the SDK with an async script tag and shows 20
     * comments for postUrl.
     */
    private String createFacebookCommentWidget() {
        return "<!doctype html>"
                +" <html lang=\"en\"><head></head><body>"
                +" <div id=\"fb-root\"></div>\n"
                +"<script async defer crossorigin=\"anonymous\" src=\"https://connect.facebook.net/es_LA/sdk.js#xfbml=1&version=v3.2&appId=YOUR_FACEBOOK_APP_ID&autoLogAppEvents=1\"></script>" +
                "<div class=\"fb-comments\" data-href= \""+postUrl+"\"  data-numposts=\"20\"></div>"

                +"</body></html>";
    }

    /**
     * Multiple-window support together with letting JavaScript open windows is what makes the
     * plugin's popups arrive in onCreateWindow instead of being dropped.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebSettings(WebView webView) {
        if (webView != null) {
            WebSettings webSettings = webView.getSettings();
            if (webSettings != null) {
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setSupportZoom(false);
                webSettings.setBuiltInZoomControls(false);
                webSettings.setSupportMultipleWindows(true);
                webSettings.setAppCacheEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            }
        }
    }

    /**
     * Builds a scrollbar-free WebView that fills its FrameLayout parent; it needs getActivity(),
     * so it only works while attached.
     */
    private WebView createWebView(WebChromeClient chromeClient, WebViewClient client) {
        WebView webView = new WebView(getActivity());
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(client);
        webView.setWebChromeClient(chromeClient);
        webView.setLayoutParams(new FrameLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT));
        return webView;
    }

    // CUSTOM CHROME CLIENT
    class UriChromeClient extends WebChromeClient {

        /**
         * Titles other than "about:blank" that hold none of the login words ("sesión", "Log in",
         * "Log-in", "Login", "Entrar") remove the popup and reload the comments after 800 ms; a
         * login page keeps its popup open. The popup shares this same client instance.
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            log("onReceivedTitle: "+title);
            if (!title.equals("about:blank")) {
                if (!title.contains("sesión") && !title.contains("Log in") && !title.contains("Log-in") && !title.contains("Login") && !title.contains("Entrar")) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            log("RELOAD");
                            containerWebView.removeView(webViewPopup);
                            loadComments();
                        }
                    }, 800);
                }
            }
            super.onReceivedTitle(view, title);
        }

        @Override
        public void onCloseWindow(WebView view) {
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // The old popup is destroyed only when it is not the view asking for the new window.
            if (webViewPopup != null && webViewPopup != view) {
                containerWebView.removeView(webViewPopup);
                webViewPopup.destroy();
            }
            webViewPopup = createWebView(this, new WebViewClient());
            webViewPopup.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            configureWebSettings(webViewPopup);
            containerWebView.addView(webViewPopup);
            // Hands the new WebView to the engine through the transport and sends the message, so
            // the requested page loads into the popup; returning true reports the window as
            // created.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(webViewPopup);
            resultMsg.sendToTarget();
            log("????: "+resultMsg);
            return true;
        }

    }

    // CUSTOM WEB CLIENT
    private class UriWebViewClient extends WebViewClient {

        /**
         * Returns false, loading in place, only for host "m.facebook.com"; every other URL,
         * including one with no host, returns true and is not loaded in this WebView.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            log("shouldOverrideUrlLoading: "+url);
            return !"m.facebook.com".equals(host);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            log("onPageFinished: "+url);
            // The plugin's close_popup reload page ends a login flow, so the popup is dropped and
            // the comments reload after 600 ms.
            if (url.contains("/plugins/close_popup.php?reload")) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        log("RELOAD");
                        containerWebView.removeView(webViewPopup);
                        loadComments();
                    }
                }, 600);
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            // Any resource URL holding "createComment" reloads the comments after 800 ms so a
            // newly posted comment shows.
            if (url.contains("createComment")){
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        log("RELOAD");
                        containerWebView.removeView(webViewPopup);
                        loadComments();
                    }
                }, 800);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }
    }

    /**
     * Only the popup is paused here; commentsView is left running.
     */
    @Override
    public void onPause(){
        super.onPause();
        log("onPause");
        if(webViewPopup!=null)
            webViewPopup.onPause();
        if (getFragmentManager() != null){
            getActivity();
        }
    }

    /**
     * Pops every back-stack entry, then removes each attached fragment whose toString() contains
     * "Coments".
     */
    private void clearStack() {
        //Here we are clearing back stack fragment entries
        int backStackEntry = 0;
        if (getFragmentManager() != null){
            backStackEntry = getFragmentManager().getBackStackEntryCount();
        }
        // The count is taken before popping, so the loop runs once per entry that existed at the
        // start.
        if (backStackEntry > 0) {
            for (int i = 0; i < backStackEntry; i++) {
                getFragmentManager().popBackStackImmediate();
            }
        }

        //Here we are removing all the fragment that are shown here
        if (getFragmentManager() != null && getFragmentManager().getFragments() != null && getFragmentManager().getFragments().size() > 0) {
            for (int i = 0; i < getFragmentManager().getFragments().size(); i++) {
                Fragment mFragment = getFragmentManager().getFragments().get(i);
                if (mFragment != null) {
                    if (mFragment.toString().contains("Coments")){
                        getFragmentManager().beginTransaction().remove(mFragment).commit();
                    }
                    log("DESTROY FRAGMENT:? "+mFragment);
                }
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        if(webViewPopup!=null)
            webViewPopup.onResume();
    }

    /**
     * The popup is destroyed here explicitly; commentsView is part of the inflated layout.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        if(webViewPopup!=null)
            webViewPopup.destroy();
    }

    /**
     * All debug output of this fragment goes out under the tag "Coments".
     */
    public void log(String message) {
        Log.d("Coments", message);
    }
}
