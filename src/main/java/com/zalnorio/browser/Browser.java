/*
 * Connects one WebView at a time to the URL bar, refresh/stop button, progress bar and favicon,
 * and forwards page, download, long-press and new-window events to an IBrowserEvents. Several tabs
 * can share one Browser: setUp installs clients on each tab's view, and updateBrowserWebView
 * switches which view is current. Callbacks from other views still keep their own loading flag,
 * tab entry and history, but leave the shared controls alone. History and bookmarks are static, so
 * every Browser shares them, and both are rebuilt together when the application object changes.
 * The view setters and setBrowserEvents should be called before start(), since most callbacks call
 * browserEvents without a null check.
 */
package com.zalnorio.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnorio.DMApplication;
import com.zalnorio.filemanager.FFileType;
import com.zalnorio.tabs.TabsManager;
import com.zalnorio.utils.EditTextBackEvent;
import com.zalnorio.utils.InvertedIndex;
import com.zalnorio.views.Home;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives a tab's WebView and the URL bar, and reports what happens to its IBrowserEvents.
 * A tap on the favicon bookmarks the page, a long press removes the bookmark.
 */
public class Browser {

    /**
     * Sent instead of the default user agent when the "request_desktop_site" preference is on at
     * setUp time; views set up before the preference changed keep the agent they had.
     */
    private static final String DESKTOP_USER_AGENT = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/120.0 Safari/537.36";

    /**
     * Updated by loadUrl, onPageStarted of the current view and updateBrowserWebView, so it
     * follows whichever tab is current.
     */
    private static String currentUrl = "";
    private static History history;
    private static Bookmarks bookmarks;
    private static Context historyContext;

    private final Context context;
    private final ImageView favicon;
    private NoZoomControllWebView webView;
    private boolean isPrivate;
    private ProgressBar progressBar;
    private EditTextBackEvent editUrl;
    private ImageView iRefreshStop;
    private Drawable dDefaultFavicon, dRefresh, dStop;
    private String bookmarkAddedMsg, bookmarkDuplicateMsg, bookmarkRemovedMsg, historyNoNextMsg, historyNoPrevMsg;
    private IBrowserEvents browserEvents;

    public Browser(Context context, NoZoomControllWebView webView, boolean isPrivate, ImageView favicon) {
        this.context = context;
        this.webView = webView;
        this.isPrivate = isPrivate;
        this.favicon = favicon;
    }

    public static void setCurrentUrl(String url) {
        currentUrl = url;
    }

    public static synchronized History getHistory() {
        // Comparing against the cached context also covers the first call, when historyContext is
        // null. History and bookmarks are always rebuilt as a pair, so getBookmarks can rely on
        // this method.
        if (history == null || historyContext != DMApplication.getApplication()) {
            historyContext = DMApplication.getApplication();
            history = new History(historyContext);
            bookmarks = new Bookmarks(historyContext);
        }
        return history;
    }

    public static Bookmarks getBookmarks() {
        // Called only for its side effect of building the shared pair if needed.
        getHistory();
        return bookmarks;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void setEditUrl(final EditTextBackEvent editUrl) {
        this.editUrl = editUrl;
        editUrl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // onPageStarted sets the bar's text only while it lacks focus, and this check
                // forwards changes only while it has focus, so navigation never triggers
                // onTextChanged.
                if (editUrl.hasFocus() && browserEvents != null) {
                    browserEvents.onTextChanged(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        editUrl.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL covers the enter key of a hardware keyboard as well as the soft
                // keyboard's Go action.
                if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_NULL) {
                    String typed = editUrl.getText().toString();
                    // Blank input is still consumed, so the keyboard stays open and nothing loads.
                    if (typed.trim().length() > 0) {
                        browserEvents.removeHomePage();
                        loadUrl(new UrlChecker(context, typed).getValidOrSearchUrl());
                        editUrl.clearFocus();
                        DMApplication.showKeyboard(editUrl, false);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    public void setdDefaultFavicon(Drawable dDefaultFavicon) {
        this.dDefaultFavicon = dDefaultFavicon;
    }

    public void setiRefreshStop(ImageView iRefreshStop) {
        this.iRefreshStop = iRefreshStop;
        iRefreshStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view's own loading flag decides the action, so the button acts on the
                // current tab's state and not on the icon shown.
                if (webView.loading) {
                    webView.stopLoading();
                    // The controls are reset right away instead of waiting for a page callback.
                    setLoading(false);
                } else {
                    webView.reload();
                }
            }
        });
    }

    public void setdRefresh(Drawable dRefresh) {
        this.dRefresh = dRefresh;
    }

    public void setdStop(Drawable dStop) {
        this.dStop = dStop;
    }

    public void setBookmarkAddedMsg(String msg) {
        bookmarkAddedMsg = msg;
    }

    public void setBookmarkDuplicateMsg(String msg) {
        bookmarkDuplicateMsg = msg;
    }

    public void setBookmarkRemovedMsg(String msg) {
        bookmarkRemovedMsg = msg;
    }

    public void setHistoryNoNextMsg(String msg) {
        historyNoNextMsg = msg;
    }

    public void setHistoryNoPrevMsg(String msg) {
        historyNoPrevMsg = msg;
    }

    public IBrowserEvents getBrowserEvents() {
        return browserEvents;
    }

    public void setBrowserEvents(IBrowserEvents browserEvents) {
        this.browserEvents = browserEvents;
    }

    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    /** Sets up the current WebView and the bookmark gestures of the favicon. */
    public void start() {
        setUp(webView);
        favicon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = webView.getUrl();
                // about:blank is excluded so an empty tab cannot be bookmarked.
                if (url != null && !url.equals("about:blank")) {
                    Bookmarks.BookmarkItem item = getBookmarks().add(webView.getTitle(), url);
                    // add returns null for a URL that is already saved, so only a new bookmark is
                    // reported to browserEvents.
                    if (item == null) {
                        toast(bookmarkDuplicateMsg);
                    } else {
                        toast(bookmarkAddedMsg);
                        browserEvents.onBookmarkItemCreated(item);
                    }
                }
            }
        });
        favicon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // getUrl is checked before the lookup, because the lookup builds an item from the
                // URL. The toast appears only when an entry was actually removed.
                if (webView.getUrl() != null && getBookmarks().remove(webView.getUrl())) {
                    toast(bookmarkRemovedMsg);
                }
                // Returning true consumes the long press, so the tap listener does not also fire.
                return true;
            }
        });
    }

    /**
     * Makes view current, for example after a tab switch. Only a new view needs its clients
     * installed, but the controls are always synced to the view's own loading flag, which its
     * callbacks kept up while it was in the background.
     */
    public void updateBrowserWebView(NoZoomControllWebView view, boolean isNew) {
        webView = view;
        if (isNew) {
            setUp(view);
        }
        setLoading(view.loading);
        if (view.getUrl() != null) {
            setCurrentUrl(view.getUrl());
        }
    }

    public void resume() {
        webView.resumeTimers();
    }

    public void loadUrl(String url) {
        // A null URL is ignored and leaves currentUrl unchanged.
        if (url != null) {
            setCurrentUrl(url);
            webView.loadUrl(url);
        }
    }

    /** Loads a page; a file of a known type other than a web page is offered for download instead. */
    public void loadUrl(String url, String type) {
        // For example, "application/pdf" of a known file type goes to onDownload with unknown
        // length -1. "text/html; charset=utf-8", or any type FFileType does not know, is loaded as
        // a page.
        if (FFileType.getFileType(type) != FFileType.UNKNOWN && !type.toLowerCase().startsWith("text/html")) {
            browserEvents.onDownload(url, webView.getSettings().getUserAgentString(), null, type, -1);
        } else {
            loadUrl(url);
        }
    }

    public boolean goBack() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // Returns false after the toast so the caller can handle a back press that has nowhere to
        // go.
        toast(historyNoPrevMsg);
        return false;
    }

    public void next() {
        if (webView.canGoForward()) {
            webView.goForward();
        } else {
            toast(historyNoNextMsg);
        }
    }

    /** For each word of the query, the set of history and bookmark pages that match it. */
    public List<Object> search(String query) {
        // A fresh index is built from history and then bookmarks on every call, so a page in both
        // lists is indexed twice.
        InvertedIndex index = new InvertedIndex();
        List<WebPageItem> pages = new ArrayList<WebPageItem>(getHistory().getItems());
        pages.addAll(getBookmarks().getItems());
        try {
            for (WebPageItem page : pages) {
                index.add(page, new String[]{"title", "url"});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return index.search(query);
    }

    private void setLoading(boolean loading) {
        webView.loading = loading;
        // The controls are optional and may still be unset, so each is checked; the loading flag
        // is kept either way.
        if (iRefreshStop != null) {
            iRefreshStop.setImageDrawable(loading ? dStop : dRefresh);
        }
        if (progressBar != null) {
            progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    private boolean keepsHistory() {
        // History is kept only when neither this browser's private flag nor the global
        // "privateMode" preference is set.
        return !isPrivate && !context.getSharedPreferences("dm_preferences", Context.MODE_PRIVATE)
                .getBoolean("privateMode", false);
    }

    private void toast(String message) {
        // An unset message shows no toast.
        if (message != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    private void setUp(final NoZoomControllWebView view) {
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        // With multiple windows on, a page opening a window reaches onCreateWindow below instead
        // of replacing the current page.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        if (context.getSharedPreferences("dm_preferences", Context.MODE_PRIVATE)
                .getBoolean("request_desktop_site", false)) {
            settings.setUserAgentString(DESKTOP_USER_AGENT);
        }
        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView v, String url, Bitmap icon) {
                // The flag is set on the view the client belongs to before the current-tab check,
                // so background tabs keep their own loading state.
                view.loading = true;
                if (v != webView) {
                    return;
                }
                setCurrentUrl(url);
                setLoading(true);
                if (favicon != null) {
                    // The default icon is shown on every new load until onReceivedIcon supplies
                    // the page's own.
                    favicon.setImageDrawable(dDefaultFavicon);
                }
                if (editUrl != null && !editUrl.hasFocus() && !url.equals("about:blank")) {
                    editUrl.setText(url);
                }
                browserEvents.onPageStarted(url);
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                // Runs for every view, current or not, so each tab's entry gets the finished title
                // and URL.
                TabsManager.updateTabContent(context, v.getTitle(), url, null, v.getId());
                view.loading = false;
                // History is recorded for background tabs too. about:blank is skipped, and
                // History.add moves a revisited URL to the front instead of duplicating it.
                if (keepsHistory() && !url.equals("about:blank")) {
                    browserEvents.onHistoryItemCreated(getHistory().add(v.getTitle(), url));
                }
                if (v != webView) {
                    return;
                }
                setLoading(false);
                browserEvents.onPageFinished(url, Browser.this);
            }
        });
        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView v, int progress) {
                if (v == webView && progressBar != null) {
                    progressBar.setProgress(progress);
                }
            }

            @Override
            public void onReceivedIcon(WebView v, Bitmap icon) {
                if (v == webView && favicon != null) {
                    favicon.setImageBitmap(icon);
                }
            }

            @Override
            public boolean onCreateWindow(WebView v, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Returning true tells the WebView the new window is handled; the new tab set up
                // from resultMsg loads its content.
                browserEvents.openNewTabFromBrowser(resultMsg);
                return true;
            }

            @Override
            public void onShowCustomView(View customView, CustomViewCallback callback) {
                // Full-screen content is forwarded only when the hosting context is Home;
                // otherwise it is not shown.
                if (context instanceof Home) {
                    ((Home) context).onShowCustomView(customView, callback);
                }
            }

            @Override
            public void onHideCustomView() {
                if (context instanceof Home) {
                    ((Home) context).onHideCustomView();
                }
            }
        });
        view.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                        long contentLength) {
                browserEvents.onDownload(url, userAgent, contentDisposition, mimetype, contentLength);
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                WebView.HitTestResult result = view.getHitTestResult();
                // Without an extra there is no URL or image address to act on, so the long press
                // is not consumed.
                if (result == null || result.getExtra() == null) {
                    return false;
                }
                switch (result.getType()) {
                    case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                        browserEvents.onLongClickOverLink(result.getExtra());
                        return true;
                    case WebView.HitTestResult.IMAGE_TYPE:
                    case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                        // The MIME type comes from the address's extension; an address without a
                        // known extension, such as one ending in a query, falls back to
                        // "image/jpeg".
                        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                                MimeTypeMap.getFileExtensionFromUrl(result.getExtra()));
                        browserEvents.onSaveImageAs(result.getExtra(), mime == null ? "image/jpeg" : mime, 0);
                        return true;
                    default:
                        // Other hit types fall through unconsumed, so the WebView's own long-press
                        // handling applies.
                        return false;
                }
            }
        });
    }
}
