/*
 * Stand-in for JMagick's MagickException. Only dead code (IPhotoUtils' unused colour fix) calls
 * JMagick; no ImageMagick binding is present, so every stand-in call ends in this exception.
 */
package magick;

public class MagickException extends Exception {
	public MagickException(String message) {
		super(message);
	}
}
