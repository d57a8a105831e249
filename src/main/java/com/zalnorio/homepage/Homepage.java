/*
 * Builds the browser's start screen inside this layout: a search box and a magnifier icon, plus a
 * horizontal strip that shows native ads. Either search path passes the typed text to UrlChecker,
 * which returns a web address or a search address. It then tells the static IBrowserEvents
 * listener to remove the homepage and loads that address into the web view given to the
 * constructor. Each construction also sends an analytics "show" event. clearAd releases the ad
 * adapter when the homepage is no longer needed.
 */
package com.zalnorio.homepage;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnorio.DMApplication;
import com.zalnorio.R;
import com.zalnorio.browser.IBrowserEvents;
import com.zalnorio.browser.NoZoomControllWebView;
import com.zalnorio.browser.UrlChecker;
import com.zalnorio.utils.WrapLinearLayoutManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mopub.nativeads.FacebookAdRenderer;
import com.mopub.nativeads.GooglePlayServicesAdRenderer;
import com.mopub.nativeads.MoPubRecyclerAdapter;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.ViewBinder;

import java.util.ArrayList;
import java.util.List;

public class Homepage extends RelativeLayout{

    /**
     * Static, so it is shared by every Homepage instance, and setBrowserEventsListener replaces it
     * for all of them; both search handlers call removeHomePage on it, so it has to be set before
     * the user can search.
     */
    private static IBrowserEvents browserEventsListener;
    private static String TAG = "Homepage";
    private Context mContext;

    private NoZoomControllWebView mWebview;
    private RecyclerView mRecyclerView;
    private WrapLinearLayoutManager mLayoutManager;
    private RecyclerView.Adapter mAdapter;
    private List<String> adsList;
    private MoPubRecyclerAdapter mMoPubAdapter;

    private EditText editTextSearch;
    private ImageView imageViewLoupe;
    private ImageView searchEngineIcon;
    private Drawable[] searchEngineIconsArray;

    /**
     * The context must be an Activity, because init casts it for the MoPub adapter. Its
     * application context must be a DMApplication, because init reads the analytics tracker from
     * it.
     */
    public Homepage(Context context, NoZoomControllWebView webview) {
        super(context);
        mContext = context;
        mWebview = webview;
        init();
    }

    public static IBrowserEvents getBrowserEventsListener() {
        return browserEventsListener;
    }

    private void init() {
        // Passing this as the root attaches the inflated homepage layout as children of this
        // RelativeLayout, so the returned view is this instance.
        View layout = inflate(getContext(), R.layout.homepage, this);

        mRecyclerView = (RecyclerView) layout.findViewById(R.id.history_recycler_view);
        //load search box
        editTextSearch = (EditText) layout.findViewById(R.id.editTextSearch);
        imageViewLoupe = (ImageView) layout.findViewById(R.id.imageViewLoupe);
        editTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's GO action starts a search; returning false for every action
                // leaves the event unconsumed, so the default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    UrlChecker uc = new UrlChecker(mContext, editTextSearch.getText().toString());
                    // The homepage is removed before loadUrl, so the web view, not the homepage,
                    // shows the page being loaded.
                    browserEventsListener.removeHomePage();
                    mWebview.loadUrl(uc.getValidOrSearchUrl());

                    //hide keyboard
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Uses the search box's window token to close the soft keyboard once
                    // navigation starts.
                    imm.hideSoftInputFromWindow(editTextSearch.getWindowToken(), 0);

                    //google analytics
                    Tracker tracker = ((DMApplication) mContext.getApplicationContext()).getTracker();
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("homepage")
                            .setAction("search_textbox")
                            .setLabel("click").build());
                }
                return false;
            }
        });

        imageViewLoupe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text is ignored here, so a tap on the icon with a blank box does nothing;
                // the GO action path above has no length check, and this path does not hide the
                // keyboard.
                if (editTextSearch.getText().length() > 0) {
                    UrlChecker uc = new UrlChecker(mContext, editTextSearch.getText().toString());
                    browserEventsListener.removeHomePage();
                    mWebview.loadUrl(uc.getValidOrSearchUrl());

                    //google analytics
                    Tracker tracker = ((DMApplication) mContext.getApplicationContext()).getTracker();
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("homepage")
                            .setAction("search_loupe")
                            .setLabel("click").build());
                }
            }
        });

        //search engine icon init 
        searchEngineIcon = (ImageView) layout.findViewById(R.id.searchEngineIcon);
        // Holds five drawables in a fixed order, indexes 0 to 4, so code that picks an icon by
        // index must use this order.
        searchEngineIconsArray = new Drawable[5];
        searchEngineIconsArray[0] = getResources().getDrawable(R.drawable.homepage_google); // google
        searchEngineIconsArray[1] = getResources().getDrawable(R.drawable.homepage_bing); // bing
        searchEngineIconsArray[2] = getResources().getDrawable(R.drawable.homepage_yahoo); // yahoo
        searchEngineIconsArray[3] = getResources().getDrawable(R.drawable.homepage_baidu); // baidu
        searchEngineIconsArray[4] = getResources().getDrawable(R.drawable.homepage_yandex); // yandex

        //ads init
        mContext.getSharedPreferences("dm_preferences", Context.MODE_PRIVATE);
        // The strip scrolls horizontally and is not reversed, so the first item sits at the start
        // edge.
        mLayoutManager = new WrapLinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // ads
        adsList = new ArrayList<String>();
        // Sets the number of placeholder content items; with 1, adsList becomes [""] and
        // AdsItemsAdapter reports one item, around which the MoPub adapter places its ads.
        int ads_count = 1;
        for (int i = 0; i < ads_count; i++) {
            adsList.add("");
        }
        mAdapter = new AdsItemsAdapter(adsList);

        // Maps the parts of a native ad to view ids in homepage_native_ad_item; the same binder is
        // shared by all three renderers below.
        ViewBinder viewBinder = new ViewBinder.Builder(R.layout.homepage_native_ad_item)
                .iconImageId(R.id.native_ad_icon_image)
                .mainImageId(R.id.native_ad_main_image)
                .titleId(R.id.native_ad_title)
                .callToActionId(R.id.native_ad_cta)
                .build();

        // we wrap the ads adapter with MoPubRecyclerAdapter
        mMoPubAdapter = new MoPubRecyclerAdapter((Activity) mContext, mAdapter);
        MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
        // Three renderers are registered against one binder, so ads from the MoPub, Facebook and
        // Google Play Services networks all fill the same item layout.
        mMoPubAdapter.registerAdRenderer(moPubStaticNativeAdRenderer);
        mMoPubAdapter.registerAdRenderer(new FacebookAdRenderer(viewBinder));
        mMoPubAdapter.registerAdRenderer(new GooglePlayServicesAdRenderer(viewBinder));

        // The RecyclerView is given the MoPub wrapper, not mAdapter, so its positions include the
        // inserted ads as well as the placeholder items.
        mRecyclerView.setAdapter(mMoPubAdapter);

        // Ads are requested only after the wrapper is attached, using the ad unit id stored in
        // string resources.
        mMoPubAdapter.loadAds( getResources().getString(R.string.mopub_homepage_native_ad_unit));

        //google analytics
        Tracker tracker = ((DMApplication) mContext.getApplicationContext()).getTracker();
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("homepage")
                .setAction("show")
                .setLabel("").build());
    }

    public static void setBrowserEventsListener(IBrowserEvents browserEventsListener) {
        Homepage.browserEventsListener = browserEventsListener;
    }

    /**
     * The null check and the null assignment make repeat calls do nothing: the first call clears
     * the ads, destroys the adapter and drops the reference.
     */
    public void clearAd() {
        if (mMoPubAdapter != null) {
            mMoPubAdapter.clearAds();
            mMoPubAdapter.destroy();
            mMoPubAdapter = null;
        }
    }

    public ImageView getSearchEngineIcon() {
        return searchEngineIcon;
    }

    /**
     * Replaces only the field; the ImageView inflated into the layout stays where it is.
     */
    public void setSearchEngineIcon(ImageView searchEngineIcon) {
        this.searchEngineIcon = searchEngineIcon;
    }

    /**
     * Supplies the non-ad rows that the MoPub adapter wraps; each row is one entry of the list
     * passed in, and every entry is an empty string.
     */
    public class AdsItemsAdapter extends RecyclerView.Adapter<AdsItemsAdapter.AdsItemsViewHolder> {
        List<String> itemsList;

        AdsItemsAdapter(List<String> itemsList) {
            this.itemsList = itemsList;
        }

        @Override
        public int getItemCount() {
            return itemsList.size();
        }

        /**
         * Binds nothing, since the items carry no data; each row shows the homepage_ad_item layout
         * as it was inflated.
         */
        @Override
        public void onBindViewHolder(AdsItemsViewHolder itemsViewHolder, int position) {
        }


        @Override
        public AdsItemsViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            // attachToRoot is false because the RecyclerView attaches the row view itself.
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.homepage_ad_item, viewGroup, false);
            AdsItemsViewHolder pvh = new AdsItemsViewHolder(v);
            return pvh;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        public class AdsItemsViewHolder extends RecyclerView.ViewHolder {
            AdsItemsViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
