package com.alvavia.mp4parser;

public final class R {
	private R() {}
}
