/*
 * An EditText that adds no behaviour: its only constructor, the one layout inflation calls, passes
 * the context and attributes straight to EditText.
 */
package com.zenbemex.zenbemex.myhood3;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The password field of the first launch. MainActivity uses only EditText's own methods on it.
 */
public class BackAwareEditText extends EditText {

    public BackAwareEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
