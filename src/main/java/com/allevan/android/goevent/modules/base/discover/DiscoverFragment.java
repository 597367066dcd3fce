/*
 * Shows a two-column grid of discover cells that a DiscoverProvider loads, and lets each cell open
 * a detail screen or start audio. Loading works by posting the provider as a Runnable on the
 * fragment's Handler. The provider answers through discoverCellsLoaded or discoverCellsLoadError,
 * which switch between the grid and a StatefulView and then call scheduleRefresh to keep a
 * one-minute cycle going. Before posting the provider, refresh and scheduleRefresh clear the
 * handler's queue. Playback state reaches the cells' play buttons from the base class's onShow
 * callbacks and from a receiver registered between onStart and onStop.
 */
package com.allevan.android.goevent.modules.base.discover;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.Constants;
import com.allevan.android.goevent.derivation.DetailViewConfiguration;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.widget.StatefulView;
import com.allevan.android.goevent.goframework.GOAudioPlayerFragment;
import com.allevan.android.goevent.goframework.GOBlurModalOneFragmentActivity;
import com.allevan.android.goevent.goframework.audio.GOAudioConstants;
import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;
import com.allevan.android.goevent.goframework.audio.spotify.GOSpotify;
import com.allevan.android.goevent.goframework.manager.GOAudioManager;
import com.allevan.android.goevent.goframework.manager.GOConfigManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.modules.base.audio.player.AudioPlayerFullFragment;
import com.allevan.android.goevent.modules.base.discover.models.CellModel;
import com.allevan.android.goevent.modules.base.discover.models.Model;

import java.util.ArrayList;

public class DiscoverFragment extends GOAudioPlayerFragment implements DiscoverAdapter.CellClickListener, DiscoverAdapter.PlayButtonListener, DiscoverProvider.DiscoverListener {

    private static final String TAG = DiscoverFragment.class.getSimpleName();

    /**
     * Number of grid columns; a span lookup that returns spanCount makes one cell fill a whole
     * row.
     */
    private static int spanCount = 2;

    private DiscoverAdapter adapter;

    private RecyclerView recyclerView;
    private StatefulView statefulView;

    private DiscoverProvider provider;

    /**
     * Bound to the looper of the thread that creates the fragment, and it carries all of this
     * fragment's pending work, so a single removeCallbacksAndMessages(null) cancels provider runs
     * and re-checks alike.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment keeps its provider, adapter and handler across configuration changes
        // instead of building them again.
        setRetainInstance(true);
        provider = new DiscoverProvider(getActivity());
        adapter = new DiscoverAdapter(getContext());
        // The adapter reports play presses and cell taps back to this fragment through these two
        // listeners.
        adapter.setPlayButtonListener(this);
        adapter.setCellListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.discover, container, false);
        setRetainInstance(true);

        // Screen size
        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);

        recyclerView = (RecyclerView) view.findViewById(R.id.grid);

        recyclerView.setLayoutManager(new DiscoverGridLayoutManager(getContext(), spanCount));
        // This must follow setLayoutManager, because configureSpanSizeLookup casts the
        // RecyclerView's layout manager to GridLayoutManager.
        configureSpanSizeLookup();

        recyclerView.setAdapter(adapter);

        recyclerView.setHasFixedSize(true);

        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        statefulView = (StatefulView) view.findViewById(R.id.stateful_view);
        statefulView.setEmptyTitle(GOTextManager.from(getContext()).getString(50700));
        statefulView.setErrorTitle(GOTextManager.from(getContext()).getString(112));
        statefulView.setImageResources("design_general_empty");
        // Hidden until a load reports an empty result or an error.
        statefulView.setVisibility(View.GONE);

        // onResume also calls refresh, and refresh clears the queue first, so that later call
        // replaces this post rather than adding a second provider run.
        refresh();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Playback broadcasts reach statusReceiver only while the fragment is started.
        connect(statusReceiver, true, false);
    }

    @Override
    public void onStop() {
        super.onStop();
        disconnect(statusReceiver);
        // Stops provider callbacks once the fragment is stopped; refresh and scheduleRefresh set
        // the listener again before they post.
        provider.unsetDiscoverListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads again at once and starts the reload cycle that onPause stopped.
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes a pending provider run and a queued scheduleRefresh re-check alike, so nothing
        // runs or keeps the fragment alive while it is paused or once it is removed.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void refreshAtferOTA() {
        super.refreshAtferOTA();
        // The config flag is read again after the base refresh, so a changed wide-image setting
        // takes effect before the reload.
        configureSpanSizeLookup();
        refresh();
    }

    @Override
    public void discoverCellsLoaded(ArrayList<Model> models, @Nullable final Integer currentDuringHeaderPosition) {
        if (!models.isEmpty()) {
            adapter.setCurrentPeriod(provider.getState());
            adapter.setCellModels(models);
            adapter.notifyDataSetChanged();
            statefulView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // isRunning with a listener calls it at once when no animation is running, and
            // otherwise when the animations end, so the scroll applies to the new layout.
            recyclerView.getItemAnimator().isRunning(new RecyclerView.ItemAnimator.ItemAnimatorFinishedListener() {
                @Override
                public void onAnimationsFinished() {
                    if (currentDuringHeaderPosition != null) {
                        recyclerView.scrollToPosition(currentDuringHeaderPosition);
                    }
                }
            });

        } else {
            statefulView.setVisibility(View.VISIBLE);
            statefulView.setState(StatefulView.STATE_EMPTY);
            recyclerView.setVisibility(View.GONE);
        }
        Log.i(TAG, "refresh done");
        scheduleRefresh();
    }

    @Override
    public void discoverCellsLoadError() {
        statefulView.setVisibility(View.VISIBLE);
        statefulView.setState(StatefulView.STATE_ERROR);
        recyclerView.setVisibility(View.GONE);
        Log.e(TAG, "error when refreshing ");
        // An error reschedules just like a success, so a failed load is retried on the next minute
        // tick during the During period.
        scheduleRefresh();
    }

    @Override
    protected void onShowData(boolean refresh, Bundle data) {
        super.onShowData(refresh, data);
        ArrayList<GOAudioTrackItem> items = data.getParcelableArrayList("com.allevan.android.goevent.service.RESULT");

        if (refresh) {
            if (items != null && !items.isEmpty()) {
                GOAudioTrackItem item = items.get(0);

                //audio URL
                Bundle audioArgs = new Bundle();
                audioArgs.putString("com.allevan.android.goevent.args.AUDIO_URL", item.getExtraURL());
                //audio type
                audioArgs.putSerializable("com.allevan.android.goevent.args.AUDIO_TYPE", item.getAudioType());
                //start playback
                GOAudioManager.from(getContext()).playItems(items, 0, audioArgs);
                adapter.setPlayingCellPlayerButtonState(2);
                if (getActivity() != null)
                    getActivity().invalidateOptionsMenu();
            } else {
                adapter.setPlayingCellPlayerButtonState(0);
            }
        }
    }

    @Override
    protected Intent getSyncingIntent() {
        // Returns null before onCreate has built the adapter.
        return adapter != null ? adapter.getIntentForPlayingCell() : null;
    }

    @Override
    protected void onShowLoading(boolean refresh, Bundle data) {
        super.onShowLoading(refresh, data);
        adapter.setPlayingCellPlayerButtonState(2);
    }

    @Override
    protected void onShowError(boolean refresh, Bundle data) {
        super.onShowError(refresh, data);
        // Skipped once the fragment is detached; otherwise the playing cell is marked 3 and then
        // cleared.
        if (refresh && getActivity() != null) {
            adapter.setPlayingCellPlayerButtonState(3);
            adapter.unsetPlayingCell();
        }
    }

    @Override
    public String getMetricsViewName() {
        return "/schedule/discover";
    }

    @Override
    public void onCLick(CellModel model) {
        Bundle args = new Bundle();
        args.putInt("com.allevan.android.goevent.extra.GOEVENT_TYPE", model.type);
        args.putInt("com.allevan.android.goevent.extra.GOEVENT_ID", model.id);
        startFragment(this, DetailViewConfiguration.getDetailClassForType(model.type), args);
    }

    @Override
    public void onStartNew(CellModel model) {
        if (model.audioType.isRadio()) {
            Bundle args = new Bundle();
            args.putString("com.allevan.android.goevent.args.AUDIO_URL", model.audioUrl);
            args.putSerializable("com.allevan.android.goevent.args.AUDIO_TYPE", model.audioType);
            GOAudioTrackItem goAudioTrackItem = new GOAudioTrackItem(model.audioType, model.audioUrl);
            goAudioTrackItem.setShareURL(model.audioUrl);
            mAudioManager.playItem(goAudioTrackItem, args);
        } else if (GOSpotify.isPlaylistUrl(model.audioUrl)) {
            Bundle args = new Bundle();
            args.putString("com.allevan.android.goevent.args.AUDIO_URL", model.audioUrl);
            args.putSerializable("com.allevan.android.goevent.args.AUDIO_TYPE", GOAudioConstants.AudioType.AudioTypeSpotify);
            Intent intent = FeatureHelper.createModalFragmentActivity(getActivity(), GOBlurModalOneFragmentActivity.class, AudioPlayerFullFragment.class, args);
            intent.putExtra("com.allevan.android.goevent.gcframework.extra.BLUR_BACKGROUND", true);
            startActivity(intent);
        } else {
            mAudioManager.release(getActivity());
            reloadData();
        }

        adapter.setPlayingCellPlayerButtonState(2);
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onToggleCurrent() {
        // The options menu is invalidated after the toggle, so it is rebuilt from the new playback
        // state.
        mAudioManager.togglePlayStop();
        getActivity().invalidateOptionsMenu();
    }

    private void configureSpanSizeLookup() {
        // When discover_use_wide_images is true, every position spans spanCount, which is 2, so
        // each row holds one cell; position 5, for example, returns 2 and fills its row. Otherwise
        // DiscoverBaseSpanSizeLookup decides the span of each position from the adapter.
        if (GOConfigManager.from(getContext()).getBoolean("discover_use_wide_images")) {
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return spanCount;
                }
            });
        } else {
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanSizeLookup(new DiscoverBaseSpanSizeLookup(adapter, spanCount));
        }
    }

    private void refresh() {
        // Sets the listener again because onStop removes it. Clearing the queue drops any pending
        // reload or re-check, and posting instead of calling run makes the provider run on the
        // next pass of the looper.
        provider.setDiscoverListener(this);
        handler.removeCallbacksAndMessages(null);
        Log.i(TAG, "refreshing now");
        handler.post(provider);
    }

    private void scheduleRefresh() {
        // Only the During period reloads data, posting the provider 60 * 1000 = 60000 ms later,
        // after which the load callback schedules again. In any other period, a runnable reads
        // provider.getState() again each minute without loading anything. Once that read returns
        // During, the provider is posted.
        if (provider.getState() == Constants.GOSchedulePeriod.During) {
            provider.setDiscoverListener(this);
            handler.removeCallbacksAndMessages(null);
            Log.i(TAG, "scheduling a refresh");
            handler.postDelayed(provider, 60 * 1000l);
        } else {
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    scheduleRefresh();
                }
            }, 60 * 1000l);
        }
    }

    /**
     * Only PLAYBACK_STATE_CHANGED broadcasts change the button. A missing status extra reads as -1
     * and is passed on unchanged.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            int status = intent.getIntExtra("com.allevan.android.goevent.gcframework.audio.STATUS", -1);
            if ("com.allevan.android.goevent.gcframework.audio.action.PLAYBACK_STATE_CHANGED".equals(action)) {
                adapter.setPlayingCellPlayerButtonState(status);
            }
        }
    };
}
