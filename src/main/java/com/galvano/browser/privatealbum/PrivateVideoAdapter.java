/*
 * Feeds a RecyclerView list of private videos. The owner calls setData with the video list, the
 * selected videos and an edit mode, and every row is redrawn. Each row holder shows the file name,
 * the size on disk, a thumbnail and the duration, styles unplayed videos differently, and shows a
 * selection check box only in mode 3. Taps and long presses go to the listener set through
 * setOnItemClickListener, together with the row view, its position and its video. The adapter
 * keeps the caller's lists by reference and does not copy them.
 */
package com.galvano.browser.privatealbum;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.privatealbum.utils.ThumbnailInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class PrivateVideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater inflater;
    private OnItemClickListener itemClickListener;

    private List<ThumbnailInfo> videoList;
    private List<ThumbnailInfo> selectedVideos;
    /**
     * Only the value 3 is tested in bind; any other value hides the check box.
     */
    private int editMode;

    private Context context;

    public PrivateVideoAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Replaces all three values together and redraws every row; because the lists are held by
     * reference, later changes the caller makes to them appear only when rows are bound again.
     */
    public void setData(List<ThumbnailInfo> selectedVideos, List<ThumbnailInfo> videoList, int editMode) {
        this.editMode = editMode;
        this.selectedVideos = selectedVideos;
        this.videoList = videoList;
        notifyDataSetChanged();
    }

    // creates the holder for one video row
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.private_video_item_layout, parent, false);
        return new VideoViewHolder(view);
    }

    // binds the video at the given position to the holder
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder v, int position) {
        VideoViewHolder vh = (VideoViewHolder)v;
        vh.bind(videoList.get(position), position);
    }

    // number of videos shown
    @Override
    public int getItemCount() {
        // Before setData runs the list is null, so the adapter reports no rows and
        // onBindViewHolder is never asked to read it.
        return videoList != null ? videoList.size() : 0;
    }

    public ThumbnailInfo getItem(int position) {
        return videoList.get(position);
    }

    private class VideoViewHolder extends RecyclerView.ViewHolder {

        private View itemView;
        private ImageView thumbnailImage;
        private ImageView checkBox;
        private TextView nameText;
        private TextView sizeText;
        private TextView timeText;

        private VideoViewHolder(View view) {
            super(view);
            itemView = view;
            checkBox = (ImageView)view.findViewById(R.id.private_video_checkbox);
            thumbnailImage = (ImageView)view.findViewById(R.id.private_video_image);
            nameText = (TextView)view.findViewById(R.id.private_video_name);
            timeText = (TextView)view.findViewById(R.id.private_video_time);
            sizeText = (TextView)view.findViewById(R.id.private_video_size);
        }

        private void bind(final ThumbnailInfo thumbnail, final int position) {

            // The name and size both come from the file path: the name is the path's last segment
            // and the size is read from disk.
            String videoPath = thumbnail.getDataPath();

            nameText.setText(new File(videoPath).getName());

            sizeText.setText(getFormattedSize(videoPath));

            // Both branches set the background, both text colors and the typeface because holders
            // are reused across rows; otherwise a row would keep the style of the video it last
            // showed.
            if(thumbnail.getVideoPlayed() == 0) {
                itemView.setBackgroundResource(R.drawable.private_video_item_not_seen_bg);
                sizeText.setTextColor(context.getResources().getColor(R.color.private_video_not_seen_size_color));
                nameText.setTextColor(context.getResources().getColor(R.color.private_video_not_seen_title_color));
                nameText.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                itemView.setBackgroundResource(R.drawable.private_video_item_click_bg);
                sizeText.setTextColor(context.getResources().getColor(R.color.private_video_default_size_color));
                nameText.setTextColor(context.getResources().getColor(R.color.private_video_default_title_color));
                nameText.setTypeface(Typeface.DEFAULT);
            }

            // The check box tag remembers the video this holder last loaded. When it equals the
            // new video, the thumbnail and time are left alone, so rebinding the same row (for
            // example after a selection change) does not restart the Glide load.
            ThumbnailInfo tagVideo = (ThumbnailInfo)checkBox.getTag();
            if(tagVideo == null || !tagVideo.equals(thumbnail)) {
                checkBox.setTag(thumbnail);
                Glide.with(context)
                        .load(thumbnail.getThumbUrl())
                        .asBitmap()
                        .centerCrop()
                        .placeholder(R.drawable.video_small)
                        .error(R.drawable.video_small)
                        .into(thumbnailImage);

                int duration = thumbnail.getDuration();
                // A duration of -1 clears the time text.
                if(duration != -1) {
                    String time = formatTime(duration);
                    timeText.setText(time);
                } else {
                    timeText.setText("");
                }
            }

            // mode 3 shows the selection check box
            if(editMode == 3) {
                checkBox.setVisibility(View.VISIBLE);

                // Selection uses the selected list's contains, so it depends on how the video type
                // defines equality.
                if(selectedVideos.contains(thumbnail)) {
                    checkBox.setSelected(true);
                } else {
                    checkBox.setSelected(false);
                }
            } else {
                checkBox.setVisibility(View.GONE);
            }

            // New listeners are set on every bind so they carry the position and video of this
            // bind; if no listener has been set, clicks do nothing.
            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(itemView, position, thumbnail);
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemLongClick(itemView, position, thumbnail);
                    }
                    // Consumed, so the release does not also report a normal click.
                    return true;
                }

            });
        }

        /**
         * A path that does not exist, or that names a directory, is shown as size 0 instead of
         * failing.
         */
        private String getFormattedSize(String dataPath) {

            File file = new File(dataPath);
            long size = 0;
            if(file.exists() && file.isFile()) {
                size = file.length();
            }

            return Formatter.formatFileSize(context, size);
        }

        /**
         * Reads the duration as milliseconds after the epoch and prints its hour, minute and
         * second fields in the named zone, so the hours field wraps at 24.
         */
        private String formatTime(int millis) {
            Date date = new Date(millis);
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("Africa/Casablanca"));
            return formatter.format(date);
        }
    }

    /**
     * Receives row clicks; the position is the one the row had when it was last bound.
     */
    public interface OnItemClickListener {

        void onItemLongClick(View view, int position, ThumbnailInfo thumbnail);

        void onItemClick(View view, int position, ThumbnailInfo thumbnail);
    }
}
