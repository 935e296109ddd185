/*
 * TextInputEditText whose getHint reads TextView's private mHint field by reflection, instead of
 * calling the superclass, only on devices from one manufacturer running below Android P. On every
 * other device, and whenever the reflection throws, it returns super.getHint().
 */
package org.ta.easy.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import java.lang.reflect.Field;

public class FixedTextInputEditText extends TextInputEditText {
    public FixedTextInputEditText(Context context) {
        super(context);
    }

    public FixedTextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public CharSequence getHint() {
        if (Build.MANUFACTURER.toUpperCase().contains("MEIZU") && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            try {
                return getSuperHintHack();
            } catch (Exception e) {
                return super.getHint();
            }
        } else {
            return super.getHint();
        }
    }

    private CharSequence getSuperHintHack() throws NoSuchFieldException, IllegalAccessException {
        // The field is looked up on TextView itself, because getDeclaredField only searches the
        // class it is called on, not that class's superclasses.
        final Field mHintField = TextView.class.getDeclaredField("mHint");
        mHintField.setAccessible(true);
        return (CharSequence) mHintField.get(this);
    }
}
