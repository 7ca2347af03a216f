package com.galvano.download_refactor;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A request for a base64 image.
 *
 * Once added to a DownloadManager, a Base64ImageRequest is stored as a finished download
 * whose current size equals its total size.
 */
public class Base64ImageRequest extends Request {

	/**
	 * Written to both total_bytes and current_bytes, so the stored row reads as already fully
	 * downloaded.
	 */
	long totalBytes;

	/**
	 * @param uri the URI of the image.
	 * @param destinationPath full path of the file.
	 * @param mimeType the MIME type of the content.
	 * @param totalBytes the size of the data.
	 * @param referer refer url.
	 */
    public Base64ImageRequest(String uri, String destinationPath, String mimeType,
                              long totalBytes, String referer) {
        super(uri);
        // Checked only when assertions are enabled; otherwise a zero or negative size is stored
        // unchanged.
        assert(totalBytes > 0);
        this.totalBytes = totalBytes;
        setDestinationPath(destinationPath);
        setReferer(referer);
        setMimeType(mimeType);
    }

    @Override
    ContentValues toContentValues() {
        // The base request's values come first, so the status and size keys put below override any
        // it set.
        ContentValues values = super.toContentValues();
        values.put("status", 200);
        values.put("viruscheck", 0);
        values.put("total_bytes", totalBytes);
        values.put("current_bytes", totalBytes);
        return values;
    }

    /**
     * The size travels with the request, so the service process stores it as finished too.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(totalBytes);
    }

    public static final Parcelable.Creator<Base64ImageRequest> CREATOR = new Parcelable.Creator<Base64ImageRequest>() {
        @Override
        public Base64ImageRequest createFromParcel(Parcel in) {
            ContentValues values = Request.CREATOR.createFromParcel(in).toContentValues();
            return new Base64ImageRequest(values.getAsString("uri"), values.getAsString("file"),
                    values.getAsString("mimetype"), in.readLong(), values.getAsString("referer"));
        }

        @Override
        public Base64ImageRequest[] newArray(int size) {
            return new Base64ImageRequest[size];
        }
    };
}
