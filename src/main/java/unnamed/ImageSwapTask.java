/*
 * Runs on the view's handler thread and shows one new ad bitmap in the flipper.
 */
package unnamed;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bribefen.adsta.AdView;

final class ImageSwapTask implements Runnable {
    private AdRefreshTask owner;
    private final Bitmap image;

    ImageSwapTask(AdRefreshTask task, Bitmap image) {
        this.owner = task;
        this.image = image;
    }

    @Override
    public final void run() {
        // With two children, 1 minus the displayed index picks the hidden one; its old bitmap is
        // recycled before the fade.
        int i = 1 - AdView.getFlipper(this.owner.adView).getDisplayedChild();
        ((ImageView) AdView.getFlipper(this.owner.adView).getChildAt(i)).setImageBitmap(image);
        AdView.getBitmaps(this.owner.adView)[i].recycle();
        AdView.getBitmaps(this.owner.adView)[i] = image;
        AdView.getFlipper(this.owner.adView).showNext();
    }
}
