/*
 * Replacement for the old com.googlecode.javacv FrameGrabber that MP4Photo calls: only its
 * Exception, which carries the served org.bytedeco javacv's exceptions.
 */
package com.googlecode.javacv;

public abstract class FrameGrabber {
	public static class Exception extends java.lang.Exception {
		public Exception(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
