/*
 * Draws one row per Subreddit showing its title. It reads straight from the list it was given, so
 * MainActivity's edits to that list show once a new adapter is set on the view.
 */
package com.obtavo.redditpics;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class RedditListAdapter extends BaseAdapter {

	private List<Subreddit> data;
	private Context context;

	public RedditListAdapter(Context c, List<Subreddit> list) {
		data = list;
		context = c;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int pos) {
		return data.get(pos);
	}

	public long getItemId(int pos) {
		// Every row has id 0. Callers look items up by position.
		return 0;
	}

	public View getView(int pos, View view, ViewGroup parent) {
		View v = view;
		Subreddit item = data.get(pos);

		if (v == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.subreddit_item, null);
		}

		// The title is set on every call, so a recycled row never keeps an old entry's text.
		TextView text = (TextView)v.findViewById(R.id.subredditItemText);

		text.setText(item.getTitle());

		return v;
	}

}
