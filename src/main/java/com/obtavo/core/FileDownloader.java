/*
 * Downloads a URL over HTTP into a file. The transfer is refused unless the status is 2xx, the
 * server states a content length and, when one is required, the content type matches; on failure
 * the partial file is removed. The input and output streams live in fields so that disconnect()
 * can close them from Save's error and cleanup paths, and from outside. Because of those shared
 * fields, one instance handles a single Save at a time, since a second call would replace them.
 */
package com.obtavo.core;

import com.nostra13.universalimageloader.core.assist.ContentLengthInputStream;
import com.nostra13.universalimageloader.core.assist.FlushedInputStream;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.nostra13.universalimageloader.utils.L;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {
	private static final int BUFFER_SIZE = 32 * 1024; // 32 Kb
	
	/**
	 * Shared by Save and disconnect, and null whenever no download is open.
	 */
	private ContentLengthInputStream is = null;
    private OutputStream os = null;
    
    public void Save(File saveTo, String imageUri, final IoUtils.CopyListener listener, String ensureContentType) throws IOException {
        HttpURLConnection conn = null;

        InputStream imageStream;
        int contentLength = -1;
        int status = 200;
        boolean isValidContentType = true;
        
        long start = System.currentTimeMillis();
        try {
            URL url = new URL(imageUri);
            conn = (HttpURLConnection) url.openConnection();
            
            L.i("attempt to download image:" + imageUri);
            
            conn.setConnectTimeout(5000);
            conn.setRequestProperty("Connection", "close");
            conn.setRequestMethod("GET");
            conn.setReadTimeout(20000);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 4.0.4; Galaxy Nexus Build/IMM76B) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 Mobile Safari/535.19");
            // Redirects are not followed, so a 3xx reply fails the 2xx status check below and
            // throws.
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
           
            conn.connect();
            
            try {
                imageStream = conn.getInputStream();
            } 
            catch (IOException e) {
                // The error body is drained and closed before rethrowing, so the connection is
                // released.
                IoUtils.readAndCloseStream(conn.getErrorStream());
                
                if (conn != null)
					conn.disconnect();
                throw e;
            } 
 
            // This is -1 when the server sends no Content-Length, and the check below rejects that
            // case.
            contentLength = conn.getContentLength();
            
            is = new ContentLengthInputStream(new FlushedInputStream(new BufferedInputStream(imageStream, BUFFER_SIZE)), contentLength);
            status = conn.getResponseCode();
            String contentType = conn.getContentType();
                       
            if (contentType == null)
            	contentType = "";
            
            // validate the content-type for ensureContentType, does not support redirect
            isValidContentType = true;
            // Only the server's type is lowercased, so ensureContentType must be given in lower
            // case to match; for example, "image/" matches "Image/JPEG".
            if (ensureContentType!=null) {
            	if (contentType.toLowerCase().indexOf(ensureContentType)>-1)
            		isValidContentType = true;
            	else
            		isValidContentType = false;
            }

            
            // status/100 rejects anything outside 200-299; for example, 404/100 = 4.
            if (conn == null || contentLength<0 || !isValidContentType || status/100!=2)
            	throw new IOException();
            	            
			os = new BufferedOutputStream(new FileOutputStream(saveTo), BUFFER_SIZE);           

            L.d("Copying stream:" + imageUri);
            
            IoUtils.copyStream(is, os, listener);
            
            try {
		           if (os != null)
		        	   os.flush();
		        } catch (IOException e) { }     
            
        } catch (IOException e) {
        	// A copy that fails midway leaves no partial image at saveTo either.
        	if (os != null) {
        		// The streams are closed before the delete so the file is no longer held open.
        		// When os is null, the file was never opened for writing and is left as it was.
        		disconnect();
        		saveTo.delete();
        	}
        	throw e;
        } finally {
        	 // This runs on every path, so the streams are closed and the fields cleared even
        	 // after a successful copy.
        	 disconnect();
             
             if (conn != null) {
                 try {
                     conn.disconnect();
                 } catch (Throwable e) { /* do nothing */ }
             }
        }
        
		// A size mismatch deletes the file and fails; for example, 1000 bytes written against a
		// declared 1200. A declared length of 0 skips this check.
		if (contentLength>0 && saveTo.length()!=contentLength) 
        {
			if ( saveTo != null && saveTo.exists())
				saveTo.delete();
			
			L.d("failed to download (incorrect content length):" + imageUri);
			throw new IOException();
        }
        
        long end = System.currentTimeMillis();
        L.i("downloaded image:" + imageUri + ", Took: " + (end-start) + "ms");
   }
    
    /**
     * Closes both streams without throwing and clears the fields, so the next Save starts with
     * none open.
     */
    public void disconnect() {
    	IoUtils.closeSilently(is);
        IoUtils.closeSilently(os);
        is = null;
        os = null;
   }
}
