package com.altator.glitter;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

/**
 * Shown over the first preview ever: how to make a picture sparkle.
 */
public class IntroDialog extends Dialog {

    public IntroDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_intro);
        findViewById(R.id.intro_ok).setOnClickListener(v -> dismiss());
    }
}
