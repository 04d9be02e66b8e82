/*
 * Limits input to digits and a decimal point, and trims the text after every change so that at
 * most two digits follow the point. Text without a point is left as it is.
 */
package com.lanmenix.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Input for an amount in yuan: decimal digits only, and anything past the second decimal is cut
 * off ("12.345" becomes "12.34").
 */
public class MoneyEditText extends EditText {

    public MoneyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int dot = s.toString().indexOf('.');

                // For "12.345", dot is 2 and the length is 6, and 6 − 2 = 4 > 3, so index 5 onward
                // is deleted, leaving "12.34". The delete calls this watcher again, which now
                // finds 3 and stops.
                if (dot >= 0 && s.length() - dot > 3) {
                    s.delete(dot + 3, s.length());
                }
            }
        });
    }
}
