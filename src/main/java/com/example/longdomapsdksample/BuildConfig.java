package com.example.longdomapsdksample;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
