/*
 * Checkbox preference that differs from the library class only in letting its title wrap onto
 * several lines when bound. The four constructors pass their arguments straight to the matching
 * superclass constructors.
 */
package com.telvazo.mp3viral;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr,
                               int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Looks up the standard title view in the bound layout; the null check covers layouts that
        // have no android.R.id.title.
        TextView title = ((TextView) holder.findViewById(android.R.id.title));

        // Allow long titles to wrap
        if (title != null) {
            // Set after super.onBindViewHolder, so this setting is applied last.
            title.setSingleLine(false);
        }
    }
}
