/*
 * LinearLayoutCompat holding one text view, found by id in onFinishInflate, whose text
 * setContentText fills by passing an HTML string through Utils.textFromHtml; it must be inflated
 * before setContentText is called.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;

public class SubConditionsView extends LinearLayoutCompat {

    private TextView contentTextView;

    public SubConditionsView(Context context) {
        super(context);
    }

    public SubConditionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubConditionsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        contentTextView = findViewById(R.id.content_text_view);
    }

    /**
     * The argument is markup rather than plain text and is converted before display.
     */
    public void setContentText(String contentText) {
        contentTextView.setText(Utils.textFromHtml(contentText));
    }
}
