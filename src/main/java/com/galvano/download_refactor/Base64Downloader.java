/*
 * Decodes an image carried in the url itself, writes it under a unique timestamped name in the
 * download folder and registers it with DownloadService as a finished request. A data url gives
 * its own MIME type; any other form is read as PNG. Undecodable text or a failed write ends the
 * call without creating a download entry.
 */
package com.galvano.download_refactor;

import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.galvano.browser.model.impl.FileNameGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves an image given inline ("data:image/png;base64,..." or "http://base64/...") into the
 * download folder, then lists it as a finished download.
 */
public class Base64Downloader {

    public static void download(String url, String userAgent, String referer) {
        String mimeType = "image/png";
        String payload;
        int comma = url.indexOf(',');
        if (url.startsWith("data:") && comma > 0) {
            // For "data:image/jpeg;base64,AAA" the header is "image/jpeg;base64" and the type
            // before the semicolon is "image/jpeg".
            String header = url.substring(5, comma);
            int semicolon = header.indexOf(';');
            String type = semicolon >= 0 ? header.substring(0, semicolon) : header;
            if (!type.isEmpty()) {
                mimeType = type;
            }
            payload = url.substring(comma + 1);
        } else {
            payload = url.substring(url.indexOf("base64/") + "base64/".length());
        }
        byte[] data;
        try {
            // Text that is not valid base64 ends the call silently.
            data = Base64.decode(payload, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return;
        }
        // No known extension for the type falls back to "png".
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        String dir = FileNameGenerator.resolvePath("");
        new File(dir).mkdirs();
        String name = FileNameGenerator.getUniqueFileName("image_" + System.currentTimeMillis() + "."
                + (extension != null ? extension : "png"), dir);
        File file = new File(dir, name);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
        } catch (IOException e) {
            Log.e("Base64Downloader", "Could not save image to " + file.getAbsolutePath(), e);
            // The partly written file is removed, so no broken image stays in the folder.
            file.delete();
            return;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        // The request carries the saved path and decoded size, so the task finds the file already
        // complete.
        DownloadService.getInstance().startDownload(
                new Base64ImageRequest(url, file.getAbsolutePath(), mimeType, data.length, referer));
    }
}
