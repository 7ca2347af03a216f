package com.galvano.download_refactor;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class contains all the information necessary to request a new download.
 */
public class Request implements Parcelable {

	/**
	 * URI to be downloaded.
	 */
	private Uri mUri;

	/**
	 * External destination for downloaded file, or null if undefined.
	 */
	private String mDestinationPath;

	/**
	 * HTTP headers to be sent with the request.
	 */
	private List<ParcelablePair> headers = new ArrayList<ParcelablePair>();

	/**
	 * If non-null, the mimetype of the content.
	 */
	private String mimeType;

	/**
	 * Visibility for the download.
	 */
	private int visibility;

	/**
	 * Network types (bit flags) required to download this file.
	 */
	private int allowedNetworkTypes = 6;

	/**
	 * Whether this download is allowed to use the Roaming network.
	 */
	private boolean allowRoaming = true;

	/**
	 * Whether this download is allowed to use the metered network.
	 */
	private boolean allowMetered = true;

	/**
	 * Whether this download should be displayed in the system's Downloads UI.
	 * True by default.
	 */
	private boolean visibleInDownloadsUi = true;

	/**
	 * Whether it should be enabled at the time of enqueue, false to disable at
	 * start.
	 */
	private boolean enabled = true;

	/**
	 * Referer header value.
	 */
	private String referer;

	/**
	 * Whether a media scan was requested for this download.
	 */
	private boolean scanRequested = false;

	/**
	 * @throws IllegalArgumentException when the URI is not an HTTP/HTTPS URI
	 */
	public Request(Uri uri) {
		// Null is rejected first. The scheme comparison is case-sensitive, so only lower-case
		// "http" and "https" pass.
		if (uri == null) {
			throw new NullPointerException();
		}
		String scheme = uri.getScheme();
		if (scheme == null || (!scheme.equals("http") && !scheme.equals("https"))) {
			throw new IllegalArgumentException("Can only download HTTP/HTTPS URIs: " + uri);
		}
		mUri = uri;
	}

	/**
	 * This package-private constructor skips the scheme check that the public one applies.
	 */
	Request(String uriString) {
		setUri(uriString);
	}

	/**
	 * Set the URI to download.
	 */
	public Request setUri(String uri) {
		mUri = Uri.parse(uri);
		return this;
	}

	/**
	 * Set the local destination path for the downloaded file.
	 */
	public Request setDestinationPath(String destinationPath) {
		mDestinationPath = destinationPath;
		return this;
	}

	/**
	 * The type argument is used as a directory path. It is created if missing, and it fails if it
	 * exists as a file or mkdirs fails.
	 */
	public Request setDestinationInExternalDir(String type, String path) {
		File f = new File(type);
		if (f == null) {
			throw new IllegalStateException("Failed to open " + type + "as File");
		}
		if (f.exists()) {
			if (!f.isDirectory()) {
				throw new IllegalStateException(f.getAbsolutePath() + " already exists and is not a directory");
			}
		} else {
			if (!f.mkdirs()) {
				throw new IllegalStateException("Unable to create directory: " + f.getAbsolutePath());
			}
		}
		setDestinationFile(f, path);
		return this;
	}

	private void setDestinationFile(File base, String path) {
		if (path == null) {
			throw new NullPointerException("subPath cannot be null");
		}
		// For example, base /sdcard/Download with path a.apk gives /sdcard/Download/a.apk.
		mDestinationPath = Uri.withAppendedPath(Uri.fromFile(base), path).getPath();
	}

	/**
	 * Requests that the downloaded file be scanned.
	 */
	public void requestMediaScan() {
		scanRequested = true;
	}

	public void setReferer(String referer) {
		this.referer = referer;
	}

	/**
	 * Add an HTTP header to be included with the download request. The header will be added to the end of the list.
	 *
	 * @param header HTTP header name
	 * @param value  header value
	 * @return this object
	 */
	public Request addHeader(String header, String value) {
		if (header == null) {
			throw new NullPointerException("header cannot be null");
		}
		// A colon is refused because putHeaders joins the name and value with ": ".
		if (header.contains(":")) {
			throw new IllegalArgumentException("header may not contain ':'");
		}
		if (value == null) {
			// A null value is stored as an empty string, so the header is still written.
			value = "";
		}
		headers.add(ParcelablePair.newPair(header, value));
		return this;
	}

	/**
	 * @param mimeType the MIME type of this content.
	 * @return this object
	 */
	public Request setMimeType(String mimeType) {
		this.mimeType = mimeType;
		return this;
	}

	/**
	 * Set the visibility for this download.
	 */
	public Request setVisibility(int visibility) {
		this.visibility = visibility;
		return this;
	}

	/**
	 * Set which network types this download may use.
	 *
	 * @param flags one or more types, using the bitwise 'or' operator
	 * @return this object
	 */
	public Request setAllowedNetworkTypes(int flags) {
		allowedNetworkTypes = flags;
		return this;
	}

	/**
	 * Set whether this download should be enqueued immediately. If set to false the download is enqueued paused.
	 *
	 * @param enabled true to start downloading immediately, false otherwise
	 * @return this object
	 */
	public Request setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	/**
	 * @return ContentValues describing this request
	 */
	ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		assert mUri != null;
		values.put("uri", mUri.toString());

		// A destination path is required; a request without one cannot be stored.
		if (mDestinationPath != null)
			values.put("file", mDestinationPath);
		else
			throw new IllegalStateException("Why mDestinationUri == null ?");

		// Requesting a scan stores 0; no request stores 2.
		values.put("scanned", scanRequested ? 0 : 2);

		if (!headers.isEmpty())
			putHeaders(values);

		putIfNotNull(values, "referer", referer);
		putIfNotNull(values, "mimetype", mimeType);

		values.put("visibility", visibility);
		values.put("allowed_network_types", allowedNetworkTypes);
		values.put("allow_roaming", allowRoaming);
		values.put("allow_metered", allowMetered);
		values.put("is_visible_in_downloads_ui", visibleInDownloadsUi);

		// Only disabled requests set control and status. Enabled requests leave both unset.
		if (!enabled) {
			values.put("control", 1);
			values.put("status", 194);
		}

		return values;
	}

	/**
	 * Headers become http_header_0, http_header_1 and so on in insertion order, each as "Name:
	 * value".
	 */
	private void putHeaders(ContentValues values) {
		int idx = 0;
		for (ParcelablePair head : headers) {
			String header = head.first + ": " + head.second;
			values.put("http_header_" + idx++, header);
		}
	}

	private void putIfNotNull(ContentValues values, String key, Object value) {
		if (value != null)
			values.put(key, value.toString());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match createFromParcel field for field. Booleans are written as 1 or 0.
	 * mUri must be non-null.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mUri.toString());
		dest.writeString(mDestinationPath);
		dest.writeString(referer);
		dest.writeString(mimeType);
		dest.writeInt(allowedNetworkTypes);
		dest.writeInt(allowRoaming ? 1 : 0);
		dest.writeInt(allowMetered ? 1 : 0);
		dest.writeInt(visibleInDownloadsUi ? 1 : 0);
		dest.writeInt(enabled ? 1 : 0);
		dest.writeInt(scanRequested ? 1 : 0);
		dest.writeInt(visibility);
		dest.writeTypedList(headers);
	}

	public static final Parcelable.Creator<Request> CREATOR = new Parcelable.Creator<Request>() {
		@Override
		public Request createFromParcel(Parcel in) {
			Request request = new Request("");
			request.setUri(in.readString());
			request.setDestinationPath(in.readString());
			request.referer = in.readString();
			request.mimeType = in.readString();
			request.allowedNetworkTypes = in.readInt();
			request.allowRoaming = in.readInt() == 1;
			request.allowMetered = in.readInt() == 1;
			request.visibleInDownloadsUi = in.readInt() == 1;
			request.enabled = in.readInt() == 1;
			request.scanRequested = in.readInt() == 1;
			request.visibility = in.readInt();
			// readTypedList fills the request's existing, still empty header list.
			in.readTypedList(request.headers, ParcelablePair.CREATOR);
			return request;
		}

		@Override
		public Request[] newArray(int size) {
			return new Request[size];
		}
	};

	/**
	 * This Pair can be parceled, so the headers can go through writeTypedList and readTypedList.
	 */
	static class ParcelablePair extends Pair<String, String> implements Parcelable {

		public static final Parcelable.Creator<ParcelablePair> CREATOR = new Parcelable.Creator<ParcelablePair>() {
			@Override
			public ParcelablePair createFromParcel(Parcel in) {
				String first = in.readString();
				String second = in.readString();
				return new ParcelablePair(first, second);
			}

			@Override
			public ParcelablePair[] newArray(int size) {
				return new ParcelablePair[size];
			}
		};

		public ParcelablePair(String first, String second) {
			super(first, second);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(first);
			dest.writeString(second);
		}

		public static ParcelablePair newPair(String first, String second) {
			return new ParcelablePair(first, second);
		}
	}
}
