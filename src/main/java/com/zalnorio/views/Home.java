/*
 * Hosts a two-page pager, a browser fragment and a downloads fragment, and runs the ad, splash,
 * rating, exit and app-promotion flows around them. onCreate reads on/off switches and numbers
 * through GTMUtils, with a free key and a "_Premium" key for most features. It also wires the
 * pager, keyboard detection and a package-added receiver, and schedules the rating dialog.
 * onResume then decides whether to load a launch interstitial. Static flags such as
 * isAdShowenNewLogic, isHexlockVisible and isSplashScreenViewVisible are shared with the static
 * receiver and helper methods, so one flow can suppress the next launch interstitial.
 */
package com.zalnorio.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnorio.DMApplication;
import com.zalnorio.R;
import com.zalnorio.tabs.TabsManager;
import com.zalnorio.utils.GTMUtils;
import com.zalnorio.utils.OrientationManager;
import com.quatalor.browsersdk.Fillr;
import com.quatalor.browsersdk.FillrToolbarView;
import com.quatalor.browsersdk.model.FillrBrowserProperties;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jirbo.adcolony.AdColony;
import com.tansoframework.io.NetJSONTask;
import com.tansoframework.io.NetTask;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements three listener interfaces: full-screen callbacks from the browser fragment,
 * orientation changes from OrientationManager, and changes to the "dm_preferences" file, on which
 * onCreate registers this activity.
 */
public class Home extends DPBBaseActivity implements FragmentBrowser.OnFullScreenListener,
    OrientationManager.OrientationChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {

  public static final String TAG = Home.class.getSimpleName();

  public static final int BUY_PREMIUM_REQ_CODE = 21212;
  public static final int SUBSCRIBE_TO_PREMIUM_REQ_CODE = 31313;
  /**
   * Compared against the result code, not the request code, in onActivityResult; a child activity
   * that returns it makes this screen open the payment options.
   */
  public static final int SHOW_PAYMENT_OPTIONS_DIALOG = 41414;

  /**
   * Page positions in the pager; the adapter also uses them as indexes into its class list, so
   * they must stay 0 and 1 in this order.
   */
  public static final int WEB_BROWSER = 0;
  public static final int DOWNLOAD_MANAGER = 1;

  /**
   * URL taken from a VIEW intent in onCreate; the adapter hands it to the browser fragment once
   * and then resets it to the empty string.
   */
  private String externalUrl = "";
  private final Context context = this;
  private CustomViewPager pager;
  private HomeFragmentPagerAdapter mPagerAdapter;
  private WebChromeClient.CustomViewCallback callback;
  private boolean isCustomViewShown, isFullScreen;
  private OrientationManager orientationManager;
  private int orientation;
  boolean quitInterstitialEnabled = false;
  private boolean portraitLock;
  /**
   * Static so the static HexlockEventReceiver can hide the splash; it points at the view of the
   * most recently created Home.
   */
  private static LinearLayout splashScreenView;
  private LinearLayout bannerView;
  private static CountDownTimer splashScreenCountDownTimer = null;
  private PublisherInterstitialAd interstitial;
  private PublisherAdView adView;
  /**
   * isInFront is true from onResume until onStop and gates the rating dialog. loadBannerBrowser
   * stays true until a banner has loaded once, so each resume requests a banner again until one
   * succeeds.
   */
  private boolean isInFront = false, loadBannerBrowser = true;
  /**
   * Set through setfBrowserTag and setfDownloadsTag; the getters look the fragments up by these
   * tags and get null while no fragment with that tag is in the manager.
   */
  private String fBrowserTag;
  private String fDownloadsTag;
  private boolean isShowingInterstitialAfterDismissFile = false;
  /**
   * Both are decided once in onCreate. fillrToolbarView and adView are assigned only when the
   * matching flag is set, so the code that touches them checks the flag first.
   */
  private boolean isBannerViewEnabled = false, isFillrEnabled = false;
  /**
   * Makes the "keyboard_from_browser" event fire at most once per keyboard opening; it is reset
   * when the keyboard closes.
   */
  private boolean sendWebViewEvent = false;
  public FillrToolbarView fillrToolbarView;

  /**
   * Static state for the global-layout keyboard check: the root container, the last height gap
   * between the window and that container, and the pixel threshold the gap was compared with.
   */
  private static View activityRootView;
  private static int heightDiff = 0;
  private static int treshold = 0;
  /**
   * keyboardShown is written both by the layout listener in onCreate and by showBottomBar.
   */
  public static boolean isSplashScreenViewVisible, keyboardShown = false;

  public static boolean TEST_PREMIUM_MODE = false;

  private static boolean activityLaunchedFirstTime = false,
      isSplashScreenEnabled = false;
  /**
   * isAdShowenNewLogic is set true by flows that leave or cover the app (store links, other apps,
   * ads, form filling) so the next onResume skips its launch interstitial; onResume clears it
   * together with isHexlockVisible. isSearchUsed holds back the keyboard analytics event and is
   * cleared when the keyboard closes.
   */
  public static boolean isAdShowenNewLogic, isHexlockVisible = false,
      isSearchUsed = false;
  private Intent intent;
  private SharedPreferences prefs;
  /**
   * Milliseconds. It is loaded from preferences with a 2000 default and replaced by the server's
   * "duration" seconds times 1000.
   */
  private int intervaDuration;
  private CountDownTimer ratingDialogCountDownTimer;
  private int ratingDialogIntervalHours, splashScreenCountDownTimerSeconds;
  private Branch branch;
  /**
   * Launch-interstitial switches and interval in seconds, read once in onCreate so that each
   * onResume uses the cached values.
   */
  private boolean Interstitial_AppLaunch_isActive,
      Interstitial_AppLaunch_isActive_Premium;

  private int Interstitial_AppLaunch_Interval_NewSession;

  /**
   * Package the user was last sent to install; pkgAddedReceiver compares new installs against it
   * and resets it to "" on a match.
   */
  public static String packageNameToInstall;


  /**
   * Static, so it needs no Home instance and works only through static fields. When the lock
   * action arrives, it marks the lock as visible, makes the next resume skip its launch
   * interstitial, and hides the splash and stops its timer.
   */
  public static class HexlockEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();
      if (action.equals("com.liquidum.hexlock_lock_dpb")) {

        isHexlockVisible = true;
        isAdShowenNewLogic = true;

        //close the splash of DFP app
        if (isSplashScreenEnabled) {
          // splashScreenView is assigned in onCreate before isSplashScreenEnabled can turn true,
          // so it is set whenever this branch runs.
          splashScreenView.setVisibility(LinearLayout.GONE);
          isSplashScreenViewVisible = false;
          if (splashScreenCountDownTimer != null) {
            splashScreenCountDownTimer.cancel();
          }
        }

      }
    }
  }

  /**
   * getPackageInfo throws NameNotFoundException for an unknown package, so the result is true only
   * when the lookup succeeds.
   */
  public static boolean appInstalled(Context context, String packagename) {
    PackageManager pm = context.getPackageManager();
    boolean app_installed = false;

    try {
      pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
      app_installed = true;
    } catch (PackageManager.NameNotFoundException e) {
      app_installed = false;
    }

    return app_installed;
  }

  /**
   * When the other app is installed, opens urla with the given MIME type through its custom view
   * action, or, if no activity answers that action, through its launcher intent with the same
   * data. When it is missing, opens its store page. Setting isAdShowenNewLogic first means that
   * coming back here does not trigger a launch interstitial.
   */
  public static void showCastboxApp(Context context, String urla, String type) {
    isAdShowenNewLogic = true;
    String otherAppPackage = "com.liquidum.castbox";
    boolean isAppInstalled = appInstalled(context, otherAppPackage);

    if (isAppInstalled) {
      try {
        Intent intent = new Intent("com.liquidum.castbox.view");

        intent.setDataAndType(Uri.parse(urla), type);
        // NEW_TASK lets this start from a context that is not an activity, since the method is
        // static and takes any context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (intent.resolveActivity(context.getPackageManager()) != null) {
          context.startActivity(intent);
        } else {
          Intent LaunchIntent = context.getPackageManager()
              .getLaunchIntentForPackage(otherAppPackage);
          if (LaunchIntent != null) {
            LaunchIntent.setDataAndType(Uri.parse(urla), type);
            LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(LaunchIntent);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {

      // Remembered so pkgAddedReceiver can reload the home page once this package appears.
      packageNameToInstall = otherAppPackage;

      // The referrer value is already percent-encoded: %3D stands for '=', so for a host package
      // "p" it decodes to utm_source=p.
      String market_uri = "market://details?id=" + otherAppPackage + "&referrer=utm_source%3D" +
          context.getPackageName();

      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(market_uri));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    }
  }

  /**
   * Same install-or-store pattern, but no data is passed. An installed app is launched with a
   * "from" extra of "<this package>/<source>", for example ending in "/ExitDialog". A missing app
   * gets a store page with source as utm_medium. An installed app without a launcher intent is
   * left alone.
   */
  public static void showOtherMindgeekApp(Context context, String otherAppPackage, String source) {

    isAdShowenNewLogic = true;
    boolean isAppInstalled = appInstalled(context, otherAppPackage);

    if (isAppInstalled) {

      Intent intent = context.getPackageManager().getLaunchIntentForPackage(otherAppPackage);
      if (intent != null) {
        intent.putExtra("from", context.getPackageName() + "/" + source);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
      }
    } else {

      packageNameToInstall = otherAppPackage;
      // %26 encodes '&' and %3D encodes '=', so the decoded referrer is utm_source=<this
      // package>&utm_medium=<source>.
      String market_uri = "market://details?id=" + otherAppPackage + "&referrer=utm_source%3D" +
          context.getPackageName() + "%26utm_medium%3D" + source;

      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(market_uri));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    }
  }

  /**
   * Listens for ACTION_PACKAGE_ADDED; onCreate registers it with the "package" data scheme and
   * onDestroy unregisters it.
   */
  final BroadcastReceiver pkgAddedReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {

      // The data string has the form "package:<name>", which is why the check below uses contains
      // instead of equals.
      String packageName = intent.getDataString();
      String action = intent.getAction();

      // packageNameToInstall must be non-empty, because contains("") would match every install.
      if (Intent.ACTION_PACKAGE_ADDED.equals(action) && packageName != null &&
          packageNameToInstall != null && packageNameToInstall.length() > 0 &&
          packageName.contains(packageNameToInstall)) {

        // Cleared before the reload so a later unrelated install does not trigger it again.
        packageNameToInstall = "";
        reloadHomePage();
        // Free users also get fresh native ads in both fragments; both fragments must be attached
        // here, or the getters return null.
        if (!DMApplication.isPremium()) {
          getFragBrowser().loadOpenXNativeAds();
          getFragDownloads().loadOpenXNativeAds();
        }

      }
    }
  };

  /**
   * Expands the toolbar to 50dp when the keyboard appears, for example 100 px at a display density
   * of 2. It runs from the global-layout listener and setLayoutParams requests another layout
   * pass, so the early return keeps an unchanged height from requesting layouts again and again.
   */
  private void showFillrToolbar() {
    RelativeLayout.LayoutParams lp;
    lp = (RelativeLayout.LayoutParams) fillrToolbarView.getLayoutParams();
    final int currentHeight = (int) (TypedValue
        .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
    if (lp.height == currentHeight) return;
    lp.height = currentHeight;
    fillrToolbarView.setLayoutParams(lp);
  }

  /**
   * Collapses the toolbar to zero height when the keyboard goes away, with the same early return
   * as showFillrToolbar.
   */
  private void hideFillrToolbar() {
    RelativeLayout.LayoutParams lp;
    lp = (RelativeLayout.LayoutParams) fillrToolbarView.getLayoutParams();
    final int currentHeight = 0;
    if (lp.height == currentHeight) return;
    lp.height = currentHeight;
    fillrToolbarView.setLayoutParams(lp);
  }

  /**
   * Shows a one-button dialog only when the extras carry both a title and a message. onCreate and
   * onNewIntent both call it, so it covers a fresh start and a reused activity.
   */
  private void notifyFromIntent(Intent intent) {
    if (intent != null && intent.getExtras() != null &&
        intent.getExtras().containsKey("notification_message") &&
        intent.getExtras().containsKey("notification_title")) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(intent.getExtras().getString("notification_title"));
      builder.setMessage(intent.getExtras().getString("notification_message"));
      builder.setPositiveButton(R.string.ok, null);
      builder.create().show();
    }
  }

  /**
   * Reloads the browser home page with the installed apps only when the feature is on for the
   * user's tier and the package list is non-empty; otherwise the browser is left as it is.
   */
  private void reloadHomePage() {
    String installedApps = "";

    // Collect the configured apps that are installed, separated by ';'
    if (((!DMApplication.isPremium() && GTMUtils.getBooleanValueFromKey("Homepage_isActive")) ||
        DMApplication.isPremium() && GTMUtils.getBooleanValueFromKey("Homepage_isActive_Premium")) &&
        GTMUtils.getStringValueFromKey("Homepage_InstalledApps").length() > 0) {
      // Example: the list "a;b;c" with a and c installed gives "a;c;" here, then "a;c" once the
      // trailing separator is cut, sent as "a%3Bc".
      String[] packages = GTMUtils.getStringValueFromKey("Homepage_InstalledApps").split(";");
      for (int i = 0; i < packages.length; i++) {
        if (appInstalled(this, packages[i])) {
          installedApps = installedApps + packages[i] + ";";
        }
      }
      if (installedApps.length() > 0) {
        installedApps = installedApps.substring(0, installedApps.length() - 1);
      }
    }

    if (installedApps.length() > 0) {
      try {
        // Java guarantees UTF-8 support, so the catch below is not expected to run.
        String encodedApps = URLEncoder.encode(installedApps, "utf-8");
        getFragBrowser().reloadHomePage("http://m.homepage.example/dpb?installed=" + encodedApps);
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Stores the show time first, so the next prompt waits a full interval even when this one is not
   * displayed (activity finishing or not in front). The first dialog has three choices. Stars
   * opens a second dialog whose confirm button opens this app's store page. Issue opens a mail
   * chooser. Both set rating_dialog_flag so the prompt never returns; cancel leaves the flag
   * unset.
   */
  private void showRatingDialog() {

    SharedPreferences.Editor prefEditor = prefs.edit();
    prefEditor.putLong("rating_dialog_interval", new Date().getTime());
    prefEditor.commit();
    if (!isFinishing()) {

      try {

        Tracker tracker = ((DMApplication) this.getApplication()).getTracker();

        tracker.send(new HitBuilders.EventBuilder()
            .setCategory("app")
            .setAction("rating_dialog")
            .setLabel("show")
            .build());

        // The same builder is reused for the follow-up dialog, so the first dialog is dismissed
        // before a new view is set on the builder.
        final AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
        LayoutInflater inflater = LayoutInflater.from(this);
        final View ratingDialogView = inflater.inflate(R.layout.dialog_rating_enjoying, null);
        builder.setView(ratingDialogView);

        final AlertDialog dialog = builder.create();

        ((TextView) ratingDialogView.findViewById(R.id.rating_title)).setText(
            getResources().getString(R.string.rating_enjoying) + " " +
                getResources().getString(R.string.app_name) + "?");

        ratingDialogView.findViewById(R.id.option1)
            .setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                Tracker tracker = ((DMApplication) Home.this.getApplication()).getTracker();

                tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("app")
                    .setAction("rating_dialog")
                    .setLabel("rating_stars")
                    .build());

                dialog.dismiss();

                final View ratingInfoEnjoyingYesView = LayoutInflater.from(context)
                    .inflate(R.layout.dialog_rating_enjoying_yes, null);
                builder.setView(ratingInfoEnjoyingYesView);
                final AlertDialog dialogYes = builder.create();
                ratingInfoEnjoyingYesView.findViewById(R.id.option1)
                    .setOnClickListener(new View.OnClickListener() {
                      public void onClick(View v) {

                        Tracker tracker =
                            ((DMApplication) Home.this.getApplication()).getTracker();

                        tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("app")
                            .setAction("rating_dialog")
                            .setLabel("give_stars")
                            .build());

                        // Once this flag is set, onCreate no longer schedules the rating dialog.
                        SharedPreferences.Editor prefEditor = prefs.edit();
                        prefEditor.putBoolean("rating_dialog_flag", true);
                        prefEditor.commit();
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("market://details?id=" + getPackageName()));
                        startActivity(i);
                        dialogYes.dismiss();
                      }
                    });

                ratingInfoEnjoyingYesView.findViewById(R.id.option_cancel)
                    .setOnClickListener(new View.OnClickListener() {
                      public void onClick(View v) {
                        Tracker tracker =
                            ((DMApplication) Home.this.getApplication()).getTracker();

                        tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("app")
                            .setAction("rating_dialog")
                            .setLabel("cancel_stars")
                            .build());
                        dialogYes.dismiss();
                      }
                    });
                dialogYes.show();
              }
            });

        ratingDialogView.findViewById(R.id.option2)
            .setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {

                Tracker tracker = ((DMApplication) Home.this.getApplication()).getTracker();

                tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("app")
                    .setAction("rating_dialog")
                    .setLabel("rating_issue")
                    .build());

                dialog.dismiss();
                SharedPreferences.Editor prefEditor = prefs.edit();
                prefEditor.putBoolean("rating_dialog_flag", true);
                prefEditor.commit();

                Intent i = new Intent(Intent.ACTION_VIEW);
                // A mailto URI with the feedback address and subject from resources and an empty
                // body.
                i.setData(Uri.parse(
                    "mailto:" + getResources().getString(R.string.feedback_email) + "?subject=" +
                        getResources().getString(R.string.rating_feedback) + "&body="));
                startActivity(Intent.createChooser(i,
                    getResources().getString(R.string.send_mail_with)));
              }
            });

        ratingDialogView.findViewById(R.id.option_cancel)
            .setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {

                Tracker tracker = ((DMApplication) Home.this.getApplication()).getTracker();

                tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("app")
                    .setAction("rating_dialog")
                    .setLabel("cancel_rating_dialog")
                    .build());

                dialog.dismiss();
              }
            });

        // Fires for back or outside-touch cancels. The cancel button calls dismiss, which does not
        // reach this listener, so each way of closing logs the event once.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            Tracker tracker = ((DMApplication) Home.this.getApplication()).getTracker();

            tracker.send(new HitBuilders.EventBuilder()
                .setCategory("app")
                .setAction("rating_dialog")
                .setLabel("cancel_rating_dialog")
                .build());
          }
        });

        // The dialog is built even when the activity is in the background, but it is shown only
        // while the activity is in front.
        if (isInFront) {
          dialog.show();
        }
      } catch (Exception e) {

        e.printStackTrace();
      }
    }
  }

  /**
   * Reads the first clipboard item and, if it equals the marker string, makes the next
   * interstitial check skip its ad; onResume calls this. String.valueOf turns null text into
   * "null", which never matches.
   */
  public void checkFillrCallback() {

    ClipboardManager clipboard = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);

    ClipData clip = clipboard.getPrimaryClip();

    if (clip != null) {

      if (clip.getItemCount() > 0) {
        ClipData.Item item = clip.getItemAt(0);
        String pasteData = String.valueOf(item.getText());
        if (pasteData.equals("com.quatalor.load.yes")) {
          isAdShowenNewLogic = true;
        }
      }
    }
  }


  /**
   * Thin delegates to the downloads fragment; they need that fragment to be attached.
   */
  void enqueueUrl(String url, String userAgent, String contentDisposition) {
    getFragDownloads().enqueueUrl(url, userAgent, contentDisposition);
  }

  void enqueueUrl(String url, String fileName) {
    getFragDownloads().enqueueUrl(url, fileName);
  }

  /**
   * Fragment lookups by the stored tags; each returns null while no fragment with that tag is in
   * the support fragment manager.
   */
  public FragmentBrowser getFragBrowser() {
    return ((FragmentBrowser) getSupportFragmentManager().findFragmentByTag(fBrowserTag));
  }

  public FragmentDownloads getFragDownloads() {
    return (FragmentDownloads) getSupportFragmentManager().findFragmentByTag(fDownloadsTag);
  }

  public int getOrientation() {
    return orientation;
  }

  public CustomViewPager getViewPager() {
    return pager;
  }

  /**
   * Switches to the browser page with the right-edge gradient hidden; onPageSelected hides it
   * again when the page settles.
   */
  public void goToBrowser() {
    getFragBrowser().showRightGradient(false);
    pager.setCurrentItem(WEB_BROWSER);
  }

  /**
   * Leaves full-screen browsing, brings back a hidden banner when banners are enabled, then shows
   * the downloads page.
   */
  void goToDownloadManager() {
    if (getFragBrowser().isFullScreen()) {
      getFragBrowser().goNormalMode();
    }

    if (isBannerViewEnabled) {
      if (adView.getVisibility() == View.GONE) {
        showAds(true);
      }
    }
    if (getFragBrowser().isFullScreen()) {
      getFragBrowser().goNormalMode();
    }

    pager.setCurrentItem(DOWNLOAD_MANAGER);
  }

  /**
   * A SHOW_PAYMENT_OPTIONS_DIALOG result code opens the payment choices and skips the super call;
   * any other result goes to the base class. Request 101 is then checked whichever branch ran.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == SHOW_PAYMENT_OPTIONS_DIALOG) {
      showPaymentOptionsDialog();
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }

    // Result of the Fillr activity
    if (requestCode == 101) {
      // lock is inherited and is cleared whether or not the form activity succeeded; only on
      // RESULT_OK is the data handed to Fillr and the next resume told to skip its interstitial.
      lock = false;
      if (resultCode == RESULT_OK) {
        Fillr.getInstance().processForm(data);
        isAdShowenNewLogic = true;
      }
    }
  }

  /**
   * Managed dialogs are removed first. While a web custom view fills the screen, back ends it and
   * restores the saved root view. Otherwise back on the browser page first goes to the browser's
   * own history and then to the quit dialog, and back on the downloads page returns to the browser
   * page.
   */
  @Override
  public void onBackPressed() {
    removeDialogs();
    if (isCustomViewShown) {
      if (callback != null) {
        try {
          // A NullPointerException from the callback is swallowed so that the layout below is
          // still restored.
          callback.onCustomViewHidden();
        } catch (NullPointerException e) {
        }
      }
      isCustomViewShown = false;
      callback = null;
      // activityRootView is the homeContainer saved in onCreate; onShowCustomView had replaced the
      // content view with the custom view.
      setContentView(activityRootView);
    } else {
      if (pager.getCurrentItem() == WEB_BROWSER) {
        if (!getFragBrowser().onBackPressed()) {
          quit();
        }
      } else if (pager.getCurrentItem() == DOWNLOAD_MANAGER) {
        pager.setCurrentItem(WEB_BROWSER);
      } else {
        super.onBackPressed();
      }
    }
  }

  /**
   * Order matters: the layout is set before any findViewById, prefs are loaded before anything
   * reads them, and the splash view is assigned before isSplashScreenEnabled can turn true.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);
    // Forces premium mode for testing premium features
    if (TEST_PREMIUM_MODE) {
      DMApplication.setPremium(true);
    }

    final FillrBrowserProperties fillrDPBBrowserProperties = new FillrBrowserProperties(
        "Downloader & Private Browser", "this browser", R.drawable.com_quatalor_icon_toolbar__dpb);

    // The listener registered here is onSharedPreferenceChanged, which reacts only to
    // "portrait_lock".
    prefs = super.getSharedPreferences("dm_preferences", MODE_PRIVATE);
    portraitLock = prefs.getBoolean("portrait_lock", false);
    prefs.registerOnSharedPreferenceChangeListener(this);
    orientation = getResources().getConfiguration().orientation;

    try {
      WebIconDatabase.getInstance().open(getDir("icons", MODE_PRIVATE).getPath());
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Reset the popup cancelled flags
    SharedPreferences.Editor editor = prefs.edit();
    // Reset on every creation so those popups may show again in this session.
    editor.putBoolean("BatteryPopUpCancelled", false);
    editor.putBoolean("CleanerPopUpCancelled", false);
    editor.commit();

    bannerView = (LinearLayout) findViewById(R.id.bannerView);
    pager = (CustomViewPager) super.findViewById(R.id.pager);
    mPagerAdapter = new HomeFragmentPagerAdapter(super.getSupportFragmentManager());
    // There are only two pages, so a limit of 2 keeps both fragments alive and their tags valid
    // for the getters.
    pager.setOffscreenPageLimit(2);

    pager.setAdapter(mPagerAdapter);

    activityRootView = findViewById(R.id.homeContainer);

    // Initialisation runs on every creation; the GTMUtils switch below only turns the feature on
    // or off.
    Fillr.getInstance()
        .initialise(getResources().getString(R.string.fillr_key), this, Fillr.BROWSER_TYPE.WEB_KIT,
            fillrDPBBrowserProperties);


    // Same pattern as the other feature checks here: the free key when not premium, the "_Premium"
    // key when premium. && binds tighter than ||, so this reads (free && key) || (premium && key).
    if ((!DMApplication.isPremium() &&
        GTMUtils.getBooleanValueFromKey("Fillr_isActive")) || DMApplication.isPremium() &&
        GTMUtils.getBooleanValueFromKey("Fillr_isActive_Premium")) {
      Fillr.getInstance().setEnabled(true);
      isFillrEnabled = true;
      fillrToolbarView = (FillrToolbarView) findViewById(R.id.fillrtoolbarview);
    } else {
      Fillr.getInstance().setEnabled(false);
      isFillrEnabled = false;
    }

    /*Using DFP browser banner if GTM value is true*/
    if ((!DMApplication.isPremium() &&
        GTMUtils.getBooleanValueFromKey("BrowserBanner_isActive")) || DMApplication.isPremium() &&
        GTMUtils.getBooleanValueFromKey("BrowserBanner_isActive_Premium")) {
      bannerView.setVisibility(LinearLayout.VISIBLE);
      // The banner ad exists only when the feature is enabled; onResume loads it, onPause pauses
      // it and onDestroy destroys it.
      adView = new PublisherAdView(this);
      adView.setAdSizes(AdSize.BANNER);
      adView.setAdUnitId(getResources().getString(R.string.DFP_browser_banner_unit_id));

      bannerView.addView(adView);
      isBannerViewEnabled = true;

    } else {
      bannerView.setVisibility(LinearLayout.GONE);
    }

    splashScreenView = (LinearLayout) findViewById(R.id.splashScreen);
    // Consume clicks so they don't reach the views under the splash screen
    splashScreenView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
          }
        }
    );
    isSplashScreenViewVisible = false;
    if ((!DMApplication.isPremium() &&
        GTMUtils.getBooleanValueFromKey("SplashScreen_isActive")) || DMApplication.isPremium() &&
        GTMUtils.getBooleanValueFromKey("SplashScreen_isActive_Premium")) {
      isSplashScreenEnabled = true;
      // Seconds; showInterstitial multiplies the value by 1000 for its timer.
      splashScreenCountDownTimerSeconds =
          GTMUtils.getIntValueFromKey("SplashScreen_Timer");
    }


    //Treshold for keyboard listening is different fom density to density ratio
    activityRootView.getViewTreeObserver()
        .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

              @Override
              public void onGlobalLayout() {

                // Keyboard detection runs only when the banner is enabled.
                if (isBannerViewEnabled) {
                  heightDiff = activityRootView.getRootView()
                      .getHeight() - activityRootView.getHeight();

                  // Example: a density ratio of 2 gives a threshold of 300 px. A height gap of 350
                  // means the keyboard is shown, 200 means hidden, and exactly 300 changes
                  // nothing.
                  treshold = DMApplication.getIntScreenDensityRatio() * 150;
                  if (heightDiff > treshold) // if more than 150 at current density, then the keyboar is shown
                  {

                    keyboardShown = true;

                    if (isFillrEnabled) {
                      showFillrToolbar();
                    }
                    // Logs one event per keyboard opening, only when a WebView has focus and the
                    // keyboard was not opened from search.
                    if (getCurrentFocus() instanceof WebView && !sendWebViewEvent && !isSearchUsed
                        ) {
                      Tracker tracker = ((DMApplication) getApplication()).getTracker();

                      tracker.send(new HitBuilders.EventBuilder()
                          .setCategory("browser")
                          .setAction("keyboard_from_browser")
                          .build());
                      sendWebViewEvent = true;
                    }
                  } else if (heightDiff < treshold) {
                    keyboardShown = false;
                    sendWebViewEvent = false;
                    isSearchUsed = false;
                    if (isFillrEnabled) {
                      hideFillrToolbar();
                    }
                  }
                }
              }
            }
        );

    intent = getIntent();

    if (intent != null) {

      String action = intent.getAction();

      // Only VIEW intents whose scheme is not "downloader" become the start URL; the adapter reads
      // externalUrl when it builds the browser page.
      if (action != null && action.equalsIgnoreCase("android.intent.action.VIEW")) {

        Uri uri = intent.getData();
        if (uri != null && !uri.getScheme().equalsIgnoreCase("downloader")) {
          externalUrl = uri.toString();
        }
      }
    }

    // A "show_downloads" extra opens the downloads page; passing false skips the scroll animation.
    if (intent != null && intent.getExtras() != null &&
        intent.getExtras().containsKey("show_downloads")) {
      pager.setCurrentItem(DOWNLOAD_MANAGER, false);
    } else {
      pager.setCurrentItem(WEB_BROWSER, false);
    }

    pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrollStateChanged(int arg0) {
        // 1 is ViewPager.SCROLL_STATE_DRAGGING, so the gradient hides as soon as the user starts
        // dragging.
        if (arg0 == 1) {
          getFragBrowser().showRightGradient(false);
        }
      }

      @Override
      public void onPageScrolled(int arg0, float arg1, int arg2) {
      }

      @Override
      public void onPageSelected(int arg0) {
        switch (arg0) {
          case WEB_BROWSER:
            if (getFragDownloads() != null) {
              getFragDownloads().setRefreshable(false);
            }
            getFragBrowser().hideKeyboard();
            getFragBrowser().showRightGradient(false);
            // On API levels below 11, paging is turned off on the browser page and back on on the
            // downloads page.
            if (Build.VERSION.SDK_INT < 11) {
              pager.setPagingEnabled(false);
            }
            break;
          case DOWNLOAD_MANAGER:
            getFragDownloads().setRefreshable(true);
            getFragBrowser().showRightGradient(true);

            Tracker tracker = ((DMApplication) Home.this.getApplication()).getTracker();
            tracker.setScreenName("Downloads");
            tracker.send(new HitBuilders.AppViewBuilder().build());

            if (Build.VERSION.SDK_INT < 11) {
              pager.setPagingEnabled(true);
            }
            break;
        }
      }
    });

    orientationManager = new OrientationManager(this);

    // Orientation callbacks are wired at startup only on tablets; registerOrientationChange can
    // change this later.
    if (getResources().getBoolean(R.bool.isTablet)) {
      orientationManager.setOrientationChangedListener(this);
    }

    notifyFromIntent(intent);

    // Uses the stored value, or 2000 ms; the request below refreshes it.
    intervaDuration = prefs.getInt("show_sliding_banner_or_dialog_interval_duration", 2000);

    new NetJSONTask(new NetTask.OnProcessListener() {
      @Override
      public void onFailure(Throwable e) {

      }

      @Override
      public void onSuccess(Object json) {

        JSONObject jObj = (JSONObject) json;
        JSONObject ad;
        try {
          ad = jObj.getJSONObject("ad");
          // The server sends seconds, so {"ad":{"duration":5}} becomes 5000 ms, saved for the next
          // launch. A failed request or malformed JSON keeps the current value.
          intervaDuration = (ad.getInt("duration") * 1000);
          SharedPreferences.Editor editor = prefs.edit();
          editor.putInt("show_sliding_banner_or_dialog_interval_duration", intervaDuration);
          editor.commit();
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }).execute(new HttpGet(getResources().getString(R.string.server_api_url) +
        "/dpb/banner_params?id=android_dialog_upgrade_aggressive"));


    Interstitial_AppLaunch_isActive =
        GTMUtils.getBooleanValueFromKey("Interstitial_AppLaunch_isActive");

    Interstitial_AppLaunch_isActive_Premium =
        GTMUtils.getBooleanValueFromKey("Interstitial_AppLaunch_isActive_Premium");

    Interstitial_AppLaunch_Interval_NewSession =
        GTMUtils.getIntValueFromKey("Interstitial_AppLaunch_Interval_NewSession");

    // Hours between rating prompts.
    ratingDialogIntervalHours = GTMUtils.getIntValueFromKey("Rating_AppLaunch_Timer");

    if ((!DMApplication.isPremium() && GTMUtils.getBooleanValueFromKey("Rating_AppLaunch_isActive")) ||
        DMApplication.isPremium() &&
            GTMUtils.getBooleanValueFromKey("Rating_AppLaunch_isActive_Premium")) {

      // Skipped from then on once the user has picked stars or issue in the dialog.
      if (!prefs.getBoolean("rating_dialog_flag", false)) {

        long ratingDialogIntervalSet = prefs.getLong("rating_dialog_interval", 0);

        // First launch: prompt after one minute, shown only if the activity is then in front.
        if (ratingDialogIntervalSet == 0) { //never set interval time

          ratingDialogCountDownTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {

            }


            public void onFinish() {

              if (isInFront) {
                showRatingDialog();
              }
            }
          }.start();
        } else {

          long timeWhenRatingDialogIntervalSet =
              prefs.getLong("rating_dialog_interval", new Date().getTime());

          // Int arithmetic: 24 hours gives 86,400,000 ms, and the product stays within int range
          // only up to 596 hours. Example: with a 24-hour setting and the last prompt 25 hours
          // ago, a new one-minute timer starts.
          if ((new Date().getTime() - timeWhenRatingDialogIntervalSet) >
              ratingDialogIntervalHours * 60 * 60 * 1000) {

            ratingDialogCountDownTimer = new CountDownTimer(60000, 1000) {
              public void onTick(long millisUntilFinished) {

              }


              public void onFinish() {
                if (isInFront) {
                  showRatingDialog();
                }
              }
            }.start();
          }
        }
      }
    }

    // Configured on each creation; onPause and onResume pause and resume it.
    AdColony
        .configure(this, "version:" + getPackageName() + ",store:google",
            getResources().getString(
                R.string.adcolony_app_id),
            getResources().getString(
                R.string.adcolony_DFP_zone_id));

    Tracker tracker = ((DMApplication) this.getApplication()).getTracker();
    tracker.setScreenName("Home");

    // When the launching intent has an action and data, its URL is passed so that campaign
    // parameters in it go with the Home screen view hit; every other case sends a plain hit.
    if (intent != null) {

      if (intent.getAction() != null) {

        if (intent.getData() != null) {
          tracker.send(new HitBuilders.AppViewBuilder()
              .setCampaignParamsFromUrl(intent.getData().toString())
              .build());
        } else {
          tracker.send(new HitBuilders.AppViewBuilder().build());
        }

      } else {
        tracker.send(new HitBuilders.AppViewBuilder().build());
      }
    } else {
      tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    //register app installed receiver
    IntentFilter filter = new IntentFilter();
    // Registered per instance; onDestroy removes it.
    filter.addAction(Intent.ACTION_PACKAGE_ADDED);
    filter.addDataScheme("package");
    this.registerReceiver(pkgAddedReceiver, filter);

    activityLaunchedFirstTime = true;

  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
  }

  /**
   * Undoes onCreate: stops a pending rating timer, destroys the banner and unregisters the
   * receiver. Unregistering a receiver that is not registered throws, so this call pairs
   * one-to-one with the registration in onCreate.
   */
  @Override
  public void onDestroy() {
    if (ratingDialogCountDownTimer != null) {
      ratingDialogCountDownTimer.cancel();
    }

    if (adView != null) {
      adView.destroy();
    }
    this.unregisterReceiver(pkgAddedReceiver);
    super.onDestroy();
  }

  @Override
  public void onFullScreen(boolean isFullscreen) {
  }

  /***
   * Callback, receiving hide custom view event.
   * Handled like a back press.
   */
  public void onHideCustomView() {
    this.onBackPressed();
  }

  /**
   * setIntent makes getIntent return this intent, which the adapter and the Branch call in onStart
   * read. A "dpband" scheme goes straight to the upgrade flow. Other VIEW intents load their URL
   * in the current browser, with the MIME type when one is given, once the browser fragment and
   * its browser exist.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);

    if(intent.getData() != null && intent.getData().getScheme() != null && intent.getData().getScheme().equalsIgnoreCase("dpband")) {

      String action = intent.getData().getPath();

      if(action != null) {

        action = action.replace("/", "");
      }

      upgradeButttonClicked();

    } else {
      String action = intent.getAction();

      if (action != null && action.equalsIgnoreCase("android.intent.action.VIEW")) {

        Uri uri = intent.getData();
        if (uri != null && getFragBrowser() != null && getFragBrowser().getBrowser() != null &&
            !uri.getScheme().equalsIgnoreCase("downloader")) {
          String url = uri.toString();

          // The home page is removed before loading so the URL is shown in its place.
          getFragBrowser().removeHomePage();
          if (intent.getType() != null) {
            getFragBrowser().getBrowser().loadUrl(url, intent.getType());
          } else {
            getFragBrowser().getBrowser().loadUrl(url);
          }
        }
      }
    }

    if (intent.getExtras() != null && intent.getExtras().containsKey("show_downloads")) {
      pager.setCurrentItem(DOWNLOAD_MANAGER, false);
    }
    notifyFromIntent(intent);
  }

  /**
   * Ignored until the browser fragment exists. Stores the new orientation, lets the system choose
   * the orientation again, and records the opposite value as the previous one in the manager.
   */
  @Override
  public void onOrientationChanged(int orientation) {
    if (getFragBrowser() != null) {
      this.orientation = orientation;
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
      if (orientation == Configuration.ORIENTATION_PORTRAIT) {
        orientationManager.setPreviousOrientation(Configuration.ORIENTATION_LANDSCAPE);
      } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        orientationManager.setPreviousOrientation(Configuration.ORIENTATION_PORTRAIT);
      }
    }
  }

  /**
   * Pairs with onResume: orientation sensing off, banner paused, AdColony paused.
   * notifyDataSetChanged makes the pager query its adapter again.
   */
  @Override
  public void onPause() {
    super.onPause();
    orientationManager.disable();
    mPagerAdapter.notifyDataSetChanged();

    if (adView != null) adView.pause();


    // Pause AdColony
    AdColony.pause();
  }

  /**
   * checkFillrCallback runs before the interstitial check below, so a clipboard marker can
   * suppress this resume's ad.
   */
  @Override
  public void onResume() {
    super.onResume();

    isInFront = true;
    orientationManager.enable();
    if (adView != null) adView.resume();

    // Resume AdColony
    AdColony.resume(this);

    checkFillrCallback();

    Fillr.getInstance().onResume();

    // Cleared on every resume.
    SharedPreferences.Editor prefs_editor = prefs.edit();
    prefs_editor.putBoolean("download_dialog_open", false);
    prefs_editor.commit();

    if (isBannerViewEnabled) {
      if (loadBannerBrowser) {
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
        adView.loadAd(adRequest);
        // Only onAdLoaded acts: it stops later resumes from requesting another banner.
        adView.setAdListener(new AdListener() {
          @Override
          public void onAdClosed() {
          }

          @Override
          public void onAdFailedToLoad(int errorCode) {
          }

          @Override
          public void onAdLeftApplication() {
          }

          @Override
          public void onAdLoaded() {
            loadBannerBrowser = false;
          }

          @Override
          public void onAdOpened() {
          }
        });
      }
    }

    if ((!DMApplication.isPremium() &&
        Interstitial_AppLaunch_isActive) || DMApplication.isPremium() && Interstitial_AppLaunch_isActive_Premium) {

      // 0 means no launch interstitial has been shown yet on this install.
      int interstitials_first_time = prefs.getInt("interstitials_first_time",
          0);
      if (interstitials_first_time > 0) {
        // Get last time the interstitial was showed
        long interstitials_displayed_time = prefs.getLong("interstitials_displayed_time", 0);

        // Show a new interstitial only once the configured interval has passed
        long now = (new Date()).getTime();


        // Example with an interval of 600 s (600,000 ms): an ad last shown 700,000 ms ago triggers
        // a new one, one shown 500,000 ms ago does not. The product is int arithmetic, exact up to
        // about 2,147,483 seconds.
        if ((!isAdShowenNewLogic) &&
            ((now - interstitials_displayed_time) > Interstitial_AppLaunch_Interval_NewSession *
                1000)) {
          // Show interstitial
          showInterstitial();
          prefs_editor.putLong("interstitials_displayed_time", new Date().getTime());
          prefs_editor.commit();
        }
      } else if (!isAdShowenNewLogic) {
        if (interstitials_first_time == 0) {

          //Show interstitial
          showInterstitial();
          prefs_editor.putInt("interstitials_first_time", 1);
          prefs_editor.putLong("interstitials_displayed_time", new Date().getTime());
          prefs_editor.commit();
        }
      }


      // An interstitial that loaded while the lock was visible (its onAdLoaded does not show it
      // then) is shown here on the next resume.
      if (isHexlockVisible) {

        if (interstitial != null) {
          if (interstitial.isLoaded()) {
            interstitial.show();
          }
        }
      }


      // Each suppressing event therefore skips one resume; this reset happens only while launch
      // interstitials are enabled for the user's tier.
      if (isAdShowenNewLogic) {
        isAdShowenNewLogic = false;
        isHexlockVisible = false;
      }
    }
  }

  /**
   * Only "portrait_lock" changes are handled; the new value is applied through
   * registerOrientationChange.
   */
  @Override
  public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

    if ("portrait_lock".equals(key)) {
      portraitLock = prefs.getBoolean("portrait_lock", false);
      registerOrientationChange();
    }
  }

  /***
   * Shows a given view full screen.
   *
   * @param view     View to display full screen
   * @param callback Hiding view.
   */
  public void onShowCustomView(View view, final WebChromeClient.CustomViewCallback callback) {
    // The callback is kept so back handling can report to WebChromeClient that the view was
    // hidden.
    this.callback = callback;
    isCustomViewShown = true;
    setContentView(view);
  }

  /**
   * Opens a Branch session on each start, closed in onStop. A deep link carrying "pageToOpen"
   * replaces the home page in the browser, which needs the browser fragment attached. When
   * passcode lock is on, a login activity is set and the splash is hidden.
   */
  @Override
  protected void onStart() {
    super.onStart();
    branch = Branch.getInstance(getApplicationContext());

    branch.initSession(new Branch.BranchReferralInitListener() {
      @Override
      public void onInitFinished(JSONObject referringParams, BranchError error) {

        if (error == null) {
          try {
            if (referringParams.has("pageToOpen")) {
              getFragBrowser().removeHomePage();
              getFragBrowser().getBrowser().loadUrl(referringParams.getString("pageToOpen"));
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }


          Log.i("BranchConfigTest", "deep link data: " + referringParams.toString());
        } else {

          Log.i("HomeBranchIO", error.getMessage());
        }
      }
    }, getIntent().getData(), this);

    branch.setDebug();

    if (prefs.getBoolean("passcodeLock", false)) {
      setLoginActivity(new CheckPasscodeActivity());
      splashScreenView.setVisibility(LinearLayout.GONE);
      isSplashScreenViewVisible = false;
    } else {
      setLoginActivity(null);
    }
  }

  @Override
  protected void onStop() {
    // With isInFront false, pending rating timers finish without showing the dialog.
    isInFront = false;
    branch.closeSession();
    super.onStop();
  }

  public void quit() {
    showQuitDialog();
  }

  /**
   * With the lock off, the manager reports orientation changes to this activity; with it on,
   * reporting stops. Both branches request portrait.
   */
  public void registerOrientationChange() {
    if (!portraitLock) {
      orientationManager.setOrientationChangedListener(this);
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    } else {
      orientationManager.setOrientationChangedListener(null);
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
  }

  /**
   * Removes managed dialogs with ids 2, 1 and 0; removeDialog ignores ids that were never created.
   */
  void removeDialogs() {
    removeDialog(2);
    removeDialog(1);
    removeDialog(0);
  }

  public void setfBrowserTag(String fBrowserTag) {
    this.fBrowserTag = fBrowserTag;
  }

  public void setfDownloadsTag(String fDownloadsTag) {
    this.fDownloadsTag = fDownloadsTag;
  }

  /**
   * Does nothing unless the banner is enabled and created; otherwise it hides or shows both the
   * container and the ad.
   */
  public void showAds(boolean show) {
    if (isBannerViewEnabled && adView != null) {
      bannerView.setVisibility(show ? View.VISIBLE : View.GONE);

      adView.setVisibility(show ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Hiding the bar pins the banner to the bottom, places the browser layout below buy_linearlayout
   * and marks the keyboard as shown. Showing it returns the browser to normal mode unless it is
   * full screen.
   */
  @SuppressLint("NewApi")
  public void showBottomBar(boolean show) {
    if (!show) {
      RelativeLayout.LayoutParams lp_ad = new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      lp_ad.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      findViewById(R.id.bannerView).setLayoutParams(lp_ad);
      findViewById(R.id.bannerView).setVisibility(LinearLayout.VISIBLE);

      RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
      lp.addRule(RelativeLayout.BELOW, R.id.buy_linearlayout);
      findViewById(R.id.web_browser_layout).setLayoutParams(lp);
      keyboardShown = true;
    } else {
      if (!getFragBrowser().isFullScreen()) {
        getFragBrowser().goNormalMode();
        keyboardShown = false;
      }
    }
  }

  /**
   * Builds a new ad object on each call and shows it as soon as it loads. Its callbacks mark the
   * next resume to skip the launch interstitial, except a load failure, which clears that mark.
   */
  public void showDownloadInterstitial() {
    try {

      final PublisherInterstitialAd interstitial = new PublisherInterstitialAd(this);
      interstitial.setAdUnitId(getString(R.string.DFP_download_interstitial_unit_id));

      interstitial.setAdListener(new AdListener() {
        @Override
        public void onAdClosed() {

          isAdShowenNewLogic = true;
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {

          isAdShowenNewLogic = false;
        }

        @Override
        public void onAdLeftApplication() {
          isAdShowenNewLogic = true;
        }

        @Override
        public void onAdLoaded() {
          if (interstitial.isLoaded()) {
            interstitial.show();
          }
        }

        @Override
        public void onAdOpened() {
          lock = false;
          isAdShowenNewLogic = true;
        }
      });

      PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();

      interstitial.loadAd(adRequest);
    } catch (Exception e) {

      e.printStackTrace();
    }
  }

  /**
   * While the ad loads, a splash covers the UI for splashScreenCountDownTimerSeconds; for example
   * 5 gives a 5000 ms timer. Any ad outcome (closed, failed, left the app, or an exception) hides
   * it earlier. With passcode lock on, the splash is hidden instead. The ad shows on load unless
   * isHexlockVisible is set, in which case onResume can show it later.
   */
  public void showInterstitial() {
    if (!isShowingInterstitialAfterDismissFile) {
      if (isSplashScreenEnabled) {
        if (prefs.getBoolean("passcodeLock", false)) {

          //dont diplsay splash screen
          splashScreenView.setVisibility(LinearLayout.GONE);
          isSplashScreenViewVisible = false;
          if (splashScreenCountDownTimer != null) {
            splashScreenCountDownTimer.cancel();
          }
        } else {

          splashScreenView.setVisibility(LinearLayout.VISIBLE);
          isSplashScreenViewVisible = true;

          // DisplaySplash for splashScreenCountDownTimerSeconds
          splashScreenCountDownTimer =
              new CountDownTimer(splashScreenCountDownTimerSeconds * 1000, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {

                  // The timer hides the splash only if nothing has hidden it first.
                  if (splashScreenView.getVisibility() == LinearLayout.VISIBLE) {

                    splashScreenView.setVisibility(LinearLayout.GONE);
                    isSplashScreenViewVisible = false;
                  }
                }
              }.start();
        }
      }
      try {
        // Kept in the field so onResume can show an ad that loaded while the lock was visible.
        interstitial = new PublisherInterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.DFP_interstial_unit_id));

        interstitial.setAdListener(new AdListener() {
          @Override
          public void onAdClosed() {

            isAdShowenNewLogic = true;
            if (isSplashScreenEnabled) {
              splashScreenView.setVisibility(LinearLayout.GONE);
              isSplashScreenViewVisible = false;
              if (splashScreenCountDownTimer != null) {
                splashScreenCountDownTimer.cancel();
              }
            }
          }

          @Override
          public void onAdFailedToLoad(int errorCode) {

            isAdShowenNewLogic = false;
            if (isSplashScreenEnabled) {
              splashScreenView.setVisibility(LinearLayout.GONE);
              isSplashScreenViewVisible = false;
              if (splashScreenCountDownTimer != null) {
                splashScreenCountDownTimer.cancel();
              }
            }
          }

          @Override
          public void onAdLeftApplication() {
            isAdShowenNewLogic = true;
            if (isSplashScreenEnabled) {
              splashScreenView.setVisibility(LinearLayout.GONE);
              isSplashScreenViewVisible = false;
              if (splashScreenCountDownTimer != null) {
                splashScreenCountDownTimer.cancel();
              }
            }
          }

          @Override
          public void onAdLoaded() {
            // Don't show the interstitial while Hexlock is visible
            if (interstitial.isLoaded()) {
              if (!isHexlockVisible) {
                interstitial.show();
              }
            }
          }

          @Override
          public void onAdOpened() {
            lock = false;
            isAdShowenNewLogic = true;
          }
        });

        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
        interstitial.loadAd(adRequest);
      } catch (Exception e) {
        if (isSplashScreenEnabled) {
          splashScreenView.setVisibility(LinearLayout.GONE);
          isSplashScreenViewVisible = false;
          if (splashScreenCountDownTimer != null) {
            splashScreenCountDownTimer.cancel();
          }
        }
        e.printStackTrace();
      }
    }
  }

  /**
   * The mode comes from preferences, default 800: 800 and 802 lead to upgrade, 801 to subscribe,
   * and any other value does nothing.
   */
  public void showPaymentOptionsDialog() {

    int upgradeChoicesMode =
        prefs.getInt("upgrade_choices_mode", 800);

    switch (upgradeChoicesMode) {
      case 800:
        upgradeButttonClicked();
        break;

      case 802:
        upgradeButttonClicked();
        break;

      case 801:
        subscribeButttonClicked();
        break;
    }
  }

  /**
   * Picks the app to promote on exit: the first package or, if that one is installed, the second,
   * with its own switch and text keys. Free users get the GTMUtils texts when they are non-empty;
   * premium users keep the built-in defaults. The promo dialog appears only when the chosen app is
   * missing and its switch is on; otherwise a plain dialog asks whether to close.
   */
  public void showQuitDialog() {

    String appPackageNameToShow = "com.liquidum.hexlock";
    boolean exit_dialog_active = ((!DMApplication.isPremium() &&
        GTMUtils.getBooleanValueFromKey("ExitDialog_App_isActive")) || DMApplication.isPremium() &&
        GTMUtils.getBooleanValueFromKey("ExitDialog_App_isActive_Premium"));

    String exit_dialog_title = "text";
    String exit_dialog_desc = "description";
    String exit_dialog_install = "install";
    String exit_dialog_cancel = "cancel";

    if (!DMApplication.isPremium() &&
        GTMUtils.getStringValueFromKey("ExitDialog_App_Title").length() > 0) {
      exit_dialog_title = GTMUtils.getStringValueFromKey("ExitDialog_App_Title");
    }

    if (!DMApplication.isPremium() &&
        GTMUtils.getStringValueFromKey("ExitDialog_Description").length() > 0) {
      exit_dialog_desc = GTMUtils.getStringValueFromKey("ExitDialog_Description");
    }

    if (!DMApplication.isPremium() &&
        GTMUtils.getStringValueFromKey("ExitDialog_Install").length() > 0) {
      exit_dialog_install = GTMUtils.getStringValueFromKey("ExitDialog_Install");
    }

    if (!DMApplication.isPremium() &&
        GTMUtils.getStringValueFromKey("ExitDialog_Cancel").length() > 0) {
      exit_dialog_cancel = GTMUtils.getStringValueFromKey("ExitDialog_Cancel");
    }

    boolean isHexlockInstalled = appInstalled(context, "com.liquidum.hexlock");

    if (isHexlockInstalled) {
      appPackageNameToShow = "com.liquidum.thecleaner";

      exit_dialog_active = ((!DMApplication.isPremium() &&
          GTMUtils.getBooleanValueFromKey("ExitDialog_Cleaner_isActive")) ||
          DMApplication.isPremium() &&
              GTMUtils.getBooleanValueFromKey("ExitDialog_Cleaner_isActive_Premium"));


      if (!DMApplication.isPremium() &&
          GTMUtils.getStringValueFromKey("ExitDialog_Cleaner_Title").length() > 0) {
        exit_dialog_title = GTMUtils.getStringValueFromKey("ExitDialog_Cleaner_Title");
      }

      if (!DMApplication.isPremium() &&
          GTMUtils.getStringValueFromKey("ExitDialog_Cleaner_Description").length() > 0) {
        exit_dialog_desc =
            GTMUtils.getStringValueFromKey("ExitDialog_Cleaner_Description");
      }

      if (!DMApplication.isPremium() &&
          GTMUtils.getStringValueFromKey("ExitDialog_Cleaner_Install").length() > 0) {
        exit_dialog_install = GTMUtils.getStringValueFromKey("ExitDialog_Cleaner_Install");
      }

      if (!DMApplication.isPremium() &&
          GTMUtils.getStringValueFromKey("ExitDialog_Cleaner_Cancel").length() > 0) {
        exit_dialog_cancel = GTMUtils.getStringValueFromKey("ExitDialog_Cleaner_Cancel");
      }
    }

    // Install opens the app or its store page and keeps this activity; cancel closes the activity.
    // Both wipe all tabs first in private mode.
    if (!appInstalled(context, appPackageNameToShow) && exit_dialog_active) {

      final String pn = appPackageNameToShow;
      final String s6 = appPackageNameToShow; // duplicate
      final Dialog dialog = new Dialog(context);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(R.layout.exit_dialog_hexlock_promo);

      TextView title = (TextView) dialog.findViewById(R.id.title);
      TextView description = (TextView) dialog.findViewById(R.id.description);
      TextView installButton = (TextView) dialog.findViewById(R.id.install_button);
      TextView cancel = (TextView) dialog.findViewById(R.id.cancel_button);

      if (appPackageNameToShow.equals("com.liquidum.thecleaner")) {

        ImageView alertIcon = (ImageView) dialog.findViewById(R.id.alert_icon);
        ImageView icon = (ImageView) dialog.findViewById(R.id.icon);

        alertIcon.setImageResource(R.drawable.ic_alter_caution);
        icon.setImageResource(R.drawable.kv_cleaner_exit);

        // These margins and padding are raw pixels, not dp.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) icon.getLayoutParams();
        lp.rightMargin = 0;
        lp.leftMargin = 70;
        icon.setLayoutParams(lp);
        icon.setPadding(0, 40, 0, 0);

        Tracker tracker = ((DMApplication) getApplication()).getTracker();

        tracker.send(new HitBuilders.EventBuilder()
            .setCategory("cleaner_promo")
            .setAction("upgrade_to_cleaner_button")
            .setLabel("exitdialog_open")
            .build());

      } else {
        Tracker tracker = ((DMApplication) getApplication()).getTracker();

        tracker.send(new HitBuilders.EventBuilder()
            .setCategory("hexlock_promo")
            .setAction("upgrade_to_hexlock_button")
            .setLabel("exitdialog_open")
            .build());
      }

      title.setText(exit_dialog_title);
      description.setText(exit_dialog_desc);
      installButton.setText(exit_dialog_install);
      cancel.setText(exit_dialog_cancel);

      installButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {

          if (pn.equals("com.liquidum.thecleaner")) {
            Tracker tracker = ((DMApplication) getApplication()).getTracker();

            tracker.send(new HitBuilders.EventBuilder()
                .setCategory("cleaner_promo")
                .setAction("upgrade_to_cleaner_button")
                .setLabel("install")
                .build());
          } else {
            Tracker tracker = ((DMApplication) getApplication()).getTracker();

            tracker.send(new HitBuilders.EventBuilder()
                .setCategory("hexlock_promo")
                .setAction("upgrade_to_hexlock_button")
                .setLabel("install")
                .build());
          }

          if (prefs.getBoolean("privateMode", false)) {
            TabsManager.deleteAllTabs(context);
          }
          showOtherMindgeekApp(context, pn, "ExitDialog");

          dialog.dismiss();
        }
      });

      cancel.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {

          if (s6.equals("com.liquidum.thecleaner")) {
            Tracker tracker = ((DMApplication) getApplication()).getTracker();

            tracker.send(new HitBuilders.EventBuilder()
                .setCategory("cleaner_promo")
                .setAction("upgrade_to_cleaner_button")
                .setLabel("cancel")
                .build());
          } else {

            Tracker tracker = ((DMApplication) getApplication()).getTracker();

            tracker.send(new HitBuilders.EventBuilder()
                .setCategory("hexlock_promo")
                .setAction("upgrade_to_hexlock_button")
                .setLabel("cancel")
                .build());
          }

          if (prefs.getBoolean("privateMode", false)) {
            TabsManager.deleteAllTabs(context);
          }
          finish();
        }
      });

      dialog.show();
    } else {
      // OK logs "yes", wipes tabs in private mode and finishes; Cancel logs "no" and clears the
      // managed dialogs.
      View checkBoxView = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_delete, null);

      new AlertDialog.Builder(this).setTitle("Close application?")
          .setMessage(getResources().getString(R.string.quit_app_desc))
          .setIcon(android.R.drawable.ic_dialog_alert)
          .setView(checkBoxView)
          .setPositiveButton(getResources().getString(R.string.ok),
              new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                  Tracker tracker = ((DMApplication) getApplication()).getTracker();

                  tracker.send(new HitBuilders.EventBuilder()
                      .setCategory("app")
                      .setAction("close_application")
                      .setLabel("yes")
                      .build());

                  if (prefs.getBoolean("privateMode", false)) {
                    TabsManager.deleteAllTabs(context);
                  }
                  finish();
                }
              })
          .setNegativeButton(getResources().getString(R.string.cancel),
              new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                  Tracker tracker = ((DMApplication) getApplication()).getTracker();

                  tracker.send(new HitBuilders.EventBuilder()
                      .setCategory("app")
                      .setAction("close_application")
                      .setLabel("no")
                      .build());

                  removeDialogs();
                }
              })
          .create()
          .show();
    }
  }

  /**
   * Both delegate to inherited handlers, passing a null view.
   */
  public void subscribeButttonClicked() {
    onInfiniteGasButtonClicked(null);
  }

  public void upgradeButttonClicked() {
    onUpgradeAppButtonClicked(null);

  }

  /**
   * Fixed two-page adapter; getCount is the size of the class list, which is 2.
   */
  public class HomeFragmentPagerAdapter extends FragmentPagerAdapter {
    private List<Class> fragments;

    public HomeFragmentPagerAdapter(FragmentManager fm) {
      super(fm);
      fragments = new ArrayList<Class>();
      fragments.add(WEB_BROWSER, FragmentBrowser.class);
      fragments.add(DOWNLOAD_MANAGER, FragmentDownloads.class);
    }

    @Override
    public int getCount() {
      return fragments.size();
    }

    /**
     * FragmentPagerAdapter calls getItem only when no fragment exists yet for the position, so
     * externalUrl is passed once and then cleared, and a later re-creation starts without it. The
     * downloads page gets the launching intent's extras as its arguments.
     */
    @Override
    public Fragment getItem(int position) {
      Fragment instance = null;
      switch (position) {
        case WEB_BROWSER:
          instance = Fragment.instantiate(Home.this, FragmentBrowser.class.getName());
          if (externalUrl != "") {
            Bundle bundle = new Bundle();
            bundle.putString("url", externalUrl);
            instance.setArguments(bundle);
            externalUrl = "";
          }

          break;
        case DOWNLOAD_MANAGER:
          instance = Fragment.instantiate(Home.this, FragmentDownloads.class.getName(),
              getIntent().getExtras());
          break;
      }
      return instance;
    }


    /**
     * The downloads page is 90% wide, so 10% of the neighbouring browser page stays visible beside
     * it.
     */
    @Override
    public float getPageWidth(int position) {
      return position == DOWNLOAD_MANAGER ? 0.9f : 1f;
    }
  }
}
