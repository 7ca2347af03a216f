/*
 * Shows a popup for a finished download, with the file name, a type icon and an action button
 * whose label depends on the file type. Callers set the name, id and task, then call
 * setRootVisible(true). That call inflates the views the first time, fills them in and starts a
 * three-second auto-hide timer on hideHandler. Tapping the button hides the popup, opens the
 * download through DownloadOpenHelper in the main process and reports the tap. Both the timer and
 * the tap also post a hidden-state message to the controller's handler.
 */
package com.galvano.browser.view.download;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralelix.support.base.StringUtils;
import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.MainController;
import com.galvano.browser.downloadstat.DownloadPopupStat;
import com.galvano.browser.screen.DownloadOpenHelper;
import com.galvano.browser.ui.BrowserRootView;
import com.galvano.browser.utils.FileTypeUtil;
import com.galvano.browser.view.IconFontTextView;
import com.galvano.browser.view.InterceptTouchRelativeLayout;
import com.galvano.download_refactor.DownloadInfo;
import com.galvano.download_refactor.DownloadService;
import com.galvano.download_refactor.DownloadTask;

import kk.cc.antivirus.common.utils.NetworkUtils;

public class DownloadDoneView implements View.OnClickListener {
    private MainController controller;

    private InterceptTouchRelativeLayout interceptLayout;
    private View rootView;
    private TextView nameView;
    private IconFontTextView typeIcon;
    private TextView playButton;

    private String fileName;
    private String fileType;
    private long downloadId;
    private DownloadTask downloadTask;

    /**
     * Auto-hide timer using message what 0. A Handler built with no arguments uses the looper of
     * the thread that creates this view, so handleMessage touches the views on that thread.
     */
    private Handler hideHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A tap hides the popup without cancelling the pending timer message. This check keeps
            // that later timer from sending a second controller message.
            if(rootView.getVisibility() == View.VISIBLE) {
                setRootVisible(false);
                sendVisibilityMessage(false);
            }
        }
    };

    public DownloadDoneView(MainController controller) {
        this.controller = controller;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Fallback that onClick uses when DownloadService has no task for downloadId.
     */
    public void setDownloadTask(DownloadTask downloadTask) {
        this.downloadTask = downloadTask;
    }

    /**
     * Each show resets the margins to zero, refreshes the content from the current fields and
     * restarts the auto-hide timer. Hiding uses INVISIBLE, so the view keeps its place in the
     * layout.
     */
    public void setRootVisible(boolean visible) {
        inflateViews();
        if(visible){
            final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) interceptLayout.getLayoutParams();
            lp.setMargins(0,0,0,0);
            interceptLayout.setLayoutParams(lp);
            refreshContent();
            rootView.setVisibility(View.VISIBLE);
            scheduleAutoHide(3000);
        } else {
            rootView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The body runs once; later calls return at the rootView check. After inflate() the stub is no
     * longer in the hierarchy, so the stub null check prevents a second inflate, and the views are
     * then found by their own ids.
     */
    private void inflateViews() {
        if(rootView != null) {
            return;
        }
        BrowserRootView root = controller.getBrowserRootView();
        ViewStub stub = (ViewStub) root.findViewById(R.id.vs_download_done_root_view);
        if(stub!=null){
            stub.inflate();  //只有调用ViewStub.inflate()才是真正加载layout
        }
        rootView = root.findViewById(R.id.download_done_root_view);
        interceptLayout = (InterceptTouchRelativeLayout) rootView.findViewById(R.id.download_done_layout);
        interceptLayout.setIsInterceptTouch(true);
        nameView = (TextView) rootView.findViewById(R.id.download_name);
        typeIcon = (IconFontTextView) rootView.findViewById(R.id.download_type_icon);
        playButton = (TextView) rootView.findViewById(R.id.download_done_play_btn);
        playButton.setOnClickListener(this);
    }

    /**
     * Posts a message with what code 103 and the boolean as obj to the controller's handler. Both
     * hide paths in this class pass false.
     */
    public void sendVisibilityMessage(boolean show){
        Handler handler = controller.getHandler();
        handler.sendMessage(handler.obtainMessage(103, Boolean.valueOf(show)));
    }

    @Override
    public void onClick(View v) {
        // Hides first, then opens the task only in the main process. The controller message and
        // the stat report happen in either process.
        if(v.getId() == R.id.download_done_play_btn) {
            setRootVisible(false);
            if (NetworkUtils.isMainProcess()) {
                DownloadService downloadService = DownloadService.getInstance();
                // The service's task takes priority. The task given through setDownloadTask is
                // used only when the lookup returns null, and if both are null nothing is opened.
                DownloadTask task = downloadService.getTaskInfo(downloadId);
                if(task == null && downloadTask != null){
                    task = downloadTask;
                }
                if (task != null) {
                    DownloadInfo info = task.toDownloadInfo();
                    DownloadOpenHelper.startDownload(controller.getContext(), false, info, true);
                }
            }
            sendVisibilityMessage(false);
            if(!StringUtils.isEmpty(fileName)){
                DownloadPopupStat.reportDownloadPopup(3, false, true, false, fileName);
            }
        }
    }

    /**
     * Removing pending what 0 messages restarts the timer: showing at 0 ms and again at 2000 ms
     * hides at 5000 ms, not 3000 ms.
     */
    private void scheduleAutoHide(long autoHideTime) {
        hideHandler.removeMessages(0);
        hideHandler.sendEmptyMessageDelayed(0, autoHideTime);
    }

    private void refreshContent(){
        // fileType is recomputed only from a non-empty name. With an empty or null name it keeps
        // the value from an earlier show, or stays null on the first one, which gives the generic
        // file icon.
        if(!StringUtils.isEmpty(fileName)){
            fileType = FileTypeUtil.getFileType(fileName);
        }
        nameView.setText(fileName);
        if (fileType != null) {
            // A null type and any type not listed get the generic file icon and the check label.
            // Video and audio get the play label, and apk gets the install label.
            switch (fileType) {
                case "pic":
                    typeIcon.setText(R.string.iconfont_download_dialog_picture_icon);
                    playButton.setText(R.string.dl_complete_view_btn_check);
                    break;
                case "video":
                    typeIcon.setText(R.string.iconfont_download_dialog_video_icon);
                    playButton.setText(R.string.dl_complete_view_btn_play);
                    break;
                case "apk":
                    typeIcon.setText(R.string.iconfont_download_dialog_apk_icon);
                    playButton.setText(R.string.dl_complete_view_btn_install);
                    break;
                case "zip":
                    typeIcon.setText(R.string.iconfont_download_dialog_zip_icon);
                    playButton.setText(R.string.dl_complete_view_btn_check);
                    break;
                case "doc":
                    typeIcon.setText(R.string.iconfont_download_dialog_doc_icon);
                    playButton.setText(R.string.dl_complete_view_btn_check);
                    break;
                case "audio":
                    typeIcon.setText(R.string.iconfont_download_audio_icon);
                    playButton.setText(R.string.dl_complete_view_btn_play);
                    break;
                default:
                    typeIcon.setText(R.string.iconfont_download_file_icon);
                    playButton.setText(R.string.dl_complete_view_btn_check);
                    break;
            }
        } else {
            typeIcon.setText(R.string.iconfont_download_file_icon);
            playButton.setText(R.string.dl_complete_view_btn_check);
        }
    }
}
