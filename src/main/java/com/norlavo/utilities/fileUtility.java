package com.norlavo.utilities;

import java.io.File;

public final class fileUtility {
	/**
	 * Deletes dir with everything in it.
	 */
	public static void deleteDir(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File f : children) {
				deleteDir(f);
			}
		}
		dir.delete();
	}
}
