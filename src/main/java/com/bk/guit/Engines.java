/*
 * Engine ids listed, in this order, in MainActivity's download dialog.
 */
package com.bk.guit;

/**
 * The download engines offered: 0 audio, 1 video. A check reply may replace them.
 */
public class Engines {
	public static int[] ENGINES = {0, 1};
}
