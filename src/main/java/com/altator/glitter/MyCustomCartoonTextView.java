/*
 * An AppCompatTextView that adds no behaviour; its one constructor takes the context and
 * attributes that layout inflation passes.
 */
package com.altator.glitter;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class MyCustomCartoonTextView extends AppCompatTextView {
    public MyCustomCartoonTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
