package com.quamefen.dangdutkoplofullalbum;

/**
 * Stand-in for a startup SDK initialiser, created once at app start before the ads. It holds no
 * work of its own.
 */
public class EarlyInitManager {

	public static class Holder {
		public static final EarlyInitManager INSTANCE = new EarlyInitManager();
	}
}
