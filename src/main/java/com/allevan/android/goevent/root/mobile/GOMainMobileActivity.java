/*
 * Hosts the mobile app's single content area, framed by a sliding left menu, an optional right
 * favorites menu, a menu bar, popups and a bottom audio player. Content fragments are built
 * reflectively from feature intents and placed in R.id.content_frame by pushFragment,
 * replaceFragment or showFeatureFragment. Each of these also updates currentFragmentRef and the
 * bottom player's visibility. A State object retained across configuration changes tracks a
 * startup sequence that processNextState advances from onResume, the teaser result and
 * onBoardingIsFinished. The backStackChangeExpected flag tells onBackStackChanged whether the
 * fragment revealed by a pop still has to be made active. Broadcasts refresh the menus after OTA
 * updates, switch the audio button icon and show a partner popup.
 */
package com.allevan.android.goevent.root.mobile;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.Config_Android;
import com.allevan.android.goevent.derivation.Constants;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.derivation.OnBoardingConfig;
import com.allevan.android.goevent.gcframework.GCFragment;
import com.allevan.android.goevent.gcframework.GCSliddingFragmentActivity;
import com.allevan.android.goevent.gcframework.drawable.AutoColorDrawable;
import com.allevan.android.goevent.gcframework.drawable.AutoColorDrawableAutoPressed;
import com.allevan.android.goevent.gcframework.util.GCBundleUtils;
import com.allevan.android.goevent.gcframework.util.GCDecorViewHack;
import com.allevan.android.goevent.gcframework.util.GCToastUtils;
import com.allevan.android.goevent.gcframework.view.animation.SimpleAnimationListener;
import com.allevan.android.goevent.gcframework.widget.GCPopupDisplayHelper;
import com.allevan.android.goevent.goframework.GOBaseActivity;
import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.audio.GOAudioConstants;
import com.allevan.android.goevent.goframework.audio.GOAudioUtils;
import com.allevan.android.goevent.goframework.manager.GOAlertManager;
import com.allevan.android.goevent.goframework.manager.GOAudioManager;
import com.allevan.android.goevent.goframework.manager.GOBeaconManager;
import com.allevan.android.goevent.goframework.manager.GOColocatorManager;
import com.allevan.android.goevent.goframework.manager.GOConfigManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.manager.GOMobileHomeScreenManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.util.GOApps;
import com.allevan.android.goevent.goframework.util.GOIntentHelper;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.util.PermissionHelper;
import com.allevan.android.goevent.modules.base.audio.AudioPlayerBottomFragment;
import com.allevan.android.goevent.modules.base.audio.AudioServiceConnectionListener;
import com.allevan.android.goevent.modules.base.audio.AudioUtils;
import com.allevan.android.goevent.modules.base.audio.DeezerAppDialogBuilder;
import com.allevan.android.goevent.modules.base.audio.popup.AudioPlayerPopUpFragment;
import com.allevan.android.goevent.modules.base.audio.popup.AudioPlayerPopup;
import com.allevan.android.goevent.modules.base.onboarding.GOOnBoardingView;
import com.allevan.android.goevent.modules.base.onboarding.OnBoardingListener;
import com.allevan.android.goevent.modules.base.whatson.WhatsOnFragment;
import com.allevan.android.goevent.modules.base.whatson.WhatsOnPopup;
import com.allevan.android.goevent.modules.musicquiz.QuizAudioFragment;
import com.allevan.android.goevent.modules.puzzle.TaquinFragment;
import com.allevan.android.goevent.modules.recommender.MusicRecommenderAnalysisFragment;
import com.allevan.android.goevent.modules.recommender.MusicRecommenderPlaylistProcessorFragment;
import com.allevan.android.goevent.modules.recommender.MusicRecommenderResultsFragment;
import com.allevan.android.goevent.modules.recommender.MusicRecommenderWelcomeFragment;
import com.allevan.android.goevent.root.GOHomeActivity;
import com.allevan.android.goevent.root.mobile.menubar.MenuBar;
import com.allevan.android.goevent.root.mobile.menubar.MenuBarOwner;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivityHelper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.Date;

/**
 * Acts as the sliding-menu host, the back-stack listener, the onboarding and left-menu-width
 * callback target, and the owner of the menu bar and the close events of both menus.
 */
public class GOMainMobileActivity extends GCSliddingFragmentActivity implements FragmentManager.OnBackStackChangedListener, GOBaseActivity, OnBoardingListener, GOHomeActivity, LeftMenuFragment.OnLeftMenuWidthComputedListener, MenuBarOwner, SlidingMenu.OnCloseListener {

    private static final String logTag = GOMainMobileActivity.class.getSimpleName();

    /**
     * Set to true in the arguments of any fragment opened through the left menu's feature list.
     */
    public static final String EXTRA_OPEN_FROM_LEFTMENU = "com.allevan.android.goevent.OPEN_FROM_LEFTMENU";
    /**
     * When an incoming intent carries this as true, onNewIntent rebuilds the home fragment, both
     * menus and any popups that already exist.
     */
    public static final String EXTRA_LANGUAGE_CHANGED = "com.allevan.android.goevent.LANGUAGE_CHANGED";

    /**
     * Action of the local broadcast that deezerReceiver turns into the partner popup.
     */
    public static final String DEEZER_BROADCAST = "deezer_broadcast";

    private AudioPlayerBottomFragment bottomPlayerFragment;
    private ViewGroup contentFrame;
    /**
     * Pixel height given to the content frame's bottom margin whenever the bottom player is
     * visible.
     */
    private int bottomPlayerHeight;
    /**
     * Retained through onRetainCustomNonConfigurationInstance, so its startup progress survives
     * rotation. Its activity field points at this instance only between onCreate and onRetain or
     * onDestroy.
     */
    private State state;

    /**
     * Fragments for which the bottom player is hidden and the partner popup is suppressed.
     * Matching uses exact class identity, so subclasses of these classes do not match.
     */
    private static final Class<?>[] noMenuBarFragmentClasses = {
            QuizAudioFragment.class,
            TaquinFragment.class,
            MusicRecommenderPlaylistProcessorFragment.class,
            MusicRecommenderResultsFragment.class,
            MusicRecommenderAnalysisFragment.class,
            MusicRecommenderWelcomeFragment.class
    };

    /**
     * Splash, pub and onboarding views are added straight to the window's decor view, so they sit
     * above the sliding menu and the content.
     */
    private View splashscreenView;
    private View pubView;

    private GOOnBoardingView onBoardingView;

    /**
     * Created during construction on the UI thread, so its posted runnables run on the main
     * looper. It carries the deferred menu/fragment work, the delayed right-menu opening and the
     * audio-service callbacks.
     */
    private Handler handler = new Handler();
    /**
     * Initial guess from favorite mode alone. onCreate may switch it off based on the left menu's
     * background width, and it must be settled before the menus and menu bar are built.
     */
    private boolean rightMenuEnabled = Config_Android.Features.Favorite.MODE != Constants.FavoriteMode.Disabled;

    private ImageView leftMenuButton;
    private MenuBar menuBar;
    private ImageView whatsOnButton;
    private ImageView audioPlayerButton;
    private ImageView favoriteStarView;
    /**
     * Owns the popup frame. The What's On and audio popups register with it, and the back button
     * and menu clicks hide through it whichever popup is showing.
     */
    private GCPopupDisplayHelper popupHelper;

    private RightMenuFragment rightMenuFragment;
    private LeftMenuFragment leftMenuFragment;
    private WhatsOnFragment whatsOnFragment;
    private AudioPlayerPopUpFragment audioPlayerPopupFragment;

    private AutoColorDrawable leftMenuIcon;
    private AutoColorDrawable leftArrowIcon;

    private GOAudioManager audioManager;
    private Drawable audioIdleIcon;
    private Drawable audioPlayingIcon;

    /**
     * Weak reference to the fragment treated as active. Every show path and each unexpected
     * back-stack change replace it. It is null until the first fragment is shown, and its referent
     * may already be gone.
     */
    private WeakReference<GOFragment> currentFragmentRef;

    /**
     * True before programmatic transactions that already handle activation (push, feature switch).
     * False before user-driven pops, so that onBackStackChanged activates the fragment the pop
     * reveals. It is not reset inside the listener.
     */
    private boolean backStackChangeExpected = false;
    /**
     * Becomes true the first time the left menu opens and then stays true. The back handler uses
     * it to reopen the left menu when the back stack is empty.
     */
    private boolean leftMenuOpened = false;

    private View bottomPlayerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        //Setting main theme
        setTheme(R.style.GoeventTheme);

        //Super OnCreate
        super.onCreate(savedInstanceState);

        // ready for the broadcast
        LocalBroadcastManager.getInstance(this).registerReceiver(deezerReceiver, new IntentFilter(DEEZER_BROADCAST));
        // The OTA listener is registered for the whole activity lifetime and removed in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(otaReceiver, new IntentFilter("com.allevan.android.goevent.gcframework.action.OTA"));

        //Register the default exception handler
        GOMetricsManager.from(this).setDefaultUncaughtExceptionHandlerToCurrentThread();

        // Non-null only when the activity is being recreated after a configuration change. On a
        // cold start, or after process death, a fresh State is built and then restored from the
        // saved bundle.
        state = (State)getLastCustomNonConfigurationInstance();
        if(state == null) {
            state = new State();
        }

        // onRetainCustomNonConfigurationInstance cleared the old owner, so the retained State is
        // reattached to this instance before it is used.
        state.activity = this;
        state.restoreState(savedInstanceState);

        // False only when the startup sequence already reached STATE_DONE, for example on a
        // rotation after startup.
        state.firstStart = state.currentState != State.STATE_DONE;

        // A missing drawable leaves rightMenuEnabled at its initial value. Otherwise the right
        // menu is disabled whenever the left background is at least the full-width threshold. For
        // example, an 800 px background against a 600 px threshold gives false whatever the
        // favorite mode is.
        final Drawable leftMenuDrawable = GOImageManager.from(this).getDesignDrawable("leftmenu_background");
        if(leftMenuDrawable != null) {
            rightMenuEnabled = leftMenuDrawable.getIntrinsicWidth() < getResources().getDimensionPixelSize(R.dimen.left_menu_full_width_threshold)
                    && Config_Android.Features.Favorite.MODE != Constants.FavoriteMode.Disabled;
        }

        // Setup Main Content
        setContentView(R.layout.go_content_frame);

        // contentFrame's bottom margin is adjusted later by updateBottomPlayerVisibility.
        // initBottomPlayer needs the layout to be set first because it looks up
        // R.id.bottom_player.
        contentFrame = (ViewGroup)findViewById(R.id.content_frame);
        bottomPlayerHeight = getResources().getDimensionPixelSize(R.dimen.bottom_player_height);
        initBottomPlayer();

        // Set Left Menu Content
        setBehindContentView(R.layout.menu_frame);

        // Set Behavior Mode
        getSlidingMenu().setMode(rightMenuEnabled ? SlidingMenu.LEFT_RIGHT : SlidingMenu.LEFT);

        // Set Shadow Width
        final BitmapDrawable leftShadow = (BitmapDrawable)GOImageManager.from(this).getDesignDrawable("leftmenu_shadow");
        // The cast requires the design drawable to be a BitmapDrawable. Horizontal REPEAT lets a
        // narrow image fill the shadow strip, whose width is the image's intrinsic width.
        leftShadow.setTileModeX(Shader.TileMode.REPEAT);
        getSlidingMenu().setShadowWidth(leftShadow.getIntrinsicWidth());
        getSlidingMenu().setShadowDrawable(leftShadow);

        BitmapDrawable rightShadow = (BitmapDrawable)GOImageManager.from(this).getDesignDrawable("rightmenu_shadow");
        rightShadow.setTileModeX(Shader.TileMode.REPEAT);
        getSlidingMenu().setSecondaryShadowDrawable(rightShadow);

        getSlidingMenu().setTouchModeAbove(0);
        // This activity's onClose and the two open listeners mark the content fragment inactive or
        // active as menus slide over it.
        getSlidingMenu().setOnCloseListener(this);
        getSlidingMenu().setOnOpenListener(leftMenuOpenListener);

        getSlidingMenu().setFadeEnabled(false);

        // Back is handled in priority order. A visible popup is hidden first. Otherwise the right
        // menu is closed, or the back stack is popped while content shows, or the left menu is
        // reopened once it has been opened and the stack is empty, or content is shown from an
        // open menu with entries stacked. Every other case returns false, leaving the default back
        // behavior. onLeftMenuWidthComputed can swap this handler for a full-width one.
        getSlidingHelper().setBackButtonHandler(new SlidingActivityHelper.BackButtonHandler() {
            @Override
            public boolean onBackButtonPressed(SlidingMenu slidingMenu) {
                boolean eventProcessed = true;
                if (!popupHelper.hideVisiblePopup()) {
                    if(slidingMenu.isSecondaryMenuShowing()) {
                        slidingMenu.showContent();
                    } else if(!slidingMenu.isMenuShowing() && getFragmentManager().getBackStackEntryCount() != 0) {
                        // Marks this as a user pop, so onBackStackChanged activates the fragment
                        // it reveals.
                        backStackChangeExpected = false;
                        getFragmentManager().popBackStack();
                    } else if(!slidingMenu.isMenuShowing() && getFragmentManager().getBackStackEntryCount() == 0 && leftMenuOpened) {
                        slidingMenu.showMenu(true);
                    } else if(slidingMenu.isMenuShowing() && getFragmentManager().getBackStackEntryCount() != 0) {
                        slidingMenu.showContent();
                    } else {
                        eventProcessed = false;
                    }
                }
                return eventProcessed;
            }
        });

        // Left & Right Menus
        setupMenuFragments();

        if(rightMenuEnabled) {
            // The behind offset is the part of the screen the secondary menu leaves uncovered, so
            // exactly right_menu_width stays visible. For example, a 1080 px screen with a 300 px
            // menu gives an offset of 780.
            getSlidingMenu().setRightBehindOffset(getScreenWidth() - getResources().getDimensionPixelSize(R.dimen.right_menu_width));
            getSlidingMenu().setSecondaryMenu(R.layout.menu_frame_two);
            getSlidingMenu().setSecondaryOnOpenListner(rightMenuOpenListener);
        }

        // Must exist before createWhatsOnFragment and setupAudioPlayerPopup run, because both
        // register popups with it.
        popupHelper = new GCPopupDisplayHelper((ViewGroup)findViewById(R.id.popup_frame));

        initMenuBar();

        // The What's On popup is built eagerly only during the event period. Otherwise
        // updateWhatsOnButton creates it on a later resume if the period starts.
        if (isDuringEvent()) {
            whatsOnFragment = createWhatsOnFragment();
        }

        setupAudioPlayerPopup();

        audioManager = (GOAudioManager)getGoeventService(Context.AUDIO_SERVICE);
        audioPlayingIcon = new AutoColorDrawableAutoPressed(this, "menubar_button_audioplayer_playing", "menubar_global");
        audioIdleIcon = new AutoColorDrawableAutoPressed(this, "menubar_button_audioplayer_idle", "menubar_global");

        // After a restore, the fragment manager has already re-created the content and back stack,
        // so only the navigation icon needs syncing. A fresh launch instead opens the home feature
        // chosen for the current date.
        if(savedInstanceState != null) {
            updateBackButtonIcon();
        } else {
            //Do initial action
            String firstFeatureSlugId = GOMobileHomeScreenManager.from(this).getCurrentHomeFeature(new Date());

            try {
                FeatureHelper.FragmentIntent fragmentIntent = FeatureHelper.getFragmentIntentForFeature(getApplicationContext(), firstFeatureSlugId);
                if(fragmentIntent == null) {
                    // Slugs of the form "url/<target>" fall back to a URL fragment; a slug without
                    // a slash throws on slugParts[1] and is logged by the catch below.
                    String[] slugParts = firstFeatureSlugId.split("/");

                    // For example, "url/agenda" splits into ["url", "agenda"], and "agenda" is
                    // passed on as the URL fragment's target. Any other prefix leaves
                    // fragmentIntent null, and nothing is shown.
                    if("url".equalsIgnoreCase(slugParts[0])) {
                        fragmentIntent = GOIntentHelper.getUrlFragmentIntent(getApplicationContext(), slugParts[1], true);
                    }
                }

                // Reflection needs a public no-arg constructor. Any failure is logged and leaves
                // the content frame empty.
                if (fragmentIntent != null) {
                    Class<? extends GOFragment> clz = fragmentIntent.getFragmentClass();
                    Constructor<? extends GOFragment> constructor = clz.getConstructor();
                    Bundle args = fragmentIntent.args;

                    GOFragment fragment = constructor.newInstance();
                    fragment.setHasOptionsMenu(true);
                    fragment.setArguments(args);

                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    currentFragmentRef = new WeakReference<GOFragment>(fragment);
                    fragmentTransaction.replace(R.id.content_frame, fragment);
                    // The commit is allowed to lose state, so it does not throw if the state is
                    // already saved.
                    fragmentTransaction.commitAllowingStateLoss();

                    updateBottomPlayerVisibility(clz);

                    currentFragmentRef = new WeakReference<GOFragment>(fragment);
                }
            } catch (Exception e) {
                Log.e(logTag, "Error loading first fragment", e);
            }
        }

        // Registered last. The initial replace is not added to the back stack, so it does not
        // count as a back-stack change.
        getFragmentManager().addOnBackStackChangedListener(this);
    }

    /**
     * The bottom player fragment is always attached. updateBottomPlayerVisibility only hides or
     * shows its container. A failure is logged without its stack trace.
     */
    private void initBottomPlayer() {
        bottomPlayerView = findViewById(R.id.bottom_player);
        try {
            bottomPlayerFragment = new AudioPlayerBottomFragment();
            bottomPlayerFragment.refreshOnAttach();

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.bottom_player, bottomPlayerFragment);
            fragmentTransaction.commitAllowingStateLoss();
        } catch (Exception e) {
            Log.e(logTag, "Error loading bottom player");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Persists the State's progress so it can be restored when the process is recreated
        // without a retained instance.
        state.saveState(outState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        super.onRetainCustomNonConfigurationInstance();
        // Detaches the retained State from this instance before the old activity goes away.
        // onCreate reattaches it to the new one.
        state.receiver.clearReceiver();
        state.activity = null;
        return state;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // An intent matches only if each of its categories is among the two added here.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.allevan.android.goevent.gcframework.audio.action.PLAYBACK_STATE_CHANGED");
        filter.addCategory(getPackageName());
        filter.addCategory("com.allevan.android.goevent.gcframework.audio.category.AUDIO_SERVICE");
        // Registered in onStart and unregistered in onStop, so playback changes arrive only while
        // the activity is visible.
        registerReceiver(audioStatusReceiver, filter);

        if(isAudioPlayerEnabled()) {
            // The current status is read at once, because changes made while the activity was
            // stopped were not received.
            updateAudioButtonState(audioManager.getPlayerStatus());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so a new intent set through onNewIntent is handed to the state
        // machine before it advances.
        state.handleIntent(getIntent());
        state.processNextState();

        updateWhatsOnButton();
        invalidateOptionsMenu();

        boolean onBoardingIsFinished = getSharedPreferences("goevent", Context.MODE_PRIVATE).getBoolean(GOUtils.getOnBoardingIsFinishedKey(), false);

        // Beacon and colocator monitoring start only once startup is done and onboarding is either
        // disabled or recorded as finished. onAllStateProcessed starts them on the first run
        // through startup.
        if (state.currentState == State.STATE_DONE && (!OnBoardingConfig.isEnabled() || onBoardingIsFinished)) {
            //Start the BeaconManager
            GOBeaconManager.from(this).checkPermissionToStartMonitoring(this);
            GOColocatorManager.from(getApplication()).startStopIfNeeded(this);
        }
    }


    /**
     * Called once the startup sequence has been processed. The UI work is posted so it runs after
     * the current frame. The left menu opens when the config asks for it; otherwise the current
     * content fragment is told it is active.
     */
    @Override
    public void onAllStateProcessed() {
        if(GOConfigManager.from(this).getBoolean("left_menu_open")) {
            handler.post(new Runnable() {
                public void run() {
                    GOMainMobileActivity.this.getSlidingMenu().showMenu();
                    GOMainMobileActivity.this.leftMenuFragment.activateFragmentIfInactive();
                }
            });
        } else {
            handler.post(new Runnable() {
                public void run() {
                    if(currentFragmentRef != null) {
                        GOFragment goFragment = currentFragmentRef.get();
                        if (goFragment != null) {
                            goFragment.onFragmentActive();
                        }
                    }
                }
            });
        }

        //Start the BeaconManager
        GOBeaconManager.from(this).checkPermissionToStartMonitoring(this);
        GOColocatorManager.from(getApplication()).startStopIfNeeded(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(audioStatusReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The right menu gets every result, whatever its request code.
        if (rightMenuFragment != null) {
            rightMenuFragment.onActivityResult(requestCode, resultCode, data);
        }

        // The teaser's request code advances the startup state machine instead of being forwarded to the
        // content fragment.
        if (requestCode == TEASER_REQUEST_CODE) {
            state.processNextState();
        } else {
            Fragment currentFragment = getCurrentFragment();
            if(currentFragment != null) {
                currentFragment.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.e("GOMobileMainActivity", "Could not deliver activity result to top fragment");
            }
        }

        // Results for this request code are also forwarded to the content fragment above. Here
        // they only decide whether beacon monitoring starts or a warning is logged.
        if (requestCode == 8003 && resultCode == RESULT_OK) {
            GOBeaconManager.from(this).startMonitoring();
        }

        if (requestCode == 8003 && resultCode != RESULT_OK) {
            Log.w(logTag, "Bluetooth not accessible; Not Monitoring");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The intent is stored before anything else, so the next onResume hands the new intent to
        // state.handleIntent.
        setIntent(intent);
        super.onNewIntent(intent);

        boolean languageChanged = intent.getBooleanExtra(EXTRA_LANGUAGE_CHANGED, false);
        if(languageChanged) {
            String firstFeatureSlugId = GOMobileHomeScreenManager.from(this).getCurrentHomeFeature(new Date());
            // showFeatureFragment also clears the back stack, so a language change always lands on
            // the current home feature.
            showFeatureFragment(FeatureHelper.getFragmentIntentForFeature(getApplicationContext(), firstFeatureSlugId));
            setupMenuFragments();
            // The What's On fragment and the audio player popup are rebuilt only if they existed,
            // so they pick up the new language without being created when they were absent.
            if(whatsOnFragment != null) {
                whatsOnFragment = createWhatsOnFragment();
            }
            if(audioPlayerPopupFragment != null) {
                setupAudioPlayerPopup();
            }
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        state.activity = null;
        // Matches the two local registrations made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(deezerReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(otaReceiver);
    }

    @Override
    public boolean onFastBackgroundDrawingRequested() {
        return false;
    }

    @Override
    public View getSplashscreenView() {
        return splashscreenView;
    }

    @Override
    public View inflateSplashscreenView() {
        // Inflated against the decor view and added on top of it. Top padding equal to the status
        // bar height keeps its content below the status bar. The pub and onboarding views follow
        // the same pattern.
        splashscreenView = getLayoutInflater().inflate(R.layout.go_splashscreen, getDecorViewGroup(), false);
        splashscreenView.setPadding(0, GCDecorViewHack.getStatusBarHeight(this), 0, 0);
        getDecorViewGroup().addView(splashscreenView);
        return splashscreenView;
    }

    @Override
    public View getPubView() {
        return pubView;
    }

    @Override
    public View inflatePubView() {
        pubView = getLayoutInflater().inflate(R.layout.pub, getDecorViewGroup(), false);
        pubView.setPadding(0, GCDecorViewHack.getStatusBarHeight(this), 0, 0);
        getDecorViewGroup().addView(pubView);
        return pubView;
    }

    @Override
    public View inflateOnBoardingView() {
        // The view uses the support fragment manager and reports to this activity.
        // onBoardingIsFinished removes it from the decor view.
        onBoardingView = new GOOnBoardingView(this, getSupportFragmentManager(), this);
        onBoardingView.setPadding(0, GCDecorViewHack.getStatusBarHeight(this), 0, 0);
        getDecorViewGroup().addView(onBoardingView);
        return onBoardingView;
    }

    private ViewGroup getDecorViewGroup() {
        return (ViewGroup)getWindow().getDecorView();
    }

    /**
     * The content fragment is marked inactive while the left menu covers it, and onClose
     * reactivates it. The left menu fragment is notified only if its view is actually shown.
     */
    private SlidingMenu.OnOpenListener leftMenuOpenListener = new SlidingMenu.OnOpenListener() {
        @Override
        public void onOpen() {
            if(leftMenuFragment != null && getSlidingMenu().getMenu().isShown()) {
                leftMenuFragment.onOpen();
            }
            leftMenuOpened = true;
            GCFragment activeFragment = getCurrentFragment();
            if(activeFragment != null) {
                activeFragment.onFragmentInactive();
            }
        }
    };

    /**
     * Same as the left listener, but without the leftMenuOpened flag and the visibility check.
     */
    private SlidingMenu.OnOpenListener rightMenuOpenListener = new SlidingMenu.OnOpenListener() {
        @Override
        public void onOpen() {
            if (rightMenuFragment != null) {
                rightMenuFragment.onOpen();
            }
            GCFragment activeFragment = getCurrentFragment();
            if (activeFragment != null) {
                activeFragment.onFragmentInactive();
            }
        }
    };

    /**
     * Returns whatever occupies the content frame, cast to GOFragment, or null when the frame is
     * empty.
     */
    private GOFragment getCurrentFragment() {
        return (GOFragment)getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Uses replace, so calling it again after an OTA update or a language change swaps in fresh
     * menu instances. The left menu goes through the framework FragmentManager and the right menu
     * through the support one.
     */
    private void setupMenuFragments() {
        leftMenuFragment = new LeftMenuFragment();
        leftMenuFragment.setOnWidthComputedListener(this);
        leftMenuFragment.setOnFeatureClickListener(featureSelectedListener);
        getFragmentManager().beginTransaction()
                .replace(R.id.menu_frame, leftMenuFragment)
                .commitAllowingStateLoss();

        if(rightMenuEnabled) {
            Bundle args = new Bundle();
            args.putBoolean("com.allevan.android.goevent.extras.EXTRA_IS_RIGHT_MENU", true);

            final android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            rightMenuFragment = new RightMenuFragment();
            // EXTRA_IS_SHOW_MODE is true only when favorite mode is Show. Any other enabled mode
            // sends false.
            if (Config_Android.Features.Favorite.MODE == Constants.FavoriteMode.Show) {
                args.putBoolean("com.allevan.android.goevent.extras.EXTRA_IS_SHOW_MODE", true);
            } else {
                args.putBoolean("com.allevan.android.goevent.extras.EXTRA_IS_SHOW_MODE", false);
            }
            rightMenuFragment.setArguments(args);
            fragmentTransaction.replace(R.id.menu_frame_two, rightMenuFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    public void pushFragment(GOFragment oldFragment, Class<? extends GOFragment> fragmentClz) {
        pushFragment(oldFragment, fragmentClz, Bundle.EMPTY);
    }

    /**
     * Adds fragmentClz on top of the back stack. The new fragment is activated before the commit,
     * and backStackChangeExpected is set so the listener will not activate it again. The
     * back-stack entry and the fragment tag both use the fully qualified class name, which lets
     * refreshFragmentsAfterOta find stacked fragments. oldFragment must not be null; otherwise the
     * exception is caught and logged after the commit, and the bottom player is not updated.
     */
    public void pushFragment(GOFragment oldFragment, Class<? extends GOFragment> fragmentClz, Bundle args) {
        try {
            GOFragment fragment = fragmentClz.getConstructor().newInstance();
            fragment.setHasOptionsMenu(false);
            fragment.setArguments(args);
            fragment.onFragmentActive();

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

            backStackChangeExpected = true;
            fragmentTransaction.addToBackStack(fragmentClz.getName());
            // Animated unless the args carry the no-transition flag as true. Null args or
            // Bundle.EMPTY give animations.
            final boolean hasAnimation = !(args != null && args.getBoolean("com.allevan.android.goevent.fragment.ARGS_NO_TRANSITION_ANIMATION", false));
            if(hasAnimation) {
                // Four animators are given so that popping this entry also fades.
                fragmentTransaction.setCustomAnimations(
                        R.animator.fade_in_set,
                        R.animator.fade_out_set,
                        R.animator.fade_in_set,
                        R.animator.fade_out_set);
            }
            currentFragmentRef = new WeakReference<GOFragment>(fragment);
            fragmentTransaction.replace(R.id.content_frame, fragment, fragmentClz.getName());
            fragmentTransaction.commitAllowingStateLoss();

            oldFragment.onFragmentInactive();

            updateBottomPlayerVisibility(fragmentClz);
        } catch (Exception e) {
            Log.e(logTag, "Error pushing fragment", e);
        }
    }

    /**
     * Swaps the content without touching the back stack, so backStackChangeExpected is left
     * unchanged and only enter and exit animations are set. Returns the new fragment, or null
     * after logging any failure.
     */
    @Override
    public Fragment replaceFragment(Class<? extends GOFragment> fragmentClz, Bundle args) {
        try {

            GOFragment oldFragment = getCurrentFragment();
            if(oldFragment != null) {
                oldFragment.onFragmentInactive();
            }

            GOFragment fragment = fragmentClz.getConstructor().newInstance();
            fragment.setHasOptionsMenu(false);
            fragment.setArguments(args);
            fragment.onFragmentActive();

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

            final boolean hasAnimation = !(args != null && args.getBoolean("com.allevan.android.goevent.fragment.ARGS_NO_TRANSITION_ANIMATION", false));
            if(hasAnimation) {
                fragmentTransaction.setCustomAnimations(
                        R.animator.fade_in_set,
                        R.animator.fade_out_set);
            }
            currentFragmentRef = new WeakReference<GOFragment>(fragment);
            fragmentTransaction.replace(R.id.content_frame, fragment, fragmentClz.getName());
            fragmentTransaction.commitAllowingStateLoss();

            updateBottomPlayerVisibility(fragmentClz);

            return fragment;
        } catch (Exception e) {
            Log.e(logTag, "Error replacing fragment", e);
            return null;
        }
    }

    /**
     * Switches to a top-level feature. The current fragment is deactivated, then every back-stack
     * entry is popped with the flag set, so those pops do not reactivate anything. The new
     * fragment then replaces the content, tagged with its simple name. If the content frame is
     * empty, the first call throws, and the exception is logged with nothing shown.
     */
    private void showFeatureFragment(final FeatureHelper.FragmentIntent fragmentIntent) {
        if(fragmentIntent != null) {
            try {
                getCurrentFragment().onFragmentInactive();

                int count = getFragmentManager().getBackStackEntryCount();
                backStackChangeExpected = true;
                // Each popBackStack call queues one asynchronous pop. With three entries, three
                // pops are queued, and the replace below is committed after them.
                for (int i = count; i > 0; i--) {
                    getFragmentManager().popBackStack();
                }

                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

                Class<? extends GOFragment> clz = fragmentIntent.getFragmentClass();
                Constructor<? extends GOFragment> c = clz.getConstructor();
                Bundle args = fragmentIntent.args;

                GOFragment fragment = c.newInstance();
                fragment.setHasOptionsMenu(true);
                fragment.setArguments(args);

                final boolean hasAnimation = !(args != null && args.getBoolean("com.allevan.android.goevent.fragment.ARGS_NO_TRANSITION_ANIMATION", false));
                if(hasAnimation) {
                    fragmentTransaction.setCustomAnimations(R.animator.fade_in_set, R.animator.fade_out_set);
                }

                currentFragmentRef = new WeakReference<GOFragment>(fragment);
                fragmentTransaction.replace(R.id.content_frame, fragment, clz.getSimpleName());

                fragmentTransaction.commitAllowingStateLoss();
                updateBottomPlayerVisibility(clz);

            } catch (Exception e) {
                Log.e(logTag, "Error loading feature fragment", e);
            }
        }
    }

    /**
     * True only when the top fragment has exactly the intent's class and GCBundleUtils reports the
     * two argument bundles equal.
     */
    private boolean isSameFragment(FeatureHelper.FragmentIntent fragmentIntent) {
        final Fragment topFragment = getCurrentFragment();
        return topFragment != null && topFragment.getClass().equals(fragmentIntent.clzz) && GCBundleUtils.areBundlesEqual(fragmentIntent.args, topFragment.getArguments());
    }

    private int getScreenWidth() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        return size.x;
    }

    public int getWindowHeight() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        return size.y;
    }

    /**
     * Refresh fragments when receiving OTA notification
     */
    private void refreshFragmentsAfterOta() {
        int count = getFragmentManager().getBackStackEntryCount();

        for (int i = count - 1; i >= 0; i--) {
            String tag = getFragmentManager().getBackStackEntryAt(i).getName();
            Fragment fragment =  getFragmentManager().findFragmentByTag(tag);
            if(fragment instanceof GOFragment) {
                ((GOFragment)fragment).refreshAtferOTA();
            }
        }

        if(currentFragmentRef != null) {
            GOFragment fragment = currentFragmentRef.get();
            if (fragment != null) {
                fragment.refreshAtferOTA();
            }
        }
    }

    private View.OnClickListener whatsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The popup is anchored at the button's horizontal center in its parent. For example,
            // left 20 and width 48 give x = 44.
            popupHelper.togglePopup(R.id.popup_whatson, v.getLeft() + v.getWidth() / 2);
        }
    };

    private BroadcastReceiver otaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields -1. Only types 0 and 1 rebuild the menus, icons, fragments
            // and What's On button; any other value is ignored.
            int otaType = intent.getIntExtra("com.allevan.android.goevent.gcframework.extra.OTA_TYPE", -1);
            switch (otaType) {
                case 0:
                case 1:
                    setupMenuFragments();
                    refreshMenuIcons();
                    refreshFragmentsAfterOta();
                    updateWhatsOnButton();
                    break;

            }
        }
    };

    @Override
    public MenuBar getMenuBar() {
        return menuBar;
    }

    /**
     * Restores the menu bar after a fragment has customised it. INVISIBLE hides the center view
     * but keeps its layout space. The identity checks re-set a button only if a fragment swapped
     * it.
     */
    @Override
    public void resetMenuBar() {
        if (menuBar.getCenterView() != null) {
            menuBar.getCenterView().setVisibility(View.INVISIBLE);
        }

        if(menuBar.getCustomRightButton() != audioPlayerButton) {
            menuBar.setCustomRightButton(audioPlayerButton);
        }

        if (menuBar.getCustomLeftButton() != whatsOnButton) {
            menuBar.setCustomLeftButton(whatsOnButton);
        }
    }

    /**
     * Builds the navigation button, the optional right-menu button, the What's On button and, when
     * the audio player is enabled, the audio button. These are then handed to MenuBar. The star
     * overlay is added to the decor view once and stays GONE until onFavoriteToggledOn animates
     * it.
     */
    private void initMenuBar() {
        leftMenuIcon = new AutoColorDrawableAutoPressed(this, "menubar_button_leftmenu", "menubar_global");
        leftArrowIcon = new AutoColorDrawableAutoPressed(this, "menubar_button_leftarrow", "menubar_global");

        leftMenuButton = new ImageView(this);
        leftMenuButton.setImageDrawable(leftMenuIcon);
        leftMenuButton.setOnClickListener(navigationClickListener);
        leftMenuButton.setContentDescription(GOTextManager.from(this).getString(100100));

        ImageView rightMenuButton = null;
        if(rightMenuEnabled) {
            rightMenuButton = new ImageView(this);
            rightMenuButton.setVisibility(View.VISIBLE);
            rightMenuButton.setImageDrawable(new AutoColorDrawableAutoPressed(this, "menubar_button_rightmenu", "menubar_global"));
            rightMenuButton.setContentDescription(GOTextManager.from(this).getString(100103));
            rightMenuButton.setOnClickListener(rightMenuClickListener);


            if (favoriteStarView == null) {
                favoriteStarView = (ImageView) LayoutInflater.from(this).inflate(R.layout.menubar_favorite_star, getDecorViewGroup(), false);
                favoriteStarView.setImageDrawable(GOImageManager.from(this)
                        .getDesignColoredDrawable(
                                "menubar_button_rightmenu_star",
                                "menubar_global",
                                "menubar_global"));
                favoriteStarView.setVisibility(View.GONE);
                ((FrameLayout.LayoutParams) favoriteStarView.getLayoutParams()).topMargin += GCDecorViewHack.getStatusBarHeight(this);

                getDecorViewGroup().addView(favoriteStarView);
            }
        }

        menuBar = new MenuBar(this, leftMenuButton, rightMenuButton);

        createWhatsOnButton();

        if (isAudioPlayerEnabled()) {
            audioPlayerButton = new ImageView(this);
            audioPlayerButton.setOnClickListener(audioPlayerClickListener);
            audioPlayerButton.setContentDescription(GOTextManager.from(this).getString(100104));
        }

        menuBar.setCustomLeftButton(whatsOnButton);
        // audioPlayerButton is null here when the audio player is disabled.
        menuBar.setCustomRightButton(audioPlayerButton);

        menuBar.resetCenterView();
    }

    private View.OnClickListener audioPlayerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The anchor x is one and a half button widths in from the parent's right edge. For
            // example, a right edge of 1080 and a width of 96 give 1080 - 96 - 48 = 936.
            popupHelper.togglePopup(R.id.popup_audio_player, ((View)v.getParent()).getRight() - v.getWidth() - v.getWidth() / 2);
        }
    };

    /**
     * hideVisiblePopup hides whichever popup is showing, so the check keeps the What's On popup
     * untouched.
     */
    public void hidePlayerPopup() {
        if (popupHelper.isPopupVisible(R.id.popup_audio_player)) {
            popupHelper.hideVisiblePopup();
        }
    }


    private View.OnClickListener rightMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getSlidingMenu().showSecondaryMenu();
        }
    };

    /**
     * The same button opens the left menu at the root and pops one entry otherwise;
     * updateBackButtonIcon keeps its icon in step. Popping is marked as user-driven, so the
     * revealed fragment is reactivated.
     */
    private View.OnClickListener navigationClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if(getFragmentManager().getBackStackEntryCount() == 0) {
                getSlidingMenu().showMenu();
                leftMenuFragment.onFragmentActive();
            } else {
                backStackChangeExpected = false;
                getFragmentManager().popBackStack();

                //hide popup
                popupHelper.hideVisiblePopup();
            }
        }
    };

    /**
     * Shows the menu icon and its label when the back stack is empty, and the arrow icon and its
     * label otherwise.
     */
    private void updateBackButtonIcon() {
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            leftMenuButton.setImageDrawable(leftMenuIcon);
            leftMenuButton.setContentDescription(GOTextManager.from(this).getString(100100));
        } else {
            leftMenuButton.setImageDrawable(leftArrowIcon);
            leftMenuButton.setContentDescription(GOTextManager.from(this).getString(100101));
        }
    }

    /**
     * Recreates the design drawables so that assets changed by an OTA update are reloaded. The
     * audio button keeps its old drawable until the next updateAudioButtonState call.
     */
    private void refreshMenuIcons() {

        if(whatsOnButton != null) {
            whatsOnButton.setImageDrawable(new AutoColorDrawableAutoPressed(this, "menubar_button_whatson", "menubar_global"));
        }

        leftMenuIcon = new AutoColorDrawableAutoPressed(this, "menubar_button_leftmenu", "menubar_global");
        leftArrowIcon = new AutoColorDrawableAutoPressed(this, "menubar_button_leftarrow", "menubar_global");
        updateBackButtonIcon();

        audioPlayingIcon = new AutoColorDrawableAutoPressed(this, "menubar_button_audioplayer_playing", "menubar_global");
        audioIdleIcon = new AutoColorDrawableAutoPressed(this, "menubar_button_audioplayer_idle", "menubar_global");
    }

    /**
     * A slug has one of three outcomes. Slugs without a fragment start an activity, for a result
     * only when the intent carries a request code. A slug for the fragment already on top just
     * toggles the menu. Any other slug shows its fragment, closes the menu and hides popups.
     */
    private LeftMenuFragment.OnLeftMenuFeatureSelected featureSelectedListener = new LeftMenuFragment.OnLeftMenuFeatureSelected() {

        @Override
        public void onLeftMenuFeatureSelected(String slugId) {
            try {
                // Get Intent
                FeatureHelper.FragmentIntent fragmentIntent = FeatureHelper.getFragmentIntentForFeature(getApplicationContext(), slugId);

                if(fragmentIntent == null) {
                    //Start Activity
                    Intent intent = FeatureHelper.getIntentForFeature(GOMainMobileActivity.this, slugId);
                    if (intent == null) {
                        Log.e(logTag, "Unknown feature: " + slugId);
                    } else {
                        if(intent.hasExtra("com.allevan.android.goevent.extra.REQUEST_CODE")) {
                            startActivityForResult(intent, intent.getIntExtra("com.allevan.android.goevent.extra.REQUEST_CODE", 0));
                        } else {
                            startActivity(intent);
                        }
                    }

                } else if (isSameFragment(fragmentIntent)) {
                    GOMainMobileActivity.this.getSlidingMenu().toggle();
                } else {
                    // The intent's own bundle is created if missing and then changed, so the
                    // open-from-left-menu flag travels with the shown fragment.
                    if(fragmentIntent.args == null) {
                        fragmentIntent.args = new Bundle();
                    }
                    fragmentIntent.args.putBoolean(EXTRA_OPEN_FROM_LEFTMENU, true);

                    // Show Fragment
                    showFeatureFragment(fragmentIntent);

                    if(getSlidingMenu().isMenuShowing()) {
                        GOMainMobileActivity.this.getSlidingMenu().toggle();
                    }

                    popupHelper.hideVisiblePopup();
                }
            } catch (Exception e) {
                Log.e(logTag, "Error loading feature fragment", e);
            }
        }

    };

    public void onFavoriteToggledOn() {
        // Runs only on the main thread, and only when no menu covers the content, because it
        // animates a view in the decor view.
        if (     rightMenuEnabled
                && Looper.getMainLooper().getThread() == Thread.currentThread()
                && !getSlidingMenu().isMenuShowing()
                && !getSlidingMenu().isSecondaryMenuShowing()) {

            favoriteStarView.bringToFront();
            favoriteStarView.setVisibility(View.VISIBLE);
            final Animation animation = AnimationUtils.loadAnimation(this, R.anim.menu_favorite_star);
            animation.setAnimationListener(new SimpleAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    favoriteStarView.setVisibility(View.GONE);
                }
            });
            favoriteStarView.startAnimation(animation);

            SharedPreferences prefs = getSharedPreferences("goevent", MODE_PRIVATE);
            // The first-favorite flow runs when alerts are disabled, or enabled with a lead time
            // above zero, and only if it has not already run. For example, alerts enabled with a
            // lead time of 0 skip it. The preference is committed synchronously before the flow is
            // scheduled.
            if((GOAlertManager.from(this).areAlertsEnabled() && GOAlertManager.from(this).getAlertTimeBefore() > 0 || !GOAlertManager.from(this).areAlertsEnabled())
                    && !prefs.getBoolean(GOUtils.getFirstFavoriteAnimationPerformed(), false)) {
                prefs.edit()
                        .putBoolean(GOUtils.getFirstFavoriteAnimationPerformed(), true)
                        .commit();
                onFirstFavoriteAdded();
            }

        }
    }

    /**
     * After a fixed delay, opens the right menu on segment 0 and notifies it of the first
     * favorite. It does nothing without a right menu.
     */
    public void onFirstFavoriteAdded() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(rightMenuFragment != null) {
                    getSlidingMenu().showSecondaryMenu();
                    rightMenuFragment.setActiveFragment(0);
                    rightMenuFragment.onFirstComplexFavoriteAdded();
                }
            }
        }, 1564);
    }

    @Override
    public void onLeftMenuWidthComputed(int width) {
        // At or above the threshold, the left menu fills the screen (offset 0) and is opened once
        // layout has run. Its back handler then closes the right menu, shows the left menu from
        // content, and lets the default back run when the left menu is already showing. Below the
        // threshold, the offset is screen width minus menu width. For example, 1080 - 800 leaves
        // 280 px of content visible.
        if(width >= getResources().getDimensionPixelSize(R.dimen.left_menu_full_width_threshold)) {
            getSlidingMenu().setLeftBehindOffset(0);

            getSlidingHelper().setBackButtonHandler(new SlidingActivityHelper.BackButtonHandler() {
                @Override
                public boolean onBackButtonPressed(SlidingMenu slidingMenu) {
                    if (slidingMenu.isSecondaryMenuShowing()) {
                        slidingMenu.showContent();
                    } else if(slidingMenu.isMenuShowing()) {
                        return false;
                    } else {
                        slidingMenu.showMenu();
                    }
                    return true;
                }
            });
            getSlidingMenu().post(new Runnable() {
                @Override
                public void run() {
                    getSlidingMenu().showMenu();
                }
            });



        } else {
            int screenWidth = getScreenWidth();
            getSlidingMenu().setLeftBehindOffset(screenWidth - width);
        }
    }

    // //////////////////////////////////////////////////////////////
    // AUDIO
    // //////////////////////////////////////////////////////////////

    private boolean isAudioPlayerEnabled() {
        // Boolean.valueOf is true only for "true", ignoring case. So the menu-bar audio button
        // exists unless the text is "true", which is exactly when updateBottomPlayerVisibility may
        // show the bottom player.
        return !Boolean.valueOf(GOTextManager.from(this).getString(502105));
    }

    /**
     * Statuses 1 and 2 show the playing icon and every other value shows the idle icon. The button
     * is made visible either way.
     */
    private void updateAudioButtonState(int state) {
        if(audioPlayerButton != null) {
            audioPlayerButton.setVisibility(View.VISIBLE);
            if (state == 1 || state == 2) {
                audioPlayerButton.setImageDrawable(audioPlayingIcon);
            } else {
                audioPlayerButton.setImageDrawable(audioIdleIcon);
            }
        }
    }

    private final BroadcastReceiver audioStatusReceiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Missing extras default to -1. Broadcasts are dropped when no background audio args
            // exist, when the ID differs from the session ID derived from the background URL, or
            // when the status is outside 0–3.
            int status = intent.getIntExtra("com.allevan.android.goevent.gcframework.audio.STATUS", -1);
            int audioId = intent.getIntExtra("com.allevan.android.goevent.gcframework.audio.ID", -1);
            Bundle currentArgs = GOAudioManager.getBackgroundArgs();
            if (currentArgs == null) return;
            String audioURL = currentArgs.getString("com.allevan.android.goevent.args.AUDIO_URL");

            if ("com.allevan.android.goevent.gcframework.audio.action.PLAYBACK_STATE_CHANGED".equals(action)) {
                if(audioId == GOAudioUtils.getSessionID(audioURL))
                    switch (status) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            updateAudioButtonState(status);
                            break;
                    }
            }

        }
    };

    /**
     * An already registered popup is reused and its footer refreshed, but a new popup fragment is
     * attached on every call. refreshOnAttach is called only when the popup is currently visible.
     */
    private void setupAudioPlayerPopup() {
        AudioPlayerPopup popup = (AudioPlayerPopup)popupHelper.getPopup(R.id.popup_audio_player);
        if(popup == null) {
            popup = new AudioPlayerPopup(this);
            popupHelper.addPopup(popup, R.id.popup_audio_player);
        } else {
            popup.refreshFooter();
        }

        audioPlayerPopupFragment = new AudioPlayerPopUpFragment();
        audioPlayerPopupFragment.setArguments(Bundle.EMPTY);
        popup.setFragment(audioPlayerPopupFragment, this);

        if(popupHelper.isPopupVisible(R.id.popup_audio_player)) {
            audioPlayerPopupFragment.refreshOnAttach();
        }
    }

    // //////////////////////////////////////////////////////////////
    // WHATS ON
    // //////////////////////////////////////////////////////////////

    private void createWhatsOnButton() {
        // Creates the button only once, so repeated calls keep the same view and listener.
        if(whatsOnButton == null) {
            whatsOnButton = new ImageView(this);
            whatsOnButton.setImageDrawable(new AutoColorDrawableAutoPressed(this, "menubar_button_whatson", "menubar_global"));
            whatsOnButton.setOnClickListener(whatsOnClickListener);
            whatsOnButton.setContentDescription(GOTextManager.from(this).getString(100102));
        }
    }

    /**
     * Makes the button visible, reuses or registers the What's On popup, and links a new fragment
     * and the popup to each other.
     */
    private WhatsOnFragment createWhatsOnFragment() {
        if(whatsOnButton == null) {
            createWhatsOnButton();
        }
        whatsOnButton.setVisibility(View.VISIBLE);

        WhatsOnPopup popup = (WhatsOnPopup)popupHelper.getPopup(R.id.popup_whatson);
        if(popup == null) {
            popup = new WhatsOnPopup(this);
            popupHelper.addPopup(popup, R.id.popup_whatson);
        } else {
            popup.refreshFooter();
        }

        WhatsOnFragment whatsOnFragment = new WhatsOnFragment();
        whatsOnFragment.setPopup(popup);
        popup.setFragment(whatsOnFragment, this);

        return whatsOnFragment;
    }

    private boolean isDuringEvent() {
        return GOConfigManager.from(this).getCurrentPeriod(-1, 0) == Constants.GOSchedulePeriod.During;
    }

    /**
     * During the event, a missing or hidden button is shown, and its fragment is created if
     * needed. Outside the event, a visible button is made INVISIBLE after its popup is hidden.
     * Otherwise an open What's On popup is just refreshed.
     */
    private void updateWhatsOnButton() {
        if (isDuringEvent() && (whatsOnButton == null || whatsOnButton.getVisibility() != View.VISIBLE)) {
            if (whatsOnFragment == null) {
                whatsOnFragment = createWhatsOnFragment();
            }

            whatsOnButton.setVisibility(View.VISIBLE);
        } else if (!isDuringEvent() && whatsOnButton != null && whatsOnButton.getVisibility() == View.VISIBLE) {
            if (popupHelper.isPopupVisible(R.id.popup_whatson)) {
                popupHelper.hideVisiblePopup();
            }
            whatsOnButton.setVisibility(View.INVISIBLE);
        } else if (whatsOnFragment != null && popupHelper.isPopupVisible(R.id.popup_whatson)) {
            whatsOnFragment.refreshWhatsOn();
        }
    }

    @Override
    public String getMetricsViewName() {
        return "NO_ANALYTICS";
    }

    /**
     * Pops made by the user leave backStackChangeExpected false, so the newly revealed top
     * fragment becomes current and active, and the player visibility follows its class. The
     * navigation icon is resynced for every change.
     */
    @Override
    public void onBackStackChanged() {
        if(!backStackChangeExpected) {
            GOFragment fragment = getCurrentFragment();
            currentFragmentRef = new WeakReference<GOFragment>(fragment);
            fragment.onFragmentActive();

            updateBottomPlayerVisibility(fragment.getClass());
        }

        updateBackButtonIcon();
    }

    /**
     * The player shows only when the text resource is "true" and the class is not in
     * noMenuBarFragmentClasses. The content frame's bottom margin is then set to
     * bottomPlayerHeight so the player does not cover content. A hidden player sets the margin to
     * 0.
     */
    private void updateBottomPlayerVisibility(Class clz) {
        boolean showPlayer = Boolean.valueOf(GOTextManager.from(this).getString(502105));
        for (Class c : noMenuBarFragmentClasses) {
            if (clz == c) {
                showPlayer = false;
                break;
            }
        }
        bottomPlayerView.setVisibility(showPlayer ? View.VISIBLE : View.GONE);
        ((FrameLayout.LayoutParams)contentFrame.getLayoutParams()).bottomMargin = showPlayer ? bottomPlayerHeight : 0;
    }

    /**
     * Called when any menu closes. Both menus are notified, and the current fragment is made
     * active again to mirror the open listeners.
     */
    @Override
    public void onClose() {
        if (rightMenuFragment != null) {
            rightMenuFragment.onClosed();
        }

        if(leftMenuFragment != null) {
            leftMenuFragment.onClosed();
        }

        if (currentFragmentRef != null) {
            GOFragment goFragment = currentFragmentRef.get();
            if(goFragment != null) {
                goFragment.onFragmentActive();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.with(this).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void showDeezerPopup() {
        int margin = getResources().getDimensionPixelSize(R.dimen.deezer_popup_margin);

        View v = LayoutInflater.from(this).inflate(R.layout.deezer_popup, null, false);
        TextView deezerText = (TextView)v.findViewById(R.id.text);
        deezerText.setText(GOTextManager.from(this).getString(502307));

        // The width is exactly the screen width minus a margin on each side, and the height is at
        // most the window height. The popup window then takes the measured size.
        v.measure(View.MeasureSpec.makeMeasureSpec(getScreenWidth() - margin * 2, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(getWindowHeight(), View.MeasureSpec.AT_MOST));

        final PopupWindow popup = new PopupWindow(v, v.getMeasuredWidth(), v.getMeasuredHeight(), true);
        // PopupWindow needs a background for outside touches to dismiss it. This color has a zero
        // alpha byte, so the background draws nothing.
        popup.setBackgroundDrawable(new ColorDrawable(0xFFFFFF));
        popup.setOutsideTouchable(true);

        // Open menus are closed first, so the popup appears over the content.
        if(getSlidingMenu().isSecondaryMenuShowing() || getSlidingMenu().isMenuShowing()) {
            getSlidingMenu().showContent(true);
        }

        // The popup is raised by the margin plus the player's current height, so it sits above the
        // bottom player.
        popup.showAtLocation(bottomPlayerView, Gravity.BOTTOM, 0, margin + bottomPlayerView.getHeight());

        v.setOnClickListener(new View.OnClickListener() {
            View.OnClickListener streamingListener = AudioUtils.getStreamingServiceListener(GOMainMobileActivity.this, GOAudioConstants.AudioType.AudioTypeDeezerPlaylist, new AudioServiceConnectionListener() {
                @Override
                public void onError() {
                    // The connection callbacks post to the main-thread handler before touching
                    // views or showing toasts.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            GCToastUtils.showShortToast(GOMainMobileActivity.this, GOTextManager.from(GOMainMobileActivity.this).getString(50701), "ERROR_DEFAULT");
                        }
                    });
                }

                @Override
                public void onComplete(final Bundle status) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            popup.dismiss();
                            // On completion, the popup is dismissed. The install dialog appears
                            // only when the returned status is not 2 and the streaming partner's
                            // app is absent.
                            if (status.getInt("status") != 2 && !GOApps.isAppInstalled(GOMainMobileActivity.this, "deezer.android.app")) {
                                DeezerAppDialogBuilder.build(GOMainMobileActivity.this).show();
                            }
                        }
                    });
                }
            });

            @Override
            public void onClick(View v) {
                streamingListener.onClick(v);
                GOMetricsManager.from(GOMainMobileActivity.this).sendEvent("partner", "deezer", "/clic/popup_30sec/login", null);
            }
        });

        // Records synchronously that the popup has been shown.
        getSharedPreferences("goevent", MODE_PRIVATE).edit().putBoolean(GOUtils.getDeezerPopupShown(), true).commit();

        GOMetricsManager.from(this).sendEvent("partner", "deezer", "/show/popup_30sec", null);
    }

    private BroadcastReceiver deezerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast is ignored when there is no live current fragment, and the popup is
            // suppressed for the listed fragment classes.
            if (currentFragmentRef == null || currentFragmentRef.get() == null) return;

            Class clz = currentFragmentRef.get().getClass();
            boolean showPopup = true;
            for (Class c : noMenuBarFragmentClasses) {
                if (clz == c) {
                    showPopup = false;
                    break;
                }
            }

            if (showPopup) {
                showDeezerPopup();
            }
        }
    };

    /**
     * Has no effect when the right menu is disabled.
     */
    public void setRightMenuActiveSegment(int segment) {
        if(rightMenuFragment != null) {
            rightMenuFragment.setActiveFragment(segment);
        }
    }

    @Override
    public void onBoardingIsFinished() {
        SharedPreferences prefs = getSharedPreferences("goevent", MODE_PRIVATE);
        // This flag lets onResume start beacon monitoring on later launches. The view is then
        // removed, and the startup sequence advances to its next state.
        prefs.edit().putBoolean(GOUtils.getOnBoardingIsFinishedKey(), true).apply();

        getDecorViewGroup().removeView(onBoardingView);
        state.processNextState();
    }
}
