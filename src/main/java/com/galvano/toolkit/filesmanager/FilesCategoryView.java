/*
 * Shows the download section's file category page: a storage usage bar and seven category tiles,
 * each with a file count and total size. The portrait and landscape tiles sit in two ViewStubs
 * inflated on first use, and each show method writes to both sets, skipping a set not yet
 * inflated. setUp() creates the presenter, which hands itself back through setPresenter(),
 * subscribes to RxBus events that trigger reloads, and inflates the layout for the current
 * orientation, whose first inflation asks the presenter to reload everything. Tile clicks go to
 * the presenter, and onDestroy() releases its subscriptions.
 */
package com.galvano.toolkit.filesmanager;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.downloadstat.DownloadingFmStat;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.view.IconFontTextView;
import com.galvano.browser.view.impl.KTitle;
import com.galvano.toolkit.ToolkitContentView;
import com.galvano.toolkit.filesmanager.model.FileSummary;
import com.galvano.toolkit.filesmanager.model.StorageUsage;
import com.galvano.toolkit.filesmanager.rxbus.event.Event;
import com.galvano.toolkit.filesmanager.widget.CategoryLayout;

import rx.functions.Action1;

public class FilesCategoryView extends ToolkitContentView implements View.OnClickListener,
        FilesCategoryContract.View {
    /**
     * 文件分类布局
     */
    private CategoryLayout apkPort,videosPort,musicPort,imagesPort,documentsPort,rarPort,othersPort;
    /**
     * Both tile sets stay null until their ViewStub is inflated; updateCategory skips null tiles.
     */
    private CategoryLayout apkLand,videosLand,musicLand,imagesLand,documentsLand,rarLand,othersLand;
    /**
     * 当前页面的占位资源文件
     */
    private View portContainer,landContainer;
    /**
     * 手机存储空间
     */
    private TextView storageSpaceText;
    /**
     * Looked up through the activity rather than this view; while null, showStorageInfo() does
     * nothing.
     */
    private ProgressBar storageProgress;
    /**
     * 当前屏幕方向
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Set only through setPresenter(), which the presenter's attachView() calls.
     */
    private FilesCategoryContract.Presenter presenter;

    public FilesCategoryView(Context context) {
        this(context, null);
    }

    public FilesCategoryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FilesCategoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setTitle(final Activity activity) {
        activity.setTitle(R.string.s_label_download);
        // The title bar is looked up in the host activity, so getContext() must be that Activity.
        KTitle title = (KTitle) ((Activity) getContext()).findViewById(R.id.k_title);
        title.getActionEdit().setVisibility(GONE);
        IconFontTextView so = title.getActionRight();
        so.setText(R.string.iconfont_setting);
        so.setVisibility(VISIBLE);
        so.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // The settings icon replaces the whole activity content with the download settings
                // layout.
                activity.setContentView(R.layout.setting_download_activity);
                DownloadingFmStat.reportFmAction((byte) 13, (byte) 4);
            }
        });
        DownloadingFmStat.reportFmAction((byte) 9, (byte) 3);

    }

    @Override
    public void setUp() {
        // Read before applyOrientation() so the first layout matches the current screen.
        orientation = getContext().getResources().getConfiguration().orientation;
        if(presenter == null) {
            // attachView() calls back setPresenter(), which makes presenter non-null on the next
            // line; the null check keeps repeated setUp() calls from creating a second presenter.
            new FilesCategoryPresenter(getContext()).attachView(this);

            presenter.registerRxBus(Event.class,new Action1<Event>() {
                @Override
                public void call(Event event) {
                    handleRxEvent(event);
                }
            });
        }
        // This must follow presenter creation, because the init methods call presenter.reload().
        applyOrientation();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Order: unsubscribe from RxBus, then destroy the presenter's subscriptions, then detachView(),
        // which clears the presenter's view reference so late results are dropped.
        if (presenter != null) {
            presenter.unregisterRxBus();
            presenter.destroy();
            presenter.detachView();
        }
    }

    /**初始化横版布局*/
    private void initLandLayout() {
        if(landContainer == null) {
            // A ViewStub can be inflated only once, which the null check on landContainer ensures;
            // later rotations only toggle visibility.
            landContainer = ((ViewStub) findViewById(R.id.k_category_land_stub)).inflate();
            apkLand = (CategoryLayout) findViewById(R.id.apk_land);
            apkLand.setOnClickListener(this);
            rarLand = (CategoryLayout) findViewById(R.id.rar_land);
            rarLand.setOnClickListener(this);
            videosLand = (CategoryLayout) findViewById(R.id.videos_land);
            videosLand.setOnClickListener(this);
            documentsLand = (CategoryLayout) findViewById(R.id.documents_land);
            documentsLand.setOnClickListener(this);
            musicLand = (CategoryLayout) findViewById(R.id.music_land);
            musicLand.setOnClickListener(this);
            imagesLand = (CategoryLayout) findViewById(R.id.images_land);
            imagesLand.setOnClickListener(this);
            othersLand = (CategoryLayout) findViewById(R.id.others_land);
            othersLand.setOnClickListener(this);

            try {
                // Both layout inits look up the same ids through the activity and reassign these
                // fields; any exception during the lookup is ignored.
                storageSpaceText = (TextView) ((Activity) getContext()).findViewById(R.id.storage_space);
                storageProgress = (ProgressBar) ((Activity) getContext()).findViewById(R.id.storage_pb);
            } catch (Exception e) {
            }

            // In FilesCategoryPresenter, reload() reloads storage usage and all categories, which
            // fills the newly inflated views.
            presenter.reload();
        }
    }

    /**初始化竖版布局*/
    private void initPortLayout() {
        if(portContainer == null) {
            // Same one-time inflation as the landscape stub.
            portContainer = ((ViewStub) findViewById(R.id.k_category_port_stub)).inflate();

            apkPort = (CategoryLayout) findViewById(R.id.apk);
            apkPort.setOnClickListener(this);
            rarPort = (CategoryLayout) findViewById(R.id.rar);
            rarPort.setOnClickListener(this);
            videosPort = (CategoryLayout) findViewById(R.id.videos);
            videosPort.setOnClickListener(this);
            documentsPort = (CategoryLayout) findViewById(R.id.documents);
            documentsPort.setOnClickListener(this);
            musicPort = (CategoryLayout) findViewById(R.id.music);
            musicPort.setOnClickListener(this);
            imagesPort = (CategoryLayout) findViewById(R.id.images);
            imagesPort.setOnClickListener(this);
            othersPort = (CategoryLayout) findViewById(R.id.others);
            othersPort.setOnClickListener(this);

            try {
                storageSpaceText = (TextView) ((Activity) getContext()).findViewById(R.id.storage_space);
                storageProgress = (ProgressBar) ((Activity) getContext()).findViewById(R.id.storage_pb);
            } catch (Exception e) {
            }

            // Each first inflation reloads, so the first rotation to the other orientation
            // triggers a second full load.
            presenter.reload();
        }
    }

    @Override
    public void onShow() {
        // The title and settings action are applied again each time the page is shown.
        setTitle((Activity) getContext());
        onShown();
    }

    /**
     * 响应外部事件
     */
    private void handleRxEvent(Event event) {

        // Types 1 and 2 reload storage and the category named by event.message, or all categories
        // when it is empty. Type 4 reloads everything through reload(). Other types are ignored.
        switch (event.type){
            case 1:
            case 2:
                if(presenter != null) {
                    presenter.loadStorageInfo();
                    presenter.loadCategory(event.message);
                }
                break;

            case 4:
                if(presenter != null) {
                    presenter.reload();
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation values other than landscape and portrait match no case in
        // applyOrientation(), so the layout stays as it was.
        orientation = newConfig.orientation;
        applyOrientation();
    }

    /**根据当前方向加载布局*/
    private void applyOrientation() {
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                initLandLayout();

                // Only one container is visible at a time; the other stays inflated but hidden
                // once it exists.
                if(landContainer != null) landContainer.setVisibility(VISIBLE);
                if(portContainer != null) portContainer.setVisibility(GONE);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                initPortLayout();

                if(portContainer != null) portContainer.setVisibility(VISIBLE);
                if(landContainer != null) landContainer.setVisibility(GONE);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The presenter picks the action from the view id; portrait and landscape ids lead to the
        // same category.
        presenter.onCategoryClick(v.getId());

        if (BrowserActivity.getInstance() != null
                && BrowserActivity.getInstance().getMainController() != null) {
            switch (v.getId()) {
                default:
                    return;
            }
        }
    }

    @Override
    public void setPresenter(FilesCategoryContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showApkCategory(FileSummary summary) {
        // Both orientations are updated so a tile already shows current numbers after rotation,
        // provided its layout was inflated when the result arrived.
        updateCategory(apkPort,summary);
        updateCategory(apkLand,summary);
    }

    @Override
    public void showRarCategory(FileSummary summary) {
        updateCategory(rarPort,summary);
        updateCategory(rarLand,summary);
    }

    @Override
    public void showVideoCategory(FileSummary summary) {
        updateCategory(videosPort,summary);
        updateCategory(videosLand,summary);
    }

    @Override
    public void showDocumentCategory(FileSummary summary) {
        updateCategory(documentsPort,summary);
        updateCategory(documentsLand,summary);
    }

    @Override
    public void showMusicCategory(FileSummary summary) {
        updateCategory(musicPort,summary);
        updateCategory(musicLand,summary);
    }

    @Override
    public void showImageCategory(FileSummary summary) {
        updateCategory(imagesPort,summary);
        updateCategory(imagesLand,summary);
    }

    @Override
    public void showOtherCategory(FileSummary summary) {
        updateCategory(othersPort,summary);
        updateCategory(othersLand,summary);
    }

    /**
     * 更新布局信息
     */
    private void updateCategory(CategoryLayout layout, FileSummary summary) {
        // A tile whose stub is not inflated, or a null summary, is skipped; the count is shown as
        // decimal text and the size as a formatted string.
        if(layout != null && summary != null) {
            layout.setCountsText(String.valueOf(summary.count),
                    formatSize(summary.totalSize));
        }
    }

    @Override
    public void showStorageInfo(StorageUsage usage) {
        // Nothing is drawn until both storage views have been found.
        if(storageSpaceText == null || storageProgress == null) return;

        // The free text fills the first placeholder of the format string and the used text the
        // second; the percent goes straight to the progress bar.
        String format = String.format(getContext().getString(R.string.s_download_storage_space),
                usage.freeText,
                usage.usedText);

        storageProgress.setProgress(usage.percent);
        storageSpaceText.setText(format);
    }

    private String formatSize(long size) {
        // Uses the platform file size formatter, which returns a number with a unit for the
        // current locale.
        return Formatter.formatFileSize(getContext(), size);
    }
}
