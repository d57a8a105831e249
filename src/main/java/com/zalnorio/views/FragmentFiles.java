/*
 * Shows the top-level file manager screen: a list of root folders, a search box backed by an
 * inverted index filled in the background, and purchase buttons and ad banners chosen from premium
 * status and remote config flags. The fragment expects FilesActivity as its host, which it stores
 * in onAttach and then uses for preferences, receivers and intents, so onAttach must run before
 * anything else. Only the root folder is drawn in place; displayFolderContent hands any other
 * folder to FileManagerActivity, and playFile picks a viewer by file type. A "new_file" broadcast,
 * received between onStart and onStop, and every onResume re-list the current folder. Each edit of
 * the search box re-runs the search, and onBackPressed clears an open search before it steps up a
 * folder.
 */
package com.zalnorio.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnorio.DMApplication;
import com.zalnorio.R;
import com.zalnorio.filemanager.FFile;
import com.zalnorio.filemanager.FFileDB;
import com.zalnorio.filemanager.FFileType;
import com.zalnorio.utils.GTMUtils;
import com.zalnorio.utils.InvertedIndex;
import com.zalnorio.utils.archive.Archive;
import com.zalnorio.utils.archive.Entry;
import com.zalnorio.viewers.AudioPlayerActivity;
import com.zalnorio.viewers.ImageViewerActivity;
import com.zalnorio.viewers.Song;
import com.zalnorio.viewers.VideoPlayerActivity;
import com.zalnorio.views.adapters.FileManagerAdapter;
import com.zalnorio.views.adapters.FileManagerListAdapter;
import com.zalnorio.views.adapters.FilemanagerSearchSuggestionsAdapter;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.analytics.HitBuilders;
import com.liquidum.nativeads.LiquidumNativeAd;
import com.liquidum.nativeads.LiquidumNativeAdListener;
import com.liquidum.nativeads.LiquidumNativeAdsLoader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class FragmentFiles extends AbstractFilesFragment implements
		OnClickListener, OnItemClickListener,
		OnSharedPreferenceChangeListener {

	public final static String TAG = FragmentFiles.class.getSimpleName();
	public final static int DIALOG_NEW_FOLDER = 0x0;
	public final static int DIALOG_RENAME = 0x1;
	public final static int DIALOG_MOVE = 0x2;
	public final static int DIALOG_CONFIRM_DELETE = 0x3;

	/**
	 * Host activity, set in onAttach; every later step that needs a Context, preferences or an
	 * activity launch reads it.
	 */
	private FilesActivity home;
	private View viewer;

	/**
	 * Shared index from the application object, filled by InitSearchIndexTask and queried by the
	 * search box watcher on every edit.
	 */
	private InvertedIndex searchIndex;
	private DMApplication app;
	private ListView searchResults;
	private FFile.Manager filemanager;
	private FilemanagerSearchSuggestionsAdapter searchAdapter;
	private ListView gridlist;
	private EditText headerSearch;
	private RelativeLayout headerBar;
	private FileManagerAdapter adapter;
	/**
	 * Created in onCreate, registered in onStart and unregistered in onStop, so refreshes from it
	 * only happen while the fragment is started.
	 */
	private BroadcastReceiver newFileReceiver;

	private ViewGroup mBuyLayout;
	private TextView mBuyButton;
	private TextView mSubscribeButton;
	private TextView vpnBuyButton;
	private TextView vpnSubscribeButton;
	private SharedPreferences prefs;
	private LinearLayout bannerView;
	private PublisherAdView adView;
	private LinearLayout openxNativeAdFirst;
	private ImageButton closeButton;
	/**
	 * Cached fragment returned by getInstance; onDestroy clears it so the next call builds a new
	 * one.
	 */
	private static FragmentFiles instance;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the fragment is attached to any other activity
		// type.
		home = (FilesActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = home.getSharedPreferences("dm_preferences", Context.MODE_PRIVATE);
		// Registered here, before onCreateView binds the buttons, which is why
		// onSharedPreferenceChanged tests the button fields before it uses them.
		prefs.registerOnSharedPreferenceChangeListener(this);
		newFileReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				refresh();
			}
		};
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		viewer = inflater.inflate(R.layout.file_manager_home, container, false);

		// Binds the header, search, purchase and list views; displayFolderContent below writes to
		// gridlist, so this call has to come first.
		initView();

		openxNativeAdFirst = (LinearLayout) viewer
				.findViewById(R.id.openx_native_ad_first);
		openxNativeAdFirst.setVisibility(View.GONE);
		filemanager = FFile.Manager.getInstance(home);
		// If the manager's current folder is not the root, this starts FileManagerActivity at once
		// instead of filling the list.
		displayFolderContent(filemanager.current());
		app = (DMApplication) home.getApplication();
		// sets the index for searching
		searchIndex = app.getFileManagerIndex();
		// From API 11 plain execute runs tasks one at a time on a shared serial executor, so the
		// thread-pool executor keeps indexing from queuing behind other tasks; older releases only
		// offer execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new InitSearchIndexTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			new InitSearchIndexTask().execute(new Void[0]);
		}
		// Free users with the remote flag on get the purchase bar; upgrade_choices_mode picks the
		// buttons: 800 buy only, 801 subscribe only, 802 both, and any other value keeps the
		// visibilities from the layout and initView.
		if (!DMApplication.isPremium() && GTMUtils.getBooleanValueFromKey("IAP_FilesButton_isActive")) {
			adaptLayoutForAdds(true);
			mBuyLayout.setVisibility(View.VISIBLE);
			mBuyButton.setEnabled(true);
			mSubscribeButton.setEnabled(true);
			vpnBuyButton.setEnabled(true);
			vpnSubscribeButton.setEnabled(true);
			switch (prefs.getInt("upgrade_choices_mode", 800)) {
			case 800:
				mBuyButton.setVisibility(View.VISIBLE);
				mSubscribeButton.setVisibility(View.GONE);
				// The promo button shows when its flag is on and the promoted app is not
				// installed, or when the if-installed flag is on, whatever the install state.
				if ((GTMUtils.getBooleanValueFromKey("IAP_Button_RocketVPN_FilesPromo_isActive")
						&& !Home.appInstalled(home, "com.liquidum.rocketvpn"))
						|| GTMUtils.getBooleanValueFromKey("IAP_Button_RocketVPN_FilesPromo_isActive_ifAppInstalled")) {
					vpnBuyButton.setVisibility(View.VISIBLE);
					vpnSubscribeButton.setVisibility(View.INVISIBLE);
					// Widths are fractions of the screen width: on a 1080-pixel screen 0.3 gives
					// 324 and 0.66 gives 712 (the cast truncates 712.8), leaving 44 pixels for
					// spacing.
					vpnBuyButton.getLayoutParams().width = (int) (DMApplication.getScreenWidth() * 0.3);
					mBuyButton.getLayoutParams().width = (int) (DMApplication.getScreenWidth() * 0.66);
				}
				
				break;
			case 801:
				mBuyButton.setVisibility(View.GONE);
				mSubscribeButton.setVisibility(View.VISIBLE);
				if ((GTMUtils.getBooleanValueFromKey("IAP_Button_RocketVPN_FilesPromo_isActive")
						&& !Home.appInstalled(home, "com.liquidum.rocketvpn"))
						|| GTMUtils.getBooleanValueFromKey("IAP_Button_RocketVPN_FilesPromo_isActive_ifAppInstalled")) {
					vpnSubscribeButton.setVisibility(View.VISIBLE);
					// INVISIBLE, unlike GONE, keeps the view's space in the layout.
					vpnBuyButton.setVisibility(View.INVISIBLE);
					vpnSubscribeButton.getLayoutParams().width = (int) (DMApplication.getScreenWidth() * 0.3);
					mSubscribeButton.getLayoutParams().width = (int) (DMApplication.getScreenWidth() * 0.66);
				}

				break;
			case 802:
				mBuyButton.setVisibility(View.VISIBLE);
				mSubscribeButton.setVisibility(View.VISIBLE);
				if ((GTMUtils.getBooleanValueFromKey("IAP_Button_RocketVPN_FilesPromo_isActive")
						&& !Home.appInstalled(home, "com.liquidum.rocketvpn"))
						|| GTMUtils.getBooleanValueFromKey("IAP_Button_RocketVPN_FilesPromo_isActive_ifAppInstalled")){
					vpnBuyButton.setVisibility(View.VISIBLE);
					vpnSubscribeButton.setVisibility(View.VISIBLE);
					vpnBuyButton.getLayoutParams().width = (int) (DMApplication.getScreenWidth() * 0.3);
					mBuyButton.getLayoutParams().width = (int) (DMApplication.getScreenWidth() * 0.66);
					vpnSubscribeButton.getLayoutParams().width = (int) (DMApplication.getScreenWidth() * 0.3);
					mSubscribeButton.getLayoutParams().width = (int) (DMApplication.getScreenWidth() * 0.66);
				}
				break;
			}
		} else {
			// Premium users never get buy or subscribe here; they see only the promo buy button at
			// full screen width, and only when the premium flag is on and the promoted app is
			// missing.
			if (DMApplication.isPremium()
					&& GTMUtils.getBooleanValueFromKey("IAP_Button_RocketVPN_FilesPromo_isActive_Premium")
					&& !Home.appInstalled(home, "com.liquidum.rocketvpn")) {
				mBuyLayout.setVisibility(View.VISIBLE);
				mBuyButton.setVisibility(View.GONE);
				mSubscribeButton.setVisibility(View.GONE);
				vpnSubscribeButton.setVisibility(View.GONE);
				vpnBuyButton.setVisibility(View.VISIBLE);
				vpnBuyButton.getLayoutParams().width = DMApplication.getScreenWidth();
			} else {
				mBuyLayout.setVisibility(View.GONE);
				// Besides hiding the bar, this resizes the list to fill the space below the
				// header.
				adaptLayoutForAdds(false);
			}
		}
		bannerView = (LinearLayout) viewer.findViewById(R.id.bannerView);
		// Free and premium users each have their own banner flag; when neither applies adView
		// stays null, which onResume, onPause and onDestroy check before using it.
		if ((!DMApplication.isPremium() && GTMUtils
				.getBooleanValueFromKey("FilesBanner_isActive"))
				|| (DMApplication.isPremium() && GTMUtils
						.getBooleanValueFromKey("FilesBanner_isActive_Premium"))) {
			bannerView.setVisibility(View.VISIBLE);
			adView = new PublisherAdView(getActivity());
			adView.setAdSizes(AdSize.BANNER);
			adView.setAdUnitId(getResources().getString(
					R.string.DFP_banner_unit_id));
			bannerView.addView(adView);
			adView.loadAd(new PublisherAdRequest.Builder().build());
		} else {
			bannerView.setVisibility(View.GONE);
		}
		closeButton = (ImageButton) viewer.findViewById(R.id.files_close);
		closeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				home.finish();
			}
		});
		return viewer;
	}

	/**
	 * Builds the fragment on the first call and returns the same object until onDestroy resets the
	 * field.
	 */
	public static FragmentFiles getInstance() {
		if (instance==null) {
			instance = new FragmentFiles();
		} 
		return instance;
	}

	/**
	 * Reads every view from viewer, so it needs onCreateView to have inflated the layout already.
	 * The promo buttons start invisible until onCreateView decides whether to show them.
	 */
	private void initView() {
		headerBar = (RelativeLayout) viewer.findViewById(R.id.header_bar);
		headerSearch = (EditText) viewer.findViewById(R.id.search_box);
		searchResults = (ListView) viewer
				.findViewById(R.id.filemanager_search_results_listview);
		mBuyLayout = (ViewGroup) viewer
				.findViewById(R.id.buy_linearlayout);
		mBuyButton = (TextView) mBuyLayout.findViewById(R.id.buy_button);
		mSubscribeButton = (TextView) mBuyLayout
				.findViewById(R.id.subs_button);
		vpnBuyButton = (TextView) mBuyLayout.findViewById(R.id.buy_vpn_button);
	    vpnSubscribeButton = (TextView) mBuyLayout.findViewById(R.id.subs_vpn_button);
	    vpnBuyButton.setVisibility(View.INVISIBLE);
	    vpnSubscribeButton.setVisibility(View.INVISIBLE);
	    vpnBuyButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((DMApplication) home.getApplication()).getTracker().send(new HitBuilders.EventBuilder()
		   				.setCategory("ads")
		   				.setAction("go_premium_mainmenu")
		   				.setLabel("rocket_vpn_app")
		   				.build());
				Home.showOtherMindgeekApp(home, "com.liquidum.rocketvpn", "buy_button_files");
			}
		});
	    vpnSubscribeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((DMApplication) home.getApplication()).getTracker().send(new HitBuilders.EventBuilder()
		   				.setCategory("ads")
		   				.setAction("go_subscription_mainmenu")
		   				.setLabel("rocket_vpn_app")
		   				.build());
				Home.showOtherMindgeekApp(home, "com.liquidum.rocketvpn", "subs_button_files");
			}
		});
		gridlist = (ListView) viewer.findViewById(R.id.list_folders);
		headerSearch.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Consume any event of the "enter" button
				if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
					// Returning true marks the Enter key as handled, so the search box never
					// inserts a newline or fires an action; every other key returns false and
					// reaches the field normally.
					return true;
				}
				return false;
			}
		});
		searchResults.setOnItemClickListener(this);
		headerSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Runs on every edit, deletions down to an empty box included, and resets the
				// index before each new query.
				searchIndex.reset();
				// Drops everything except ASCII letters, digits, underscore and space, so "café-2"
				// becomes "caf2" before it reaches the index.
				String query = headerSearch.getText().toString()
						.replaceAll("[^A-Za-z0-9_ ]", "");
				displayResults(searchIndex.search(query), query);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}

	/**
	 * Requests one native ad for the zone ID kept in resources; Integer.parseInt throws
	 * NumberFormatException if that string is not numeric. On success the ad row is filled and an
	 * impression reported at once; on failure the row is hidden. onResume calls this for free
	 * users, so each resume asks again.
	 */
	private void loadOpenXNativeAds() {
		LiquidumNativeAdsLoader loader = LiquidumNativeAdsLoader.with(home);
		loader.setZoneId(Integer.parseInt(getResources().getString(
				R.string.openx_native_files)));
		loader.setListener(new LiquidumNativeAdListener() {

			@Override
			public void onAdLoaded(final LiquidumNativeAd liquidumNativeAd) {
				liquidumNativeAd.reportImpressionEvent();
				openxNativeAdFirst.setVisibility(View.VISIBLE);
				((TextView) openxNativeAdFirst
						.findViewById(R.id.openx_ad_text))
						.setText(liquidumNativeAd.getName());
				((TextView) openxNativeAdFirst.findViewById(R.id.openx_ad_cta))
						.setText(liquidumNativeAd.getCallToAction());
				ImageView icon = (ImageView) openxNativeAdFirst
						.findViewById(R.id.openx_ad_icon);
				Picasso.with(home).load(liquidumNativeAd.getIcon())
						.into(icon);
				((RelativeLayout) openxNativeAdFirst
						.findViewById(R.id.openx_relative_layout))
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent browse = new Intent(
										android.content.Intent.ACTION_VIEW);
								browse.setData(Uri.parse(liquidumNativeAd
										.getUri()));
								// NEW_TASK lets the browser or target app open in its own task
								// rather than on top of this one.
								browse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								home.startActivity(browse);
								liquidumNativeAd.reportClickEvent();
							}
						});
			}

			@Override
			public void onAdFailedToLoad(Exception exception) {
				openxNativeAdFirst.setVisibility(View.GONE);
			}
		});
		loader.load();

	}

	/**
	 * Shows exactly one of the two lists: search results when true, folders when false.
	 */
	private void showSearchResults(boolean t) {
		searchResults.setVisibility((t) ? View.VISIBLE : View.GONE);
		gridlist.setVisibility((t) ? View.GONE : View.VISIBLE);
	}

	@SuppressLint("NewApi")
    @Override
	public void onStart() {
		super.onStart();
		Log.i("onStart", "onStart");
		if (home != null) {
			home.registerReceiver(newFileReceiver, new IntentFilter("new_file"));
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (home != null) {
			// Pairs with the registration in onStart; both are guarded on home.
			home.unregisterReceiver(newFileReceiver);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
		if (!DMApplication.isPremium()) {
			loadOpenXNativeAds();
		}
		// Redraws the current folder so changes made elsewhere while paused appear.
		refresh();
	}

	/**
	 * Re-reads the manager's current folder and redisplays it, fetching the manager first if the
	 * field is still null.
	 */
	public void refresh() {
		if (filemanager == null) {
			filemanager = FFile.Manager.getInstance(home);
		}
		displayFolderContent(filemanager.current());
	}

	/**
	 * At the root getParent returns null and nothing happens; any other parent goes through
	 * displayFolderContent and so opens FileManagerActivity.
	 */
	public void showParentFolder() {
		FFile parent = filemanager.current().getParent();
		if (parent != null) {
			displayFolderContent(parent);
		}
	}

	/**
	 * Each element of results is cast to a set of files; the sets are merged in the order met,
	 * dropping repeats, so {A,B} then {B,C} gives [A,B,C]. A null result list counts as no
	 * matches.
	 */
	private void displayResults(List<Object> results, String query) {
		showSearchResults(true);

		ArrayList<FFile> files = new ArrayList<FFile>();
		if (results != null) {
			for (Object obj : results) {
				@SuppressWarnings("unchecked")
				HashSet<FFile> hashs = (HashSet<FFile>) obj;
				for (FFile hashed : hashs) {
					if (!files.contains(hashed)) {
						files.add(hashed);
					}
				}
			}
		}

		// Overrides the earlier call: with no matches the folder list comes back instead of an
		// empty result list.
		showSearchResults((files.size() > 0) ? true : false);
		// The adapter is built once and reused, with new items and pattern, on later searches.
		if (searchAdapter == null) {
			searchAdapter = new FilemanagerSearchSuggestionsAdapter(home, files);
			searchAdapter.setPattern(query);
			searchResults.setAdapter(searchAdapter);
		} else {
			searchAdapter.setItems(files);
			searchAdapter.setPattern(query);
			searchAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Indexes files by name, title, artist and album
	 */
	private class InitSearchIndexTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// These field names are indexed for each file; any file whose fields raise one of the
			// caught exceptions is skipped silently and indexing goes on.
			String[] fields = {"name","title","artist","album"};
			for (FFile file : filemanager.getAll()) {
				// The root itself is never indexed.
				if (!file.isRoot()) {
					 try {
						searchIndex.add(file,fields);
					} catch (SecurityException | IllegalArgumentException
							| NoSuchFieldException | IllegalAccessException e) {
					}
				}
			}
			// The search box only becomes focusable once every file has been indexed.
			headerSearch.setFocusable(true);
			return null;
		}
	}

	/**
	 * Audio builds a playlist from the parent folder's listing and passes the chosen file's
	 * position, e.g. b.mp3 in [a.mp3, b.mp3, c.mp3] gives current 1. Images and videos go to their
	 * viewers, archives to FileManagerActivity, and anything else to an ACTION_VIEW intent with
	 * the file URI and MIME type, which throws ActivityNotFoundException if no app handles it.
	 */
	public void playFile(FFile file) {
		if (file.getType() == FFileType.AUDIO) {
			ArrayList<FFile> files = file.getParent().ls(false, false);
			ArrayList<Song> songs = new ArrayList<Song>(files.size());
			for (FFile f : files) {
				songs.add(new Song(f));
			}
			Intent player = new Intent(home, AudioPlayerActivity.class);
			player.putExtra("songs", songs);
			player.putExtra("current", files.indexOf(file));
			player.putExtra("collectionName", files.get(0).getParent().getName());
			startActivity(player);
		} else if (file.getType() == FFileType.IMAGE) {
			Intent image = new Intent(home, ImageViewerActivity.class);
			image.putExtra("file", file);
			startActivity(image);
		} else if (file.getType() == FFileType.VIDEO) {
			Intent video = new Intent(home, VideoPlayerActivity.class);
			video.putExtra("file", file);
			startActivity(video);
		} else if (file.getType() == FFileType.ARCHIVE) {
			Intent filemanager = new Intent(home, FileManagerActivity.class);
			filemanager.putExtra("file", file);
			startActivity(filemanager);
		} else {
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(file.getFullPath())),
					file.getMime());
			startActivity(intent);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> av, View view, int pos, long rowId) {
		// Hides the search list first so the folder list is visible again whichever list raised
		// the click.
		showSearchResults(false);
		// tracking the search in main menu
		if (av.getAdapter() instanceof FilemanagerSearchSuggestionsAdapter) {
			((DMApplication) home.getApplication())
					.getTracker()
					.send(new HitBuilders.EventBuilder()
							.setCategory("main_menu")
							.setAction("search_from_main_menu")
							.setLabel("search_from_main_menu").build());
		}

		// The item comes from whichever adapter raised the click, the search suggestions or the
		// folder list.
		FFile file = (FFile) av.getAdapter().getItem(pos);
		Log.i("file.getFullPath();", file.getFullPath() + "");
		if (file != null) {
			// Entries at depth two or less always go to displayFolderContent; deeper directories
			// do too, and deeper files are opened by playFile.
			if (file.depth() <= 2) {
				displayFolderContent((FFile) av.getAdapter().getItem(pos));
			} else {
				if (file.isDirectory()){
					displayFolderContent(file);
				}else{
					playFile(file);
				}
			}
		}
	}

	/**
	 * Only the root is drawn in this fragment; any other folder opens FileManagerActivity with the
	 * folder as an extra. The item click listener is set again on each root display.
	 */
	public void displayFolderContent(FFile folder) {
		if (!folder.isRoot()) {
			Intent manager = new Intent(home, FileManagerActivity.class);
			manager.putExtra("file", folder);
			startActivity(manager);
		} else {
			setAdapter(folder);
			gridlist.setVisibility(View.VISIBLE);
			gridlist.setOnItemClickListener(this);
		}
	}

	private void setAdapter(FFile folder) {
		// At depth 0 the listing is sorted by FFileDB.WEIGHT ascending; other depths use the
		// default listing.
		ArrayList<FFile> folders = folder.depth() == 0 ? folder.ls(false,
				FFileDB.WEIGHT, FFile.Sort.ASC) : folder.ls(false);
		// A new adapter with an empty selection set replaces the old one on each call.
		adapter = new FileManagerListAdapter(this, folders,
				new HashSet<FFile>());
		gridlist.setAdapter(adapter);
	}

	/**
	 * Returns true when it consumed the press, false to let the activity handle it. An open search
	 * is cleared first; clearing the text fires onTextChanged, which searches again with an empty
	 * query.
	 */
	public boolean onBackPressed() {
		if (searchResults.getAdapter() != null && searchResults.getAdapter().getCount()>0) {
			headerSearch.setText("");
			return true;
		}
		// Below the root, going up one level counts as handled; at depth 0 the press falls
		// through.
		if (filemanager.current().depth() > 0) {
			showParentFolder();
			return true;
		}
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (adView != null) {
			adView.pause();
		}
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		// Lets getInstance build a new fragment after this one is destroyed.
		instance = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == mBuyButton.getId()) {
			((DMApplication) home.getApplication()).getTracker().send(
					new HitBuilders.EventBuilder().setCategory("ads")
							.setAction("go_premium_mainmenu").setLabel("click")
							.build());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("purchase_source", "mainmenu");
			editor.commit();
			home.showPaymentOptionsDialog();
		} else if (view.getId() == mSubscribeButton.getId()) {
			((DMApplication) home.getApplication()).getTracker().send(
					new HitBuilders.EventBuilder().setCategory("ads")
							.setAction("go_subscription_mainmenu")
							.setLabel("click").build());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("purchase_source", "mainmenu");
			editor.commit();
			home.showPaymentOptionsDialog();
		}
		// Set for every click routed here, including ones that match neither button.
		Home.isAdShowenNewLogic = true;
	}
	
	/**
	 * True wires the buy and subscribe buttons to onClick. False hides the bar and lays the list
	 * out full width, below the header bar, aligned to the parent bottom with a 40dp bottom
	 * margin.
	 */
	public void adaptLayoutForAdds(boolean isAdds){
		if (isAdds){
			mBuyButton.setEnabled(true);
	        mBuyButton.setOnClickListener(this);
	        mSubscribeButton.setEnabled(true);
	        mSubscribeButton.setOnClickListener(this);
		} else {
			mBuyLayout.setVisibility(View.GONE);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0,0,0,ImageViewerActivity.convertDip2Pixels(home.getApplicationContext(), 40));
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,1);
			layoutParams.addRule(RelativeLayout.BELOW, R.id.header_bar);
			gridlist.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Name keys relabel the buttons from string resources, not from the stored values; the mode
	 * key reapplies the 800/801/802 visibility rules without touching the promo buttons.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (mSubscribeButton != null || mBuyButton != null) {
			if (key.equals("product_name"))
				mBuyButton.setText(home.getResources().getString(
						R.string.product_type_upgrade));
			else if (key.equals("subscription_name_prefs_name"))
				mSubscribeButton.setText(home.getResources().getString(
						R.string.product_type_subscribe));
			else if (key.equals("upgrade_choices_mode")) {
				switch (prefs.getInt("upgrade_choices_mode",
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
	public boolean isSelectionMode(){
		return false;
	}

	@Override
	public void updateMultipleItemsSelection(Archive archive, Entry entry) {	}

	@Override
	public void updateMultipleItemsSelection(FFile ffile) {	}
	
	/**
	 * Screen height minus the header height, minus the bottom menu and ad margins for free users,
	 * minus 80 scaled by density/160. For a premium user with height 1920, header 150 and
	 * getScreenDensity() 480: 80*3 = 240, giving 1920 - 150 - 240 = 1530.
	 */
	public int getListViewRowHeight(){
		int diff=DMApplication.isPremium()?0:DMApplication.getBottomMenuMargin()+DMApplication.getAdMargin();
		return (int) (DMApplication.getScreenHeight() - headerBar.getLayoutParams().height-diff-80.0*(DMApplication.getScreenDensity()/160.0));
	}
	
	public void hideKeyboard(){
		// Passes false so the soft keyboard for the search box is hidden, not shown.
		DMApplication.showKeyboard(headerSearch, false);
	}
	
	public void notifyDataSetChanged(){
		// Needs setAdapter to have run, which only happens when root content has been displayed.
		adapter.notifyDataSetChanged();
	}
}
