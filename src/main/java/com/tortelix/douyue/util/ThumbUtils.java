/*
 * Picks a thumbnail path by checking for a sibling file whose name is the image's name with "th"
 * in front.
 */
package com.tortelix.douyue.util;

import java.io.File;

public class ThumbUtils {

	/** The thumbnail the IM SDK keeps beside an image ("th" + its name) if there is one, else the image itself (shown scaled). */
	public static String getThumbPath(String imagePath) {
		File image = new File(imagePath);
		// For example, /x/img.jpg looks for /x/thimg.jpg. A path with no folder has a null parent,
		// which File resolves as the name alone.
		File thumb = new File(image.getParentFile(), "th" + image.getName());
		return thumb.exists() ? thumb.getPath() : imagePath;
	}
}
