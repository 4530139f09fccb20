package com.obtavo.redditpics;

/**
 * Ordered by extension, case ignored; a null extension falls back to the title.
 */
public class Subreddit implements Comparable<Subreddit> {
	
	private String title = null;
	private String extension = null;
	
	public Subreddit(String _title, String _ext)
	{
		title = _title;
		extension = _ext;
	}
	
	public Subreddit(String item) {
		this(item,item);
	}

	/**
	 * Falls back to the title when no extension was given.
	 */
	public String getExtension() {		
		return extension == null ? title : extension;
	}
	
	public String getTitle() {		
		return title;
	}

	
	@Override
    public int compareTo(Subreddit another) {
        return (this.getExtension().compareToIgnoreCase(another.getExtension()));
    }

}
