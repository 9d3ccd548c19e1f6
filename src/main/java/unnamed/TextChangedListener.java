/*
 * Gives the before and after callbacks empty bodies and leaves onTextChanged abstract, so a
 * subclass must implement only that one.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * TextWatcher for callers that only need onTextChanged.
 */
public abstract class TextChangedListener implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
