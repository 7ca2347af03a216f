/*
 * Holds one album entry as built by ImageUtils.getPrivateFileInfo. filePath carries the album row
 * URI, dataPath the file on disk, and type (1 or 2) tells whether the video fields hold data.
 * Equality and hashing use only filePath and orientation, so two entries for the same row with the
 * same rotation are equal even if their other fields differ.
 */
package com.galvano.browser.privatealbum.utils;

public class ThumbnailInfo {

    private String filePath;
    private String thumbUrl;
    private String dataPath;
    private int orientation;
    private int type; // 1:图片 2：视频
    private int duration; // 视频时长
    private int videoPlayed; // 视频是否播放过
    private int videoPlayedTime; // 视频已播放时长

    public ThumbnailInfo() {
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getDataPath() {
        return dataPath;
    }

    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }

    public void setVideoPlayed(int videoPlayed) {
        this.videoPlayed = videoPlayed;
    }

    public int getVideoPlayed() {
        return videoPlayed;
    }

    public void setVideoPlayedTime(int videoPlayedTime) {
        this.videoPlayedTime = videoPlayedTime;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ThumbnailInfo) {
            ThumbnailInfo other = (ThumbnailInfo)o;
            // This entry's filePath must be set before it is compared with another ThumbnailInfo,
            // since a null here throws.
            return this.filePath.equals(other.filePath) && this.orientation == other.orientation;
        } else {
            return super.equals(o);
        }
    }

    @Override
    public int hashCode() {
        return (filePath == null ? 0 : filePath.hashCode()) * 31 + orientation;
    }
}
