/*
 * Shows the download queue held by a bound download service and mixes native ad rows into it.
 * onStart starts and binds the service. Once it is connected, setAdPositionsInFilesArray copies
 * the service's files into filesArrayList, inserts placeholder rows at the indices kept in
 * adsPositionsSet, and hands the list, the index set and the cacheAds map of ad views to one of
 * two adapters: a ListView adapter on tablets or a RecyclerView adapter on phones. A
 * MoPubStreamAdPlacer loads ad views into cacheAds and the adapters redraw those rows; when the
 * service has no files, a separate single-ad list is shown instead. While refresh is on, a Handler
 * polls the service about once a second, and the upgrade and promo buttons and two fixed ad slots
 * are configured from GTMUtils flags and preferences.
 */
package com.zalnorio.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnorio.DMApplication;
import com.zalnorio.R;
import com.zalnorio.download.DownloadService;
import com.zalnorio.download.DownloadingFile;
import com.zalnorio.download.DownloadingFileAdapter;
import com.zalnorio.download.IDownloadService;
import com.zalnorio.download.IDownloadingListener;
import com.zalnorio.filemanager.FFile;
import com.zalnorio.filemanager.FFileType;
import com.zalnorio.utils.GTMUtils;
import com.zalnorio.utils.ToastUtils;
import com.zalnorio.utils.WrapLinearLayoutManager;
import com.zalnorio.videofeed.VideoPlayerFeedsActivity;
import com.zalnorio.viewers.AudioPlayerActivity;
import com.zalnorio.viewers.ImageViewerActivity;
import com.zalnorio.viewers.Song;
import com.zalnorio.viewers.VideoPlayerActivity;
import com.zalnorio.views.adapters.DownloadsRecyclerViewAdapter;
import com.zalnorio.views.adapters.DownloadsRecyclerViewAdapterAd;
import com.zalnorio.views.adapters.IDownloadsViewHolderClickListener;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.liquidum.nativeads.LiquidumNativeAd;
import com.liquidum.nativeads.LiquidumNativeAdListener;
import com.liquidum.nativeads.LiquidumNativeAdsLoader;
import com.mopub.nativeads.FacebookAdRenderer;
import com.mopub.nativeads.GooglePlayServicesAdRenderer;
import com.mopub.nativeads.MediaViewBinder;
import com.mopub.nativeads.MoPubNativeAdLoadedListener;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.MoPubStreamAdPlacer;
import com.mopub.nativeads.MoPubVideoNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * One instance is shared through getInstance, so its fields (lists, ad placers, cached views) can
 * outlive a single view. onDestroy nulls the placers so that a later onCreateView builds new ones.
 * The class is also its own button click handler, preference listener and row-click listener, and
 * the adapters and views call back into it through these.
 */
public class FragmentDownloads extends Fragment implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener, IDownloadsViewHolderClickListener {

    /**
     * Static, so enqueueUrl, clearDownloaded, the polling loop and every other caller reach the
     * same service proxy. It is set on connect and reset to null on disconnect. Methods that use
     * it without a null check need the service to be connected first.
     */
    public static IDownloadService mService;
    private View contentView;
    private ListView listView;
    private DownloadingFileAdapter downloadingFileAdapter;
    /**
     * Gates the polling loop in handler: a message re-posts itself only while this is true, so
     * setting it false ends the loop at its next pass.
     */
    private boolean refresh =false;
    private ViewGroup mBuyLayout;
    private TextView mBuyButton;
    private TextView mSubscribeButton;
    private TextView vpnBuyButton;
    private TextView vpnSubscribeButton;
    /**
     * Created only for the phone layout. When non-null, downloads are enqueued with it and it is
     * registered for each file, so progress callbacks reach the recycler adapter.
     */
    private IDownloadingListener downloadsListener;
    private TextView clear;
    private RecyclerView mRecyclerView;
    /**
     * Holds the service files interleaved with placeholder DownloadingFile rows at the indices in
     * adsPositionsSet. The same list is handed to the active adapter; refreshes clear and refill
     * it in place rather than replacing it.
     */
    private ArrayList<DownloadingFile> filesArrayList;
    private WrapLinearLayoutManager linearLayoutManager;
    private DownloadsRecyclerViewAdapter mDownloadsRecyclerViewAdapter;
    /**
     * Created lazily by getInstance.
     */
    private static FragmentDownloads instance;
    private RelativeLayout mainLayout;
    private LinearLayout openxNativeAdFirst;
    private LinearLayout openxNativeAdSecond;
    private RecyclerView mRecyclerViewOneAd;
    private MoPubNativeAdPositioning.MoPubClientPositioning adPositioning;
    /**
     * Places ads into the main list. It stays null until setupAdPlacer runs, which happens only
     * when native ads are on, so the scroll handlers test it first.
     */
    private MoPubStreamAdPlacer mStreamAdPlacer;
    /**
     * A separate placer for the single-ad view shown when there are no downloads; showNativeAdOnly
     * creates it on first use.
     */
    private MoPubStreamAdPlacer mStreamAdPlacerOneAd;
    /**
     * The host activity, cast in onAttach and used as the Context throughout. The fragment must be
     * attached before its preferences or views are set up.
     */
    private Home home;
    /**
     * Counts rebind attempts made by the polling loop while mService is null. It is capped at 3
     * and reset whenever a pass finds the service present.
     */
    private int retryCount = 0;
    /**
     * True when the flag for the user's tier enables native ads. It decides whether placeholders
     * are inserted and whether ads are loaded.
     */
    private boolean useNativeAds = false;
    /**
     * Indices in the combined list where the first ads go, parsed from a ';'-separated flag. The
     * last of them is where the spacing in repeatAdPosition starts.
     */
    private int[] fixedAdPositions;
    private int repeatAdPosition;
    /**
     * Maps keys of the form "position" plus a row index (or the bare key "position" in the
     * single-ad view) to ad views. It is passed to the adapters, and passed again with setCacheAds
     * after changes. Loads only start when it is empty, so clearing it is what makes the next
     * refresh request new ads.
     */
    private HashMap cacheAds;
    /**
     * Sorted indices of the placeholder rows in filesArrayList. As a TreeSet it iterates in
     * ascending order, which getNextAdPosition relies on.
     */
    private TreeSet adsPositionsSet = new TreeSet();
    /**
     * The dm_preferences file opened in onCreate. It holds the ad refresh timestamp,
     * purchase_source and the upgrade mode.
     */
    private SharedPreferences prefs;
    private DownloadsRecyclerViewAdapterAd mAdapterOneAd;
    /**
     * Backing rows for the single-ad view; showNativeAdOnly creates or clears it, and onDestroy
     * clears it.
     */
    private ArrayList<String> oneAdList;

    /**
     * How many minutes the timestamp stored under downloads_native_ads_interval may age before
     * cached ad views are dropped and reloaded. A flag read in onCreateView can override it.
     */
    private int minutesToRefreshNativeAds = 15;


    /**
     * Not synchronized, so it is meant for the main thread. It keeps returning the same fragment
     * even after that fragment has been destroyed.
     */
    public static FragmentDownloads getInstance(){
        if(instance==null){
            instance = new FragmentDownloads();
        }
        return instance;
    }

    /**
     * Tells callers whether the polling loop is allowed to continue.
     */
    public boolean isRefreshable() {
        return refresh;
    }

    /**
     * Maps a row index to the first ad index strictly greater than it, or returns the index
     * unchanged when no ad index is greater. With the set {3, 8, 13}: 5 gives 8, 3 gives 8 and 13
     * gives 13. It is used when the placer reports an ad at a row that is not itself a
     * placeholder.
     */
    private int getNextAdPosition(int position){
        int positionAditional = position;
        Iterator iterator = adsPositionsSet.iterator();
        while (iterator.hasNext()){
            int pos = (int) iterator.next();
            // The set is ascending, so the first larger value is the nearest one, and the loop
            // stops there.
            if(pos>positionAditional){
                positionAditional = pos;
                break;
            }
        }
        return positionAditional;
    }

    /**
     * Builds the main stream ad placer once; later calls do nothing while it exists. It needs
     * fixedAdPositions, repeatAdPosition and filesArrayList to be set first, and onCreateView sets
     * them before calling it.
     */
    private void setupAdPlacer() {
        if(mStreamAdPlacer ==null){
            adPositioning = MoPubNativeAdPositioning.clientPositioning();
            // Repeating positions are enabled only together with fixed ones; with no fixed
            // positions the placer gets neither.
            if (fixedAdPositions != null && fixedAdPositions.length>0) {
                for (int i=0;i<fixedAdPositions.length;i++){
                    adPositioning.addFixedPosition(fixedAdPositions[i]);
                }
                adPositioning.enableRepeatingPositions(repeatAdPosition);
            }
            final ViewBinder viewBinder ;
            // Tablet rows bind only an icon and a title. Phone rows also bind a main image, which
            // matches the different asset sets requested later for each layout.
            if(getResources().getBoolean(R.bool.isTablet)){
                viewBinder= new ViewBinder.Builder(R.layout.native_ad_item_layout)
                        .iconImageId(R.id.native_ad_icon_image)
                        .titleId(R.id.native_ad_title)
                        .build();
            }else {
                viewBinder = new ViewBinder.Builder(R.layout.native_ad_downloads)
                        .mainImageId(R.id.native_main_image)
                        .titleId(R.id.native_title)
                        .iconImageId(R.id.native_icon)
                        .build();
            }
            MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
            // Several renderers are registered on one placer: static, Facebook, Google Play
            // services and, on phones, video. The placer renders each loaded ad with the renderer
            // that supports its format.
            mStreamAdPlacer = new MoPubStreamAdPlacer(home, adPositioning);
            mStreamAdPlacer.registerAdRenderer(moPubStaticNativeAdRenderer);
            /**Google and facebook**/
            final FacebookAdRenderer facebookAdRenderer = new FacebookAdRenderer(viewBinder);
            mStreamAdPlacer.registerAdRenderer(facebookAdRenderer);
            final GooglePlayServicesAdRenderer googlePlayServicesAdRenderer = new GooglePlayServicesAdRenderer(viewBinder);
            mStreamAdPlacer.registerAdRenderer(googlePlayServicesAdRenderer);
            // The video renderer is added on phones only, where the native_ad_video_downloads
            // layout supplies the media view.
            if(!getResources().getBoolean(R.bool.isTablet)) {
                final MediaViewBinder viewBinderVideo = new MediaViewBinder.Builder(R.layout.native_ad_video_downloads)
                        .mediaLayoutId(R.id.video)
                        .titleId(R.id.native_title)
                        .iconImageId(R.id.native_icon)
                        .build();
                MoPubVideoNativeAdRenderer moPubVideoNativeAdRenderer = new MoPubVideoNativeAdRenderer(viewBinderVideo);
                mStreamAdPlacer.registerAdRenderer(moPubVideoNativeAdRenderer);
            }
            // The item count here is the list size at setup time. setAdPositionsInFilesArray and
            // onResume reset it before each later load.
            mStreamAdPlacer.setItemCount(filesArrayList.size());
            mStreamAdPlacer.setAdLoadedListener(new MoPubNativeAdLoadedListener() {

                @Override
                public void onAdLoaded(int i) {

                    // Renders the ad for placer position i into a new view, with no recycled view
                    // and no parent.
                    View view = mStreamAdPlacer.getAdView(i, null, null);
                    if(view!=null){
                        int adPosition =i;
                        // The placer's position may not be a placeholder row. In that case the ad
                        // is stored under the next placeholder after it, so the adapters find it
                        // under a key they draw.
                        if(!adsPositionsSet.contains(i)){
                            adPosition = getNextAdPosition(i);
                        }
                        // Tablets redraw the whole ListView. Phones update only the one row, and
                        // with change animations off that row is redrawn without a cross-fade. Any
                        // exception from the phone update is printed and swallowed.
                        if(getResources().getBoolean(R.bool.isTablet)){
                            cacheAds.remove("position"+adPosition);
                            cacheAds.put("position"+adPosition, view);
                            downloadingFileAdapter.setCacheAds(cacheAds);
                            downloadingFileAdapter.notifyDataSetChanged();
                        }else {
                            try {
                                cacheAds.remove("position" + adPosition);
                                cacheAds.put("position" + adPosition, view);
                                mDownloadsRecyclerViewAdapter.setCacheAds(cacheAds);
                                mDownloadsRecyclerViewAdapter.notifyItemChanged(adPosition);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onAdRemoved(int i) {
                    // On tablets the cached view stays in cacheAds and the list is only redrawn.
                    // On phones the entry for that index is removed before the row is redrawn.
                    if(getResources().getBoolean(R.bool.isTablet)){
                        downloadingFileAdapter.notifyDataSetChanged();
                    }else {
                        try {
                            cacheAds.remove("position" + i);
                            mDownloadsRecyclerViewAdapter.setCacheAds(cacheAds);
                            mDownloadsRecyclerViewAdapter.notifyItemChanged(i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            });
        }
    }


    /**
     * On connect, converts the binder to the AIDL interface and builds the list from it. On
     * disconnect, clears the shared proxy, so the retry branch of the polling loop can rebind.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IDownloadService.Stub.asInterface(service);
            if (mService != null) {
                initDownloadsList(mService);
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    /**
     * Starts the service before binding it. A started service is not stopped by the unbind in
     * onStop, unlike one created only by BIND_AUTO_CREATE. getActivity() is used directly, so the
     * fragment must be attached.
     */
    private void bindDownloadService() {
        Intent intent = new Intent(getActivity().getApplicationContext(), DownloadService.class);
        getActivity().startService(intent);
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
       }

    /**
     * Polling loop on the main looper. Each message refreshes the list and re-posts itself one
     * second later, for as long as refresh stays true. The adapter check means the body does work
     * only in the tablet ListView layout; with the recycler layout a pass only reschedules itself.
     */
    @SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (refresh) {
                if (downloadingFileAdapter != null) {
                    downloadingFileAdapter.notifyDataSetChanged();
                    if (mService != null) {
                        try {
                            // Counts files that are cancelled, completed or failed, and shows the
                            // clear button when there is at least one. For example, one completed
                            // file among three running ones gives 1 and VISIBLE.
                            int found_status = 0;
                            for (DownloadingFile file : mService.getAllFile()) {
                                if (file.getStatus() == DownloadingFile.CANCELLED ||
                                        file.getStatus() == DownloadingFile.COMPLETED ||
                                        file.getStatus() == DownloadingFile.FAILED) {
                                    found_status++;
                                }
                            }
                            clear.setVisibility(found_status != 0?View.VISIBLE:View.GONE);

                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        retryCount = 0;
                    } else {
                        // With no service, rebinds at most three times. After that the loop keeps
                        // ticking but stops retrying until a pass finds the service connected and
                        // resets the count.
                        if (retryCount < 3) {
                            bindDownloadService();
                            retryCount++;
                        }
                    }
                }
                // The re-post happens whatever the service state, so the loop keeps running while
                // refresh is true.
                handler.sendEmptyMessageDelayed(1, 1000);
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        home = (Home) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = home.getSharedPreferences("dm_preferences", Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.download_manager_list_fragment, container, false);
 
        mainLayout = (RelativeLayout) contentView.findViewById(R.id.mainlayout);

        listView = (ListView) contentView.findViewById(R.id.dowloadsList);
        mBuyLayout = (ViewGroup) contentView.findViewById(R.id.buy_linearlayout);
        mBuyButton = (TextView) mBuyLayout.findViewById(R.id.buy_button);
        mSubscribeButton = (TextView) mBuyLayout.findViewById(R.id.subs_button);
        vpnBuyButton = (TextView) mBuyLayout.findViewById(R.id.buy_vpn_button);
        vpnSubscribeButton = (TextView) mBuyLayout.findViewById(R.id.subs_vpn_button);
        // INVISIBLE keeps their space in the buy bar; the branches at the end of this method
        // decide which buttons become visible.
        vpnBuyButton.setVisibility(View.INVISIBLE);
        vpnSubscribeButton.setVisibility(View.INVISIBLE);
        openxNativeAdFirst = (LinearLayout) contentView.findViewById(R.id.openx_native_ad_first);
        openxNativeAdSecond = (LinearLayout) contentView.findViewById(R.id.openx_native_ad_second);
        // The two fixed ad slots stay hidden until an ad loads into one of them.
        openxNativeAdFirst.setVisibility(View.GONE);
        openxNativeAdSecond.setVisibility(View.GONE);
        mRecyclerView = (RecyclerView) contentView.findViewById(R.id.recyclerView);
        linearLayoutManager = new WrapLinearLayoutManager(home, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // Change animations are turned off, so the frequent notifyItemChanged calls for progress
        // and ad rows redraw in place instead of cross-fading. The cast assumes the default
        // animator, which extends SimpleItemAnimator.
        RecyclerView.ItemAnimator itemAnimator = mRecyclerView.getItemAnimator();
        ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(home));
        mRecyclerViewOneAd = (RecyclerView) contentView.findViewById(R.id.recyclerViewNativeAd);
        mRecyclerViewOneAd.setLayoutManager(new WrapLinearLayoutManager(home, LinearLayoutManager.VERTICAL, false));
        clear = (TextView) contentView.findViewById(R.id.clear);

        // Clearing hides the button, drops cached ads, switches polling off, asks the service to
        // remove finished entries, then switches polling back on and reports the action to
        // analytics.
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clear.setVisibility(View.INVISIBLE);
                if(cacheAds!=null){
                    cacheAds.clear();
                }
                setRefreshable(false);
                clearDownloaded();

                // Re-enabling refresh reloads the fixed slots for free users, posts a polling
                // message and calls setAdPositionsInFilesArray, so the list shows the cleared
                // queue straight away.
                setRefreshable(true);
                DMApplication application = (DMApplication)home.getApplication();
                Tracker t = application.getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("downloads")
                        .setAction("clear")
                        .setLabel("clear")
                        .build());
            }
        });



        home.setfDownloadsTag(getTag());

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Free users get a bottom margin of DMApplication.getAdMargin() pixels; premium users get
        // none.
        params.setMargins(0, 0, 0, DMApplication.isPremium() ? 0 : DMApplication.getAdMargin());
        mainLayout.setLayoutParams(params);

        // Native ads run when the flag for the user's tier is on: the plain flag for free users
        // and the _Premium flag for premium users.
        if ((!DMApplication.isPremium() && GTMUtils.getBooleanValueFromKey("DownloadsNativeAds_isActive"))
                || ((DMApplication.isPremium() && GTMUtils.getBooleanValueFromKey("DownloadsNativeAds_isActive_Premium")))) {
            useNativeAds = true;
            // Stamps the current time as the start of the ad refresh interval, so ads count as
            // fresh right after the view is built.
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("downloads_native_ads_interval", new Date().getTime());
            editor.commit();
            // Each ';'-separated piece must be a decimal integer; for example "3;8" gives {3, 8}.
            // An empty or non-numeric piece makes Integer.valueOf throw NumberFormatException out
            // of onCreateView.
            if (GTMUtils.existValueForKey("DownloadsNativeAds_fixedPositions")){
                String fixedPositionsString =  GTMUtils.getStringValueFromKey("DownloadsNativeAds_fixedPositions");
                String[] adPositions = fixedPositionsString.split(";");
                fixedAdPositions = new int[adPositions.length];
                for(int i=0;i<adPositions.length;i++) {
                    fixedAdPositions[i] = Integer.valueOf(adPositions[i]);
                }
            }
            if (GTMUtils.existValueForKey("DownloadsNativeAds_repeatPosition")) {
                repeatAdPosition =  GTMUtils.getIntValueFromKey("DownloadsNativeAds_repeatPosition");
            }
            if (GTMUtils.existValueForKey("DownloadsNativeAds_minutesToRefresh")) {
                minutesToRefreshNativeAds =  GTMUtils.getIntValueFromKey("DownloadsNativeAds_minutesToRefresh");
            }
            // The list and the cache are created here and given to the adapter; later refreshes
            // only change their contents.
            filesArrayList = new ArrayList();
            cacheAds = new HashMap();
            // Tablet layout: a ListView with the list-item and ad-row layouts. No progress
            // listener is created, so this layout relies on the polling loop for updates.
            if(getResources().getBoolean(R.bool.isTablet)){
                mRecyclerView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                downloadingFileAdapter = new DownloadingFileAdapter(home, R.layout.downloads_list_item,R.layout.downloads_list_ad, filesArrayList,adsPositionsSet,cacheAds);
                listView.setAdapter(downloadingFileAdapter);
            }else {
                mRecyclerView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                // Phone layout: setAdPositionsInFilesArray registers the listener for each file
                // and it is passed with new downloads, so progress arrives as single-row updates.
                downloadsListener = new DownloadsListener();
                // Thumbnails follow the flag for the user's tier and stay off when that flag is
                // off.
                boolean thumbnails = false;
                if (!DMApplication.isPremium() && GTMUtils.getBooleanValueFromKey("DownloadsThumbnails_isActive")) {
                    thumbnails = GTMUtils.getBooleanValueFromKey("DownloadsThumbnails_isActive");
                } else {
                    if (DMApplication.isPremium() && GTMUtils.getBooleanValueFromKey("DownloadsThumbnails_isActive_Premium")) {
                        thumbnails = GTMUtils.getBooleanValueFromKey("DownloadsThumbnails_isActive_Premium");
                    }
                }
                mDownloadsRecyclerViewAdapter = new DownloadsRecyclerViewAdapter(home, filesArrayList, adsPositionsSet, cacheAds, this, thumbnails);
                mRecyclerView.setAdapter(mDownloadsRecyclerViewAdapter);
            }
            // Runs after the adapter and the list exist, because the placer's callbacks write into
            // cacheAds and notify these adapters.
            setupAdPlacer();
        }else {
            // Without native ads the same adapters are built, but setupAdPlacer is not called
            // here. The scroll listeners test mStreamAdPlacer for null before placing ads.
            filesArrayList = new ArrayList();
                cacheAds = new HashMap();
                if(getResources().getBoolean(R.bool.isTablet)){
                    mRecyclerView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    downloadingFileAdapter = new DownloadingFileAdapter(home, R.layout.downloads_list_item,R.layout.downloads_list_ad, filesArrayList,adsPositionsSet,cacheAds);
                    listView.setAdapter(downloadingFileAdapter);
                }else {
                    mRecyclerView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    downloadsListener = new DownloadsListener();
                    boolean thumbanils = false;
                    if(!DMApplication.isPremium() && GTMUtils.getBooleanValueFromKey("DownloadsThumbnails_isActive")){
                        thumbanils = GTMUtils.getBooleanValueFromKey("DownloadsThumbnails_isActive");
                    }else if(DMApplication.isPremium() && GTMUtils.getBooleanValueFromKey("DownloadsThumbnails_isActive_Premium")){
                        thumbanils = GTMUtils.getBooleanValueFromKey("DownloadsThumbnails_isActive_Premium");
                    }
                    mDownloadsRecyclerViewAdapter =  new DownloadsRecyclerViewAdapter(home, filesArrayList, adsPositionsSet, cacheAds, this, thumbanils);
                    mRecyclerView.setAdapter(mDownloadsRecyclerViewAdapter);
                }
        }


        // When scrolling stops, asks the placer to fill ads for the fully visible rows only;
        // partly visible rows wait for a later stop.
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener(){


            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // If the scrolling has stopped completely
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int posFirstDraw = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
                    int posLastDraw =  linearLayoutManager.findLastCompletelyVisibleItemPosition();
                    if(mStreamAdPlacer !=null) {
                        mStreamAdPlacer.placeAdsInRange(posFirstDraw, posLastDraw);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // The same for the ListView, except that the range runs from the first to the last partly
        // visible position.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                if (i == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    int posFirstDraw = listView.getFirstVisiblePosition();
                    int posLastDraw =  listView.getLastVisiblePosition();
                    if(mStreamAdPlacer !=null) {
                        mStreamAdPlacer.placeAdsInRange(posFirstDraw, posLastDraw);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }
        });


        // Only completed downloads open. The file id is the last path segment of the download URL,
        // so a URL ending in "/files/42" gives 42; a non-numeric tail throws
        // NumberFormatException. For an ARCHIVE the parent of the stored file is opened rather
        // than the file itself, and an unknown id shows a not-available toast.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View arg1,
                                    int position, long id) {
                DownloadingFile downloadingFile = (DownloadingFile) downloadingFileAdapter.getItem(position);
                if(downloadingFile!=null) {
                    int file_status = downloadingFile.getStatus();
                    if (file_status == DownloadingFile.COMPLETED) {
                        String url = downloadingFile.getUrl();
                        String index = url.substring(url.lastIndexOf("/") + 1);
                        int file_id = Integer.parseInt(index);
                        FFile file = FFile.Manager.getInstance(home).findFileById(file_id);
                        if (file != null) {
                            if (file.getType().value() == FFileType.ARCHIVE.value())
                                playFile(file.getParent());
                            else {
                                playFile(file);
                            }
                        } else {
                            ToastUtils.display(getActivity(), getResources().getString(R.string.download_manager_file_not_available));
                        }
                    }
                }
            }

        });

        // Clicks on the buy and subscribe buttons go to onClick in this class.
        mBuyButton.setOnClickListener(this);
        mSubscribeButton.setOnClickListener(this);

        // Promo buy button: logs an analytics event, then asks Home to show the promoted app,
        // tagged with the buy-button source.
        vpnBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DMApplication application = (DMApplication) home.getApplication();
                Tracker t = application.getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("ads")
                        .setAction("go_premium_download")
                        .setLabel("rocket_vpn_app")
                        .build());

                Home.showOtherMindgeekApp(home, "com.liquidum.rocketvpn","buy_button_downloads");

            }
        });
        // Promo subscribe button: same as the promo buy button, but with the subscription action
        // and the subscribe-button source.
        vpnSubscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DMApplication application = (DMApplication) home.getApplication();
                Tracker t = application.getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("ads")
                        .setAction("go_subscription_download")
                        .setLabel("rocket_vpn_app")
                        .build());
                Home.showOtherMindgeekApp(home, "com.liquidum.rocketvpn","subs_button_downloads");
            }
        });

        // Free users with the purchase-button flag see the buy bar. Which purchase buttons show
        // depends on upgrade_choices_mode, which defaults to 800: 800 shows buy only, 801
        // subscribe only, 802 both.
        if((!DMApplication.isPremium() && GTMUtils.getBooleanValueFromKey("IAP_DownloadsButton_isActive"))) {
            mBuyLayout.setVisibility(View.VISIBLE);
            mBuyButton.setEnabled(true);
            mSubscribeButton.setEnabled(true);
            vpnBuyButton.setEnabled(true);
            vpnSubscribeButton.setEnabled(true);
            switch (prefs.getInt("upgrade_choices_mode",
                    800)) {
                case 800:
                    mBuyButton.setVisibility(View.VISIBLE);
                    mSubscribeButton.setVisibility(View.GONE);
                    // The promo shows when its flag is on and the promoted app is not installed,
                    // or whenever the _ifAppInstalled flag is on. Widths are then fractions of the
                    // screen width, truncated: on a 1080-pixel screen, 0.25 gives 270 and 0.61
                    // gives 658.
                    if((GTMUtils.getBooleanValueFromKey("IAP_Button_RocketVPN_DownloadsPromo_isActive")&&
                            !Home.appInstalled(home, "com.liquidum.rocketvpn"))||
                            GTMUtils.getBooleanValueFromKey("IAP_Button_RocketVPN_DownloadsPromo_isActive_ifAppInstalled")){
                        vpnBuyButton.setVisibility(View.VISIBLE);
                        vpnSubscribeButton.setVisibility(View.INVISIBLE);
                        vpnBuyButton.getLayoutParams().width = (int)(0.25*DMApplication.getScreenWidth());
                        mBuyButton.getLayoutParams().width = (int)(0.61*DMApplication.getScreenWidth());
                    }
                    break;
                case 801:
                    mBuyButton.setVisibility(View.GONE);
                    mSubscribeButton.setVisibility(View.VISIBLE);
                    if((GTMUtils.getBooleanValueFromKey("IAP_Button_RocketVPN_DownloadsPromo_isActive")&&
                            !Home.appInstalled(home, "com.liquidum.rocketvpn"))||
                            GTMUtils.getBooleanValueFromKey("IAP_Button_RocketVPN_DownloadsPromo_isActive_ifAppInstalled")){
                        vpnSubscribeButton.setVisibility(View.VISIBLE);
                        vpnBuyButton.setVisibility(View.INVISIBLE);
                        vpnSubscribeButton.getLayoutParams().width = (int)(0.25*DMApplication.getScreenWidth());
                        mSubscribeButton.getLayoutParams().width = (int)(0.61*DMApplication.getScreenWidth());
                    }
                    break;
                // Mode 802 shows both pairs, each promo button beside its purchase button at the
                // same 25/61 split.
                case 802:
                    mBuyButton.setVisibility(View.VISIBLE);
                    mSubscribeButton.setVisibility(View.VISIBLE);
                    if((GTMUtils.getBooleanValueFromKey("IAP_Button_RocketVPN_DownloadsPromo_isActive")&&
                            !Home.appInstalled(home, "com.liquidum.rocketvpn"))||
                            GTMUtils.getBooleanValueFromKey("IAP_Button_RocketVPN_DownloadsPromo_isActive_ifAppInstalled")){
                        vpnBuyButton.setVisibility(View.VISIBLE);
                        vpnSubscribeButton.setVisibility(View.VISIBLE);
                        vpnBuyButton.getLayoutParams().width = (int)(0.25*DMApplication.getScreenWidth());
                        mBuyButton.getLayoutParams().width = (int)(0.61*DMApplication.getScreenWidth());
                        vpnSubscribeButton.getLayoutParams().width = (int)(0.25*DMApplication.getScreenWidth());
                        mSubscribeButton.getLayoutParams().width = (int)(0.61*DMApplication.getScreenWidth());
                    }
                    break;
            }
        }else if( DMApplication.isPremium() && GTMUtils.getBooleanValueFromKey("IAP_Button_RocketVPN_DownloadsPromo_isActive_Premium") && !Home.appInstalled(home, "com.liquidum.rocketvpn")){
            mBuyLayout.setVisibility(View.VISIBLE);
            mBuyButton.setVisibility(View.GONE);
            mSubscribeButton.setVisibility(View.GONE);
            vpnSubscribeButton.setVisibility(View.GONE);
            vpnBuyButton.setVisibility(View.VISIBLE);
            vpnBuyButton.getLayoutParams().width = (int)(0.88*DMApplication.getScreenWidth());
        }else {
            // Otherwise the whole buy bar is hidden. A mode value other than 800 to 802 in the
            // switch above leaves the buttons as the layout defines them.
            mBuyLayout.setVisibility(View.GONE);
        }
        return contentView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        // Check which request we're responding to
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Home.BUY_PREMIUM_REQ_CODE) {
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {

                home.upgradeButttonClicked();
            }
        } else if (requestCode == Home.SUBSCRIBE_TO_PREMIUM_REQ_CODE) {
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {
                home.subscribeButttonClicked();
            }
        }
        Home.isAdShowenNewLogic = true;
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == mBuyButton.getId()) {
            DMApplication application = (DMApplication) home.getApplication();
            Tracker t = application.getTracker();
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("ads")
                    .setAction("go_premium_download")
                    .setLabel("click")
                    .build());

            SharedPreferences.Editor editor = prefs.edit();

            editor.putString("purchase_source", "download");
            editor.commit();
            home.showPaymentOptionsDialog();
        } else if (v.getId() == mSubscribeButton.getId()) {
            DMApplication application = (DMApplication) home.getApplication();
            Tracker t = application.getTracker();
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("ads")
                    .setAction("go_subscription_download")
                    .setLabel("click")
                    .build());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("purchase_source", "download");
            editor.commit();
            home.showPaymentOptionsDialog();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        if (mBuyButton != null && mSubscribeButton != null) {
            if (key.equals("product_name")) {
                mBuyButton.setText(home.getResources().getString(R.string.product_type_upgrade));
            } else if (key
                    .equals("subscription_name_prefs_name")) {
                mSubscribeButton.setText(home.getResources().getString(R.string.product_type_subscribe));
            } else if (key
                    .equals("upgrade_choices_mode")) {
                switch (sharedPreferences.getInt(key,
                        800)) {
                    case 800:
                        mSubscribeButton.setVisibility(View.GONE);
                        mBuyButton.setVisibility(View.VISIBLE);
                        break;
                    case 801:
                        mSubscribeButton.setVisibility(View.VISIBLE);
                        mBuyButton.setVisibility(View.GONE);
                        break;
                    case 802:
                        mSubscribeButton.setVisibility(View.VISIBLE);
                        mBuyButton.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }
    }

    @Override
    public void onClickDownloadedFile(DownloadingFile downloadingFile) {
        if(downloadingFile!=null) {
            int file_status = downloadingFile.getStatus();
            if (file_status == DownloadingFile.COMPLETED) {
                String url = downloadingFile.getUrl();
                String index = url.substring(url.lastIndexOf("/") + 1);
                int file_id = Integer.parseInt(index);
                FFile file = FFile.Manager.getInstance(home).findFileById(file_id);
                if (file != null) {
                    if (file.getType().value() == FFileType.ARCHIVE.value())
                        playFile(file.getParent());
                    else {
                        playFile(file);
                    }
                } else {
                    ToastUtils.display(getActivity(), getResources().getString(R.string.download_manager_file_not_available));
                }
            }
        }
    }


    /**
     * Progress callbacks for the phone layout, handed to the service with each download and
     * registered for each listed file. Each callback catches and prints any exception, so a failed
     * UI update is not thrown back to the caller.
     */
    public class DownloadsListener implements IDownloadingListener {

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onDownloadingFileCancelled(DownloadingFile downloadingFile) throws RemoteException {
            try {
                mDownloadsRecyclerViewAdapter.notifyDataSetChanged();
                if(downloadingFile.getStatus()==DownloadingFile.CANCELLED){
                    clear.setVisibility(View.VISIBLE);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onValuesChange(DownloadingFile downloadingFile) throws RemoteException {
            try {
                int item = filesArrayList.indexOf(downloadingFile);
                mDownloadsRecyclerViewAdapter.notifyItemChanged(item);
                int status = downloadingFile.getStatus();
                if(   status == DownloadingFile.CANCELLED || status == DownloadingFile.COMPLETED || status == DownloadingFile.FAILED){
                    clear.setVisibility(View.VISIBLE);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }


    }

    /**
     * Asks the service to remove finished entries. mService must be bound, since only
     * RemoteException is caught.
     */
    public void clearDownloaded() {
        try {
            mService.clear();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    /**
     * When the phone listener exists, the service also receives the callback, so the new row
     * updates as progress arrives. Otherwise the plain call is used and the tablet polling loop
     * picks up changes. The service must be bound.
     */
    public void enqueueUrl(String url, String downloadType) {
        try {
            if(downloadsListener!=null) {
                mService.downloadWithContentTypeAndListener(url, downloadType, downloadsListener);
            }else {
                mService.downloadWithContentType(url, downloadType);
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the two-argument version, but with a display name for the download.
     */
    public void enqueueUrl(String url, String downloadType, String downloadName) {
        try {
            if(downloadsListener!=null) {
                mService.downloadWithNameAndContentTypeAndListener(url, downloadType, downloadName, downloadsListener);
            }else {
                mService.downloadWithNameAndContentType(url, downloadType, downloadName);
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The argument is not used; the list is rebuilt from the static mService. Nothing happens
     * while the fragment has no host.
     */
    public void initDownloadsList(IDownloadService mService) {
        if(home!=null){
            setAdPositionsInFilesArray();
        }
    }

    /**
     * Turning refresh on reloads the fixed ad slots for free users, posts one message to start the
     * polling loop, and rebuilds the list. Turning it off only stops the loop at its next pass.
     */
    public void setRefreshable(boolean b) {
        refresh = b;
        if(refresh){
            if(!DMApplication.isPremium()) {
                loadOpenXNativeAds();
            }
            handler.sendMessage(handler.obtainMessage());
            setAdPositionsInFilesArray();
        }
    }

    /**
     * Rebuilds filesArrayList from the service, inserts ad placeholders, then refreshes whichever
     * adapter exists. It does nothing while the service is unbound, and any exception is printed
     * and swallowed.
     */
    public void setAdPositionsInFilesArray(){
        try {
            if(mService!=null) {
                filesArrayList.clear();
                adsPositionsSet.clear();
                // No downloads: hide the clear button, give the adapter the empty list and switch
                // to the single-ad view.
                if (mService.getAllFile().size() == 0) {

                    clear.setVisibility(View.INVISIBLE);
                    if (downloadingFileAdapter != null) {
                        downloadingFileAdapter.updatedData(filesArrayList);
                        downloadingFileAdapter.notifyDataSetChanged();
                    } else if (mDownloadsRecyclerViewAdapter != null) {
                        mDownloadsRecyclerViewAdapter.updatedData(filesArrayList);
                        mDownloadsRecyclerViewAdapter.notifyDataSetChanged();
                    }
                    showNativeAdOnly();
                } else {
                    // When coming back from the single-ad view, the ad it cached under a different
                    // key is dropped before the main list is shown again.
                    if(mRecyclerViewOneAd.getVisibility()==View.VISIBLE){
                        cacheAds.clear();

                    }
                    if(getResources().getBoolean(R.bool.isTablet)){
                        mRecyclerView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        mRecyclerViewOneAd.setVisibility(View.GONE);
                    }else {
                        mRecyclerView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                        mRecyclerViewOneAd.setVisibility(View.GONE);
                    }
                    // Copies the service files in order. On phones each file also gets the
                    // progress listener, and any finished file reveals the clear button; on
                    // tablets the polling loop handles that instead.
                    for (int i = 0; i < mService.getAllFile().size(); i++) {
                        if (mDownloadsRecyclerViewAdapter != null) {
                            mService.setDownloadingListener(downloadsListener, mService.getAllFile().get(i).getId());
                            int status = mService.getAllFile().get(i).getStatus();
                            if( status == DownloadingFile.CANCELLED || status == DownloadingFile.COMPLETED || status == DownloadingFile.FAILED){
                                clear.setVisibility(View.VISIBLE);
                            }
                        }
                        filesArrayList.add(i, mService.getAllFile().get(i));
                    }
                    // Ad rows are added only when native ads are on; otherwise the final branch
                    // just pushes the files to the adapter.
                    if (useNativeAds) {
                        if (fixedAdPositions != null && fixedAdPositions.length >0) {
                            // Inserting a placeholder shifts later rows, so fixed positions are
                            // indices in the combined list. With 10 files and fixed {2, 6}: insert
                            // at 2 (size 11), then at 6 (size 12). Nothing is inserted unless the
                            // file count exceeds the first fixed position, and a single
                            // placeholder object fills every ad row.
                            if(mService.getAllFile().size()>fixedAdPositions[0]) {
                                DownloadingFile fileToAdd = new DownloadingFile();
                                for (int i = 0; i < fixedAdPositions.length; i++) {
                                    // A position past the current end of the list is skipped
                                    // rather than appended.
                                    if (filesArrayList.size() > fixedAdPositions[i]) {
                                        filesArrayList.add(fixedAdPositions[i], fileToAdd);
                                        adsPositionsSet.add(fixedAdPositions[i]);
                                    }
                                }
                                // Repeating ads continue from the last fixed position. Continuing
                                // the example with repeat 5: j starts at 11 and i runs from 6 to
                                // 10. count reaches 4 at i = 9, so a placeholder goes in at 11
                                // (size 12 > 11), j becomes 16, and the set ends as {2, 6, 11}.
                                int lastFixedPosition = fixedAdPositions[fixedAdPositions.length-1];
                                if (repeatAdPosition>0) {
                                    int j = lastFixedPosition + repeatAdPosition;
                                    int count =0;
                                    for(int i=lastFixedPosition;i<=mService.getAllFile().size();i++){
                                        count++;
                                        if(count== (repeatAdPosition-1) && filesArrayList.size() > j){
                                           adsPositionsSet.add(j);
                                            filesArrayList.add(j, fileToAdd);
                                            j = j + repeatAdPosition;
                                            count=0;
                                        }
                                    }
                                }
                            }
                        }
                        // Ads older than minutesToRefreshNativeAds are discarded; with the default
                        // of 15 the limit is 60000 × 15 = 900000 ms. When it is exceeded, the
                        // timestamp is reset and cacheAds is cleared, which lets loadAds run
                        // below. A missing timestamp defaults to now and counts as fresh.
                        long timeLastRefresh  = prefs.getLong("downloads_native_ads_interval", new Date().getTime());
                        long minutesToRefresh = 60000;
                        long calculateRefresh =  minutesToRefresh * minutesToRefreshNativeAds;
                        if ((new Date().getTime() - timeLastRefresh) > calculateRefresh) {
                            final SharedPreferences.Editor editor = prefs.edit();
                            editor.putLong("downloads_native_ads_interval", new Date().getTime());
                            editor.commit();
                            cacheAds.clear();

                        }
                        // Tablet: push the positions, rows and cache to the list adapter, then
                        // request title, icon and call-to-action assets. loadAds runs only when
                        // nothing is cached, so cached ad views are reused between refreshes.
                        if(getResources().getBoolean(R.bool.isTablet)){
                            downloadingFileAdapter.setAdsPositionsSet(adsPositionsSet);
                            downloadingFileAdapter.updatedData(filesArrayList);
                            downloadingFileAdapter.setCacheAds(cacheAds);
                            downloadingFileAdapter.notifyDataSetChanged();
                            EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(
                                    RequestParameters.NativeAdAsset.TITLE,
                                    RequestParameters.NativeAdAsset.ICON_IMAGE,
                                    RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT);

                            final RequestParameters moPubRequestParameters = new RequestParameters.Builder().desiredAssets(desiredAssets).build();
                            // The placer is sized to the combined list, placeholders included.
                            mStreamAdPlacer.setItemCount(filesArrayList.size());
                            int firstVisiblePosition = listView.getFirstVisiblePosition();
                            int lastVisiblePosition = listView.getLastVisiblePosition();

                            if(cacheAds.size()==0) {
                                mStreamAdPlacer.loadAds(getResources().getString(R.string.mopub_native_ad_unit),
                                        moPubRequestParameters);
                            }
                            // A last position of -1 means the list has not been laid out yet; the
                            // range is widened to end at 4, so the first screen still gets ads.
                            if(lastVisiblePosition==-1){
                                lastVisiblePosition=4;
                            }
                            mStreamAdPlacer.placeAdsInRange(firstVisiblePosition, lastVisiblePosition);
                        } else if (mDownloadsRecyclerViewAdapter != null) {
                            mDownloadsRecyclerViewAdapter.setAdsPositionsSet(adsPositionsSet);
                            mDownloadsRecyclerViewAdapter.updatedData(filesArrayList);
                            mDownloadsRecyclerViewAdapter.setCacheAds(cacheAds);
                            mDownloadsRecyclerViewAdapter.notifyDataSetChanged();
                            EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(
                                    RequestParameters.NativeAdAsset.TITLE,
                                    RequestParameters.NativeAdAsset.ICON_IMAGE,
                                    RequestParameters.NativeAdAsset.MAIN_IMAGE);

                            final RequestParameters moPubRequestParameters = new RequestParameters.Builder().desiredAssets(desiredAssets).build();
                            mStreamAdPlacer.setItemCount(filesArrayList.size());
                            int posFirstDraw = linearLayoutManager.findFirstVisibleItemPosition();
                            int posLastDraw = linearLayoutManager.findLastVisibleItemPosition();
                            if(posFirstDraw ==-1){
                                posFirstDraw =0;
                                posLastDraw=4;
                            }
                            if(cacheAds.size()==0) {
                                mStreamAdPlacer.loadAds(getResources().getString(R.string.mopub_native_ad_unit),
                                        moPubRequestParameters);
                            }
                            mStreamAdPlacer.placeAdsInRange(posFirstDraw, posLastDraw);
                        }
                    } else {
                        // Without native ads only the rows are pushed; no placeholders exist and
                        // no ads load.
                        if (downloadingFileAdapter != null) {
                            downloadingFileAdapter.updatedData(filesArrayList);
                            downloadingFileAdapter.notifyDataSetChanged();
                        } else if (mDownloadsRecyclerViewAdapter != null) {
                            mDownloadsRecyclerViewAdapter.updatedData(filesArrayList);
                            mDownloadsRecyclerViewAdapter.notifyDataSetChanged();
                        }

                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Loads two independent ads into the fixed slots, each from its own zone id parsed from a
     * string resource; a non-numeric value throws NumberFormatException. When an ad loads, its
     * slot is shown, an impression is reported, and the text and icon are filled in; when loading
     * fails, the slot is hidden.
     */
    public void loadOpenXNativeAds(){
        LiquidumNativeAdsLoader nativeAdsLoader = LiquidumNativeAdsLoader.with(home);
        nativeAdsLoader.setZoneId(Integer.parseInt(getResources().getString(R.string.openx_native_downloads_1)));
        LiquidumNativeAdListener listener = new LiquidumNativeAdListener() {
            @Override
            public void onAdFailedToLoad(Exception exc) {
                openxNativeAdFirst.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded(final LiquidumNativeAd ad) {
                ad.reportImpressionEvent();
                openxNativeAdFirst.setVisibility(View.VISIBLE);
                TextView title = (TextView) openxNativeAdFirst.findViewById(R.id.openx_ad_text);
                title.setText(ad.getName());
                TextView cta = (TextView) openxNativeAdFirst.findViewById(R.id.openx_ad_cta);
                cta.setText(ad.getCallToAction());
                ImageView icon = (ImageView) openxNativeAdFirst.findViewById(R.id.openx_ad_icon);
                // Picasso fetches the icon URL asynchronously and sets it on the view when it
                // arrives.
                Picasso.with(home).load(ad.getIcon()).into(icon);
                RelativeLayout clickLayout = (RelativeLayout) openxNativeAdFirst.findViewById(R.id.openx_relative_layout);
                // A click opens the ad's URI in an outside app with ACTION_VIEW in a new task,
                // then reports the click. If the URI has a non-empty id query parameter, such as
                // "?id=com.example.app", that value is stored in Home.packageNameToInstall.
                clickLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(ad.getUri()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        home.startActivity(intent);
                        ad.reportClickEvent();
                        String id = Uri.parse(ad.getUri()).getQueryParameter("id");
                        if (id!=null && id.length()>0) {
                            Home.packageNameToInstall = id;
                        }
                    }
                });
            }
        };
        nativeAdsLoader.setListener(listener);
        nativeAdsLoader.load();

        // Second slot: the same handling, with the other zone id and the second view.
        nativeAdsLoader = LiquidumNativeAdsLoader.with(home);
        nativeAdsLoader.setZoneId(Integer.parseInt(getResources().getString(R.string.openx_native_downloads_2)));
        listener = new LiquidumNativeAdListener() {
            @Override
            public void onAdFailedToLoad(Exception exc) {
                openxNativeAdSecond.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded(final LiquidumNativeAd ad) {

                    ad.reportImpressionEvent();
                    openxNativeAdSecond.setVisibility(View.VISIBLE);
                    TextView title = (TextView) openxNativeAdSecond.findViewById(R.id.openx_ad_text);
                    title.setText(ad.getName());
                    TextView cta = (TextView) openxNativeAdSecond.findViewById(R.id.openx_ad_cta);
                    cta.setText(ad.getCallToAction());
                    ImageView icon = (ImageView) openxNativeAdSecond.findViewById(R.id.openx_ad_icon);
                    Picasso.with(home).load(ad.getIcon()).into(icon);
                RelativeLayout clickLayout = (RelativeLayout) openxNativeAdSecond.findViewById(R.id.openx_relative_layout);
                clickLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(ad.getUri()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        home.startActivity(intent);
                        ad.reportClickEvent();
                        String id = Uri.parse(ad.getUri()).getQueryParameter("id");
                        if (id != null && id.length() > 0) {
                            Home.packageNameToInstall = id;
                        }
                    }
                });
            }
        };
        nativeAdsLoader.setListener(listener);
        nativeAdsLoader.load();
    }

    /**
     * Opens a file with the viewer for its type. Audio passes every entry of the parent folder as
     * a playlist, along with this file's index (-1 if indexOf does not find it) and the folder
     * name taken from the first entry's parent. Video opens VideoPlayerActivity on tablets and
     * VideoPlayerFeedsActivity on phones.
     */
    public void playFile(FFile file) {
        if (file.getType() == FFileType.AUDIO) {
            ArrayList<FFile> files = file.getParent().ls(false, false);
            ArrayList<Song> songs = new ArrayList<Song>(files.size());
            for (FFile file2 : files)
                songs.add(new Song(file2));

            Intent intent = new Intent(home, AudioPlayerActivity.class);
            intent.putExtra("songs", songs);
            intent.putExtra("current", files.indexOf(file));
            intent.putExtra("collectionName", files.get(0).getParent()
                    .getName());
            startActivity(intent);
        } else if (file.getType() == FFileType.IMAGE) {
            Intent intent = new Intent(home, ImageViewerActivity.class);
            intent.putExtra("file", file);
            startActivity(intent);
        } else if (file.getType() == FFileType.VIDEO) {
            if (getResources().getBoolean(R.bool.isTablet)) {
                Intent intent = new Intent(home, VideoPlayerActivity.class);
                intent.putExtra("file", file);
                startActivity(intent);
            }else {
                Intent intent = new Intent(home, VideoPlayerFeedsActivity.class);
                intent.putExtra("file", file);
                startActivity(intent);
            }
        } else if (file.getType() == FFileType.ARCHIVE) {
            Intent intent = new Intent(home, FileManagerActivity.class);
            intent.putExtra("file", file);
            startActivity(intent);
        } else {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(file.getFullPath())), file.getMime());
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                ToastUtils.display(getActivity(), getResources().getString(R.string.external_app_to_open_not_found));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bind to the download service
       bindDownloadService();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unbind from the service
        getActivity().unbindService(mConnection);
    }


    /**
     * Draws a horizontal divider below each visible child of the RecyclerView, spanning the width
     * inside the padding.
     */
    public class DividerItemDecoration extends RecyclerView.ItemDecoration {

        private Drawable mDivider;

        public DividerItemDecoration(Context context) {
            mDivider = context.getResources().getDrawable(R.drawable.divider_horizontal);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + mDivider.getIntrinsicHeight();

                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }
    }

    /**
     * When native ads are on, replaces the downloads with a two-row list that carries one ad at
     * row 0. The adapter and the placer are created on first use; later calls reuse them and
     * reload only when the cache is empty.
     */
    public void showNativeAdOnly(){
        if(useNativeAds) {
            try {
                mRecyclerView.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                mRecyclerViewOneAd.setVisibility(View.VISIBLE);
                if (oneAdList != null) {
                    oneAdList.clear();
                } else {
                    oneAdList = new ArrayList();
                }
                // Two empty-string rows back this list, and the ad set marks row 0 as the ad row.
                for (int i = 0; i < 2; i++) {
                    oneAdList.add("");
                }
                adsPositionsSet.clear();
                adsPositionsSet.add(0);
                // Same staleness rule as the main list: once the timestamp is older than the
                // limit, the cache is cleared so that loadAds runs below.
                long timeLastRefresh = prefs.getLong("downloads_native_ads_interval", new Date().getTime());
                long minutesToRefresh = 60000;
                long calculateRefresh = minutesToRefresh  * minutesToRefreshNativeAds;
                if ((new Date().getTime() - timeLastRefresh) > calculateRefresh) {
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("downloads_native_ads_interval", new Date().getTime());
                    editor.commit();
                    cacheAds.clear();

                }
                if(mAdapterOneAd == null) {
                    mAdapterOneAd = new DownloadsRecyclerViewAdapterAd(home, oneAdList, adsPositionsSet, cacheAds);
                    mRecyclerViewOneAd.setAdapter(mAdapterOneAd);
                    mAdapterOneAd.notifyDataSetChanged();
                }
                if (mStreamAdPlacerOneAd == null) {
                    final ViewBinder viewBinder;
                    if (getResources().getBoolean(R.bool.isTablet)) {
                        viewBinder = new ViewBinder.Builder(R.layout.native_ad_item_layout)
                                .iconImageId(R.id.native_ad_icon_image)
                                .titleId(R.id.native_ad_title)
                                .build();
                    } else {
                        viewBinder = new ViewBinder.Builder(R.layout.native_ad_downloads)
                                .mainImageId(R.id.native_main_image)
                                .titleId(R.id.native_title)
                                .iconImageId(R.id.native_icon)
                                .build();
                    }
                    // One fixed position at 0 and no repeat. Only the static, Facebook and (on
                    // phones) video renderers are registered here, unlike the main placer.
                    final MoPubNativeAdPositioning.MoPubClientPositioning adPositioningOneAd = MoPubNativeAdPositioning.clientPositioning();
                    adPositioningOneAd.addFixedPosition(0);
                    MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
                    mStreamAdPlacerOneAd = new MoPubStreamAdPlacer(home, adPositioningOneAd);
                    mStreamAdPlacerOneAd.registerAdRenderer(moPubStaticNativeAdRenderer);
                    /**Facebook**/
                    final FacebookAdRenderer facebookAdRenderer = new FacebookAdRenderer(viewBinder);
                    mStreamAdPlacerOneAd.registerAdRenderer(facebookAdRenderer);
                    if (!getResources().getBoolean(R.bool.isTablet)) {
                        final MediaViewBinder viewBinderVideo = new MediaViewBinder.Builder(R.layout.native_ad_video_downloads)
                                .mediaLayoutId(R.id.video)
                                .titleId(R.id.native_title)
                                .iconImageId(R.id.native_icon)
                                .build();
                        MoPubVideoNativeAdRenderer moPubVideoNativeAdRenderer = new MoPubVideoNativeAdRenderer(viewBinderVideo);
                        mStreamAdPlacerOneAd.registerAdRenderer(moPubVideoNativeAdRenderer);
                    }

                    mStreamAdPlacerOneAd.setAdLoadedListener(new MoPubNativeAdLoadedListener() {

                        @Override
                        public void onAdLoaded(int i) {

                            try {
                                View view = mStreamAdPlacerOneAd.getAdView(i, null, null);
                                if (view != null) {
                                    // This view stores its ad under the bare "position" key and
                                    // redraws row 0, whatever index the placer reports.
                                    cacheAds.put("position" , view);
                                    mAdapterOneAd.setCacheAds(cacheAds);
                                    mAdapterOneAd.notifyItemChanged(0);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onAdRemoved(int i) {
                            try {
                                cacheAds.remove("position");
                                mAdapterOneAd.setCacheAds(cacheAds);
                                mAdapterOneAd.notifyItemChanged(0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(
                            RequestParameters.NativeAdAsset.TITLE,
                            RequestParameters.NativeAdAsset.ICON_IMAGE,
                            RequestParameters.NativeAdAsset.MAIN_IMAGE,
                            RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT);

                    final RequestParameters moPubRequestParameters = new RequestParameters.Builder().desiredAssets(desiredAssets).build();
                    // The item count is the two rows; ads are requested only when nothing is
                    // cached, and placement covers row 0 only.
                    mStreamAdPlacerOneAd.setItemCount(oneAdList.size());
                    if (cacheAds.size() == 0) {
                        mStreamAdPlacerOneAd.loadAds(getResources().getString(R.string.mopub_native_ad_unit),
                                moPubRequestParameters);
                    }
                    mStreamAdPlacerOneAd.placeAdsInRange(0, 0);
                } else {
                    // The placer already exists: request again only if the cache was emptied, then
                    // place at row 0.
                    EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(
                            RequestParameters.NativeAdAsset.TITLE,
                            RequestParameters.NativeAdAsset.ICON_IMAGE,
                            RequestParameters.NativeAdAsset.MAIN_IMAGE,
                            RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT);

                    final RequestParameters moPubRequestParameters = new RequestParameters.Builder().desiredAssets(desiredAssets).build();
                    mStreamAdPlacerOneAd.setItemCount(oneAdList.size());
                    if (cacheAds.size() == 0) {
                        mStreamAdPlacerOneAd.loadAds(getResources().getString(R.string.mopub_native_ad_unit),
                                moPubRequestParameters);
                    }
                    mStreamAdPlacerOneAd.placeAdsInRange(0, 0);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDeleteFromList() {
        setAdPositionsInFilesArray();

    }

    @Override
    public void onDestroy() {
        if (mStreamAdPlacer != null) {
            mStreamAdPlacer.clearAds();
            mStreamAdPlacer.destroy();
            mStreamAdPlacer = null;
            cacheAds.clear();
        }
        if (oneAdList!=null ){
            oneAdList.clear();
        }
        if(mStreamAdPlacerOneAd !=null ) {
            mStreamAdPlacerOneAd.clearAds();
            mStreamAdPlacerOneAd.destroy();
            mStreamAdPlacerOneAd = null;
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.sendMessage(handler.obtainMessage());
        if(useNativeAds) {
            try {
                long timeLastRefresh = prefs.getLong("downloads_native_ads_interval", new Date().getTime());
                long minutesToRefresh = 60000;
                long calculateRefresh = minutesToRefresh * minutesToRefreshNativeAds;
                if ((new Date().getTime() - timeLastRefresh) > calculateRefresh) {
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("downloads_native_ads_interval", new Date().getTime());
                    editor.commit();
                    cacheAds.clear();
                    // The tablet ListView requests title, icon and call to action; a last position
                    // of -1 (no layout yet) becomes 4.
                    if(listView.getVisibility()==View.VISIBLE){
                        EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(
                                RequestParameters.NativeAdAsset.TITLE,
                                RequestParameters.NativeAdAsset.ICON_IMAGE,
                                RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT);

                        final RequestParameters moPubRequestParameters = new RequestParameters.Builder().desiredAssets(desiredAssets).build();
                        mStreamAdPlacer.setItemCount(filesArrayList.size());
                        int firstVisiblePosition = listView.getFirstVisiblePosition();
                        int lastVisiblePosition = listView.getLastVisiblePosition();

                        mStreamAdPlacer.loadAds(getResources().getString(R.string.mopub_native_ad_unit),
                                moPubRequestParameters);
                        if(lastVisiblePosition==-1){
                            lastVisiblePosition=4;
                        }
                        mStreamAdPlacer.placeAdsInRange(firstVisiblePosition, lastVisiblePosition);
                    }else if(mRecyclerView.getVisibility()==View.VISIBLE){
                        EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(
                                RequestParameters.NativeAdAsset.TITLE,
                                RequestParameters.NativeAdAsset.ICON_IMAGE,
                                RequestParameters.NativeAdAsset.MAIN_IMAGE);

                        final RequestParameters moPubRequestParameters = new RequestParameters.Builder().desiredAssets(desiredAssets).build();
                        mStreamAdPlacer.setItemCount(filesArrayList.size());
                        int posFirstDraw = linearLayoutManager.findFirstVisibleItemPosition();
                        int posLastDraw = linearLayoutManager.findLastVisibleItemPosition();
                        if (posFirstDraw == -1 ){
                            posFirstDraw=0;
                            posLastDraw=4;
                        }
                        mStreamAdPlacer.loadAds(getResources().getString(R.string.mopub_native_ad_unit),
                                moPubRequestParameters);
                        mStreamAdPlacer.placeAdsInRange(posFirstDraw, posLastDraw);
                    }else if(mRecyclerViewOneAd.getVisibility()==View.VISIBLE){
                        showNativeAdOnly();
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

}
