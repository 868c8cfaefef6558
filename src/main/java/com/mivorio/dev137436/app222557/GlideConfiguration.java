package com.mivorio.dev137436.app222557;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

	@Override
	public final void a(f_2 builder) {
		// Sets g to PREFER_ARGB_8888, which uses four bytes per pixel and keeps alpha.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
	
}
