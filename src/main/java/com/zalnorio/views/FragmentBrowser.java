/*
 * Runs a tabbed in-app web browser: each tab has its own WebView, kept in webViewsArray, and only
 * the current one, held in webView, is shown and bound to the shared Browser helper. onCreateView
 * restores tabs from preferences, builds the toolbar, purchase buttons and config-driven promos,
 * and registers receivers for tab deletion, storage clearing, download counting and new tabs. A
 * file offered by a page flows from onDownload through openDownloadDialog to a chooser whose
 * buttons enqueue, rename, open or cast it and can step an interstitial countdown. Shared state
 * such as the chooser-open flag, tab id counter and homepage timestamp lives in one
 * SharedPreferences file.
 */
package com.zalnorio.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnorio.DMApplication;
import com.zalnorio.R;
import com.zalnorio.browser.Bookmarks;
import com.zalnorio.browser.Browser;
import com.zalnorio.browser.History;
import com.zalnorio.browser.IBrowserEvents;
import com.zalnorio.browser.NoZoomControllWebView;
import com.zalnorio.browser.WebPageItem;
import com.zalnorio.download.DownloadService;
import com.zalnorio.download.IDownloadService;
import com.zalnorio.download.IDownloadingCountChangeListener;
import com.zalnorio.filemanager.FFile;
import com.zalnorio.filemanager.FFileType;
import com.zalnorio.filemanager.IFFile;
import com.zalnorio.homepage.Homepage;
import com.zalnorio.tabs.Tab;
import com.zalnorio.tabs.TabsActivity;
import com.zalnorio.tabs.TabsManager;
import com.zalnorio.utils.Animations;
import com.zalnorio.utils.EditTextBackEvent;
import com.zalnorio.utils.GTMUtils;
import com.zalnorio.utils.ToastUtils;
import com.zalnorio.videofeed.VideoPlayerFeedsActivity;
import com.zalnorio.viewers.AudioPlayerActivity;
import com.zalnorio.viewers.ImageViewerActivity;
import com.zalnorio.viewers.VideoPlayerActivity;
import com.zalnorio.views.adapters.BrowserSearchSuggestionsAdapter;
import com.quatalor.browsersdk.Fillr;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.liquidum.nativeads.LiquidumNativeAd;
import com.liquidum.nativeads.LiquidumNativeAdListener;
import com.liquidum.nativeads.LiquidumNativeAdsLoader;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Implements IBrowserEvents so the Browser helper can report downloads, address text changes, page
 * starts and finishes, link long-presses, image saves and new-window requests back to this
 * fragment. It also implements OnItemClickListener for the suggestion list, and
 * OnSharedPreferenceChangeListener so the purchase buttons follow preference writes.
 */
public class FragmentBrowser extends Fragment implements IBrowserEvents,
        OnItemClickListener, OnSharedPreferenceChangeListener {

    public static final String TAG = FragmentBrowser.class.getSimpleName();

    public static final int REQ_CODE = 2;
    public static final int DIALOG_DOWNLOAD = 99;

    /**
     * Shared helper created by the first addNewWebView call; every later tab switch re-targets it
     * through updateBrowserWebView instead of creating another one, so there is never more than
     * one helper per fragment.
     */
    private Browser browser;
    /**
     * The WebView currently in front. It is replaced on every tab switch, new tab, tab deletion
     * and homepage refresh, and it is the view the new-tab scale animation starts from, so it must
     * be set before any animated tab is opened.
     */
    private NoZoomControllWebView webView;
    private EditTextBackEvent editUrl;
    private ListView autocomplete;
    private BrowserSearchSuggestionsAdapter adapter;
    /**
     * Last text searched, or last URL loaded or offered for download. onTextChanged skips a query
     * equal to it, ignoring case, so an address-field update caused by navigation does not reopen
     * the suggestion list.
     */
    private String previousSearch = "";
    /**
     * Hosting activity, set in onAttach; context, preferences, dialogs and navigation calls all go
     * through it.
     */
    private Home home;
    /**
     * Static binder to the download service, set when the connection is made and cleared on
     * disconnect, so it is null whenever the service is not bound.
     */
    public static IDownloadService mService;
    /**
     * Last download count seen from the service; static so updateCounter can still show a value
     * while the service is unbound or its call fails.
     */
    private static int downloadsCount = 0;
    private View urlBar;
    private ImageView downloadbtn;
    private TextView counter;
    private ViewGroup mBuyLayout;
    private LinearLayout bannerLinearLayout;
    private TextView mBuyButton, mSubscribeButton, vpnBuyButton, vpnSubscribeButton, bannerButton;
    private SharedPreferences prefs;
    private RelativeLayout mainView, browserView;
    private View coverRight;
    private ProgressDialog progressDialog;
    private OnFullScreenListener fullScreenListener;
    private boolean fullScreen;
    private boolean isTablet;
    /**
     * True for free users; it gates the go-premium strip shown inside the download choosers.
     * onCreateView turns it off for premium users.
     */
    private boolean buyButtonPopupEnabled = true;
    /**
     * Single shared instance handed out by getInstance.
     */
    private static FragmentBrowser instance;
    private ImageView showMenu;
    private TextView tabsCounter;
    /**
     * Every WebView this fragment has created, in creation order. Each view's id equals the
     * webViewId of its Tab in TabsManager, and that id match is how tabs and views are paired
     * everywhere in this class.
     */
    private ArrayList<NoZoomControllWebView> webViewsArray;
    private BroadcastReceiver tabDeletedReceiver;
    private BroadcastReceiver clearWebViewsCookies;
    private BroadcastReceiver updateSearchEngine;
    private BroadcastReceiver addNewTabReceiver;
    /**
     * adsFreeCurrent counts down once per counted download. When it drops to -1 the download
     * interstitial is shown and the count restarts at adsFreeLimit when adsFreeReboot is set, or
     * parks at -2 otherwise. The value is persisted under ads_free_current so the countdown
     * survives restarts.
     */
    private boolean adsFreeEnabled = false, adsFreeReboot = false;
    /**
     * Defaults used when the countdown is not configured: a limit of 3 and -1, the value that
     * means no countdown has been stored.
     */
    private int adsFreeLimit = 3, adsFreeCurrent = -1;
    /**
     * Root of the most recently inflated overlay chooser. finish(dialoglayout) removes exactly
     * this view, so opening a new overlay replaces the reference to any earlier one.
     */
    private View dialoglayout;
    private TextView firstButton, secondButton, thirdButton, saveAsButton, titleButton;
    private TextView adsFreeBuyButton;
    private LinearLayout adsFreeLayout;
    private RelativeLayout mainLayout;
    /**
     * Per-media-type switches that decide whether showDownloadMedia shows its cast button; each is
     * read from a free-tier key and a separate premium key.
     */
    private boolean isCastboxVideoEnabled = false, isCastboxAudioEnabled = false, isCastboxImageEnabled = false;
    /**
     * URLs enqueued one by one, with the current MIME type, by the fourth choice of
     * showDownloadDialog.
     */
    private ArrayList<String> audioFiles;
    private FFile.Manager filemanager;

    // OpenX Native Ads
    private LiquidumNativeAd liquidumNativeAdFirst, liquidumNativeAdSecond;

    // Battery Notification
    private TextView battery, batteryInstall, batteryCancel;
    private RelativeLayout batteryPromo, batteryRL;
    /**
     * The battery promo is turned on by config; it appears when the charge percentage is at or
     * below batteryNotificationLevel, 20 unless config supplies another value.
     */
    private boolean batteryNotificationActive = false;
    private int batteryNotificationLevel = 20;
    private String batteryPackage, batteryText, batteryInstallText, batteryCancelText;

    // Cleaner Notification
    private TextView cleaner, cleanerInstall, cleanerCancel;
    private RelativeLayout cleanerPromo, cleanerRL;
    private boolean cleanerNotificationActive = false;
    /**
     * The cleaner promo appears once successfulDownloads, counted from addSuccessfulDownload
     * broadcasts since this fragment was created, reaches cleanerNotificationDownloads (5 unless
     * configured).
     */
    private int cleanerNotificationDownloads = 5, successfulDownloads = 0;
    /**
     * True from the start of addNewWebView until its WebView is attached and, on the animated
     * path, both animations have finished; showHomepage does nothing while it is set, so a
     * homepage refresh cannot interleave with a tab being added.
     */
    private boolean isAddingWebview = false;
    private BroadcastReceiver successfulDownloadReceiver;
    private String cleanerPackage, cleanerText, cleanerInstallText, cleanerCancelText;
    /**
     * Runs both 5-second promo polls. onDestroy removes all of its callbacks, which is what stops
     * the polls with the fragment.
     */
    private final Handler promoHandler = new Handler();

    /**
     * Preferences key holding the time, in epoch milliseconds, of the last homepage refresh; it is
     * compared with the Homepage_Timer minutes in LoadTabsFromPreferences and showHomepage.
     */
    public static final String HOMEPAGE_INTERVAL = "homepage_interval";


    boolean indexLoaded = false;

    /**
     * The host must be a Home that also implements OnFullScreenListener; otherwise one of these
     * casts throws ClassCastException as soon as the fragment attaches.
     */
    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        home = (Home) a;
        fullScreenListener = (OnFullScreenListener) a;
    }

    public Browser getBrowser() {
        return browser;
    }

    public NoZoomControllWebView getWebView() {
        return webView;
    }

    /**
     * Runs after onAttach, so home is already available for the preferences lookup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every flag, counter and saved tab read or written in this class lives in this private
        // dm_preferences file.
        prefs = home.getSharedPreferences("dm_preferences",
                Context.MODE_PRIVATE);
        // Registered here, before onCreateView finds the purchase buttons;
        // onSharedPreferenceChanged therefore returns early while both buttons are still null.
        prefs.registerOnSharedPreferenceChangeListener(this);

        isTablet = getResources().getBoolean(R.bool.isTablet);
        // runOnUiThread runs the task at once when already on the UI thread and posts it
        // otherwise, so the dialog is always built on the UI thread.
        home.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog = new ProgressDialog(home);
            }
        });
    }


    /**
     * Builds the whole browser screen. Order matters here: webViewsArray and tabsCounter must
     * exist before LoadTabsFromPreferences, because that call creates the first WebView and the
     * Browser helper, and every browser setter further down dereferences that helper.
     */
    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        mainView = (RelativeLayout) inflater.inflate(R.layout.web_browser,
                container, false);
        browserView = (RelativeLayout) mainView.findViewById(R.id.web_browser_layout);
        tabsCounter = (TextView) mainView.findViewById(R.id.tabsCounter);
        // Each feature flag reads one config key for free users and a separate _Premium key for
        // premium users. Since && binds tighter than ||, the expression means (free and free key)
        // or (premium and premium key).
        if (!DMApplication.isPremium() && GTMUtils.getBooleanValueFromKey("Battery_Notification_isActive")
                || (DMApplication.isPremium() && GTMUtils.getBooleanValueFromKey("Battery_Notification_isActive_Premium"))) {
            batteryNotificationActive = true;
            // Threshold in percent; batteryLevel compares the computed charge percentage against
            // it.
            batteryNotificationLevel = GTMUtils.getIntValueFromKey("Battery_Notification_Level");
        }
        // Promo package and texts are read only for free users and only when the configured value
        // is non-empty; otherwise the fields stay null and the promo labels show no text.
        if (!DMApplication.isPremium() && GTMUtils.getStringValueFromKey("Battery_Notification_Package_Name").length() > 0) {
            batteryPackage = GTMUtils.getStringValueFromKey("Battery_Notification_Package_Name");
        }
        if (!DMApplication.isPremium() && GTMUtils.getStringValueFromKey("Battery_Notification_Text").length() > 0) {
            batteryText = GTMUtils.getStringValueFromKey("Battery_Notification_Text");
        }
        if (!DMApplication.isPremium() && GTMUtils.getStringValueFromKey("Battery_Notification_InstallText").length() > 0) {
            batteryInstallText = GTMUtils.getStringValueFromKey("Battery_Notification_InstallText");
        }
        if (!DMApplication.isPremium() && GTMUtils.getStringValueFromKey("Battery_Notification_CancelText").length() > 0) {
            batteryCancelText = GTMUtils.getStringValueFromKey("Battery_Notification_CancelText");
        }
        // Binds the battery promo views and starts its poll; nothing here runs when the promo is
        // off, so those view fields stay null in that case.
        if (batteryNotificationActive) {
            batteryPromo = (RelativeLayout) mainView.findViewById(R.id.battery_promo);
            battery = (TextView) batteryPromo.findViewById(R.id.notification_text);
            battery.setText(batteryText);
            batteryInstall = (TextView) batteryPromo.findViewById(R.id.notification_install);
            batteryInstall.setText(batteryInstallText);
            batteryCancel = (TextView) batteryPromo.findViewById(R.id.notification_cancel);
            batteryCancel.setText(batteryCancelText);
            batteryRL = (RelativeLayout) batteryPromo.findViewById(R.id.notification_relative_layout);
            // A BatteryPopUpOpen left true by an earlier session would block every poll, so the
            // flag is reset each time the view is created.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("BatteryPopUpOpen", false);
            editor.commit();
            final Handler handler = promoHandler;
            // Poll body: it asks for a battery reading only when no reading or promo is pending
            // (BatteryPopUpOpen), the user has not dismissed the promo (BatteryPopUpCancelled) and
            // the promoted package is not installed.
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (!prefs.getBoolean("BatteryPopUpOpen", false) && !prefs.getBoolean("BatteryPopUpCancelled", false)
                            && !Home.appInstalled(home, batteryPackage)) {
                        batteryLevel();
                    }
                    // Reposts itself on every run, so the loop continues until onDestroy clears
                    // promoHandler.
                    handler.postDelayed(this, 5000);
                }
            };
            // The first check runs synchronously during onCreateView; later ones follow every 5
            // seconds.
            r.run();
        }
        // Same tier rule as the battery promo; here the threshold is a count of successful
        // downloads rather than a percentage.
        if (!DMApplication.isPremium() && GTMUtils.getBooleanValueFromKey("Cleaner_Notification_isActive")
                || (DMApplication.isPremium() && GTMUtils.getBooleanValueFromKey("Cleaner_Notification_isActive_Premium"))) {
            cleanerNotificationActive = true;
            cleanerNotificationDownloads = GTMUtils.getIntValueFromKey("Cleaner_Notification_Successful_Downloads");
        }
        if (!DMApplication.isPremium() && GTMUtils.getStringValueFromKey("Cleaner_Notification_Package_Name").length() > 0) {
            cleanerPackage = GTMUtils.getStringValueFromKey("Cleaner_Notification_Package_Name");
        }
        if (!DMApplication.isPremium() && GTMUtils.getStringValueFromKey("Cleaner_Notification_Text").length() > 0) {
            cleanerText = GTMUtils.getStringValueFromKey("Cleaner_Notification_Text");
        }
        if (!DMApplication.isPremium() && GTMUtils.getStringValueFromKey("Cleaner_Notification_InstallText").length() > 0) {
            cleanerInstallText = GTMUtils.getStringValueFromKey("Cleaner_Notification_InstallText");
        }
        if (!DMApplication.isPremium() && GTMUtils.getStringValueFromKey("Cleaner_Notification_CancelText").length() > 0) {
            cleanerCancelText = GTMUtils.getStringValueFromKey("Cleaner_Notification_CancelText");
        }
        if (cleanerNotificationActive) {
            cleanerPromo = (RelativeLayout) mainView.findViewById(R.id.cleaner_promo);
            cleaner = (TextView) cleanerPromo.findViewById(R.id.notification_text);
            cleaner.setText(cleanerText);
            cleanerInstall = (TextView) cleanerPromo.findViewById(R.id.notification_install);
            cleanerInstall.setText(cleanerInstallText);
            cleanerCancel = (TextView) cleanerPromo.findViewById(R.id.notification_cancel);
            cleanerCancel.setText(cleanerCancelText);
            cleanerRL = (RelativeLayout) cleanerPromo.findViewById(R.id.notification_relative_layout);
            // The cleaner promo reuses the notification layout, so only its icon differs from the
            // battery promo.
            ImageView img = (ImageView) cleanerPromo.findViewById(R.id.notification_icon);
            img.setImageDrawable(getResources().getDrawable(R.drawable.storage_alert));
            // Same reset as for the battery flag, so a stale CleanerPopUpOpen cannot block the
            // poll.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("CleanerPopUpOpen", false);
            editor.commit();
            final Handler handler = promoHandler;
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    // CleanerPopUpCancelled is cleared whenever the counter is at zero. Both
                    // dismiss buttons reset the counter to zero, so a dismissal holds only until
                    // the next poll, and the promo returns after another full batch; with a
                    // threshold of 5, after five more addSuccessfulDownload broadcasts.
                    if (successfulDownloads == 0) {
                        editor.putBoolean("CleanerPopUpCancelled", false);
                        editor.commit();
                    }
                    // cleanerMonitor itself compares the download count with the threshold and
                    // either shows the promo or clears the open flag again.
                    if (!prefs.getBoolean("CleanerPopUpOpen", false) && !prefs.getBoolean("CleanerPopUpCancelled", false)
                            && !Home.appInstalled(home, cleanerPackage)) {
                        cleanerMonitor();
                    }
                    handler.postDelayed(this, 5000);
                }
            };
            r.run();
        }
        // Must exist before LoadTabsFromPreferences, which adds the first WebView to it.
        webViewsArray = new ArrayList<>();

        // Creates the first WebView and, through addNewWebView's unanimated path, the Browser
        // helper that the setters below rely on.
        LoadTabsFromPreferences();
        // Handles deleteTabItem broadcasts, which carry the deleted Tab under the tab extra.
        tabDeletedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent intent) {
                final Tab currentTab = (Tab) intent.getSerializableExtra("tab");
                try {
                    // Finds the deleted tab's WebView by id and detaches it; the break right after
                    // remove keeps the for-each from advancing over the list it has just changed.
                    for (NoZoomControllWebView grabwebview : webViewsArray) {
                        if (grabwebview.getId() == currentTab.getWebViewId()) {
                            webViewsArray.remove(grabwebview);
                            browserView.removeView(grabwebview);
                            tabsCounter.setText(TabsManager.getTabs().size() + "");
                            break;
                        }
                    }
                    // When the deleted tab was current, another must take its place. The last
                    // WebView in the list becomes current; if no WebView is left (at startup only
                    // the current tab gets one), the last remaining tab gets a fresh WebView with
                    // its stored id and URL.
                    if (currentTab.isCurrent()) {
                        if (TabsManager.getTabs().size() > 0) {
                            if (webViewsArray.size() > 0) {
                                NoZoomControllWebView selectedWebview = webViewsArray.get(webViewsArray.size() - 1);
                                webView = selectedWebview;
                                // Form-fill tracking follows the visible WebView, so it is
                                // re-pointed on every switch.
                                Fillr.getInstance().trackWebView(webView);
                                selectedWebview.setVisibility(View.VISIBLE);
                                selectedWebview.bringToFront();
                                editUrl.setText(selectedWebview.getUrl());
                                // Marks the matching tab as current in TabsManager so the tab list
                                // agrees with the visible view, then re-targets the helper without
                                // reloading.
                                TabsManager.setCurrentTabFromId(selectedWebview.getId());
                                browser.updateBrowserWebView(selectedWebview, false);
                            } else {
                                Tab newLastTab = TabsManager.getTabs().get(TabsManager.getTabs().size() - 1);
                                addNewWebView(newLastTab.getUrl(), newLastTab.getWebViewId(), false, true, false);
                                TabsManager.setCurrentTab(newLastTab);
                            }
                            tabsCounter.setText(TabsManager.getTabs().size() + "");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Runs localStorage.clear() through a javascript: URL in the current WebView and in every
        // WebView in the list, so each page's local storage is emptied.
        clearWebViewsCookies = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent intent) {
                Log.i(TAG, "clearAllWebViews");
                try {
                    webView.loadUrl("javascript:localStorage.clear()");
                    if (webViewsArray.size() > 0) {
                        for (NoZoomControllWebView grabwebview : webViewsArray) {
                            grabwebview.loadUrl("javascript:localStorage.clear()");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Counts addSuccessfulDownload broadcasts for the cleaner promo; the count lives in memory
        // only and restarts at zero with each new fragment.
        successfulDownloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent intent) {
                successfulDownloads++;
            }
        };

        // Opens a blank tab with the homepage overlay, the same as the menu's add-tab item; it
        // also clears home.lock and stores the current time under time_name when a login activity
        // is present.
        addNewTabReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent intent) {
                editUrl.setText("");
                // Overlays from the old tab are removed before the new WebView is stacked on top
                // of them.
                removeHomePage();
                addNewWebView(null, -1, true, false, true);
                if (home.getLoginActivity() != null) {
                    home.lock = false;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("time_name", new Date().getTime());
                    editor.commit();
                }
            }
        };

        // All receivers go through registerAppReceiver, and each receiver registered here is
        // unregistered again in onDestroy.
        registerAppReceiver(tabDeletedReceiver, new IntentFilter("deleteTabItem"));
        registerAppReceiver(clearWebViewsCookies, new IntentFilter("clearWebViewsCookies"));
        registerAppReceiver(successfulDownloadReceiver, new IntentFilter("addSuccessfulDownload"));
        registerAppReceiver(addNewTabReceiver, new IntentFilter("addNewTabReceiver"));

        // Has an empty body but must stay registered: onDestroy unregisters it, and
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered.
        updateSearchEngine = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent intent) {
            }
        };
        registerAppReceiver(updateSearchEngine, new IntentFilter("updateSearchEngine"));

        // The callback runs when the file manager database is first created and seeds it with a
        // fixed folder tree.
        filemanager = FFile.Manager.getInstance(home, new IFFile() {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Five top-level folders, one per FFileType, each with a null parent and a
                // localized name.
                FFile video = new FFile(null, home.getResources().getString(R.string.file_manager_video), null, false, null, null, FFileType.VIDEO).create(db);
                FFile images = new FFile(null, home.getResources().getString(R.string.file_manager_images), null, false, null, null, FFileType.IMAGE).create(db);
                FFile audio = new FFile(null, home.getResources().getString(R.string.file_manager_audio), null, false, null, null, FFileType.AUDIO).create(db);
                FFile archive = new FFile(null, home.getResources().getString(R.string.file_manager_archives), null, false, null, null, FFileType.ARCHIVE).create(db);
                FFile document = new FFile(null, home.getResources().getString(R.string.file_manager_documents), null, false, null, null, FFileType.DOCUMENT).create(db);

                // Weights set their relative order, audio 1, document 2, images 3, archive 4,
                // video 5, and each folder is locked.
                audio.setWeight(1, db);
                audio.setLocked(true, db);
                document.setWeight(2, db);
                document.setLocked(true, db);
                images.setWeight(3, db);
                images.setLocked(true, db);
                archive.setWeight(4, db);
                archive.setLocked(true, db);
                video.setWeight(5, db);
                video.setLocked(true, db);

                // Each default child is created after its parent because it takes the parent's
                // generated id and copies the parent's type.
                FFile video_default = new FFile(video.getId(), home.getResources().getString(R.string.file_manager_default), null, false, null, null, video.getType()).create(db);
                FFile images_default = new FFile(images.getId(), home.getResources().getString(R.string.file_manager_default), null, false, null, null, images.getType()).create(db);
                FFile audio_default = new FFile(audio.getId(), home.getResources().getString(R.string.file_manager_default), null, false, null, null, audio.getType()).create(db);
                FFile archive_default = new FFile(archive.getId(), home.getResources().getString(R.string.file_manager_default), null, false, null, null, archive.getType()).create(db);
                FFile document_default = new FFile(document.getId(), home.getResources().getString(R.string.file_manager_default), null, false, null, null, document.getType()).create(db);

                // All default folders get weight 0, placing them first within their parents, and
                // are locked too.
                video_default.setWeight(0, db);
                video_default.setLocked(true, db);
                images_default.setWeight(0, db);
                images_default.setLocked(true, db);
                audio_default.setWeight(0, db);
                audio_default.setLocked(true, db);
                archive_default.setWeight(0, db);
                archive_default.setLocked(true, db);
                document_default.setWeight(0, db);
                document_default.setLocked(true, db);
            }
        });
        coverRight = mainView.findViewById(R.id.browser_cover_right);
        urlBar = mainView.findViewById(R.id.bar);
        downloadbtn = (ImageView) mainView.findViewById(R.id.downloadsIcon);
        counter = (TextView) mainView.findViewById(R.id.downloadsCounter);
        mBuyLayout = (ViewGroup) mainView.findViewById(R.id.buy_linearlayout);
        mBuyButton = (TextView) mBuyLayout.findViewById(R.id.buy_button);
        mSubscribeButton = (TextView) mBuyLayout.findViewById(R.id.subs_button);
        showMenu = (ImageView) mainView.findViewById(R.id.showMenu);
        vpnBuyButton = (TextView) mBuyLayout.findViewById(R.id.buy_vpn_button);
        vpnSubscribeButton = (TextView) mBuyLayout.findViewById(R.id.subs_vpn_button);
        // The vpn buttons start invisible; the upgrade-mode switch below reveals them only when
        // the promo config allows.
        vpnBuyButton.setVisibility(View.INVISIBLE);
        vpnSubscribeButton.setVisibility(View.INVISIBLE);
        bannerLinearLayout = (LinearLayout) mBuyLayout.findViewById(R.id.banner_linearlayout);
        bannerButton = (TextView) bannerLinearLayout.findViewById(R.id.banner_button);

        // Opens the tab list with request code 100; onActivityResult handles the tab chosen there
        // or a cancel.
        mainView.findViewById(R.id.tabsLayout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Home.isAdShowenNewLogic = true;
                Intent i = new Intent(home, TabsActivity.class);
                startActivityForResult(i, 100);
            }
        });
        mainView.findViewById(R.id.downloadsLayout).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Simulates a tap on the download icon before navigating, so any listener set on
                // that icon also runs.
                mainView.findViewById(R.id.downloadsIcon).performClick();
                ((Home) getActivity()).goToDownloadManager();
                DMApplication application = (DMApplication) home.getApplication();
                Tracker t = application.getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("browser")
                        .setAction("menu")
                        .setLabel("gotodownloads")
                        .build());
            }
        });
        showMenu.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showBrowserMenuPopup(v);
            }
        });
        // The right-edge cover hides itself and switches the activity back to the browser page.
        coverRight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View pView) {
                pView.setVisibility(View.GONE);
                home.goToBrowser();
            }
        });
        // Premium users never see the go-premium strip in the download choosers.
        if (DMApplication.isPremium()) {
            buyButtonPopupEnabled = false;
        }
        // Both purchase buttons log an analytics event, store mainmenu as purchase_source and then
        // open the same payment options dialog; only the logged action differs.
        mBuyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DMApplication application = (DMApplication) home.getApplication();
                Tracker t = application.getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("ads")
                        .setAction("go_premium_mainmenu")
                        .setLabel("click")
                        .build());
                Editor editor = prefs.edit();
                editor.putString("purchase_source", "mainmenu");
                editor.commit();
                home.showPaymentOptionsDialog();
            }
        });
        mSubscribeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DMApplication application = (DMApplication) home.getApplication();
                Tracker t = application.getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("ads")
                        .setAction("go_subscription_mainmenu")
                        .setLabel("click")
                        .build());
                Editor editor = prefs.edit();
                editor.putString("purchase_source", "mainmenu");
                editor.commit();
                home.showPaymentOptionsDialog();
            }
        });

        // The two vpn buttons differ only in the analytics action and the source label passed when
        // showing the other app.
        vpnBuyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DMApplication application = (DMApplication) home.getApplication();
                Tracker t = application.getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("ads")
                        .setAction("go_premium_mainmenu")
                        .setLabel("rocket_vpn_app")
                        .build());
                Home.showOtherMindgeekApp(home, "com.liquidum.rocketvpn", "buy_button_browser");
            }
        });
        vpnSubscribeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DMApplication application = (DMApplication) home.getApplication();
                Tracker t = application.getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("ads")
                        .setAction("go_subscription_mainmenu")
                        .setLabel("rocket_vpn_app")
                        .build());
                Home.showOtherMindgeekApp(home, "com.liquidum.rocketvpn", "subs_button_browser");
            }
        });

        // Free users with the browser button enabled see the strip; upgrade_choices_mode picks its
        // buttons, and any value other than 800, 801 or 802 leaves the buttons as inflated.
        if (!DMApplication.isPremium() && GTMUtils.getBooleanValueFromKey("IAP_BrowserButton_isActive")) {
            // Not-Premium user
            mBuyLayout.setVisibility(View.VISIBLE);
            mBuyButton.setEnabled(true);
            mSubscribeButton.setEnabled(true);
            vpnBuyButton.setEnabled(true);
            vpnSubscribeButton.setEnabled(true);
            // determine what to show
            switch (prefs.getInt("upgrade_choices_mode", 800)) {
                case 800:
                    // buy
                    mBuyButton.setVisibility(View.VISIBLE);
                    mSubscribeButton.setVisibility(View.GONE);
                    // A vpn button joins when its promo is on and that app is not installed, or
                    // when the if-installed variant is on regardless. Widths then split 30 % and
                    // 66 % of screen width; on a 1080 px screen that gives 324 px and 712 px, the
                    // int cast dropping the fraction of 712.8.
                    if ((GTMUtils.getBooleanValueFromKey("IAP_BrowserButton_RocketVPN_Promo_isActive") && !Home.appInstalled(home, "com.liquidum.rocketvpn"))
                            || (GTMUtils.getBooleanValueFromKey("IAP_BrowserButton_RocketVPN_Promo_isActive_ifAppInstalled"))) {
                        vpnBuyButton.setVisibility(View.VISIBLE);
                        vpnSubscribeButton.setVisibility(View.INVISIBLE);
                        vpnBuyButton.getLayoutParams().width = (int) (DMApplication.getScreenWidth() * 0.30);
                        mBuyButton.getLayoutParams().width = (int) (DMApplication.getScreenWidth() * 0.66);
                    }
                    break;
                case 801:
                    // subscription
                    mBuyButton.setVisibility(View.GONE);
                    mSubscribeButton.setVisibility(View.VISIBLE);
                    if ((GTMUtils.getBooleanValueFromKey("IAP_BrowserButton_RocketVPN_Promo_isActive") && !Home.appInstalled(home, "com.liquidum.rocketvpn"))
                            || (GTMUtils.getBooleanValueFromKey("IAP_BrowserButton_RocketVPN_Promo_isActive_ifAppInstalled"))) {
                        vpnSubscribeButton.setVisibility(View.VISIBLE);
                        vpnBuyButton.setVisibility(View.INVISIBLE);
                        vpnSubscribeButton.getLayoutParams().width = (int) (DMApplication.getScreenWidth() * 0.30);
                        mSubscribeButton.getLayoutParams().width = (int) (DMApplication.getScreenWidth() * 0.66);
                    }
                    break;
                case 802:
                    // buy and subscribe
                    mBuyButton.setVisibility(View.VISIBLE);
                    mSubscribeButton.setVisibility(View.VISIBLE);
                    if ((GTMUtils.getBooleanValueFromKey("IAP_BrowserButton_RocketVPN_Promo_isActive") && !Home.appInstalled(home, "com.liquidum.rocketvpn"))
                            || (GTMUtils.getBooleanValueFromKey("IAP_BrowserButton_RocketVPN_Promo_isActive_ifAppInstalled"))) {
                        vpnBuyButton.setVisibility(View.VISIBLE);
                        vpnSubscribeButton.setVisibility(View.VISIBLE);
                        vpnBuyButton.getLayoutParams().width = (int) (DMApplication.getScreenWidth() * 0.30);
                        mBuyButton.getLayoutParams().width = (int) (DMApplication.getScreenWidth() * 0.66);
                        vpnSubscribeButton.getLayoutParams().width = (int) (DMApplication.getScreenWidth() * 0.30);
                        mSubscribeButton.getLayoutParams().width = (int) (DMApplication.getScreenWidth() * 0.66);
                    }
                    break;
                default:
                    break;
            }
        } else {
            // Premium users see the strip only for the premium vpn promo and only if that app is
            // not installed; the vpn buy button then takes the full screen width. Everyone else
            // gets no strip.
            if (DMApplication.isPremium()
                    && GTMUtils.getBooleanValueFromKey("IAP_BrowserButton_RocketVPN_Promo_isActive_Premium")
                    && !Home.appInstalled(home, "com.liquidum.rocketvpn")) {
                mBuyLayout.setVisibility(View.VISIBLE);
                mBuyButton.setVisibility(View.GONE);
                mSubscribeButton.setVisibility(View.GONE);
                vpnSubscribeButton.setVisibility(View.GONE);
                vpnBuyButton.setVisibility(View.VISIBLE);
                vpnBuyButton.getLayoutParams().width = DMApplication.getScreenWidth();
            } else {
                mBuyLayout.setVisibility(View.GONE);
            }
        }


        // Countdown setup. adsFreeReboot is always true here, so a stored -2 counts as a finished
        // cycle and restarts at the limit, a stored 0 or more continues where it left off, and the
        // default -1 starts at the limit. With limit 3 the interstitial shows on every fourth
        // counted download: 3, 2, 1, 0, then -1.
        if ((!DMApplication.isPremium() && GTMUtils.getBooleanValueFromKey("DownloadFileInterstitial_isActive"))
                || (DMApplication.isPremium() && GTMUtils.getBooleanValueFromKey("DownloadFileInterstitial_isActive_Premium"))) {
            adsFreeEnabled = true;
            adsFreeLimit = GTMUtils.getIntValueFromKey("DownloadFileInterstitial_Counter");
            adsFreeReboot = true;
            adsFreeCurrent = adsFreeLimit;
            int fromPref = prefs.getInt("ads_free_current", -1);
            if (fromPref >= 0) {
                adsFreeCurrent = fromPref;
            } else if (fromPref < -1) {
                if (adsFreeReboot) {
                    adsFreeCurrent = adsFreeLimit;
                } else {
                    adsFreeCurrent = -1;
                }
            }
        }

        // Cast button switches, one per media type, each with its own premium key;
        // showDownloadMedia reads them.
        if ((!DMApplication.isPremium() && GTMUtils.getBooleanValueFromKey("Castbox_CastingVideoPromo_isActive"))
                || (DMApplication.isPremium() && GTMUtils.getBooleanValueFromKey("Castbox_CastingVideoPromo_isActive_Premium"))) {
            isCastboxVideoEnabled = true;
        }

        if ((!DMApplication.isPremium() && GTMUtils.getBooleanValueFromKey("Castbox_CastingAudioPromo_isActive"))
                || (DMApplication.isPremium() && GTMUtils.getBooleanValueFromKey("Castbox_CastingAudioPromo_isActive_Premium"))) {
            isCastboxAudioEnabled = true;
        }

        if ((!DMApplication.isPremium() && GTMUtils.getBooleanValueFromKey("Castbox_CastingImagePromo_isActive"))
                || (DMApplication.isPremium() && GTMUtils.getBooleanValueFromKey("Castbox_CastingImagePromo_isActive_Premium"))) {
            isCastboxImageEnabled = true;
        }

        // The suggestion list reports taps to onItemClick.
        autocomplete = (ListView) mainView.findViewById(R.id.autocomplete_listview);
        autocomplete.setOnItemClickListener(this);
        home.setfBrowserTag(this.getTag());
        // These setters need the Browser created by LoadTabsFromPreferences above; without it they
        // would dereference null.
        browser.setProgressBar((ProgressBar) mainView.findViewById(R.id.page_progress));
        editUrl = (EditTextBackEvent) mainView.findViewById(R.id.edit_url);
        browser.setEditUrl(editUrl);
        browser.setdDefaultFavicon(getResources().getDrawable(R.drawable.ic_launcher));
        browser.setiRefreshStop((ImageView) mainView.findViewById(R.id.refreshstop));
        browser.setdRefresh(getResources().getDrawable(R.drawable.icon_browser_reload));
        browser.setdStop(getResources().getDrawable(R.drawable.icon_browser_load_cancel));
        browser.setBookmarkAddedMsg(getResources().getString(R.string.web_browser_bookmark_added));
        browser.setBookmarkDuplicateMsg(getResources().getString(R.string.web_browser_bookmark_exists));
        browser.setBookmarkRemovedMsg(getResources().getString(R.string.web_browser_bookmark_removed));
        browser.setHistoryNoNextMsg(getResources().getString(R.string.history_no_next));
        browser.setHistoryNoPrevMsg(getResources().getString(R.string.history_no_previous));
        browser.setBrowserEvents(this);
        // Stops parent views from intercepting touches on the address field, so a drag inside it
        // is not taken over by a scrolling parent; returning false still lets the field handle the
        // event itself.
        editUrl.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                editUrl.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        editUrl.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focused: the field gets 3 dp left and 10 dp right margins, the favicon a 10 dp
                // left margin, and the clear button takes the right-hand slot, while refresh,
                // tabs, downloads and menu are hidden to widen the field. Tablets use fixed 50 dp
                // and 30 dp sizes; phones use wrap_content.
                if (hasFocus) {
                    int h = isTablet ? ImageViewerActivity.convertDip2Pixels(
                            home.getApplicationContext(), 50)
                            : RelativeLayout.LayoutParams.WRAP_CONTENT;
                    RelativeLayout.LayoutParams paramsFocus = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, h);
                    paramsFocus
                            .setMargins(
                                    ImageViewerActivity.convertDip2Pixels(
                                            home.getApplicationContext(), 3),
                                    0,
                                    ImageViewerActivity.convertDip2Pixels(
                                            home.getApplicationContext(), 10),
                                    0);
                    editUrl.setLayoutParams(paramsFocus);
                    RelativeLayout.LayoutParams favFocus = new RelativeLayout.LayoutParams(
                            ImageViewerActivity.convertDip2Pixels(
                                    home.getApplicationContext(), 18),
                            ImageViewerActivity.convertDip2Pixels(
                                    home.getApplicationContext(), 18));
                    favFocus.setMargins(ImageViewerActivity.convertDip2Pixels(
                            home.getApplicationContext(), 10),
                            ImageViewerActivity.convertDip2Pixels(
                                    home.getApplicationContext(), 5),
                            ImageViewerActivity.convertDip2Pixels(
                                    home.getApplicationContext(), 5),
                            ImageViewerActivity.convertDip2Pixels(
                                    home.getApplicationContext(), 5));
                    favFocus.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    favFocus.addRule(RelativeLayout.CENTER_VERTICAL);
                    mainView.findViewById(R.id.imageView1).setLayoutParams(
                            favFocus);
                    int r2f = isTablet ? ImageViewerActivity
                            .convertDip2Pixels(home.getApplicationContext(),
                                    30) : RelativeLayout.LayoutParams.WRAP_CONTENT;
                    RelativeLayout.LayoutParams refreshFocus = new RelativeLayout.LayoutParams(
                            r2f, r2f);
                    refreshFocus.setMargins(
                            ImageViewerActivity.convertDip2Pixels(
                                    home.getApplicationContext(), 5),
                            ImageViewerActivity.convertDip2Pixels(
                                    home.getApplicationContext(), 5),
                            ImageViewerActivity.convertDip2Pixels(
                                    home.getApplicationContext(), 15),
                            ImageViewerActivity.convertDip2Pixels(
                                    home.getApplicationContext(), 5));
                    refreshFocus.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    refreshFocus.addRule(RelativeLayout.CENTER_VERTICAL);
                    mainView.findViewById(R.id.clearUrl).setLayoutParams(
                            refreshFocus);
                    // The clear button appears only when there is text to clear; onTextChanged
                    // keeps it in step while typing.
                    if (editUrl.getText().length() > 0)
                        mainView.findViewById(R.id.clearUrl).setVisibility(
                                View.VISIBLE);
                    else
                        mainView.findViewById(R.id.clearUrl).setVisibility(
                                View.GONE);
                    mainView.findViewById(R.id.clearUrl).setOnClickListener(
                            new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    editUrl.setText("");
                                }
                            });
                    mainView.findViewById(R.id.refreshstop).setVisibility(
                            View.GONE);
                    mainView.findViewById(R.id.tabsLayout).setVisibility(
                            View.GONE);
                    mainView.findViewById(R.id.downloadsLayout).setVisibility(
                            View.GONE);
                    mainView.findViewById(R.id.showMenu).setVisibility(
                            View.GONE);
                } else {
                    // Unfocused: all margins return to 5 dp or zero, the refresh button regains
                    // the right slot, and the clear button gives way to the toolbar icons again.
                    int h = isTablet ? ImageViewerActivity.convertDip2Pixels(
                            home.getApplicationContext(), 50)
                            : RelativeLayout.LayoutParams.WRAP_CONTENT;
                    RelativeLayout.LayoutParams paramsFocus = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, h);
                    paramsFocus.setMargins(0, 0, 0, 0);
                    editUrl.setLayoutParams(paramsFocus);
                    RelativeLayout.LayoutParams favFocus = new RelativeLayout.LayoutParams(
                            ImageViewerActivity.convertDip2Pixels(
                                    home.getApplicationContext(), 18),
                            ImageViewerActivity.convertDip2Pixels(
                                    home.getApplicationContext(), 18));
                    favFocus.setMargins(ImageViewerActivity.convertDip2Pixels(
                            home.getApplicationContext(), 5),
                            ImageViewerActivity.convertDip2Pixels(
                                    home.getApplicationContext(), 5),
                            ImageViewerActivity.convertDip2Pixels(
                                    home.getApplicationContext(), 5),
                            ImageViewerActivity.convertDip2Pixels(
                                    home.getApplicationContext(), 5));
                    favFocus.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    favFocus.addRule(RelativeLayout.CENTER_VERTICAL);
                    mainView.findViewById(R.id.imageView1).setLayoutParams(
                            favFocus);
                    int r2f = isTablet ? ImageViewerActivity
                            .convertDip2Pixels(home.getApplicationContext(),
                                    30) : RelativeLayout.LayoutParams.WRAP_CONTENT;
                    RelativeLayout.LayoutParams refreshFocus = new RelativeLayout.LayoutParams(
                            r2f, r2f);
                    refreshFocus.setMargins(
                            ImageViewerActivity.convertDip2Pixels(
                                    home.getApplicationContext(), 5),
                            ImageViewerActivity.convertDip2Pixels(
                                    home.getApplicationContext(), 5),
                            ImageViewerActivity.convertDip2Pixels(
                                    home.getApplicationContext(), 5),
                            ImageViewerActivity.convertDip2Pixels(
                                    home.getApplicationContext(), 5));
                    refreshFocus.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    refreshFocus.addRule(RelativeLayout.CENTER_VERTICAL);
                    mainView.findViewById(R.id.refreshstop).setLayoutParams(
                            refreshFocus);
                    mainView.findViewById(R.id.clearUrl).setVisibility(
                            View.GONE);
                    mainView.findViewById(R.id.refreshstop).setVisibility(
                            View.VISIBLE);
                    mainView.findViewById(R.id.tabsLayout).setVisibility(
                            View.VISIBLE);
                    mainView.findViewById(R.id.downloadsLayout)
                            .setVisibility(View.VISIBLE);
                    mainView.findViewById(R.id.showMenu).setVisibility(View.VISIBLE);
                }
            }
        });

        browser.start();
        browser.setPrivate(false);

        // A url argument takes precedence over saved state; saved state holds the address-field
        // text written by onSaveInstanceState.
        if (getArguments() != null) {
            final String url = getArguments().getString("url");
            if (!(url == null)) {
                browser.loadUrl(url);
            }
        } else if (savedInstanceState != null
                && savedInstanceState.containsKey("url")) {
            browser.loadUrl(savedInstanceState.getString("url"));
        }

        // Preloads the two menu native ads so the first opening of the menu can already show them.
        loadOpenXNativeAds();

        return mainView;
    }

    /**
     * Decides which URL to show at startup and creates exactly one WebView for it; other saved
     * tabs get their WebView only when picked in the tab list. It ends by stamping
     * HOMEPAGE_INTERVAL, which starts a new homepage timer.
     */
    private void LoadTabsFromPreferences() {
        // Homepage_Timer is in minutes; it is converted below before being compared with elapsed
        // milliseconds.
        int timer = GTMUtils.getIntValueFromKey("Homepage_Timer");
        String url;
        String packagenames = "";
        // The home URL reports which configured packages are installed. With config a.b;c.d;e.f
        // and only a.b and e.f installed, packagenames builds a.b;e.f; and the trailing semicolon
        // is then cut, giving a.b;e.f.
        if (((!DMApplication.isPremium() && GTMUtils.getBooleanValueFromKey("Homepage_isActive"))
                || (DMApplication.isPremium() && GTMUtils.getBooleanValueFromKey("Homepage_isActive_Premium")))
                && GTMUtils.getStringValueFromKey("Homepage_InstalledApps").length() > 0) {
            String[] appsArray = GTMUtils.getStringValueFromKey("Homepage_InstalledApps").split(";");
            for (int i = 0; i < appsArray.length; i++) {
                String app = appsArray[i];
                if (Home.appInstalled(home, app)) {
                    packagenames += app + ";";
                }
            }
            if (packagenames.length() > 0) {
                packagenames = packagenames.substring(0, packagenames.length() - 1);
            }
        }
        if (packagenames.length() > 0) {
            try {
                // URL-encoding turns each semicolon into %3B, so the example above is sent as
                // a.b%3Be.f in the installed parameter.
                packagenames = URLEncoder.encode(packagenames, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            url = "http://m.portal.example/dpb" + "?installed=" + packagenames;
        } else {
            // Without installed packages, premium users start on about:blank and free users on the
            // bare homepage address.
            if (DMApplication.isPremium()) {
                url = "about:blank";
            } else {
                url = "http://m.portal.example/dpb";
            }
        }
        // Private mode keeps no tabs between sessions: the saved tabs' preview images are deleted,
        // the tab list is cleared, the stored JSON is removed (putString with null removes the
        // key) and a single new tab opens on the home URL.
        if (prefs.getBoolean("privateMode", false)) {
            Type typeToken = new TypeToken<List<Tab>>() {
            }.getType();
            // An empty stored string parses to null, which the null check below covers.
            ArrayList<Tab> loadedTabsArray = new Gson().fromJson(prefs.getString("TabsArray", ""), typeToken);
            if (loadedTabsArray != null && loadedTabsArray.size() > 0) {
                for (Tab t : loadedTabsArray) {
                    TabsManager.deleteImageFromInternalStorage(home, t.getPreviewImagePath());
                }
            }
            TabsManager.setTabs(null);
            Editor editor = prefs.edit();
            editor.putString("TabsArray", null);
            editor.commit();
            addNewWebView(url, -1, true, true, false);
        } else {
            Type typeToken = new TypeToken<List<Tab>>() {
            }.getType();
            ArrayList<Tab> loadedTabsArray = new Gson().fromJson(prefs.getString("TabsArray", ""), typeToken);
            // With saved tabs, free users get a homepage refresh once more than Homepage_Timer
            // minutes have passed: the first tab whose URL contains the homepage address is
            // reused, otherwise a new tab opens, or at the 10-tab cap the current tab's id is
            // reused. Within the timer, and always for premium users, the current tab is restored
            // as it was.
            if (loadedTabsArray != null && loadedTabsArray.size() > 0) {
                TabsManager.setTabs(loadedTabsArray);
                if (!DMApplication.isPremium()) {
                    boolean done = false;
                    // The default is now, so a missing timestamp gives an elapsed time near zero
                    // and never triggers a refresh on that launch.
                    long lastTimerDate = prefs.getLong(HOMEPAGE_INTERVAL, new Date().getTime());
                    long date = new Date().getTime();
                    long diff = date - lastTimerDate;
                    // With a 30-minute timer the threshold is 30 × 60 × 1000 = 1,800,000 ms.
                    if (diff > timer * 60 * 1000) {
                        for (Tab t : loadedTabsArray) {
                            if (t.getUrl().toLowerCase().contains("http://m.portal.example/dpb".toLowerCase())) {
                                addNewWebView(url, t.getWebViewId(), false, true, false);
                                TabsManager.setCurrentTabFromId(t.getWebViewId());
                                done = true;
                                break;
                            }
                        }
                        if (!done) {
                            // 10 is the same tab cap that addNewWebView enforces for non-restored
                            // tabs.
                            if (loadedTabsArray.size() < 10) {
                                addNewWebView(url, -1, true, true, false);
                            } else {
                                Tab currentTab = TabsManager.getCurrentTab();
                                addNewWebView(url, currentTab.getWebViewId(), false, true, false);
                            }
                        }
                    } else {
                        Tab currentTab = TabsManager.getCurrentTab();
                        addNewWebView(currentTab.getUrl(), currentTab.getWebViewId(), false, true, false);
                    }
                } else {
                    Tab currentTab = TabsManager.getCurrentTab();
                    addNewWebView(currentTab.getUrl(), currentTab.getWebViewId(), false, true, false);
                }
            } else {
                // No saved tabs: the first tab opens on the home URL and is registered as a new
                // tab.
                addNewWebView(url, -1, true, true, false);
            }
        }
        Editor editor = prefs.edit();
        editor.putLong(HOMEPAGE_INTERVAL, new Date().getTime());
        editor.commit();
    }

    /**
     * Creates a WebView for a tab and makes it current. webviewId -1 draws a new id; newTab
     * registers a TabsManager entry; fromSavedTabs skips the 10-tab check and the animation;
     * addHomePageToBrowser stacks the homepage overlay on it. The animated path starts from the
     * current webView, so it needs one; the startup call always takes the unanimated path.
     */
    private void addNewWebView(final String url, int webviewId, boolean newTab, final boolean fromSavedTabs, final boolean addHomePageToBrowser) {
        // The cap counts TabsManager entries, not WebViews; restoring saved tabs is exempt so an
        // existing full list can still be shown.
        if ((TabsManager.getTabs().size() >= 10) && !fromSavedTabs) {
            AlertDialog dialog = new AlertDialog.Builder(home).create();
            dialog.setMessage(getResources().getString(R.string.tabs_limit) + " 10");
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            dialog.show();
        } else {
            // Cleared once the new WebView is ready, at the end of whichever path runs below.
            isAddingWebview = true;

            // Ids come from a persisted counter so they stay unique across launches: unset (-1)
            // gives 1, and a stored 4 gives 5. The id also becomes the WebView's view id and the
            // tab's key.
            if (webviewId == -1) {
                int lastId = prefs.getInt("webViewIdCounter", -1);
                int newId;
                if (lastId > -1) {
                    newId = lastId + 1;
                } else {
                    newId = 1;
                }
                Editor editor = prefs.edit();
                editor.putInt("webViewIdCounter", newId);
                editor.commit();
                webviewId = newId;
            }

            final NoZoomControllWebView webviewCreated = new NoZoomControllWebView(home);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // Placed under the page progress bar and filling the rest of browserView.
            layoutParams.addRule(RelativeLayout.BELOW, R.id.page_progress);
            webviewCreated.setLayoutParams(layoutParams);
            webviewCreated.setId(webviewId);
            // Hides every other WebView; the current one stays visible so the shrink animation can
            // run on it. On the very first call the list is empty, so webView is not read.
            for (NoZoomControllWebView webviewToHide : webViewsArray) {
                if (webView.getId() != webviewToHide.getId()) {
                    webviewToHide.setVisibility(View.GONE);
                }
            }
            // Added to the list before it is attached to browserView, so lookups by id already
            // find it.
            webViewsArray.add(webviewCreated);

            // A new tab without a URL is registered as about:blank, and the counter label is
            // refreshed immediately.
            if (newTab) {
                if (url == null) {
                    TabsManager.addTab(home, "about:blank", "about:blank", true, null, webviewId);
                } else {
                    TabsManager.addTab(home, url, url, true, null, webviewId);
                }
                webviewCreated.setVisibility(View.VISIBLE);
                webviewCreated.bringToFront();
                tabsCounter.setText(TabsManager.getTabs().size() + "");
            }

            // Animated path: the current page shrinks to 80 % about its centre over 400 ms; when
            // that ends the new WebView is attached and browserView slides up from one screen
            // height below over another 400 ms, and only after that is the URL loaded.
            if (!fromSavedTabs) {
                ScaleAnimation scale = new ScaleAnimation(1.0f, 0.8f, 1.0f, 0.8f, Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.5f);
                scale.setDuration(400L);
                final TranslateAnimation transAnimationUp = new TranslateAnimation(0, 0, DMApplication.getScreenHeight(), 0);
                transAnimationUp.setDuration(400L);
                transAnimationUp.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        if (browser != null) {
                            browser.updateBrowserWebView(webView, true);
                            // No URL only records about:blank as the current URL; a real URL loads
                            // only when a network is connected.
                            if (url != null) {
                                if (connectedToNetwork()) {
                                    browser.loadUrl(url);
                                }
                            } else {
                                Browser.setCurrentUrl("about:blank");
                            }
                        } else {
                            // When no helper exists yet, the new WebView becomes its first target.
                            browser = new Browser(home, webView, false,
                                    (ImageView) mainView.findViewById(R.id.imageView1));
                            if (fromSavedTabs) {
                                if (url != null) {
                                    if (connectedToNetwork()) {
                                        browser.loadUrl(url);
                                    }
                                } else {
                                    browser.loadUrl("about:blank");
                                }
                            }
                        }
                        isAddingWebview = false;
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                    }
                });

                // Every WebView shown through this path is flagged as having a homepage;
                // onActivityResult uses the flag to re-add the overlay when a blank tab is
                // selected again.
                scale.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        webviewCreated.setHasHomepage(true);
                        webView = webviewCreated;
                        browserView.addView(webView);
                        if (addHomePageToBrowser)
                            addHomePage();
                        Fillr.getInstance().trackWebView(webView);
                        browserView.startAnimation(transAnimationUp);
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                    }
                });
                // Runs on the outgoing WebView, which must already exist here.
                webView.startAnimation(scale);
            } else {
                // Unanimated path: the WebView is swapped in at once, and when no helper exists it
                // is created synchronously, so the helper is ready by the time this method
                // returns; the URL loads only when a network is connected.
                webView = webviewCreated;
                browserView.addView(webView);
                Fillr.getInstance().trackWebView(webView);
                if (browser != null) {
                    browser.updateBrowserWebView(webView, true);
                    if (connectedToNetwork()) {
                        browser.loadUrl(url);
                    }
                } else {
                    browser = new Browser(home, webView, false, (ImageView) mainView.findViewById(R.id.imageView1));
                    if (fromSavedTabs) {
                        if (connectedToNetwork()) {
                            browser.loadUrl(url);
                        }
                    }
                }
                isAddingWebview = false;
            }
        }
    }

    /**
     * Brings the first tab whose URL contains the homepage address to the front, loads the given
     * string into it as a URL and shows that string in the address field. Premium users are
     * skipped, and nothing happens when no such tab or no WebView with its id exists.
     */
    public void reloadHomePage(String packagenames) {
        if (!DMApplication.isPremium()) {
            for (Tab t : TabsManager.getTabs()) {
                if (t.getUrl().toLowerCase().contains("http://m.portal.example/dpb".toLowerCase())) {
                    TabsManager.setCurrentTabFromId(t.getWebViewId());
                    for (NoZoomControllWebView grabwebview : webViewsArray) {
                        if (grabwebview.getId() == t.getWebViewId()) {
                            browser.updateBrowserWebView(grabwebview, false);
                            removeHomePage();
                            grabwebview.setVisibility(View.VISIBLE);
                            grabwebview.bringToFront();
                            browser.loadUrl(packagenames);
                            editUrl.setText(packagenames);

                        }
                    }
                    // Only the first matching tab is handled.
                    break;
                }
            }
        }
    }

    /**
     * Called from onResume. Once more than Homepage_Timer minutes have passed since the stored
     * timestamp, the homepage tab is refreshed with a newly built home URL and the timestamp is
     * reset; before that, or while addNewWebView is still running, it does nothing.
     */
    public void showHomepage() {
        if (!isAddingWebview) {
            int timer = GTMUtils.getIntValueFromKey("Homepage_Timer");
            String url;
            String packagenames = "";
            // Builds the home URL with the same installed-packages rule as
            // LoadTabsFromPreferences.
            if (((!DMApplication.isPremium() && GTMUtils.getBooleanValueFromKey("Homepage_isActive"))
                    || (DMApplication.isPremium() && GTMUtils.getBooleanValueFromKey("Homepage_isActive_Premium")))
                    && GTMUtils.getStringValueFromKey("Homepage_InstalledApps").length() > 0) {
                String[] appsArray = GTMUtils.getStringValueFromKey("Homepage_InstalledApps").split(";");
                for (int i = 0; i < appsArray.length; i++) {
                    String app = appsArray[i];
                    if (Home.appInstalled(home, app)) {
                        packagenames += app + ";";
                    }
                }
                if (packagenames.length() > 0) {
                    packagenames = packagenames.substring(0, packagenames.length() - 1);
                }
            }
            if (packagenames.length() > 0) {
                try {
                    packagenames = URLEncoder.encode(packagenames, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                url = "http://m.portal.example/dpb" + "?installed=" + packagenames;
            } else {
                if (DMApplication.isPremium()) {
                    url = "about:blank";
                } else {
                    url = "http://m.portal.example/dpb";
                }
            }
            long lastTimerDate = prefs.getLong(HOMEPAGE_INTERVAL, new Date().getTime());
            long date = new Date().getTime();
            long diff = date - lastTimerDate;
            if (diff > timer * 60 * 1000) {
                // Overlays are removed before the tabs are switched.
                removeHomePage();
                try {
                    boolean done = false;
                    // Every WebView whose URL contains the homepage address is shown, made
                    // current, updated in TabsManager and reloaded; all others are hidden. If
                    // several match, each is handled in turn and the last one in the list ends up
                    // current.
                    for (NoZoomControllWebView loopWebView : webViewsArray) {
                        if (loopWebView.getUrl() != null) {
                            if (loopWebView.getUrl().toLowerCase().contains("http://m.portal.example/dpb".toLowerCase())) {
                                loopWebView.setVisibility(View.VISIBLE);
                                loopWebView.bringToFront();
                                browser.updateBrowserWebView(loopWebView, false);
                                webView = loopWebView;
                                Fillr.getInstance().trackWebView(webView);
                                editUrl.setText(url);
                                TabsManager.setCurrentTabFromId(loopWebView.getId());
                                TabsManager.updateTabContent(home, url, url, null, loopWebView.getId());
                                browser.loadUrl(url);
                                done = true;
                            } else {
                                loopWebView.setVisibility(View.GONE);
                            }
                        } else {
                            loopWebView.setVisibility(View.GONE);
                        }
                    }

                    // No homepage WebView: a new tab opens while fewer than 10 tabs exist; at the
                    // cap, the first WebView in the list is reused for the homepage and its tab
                    // content updated.
                    if (!done) {
                        if (TabsManager.getTabs().size() < 10) {
                            addNewWebView(url, -1, true, true, false);
                        } else {
                            NoZoomControllWebView loopWebView = webViewsArray.get(0);
                            loopWebView.setVisibility(View.VISIBLE);
                            loopWebView.bringToFront();
                            browser.updateBrowserWebView(loopWebView, false);
                            webView = loopWebView;
                            Fillr.getInstance().trackWebView(webView);
                            editUrl.setText(url);
                            TabsManager.setCurrentTabFromId(loopWebView.getId());
                            TabsManager.updateTabContent(home, url, url, null, loopWebView.getId());
                            browser.loadUrl(url);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The timestamp resets only after a refresh, so the next refresh is due a full
                // timer later.
                Editor editor = prefs.edit();
                editor.putLong(HOMEPAGE_INTERVAL, new Date().getTime());
                editor.commit();
            }
        }
    }

    /**
     * For free users, stacks a Homepage view bound to the current webView on top of browserView;
     * it receives the helper's browser events listener.
     */
    @Override
    public void addHomePage() {
        if (!DMApplication.isPremium()) {
            Homepage webPage = new Homepage(home, webView);
            Homepage.setBrowserEventsListener(browser.getBrowserEvents());
            browserView.addView(webPage);
        }
    }

    /**
     * Removes Homepage overlays from browserView after clearing each one's ad; premium users never
     * get an overlay, so nothing happens for them.
     */
    @Override
    public void removeHomePage() {
        if (!DMApplication.isPremium()) {
            for (int i = 0; i < browserView.getChildCount(); i++) {
                View child = browserView.getChildAt(i);
                if (child instanceof Homepage) {
                    Homepage hp = (Homepage) child;
                    hp.clearAd();
                    browserView.removeView(child);
                }
            }
        }
    }

    @Override
    public void onBookmarkItemCreated(Bookmarks.BookmarkItem bookmarkItem) {
    }

    /**
     * Called by the helper when a page offers a file. The title reads as the localized type
     * followed by the file-found message.
     */
    @Override
    public void onDownload(final String url, String userAgent,
                           final String contentDisposition, final String mimetype,
                           final long contentLength) {
        // previousSearch takes the URL so the address update this causes does not trigger
        // suggestions.
        previousSearch = url;
        hideSearchResults(null);
        Resources res = home.getResources();
        final String message = res.getString(R.string.web_browser_file_found);
        String fileType = getFileTypeString(mimetype);
        final String title = String.format("%s %s", fileType, message);
        // The chooser opens only for a known file type and when download_dialog_open is not
        // already set, so a second offer arriving while a chooser is showing is dropped.
        if ((FFileType.getFileType(mimetype) != FFileType.UNKNOWN) && !prefs.getBoolean("download_dialog_open", false)) {
            openDownloadDialog(title, url, mimetype, contentLength);
        }

        hideSearchResults(null);
    }

    /**
     * List chooser: index 0 downloads, 1 asks for a file name, 2 opens the file, 3 enqueues every
     * URL in audioFiles. Each choice first clears download_dialog_open, and a cancel clears it
     * too, so a later offer can open a chooser again.
     */
    private void showDownloadDialog(final String title, final String url,
                                    final String mimetype, final long contentLength,
                                    final String[] items) {
        hideSearchResults(null);
        AlertDialog dialog;
            dialog = new AlertDialog.Builder(home)
                    .setTitle(title)
                    .setItems(items,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    previousSearch = url;
                                    hideSearchResults(null);
                                    Editor dialogEditor = prefs.edit();
                                    dialogEditor.putBoolean("download_dialog_open", false);
                                    dialogEditor.commit();
                                    switch (which) {
                                        case 0:  // download
                                            DMApplication application = (DMApplication) home.getApplication();
                                            Tracker t = application.getTracker();
                                            t.send(new HitBuilders.EventBuilder()
                                                    .setCategory("browser")
                                                    .setAction("file_found")
                                                    .setLabel("download")
                                                    .build());
                                            // Large-file check: on a mobile network, with
                                            // largeFilesOnWifi set and at least 20971520 bytes (20
                                            // × 1024 × 1024, 20 MiB), the user confirms first. The
                                            // positive button, labelled no, only closes; the
                                            // negative one, labelled yes, enqueues and turns
                                            // largeFilesOnWifi off for later downloads.
                                            if (DownloadService.isInMobileNetwork(home)
                                                    && prefs.getBoolean("largeFilesOnWifi", false)
                                                    && contentLength >= 20971520L) {
                                                new AlertDialog.Builder(home)
                                                        .setMessage(
                                                                home.getResources().getString(
                                                                        R.string.cellular_data_file_over_20)
                                                                        + "\n"
                                                                        + home.getResources().getString(
                                                                        R.string.cellular_data_continue))
                                                        .setPositiveButton(home.getResources().getString(
                                                                R.string.cellular_data_no), null)
                                                        .setNegativeButton(
                                                                home.getResources().getString(
                                                                        R.string.cellular_data_yes),
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int which) {
                                                                        home.enqueueUrl(url, mimetype);
                                                                        Editor editor = prefs.edit();
                                                                        editor.putBoolean(
                                                                                "largeFilesOnWifi",
                                                                                false);
                                                                        editor.commit();
                                                                    }
                                                                }).create().show();
                                            } else {
                                                home.enqueueUrl(url, mimetype);
                                            }
                                            break;

                                        case 1:  // save as
                                            DMApplication application1 = (DMApplication) home.getApplication();
                                            Tracker t1 = application1.getTracker();
                                            t1.send(new HitBuilders.EventBuilder()
                                                    .setCategory("browser")
                                                    .setAction("file_found")
                                                    .setLabel("download_as")
                                                    .build());
                                            // The new-folder layout is reused as a file-name
                                            // prompt, prefilled with the name derived from the URL
                                            // and fully selected so typing replaces it.
                                            View dialoglayout = LayoutInflater.from(
                                                    home).inflate(
                                                    R.layout.dialog_new_folder, null);
                                            final EditText renameText = (EditText) dialoglayout
                                                    .findViewById(R.id.new_folder_name);
                                            renameText.setText(DownloadService
                                                    .getFileNameFromUrl(url));
                                            renameText.selectAll();
                                            Dialog renameDialog = new AlertDialog.Builder(
                                                    home).setTitle(R.string.saveAs)
                                                    .setView(dialoglayout)
                                                    .setPositiveButton(R.string.ok,
                                                            new DialogInterface.OnClickListener() {

                                                                @Override
                                                                public void onClick(
                                                                        DialogInterface dialog,
                                                                        int which) {
                                                                    String filename = renameText
                                                                            .getText()
                                                                            .toString();
                                                                    // Empty names, and names made only of space
                                                                    // characters such as three spaces, are refused with
                                                                    // a toast and nothing is enqueued.
                                                                    if (filename.equals("")
                                                                            || filename.replace(
                                                                            " ", "").length() == 0) {
                                                                        ToastUtils
                                                                                .displayShort(
                                                                                        home,
                                                                                        R.string.file_manager_name_cannot_be_empty);
                                                                    } else {
                                                                        home.enqueueUrl(url,
                                                                                filename,
                                                                                mimetype);
                                                                    }
                                                                }
                                                            })
                                                    .setNegativeButton(R.string.cancel,
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(
                                                                        DialogInterface dialog,
                                                                        int which) {
                                                                }
                                                            }).create();

                                            // The keyboard is requested only once the dialog is on
                                            // screen, so the field exists in a window.
                                            renameDialog
                                                    .setOnShowListener(new OnShowListener() {
                                                        @Override
                                                        public void onShow(
                                                                DialogInterface dialog) {
                                                            DMApplication.showKeyboard(
                                                                    renameText,
                                                                    true);
                                                        }
                                                    });
                                            renameDialog.show();
                                            break;

                                        case 2: // openfile
                                            DMApplication application2 = (DMApplication) home.getApplication();
                                            Tracker t2 = application2.getTracker();
                                            t2.send(new HitBuilders.EventBuilder()
                                                    .setCategory("browser")
                                                    .setAction("file_found")
                                                    .setLabel("open")
                                                    .build());
                                            Home.isAdShowenNewLogic = true;
                                            // Video opens through a second dialog that chooses
                                            // between the in-app player and the external cast app.
                                            // Transient music focus is requested first, so other
                                            // players that honour audio focus pause or duck.
                                            if (FFileType.getFileType(mimetype) == FFileType.VIDEO) {
                                                try {
                                                    AudioManager am = (AudioManager) home.getSystemService(Context.AUDIO_SERVICE);
                                                    am.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
                                                        @Override
                                                        public void onAudioFocusChange(int focusChange) {
                                                        }
                                                    }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                LayoutInflater inflater = home.getLayoutInflater();
                                                final View dialoglayout2 = inflater.inflate(R.layout.browser_openwith_dialog, null);
                                                AlertDialog.Builder builder = new AlertDialog.Builder(home);
                                                builder.setView(dialoglayout2);
                                                builder.setTitle(R.string.browser_openvideo_title);
                                                builder.setCancelable(true);
                                                final AlertDialog alertDialog = builder.create();
                                                alertDialog.show();
                                                alertDialog.findViewById(R.id.downloader_layout).setOnClickListener(new OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        alertDialog.dismiss();
                                                        DMApplication application3 = (DMApplication) home.getApplication();
                                                        Tracker t = application3.getTracker();
                                                        t.send(new HitBuilders.EventBuilder()
                                                                .setCategory("open_with_dialog")
                                                                .setAction("downloader_app")
                                                                .setLabel("click")
                                                                .build());
                                                        Intent intent = new Intent(home, VideoPlayerActivity.class);
                                                        intent.putExtra("remoteUrl", url);
                                                        startActivity(intent);
                                                    }
                                                });
                                                alertDialog.findViewById(R.id.castbox_layout).setOnClickListener(new OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        alertDialog.dismiss();
                                                        DMApplication application3 = (DMApplication) home.getApplication();
                                                        Tracker t = application3.getTracker();
                                                        t.send(new HitBuilders.EventBuilder()
                                                                .setCategory("open_with_dialog")
                                                                .setAction("castbox_app")
                                                                .setLabel("click")
                                                                .build());
                                                        Home.showCastboxApp(home, url, "video");
                                                    }
                                                });
                                            } else {
                                                // Other types go to any app registered for
                                                // ACTION_VIEW with this URL and MIME type; if none
                                                // resolves, startActivity throws, the failure is
                                                // logged and the dialog is dismissed.
                                                try {
                                                    Intent view = new Intent(
                                                            Intent.ACTION_VIEW);
                                                    view.setDataAndType(
                                                            Uri.parse(url),
                                                            mimetype);
                                                    view.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    startActivity(view);
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                    Log.w(TAG,
                                                            "Couldn't find activity to view mimetype: "
                                                                    + mimetype);
                                                    dialog.dismiss();
                                                }
                                            }
                                            break;

                                        // Each URL in the list is enqueued with the MIME type of
                                        // the current offer.
                                        case 3:
                                            for (String url : audioFiles) {
                                                home.enqueueUrl(url, mimetype);
                                            }
                                            break;
                                    }
                                }
                            }).create();
        dialog.show();
        // Back presses and outside taps that cancel the dialog also clear the open flag.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Editor editor = prefs.edit();
                editor.putBoolean("download_dialog_open", false);
                editor.commit();
            }
        });
    }

    @Override
    public void onHistoryItemCreated(History.HistoryItem historyItem) {

    }

    /**
     * Dialog chooser with open, download and cast buttons, plus download-as for documents and
     * archives and a go-premium strip for videos when enabled. Each button dismisses the dialog
     * and clears download_dialog_open before acting. Only video downloads step the interstitial
     * countdown here.
     */
    private void showDownloadDialogForMedia(String title, final String url, final String mimetype, final long contentLength) {
        hideSearchResults(null);
        LayoutInflater inflater = home.getLayoutInflater();
        final View dialoglayout = inflater.inflate(R.layout.browser_download_video_popup, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(home);
        builder.setView(dialoglayout);
        builder.setTitle(title);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // The go-premium strip appears only for free users and only for video files.
        if (buyButtonPopupEnabled && FFileType.getFileType(mimetype) == FFileType.VIDEO) {
            alertDialog.findViewById(R.id.buyButtonLayout).setVisibility(View.VISIBLE);
            alertDialog.findViewById(R.id.buyButtonLayout).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    previousSearch = url;
                    hideSearchResults(null);
                    Editor editor = prefs.edit();
                    editor.putBoolean("download_dialog_open", false);
                    editor.commit();
                    DMApplication application = (DMApplication) home.getApplication();
                    Tracker t = application.getTracker();
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("ads")
                            .setAction("go_premium_adsfree")
                            .setLabel("click")
                            .build());
                    editor.putString("purchase_source", "go_premium_adsfree");
                    editor.commit();
                    home.showPaymentOptionsDialog();
                }
            });
        }
        alertDialog.findViewById(R.id.media_popup_open).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                previousSearch = url;
                hideSearchResults(null);
                Editor editor = prefs.edit();
                editor.putBoolean("download_dialog_open", false);
                editor.commit();
                DMApplication application = (DMApplication) home.getApplication();
                Tracker t = application.getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("browser")
                        .setAction("file_found")
                        .setLabel("open")
                        .build());
                Home.isAdShowenNewLogic = true;
                // Open picks the in-app viewer by type: the video player after requesting
                // transient audio focus, otherwise the image viewer or audio player; any other
                // type opens nothing.
                if (FFileType.getFileType(mimetype) == FFileType.VIDEO) {
                    try {
                        AudioManager am = (AudioManager) home.getSystemService(Context.AUDIO_SERVICE);
                        am.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
                            @Override
                            public void onAudioFocusChange(int focusChange) {
                            }
                        }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent(home, VideoPlayerActivity.class);
                    intent.putExtra("remoteUrl", url);
                    startActivity(intent);
                } else if (FFileType.getFileType(mimetype) == FFileType.IMAGE) {
                    Intent intent = new Intent(home, ImageViewerActivity.class);
                    intent.putExtra("remoteUrl", url);
                    startActivity(intent);
                } else if (FFileType.getFileType(mimetype) == FFileType.AUDIO) {
                    Intent intent = new Intent(home, AudioPlayerActivity.class);
                    intent.putExtra("remoteUrl", url);
                    startActivity(intent);
                }
            }
        });
        alertDialog.findViewById(R.id.media_popup_download).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                previousSearch = url;
                hideSearchResults(null);
                Editor editor = prefs.edit();
                editor.putBoolean("download_dialog_open", false);
                editor.commit();
                DMApplication application = (DMApplication) home.getApplication();
                Tracker t = application.getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("browser")
                        .setAction("file_found")
                        .setLabel("download")
                        .build());
                // Same 20 MiB mobile-network confirmation as in showDownloadDialog; the countdown
                // is stepped only once the download is actually enqueued.
                if (DownloadService.isInMobileNetwork(home)
                        && prefs.getBoolean("largeFilesOnWifi", false)
                        && contentLength >= 20971520L) {
                    new AlertDialog.Builder(home)
                            .setMessage(
                                    home.getResources().getString(
                                            R.string.cellular_data_file_over_20)
                                            + "\n"
                                            + home.getResources().getString(
                                            R.string.cellular_data_continue))
                            .setPositiveButton(home.getResources().getString(
                                    R.string.cellular_data_no), null)
                            .setNegativeButton(
                                    home.getResources().getString(
                                            R.string.cellular_data_yes),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            home.enqueueUrl(url, mimetype);
                                            Editor editor = prefs.edit();
                                            editor.putBoolean(
                                                    "largeFilesOnWifi",
                                                    false);
                                            editor.commit();
                                            // Countdown step for videos only: at 0 the decrement
                                            // gives -1, the interstitial shows and the count
                                            // restarts at adsFreeLimit; the new value is persisted
                                            // under ads_free_current either way.
                                            if (adsFreeEnabled) {
                                                if (FFileType.getFileType(mimetype) == FFileType.VIDEO) {
                                                    adsFreeCurrent--;
                                                    if (adsFreeCurrent == -1) {
                                                        if (adsFreeReboot) {
                                                            adsFreeCurrent = adsFreeLimit;
                                                        } else {
                                                            adsFreeCurrent = -2;
                                                        }
                                                        home.showDownloadInterstitial();
                                                    }
                                                    editor.putInt("ads_free_current", adsFreeCurrent);
                                                    editor.commit();
                                                }
                                            }
                                        }
                                    }).create().show();
                } else {
                    home.enqueueUrl(url, mimetype);
                    if (adsFreeEnabled) {
                        if (FFileType.getFileType(mimetype) == FFileType.VIDEO) {
                            adsFreeCurrent--;
                            if (adsFreeCurrent == -1) {
                                if (adsFreeReboot) {
                                    adsFreeCurrent = adsFreeLimit;
                                } else {
                                    adsFreeCurrent = -2;
                                }
                                home.showDownloadInterstitial();
                            }
                            editor.putInt("ads_free_current", adsFreeCurrent);
                            editor.commit();
                        }
                    }
                }
            }
        });
        // Documents and archives have no cast button; they get download-as instead, whose rename
        // prompt closes this dialog only after a non-blank name has been enqueued.
        if (FFileType.getFileType(mimetype) == FFileType.DOCUMENT || FFileType.getFileType(mimetype) == FFileType.ARCHIVE) {
            alertDialog.findViewById(R.id.media_popup_cast).setVisibility(View.GONE);
            alertDialog.findViewById(R.id.view4).setVisibility(View.VISIBLE);
            alertDialog.findViewById(R.id.media_popup_download_as).setVisibility(View.VISIBLE);
            alertDialog.findViewById(R.id.media_popup_download_as).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DMApplication application1 = (DMApplication) home.getApplication();
                    Tracker t1 = application1.getTracker();
                    t1.send(new HitBuilders.EventBuilder()
                            .setCategory("browser")
                            .setAction("file_found")
                            .setLabel("download_as")
                            .build());
                    View dialoglayout = LayoutInflater.from(
                            home).inflate(R.layout.dialog_new_folder,
                            null);
                    final EditText renameText = (EditText) dialoglayout
                            .findViewById(R.id.new_folder_name);
                    renameText.setText(DownloadService
                            .getFileNameFromUrl(url));
                    renameText.selectAll();
                    Dialog renameDialog = new AlertDialog.Builder(
                            home).setTitle(R.string.saveAs)
                            .setView(dialoglayout)
                            .setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            String filename = renameText
                                                    .getText().toString();
                                            if (filename
                                                    .equals("")
                                                    || filename.replace(
                                                    " ", "")
                                                    .length() == 0) {
                                                ToastUtils
                                                        .displayShort(
                                                                home,
                                                                R.string.file_manager_name_cannot_be_empty);
                                            } else {
                                                home.enqueueUrl(
                                                        url,
                                                        filename,
                                                        mimetype);

                                                alertDialog.dismiss();
                                                previousSearch = url;
                                                hideSearchResults(null);
                                                Editor editor = prefs.edit();
                                                editor.putBoolean("download_dialog_open", false);
                                                editor.commit();
                                                if (adsFreeEnabled) {
                                                    if (FFileType.getFileType(mimetype) == FFileType.VIDEO) {
                                                        adsFreeCurrent--;
                                                        if (adsFreeCurrent == -1) {
                                                            if (adsFreeReboot) {
                                                                adsFreeCurrent = adsFreeLimit;
                                                            } else {
                                                                adsFreeCurrent = -2;
                                                            }
                                                            home.showDownloadInterstitial();
                                                        }
                                                        editor.putInt("ads_free_current", adsFreeCurrent);
                                                        editor.commit();
                                                    }
                                                }
                                            }
                                        }
                                    })
                            .setNegativeButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                        }
                                    }).create();

                    renameDialog
                            .setOnShowListener(new OnShowListener() {
                                @Override
                                public void onShow(
                                        DialogInterface dialog) {
                                    DMApplication.showKeyboard(
                                            renameText,
                                            true);
                                }
                            });
                    renameDialog.show();
                }
            });
        }
        // Cast hands the URL and a media kind to the external cast app; types other than video,
        // audio and image just close the dialog.
        alertDialog.findViewById(R.id.media_popup_cast).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                previousSearch = url;
                hideSearchResults(null);
                Editor editor = prefs.edit();
                editor.putBoolean("download_dialog_open", false);
                editor.commit();
                Log.i(TAG, "Cast url: " + url);
                if (FFileType.getFileType(mimetype) == FFileType.VIDEO) {
                    Home.showCastboxApp(home, url, "video");
                } else if (FFileType.getFileType(mimetype) == FFileType.AUDIO) {
                    Home.showCastboxApp(home, url, "audio");
                } else if (FFileType.getFileType(mimetype) == FFileType.IMAGE) {
                    Home.showCastboxApp(home, url, "image");
                }
            }
        });

        // Cancelling the dialog clears the flag so a later offer can open a chooser.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Editor editor = prefs.edit();
                editor.putBoolean("download_dialog_open", false);
                editor.commit();
            }
        });
    }

    /**
     * Overlay chooser for documents and archives: the layout is added to mainView instead of a
     * dialog, and finish removes it. The three buttons are relabelled from items, so the view with
     * the open id saves, the download id saves under a chosen name, and the cast id opens. Every
     * counted download steps the countdown regardless of type.
     */
    private void showDownloadDoc(String title, final String url, final String mimetype, final long contentLength, String[] items) {
        hideSearchResults(null);
        // Replaces the dialoglayout field, so finish always targets the newest overlay.
        dialoglayout = home.getLayoutInflater().inflate(R.layout.ads_free_download_popup, null);
        mainView.addView(dialoglayout);

        mainLayout = (RelativeLayout) dialoglayout.findViewById(R.id.mainAdsFreeLayout);
        firstButton = (TextView) dialoglayout.findViewById(R.id.media_popup_open);
        secondButton = (TextView) dialoglayout.findViewById(R.id.media_popup_download);
        thirdButton = (TextView) dialoglayout.findViewById(R.id.media_popup_cast);
        saveAsButton = (TextView) dialoglayout.findViewById(R.id.media_popup_download_as);
        adsFreeBuyButton = (TextView) dialoglayout.findViewById(R.id.adsFreeBuyButton);
        titleButton = (TextView) dialoglayout.findViewById(R.id.titlePopup);
        adsFreeLayout = (LinearLayout) dialoglayout.findViewById(R.id.adsFreeLayout);
        // While the go-premium strip slides up, the host's ads are hidden; finish shows them
        // again.
        if (buyButtonPopupEnabled) {
            Animation downUpAnimation = AnimationUtils.loadAnimation(home, R.anim.ads_free_popup_bottom_up);
            adsFreeLayout.startAnimation(downUpAnimation);
            adsFreeLayout.setVisibility(View.VISIBLE);
            home.showAds(false);
        }
        thirdButton.setVisibility(View.VISIBLE);
        titleButton.setText(title);
        firstButton.setText(items[0]);
        // Icons are stripped and a 20 px left padding set because these buttons now carry plain
        // text labels.
        firstButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        firstButton.setPadding(20, 0, 0, 0);
        secondButton.setText(items[1]);
        secondButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        secondButton.setPadding(20, 0, 0, 0);
        thirdButton.setText(items[2]);
        thirdButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        thirdButton.setPadding(20, 0, 0, 0);

        // Taps on the backdrop or on the title dismiss the overlay without any action.
        mainLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Home.isAdShowenNewLogic = true;
                finish(dialoglayout);
            }
        });
        titleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Home.isAdShowenNewLogic = true;
                finish(dialoglayout);
            }
        });
        firstButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DMApplication application = (DMApplication) home.getApplication();
                Tracker t = application.getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("browser")
                        .setAction("file_found")
                        .setLabel("download")
                        .build());
                // Same large-file confirmation as the other choosers, using the application
                // context for the network check and strings.
                if (DownloadService.isInMobileNetwork(home.getApplicationContext())
                        && prefs.getBoolean("largeFilesOnWifi", false)
                        && contentLength >= 20971520L) {
                    new AlertDialog.Builder(home)
                            .setMessage(
                                    home.getApplicationContext().getResources().getString(
                                            R.string.cellular_data_file_over_20)
                                            + "\n"
                                            + home.getApplicationContext().getResources().getString(
                                            R.string.cellular_data_continue))
                            .setPositiveButton(home.getApplicationContext().getResources().getString(
                                    R.string.cellular_data_no), null)
                            .setNegativeButton(
                                    home.getApplicationContext().getResources().getString(
                                            R.string.cellular_data_yes),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            home.enqueueUrl(url, mimetype);
                                            Editor editor = prefs.edit();
                                            editor.putBoolean(
                                                    "largeFilesOnWifi",
                                                    false);
                                            editor.commit();
                                            if (adsFreeEnabled) {
                                                adsFreeCurrent--;
                                                if (adsFreeCurrent == -1) {
                                                    if (adsFreeReboot) {
                                                        adsFreeCurrent = adsFreeLimit;
                                                    } else {
                                                        adsFreeCurrent = -2;
                                                    }
                                                    home.showDownloadInterstitial();
                                                }
                                                editor.putInt("ads_free_current", adsFreeCurrent);
                                                editor.commit();
                                            }
                                        }
                                    }).create().show();
                } else {
                    home.enqueueUrl(url, mimetype);
                    if (adsFreeEnabled) {
                        adsFreeCurrent--;
                        if (adsFreeCurrent == -1) {
                            if (adsFreeReboot) {
                                adsFreeCurrent = adsFreeLimit;
                            } else {
                                adsFreeCurrent = -2;
                            }
                            home.showDownloadInterstitial();
                        }
                        Editor editor = prefs.edit();
                        editor.putInt("ads_free_current", adsFreeCurrent);
                        editor.commit();
                    }
                }
                // The overlay closes right away, even while the large-file confirmation is still
                // open.
                finish(dialoglayout);
            }
        });
        secondButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DMApplication application1 = (DMApplication) home.getApplication();
                Tracker t1 = application1.getTracker();
                t1.send(new HitBuilders.EventBuilder()
                        .setCategory("browser")
                        .setAction("file_found")
                        .setLabel("download_as")
                        .build());
                // This local dialoglayout is the rename prompt and shadows the field; the handlers
                // below name FragmentBrowser.this.dialoglayout so the overlay, not the prompt, is
                // removed.
                View dialoglayout = LayoutInflater.from(
                        home).inflate(R.layout.dialog_new_folder,
                        null);
                final EditText renameText = (EditText) dialoglayout
                        .findViewById(R.id.new_folder_name);
                renameText.setText(DownloadService
                        .getFileNameFromUrl(url));
                renameText.selectAll();
                Dialog renameDialog = new AlertDialog.Builder(
                        home).setTitle(R.string.saveAs)
                        .setView(dialoglayout)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        String filename = renameText
                                                .getText().toString();
                                        if (filename
                                                .equals("")
                                                || filename.replace(
                                                " ", "")
                                                .length() == 0) {
                                            ToastUtils
                                                    .displayShort(
                                                            home.getApplication(),
                                                            R.string.file_manager_name_cannot_be_empty);
                                        } else {
                                            home.enqueueUrl(
                                                    url,
                                                    filename,
                                                    mimetype);
                                            if (adsFreeEnabled) {
                                                adsFreeCurrent--;
                                                if (adsFreeCurrent == -1) {
                                                    if (adsFreeReboot) {
                                                        adsFreeCurrent = adsFreeLimit;
                                                    } else {
                                                        adsFreeCurrent = -2;
                                                    }
                                                    home.showDownloadInterstitial();
                                                }
                                                Editor editor = prefs.edit();
                                                editor.putInt("ads_free_current", adsFreeCurrent);
                                                editor.commit();
                                            }
                                        }
                                        // The overlay closes after OK whether the name was
                                        // accepted or refused.
                                        finish(FragmentBrowser.this.dialoglayout);
                                    }
                                })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        finish(FragmentBrowser.this.dialoglayout);
                                    }
                                }).create();

                renameDialog
                        .setOnShowListener(new OnShowListener() {
                            @Override
                            public void onShow(
                                    DialogInterface dialog) {
                                DMApplication.showKeyboard(
                                        renameText,
                                        true);
                            }
                        });
                renameDialog.show();
            }
        });
        thirdButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DMApplication application2 = (DMApplication) home.getApplication();
                Tracker t2 = application2.getTracker();
                t2.send(new HitBuilders.EventBuilder()
                        .setCategory("browser")
                        .setAction("file_found")
                        .setLabel("open")
                        .build());
                Home.isAdShowenNewLogic = true;
                // If no app handles the URL and MIME type, the failure is only logged and the
                // overlay still closes.
                try {
                    Intent view = new Intent(
                            Intent.ACTION_VIEW);
                    view.setDataAndType(
                            Uri.parse(url),
                            mimetype);
                    view.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(view);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.w(TAG,
                            "Couldn't find activity to view mimetype: "
                                    + mimetype);
                }
                finish(dialoglayout);
            }
        });
        // The buy button and the whole strip behave the same: log the click, store
        // go_premium_adsfree as purchase_source, open payment options and close the overlay.
        adsFreeBuyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                DMApplication application = (DMApplication) home.getApplication();
                Tracker t = application.getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("ads")
                        .setAction("go_premium_adsfree")
                        .setLabel("click")
                        .build());
                Editor editor = prefs.edit();
                editor.putString("purchase_source", "go_premium_adsfree");
                editor.commit();
                home.showPaymentOptionsDialog();
                finish(dialoglayout);
            }
        });
        adsFreeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                DMApplication application = (DMApplication) home.getApplication();
                Tracker t = application.getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("ads")
                        .setAction("go_premium_adsfree")
                        .setLabel("click")
                        .build());
                Editor editor = prefs.edit();
                editor.putString("purchase_source", "go_premium_adsfree");
                editor.commit();
                home.showPaymentOptionsDialog();
                finish(dialoglayout);
            }
        });
    }

    /**
     * Overlay chooser for video, audio and image, using the same layout as showDownloadDoc with
     * its own labels: open, download and, when enabled for the file's type, cast. Every download
     * through it steps the interstitial countdown.
     */
    private void showDownloadMedia(String title, final String url, final String mimetype, final long contentLength) {
        hideSearchResults(null);
        dialoglayout = home.getLayoutInflater().inflate(R.layout.ads_free_download_popup, null);
        mainView.addView(dialoglayout);

        mainLayout = (RelativeLayout) dialoglayout.findViewById(R.id.mainAdsFreeLayout);
        firstButton = (TextView) dialoglayout.findViewById(R.id.media_popup_open);
        secondButton = (TextView) dialoglayout.findViewById(R.id.media_popup_download);
        thirdButton = (TextView) dialoglayout.findViewById(R.id.media_popup_cast);
        saveAsButton = (TextView) dialoglayout.findViewById(R.id.media_popup_download_as);
        adsFreeBuyButton = (TextView) dialoglayout.findViewById(R.id.adsFreeBuyButton);
        titleButton = (TextView) dialoglayout.findViewById(R.id.titlePopup);
        adsFreeLayout = (LinearLayout) dialoglayout.findViewById(R.id.adsFreeLayout);

        titleButton.setText(title);
        if (buyButtonPopupEnabled) {
            Animation downUpAnimation = AnimationUtils.loadAnimation(home, R.anim.ads_free_popup_bottom_up);
            adsFreeLayout.startAnimation(downUpAnimation);
            adsFreeLayout.setVisibility(View.VISIBLE);
            home.showAds(false);
        }
        if (isCastboxVideoEnabled) {
            thirdButton.setVisibility(View.VISIBLE);
        } else {
            thirdButton.setVisibility(View.GONE);
        }
        // Final visibility of the cast button: it shows only when the file's type has its switch
        // on; an audio file, for example, needs the audio switch.
        if (FFileType.getFileType(mimetype) == FFileType.VIDEO && isCastboxVideoEnabled ||
                FFileType.getFileType(mimetype) == FFileType.AUDIO && isCastboxAudioEnabled ||
                FFileType.getFileType(mimetype) == FFileType.IMAGE && isCastboxImageEnabled) {
            thirdButton.setVisibility(View.VISIBLE);
        } else {
            thirdButton.setVisibility(View.GONE);
        }

        mainLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Home.isAdShowenNewLogic = true;
                finish(dialoglayout);
            }
        });
        titleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Home.isAdShowenNewLogic = true;
                finish(dialoglayout);
            }
        });
        firstButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DMApplication application = (DMApplication) home.getApplication();
                Tracker t = application.getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("browser")
                        .setAction("file_found")
                        .setLabel("open")
                        .build());
                Home.isAdShowenNewLogic = true;
                if (FFileType.getFileType(mimetype) == FFileType.VIDEO) {
                    try {
                        AudioManager am = (AudioManager) home.getSystemService(Context.AUDIO_SERVICE);
                        am.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
                            @Override
                            public void onAudioFocusChange(int focusChange) {
                            }
                        }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Tablets get the plain video player; phones get the feed player.
                    if (getResources().getBoolean(R.bool.isTablet)) {
                        Intent intent = new Intent(home.getApplicationContext(), VideoPlayerActivity.class);
                        intent.putExtra("remoteUrl", url);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(home.getApplicationContext(), VideoPlayerFeedsActivity.class);
                        intent.putExtra("remoteUrl", url);
                        startActivity(intent);
                    }
                } else if (FFileType.getFileType(mimetype) == FFileType.IMAGE) {
                    Intent intent = new Intent(home.getApplicationContext(), ImageViewerActivity.class);
                    intent.putExtra("remoteUrl", url);
                    startActivity(intent);
                } else if (FFileType.getFileType(mimetype) == FFileType.AUDIO) {
                    Intent intent = new Intent(home.getApplicationContext(), AudioPlayerActivity.class);
                    intent.putExtra("remoteUrl", url);
                    startActivity(intent);
                }
                finish(dialoglayout);
            }
        });
        secondButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DMApplication application = (DMApplication) home.getApplication();
                Tracker t = application.getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("browser")
                        .setAction("file_found")
                        .setLabel("download")
                        .build());
                if (DownloadService.isInMobileNetwork(home.getApplicationContext())
                        && prefs.getBoolean("largeFilesOnWifi", false)
                        && contentLength >= 20971520L) {
                    new AlertDialog.Builder(home)
                            .setMessage(
                                    getResources().getString(
                                            R.string.cellular_data_file_over_20)
                                            + "\n"
                                            + getResources().getString(
                                            R.string.cellular_data_continue))
                            .setPositiveButton(getResources().getString(
                                    R.string.cellular_data_no), null)
                            .setNegativeButton(
                                    getResources().getString(
                                            R.string.cellular_data_yes),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            home.enqueueUrl(url, mimetype);
                                            Editor editor = prefs.edit();
                                            editor.putBoolean(
                                                    "largeFilesOnWifi",
                                                    false);
                                            editor.commit();
                                            if (adsFreeEnabled) {
                                                adsFreeCurrent--;
                                                if (adsFreeCurrent == -1) {
                                                    if (adsFreeReboot) {
                                                        adsFreeCurrent = adsFreeLimit;
                                                    } else {
                                                        adsFreeCurrent = -2;
                                                    }
                                                    home.showDownloadInterstitial();
                                                }
                                                editor.putInt("ads_free_current", adsFreeCurrent);
                                                editor.commit();
                                            }
                                        }
                                    }).create().show();
                } else {
                    home.enqueueUrl(url, mimetype);
                    if (adsFreeEnabled) {
                        adsFreeCurrent--;
                        if (adsFreeCurrent == -1) {
                            if (adsFreeReboot) {
                                adsFreeCurrent = adsFreeLimit;
                            } else {
                                adsFreeCurrent = -2;
                            }
                            home.showDownloadInterstitial();
                        }
                        Editor editor = prefs.edit();
                        editor.putInt("ads_free_current", adsFreeCurrent);
                        editor.commit();
                    }
                }
                // Closes at once, also while the large-file confirmation is still pending.
                finish(dialoglayout);
            }
        });
        // Casting is reachable only for types whose button was made visible above.
        thirdButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FFileType.getFileType(mimetype) == FFileType.VIDEO) {
                    Home.showCastboxApp(home.getApplicationContext(), url, "video");
                } else if (FFileType.getFileType(mimetype) == FFileType.AUDIO) {
                    Home.showCastboxApp(home.getApplicationContext(), url, "audio");
                } else if (FFileType.getFileType(mimetype) == FFileType.IMAGE) {
                    Home.showCastboxApp(home.getApplicationContext(), url, "image");
                }
                finish(dialoglayout);
            }
        });
        adsFreeBuyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                DMApplication application = (DMApplication) home.getApplication();
                Tracker t = application.getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("ads")
                        .setAction("go_premium_adsfree")
                        .setLabel("click")
                        .build());
                Editor editor = prefs.edit();
                editor.putString("purchase_source", "go_premium_adsfree");
                editor.commit();
                home.showPaymentOptionsDialog();
                finish(dialoglayout);
            }
        });
        adsFreeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                DMApplication application = (DMApplication) home.getApplication();
                Tracker t = application.getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("ads")
                        .setAction("go_premium_adsfree")
                        .setLabel("click")
                        .build());
                Editor editor = prefs.edit();
                editor.putString("purchase_source", "go_premium_adsfree");
                editor.commit();
                home.showPaymentOptionsDialog();
                finish(dialoglayout);
            }
        });
    }

    /**
     * Single teardown for the overlay choosers: removes the given view, clears
     * download_dialog_open so the next offer can show a chooser and onBackPressed stops consuming
     * back, and shows the host's ads again. Callers pass the dialoglayout field.
     */
    public void finish(View view) {
        mainView.removeView(view);
        Editor editor = prefs.edit();
        editor.putBoolean("download_dialog_open", false);
        editor.commit();
        home.showAds(true);
    }

    /**
     * Maps a MIME type to the localized type name used in chooser titles; UNKNOWN and any unlisted
     * type give null.
     */
    private String getFileTypeString(String mimetype) {
        FFileType fileType = FFileType.getFileType(mimetype);
        Resources res = home.getResources();
        String typeString;
        switch (fileType) {
            case VIDEO:
                typeString = res.getString(R.string.web_browser_file_type_video);
                break;
            case IMAGE:
                typeString = res.getString(R.string.web_browser_file_type_image);
                break;
            case AUDIO:
                typeString = res.getString(R.string.web_browser_file_type_audio);
                break;
            case ARCHIVE:
                typeString = res.getString(R.string.web_browser_file_type_archive);
                break;
            case DOCUMENT:
                typeString = res.getString(R.string.web_browser_file_type_document);
                break;
            default:
                typeString = null;
                break;
        }
        return typeString;
    }

    /**
     * Image saves always use the image title and do not check download_dialog_open;
     * openDownloadDialog still returns early for an unknown MIME type.
     */
    @Override
    public void onSaveImageAs(String url, String mimetype, long size) {
        hideSearchResults(null);
        String fileType = home.getResources().getString(
                R.string.web_browser_file_type_image);
        String message = home.getResources().getString(
                R.string.web_browser_file_found);
        String title = String.format("%s %s", fileType, message);
        openDownloadDialog(title, url, mimetype, size);
    }


    /**
     * Drives the suggestion list as the address field changes. Empty input, or a field that is
     * empty or equal to the hint, hides the list and the clear button. Otherwise the clear button
     * shows and a repeat of previousSearch, ignoring case, is skipped.
     */
    @Override
    public void onTextChanged(String searched) {
        if (searched.length() == 0
                || editUrl
                .getText()
                .toString()
                .equalsIgnoreCase(
                        home.getResources().getString(
                                R.string.web_browser_url_hint))
                || editUrl.getText().toString().length() == 0) {
            hideSearchResults(null);
            mainView.findViewById(R.id.clearUrl).setVisibility(View.GONE);
        } else {
            mainView.findViewById(R.id.clearUrl).setVisibility(View.VISIBLE);
            if (searched.equalsIgnoreCase(previousSearch)) {
                return;
            }
            // Parentheses are stripped before searching, so news (live) searches news live;
            // previousSearch keeps the unstripped text.
            String query = searched.replaceAll("[()]", "");
            List<Object> searches = browser.search(query);
            displayResults(searches, query);
            previousSearch = searched;
        }
    }

    /**
     * Long-press menu for a link: open it in the current tab, or in a new animated tab, which is
     * subject to the 10-tab cap and logged with the current tab count.
     */
    @Override
    public void onLongClickOverLink(final String url) {
        String openLink = home.getResources().getString(R.string.open_link);
        String openInNewTab = home.getResources().getString(R.string.open_in_new_tab);
        final String[] items = {openLink, openInNewTab};
        AlertDialog longlinkpress = new AlertDialog.Builder(home)
                .setTitle(url)
                .setItems(items,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int pos) {
                                switch (pos) {
                                    case 0:
                                        browser.loadUrl(url);
                                        break;
                                    case 1:
                                        DMApplication application = (DMApplication) home.getApplication();
                                        Tracker t = application.getTracker();
                                        t.send(new HitBuilders.EventBuilder()
                                                .setCategory("open_with_dialog")
                                                .setAction("new_tab")
                                                .setLabel("" + TabsManager.getTabs().size())
                                                .build());
                                        addNewWebView(url, -1, true, false, false);
                                        break;
                                }
                            }
                        }).create();
        longlinkpress.show();
    }

    /**
     * Swaps the purchase buttons for a banner that promotes packagename and logs taps with that
     * package as label.
     */
    @Override
    public void showAppsBanner(final String packagename, String text, String color) {
        // color must be in a form Color.parseColor accepts, such as #RRGGBB, or it throws
        // IllegalArgumentException.
        bannerButton.setBackgroundColor(Color.parseColor(color));
        bannerButton.setText(text);
        bannerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DMApplication application = (DMApplication) home.getApplication();
                Tracker t = application.getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("browser")
                        .setAction("browser_ads_button")
                        .setLabel(packagename)
                        .build());
                Home.showOtherMindgeekApp(home, packagename, "browser_banner_button");
            }
        });
        bannerLinearLayout.setVisibility(View.VISIBLE);
        mBuyButton.setVisibility(View.INVISIBLE);
        mSubscribeButton.setVisibility(View.INVISIBLE);
        vpnBuyButton.setVisibility(View.INVISIBLE);
        vpnSubscribeButton.setVisibility(View.INVISIBLE);
    }

    /**
     * As navigation starts, suggestions close, the keyboard hides and the page renders with a
     * software layer; onPageFinished switches to a hardware layer.
     */
    @Override
    public void onPageStarted(String url) {
        previousSearch = url;
        hideSearchResults(null);
        DMApplication.showKeyboard(mainView
                .findViewById(R.id.edit_url), false);
        webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public void onPageFinished(String url, Browser browser) {
        // previousSearch takes the final URL so the address update after the load does not reopen
        // suggestions.
        previousSearch = url;
        hideSearchResults(browser);
        webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
    }

    /**
     * Answers a page's request for a new window. resultMsg carries a WebView.WebViewTransport;
     * once the current page has shrunk, a new WebView with the next counter id goes into the
     * transport and sendToTarget hands it back so the child page loads there. The tab is
     * registered as about:blank and becomes current.
     */
    @Override
    public void openNewTabFromBrowser(final Message resultMsg) {
        DMApplication application = (DMApplication) home.getApplication();
        Tracker t = application.getTracker();
        t.send(new HitBuilders.EventBuilder()
                .setCategory("website")
                .setAction("new_tab")
                .setLabel("" + TabsManager.getTabs().size())
                .build());
        // Hides every WebView except the current one, which stays visible for the shrink
        // animation.
        for (NoZoomControllWebView webviewToHide : webViewsArray) {
            if (webView.getId() != webviewToHide.getId()) {
                webviewToHide.setVisibility(View.GONE);
            }
        }
        ScaleAnimation scale = new ScaleAnimation(1.0f, 0.8f, 1.0f, 0.8f, Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.5f);
        scale.setDuration(400L);
        final TranslateAnimation transAnimationUp = new TranslateAnimation(0, 0, DMApplication.getScreenHeight(), 0);
        transAnimationUp.setDuration(400L);
        // The slide-in has no end action: no URL is loaded here because the requesting page
        // supplies the content through the transport.
        transAnimationUp.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });

        scale.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                // Same id rule as addNewWebView: a stored 4 gives 5, an unset counter gives 1.
                int lastId = prefs.getInt("webViewIdCounter", -1);
                int newId;
                if (lastId > -1) {
                    newId = lastId + 1;
                } else {
                    newId = 1;
                }
                Editor editor = prefs.edit();
                editor.putInt("webViewIdCounter", newId);
                editor.commit();
                final NoZoomControllWebView webviewCreated = new NoZoomControllWebView(home);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.BELOW, R.id.page_progress);
                webviewCreated.setLayoutParams(layoutParams);
                webviewCreated.setId(newId);
                browserView.addView(webviewCreated);
                // The transport must hold the new WebView before the message is sent, or the child
                // window has no view to load into.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(webviewCreated);
                resultMsg.sendToTarget();
                TabsManager.addTab(home, "about:blank", "about:blank", true, null, newId);
                tabsCounter.setText(TabsManager.getTabs().size() + "");
                webView = webviewCreated;
                Fillr.getInstance().trackWebView(webView);
                webViewsArray.add(webviewCreated);
                browser.updateBrowserWebView(webView, true);
                browserView.startAnimation(transAnimationUp);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        webView.startAnimation(scale);
    }


    /**
     * Entry point for the overlay choosers.
     */
    public void openDownloadDialog(String title, final String url,
                                   final String mimetype, final long contentLength) {
        // Returns without touching the flag for an unknown type or when the activity is gone or
        // finishing.
        if (FFileType.getFileType(mimetype) == FFileType.UNKNOWN || home == null || home.isFinishing()) return;
        // The flag stays set until finish or a dismiss handler clears it; onDownload and
        // onBackPressed read it meanwhile.
        Editor editor = prefs.edit();
        editor.putBoolean("download_dialog_open", true);
        editor.commit();
        Resources res = home.getResources();
        String[] items = {
                res.getString(R.string.web_browser_save),
                res.getString(R.string.saveAs),
                res.getString(R.string.web_browser_open)};
        // Documents and archives go to showDownloadDoc with the save, save-as and open labels;
        // every other type goes to showDownloadMedia.
        if (FFileType.getFileType(mimetype) == FFileType.DOCUMENT || FFileType.getFileType(mimetype) == FFileType.ARCHIVE) {
            showDownloadDoc(title, url, mimetype, contentLength, items);
        } else {
            showDownloadMedia(title, url, mimetype, contentLength);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onPause() {
        super.onPause();
        // A transient gain request makes other players that honour audio focus pause or duck; the
        // listener ignores all changes.
        AudioManager am = (AudioManager) home.getSystemService(Context.AUDIO_SERVICE);
        am.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
            }
        }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        // WebView.onPause exists from API 11. Only the current WebView is paused; hidden tabs are
        // not.
        if (Build.VERSION.SDK_INT >= 11) {
            webView.onPause();
        }
    }

    /**
     * Resumes the current WebView and the helper, refreshes both counters, then lets showHomepage
     * refresh the homepage tab if its timer has run out.
     */
    @Override
    @SuppressLint("NewApi")
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume()");
        if (Build.VERSION.SDK_INT >= 11) {
            webView.onResume();
        }

        browser.resume();
        updateCounter();
        tabsCounter.setText(TabsManager.getTabs().size() + "");

        showHomepage();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binding follows the visible lifecycle: bound in onStart and unbound in onStop.
        connectDownloadService();
    }

    @Override
    public void onStop() {
        super.onStop();
        disconnectDownloadService();
        // Tabs are saved on every stop except in private mode, where LoadTabsFromPreferences also
        // wipes them at the next start.
        if (!prefs.getBoolean("privateMode", false))
            TabsManager.saveTabsToPreferences(home);
    }

    /**
     * startService before bindService keeps the service running as a started service after this
     * binding ends, and BIND_AUTO_CREATE creates it when needed.
     */
    private void connectDownloadService() {
        Intent intent = new Intent(getActivity().getApplicationContext(), DownloadService.class);
        getActivity().startService(intent);
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void disconnectDownloadService() {
        getActivity().unbindService(mConnection);
    }

    /**
     * Stores the binder as the static mService and subscribes to count changes; a disconnect
     * clears mService so updateCounter falls back to downloadsCount.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder download) {
            mService = IDownloadService.Stub.asInterface(download);
            initCountListener(mService);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }

    };

    /**
     * Registers a callback that keeps the downloads badge and icon in step with the service's
     * count: above zero the badge shows the number with the pressed icon, at zero the badge hides.
     * It then reads the current count once without waiting for a callback.
     */
    private void initCountListener(IDownloadService service) {
        try {
            service.setOnDownloadCountChangeListener(new IDownloadingCountChangeListener.Stub() {
                @Override
                public void onCountChange(int count) throws RemoteException {
                    if (count > 0) {
                        if (counter.getVisibility() == View.GONE) {
                            counter.setVisibility(View.VISIBLE);
                        }
                        downloadbtn.setImageResource(R.drawable.button_icon_dl2_pressed);
                        counter.setText(Integer.toString(count));
                        downloadsCount = count;
                    } else {
                        downloadbtn.setImageResource(R.drawable.button_icon_dl);
                        counter.setText(Integer.toString(count));
                        counter.setVisibility(View.GONE);
                        downloadsCount = count;
                    }
                }
            });
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }

        updateCounter();
    }

    /**
     * Asks the service for the active download count when bound; when unbound or when the call
     * fails, the last stored value is shown instead. The badge follows the same rule as the
     * callback.
     */
    private void updateCounter() {
        int count = 0;
        if (mService != null) {
            try {
                count = mService.getActiveDownloadsCount();
                downloadsCount = count;
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }

        count = downloadsCount;

        if (count > 0) {
            if (counter.getVisibility() == View.GONE) {
                counter.setVisibility(View.VISIBLE);
            }
            downloadbtn.setImageResource(R.drawable.button_icon_dl2_pressed);
            counter.setText(Integer.toString(count));
        } else {
            downloadbtn.setImageResource(R.drawable.button_icon_dl);
            counter.setText(Integer.toString(count));
            counter.setVisibility(View.GONE);
        }

    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static FragmentBrowser getInstance() {
        if (instance == null) {
            instance = new FragmentBrowser();
        }
        return instance;
    }

    /**
     * Request 100 is the tab list. With RESULT_OK and a tab extra, the chosen tab's WebView is
     * brought to the front and made current, and every other WebView is stopped and hidden.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            if (data.getSerializableExtra("tab") != null) {
                Tab currentTab = (Tab) data.getSerializableExtra("tab");
                try {
                    boolean done = false;
                    for (NoZoomControllWebView grabwebview : webViewsArray) {
                        if (grabwebview.getId() == currentTab.getWebViewId()) {
                            browser.updateBrowserWebView(grabwebview, false);
                            grabwebview.setVisibility(View.VISIBLE);
                            grabwebview.bringToFront();
                            webView = grabwebview;
                            Fillr.getInstance().trackWebView(webView);
                            // Address text is empty for a null, empty or about:blank URL, and a
                            // blank WebView flagged with a homepage gets its overlay back;
                            // otherwise it shows the page URL.
                            if (grabwebview.getUrl() == null) {
                                editUrl.setText("");
                            } else if (grabwebview.getUrl().length() == 0) {
                                editUrl.setText("");
                            } else if (grabwebview.getUrl().equals("about:blank")) {
                                editUrl.setText("");
                                if (grabwebview.getHasHomepage()) {
                                    addHomePage();
                                }
                            } else {
                                editUrl.setText(grabwebview.getUrl());
                            }
                            done = true;
                            // Closes any overlay chooser still open before the switch.
                            finish(dialoglayout);
                            // Clears home.lock and stores the current time under time_name when a
                            // login activity exists; the no-WebView and cancel branches below do
                            // the same.
                            if (home.getLoginActivity() != null) {
                                home.lock = false;
                                Editor editor = prefs.edit();
                                editor.putLong("time_name", new Date().getTime());
                                editor.commit();
                            }

                            // A tab without a preview gets one now from the WebView's drawing
                            // cache, unless the page is blank; the cache is switched off again
                            // afterwards.
                            if (currentTab.getPreviewImagePath() == null) {
                                if (grabwebview.getUrl() != null && !grabwebview.getUrl().equals("about:blank")) {
                                    grabwebview.setDrawingCacheEnabled(true);
                                    Bitmap bmp = grabwebview.getDrawingCache(true);
                                    if (bmp != null)
                                        TabsManager.updateTabContent(home, null, null, bmp, currentTab.getWebViewId());
                                    grabwebview.setDrawingCacheEnabled(false);
                                }
                            }
                        } else {
                            grabwebview.stopLoading();
                            grabwebview.setVisibility(View.GONE);
                        }
                    }
                    // No WebView yet: tabs restored at startup get one only when first selected,
                    // so it is created here with the tab's stored id and URL.
                    if (!done) {
                        editUrl.setText(currentTab.getUrl());
                        addNewWebView(currentTab.getUrl(), currentTab.getWebViewId(), false, true, false);
                        if (home.getLoginActivity() != null) {
                            home.lock = false;
                            Editor editor = prefs.edit();
                            editor.putLong("time_name", new Date().getTime());
                            editor.commit();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 100 && resultCode == Activity.RESULT_CANCELED) {
            // A cancelled tab list still clears home.lock and stamps time_name when a login
            // activity exists.
            if (home.getLoginActivity() != null) {
                home.lock = false;
                Editor editor = prefs.edit();
                editor.putLong("time_name", new Date().getTime());
                editor.commit();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the address-field text; onCreateView reloads it when no url argument is given.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("url", editUrl.getText().toString());
    }

    /**
     * Returns whether back was consumed: an open overlay chooser is closed first; otherwise the
     * helper goes back in history and reports whether it could.
     */
    public boolean onBackPressed() {
        boolean backed = false;
        if (prefs.getBoolean("download_dialog_open", false)) {
            finish(dialoglayout);
            backed = true;
        } else {
            backed = browser.goBack();
        }
        return backed;
    }

    /**
     * Stamps HOMEPAGE_INTERVAL so the homepage timer counts from when the fragment went away,
     * unregisters the five receivers from onCreateView and stops both promo polls.
     */
    @Override
    public void onDestroy() {
        Editor editor = prefs.edit();
        editor.putLong(HOMEPAGE_INTERVAL, new Date().getTime());
        editor.commit();
        home.unregisterReceiver(tabDeletedReceiver);
        home.unregisterReceiver(clearWebViewsCookies);
        home.unregisterReceiver(successfulDownloadReceiver);
        home.unregisterReceiver(updateSearchEngine);
        home.unregisterReceiver(addNewTabReceiver);
        promoHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Keeps the purchase buttons in step with preference writes: labels reset from resources when
     * product_name or subscription_name_prefs_name changes, and upgrade_choices_mode 800, 801 or
     * 802 shows buy, subscribe or both. The vpn buttons are left as they are, and other keys and
     * modes are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // The listener is registered in onCreate, before these buttons exist.
        if (mSubscribeButton == null && mBuyButton == null) {
            return;
        }
        if (key.equals("product_name")) {
            mBuyButton.setText(home.getResources().getString(
                    R.string.product_type_upgrade));
        } else if (key.equals("subscription_name_prefs_name")) {
            mSubscribeButton.setText(home.getResources().getString(
                    R.string.product_type_subscribe));
        } else if (key.equals("upgrade_choices_mode")) {

            int mode = sharedPreferences.getInt(
                    "upgrade_choices_mode", 800);

            switch (mode) {
                case 800:
                    // buy
                    mSubscribeButton.setVisibility(View.GONE);
                    mBuyButton.setVisibility(View.VISIBLE);
                    break;

                case 801:
                    // subscription
                    mSubscribeButton.setVisibility(View.VISIBLE);
                    mBuyButton.setVisibility(View.GONE);
                    break;

                case 802:
                    // buy and subscribe
                    mSubscribeButton.setVisibility(View.VISIBLE);
                    mBuyButton.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    public void goForward() {
        browser.next();
    }

    /**
     * Each element of searches is taken as a HashSet of WebPageItem, and all are merged into one
     * set, so an item found by several sources appears once, by WebPageItem equality. The list
     * shows only when non-empty and the field holds real input; the adapter is built once, then
     * refilled until hideSearchResults drops it.
     */
    private void displayResults(List<Object> searches, String s) {
        if (searches != null) {
            HashSet<WebPageItem> resultsHashSet = new HashSet<WebPageItem>();
            for (Iterator<Object> it = searches.iterator(); it.hasNext(); ) {
                for (Iterator<WebPageItem> it2 = ((HashSet<WebPageItem>) it.next())
                        .iterator(); it2.hasNext(); ) {
                    WebPageItem pageItem = it2.next();
                    resultsHashSet.add(pageItem);
                }
            }

            ArrayList<WebPageItem> results = new ArrayList<WebPageItem>(
                    resultsHashSet);

            if (results.size() > 0
                    && !editUrl
                    .getText()
                    .toString()
                    .equalsIgnoreCase(
                            home.getResources().getString(
                                    R.string.web_browser_url_hint))
                    && editUrl.getText().toString().length() != 0) {
                results = sortSuggestions(results, s);
                showSearchResults();
                if (adapter == null) {
                    adapter = new BrowserSearchSuggestionsAdapter(home, results);
                    adapter.setPattern(s);
                    autocomplete.setAdapter(adapter);
                } else {
                    adapter.setItems(results);
                    adapter.setPattern(s);
                    adapter.notifyDataSetChanged();
                }
            } else {
                hideSearchResults(null);
            }
        }
    }

    /**
     * Ranks suggestions by how strongly query words match, highest first. s is split on
     * whitespace; each word longer than one character that occurs in the title adds its match
     * count plus its length, and the same again for the URL. For query bbc news, title BBC News
     * and URL bbc.com/news: bbc adds 1+3 twice, news 1+4 twice, total 18.
     */
    public ArrayList<WebPageItem> sortSuggestions(ArrayList<WebPageItem> results,
                                                  String s) {
        int[] ranking = new int[results.size()];
        String[] parts = s.split("\\s+");

        for (int i = 0; i < results.size(); i++) {
            int temp = 0;

            for (String part : parts) {
                if (results.get(i).getTitle().toString()
                        .toLowerCase()
                        .indexOf(part.toLowerCase()) != -1) {
                    if (part.length() > 1)
                        temp = temp
                                + matchCount(results.get(i).getTitle()
                                .toString().toLowerCase(), part
                                .toLowerCase()) + part.length();
                }

                if (results.get(i).getUrl().toString().toLowerCase()
                        .indexOf(part.toLowerCase()) != -1) {
                    if (part.length() > 1)
                        temp = temp
                                + matchCount(results.get(i).getUrl().toString()
                                .toLowerCase(), part.toLowerCase())
                                + part.length();
                }
            }

            ranking[i] = temp;
        }

        // Sorts in descending order by swapping ranking and results together; after pass i, slot i
        // holds the largest remaining score. [2,5,3] becomes [5,2,3] at i=0 and [5,3,2] at i=1.
        for (int i = 0; i < ranking.length - 1; i++) {
            int temp = 0;

            for (int j = i + 1; j < ranking.length; j++) {
                if (ranking[j] > ranking[i]) {
                    temp = ranking[j];
                    ranking[j] = ranking[i];
                    ranking[i] = temp;
                    Collections.swap(results, i, j);
                }
            }
        }

        return results;
    }

    /**
     * Counts occurrences of pattern in text, overlapping ones included, because each search
     * resumes pattern.length()-1 characters after the last hit: aaa with aa gives 2. The step is
     * zero for a one-character pattern, so callers pass patterns of at least two characters, as
     * sortSuggestions does.
     */
    public int matchCount(String text, String pattern) {
        int count = 0, fromIndex = 0;
        while ((fromIndex = text.indexOf(pattern, fromIndex)) != -1) {
            count++;
            fromIndex = fromIndex + (pattern.length() - 1);
        }
        return count;
    }

    public void showSearchResults() {
        autocomplete.setVisibility(View.VISIBLE);
    }

    /**
     * The argument is not read. Dropping the adapter makes the next displayResults create a new
     * one.
     */
    public void hideSearchResults(Browser browser) {
        autocomplete.setVisibility(View.GONE);
        adapter = null;
    }

    /**
     * Loads the tapped suggestion's URL, taken from the adapter's list at the same position;
     * clearing focus first restores the toolbar through the focus listener. The list closes
     * whenever the adapter had items, even when the URL is null.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if (adapter != null) {
            ArrayList<WebPageItem> list = adapter.getItems();
            if (list != null) {
                String gotoPage = list.get(position).getUrl();
                if (gotoPage != null) {
                    removeHomePage();
                    editUrl.clearFocus();
                    browser.loadUrl(gotoPage);
                }
                hideSearchResults(null);
            }
        }
    }

    public void hideKeyboard() {
        DMApplication.showKeyboard(urlBar, false);
    }

    public void showAddressBar(boolean show) {
        if (show) {
            urlBar.setVisibility(View.VISIBLE);
        } else {
            urlBar.setVisibility(View.GONE);
        }
    }

    public void showRightGradient(boolean show) {
        coverRight.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Slides browserView out over 200 ms; when that ends the address bar hides and browserView
     * fills mainView with no rule or margin. The host is told at once, before the animation has
     * ended.
     */
    public void goFullScreenMode() {
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        AnimationListener listener = new AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                urlBar.setVisibility(View.GONE);
                browserView.setLayoutParams(params);
            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationStart(Animation animation) {
            }
        };
        Animations.slideOutToBottom(browserView, listener, 200);
        RelativeLayout.LayoutParams buyFocus = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        buyFocus.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        if (!DMApplication.isPremium()) {
            buyFocus.setMargins(0, 0, 0, DMApplication.getAdMargin());
        }
        fullScreen = true;
        fullScreenListener.onFullScreen(fullScreen);
    }

    /**
     * Restores the address bar at once and places browserView below the buy strip, with a bottom
     * margin equal to the ad margin for free users and zero for premium users.
     */
    public void goNormalMode() {
        int adMargin = 0;
        if (!DMApplication.isPremium()) {
            adMargin = DMApplication.getAdMargin();
        }
        urlBar.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams browserP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        browserP.addRule(RelativeLayout.BELOW, R.id.buy_linearlayout);
        browserP.setMargins(0, 0, 0, adMargin);
        browserView.setLayoutParams(browserP);
        fullScreen = false;
        fullScreenListener.onFullScreen(fullScreen);
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    /**
     * Implemented by the host activity, as onAttach requires; it is told each time full-screen
     * mode is entered or left.
     */
    public interface OnFullScreenListener {
        public void onFullScreen(boolean full);
    }

    /**
     * Builds the overflow menu as a focusable PopupWindow anchored under the menu button. Tablets
     * get 45 % of the screen width, elevation 20 on API 21 and later, and a half-transparent page
     * behind; phones get 60 %. Dismissing restores the icon and full opacity.
     */
    private void showBrowserMenuPopup(View v) {
        View vi = LayoutInflater.from(home).inflate(R.layout.browser_popup_menu, null, false);
        final PopupWindow popUp = new PopupWindow(home);
        popUp.setContentView(vi);
        if (isTablet) {
            popUp.setWidth((int) (DMApplication.getScreenWidth() * 0.45));
            if (Build.VERSION.SDK_INT >= 21) {
                popUp.setElevation(20);
            }
            browserView.setAlpha((float) 0.5);
            mBuyLayout.setAlpha((float) 0.5);
        } else {
            popUp.setWidth((int) (DMApplication.getScreenWidth() * 0.60));
        }
        popUp.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popUp.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.listview_item_background));
        popUp.setFocusable(true);
        popUp.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                showMenu.setImageDrawable(getResources().getDrawable(R.drawable.button_icon_menu));
                browserView.setAlpha((float) 1.0);
                mBuyLayout.setAlpha((float) 1.0);
            }
        });

        final Tracker t = ((DMApplication) home.getApplication()).getTracker();
        vi.findViewById(R.id.previous).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("browser")
                        .setAction("menu")
                        .setLabel("historyback")
                        .build());
                // Back goes through onBackPressed, so an open overlay chooser is closed before
                // history moves.
                onBackPressed();
                popUp.dismiss();
            }
        });
        vi.findViewById(R.id.refresh).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("browser")
                        .setAction("menu")
                        .setLabel("refresh")
                        .build());
                // Refresh reloads whatever the address field holds, which can differ from the page
                // URL while the user is editing.
                browser.loadUrl(editUrl.getText().toString());
                popUp.dismiss();
            }
        });
        vi.findViewById(R.id.next).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("browser")
                        .setAction("menu")
                        .setLabel("historynext")
                        .build());
                goForward();
                popUp.dismiss();
            }
        });
        vi.findViewById(R.id.menu_addtab).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("browser")
                        .setAction("new_tab")
                        .setLabel("" + TabsManager.getTabs().size())
                        .build());
                editUrl.setText("");
                removeHomePage();
                // Same blank tab with homepage overlay as the addNewTabReceiver broadcast.
                addNewWebView(null, -1, true, false, true);
                popUp.dismiss();
            }
        });
        vi.findViewById(R.id.menu_history).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("browser")
                        .setAction("menu")
                        .setLabel("openhistory")
                        .build());
                showHistory();
                popUp.dismiss();
            }
        });
        vi.findViewById(R.id.menu_bookmarks).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("browser")
                        .setAction("menu")
                        .setLabel("openbookmarks")
                        .build());
                showBookmarks();
                popUp.dismiss();
            }
        });
        vi.findViewById(R.id.menu_files).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(home, FilesActivity.class);
                startActivityForResult(intent, 41414);
                popUp.dismiss();
            }
        });
        vi.findViewById(R.id.menu_settings).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(home, SettingsActivity.class);
                startActivityForResult(i, 41414);
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("browser")
                        .setAction("settings_from_menu")
                        .setLabel("settings_from_menu")
                        .build());
                popUp.dismiss();
            }
        });
        vi.findViewById(R.id.menu_review).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("browser")
                        .setAction("rate_app")
                        .setLabel("rate_app")
                        .build());
                Intent i = new Intent(Intent.ACTION_VIEW);
                // Opens this app's store listing by package name through a market: URI.
                i.setData(Uri.parse("market://details?id=" + home.getPackageName()));
                startActivity(i);
                popUp.dismiss();
            }
        });

        // Free users: fresh ad loads start, then the menu shows whatever ads the two fields hold
        // now; each slot stays hidden while its field is null, for example after a failed load.
        if (!DMApplication.isPremium()) {
            loadOpenXNativeAds();
            final LinearLayout openx_first_ads = (LinearLayout) vi.findViewById(R.id.menu_openx_first);
            openx_first_ads.setVisibility(View.GONE);
            final LinearLayout openx_second_ads = (LinearLayout) vi.findViewById(R.id.menu_openx_second);
            openx_second_ads.setVisibility(View.GONE);
            if (liquidumNativeAdFirst != null) {
                // An impression is reported each time the slot is shown.
                liquidumNativeAdFirst.reportImpressionEvent();
                openx_first_ads.setVisibility(View.VISIBLE);
                TextView text = (TextView) openx_first_ads.findViewById(R.id.menu_openx_first_textview);
                text.setText(liquidumNativeAdFirst.getName());
                ImageView icon = (ImageView) openx_first_ads.findViewById(R.id.menu_openx_first_icon);
                Picasso.with(home).load("http://gui.m.portal.example/images/native_ads/cleaner_icon_small.png").into(icon);
                openx_first_ads.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(liquidumNativeAdFirst.getUri()));
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            home.startActivity(i);
                            liquidumNativeAdFirst.reportClickEvent();
                            // The ad URI's id query parameter is taken as a package name; a URI
                            // ending in ?id=x.y stores x.y in Home.packageNameToInstall. A missing
                            // or empty id leaves that field unchanged.
                            String pack = Uri.parse(liquidumNativeAdFirst.getUri()).getQueryParameter("id");
                            if (pack != null && pack.length() > 0) {
                                Home.packageNameToInstall = pack;
                            }
                            popUp.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            if (liquidumNativeAdSecond != null) {
                liquidumNativeAdSecond.reportImpressionEvent();
                openx_second_ads.setVisibility(View.VISIBLE);
                TextView text = (TextView) openx_second_ads.findViewById(R.id.menu_openx_second_textview);
                text.setText(liquidumNativeAdSecond.getName());
                ImageView icon = (ImageView) openx_second_ads.findViewById(R.id.menu_openx_second_icon);
                Picasso.with(home).load("http://gui.m.portal.example/images/native_ads/rvpn_icon_small.png").into(icon);
                openx_second_ads.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(liquidumNativeAdSecond.getUri()));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        home.startActivity(i);
                        liquidumNativeAdSecond.reportClickEvent();
                        String pack = Uri.parse(liquidumNativeAdSecond.getUri()).getQueryParameter("id");
                        if (pack != null && pack.length() > 0) {
                            Home.packageNameToInstall = pack;
                        }
                        popUp.dismiss();
                    }
                });
            }
        }
        popUp.showAsDropDown(v, 0, 0);
        // The pressed icon stays until the dismiss listener restores the normal one.
        showMenu.setImageDrawable(getResources().getDrawable(R.drawable.button_icon_menu_pressed));
    }

    public void showHistory() {
        Intent i = new Intent(home, HistoryActivity.class);
        startActivity(i);
    }

    public void showBookmarks() {
        Intent i = new Intent(home, BookmarksActivity.class);
        startActivity(i);
    }

    /**
     * Starts two independent native ad loads whose zone ids come from string resources; each
     * listener fills its own field on success and clears it on failure, which is what the menu
     * checks.
     */
    public void loadOpenXNativeAds() {
        LiquidumNativeAdsLoader mLoaderFirst = LiquidumNativeAdsLoader.with(home);
        // Integer.parseInt throws NumberFormatException when the resource is not a plain integer.
        mLoaderFirst.setZoneId(Integer.parseInt(getResources().getString(R.string.openx_native_menu_1)));
        mLoaderFirst.setListener(new LiquidumNativeAdListener() {
            @Override
            public void onAdLoaded(LiquidumNativeAd ad) {
                liquidumNativeAdFirst = ad;
            }

            @Override
            public void onAdFailedToLoad(Exception e) {
                liquidumNativeAdFirst = null;
            }
        });
        mLoaderFirst.load();

        LiquidumNativeAdsLoader mLoaderSecond = LiquidumNativeAdsLoader.with(home);
        mLoaderSecond.setZoneId(Integer.parseInt(getResources().getString(R.string.openx_native_menu_2)));
        mLoaderSecond.setListener(new LiquidumNativeAdListener() {
            @Override
            public void onAdLoaded(LiquidumNativeAd ad) {
                liquidumNativeAdSecond = ad;
            }

            @Override
            public void onAdFailedToLoad(Exception e) {
                liquidumNativeAdSecond = null;
            }
        });
        mLoaderSecond.load();
    }

    /**
     * Takes one battery reading and, if it is low enough, slides the battery promo down.
     * BatteryPopUpOpen is set first so the 5-second poll starts no second reading meanwhile; it
     * stays set while the promo is up and is cleared when the level is too high or either promo
     * button is pressed.
     */
    private void batteryLevel() {
        Editor editor = prefs.edit();
        editor.putBoolean("BatteryPopUpOpen", true);
        editor.commit();

        BroadcastReceiver batteryLevelReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                try {
                    // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current state
                    // at once; unregistering in the first callback limits each call to one
                    // reading. The catch covers a receiver that is no longer registered.
                    home.unregisterReceiver(this);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                int rawLevel = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);
                int level = -1;
                // Percentage from level and scale: 15 of 100 gives 15, and 30 of 200 also gives
                // 15. Missing extras leave -1, which is at or below any non-negative threshold.
                if (rawLevel >= 0 && scale > 0) {
                    level = (rawLevel * 100) / scale;
                }
                if (level <= batteryNotificationLevel) {
                    final Animation downSlideAnimation = AnimationUtils.loadAnimation(home, R.anim.battery_popup_top_down);
                    final Animation upSlideAnimation = AnimationUtils.loadAnimation(home, R.anim.battery_popup_top_up);
                    // Only one promo shows at a time: an open cleaner promo slides up first.
                    if (prefs.getBoolean("CleanerPopUpOpen", false)) {
                        cleanerPromo.startAnimation(upSlideAnimation);   //up slide
                        cleanerPromo.setVisibility(View.INVISIBLE);
                    }
                    batteryPromo.startAnimation(downSlideAnimation);  //down slide
                    batteryPromo.setVisibility(View.VISIBLE);
                    // The empty click listener makes the promo body consume taps, so they do not
                    // reach the views beneath it.
                    batteryRL.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                    // Install and cancel both slide the promo away and set BatteryPopUpCancelled,
                    // which keeps the poll from showing it again; nothing in this class clears
                    // that key.
                    batteryInstall.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            batteryPromo.startAnimation(upSlideAnimation);   //up slide
                            Home.showOtherMindgeekApp(home, batteryPackage, "BrowserNotification");
                            batteryPromo.setVisibility(View.INVISIBLE);
                            editor.putBoolean("BatteryPopUpCancelled", true);
                            editor.putBoolean("BatteryPopUpOpen", false);
                            editor.commit();
                            DMApplication application = (DMApplication) home.getApplication();
                            Tracker t = application.getTracker();
                            t.send(new HitBuilders.EventBuilder()
                                    .setCategory("battery_time_promo")
                                    .setAction("notifications")
                                    .setLabel("install")
                                    .build());
                        }
                    });
                    batteryCancel.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            batteryPromo.startAnimation(upSlideAnimation);   //up slide
                            batteryPromo.setVisibility(View.INVISIBLE);
                            editor.putBoolean("BatteryPopUpCancelled", true);
                            editor.putBoolean("BatteryPopUpOpen", false);
                            editor.commit();
                            DMApplication application = (DMApplication) home.getApplication();
                            Tracker t = application.getTracker();
                            t.send(new HitBuilders.EventBuilder()
                                    .setCategory("battery_time_promo")
                                    .setAction("notifications")
                                    .setLabel("cancel")
                                    .build());
                        }
                    });
                } else {
                    // Level above the threshold: the open flag is cleared so the next poll takes
                    // another reading.
                    editor.putBoolean("BatteryPopUpOpen", false);
                    editor.commit();
                }
            }
        };
        IntentFilter batteryIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        home.registerReceiver(batteryLevelReceiver, batteryIntentFilter);
    }

    /**
     * Shows the cleaner promo once successfulDownloads reaches the threshold, closing an open
     * battery promo first; otherwise clears CleanerPopUpOpen so the poll checks again in 5
     * seconds. Both buttons set CleanerPopUpCancelled and reset the download count.
     */
    private void cleanerMonitor() {
        Editor editor = prefs.edit();
        editor.putBoolean("CleanerPopUpOpen", true);
        editor.commit();

        if (successfulDownloads >= cleanerNotificationDownloads) {
            final Animation downSlideAnimation = AnimationUtils.loadAnimation(home, R.anim.battery_popup_top_down);
            final Animation upSlideAnimation = AnimationUtils.loadAnimation(home, R.anim.battery_popup_top_up);
            if (prefs.getBoolean("BatteryPopUpOpen", false)) {
                batteryPromo.startAnimation(upSlideAnimation);   //up slide
                batteryPromo.setVisibility(View.INVISIBLE);
            }
            cleanerPromo.startAnimation(downSlideAnimation);  //down slide
            cleanerPromo.setVisibility(View.VISIBLE);
            cleanerRL.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            cleanerInstall.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    cleanerPromo.startAnimation(upSlideAnimation);
                    Home.showOtherMindgeekApp(home, cleanerPackage, "BrowserNotification");
                    cleanerPromo.setVisibility(View.INVISIBLE);
                    editor.putBoolean("CleanerPopUpCancelled", true);
                    editor.putBoolean("CleanerPopUpOpen", false);
                    editor.commit();
                    // Resetting the count to zero is what lets the poll clear
                    // CleanerPopUpCancelled again, so the promo returns after another full batch
                    // of downloads.
                    successfulDownloads = 0;
                    DMApplication application = (DMApplication) home.getApplication();
                    Tracker t = application.getTracker();
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("cleaner_promo")
                            .setAction("notifications")
                            .setLabel("install")
                            .build());
                }
            });
            cleanerCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    cleanerPromo.startAnimation(upSlideAnimation);
                    cleanerPromo.setVisibility(View.INVISIBLE);
                    editor.putBoolean("CleanerPopUpCancelled", true);
                    editor.putBoolean("CleanerPopUpOpen", false);
                    editor.commit();
                    successfulDownloads = 0;
                    DMApplication application = (DMApplication) home.getApplication();
                    Tracker t = application.getTracker();
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("cleaner_promo")
                            .setAction("notifications")
                            .setLabel("cancel")
                            .build());
                }
            });
        } else {
            editor.putBoolean("CleanerPopUpOpen", false);
            editor.commit();
        }
    }

    /**
     * True only with an active network that is both available and connected; it gates every URL
     * load in addNewWebView.
     */
    private boolean connectedToNetwork() {
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isAvailable() &&
                activeNetwork.isConnected();
    }

    /**
     * On API 33 and later receivers are registered with RECEIVER_NOT_EXPORTED, so broadcasts from
     * other apps are not delivered to them; older platforms have no such flag and use the
     * two-argument form.
     */
    @SuppressLint("NewApi")
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            home.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            home.registerReceiver(receiver, filter);
        }
    }

}
