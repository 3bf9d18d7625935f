package com.lanravik.atlantisbike;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * TextWatcher that keeps a decimal field to at most the given number of digits after the point.
 * A comma typed as decimal separator is turned into a point, a second separator is dropped, and
 * extra decimal digits are cut, so with 2 decimals "7.456" becomes "7.45" and "7,5" becomes
 * "7.5". Attach it with editText.addTextChangedListener(new EditDecimal(editText, 2)).
 */
public class EditDecimal implements TextWatcher {

    private final EditText editText;
    private final int decimals;
    private boolean editing = false;

    public EditDecimal(EditText editText, int decimals) {
        this.editText = editText;
        this.decimals = decimals < 0 ? 0 : decimals;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (editing) {
            return;
        }
        String text = s.toString();
        String cleaned = clean(text);
        if (cleaned.equals(text)) {
            return;
        }
        editing = true;
        int selection = editText.getSelectionEnd() - (text.length() - cleaned.length());
        s.replace(0, s.length(), cleaned);
        if (selection < 0) {
            selection = 0;
        }
        if (selection > s.length()) {
            selection = s.length();
        }
        editText.setSelection(selection);
        editing = false;
    }

    private String clean(String text) {
        StringBuilder result = new StringBuilder(text.length());
        boolean pointSeen = false;
        int decimalDigits = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ',') {
                c = '.';
            }
            if (c == '.') {
                // No separator at all when no decimals are allowed, and only one otherwise.
                if (pointSeen || decimals == 0) {
                    continue;
                }
                pointSeen = true;
            } else if (pointSeen && c >= '0' && c <= '9') {
                if (decimalDigits >= decimals) {
                    continue;
                }
                decimalDigits++;
            }
            result.append(c);
        }
        return result.toString();
    }
}
