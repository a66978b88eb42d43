/*
 * Builds the grid of reading-info choices shown inside a ReadInfoSetting screen. The constructor
 * inflates the grid, pins it to the top of the parent, animates it in, fills the titles for the
 * current mode and wires item clicks to ReadInfoItemClickListener. Mode 0 offers six titles and
 * any other mode offers four. The column count is set to the number of titles so they all sit on
 * one row. setPanelVisible shows or hides the grid with an animation, and when it is shown under a
 * different mode it refills the titles and notifies the adapter.
 */
package com.ixlara.book.activityComm;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.ixlara.book.adapters.GenericListAdapter;
import com.ixlara.book.utils.DensityUtil;
import com.fenberix.wnlljns.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class ReadInfoPanel {
		final ReadInfoSetting setting;
		private List items;
		int mode;
		private RelativeLayout parent;
		private GridView gridView;

		/**
		 * setting must be assigned first, because the inflater, the dp conversions and the
		 * animation all use it.
		 */
		public ReadInfoPanel(ReadInfoSetting readInfoSetting, RelativeLayout parent, int mode) {
			this.setting = readInfoSetting;
			this.items = new ArrayList();
			this.mode = mode;
			this.parent = parent;
			
			// Inflated with no root, so its layout comes only from the RelativeLayout params built
			// below.
			this.gridView = (GridView) this.setting.getLayoutInflater().inflate(R.layout.readinfo_panel_bg, null);
			this.gridView.setBackgroundResource(R.drawable.readpage_menu_bg_2);
			// The negative margins pull the grid past the parent's edges and above its top.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params.topMargin = DensityUtil.dpToPx(this.setting, -8.0F);
			params.leftMargin = DensityUtil.dpToPx(this.setting, -12.0F);
			params.rightMargin = DensityUtil.dpToPx(this.setting, -12.0F);
			this.parent.addView(this.gridView, params);
			this.gridView.startAnimation(AnimationUtils.loadAnimation(this.setting, R.anim.selection1));

			populateItems();
			bindItemClick();
		}

		

		private void populateItems() {
			if (this.mode == 0) {
				String[] titles = { "书名", "章节", "电量", "时间", "进度", "无" };
				this.items.addAll(Arrays.asList(titles));
			} else {
				String[] titlesVTC = { "电量", "时间", "进度", "无" };
				this.items.addAll(Arrays.asList(titlesVTC));
			}

			ReadInfoItemAdapter itemAdapter = new ReadInfoItemAdapter(this, this.setting, this.items);
			GenericListAdapter listAdapter = new GenericListAdapter(itemAdapter,
					R.layout.readinfo_panel_item);
			// Mode 0 gives 6 columns and any other mode gives 4.
			this.gridView.setNumColumns(this.items.size());
			this.gridView.setAdapter(listAdapter);
		}

		private void bindItemClick() {
			this.gridView.setOnItemClickListener(new ReadInfoItemClickListener(this));
		}

		

		public void setPanelVisible(boolean visible, int mode) {
			if (visible) {
				this.gridView.setVisibility(View.VISIBLE);
				// Titles are rebuilt only when the mode differs from the current one; showing the
				// grid again under the same mode just replays the entry animation.
				if (mode != this.mode) {
					this.mode = mode;
					this.items.clear();

					if (this.mode == 0) {
						String[] titles = { "书名", "章节", "电量", "时间", "进度", "无" };
						this.items.addAll(Arrays.asList(titles));
					} else {
						String[] titlesVTC = { "电量", "时间", "进度", "无" };
						this.items.addAll(Arrays.asList(titlesVTC));
					}
					
					// The cast holds because populateItems set a GenericListAdapter. The list is
					// refilled in place before the notify, so the adapter has to be reading this
					// same items list.
					GenericListAdapter listAdapter = (GenericListAdapter) this.gridView.getAdapter();
					this.gridView.setNumColumns(this.items.size());
					listAdapter.notifyDataSetChanged();
				}
				this.gridView.startAnimation(AnimationUtils.loadAnimation(this.setting, R.anim.selection1));
			} else {
				// Visibility is set to GONE before the exit animation starts, so isShowing reports
				// false at once.
				this.gridView.setVisibility(View.GONE);
				this.gridView.startAnimation(AnimationUtils.loadAnimation(this.setting, R.anim.selection2));
			}
		}

		public boolean isShowing() {
			return (this.gridView.getVisibility() == View.VISIBLE);
		}
	}
