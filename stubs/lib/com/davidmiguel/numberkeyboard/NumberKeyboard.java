// Stand-in for com.davidmiguel.numberkeyboard.NumberKeyboard (not served): a 4x3 digit keypad whose right aux key is "⌫".
package com.davidmiguel.numberkeyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class NumberKeyboard extends LinearLayout {

    private NumberKeyboardListener listener;

    /** Rows 1-9, then the left aux key (unused, kept as a blank space), 0 and the right aux key. */
    public NumberKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        String keys = "123456789 0⌫";
        LinearLayout row = null;
        for (int i = 0; i < keys.length(); i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            }
            char k = keys.charAt(i);
            Button b = new Button(context, null, android.R.attr.borderlessButtonStyle);
            b.setTextSize(24);
            row.addView(b, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            if (k == ' ') {
                b.setVisibility(View.INVISIBLE);
            } else {
                b.setText(String.valueOf(k));
                b.setOnClickListener(v -> {
                    if (listener == null) return;
                    if (k == '⌫') listener.onRightAuxButtonClicked();
                    else listener.onNumberClicked(k - '0');
                });
            }
        }
    }

    public void setListener(NumberKeyboardListener listener) {
        this.listener = listener;
    }
}
