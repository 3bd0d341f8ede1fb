package com.ElriBex.Redvelvet;

/**
 * Listener bound to one AudioItem. The result goes back to the outer activity together with that
 * item.
 */
final class Audioplayer_1607001217_d5121e45e2$16 implements Downloader.DownloadListener {
    final Audioplayer_1607001217_d5121e45e2 this$0;
    final AudioItem val$item;

    Audioplayer_1607001217_d5121e45e2$16(Audioplayer_1607001217_d5121e45e2 this$1, AudioItem AudioItemparam) {
        this.this$0 = this$1;
        this.val$item = AudioItemparam;
    }

    @Override
    public final void onResult(DownloadResult result) {
        Audioplayer_1607001217_d5121e45e2.access$3300(this$0, val$item, result);
    }

    @Override
    public final void onStatus(String data, int rotation) {
        // Only rotation values -3 and -1 record data in lastRotation. Every other value is
        // ignored.
        if (rotation == -3 || rotation == -1) this$0.lastRotation = data;
    }

}
