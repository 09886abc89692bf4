package com.selvivex.androidutil.util.base;

public final class R {
	
	private R() {}

}
