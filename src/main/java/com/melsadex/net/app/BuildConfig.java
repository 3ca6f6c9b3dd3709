package com.melsadex.net.app;

/** 自动生成的帮助类，包含 BuildConfig 的常量值。*/
public final class BuildConfig {
    /** 始终为 true 的开关，用来指示当前构建版本是否为调试版本。 */
    public static final boolean DEBUG = true;
}
