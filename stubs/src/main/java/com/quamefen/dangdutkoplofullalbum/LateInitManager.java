package com.quamefen.dangdutkoplofullalbum;

/**
 * Stand-in for a startup SDK initialiser, created once at app start after the ads. It holds no
 * work of its own.
 */
public class LateInitManager {

	public static class Holder {
		public static final LateInitManager INSTANCE = new LateInitManager();
	}
}
