/*
 * Binds a list of Model items to a RecyclerView, where each model's type picks the view type and,
 * through layoutIds, the layout: daily header, festival header or cell. Cells with an audio URL
 * and type show a play button whose state lives in each CellModel's playerButtonStatus.
 * playingCellPosition remembers the one cell being played. Button clicks update both, rebind the
 * touched rows and report to PlayButtonListener, while plain cell clicks go to CellClickListener.
 * currentPeriod is read when holders are created, so set it before the list is shown.
 */
package com.allevan.android.goevent.modules.base.discover;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.Constants;
import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;
import com.allevan.android.goevent.goframework.manager.GOAudioManager;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOConfigManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.modules.base.audio.AudioUtils;
import com.allevan.android.goevent.modules.base.discover.holders.DiscoverCellHolder;
import com.allevan.android.goevent.modules.base.discover.holders.DiscoverDailyHeaderHolder;
import com.allevan.android.goevent.modules.base.discover.holders.DiscoverFestivalHeaderHolder;
import com.allevan.android.goevent.modules.base.discover.models.CellModel;
import com.allevan.android.goevent.modules.base.discover.models.DailyHeaderModel;
import com.allevan.android.goevent.modules.base.discover.models.FestivalHeaderModel;
import com.allevan.android.goevent.modules.base.discover.models.Model;

import java.util.ArrayList;

public class DiscoverAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Indexed by view type, so the order must match the type constants: 0 and 2 share the header
	 * layout, and 1 is the cell layout.
	 */
	private static int[] layoutIds = {
			R.layout.discover_header,
			R.layout.discover_cell,
			R.layout.discover_header
	};

	public static int DAILY_HEADER_TYPE = 0;
	public static int CELL_TYPE = 1;
	public static int FESTIVAL_HEADER_TYPE = 2;

	interface PlayButtonListener {
		void onStartNew(CellModel cell);

		void onToggleCurrent();
	}

	interface CellClickListener {
		void onCLick(CellModel cell);
	}

	private Context context;

	//ui
	private PlayButtonListener playButtonListener;
	private CellClickListener cellListener;

	//data
	private ArrayList<Model> cellModels;
	private Constants.GOSchedulePeriod currentPeriod;
	/**
	 * Null while no cell is tracked; it is a position, not an id, so it refers to whatever model
	 * sits at that index.
	 */
	private Integer playingCellPosition;

	public DiscoverAdapter(Context context) {
		this.context = context;
		// Stable ids come from each model's internalId in getItemId, so those must be unique
		// within the list.
		setHasStableIds(true);
		cellModels = new ArrayList<>();
	}

	public void setCellModels(ArrayList<Model> models) {
		// Keeps the caller's list itself; no change notification is sent here.
		cellModels = models;
	}

	public void setCurrentPeriod(Constants.GOSchedulePeriod currentPeriod) {
		this.currentPeriod = currentPeriod;
	}

	public void setPlayButtonListener(PlayButtonListener listener) {
		this.playButtonListener = listener;
	}

	public void setCellListener(CellClickListener cellListener) {
		this.cellListener = cellListener;
	}

	public void unsetPlayingCell() {
		// Only forgets the position; the status stored on that cell and its displayed button are
		// left as they are.
		this.playingCellPosition = null;
	}

	public void setPlayingCellPlayerButtonState(int stateAudioManager) {
		// Does nothing when no cell is tracked; otherwise it stores the status on the tracked cell
		// and rebinds that row.
		if (playingCellPosition == null)
			return;
		setCellPlayerButtonStatus(playingCellPosition, stateAudioManager);
	}

	@Nullable
	public Intent getIntentForPlayingCell() {
		if (playingCellPosition == null)
			return null;
		// Assumes the tracked position still holds a CellModel; the intent is built from its audio
		// type and URL.
		CellModel playingCell = (CellModel) cellModels.get(playingCellPosition);
		return AudioUtils.getSyncingIntent(context, playingCell.audioType, playingCell.audioUrl);
	}

	private void refreshPlayerStatus(CellModel cell) {
		GOAudioManager audioManager = GOAudioManager.from(context);
		GOAudioTrackItem currentTrack = audioManager.getCurrentTrack();
		// Only a cell whose audioUrl equals the current track's extra URL adopts the player's
		// status; others keep their stored one. This runs on every bind, so it can overwrite a
		// status that a click just set.
		if (currentTrack != null && currentTrack.getExtraURL().equals(cell.audioUrl)) {
			cell.playerButtonStatus = audioManager.getPlayerStatus();
		}
	}

	private void setCellPlayerButtonStatus(int position, int status) {
		Model model = cellModels.get(position);
		// Header rows are ignored, so a header position changes nothing.
		if (model == null || !(model instanceof CellModel))
			return;
		((CellModel) model).playerButtonStatus = status;
		// Leads to onBindViewHolder for that row, which redraws the button from the new status.
		notifyItemChanged(position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		View view = LayoutInflater.from(viewGroup.getContext())
				.inflate(layoutIds[viewType], viewGroup, false);

		// Stays null for any view type other than the three constants.
		RecyclerView.ViewHolder holder = null;

		if (viewType == DAILY_HEADER_TYPE) {
			holder = new DiscoverDailyHeaderHolder(view);
			((DiscoverDailyHeaderHolder) holder).getText().setTextColor(GOColorManager.from(context).getColor("discover_sectionHeader_text"));
			((DiscoverDailyHeaderHolder) holder).getText().setBackgroundColor(GOColorManager.from(context).getColor("discover_sectionHeader_background"));
		} else if (viewType == FESTIVAL_HEADER_TYPE) {
			holder = new DiscoverFestivalHeaderHolder(view);
		} else if (viewType == CELL_TYPE) {
			holder = new DiscoverCellHolder(view);
			GOColorManager colorManager = GOColorManager.from(context);
			((DiscoverCellHolder) holder).getForeground().setForeground(
					colorManager.getStateListColorDrawable("transparent",
							"autocolor_pressed"));

			((DiscoverCellHolder) holder).getPlayerButton().setContentDescription(GOTextManager.from(context).getString(101700));

			if (GOConfigManager.from(context).getBoolean("discover_use_wide_images")) {
				((DiscoverCellHolder) holder).getOverlay().setImageBitmap(
						GOImageManager.from(context).getDesignBitmap("detail_header_overlay"));
			} else {
				((DiscoverCellHolder) holder).getOverlay().setImageBitmap(
						GOImageManager.from(context).getDesignBitmap("discover_featuredinfo_background"));
			}

			((DiscoverCellHolder) holder).getTitle().setTextColor(GOColorManager.from(context).getColor("overlay_text"));
			((DiscoverCellHolder) holder).getSubtitle().setTextColor(GOColorManager.from(context).getColor("overlay_text"));

			// Applied once at creation; onBindViewHolder also sets subtitle visibility on each
			// bind.
			if (currentPeriod != Constants.GOSchedulePeriod.During) {
				((DiscoverCellHolder) holder).getSubtitle().setVisibility(View.GONE);
			}
		}

		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		Model model = cellModels.get(position);
		int modelType = model.getModelType();

		if (modelType == DAILY_HEADER_TYPE) {
			DailyHeaderModel headerModel = (DailyHeaderModel) model;
			((DiscoverDailyHeaderHolder) holder)
					.getText()
					.setText(headerModel.text);
		} else if (modelType == FESTIVAL_HEADER_TYPE) {
			FestivalHeaderModel festivalHeaderModel = (FestivalHeaderModel) model;
			((DiscoverFestivalHeaderHolder) holder)
					.getImage()
					.setImageDrawable(GOImageManager.from(context).getDesignDrawable(festivalHeaderModel.imageName));
		} else if (modelType == CELL_TYPE) {
			final CellModel cellModel = (CellModel) model;
			DiscoverCellHolder cellHolder = (DiscoverCellHolder) holder;

			// image
			if (GOConfigManager.from(context).getBoolean("discover_use_wide_images")) {
				GOImageManager.from(context).setDetailViewImage(cellHolder.getImage(), cellModel.type, cellModel.id, cellModel.photoSuffix);
			} else {
				GOImageManager.from(context).setDiscoverImage(cellHolder.getImage(), cellModel.type, cellModel.id, cellModel.photoSuffix);
			}

			cellHolder.getTitle().setText(cellModel.title);

			// subtitle
			if (currentPeriod == Constants.GOSchedulePeriod.During) {
				cellHolder.getTag().setVisibility(View.GONE);
				if (!TextUtils.isEmpty(cellModel.subtitle)) {
					cellHolder.getSubtitle().setText(cellModel.subtitle);
					cellHolder.getSubtitle().setVisibility(View.VISIBLE);
				} else {
					cellHolder.getSubtitle().setVisibility(View.GONE);
				}
				if (cellModel.onAir == Constants.GOSchedulePeriod.During.getValue()) {
					cellHolder.getOnAirOverlay().setVisibility(View.VISIBLE);
					cellHolder.getOnAirOverlay().setImageDrawable(GOImageManager.from(context).getDesignDrawable("discover_featureditem_onairtag"));
				} else {
					cellHolder.getOnAirOverlay().setVisibility(View.GONE);
				}
				// Cells whose onAir equals the Before value get a color filter over their image;
				// all others have it removed.
				if (cellModel.onAir == Constants.GOSchedulePeriod.Before.getValue()) {
					cellHolder.getImage().setColorFilter(0x88000000, PorterDuff.Mode.SRC_ATOP);
				} else {
					cellHolder.getImage().setColorFilter(null);
				}
			} else {
				cellHolder.getSubtitle().setVisibility(View.GONE);
				cellHolder.getOnAirOverlay().setVisibility(View.GONE);
				cellHolder.getImage().setColorFilter(null);

				// color tag
				if (cellModel.tagColor != 0) {
					cellHolder.getTag().setVisibility(View.VISIBLE);
					cellHolder.getTag().setBackgroundColor(cellModel.tagColor);
				} else {
					// INVISIBLE rather than GONE keeps the tag's space in the layout.
					cellHolder.getTag().setVisibility(View.INVISIBLE);
				}
			}

			// content click
			cellHolder.itemView.setTag(position);
			cellHolder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (cellListener == null)
						return;
					Model model = cellModels.get((int) v.getTag());
					if (model == null || !(model instanceof CellModel))
						return;
					cellListener.onCLick((CellModel) model);
				}
			});

			// play button (status 0: stopped, 1: playing, 2: loading)
			if (cellModel.audioUrl != null && cellModel.audioType != null) {
				cellHolder.getPlayerButton().setVisibility(View.VISIBLE);
				cellHolder.getPlayerButton().setTag(position);
				cellHolder.getPlayerButton().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clicking the tracked cell sets it to stopped and asks the listener to
						// toggle playback. Clicking another cell stops the old one, marks the new
						// one loading and starts it. With nothing tracked, the clicked cell goes
						// straight to loading and starts.
						final int position = (int) v.getTag();
						if (playingCellPosition != null) {
							// Integer.equals with the autoboxed int compares values, not
							// references.
							if (playingCellPosition.equals(position)) {
								setCellPlayerButtonStatus(playingCellPosition, 0);
								if (playButtonListener != null) {
									playButtonListener.onToggleCurrent();
								}
							} else {
								setCellPlayerButtonStatus(playingCellPosition, 0);

								setCellPlayerButtonStatus(position, 2);
								playingCellPosition = position;

								if (playButtonListener != null) {
									playButtonListener.onStartNew((CellModel) cellModels.get(playingCellPosition));
								}
							}
						} else {
							setCellPlayerButtonStatus(position, 2);
							playingCellPosition = position;
							if (playButtonListener != null) {
								playButtonListener.onStartNew((CellModel) cellModels.get(playingCellPosition));
							}
						}
					}
				});

				// The status is refreshed from the audio manager before drawing, and a cell found
				// playing becomes the tracked cell again, which rebuilds playingCellPosition from
				// bound rows.
				refreshPlayerStatus(cellModel);
				switch (cellModel.playerButtonStatus) {
					case 1:
						boolean playing = GOAudioManager.from(context).isHandlingPause();
						cellHolder.getPlayerButton().setPlaying(playing);
						playingCellPosition = position;
						break;
					case 2:
						cellHolder.getPlayerButton().setLoading();
						break;
					default:
						cellHolder.getPlayerButton().setStopped();
						break;
				}

			} else {
				cellHolder.getPlayerButton().setVisibility(View.GONE);
			}
		}
	}

	@Override
	public int getItemCount() {
		return cellModels.size();
	}

	@Override
	public int getItemViewType(int position) {
		Model model = cellModels.get(position);
		// The model's own type must be 0, 1 or 2 to index layoutIds in onCreateViewHolder.
		return model.getModelType();
	}

	@Override
	public long getItemId(int position) {
		return cellModels.get(position).internalId;
	}
}
