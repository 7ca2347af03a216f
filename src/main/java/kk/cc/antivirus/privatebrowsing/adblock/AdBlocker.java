package kk.cc.antivirus.privatebrowsing.adblock;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Locale;

import app.antivirus.privatebrowsing.adblocker.filter.Filter;
import app.antivirus.privatebrowsing.adblocker.matcher.IMatcher;
import app.antivirus.privatebrowsing.adblocker.matcher.MatcherFactory;
import de.greenrobot.event.EventBus;
import kk.cc.antivirus.privatebrowsing.event.AdBlockEvent;

/**
 * Checks a page's requests against the rules in use (MatcherFactory.getDefault()). The web
 * engine asks shouldInterceptRequest for each request; a blocked one gets an empty response.
 */
public class AdBlocker {
    private volatile boolean enabled = false;
    private EventBus eventBus;
    private final HashMap<String, Integer> blockedCounts = new HashMap<String, Integer>();

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    /**
     * The rule that blocks the request, or null when it passes (no rule, or an exception rule).
     */
    public Filter match(String url, String pageUrl) {
        String host = Uri.parse(url).getHost();
        String pageHost = pageUrl != null ? Uri.parse(pageUrl).getHost() : null;
        Boolean thirdParty = host != null && pageHost != null
                ? !baseDomain(host).equals(baseDomain(pageHost)) : null;
        IMatcher matcher = MatcherFactory.getDefault().getMatcher();
        Filter filter;
        synchronized (matcher) {
            filter = matcher.matchFilter(url, typeName(url), pageHost, thirdParty, null);
        }
        return filter != null && filter.getType() != 2 ? filter : null;
    }

    /**
     * Returns an empty response for a blocked request, null for one that may load.
     */
    public WebResourceResponse shouldInterceptRequest(String url, String pageUrl) {
        if (!enabled || url == null || !url.startsWith("http")) {
            return null;
        }
        Filter filter = match(url, pageUrl);
        if (filter == null) {
            return null;
        }
        synchronized (blockedCounts) {
            Integer n = blockedCounts.get(pageUrl);
            blockedCounts.put(pageUrl, n == null ? 1 : n + 1);
        }
        if (eventBus != null) {
            eventBus.post(new AdBlockEvent(url, pageUrl, filter));
        }
        return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
    }

    /**
     * The number of requests blocked on the page since the last call.
     */
    public int takeBlockedCount(String pageUrl) {
        synchronized (blockedCounts) {
            Integer n = blockedCounts.remove(pageUrl);
            return n == null ? 0 : n;
        }
    }

    private static String baseDomain(String host) {
        int last = host.lastIndexOf('.');
        int index = last > 0 ? host.lastIndexOf('.', last - 1) : -1;
        return host.substring(index + 1).toLowerCase(Locale.US);
    }

    /**
     * The content type, as the rules name it, guessed from the path's extension.
     */
    private static String typeName(String url) {
        String path = Uri.parse(url).getPath();
        String ext = "";
        if (path != null && path.lastIndexOf('.') > path.lastIndexOf('/')) {
            ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        }
        if (ext.equals("js")) {
            return "SCRIPT";
        } else if (ext.equals("css")) {
            return "STYLESHEET";
        } else if (ext.matches("png|jpe?g|gif|webp|bmp|ico|svg")) {
            return "IMAGE";
        } else if (ext.matches("mp4|webm|mp3|ogg|m3u8|flv")) {
            return "MEDIA";
        } else if (ext.matches("woff2?|ttf|otf|eot")) {
            return "FONT";
        }
        return "OTHER";
    }
}
