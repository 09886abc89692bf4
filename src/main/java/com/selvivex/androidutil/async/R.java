package com.selvivex.androidutil.async;

public final class R {
	
	private R() {}

}
