package com.ElriBex.Redvelvet;

import android.databinding.ViewDataBinding;

/**
 * Fills one dashboard card.
 */
public interface ItemBindingUtils {
	void bind(ViewDataBinding binding, CharSequence title, int imageId);
}
