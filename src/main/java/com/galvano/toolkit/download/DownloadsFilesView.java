/*
 * Hosts two tabs in a view pager, each page a content view inflated from a layout, and forwards
 * host calls such as Back and restart to the page on screen. FilesPagerAdapter calls setUp on each
 * page it creates and keeps it in pages until it is destroyed, so onDestroy reaches every live
 * page. Switching tabs calls onHide on the old page and setTitle plus setUp on the new one. A
 * receiver registered in setUp turns storage mount, unmount and removal broadcasts into event 4 on
 * RxBus until onDestroy unregisters it.
 */
package com.galvano.toolkit.download;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.downloadstat.DownloadingFmStat;
import com.galvano.browser.view.SlidingTabLayout;
import com.galvano.browser.widget.tablayout.CustomViewPager;
import com.galvano.browser.widget.tablayout.TabPagerAdapter;
import com.galvano.browser.widget.tablayout.TabPageInfo;
import com.galvano.toolkit.ToolkitContentView;
import com.galvano.toolkit.filesmanager.rxbus.RxBus;
import com.galvano.toolkit.filesmanager.rxbus.event.Event;

import java.util.ArrayList;

public class DownloadsFilesView extends ToolkitContentView {

	private CustomViewPager pager;
	private SlidingTabLayout tabLayout;
	private FilesPagerAdapter pagerAdapter;
	private ArrayList<ToolkitContentView> pages = new ArrayList<>();

	/**
	 * Index of the page on screen; it still holds the old index while onPageSelected runs, which
	 * is how the page being left is found.
	 */
	private int currentPage = 0;
	/**
	 * Set by any other result for request 35 and cleared in onPause; while set, onResume skips
	 * super.onResume.
	 */
	private boolean resultPending = false;

	private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action) || Intent.ACTION_MEDIA_REMOVED.equals(action)
			        || Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
				RxBus.getInstance().post(new Event(4));
			}
		}
	};

	@Override
	public void onResume() {
		if (!resultPending) {
			super.onResume();
		}
		// The reported code is 3 on the first tab and 4 on the other.
		DownloadingFmStat.reportFmAction((byte) 1, (currentPage == 0) ? (byte) 3 : (byte) 4);
	}

	@Override
	public void onPause() {
		super.onPause();
		resultPending = false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent extra) {
		super.onActivityResult(requestCode, resultCode, extra);
		// Result 4097 for request 35 makes the window transparent and finishes the activity; any
		// other result for that request marks a result as pending.
		if (requestCode == 35) {
			if (resultCode == 4097) {
				setWindowTransparent(0.0f);
				((Activity) getContext()).finish();
			} else {
				resultPending = true;
			}
		}
	}

	public DownloadsFilesView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DownloadsFilesView(Context context) {
		this(context, null);
	}

	public DownloadsFilesView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	public void setTitle(Activity activity) {
	}

	@Override
	public void setUp() {
		// pagerAdapter marks completed set-up, so the receiver is registered only once, while
		// setCurrentFragment(27) runs on every call.
		if (pagerAdapter == null) {
			pager = (CustomViewPager) findViewById(R.id.downloads_files_pager);
			tabLayout = (SlidingTabLayout) findViewById(R.id.downloads_files_tab);
			TabPageInfo tabsInfo = TabPageInfo.with(this.getContext())
			        .add(getResources().getText(R.string.s_label_files), R.layout.files_category_layout)
			        .add(getResources().getText(R.string.s_label_status), R.layout.download_manager_fragment).build();

			pagerAdapter = new FilesPagerAdapter(tabsInfo);
			pager.setAdapter(pagerAdapter);

			tabLayout.setViewPager(pager);
			tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {
					// Called before currentPage is updated, so it can hide the page being left.
					DownloadsFilesView.this.onPageSelected(position);
					currentPage = position;
					DownloadingFmStat.reportFmAction((byte) 1, (currentPage == 0) ? (byte) 3 : (byte) 4);
				}

				@Override
				public void onPageScrolled(int state, float offset, int positionOffsetPixels) {
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
			intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			// Media mount broadcasts carry file: data, and a filter without that scheme would not
			// receive them.
			intentFilter.addDataScheme("file");
			getContext().registerReceiver(mediaReceiver, intentFilter);
		}
		setCurrentFragment(27);
	}

	@Override
	public boolean onBackPressed() {
		// Back is delegated to the visible page when it is a content view, so its select mode can
		// consume the press.
		View currentPage = pagerAdapter.getPageView(pager.getCurrentItem());
		if (currentPage instanceof ToolkitContentView) {
			return ((ToolkitContentView) currentPage).onBackPressed();
		} else {
			return super.onBackPressed();
		}
	}

	@Override
	public void onRestart() {
		View currentPage = pagerAdapter.getPageView(pager.getCurrentItem());
		if (currentPage instanceof ToolkitContentView) {
			((ToolkitContentView) currentPage).onRestart();
		}
	}

	private void onPageSelected(int pageIndex) {
		View previous = pagerAdapter.getPageView(currentPage);
		if (previous != null && previous instanceof ToolkitContentView) {
			((ToolkitContentView) previous).onHide();
		}
		View current = pagerAdapter.getPageView(pageIndex);
		if (current instanceof ToolkitContentView) {
			ToolkitContentView temp = (ToolkitContentView) current;
			temp.setTitle((Activity) getContext());
			temp.setUp();
		}
	}

	@Override
	public void onDestroy() {
		// Unregistered once and then nulled, so a second onDestroy skips it.
		if (mediaReceiver != null) {
			getContext().unregisterReceiver(mediaReceiver);
			mediaReceiver = null;
		}
		// pages holds only pages the adapter has instantiated and not yet destroyed.
		for (ToolkitContentView page : pages) {
			page.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private class FilesPagerAdapter extends TabPagerAdapter {

		public FilesPagerAdapter(TabPageInfo tabsInfo) {
			super(tabsInfo);

		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			View view = (View) super.instantiateItem(container, position);
			if (view instanceof ToolkitContentView) {
				// Only page 0 gets its title set on creation; the other page gets it from
				// onPageSelected.
				if (position == 0) {
					((ToolkitContentView) view).setTitle((Activity) DownloadsFilesView.this.getContext());
				}
				((ToolkitContentView) view).setUp();
				// Each instantiation adds the page here and destroyItem removes it, keeping the
				// list in step with the pager.
				pages.add((ToolkitContentView) view);
			}
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if (object instanceof ToolkitContentView) {
				pages.remove(object);
			}
			super.destroyItem(container, position, object);
		}

	}

}
