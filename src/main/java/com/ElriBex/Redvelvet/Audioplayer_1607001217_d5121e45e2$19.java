package com.ElriBex.Redvelvet;

import android.widget.Toast;

final class Audioplayer_1607001217_d5121e45e2$19 implements Runnable {
    final Audioplayer_1607001217_d5121e45e2 this$0;

    @Override
    final public void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
    }

    Audioplayer_1607001217_d5121e45e2$19(Audioplayer_1607001217_d5121e45e2 paramLayoutActivity) {
        this.this$0 = paramLayoutActivity;
    }
}
