package unnamed;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

// Keeps at most 20 entries, dropping the oldest inserted one.
public final class BitmapLruCache extends LinkedHashMap<String, Bitmap> {
    private static final long serialVersionUID = 5496763123086476981L;

    public BitmapLruCache() {
    }

    @Override
    protected final boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
        return this.size() > 20;
    }
}
