package com.ElriBex.Redvelvet;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide configurator to configure image loader to load images as ARGB_8888.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
	@Override
	public final void a(f_2 builder) {
		// ARGB_8888 keeps alpha and full colour depth for every pixel.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
