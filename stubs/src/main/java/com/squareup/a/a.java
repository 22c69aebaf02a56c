package com.squareup.a;

/**
 * Stand-in for the image loader's singleton, under the name the app reads it by. The app keeps
 * the instance and never calls it.
 */
public class a {

	public static final a a = new a();
}
