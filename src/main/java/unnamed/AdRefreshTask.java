/*
 * Runs the ad loop on the thread AdView starts. In each round with a network up, it gets an ad
 * description as JSON, canned in test mode and downloaded otherwise, and parses a few fields by
 * splitting strings. It builds a bitmap for ad type 1, 2 or 5 and posts it, with the link URL, to
 * the view's handler through ImageSwapTask. It then sleeps for up to refreshInterval seconds.
 * isRunning is checked after the download, before posting and during the sleep, so a detach ends
 * the loop soon.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.bribefen.adsta.AdView;

public final class AdRefreshTask implements Runnable {
    final AdView adView;

    public AdRefreshTask(AdView adView) {
        this.adView = adView;
    }

    @Override
    public final void run() {
        while (AdView.isRunning(this.adView)) {
            Bitmap bitmap = null;
            if (AdView.hasNetwork(this.adView)) {
                try {
                    int type = 0;
                    String imageUrl = "";
                    String linkUrl = "";
                    String fullText = "";
                    try {
                        String requestUrl = String.format("http://ads.example/s/l/?id=%s&ua=%s&url=%s&ip=%s&enc=utf8&slot=%s&uid=%s", AdView.getMediaId(this.adView), "Android_app",
                                AdView.getMccMnc(this.adView), AdView.getLocalIp(this.adView), AdView.getSlotId(this.adView), AdView.getDeviceId(this.adView));
                        String json;
                        if (AdView.isTestMode(this.adView)) {
                            String[] testAnswers = new String[]{
                                    "{\"type\": 2, \"image_url\": \"\", \"link_url\": \"http://admin.ads.example/\", \"text\": \"[TEST]\u3053\u3053\u306b\u5e83\u544a\u304c\u8868\u793a\u3055\u308c\u307e\u3059\"}",
                                    "{\"type\": 2, \"image_url\": \"\", \"link_url\": \"http://admin.ads.example/\", \"text\": \"[TEST]\u30af\u30ea\u30c3\u30af\u3059\u308b\u3068\u30d6\u30e9\u30a6\u30b6\u30fc\u304c\n\u958b\u304d\u307e\u3059\"}"};
                            // Alternates between the two answers: count 0 picks the first, 1 the
                            // second, 2 the first again.
                            json = testAnswers[AdView.getRequestCount(this.adView) % testAnswers.length];
                            AdView.setRequestCount(this.adView, AdView.getRequestCount(this.adView) + 1);
                        } else {
                            json = AdView.downloadText(this.adView, requestUrl);
                            // The download can take up to 17 s; if the view was detached
                            // meanwhile, the loop stops without touching it.
                            if (!AdView.isRunning(this.adView)) {
                                return;
                            }
                        }
                        AdView.logDebug(this.adView, requestUrl);
                        AdView.logDebug(this.adView, json);
                        // Splits on comma, space, quote into at most 10 pieces. A null download
                        // throws here, and the catch leaves type at 0, so no bitmap is made.
                        String[] fields = json.split(", \"", 10);
                        for (String field : fields) {
                            field = field.replaceAll("[{}\"]", "");
                            field = field.trim();
                            // With quotes and braces stripped and trimmed, {"type": 2 becomes
                            // type: 2, and the value starts two characters past the first colon,
                            // giving "2". A bare "image_url:" is too short and gives "".
                            String value = field.indexOf(':') + 2 < field.length() ? field.substring(field.indexOf(':') + 2) : "";
                            AdView.logDebug(this.adView, value);
                            if (field.startsWith("type")) {
                                type = Integer.parseInt(value);
                            } else if (field.startsWith("image_url")) {
                                imageUrl = value;
                            } else if (field.startsWith("link_url")) {
                                linkUrl = value;
                            } else if (field.startsWith("text")) {
                                fullText = AdView.unescapeJson(this.adView, value);
                            }
                        }
                        AdView.logDebug(this.adView, String.format("type=[%d], image_url=[%s], link_url=[%s], fulltext=[%s]", type, imageUrl, linkUrl, fullText));
                    } catch (Exception e) {
                        AdView.logDebug(this.adView, "JSON parse error!!");
                        AdView.logError(this.adView, e);
                    }
                    // Any other type, including 0 after a parse error, leaves bitmap null.
                    switch (type) {
                        case 1:
                            Bitmap image = AdView.downloadBitmap(this.adView, imageUrl);
                            // Copied because the downloaded bitmap can be the cached instance, and
                            // ImageSwapTask later recycles the bitmap it replaces.
                            bitmap = image != null ? image.copy(Bitmap.Config.ARGB_8888, true) : null;
                            break;
                        case 2:
                            AdView.loadBackground(this.adView);
                            if (AdView.getBackgroundBitmap(this.adView) != null) {
                                bitmap = AdView.getBackgroundBitmap(this.adView).copy(Bitmap.Config.ARGB_8888, true);
                                if (bitmap != null) {
                                    Canvas canvas = new Canvas(bitmap);
                                    String[] texts = fullText.split("\n");
                                    // A single line is moved down 12 px; with two lines, the
                                    // second baseline sits 17 px below the first. With an ascent
                                    // of -14, one line lands at 26, while two lines land at 14 and
                                    // 31.
                                    canvas.drawText(texts[0], 24.0f, -AdView.getPaint(this.adView).getFontMetrics().ascent + (texts.length > 1 ? 0 : 12), AdView.getPaint(this.adView));
                                    if (texts.length > 1) {
                                        canvas.drawText(texts[1], 24.0f, 17.0f - AdView.getPaint(this.adView).getFontMetrics().ascent, AdView.getPaint(this.adView));
                                        break;
                                    }
                                }
                            }
                            break;
                        case 5:
                            AdView.loadBackground(this.adView);
                            if (AdView.getBackgroundBitmap(this.adView) != null) {
                                Bitmap background = AdView.getBackgroundBitmap(this.adView).copy(Bitmap.Config.ARGB_8888, true);
                                Bitmap icon = AdView.downloadBitmap(this.adView, imageUrl);
                                if (icon != null && background != null) {
                                    Canvas canvas = new Canvas(background);
                                    // The icon is drawn at (4,4), so the text starts at x 48
                                    // instead of the 24 used for type 2.
                                    canvas.drawBitmap(icon, 4.0f, 4.0f, null);
                                    String[] texts = fullText.split("\n");
                                    canvas.drawText(texts[0], 48.0f, -AdView.getPaint(this.adView).getFontMetrics().ascent + (texts.length > 1 ? 0 : 12), AdView.getPaint(this.adView));
                                    if (texts.length > 1) {
                                        canvas.drawText(texts[1], 48.0f, 17.0f - AdView.getPaint(this.adView).getFontMetrics().ascent, AdView.getPaint(this.adView));
                                    }
                                    bitmap = background;
                                    break;
                                } else {
                                    // Without both the icon and a background copy, nothing is
                                    // shown this round.
                                    bitmap = null;
                                    break;
                                }
                            }
                            break;
                    }
                    // The view may have been detached while the bitmap was being built.
                    if (AdView.isRunning(this.adView)) {
                        if (bitmap != null) {
                            AdView.setClickUrl(this.adView, linkUrl);
                            AdView.getHandler(this.adView).post(new ImageSwapTask(this, bitmap));
                        }
                    } else {
                        return;
                    }
                } catch (OutOfMemoryError e) {
                }
            } else {
                AdView.logDebug(this.adView, "inactive network!!");
            }
            // Sleeps in one-second steps, so a detach is noticed within about a second rather than
            // after the whole interval.
            for (int i = 0; i < AdView.getRefreshInterval(this.adView) && AdView.isRunning(this.adView); i++) {
                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {
                }
            }
        }
    }
}
