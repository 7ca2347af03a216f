/*
 * Shows a list of recommended sites that the user can tap to add as quick sites. Nothing loads
 * until onStatusChanged receives status 1. Items then come from the home index's cached list or,
 * if that is null, from an asynchronous query whose result is posted to the UI thread. The inner
 * adapter supplies the row views and also acts as the list's click listener. It sets each item's
 * added flag from the current quick-site state and flips it after a successful add. The click
 * listener is attached on status 1 and removed on statuses 2 to 5.
 */
package com.galvano.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.BrowserApp;
import com.galvano.browser.data_manage.DataManager;
import com.galvano.browser.data_manage.provider.recommend.RecommandUtil;
import com.galvano.browser.data_manage.provider.recommend.RecommendDataProvider;
import com.galvano.browser.home.view.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

import org.chromium.base.ThreadUtils;

class RecommendView extends LinearLayout implements FragmentStatus {

    RecommendAdapter adapter;
    ListView listView;
    /**
     * Becomes true as soon as a load starts, so later status-1 events never load again, even when
     * the asynchronous query returns null.
     */
    boolean loaded;

    public RecommendView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.recommend_fragment_layout, this);
        listView = (ListView) findViewById(R.id.recommend_fragment_listview);
        adapter = new RecommendAdapter();
        listView.setAdapter(adapter);
        loaded = false;
    }


    /**
     * A fixed key answers with the tab title string resource id; any other key falls through to
     * normal View tag storage.
     */
    @Override
    public Object getTag(int key) {
        // Key under which the tab title resource is requested
        if (key == 2146435074) {
            return R.string.tab_recommanded;
        }

        return super.getTag(key);
    }

    @Override
    public void onStatusChanged(int status) {
        // Only status 1 enables item clicks; statuses 2 to 5 detach the listener, and any other
        // value leaves the current listener in place.
        switch (status) {
            case 1:
                if(!loaded){
                    loadRecommendations();
                }
                listView.setOnItemClickListener(adapter);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                listView.setOnItemClickListener(null);
                break;
            default:
                break;
        }
    }

    private void loadRecommendations(){
        loaded = true;
        // A non-null cached list is shown at once and no query is made.
        List<RecommandUtil.RecommendItem> list = BrowserApp.getInstance().getHomeIndex().getRecommendations();
        if (list != null) {
            adapter.setItems(list);
        } else {
            // The callback result is handed to the adapter through the UI thread, because the
            // adapter and its ListView must be changed there; a null result leaves the list empty.
            DataManager.getInstance().getRecommendDataProvider().queryRecommendations(new RecommendDataProvider.QueryCallback() {
                @Override
                public void onQueryFinished(final List<RecommandUtil.RecommendItem> items) {
                    if (items != null) {
                        ThreadUtils.postOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.setItems(items);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * The same items list backs both the row views and click handling, so a click's position
     * indexes the row that was drawn.
     */
    class RecommendAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{

        List<RecommandUtil.RecommendItem> items = null;

        void setItems(List<RecommandUtil.RecommendItem> items){
            // Null or empty input keeps whatever items were shown before, so this method cannot
            // clear the list.
            if(items == null || items.size() == 0){
                return;
            }

            // A new list is built, but the item objects are the caller's own and their added flag
            // is overwritten here.
            this.items = new ArrayList<>();
            for(RecommandUtil.RecommendItem item : items){
                if (isBookmarked(item.url)) {
                    item.added = true;
                } else {
                    item.added = false;
                }
                this.items.add(item);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items == null ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // Fresh rows are inflated without a parent; recycled rows reuse convertView and
                // skip this.
                view = LayoutInflater.from(getContext()).inflate(R.layout.quick_site_add_list_item, null);
            }
            TextView titleView = (TextView) view.findViewById(R.id.text_title);
            TextView urlView = (TextView) view.findViewById(R.id.text_url);
            AsyncImageView bookmarkIcon = (AsyncImageView) view.findViewById(R.id.bookmark_icon);
            View addedicon = view.findViewById(R.id.added);
            TextView addText = (TextView) view.findViewById(R.id.addtext);
            // The row's original text colors are stored in its tag only when it is first inflated,
            // so a recycled row that was painted with the added color can still be restored below.
            if (convertView == null) {
                addText.setTag(addText.getTextColors());
            }

            final RecommandUtil.RecommendItem item = items.get(position);
            titleView.setText(item.title);
            urlView.setText(item.url);
            // The default icon is set before the URL so that a recycled row does not keep the
            // previous row's image while the new one loads.
            bookmarkIcon.setImageResource(R.drawable.bookmark_default_icon);
            bookmarkIcon.setImageURL(item.iconUrl);

            if(item.added){
                addedicon.setVisibility(View.VISIBLE);
                addText.setTextColor(getResources().getColor(R.color.added_text_color));
            }else {
                addedicon.setVisibility(GONE);
                addText.setTextColor((ColorStateList) addText.getTag());
            }
            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            if(items == null){
                return;
            }

            final RecommandUtil.RecommendItem item = items.get(i);
            // A site that was already added only shows a toast. Otherwise the flag changes and the
            // list redraws only if addQuickSite reports success.
            if(item.added){
                Toast.makeText(getContext(), R.string.quicksite_repeated_url, Toast.LENGTH_LONG).show();
            }
            else{
                if(addQuickSite(item.url, item.title)){
                    item.added = true;
                    notifyDataSetChanged();
                }
            }
        }

        private boolean isBookmarked(String url) {
            // Returns false when no app instance exists, so items then show as not added.
            return (BrowserApp.getInstance()!=null && BrowserApp.getInstance().isQuickSiteAdded(url));
        }
    }

    private boolean addQuickSite(String url, String title) {
        // The cast requires this view to have been created with an Activity context.
        return QuickSiteSelfDefineView.addSiteToNavigator((Activity) getContext(), url, title);
    }
}
