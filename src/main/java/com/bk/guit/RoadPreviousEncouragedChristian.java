package com.bk.guit;

/**
 * The download engines offered: 0 audio, 1 video. A check reply may replace them.
 */
public class RoadPreviousEncouragedChristian {
	public static int[] ENGINES = {0, 1};
}
