// Stand-in for the Nachos chip text field (the library is not served by Maven): an edit field whose
// text splits into chip values at its terminator characters, offering only the members the app calls.
package com.hootsuite.nachos;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public class NachoTextView extends EditText {

    private String terminators = "";

    public NachoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The character ends a chip; the behaviour flag is kept by the real field only. */
    public void addChipTerminator(char character, int behavior) {
        terminators += character;
    }

    /** Shows the values as chips, each followed by the first terminator. */
    public void setText(List<String> chipValues) {
        String separator = separators().substring(0, 1);
        setText(chipValues.isEmpty() ? "" : TextUtils.join(separator, chipValues) + separator);
    }

    /** With no terminator added yet, a space ends a chip. */
    private String separators() {
        return terminators.isEmpty() ? " " : terminators;
    }

    public List<String> getChipValues() {
        List<String> values = new ArrayList<>();
        StringBuilder chip = new StringBuilder();
        String text = getText().toString() + separators().charAt(0);
        for (char c : text.toCharArray()) {
            if (separators().indexOf(c) < 0) {
                chip.append(c);
            } else {
                if (chip.toString().trim().length() > 0) values.add(chip.toString().trim());
                chip.setLength(0);
            }
        }
        return values;
    }
}
