/*
 * Two static helpers for reporting errors: one shows a message in a centered toast built from the
 * error_popup layout, and the other turns an HTTP response into a user-facing error message, or
 * null when none is detected.
 */
package com.obtavo.core;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class FPHelper {

	public static void showErrorToast(String message, int toastLength, Context ctx){
		LayoutInflater layoutInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Toast toast = new Toast(ctx);
		toast.setDuration(toastLength);
		View view = layoutInflater.inflate(com.obtavo.redditpics.R.layout.error_popup, null);  
		TextView errorText = (TextView)view.findViewById(com.obtavo.redditpics.R.id.errorMessage);
		errorText.setText(message);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setView(view);
		toast.show();

	}
	
	/**
	 * Returns null when the status line contains "OK" and the first body line holds none of the
	 * four known codes. Only that first line is checked. Example: the status line "HTTP/1.1 404
	 * Not Found" yields "HTTP error. Status = HTTP/1.1 404 Not Found".
	 */
	public static String getRedditResponseError(HttpResponse response, HttpEntity entity){
		String  stringResponse = null;
		String  error = null;
		 
		String responseLine = response.getStatusLine().toString();
		if (! responseLine.contains("OK")){
			error = "HTTP error. Status = " + responseLine;
		}
		else {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
				try {
					stringResponse = reader.readLine();
				} finally {
					// The reader is closed even if readLine throws, and that IOException then
					// reaches the catch, which returns the read-error message.
					reader.close();
				}

			} catch (IOException e) {
				Log.e("getRedditResponseErrors", "IOException", e);
				return  "Error reading retrieved data.";

			} 

			if (stringResponse == null || stringResponse.isEmpty()){
				error = "API returned empty data.";
			}
			else{
				// Codes are tested in this order, so a line holding several of them reports the
				// first match.
				if (stringResponse.contains("SUBREDDIT_NOEXIST")){
					error = "Subreddit does not exist.";
				}
				else if (stringResponse.contains("SUBREDDIT_NOTALLOWED")){
					error = "You are not allowed to post to that subreddit.";
				}
				else if (stringResponse.contains("USER_REQUIRED")){
					error = "Login expired.";
				}
				else if (stringResponse.contains("WRONG_PASSWORD")){
					error = "Wrong password.";
				}
			}
		}
		return error;
	}
}
