/*
 * Runs a check supplied by a subclass against an EditText's full current text after every edit, so
 * a subclass only implements validate and can be added as the field's TextWatcher.
 */
package com.lanravik.atlantisbike;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public abstract class TextValidator implements TextWatcher {
    private final EditText editText;

    public TextValidator(EditText editText) {
        this.editText = editText;
    }

    /**
     * Validate the view with a given text.
     */
    public abstract void validate(EditText editText, String text);

    @Override
    final public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    final public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    final public void afterTextChanged(Editable s) {
        // Reads the bound field instead of using s, so validate always receives the whole text as
        // a plain String.
        String text = editText.getText().toString();
        validate(editText, text);
    }
}
