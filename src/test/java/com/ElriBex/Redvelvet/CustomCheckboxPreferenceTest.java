/*
 * Checks that binding CustomCheckboxPreference to the support library's standard preference row
 * lets the row's title wrap over several lines. The row is inflated under the app's Material
 * theme, and its title is shown to be single-line before binding, so the change must come from
 * onBindViewHolder.
 */
package com.ElriBex.Redvelvet;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
	@Test
	public void boundTitleMayWrap() {
		Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme_Material);
		View row = LayoutInflater.from(context).inflate(android.support.v7.preference.R.layout.preference, null);
		TextView title = (TextView) row.findViewById(android.R.id.title);
		assertTrue(title.isSingleLine());
		CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
		preference.setTitle("A long title that may take more than one line");
		// createInstanceForTests wraps the inflated row, so the binding finds the title as
		// android.R.id.title.
		preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
		assertFalse(title.isSingleLine());
	}
}
