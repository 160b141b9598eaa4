package com.mivorio.dev633959.app858346;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void a(GlideBuilder startingConfig) {
        startingConfig.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
