/*
 * Reformats the EditText's number with comma grouping each time its text changes, by stripping
 * commas, parsing the digits and writing the formatted value back.
 */
package com.galvarix.mkpay;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Groups the digits of the number typed in an EditText with commas: 1500000 shows as 1,500,000.
 */
public class NumberTextWatcher implements TextWatcher {
    /**
     * US symbols keep the grouping separator a comma whatever the device locale, matching what
     * trimCommaOfString strips.
     */
    private DecimalFormat format = new DecimalFormat("#,###", DecimalFormatSymbols.getInstance(Locale.US));
    private EditText et;

    public NumberTextWatcher(EditText et) {
        this.et = et;
    }

    public static String trimCommaOfString(String string) {
        return string.replace(",", "");
    }

    @Override
    public void afterTextChanged(Editable s) {
        String digits = trimCommaOfString(s.toString());
        // The watcher detaches itself first because setText would call afterTextChanged again and
        // loop forever.
        et.removeTextChangedListener(this);
        // Typing 1234 gives "1,234"; clearing the field leaves it empty instead of parsing an
        // empty string.
        et.setText(digits.isEmpty() ? "" : format.format(Long.parseLong(digits)));
        // setText moves the cursor to the start, so it is put back at the end.
        et.setSelection(et.getText().length());
        et.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int count, int after) {
    }
}
