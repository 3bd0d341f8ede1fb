/*
 * Preference checkbox that keeps the standard binding but lets its title text wrap over several
 * lines instead of being cut to one; the four constructors only pass their arguments to the
 * matching superclass constructors.
 */
package com.ElriBex.Redvelvet;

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

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The superclass binds the title text first, so the single-line setting is changed
        // afterwards on the bound view.
        super.onBindViewHolder(holder);
        TextView title = (TextView)holder.findViewById(android.R.id.title);
        // If the bound layout has no view with the standard title id, the lookup yields null and
        // the title is left unchanged.
        if (title != null)
            title.setSingleLine(false);
    }

}
