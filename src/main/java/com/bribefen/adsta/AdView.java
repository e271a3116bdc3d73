/*
 * Shows a rotating banner ad: a ViewFlipper with two ImageViews whose pictures are replaced by a
 * background AdRefreshTask thread, which starts when the view is attached to a window. The
 * constructors read settings from the app's manifest meta-data and gather the MCC/MNC, the local
 * IPv4 address and a device id for ad requests. The worker thread reaches this view's private
 * state through the static accessors at the end. It posts finished bitmaps to the handler, so
 * ImageSwapTask changes the views on the thread that built this view. Releasing a tap opens the
 * current click URL in a browser.
 */
package com.bribefen.adsta;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;

import unnamed.AdRefreshTask;
import unnamed.BitmapLruCache;
import unnamed.DeviceIdProvider;

public class AdView extends RelativeLayout {
	private boolean debugOutput = false;
	private boolean testMode = false;
	private ConnectivityManager connectivityManager;
	private ViewFlipper flipper;
	private Handler handler;
	private Bitmap backgroundBitmap;
	private Paint paint;

	/**
	 * Opacity from 0 to 255, applied to both ad images; configured values below 128 fall back to
	 * 255.
	 */
	private int imageAlpha = 255;
	// Seconds to wait between two ad requests.
	private int refreshInterval = 30;

	private String mediaId = "test";
	private String slotId = "1";

	private String deviceId = "test";
	private String mccMnc = "test";
	private String clickUrl = "";
	private String localIp = "";

	/**
	 * Holds the bitmap shown by each flipper child, at the same index, so ImageSwapTask can
	 * recycle the one it replaces.
	 */
	private Bitmap[] bitmaps = new Bitmap[2];

	/**
	 * Volatile because attach and detach write it on the UI thread while the refresh thread reads
	 * it.
	 */
	private volatile boolean running = false;
	/**
	 * Identifies the current refresh thread; isRunning compares against it, so a loop started by
	 * an earlier attach stops once this field is replaced or cleared.
	 */
	private Thread thread;
	private Runnable refreshTask = new AdRefreshTask(this);
	/**
	 * Static, so all AdView instances share it, keyed by image URL.
	 */
	private static BitmapLruCache imageCache = new BitmapLruCache();

	/**
	 * Advanced only in test mode, where it cycles through the canned answers.
	 */
	private int requestCount = 0;

	public AdView(Context context) {
		super(context);
		loadConfig(context);
	}

	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadConfig(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadConfig(context);
	}

	/**
	 * Called from every constructor. A failure inside the first try keeps the defaults already
	 * set: for example, an unknown package leaves mediaId "test" and slotId "1".
	 */
	private void loadConfig(Context context) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// An app with no meta-data gets an empty Bundle, so each getter below returns its
			// default.
			if (ai.metaData == null) {
				ai.metaData = new Bundle();
			}
			mediaId = ai.metaData.getString("ADSTA_MEDIA_ID");
			if (mediaId == null) {
				mediaId = "test";
			}

			slotId = String.valueOf(ai.metaData.getInt("ADSTA_SLOT_ID", 1));

			imageAlpha = ai.metaData.getInt("ADSTA_IMAGE_ALPHA", 255);
			if (imageAlpha < 128) {
				imageAlpha = 255;
			}

			debugOutput = (ai.metaData.getInt("ADSTA_DEBUG_OUTPUT", 0) != 0);
			testMode = (ai.metaData.getInt("ADSTA_TEST_MODE", 0) != 0);

			Configuration configuration = getContext().getResources().getConfiguration();
			// Three-digit MCC followed by two-digit MNC, zero padded: mcc 440 and mnc 10 give
			// "44010".
			mccMnc = String.format("%03d%02d", configuration.mcc, configuration.mnc);

			connectivityManager = (ConnectivityManager) getContext().getApplicationContext().getSystemService(
					Context.CONNECTIVITY_SERVICE);

		} catch (Exception e) {
		}

		// Kept in a separate try so that a device id or IP failure does not skip the configuration
		// above.
		try {
			deviceId = DeviceIdProvider.getDeviceId(context);

			localIp = findLocalIp();
		} catch (Exception e) {
		}

		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Scales 48 px for every 320 px of the screen's shorter side: a 720x1280 display gives
		// 48*720/320 = 108.
		int minImageHeight = (int) (48L * Math.min(display.getWidth(), display.getHeight()) / 320L);

		// Bound to the constructing thread, so every image swap posted by the refresh thread runs
		// there.
		handler = new Handler();

		flipper = new ViewFlipper(context);
		addView(flipper, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		flipper.setInAnimation(context, android.R.anim.fade_in);
		flipper.setOutAnimation(context, android.R.anim.fade_out);

		// The 1x1 placeholders give each child a bitmap, so the first swap has one to recycle.
		Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
		ImageView v = new ImageView(context);
		v.setImageBitmap(bitmap);
		v.setScaleType(ImageView.ScaleType.FIT_CENTER);
		v.setAlpha(imageAlpha);
		v.setMinimumHeight(minImageHeight);
		flipper.addView(v, 0, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		bitmaps[0] = bitmap;

		bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
		v = new ImageView(context);
		v.setImageBitmap(bitmap);
		v.setScaleType(ImageView.ScaleType.FIT_CENTER);

		// Transparency of image is configurable.
		v.setAlpha(imageAlpha);
		v.setMinimumHeight(minImageHeight);
		flipper.addView(v, 1, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		bitmaps[1] = bitmap;

		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setTextSize(15.0F);
	}

	/**
	 * A URL seen before returns the cached bitmap. Otherwise it fetches with a 7 s connect and 10
	 * s read timeout, caches only an image that decoded, and returns null on any error. The
	 * returned bitmap may be the shared cached instance.
	 */
	private Bitmap downloadBitmap(String imageUrl) {
		try {
			if (imageCache.containsKey(imageUrl)) {
				logDebug("use cache:" + imageUrl);
				return imageCache.get(imageUrl);
			}

			URL url = new URL(imageUrl);
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(7000);
			conn.setReadTimeout(10000);

			InputStream in = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			if (bitmap != null) {
				imageCache.put(imageUrl, bitmap);
				logDebug("set cache(" + imageCache.size() + "):" + imageUrl);
			}

			return bitmap;
		} catch (Exception e) {
			logError(e);
			return null;
		}
	}

	/**
	 * Reads the whole response as UTF-8 and ends every line with a newline, the last line
	 * included; returns null on any error.
	 */
	private String downloadText(String url) {
		try {
			URL u = new URL(url);
			URLConnection c = u.openConnection();
			c.setConnectTimeout(7000);
			c.setReadTimeout(10000);

			BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
			StringBuffer buf = new StringBuffer();
			String line;
			while (null != (line = reader.readLine())) {
				buf.append(line);
				buf.append("\n");
			}
			reader.close();
			return buf.toString();
		} catch (Exception e) {
			logError(e);
			return null;
		}
	}

	/**
	 * Returns false when there is no manager or no active network; an unexpected exception counts
	 * as available.
	 */
	private boolean isNetworkAvailable() {
		try {
			if (connectivityManager == null) {
				return false;
			}
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			if (info == null) {
				return false;
			}

			return info.isConnected();
		} catch (Exception e) {
		}
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Each attach starts a new thread; its new identity makes any older loop fail isRunning
		// and exit.
		running = true;
		thread = new Thread(refreshTask);
		thread.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (thread != null) {
			// The thread is not interrupted. Clearing the field makes isRunning false, and the
			// loop exits at its next check, within about one second of sleeping.
			this.running = false;
			thread = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// DOWN must be consumed, or the UP of the same gesture would not arrive here.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			try {
				// clickUrl starts empty. If parsing it or starting the activity throws, the event
				// falls through to the default handling.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setComponent(null);
				getContext().startActivity(intent);
				return true;
			} catch (Exception e) {
			}
		}
		return super.onTouchEvent(event);
	}

	// iterate network interface to get device ip.
	private String findLocalIp() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface intface = interfaces.nextElement();
				Enumeration<InetAddress> addresses = intface.getInetAddresses();
				while (addresses.hasMoreElements()) {
					String address = addresses.nextElement().getHostAddress();
					if (!("127.0.0.1".equals(address) || "0.0.0.0".equals(address) || address.contains(":"))) {
						return address;
					}
				}
			}
		} catch (Exception e) {
			logError(e);
		}
		return "127.0.0.1";
	}

	// print given log string if debug output hasn't been
	// suppressed.
	private void logDebug(String log) {
		if (debugOutput && log != null) {
			Log.d("adview", log);
		}
	}

	// print given exception stacktrace if debug output hasn't
	// been suppressed.
	private void logError(Throwable e) {
		if (debugOutput && e != null) {
			e.printStackTrace();
		}
	}

	// Accessors used by the refresh and image swap tasks.

	public static boolean isRunning(AdView view) {
		// True only on the thread this view started last, and only until the view is detached.
		return view.running && Thread.currentThread() == view.thread;
	}

	public static boolean hasNetwork(AdView view) {
		return view.isNetworkAvailable();
	}

	public static String getMediaId(AdView view) {
		return view.mediaId;
	}

	public static String getMccMnc(AdView view) {
		return view.mccMnc;
	}

	public static String getLocalIp(AdView view) {
		return view.localIp;
	}

	public static String getSlotId(AdView view) {
		return view.slotId;
	}

	public static String getDeviceId(AdView view) {
		return view.deviceId;
	}

	public static boolean isTestMode(AdView view) {
		return view.testMode;
	}

	public static int getRequestCount(AdView view) {
		return view.requestCount;
	}

	public static void setRequestCount(AdView view, int requestCount) {
		view.requestCount = requestCount;
	}

	public static String downloadText(AdView view, String url) {
		return view.downloadText(url);
	}

	public static void logDebug(AdView view, String log) {
		view.logDebug(log);
	}

	// Undo the escape sequences of a JSON string value. An escaped backslash is held aside as \0
	// until the end, so that the backslash it leaves starts no other sequence.
	public static String unescapeJson(AdView view, String s) {
		// Worked case: the characters a, \, \, n become a, \0, n; no \n escape then matches, so
		// the result is a, \, n. The escapes \b, \f, \r and \t are removed rather than turned into
		// control characters.
		return s.replaceAll("\\\\\\\\", "\0").replaceAll("\\\\b", "").replaceAll("\\\\f", "").replaceAll("\\\\n", "\n")
				.replaceAll("\\\\r", "").replaceAll("\\\\t", "").replaceAll("\\\\\"", "\"")
				.replace("\0", "\\");
	}

	public static String getClickUrl(AdView view) {
		return view.clickUrl;
	}

	public static void logError(AdView view, Throwable e) {
		view.logError(e);
	}

	public static void loadBackground(AdView view) {
		// Fetched once per view; if the download fails it stays null and the next call tries
		// again.
		if (view.backgroundBitmap == null) {
			view.backgroundBitmap = view.downloadBitmap("http://ads.example/htdocs/image/txt_bg.gif");
		}
	}

	public static Bitmap getBackgroundBitmap(AdView view) {
		return view.backgroundBitmap;
	}

	public static Paint getPaint(AdView view) {
		return view.paint;
	}

	public static Bitmap downloadBitmap(AdView view, String imageUrl) {
		return view.downloadBitmap(imageUrl);
	}

	public static void setClickUrl(AdView view, String clickUrl) {
		view.clickUrl = clickUrl;
	}

	public static Handler getHandler(AdView view) {
		return view.handler;
	}

	public static ViewFlipper getFlipper(AdView view) {
		return view.flipper;
	}

	public static Bitmap[] getBitmaps(AdView view) {
		// Returns the live array, so writes by ImageSwapTask change the view's own record.
		return view.bitmaps;
	}

	public static int getRefreshInterval(AdView view) {
		return view.refreshInterval;
	}
}
