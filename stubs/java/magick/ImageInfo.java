/*
 * Stand-in for JMagick's ImageInfo (see MagickException): does nothing.
 */
package magick;

public class ImageInfo {
	public ImageInfo(String fileName) throws MagickException {
	}
}
