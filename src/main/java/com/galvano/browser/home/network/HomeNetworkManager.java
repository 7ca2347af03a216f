/*
 * Sends the home screen's HTTP requests through an HttpClient: the home data feed, keyword
 * suggestions and raw binary downloads. Each request method gives an HttpMsg a callback that
 * either parses the body or passes the bytes through, and reports the outcome to a KLoadListener.
 * It then returns the id from send, which cancel takes, or -1 when there is no client. Home data
 * requests get device, app, network and language query parameters appended when the request
 * starts; the device and app part is cached in a static string after its first use.
 */
package com.galvano.browser.home.network;

import android.content.Context;
import android.os.Build;

import com.dralelix.agent.DeviceUtils;
import com.galvano.browser.BrowserApp;
import com.galvano.browser.env.AppInfo;
import com.galvano.browser.home.KLoadListener;
import com.galvano.browser.home.data.HomeData;
import com.galvano.browser.home.network.parser.HomeMetadataParser;
import com.galvano.browser.home.network.parser.KeywordListParser;
import com.galvano.browser.http.HttpClient;
import com.galvano.browser.http.HttpException;
import com.galvano.browser.http.HttpMsg;
import com.galvano.browser.model.IManager;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.utils.ClipboardUtil;
import com.galvano.browser.utils.Logger;
import com.galvano.browser.utils.NetworkUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class HomeNetworkManager implements IManager {

	private HttpClient httpClient;

	/**
	 * Built once by buildCommonParams and then reused by every instance for the life of the
	 * process.
	 */
	private static String commonParams;

	public HomeNetworkManager() {
		// The field is always null when the constructor runs, so each instance fetches the client
		// once.
		if (httpClient == null) {
			httpClient = HttpClient.getInstance();
		}
	}

	private static String buildCommonParams() {
		if (commonParams == null) {
			Context context = BrowserApp.getContext();

			StringBuilder builder = new StringBuilder();
			String strModel = "";
			try {
				// If encoding fails, the model stays an empty string and the other parameters are
				// still appended.
				strModel = URLEncoder.encode(Build.MODEL, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// The result has the form
			// "&aid=...&appversion=...&channel=...&devicemodel=...&systemversion=...", starts with
			// '&', and is appended as-is to the server URL.
			commonParams = builder.append("&aid=").append(AppInfo.getAid())
					.append("&appversion=").append(AppInfo.getAppVersion()).append("&channel=")
					.append(DeviceUtils.getPid(context)).append("&devicemodel=")
					.append(strModel).append("&systemversion=").append(ClipboardUtil.getSystemVersion()).toString();
		}

		return commonParams;
	}

	/**
	 * 0表示mobile网络，1代表wifi网络
	 */
	private static String getNetworkType() {
		// Codes other than 0 and 1 leave the value empty, so the request then carries "network="
		// with nothing after it.
		String networkType = "";
		switch (NetworkUtil.getNetworkType(BrowserApp.getContext())) {
			case 1:
				networkType = "wifi";
				break;

			case 0:
				networkType = "mobile";
				break;
		}

		return networkType;
	}


	public int getHomeData(final KLoadListener<HomeData> listener) {
		final String url = BrowserSettings.getInstance().getHomeDataServer();

		Logger.debug("HomeNetwork", "getHomeData url " + url);

		final HttpMsg msg = new HttpMsg(url);

		// Appends the common query parameters to the request url
		Runnable prepare = new Runnable() {
			@Override
			public void run() {
				// Runs from requestData's onStart, so the url is rewritten only when the client
				// starts the request, not when getHomeData returns.
				String url = msg.getUrl();

				url += buildCommonParams() + "&network=" + getNetworkType() + "&language=" + Locale.getDefault().getLanguage();

				msg.setUrl(url);
			}
		};

		return requestData(msg,new HomeMetadataParser(),listener,prepare);
	}

	public int getSuggestions(String url, final KLoadListener<List<String>> listener) {
		final HttpMsg msg = new HttpMsg(url);

		if (msg.getCallback() == null) {
			msg.setCallback(new HttpMsg.HttpMsgCallback() {

				@Override
				public void onError(HttpException exception) {
					listener.onError(exception);
				}

				@Override
				public void onResponse(int statusCode, HashMap<String, String> headers,
						int expire, String data) {
					try {
						// Only ParseException2 is caught here; any other exception from the parser
						// is not handled in this callback.
						List<String> result = KeywordListParser.create().parseKeywords(data);

						// A null parse result becomes an empty list, so onResult never receives
						// null.
						if (result == null) {
							result = new ArrayList<String>();
						}

						listener.onResult(result);
					} catch(IHomeDataParser.ParseException2 pex) {
						listener.onError(pex);
					}
				}

			});
		}

		if (httpClient != null) {
			return httpClient.send(msg);
		} else {
			return -1;
		}
	}

	/**
	 * Installs the parsing callback only when the message has none, so a callback already on the
	 * message is kept and parser, listener and prepare are then ignored.
	 */
	private <T> int requestData(final HttpMsg msg, final IHomeDataParser<T> parser, final KLoadListener<T> listener, final Runnable prepare) {
		if (msg.getCallback() == null) {
			msg.setCallback(new HttpMsg.HttpMsgCallback() {

				@Override
				public void onStart() {
					if (prepare != null) {
						prepare.run();
					}
				}

				@Override
				public void onError(HttpException exception) {
					listener.onError(exception);
				}

				@Override
				public void onResponse(int statusCode, HashMap<String, String> headers,
						int expire, String data) {

					T result;

					try {
						// A ParseException2 stays a ParseException2, and any other exception
						// becomes an HttpException; both get the "[data parse error] " prefix.
						// onResult runs only when parsing throws nothing.
						result = parser.parse(data);

					} catch (IHomeDataParser.ParseException2 pex) {
						listener.onError(new IHomeDataParser.ParseException2(
								"[data parse error] " + pex.getMessage()));
						return;
					} catch (Exception ex) {
						listener.onError(new HttpException(
								"[data parse error] " + ex.getMessage()));
						return;
					}

					listener.onResult(result);
				}

			});
		}

		if (httpClient != null) {
			return httpClient.send(msg);
		} else {
			return -1;
		}
	}

	public int downloadBinary(String url, final KLoadListener<byte[]> listener) {
		final HttpMsg msg = new HttpMsg(url);
		msg.setResponseType(HttpMsg.ResponseType.BINARY);

		// Unlike the text requests, this callback also forwards start and finish, and every
		// listener call is skipped when listener is null.
		msg.setCallback(new HttpMsg.HttpMsgCallback() {
			@Override
			public void onStart() {
				if (listener != null) {
					listener.onStart();
				}
			}

			@Override
			public void onFinish() {
				if (listener != null) {
					listener.onFinish();
				}
			}

			@Override
			public void onError(HttpException exception) {
				if (listener != null) {
					listener.onError(exception);
				}
			}

			@Override
			public void onBinaryResponse(int statusCode, HashMap<String, String> headers,
					int expire, byte[] data) {
				if (listener != null) {
					listener.onResult(data);
				}
			}
		});

		if (httpClient != null) {
			return httpClient.send(msg);
		} else {
			return -1;
		}
	}


	/**
	 * Cancels a request by the id its request method returned.
	 */
	public void cancel(int requestId) {
		if (httpClient != null) {
			httpClient.cancel(requestId);
		}
	}

	/**
	 * API - 设置重试次数
	 */
	public void setRetryCount(int retryCount) {
		// Forwards to the client, and does nothing when there is no client.
		if (httpClient != null) {
			httpClient.setRetryCount(retryCount);
		}
	}


    /**
     * Both lifecycle hooks do nothing and return 0.
     */
    @Override
    public int init() {
        return 0;
    }

    @Override
    public int release() {
        return 0;
    }

}
