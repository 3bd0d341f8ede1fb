package com.ElriBex.Redvelvet;

final class Audioplayer_1607001217_d5121e45e2$18 implements Runnable {
    final Audioplayer_1607001217_d5121e45e2 this$0;
    final AudioItem val$item;

    @Override
    final public void run() {
        this$0.removeDialog(3);
        Audioplayer_1607001217_d5121e45e2.access$5300(this$0);
        Audioplayer_1607001217_d5121e45e2.access$5500(this$0);
        this$0.trackInfoYear = val$item.year;
        this$0.trackInfoDescription = "";
        this$0.trackInfoShoutcast = "";
        this$0.pendingTrackItem = "";
        this$0.trackInfoTask = "";
        this$0.lastBadHtml = val$item.html;
        Audioplayer_1607001217_d5121e45e2.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audioplayer_1607001217_d5121e45e2$18 (Audioplayer_1607001217_d5121e45e2 paramLayoutActivity, AudioItem audioitem) {
        this.this$0 = paramLayoutActivity;
        this.val$item = audioitem;
    }
}
