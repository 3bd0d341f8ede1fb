package com.ElriBex.Redvelvet;

import android.databinding.ViewDataBinding;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.ElriBex.Redvelvet.databinding.DashboardItemBinding;
import com.bumptech.glide.Glide;

/**
 * Fills a {@link DashboardItemBinding}: its title, and its image loaded by Glide over a plain
 * colour until it arrives.
 */
public class ItemBindingUtilsImpl implements ItemBindingUtils {
	@Override
	public void bind(ViewDataBinding binding, CharSequence title, int imageId) {
		DashboardItemBinding item = (DashboardItemBinding) binding;
		item.title.setText(title);
		Glide.with(item.image.getContext())
				.load(imageId)
				.placeholder(new ColorDrawable(Color.LTGRAY))
				.into(item.image);
	}
}
