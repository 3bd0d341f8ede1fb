package com.ElriBex.Redvelvet;

final class Audioplayer_1607001217_d5121e45e2$17 implements TrackInfoListener {
    final Audioplayer_1607001217_d5121e45e2 this$0;
    final AudioItem val$item;

    Audioplayer_1607001217_d5121e45e2$17(Audioplayer_1607001217_d5121e45e2 this$1, AudioItem audioitem) {
        this.this$0 = this$1;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this$0.removeDialog(3);
        Audioplayer_1607001217_d5121e45e2.access$5300(this$0);
        this$0.trackInfoYear = val$item.year;
        if (info != null) {
            this$0.trackInfoDescription = info.description;
            this$0.trackInfoShoutcast = info.shoutcast;
            this$0.pendingTrackItem = info.pendingItem;
        } else {
            this$0.trackInfoDescription = "";
            this$0.trackInfoShoutcast = "";
            this$0.pendingTrackItem = "";
        }
        // Cleared on both paths, whatever info returned.
        this$0.trackInfoTask = "";
        this$0.lastBadHtml = val$item.html;
        Audioplayer_1607001217_d5121e45e2.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audioplayer_1607001217_d5121e45e2.access$5500(this$0);
        this$0.showDialog(2);
    }
}
