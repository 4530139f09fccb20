/*
 * Stand-in for JMagick's MagickImage (see MagickException): no ImageMagick binding is present, so
 * opening an image fails with MagickException.
 */
package magick;

public class MagickImage {
	public MagickImage(ImageInfo info) throws MagickException {
		throw new MagickException("ImageMagick is not available");
	}

	public String getImageFormat() throws MagickException {
		throw new MagickException("ImageMagick is not available");
	}

	public int getColorspace() {
		return 0;
	}

	public boolean transformRgbImage(int colorspace) throws MagickException {
		throw new MagickException("ImageMagick is not available");
	}

	public void setFileName(String fileName) throws MagickException {
		throw new MagickException("ImageMagick is not available");
	}

	public boolean writeImage(ImageInfo info) throws MagickException {
		throw new MagickException("ImageMagick is not available");
	}
}
