// Stand-in for Google+'s com.google.android.gms.plus.PlusOneButton (the service is gone):
// a plain view usable in layouts; initialize only records the page it would +1.
package com.google.android.gms.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PlusOneButton extends View {

    public PlusOneButton(Context context) {
        super(context);
    }

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ignores requestCode; the real button opened its +1 dialog with it.
     */
    public void initialize(String url, int requestCode) {
        setContentDescription("+1 " + url);
    }
}
