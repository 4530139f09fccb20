/*
 * Keeps items in insertion order and refuses a second item whose ID, supplied by the subclass
 * through getObjectID, is already present. A hash set of IDs kept beside the list answers both
 * contains and the duplicate check in add.
 */
package com.obtavo.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public abstract class ArraySet<T> {

	private List<T> items;
	private HashSet<String> keys;
	
	public abstract String getObjectID(T sample);
	
	public ArraySet(){
		// Both collections are created here, so every other method may assume they exist.
		clear();
	}
	
	
	public boolean add(T sample){
		boolean result = false;
		if (sample != null && !contains(getObjectID(sample))){
			items.add(sample);
			keys.add(getObjectID(sample));
			result = true;
		}
		return result;
	}
	
	public void addItems(List<T> samples){
		if (samples != null){
			for (T sample:samples)
				add(sample);
		}
	}
	
	public int size(){
		return items.size();
	}
	
	public List<T> getItems(){
		return items;
		
	}
	
	public boolean contains(String key){
		return keys.contains(key);
	}
	
	public T get(int i){
		return items.get(i);
	}
	
	public void clear(){
		items = Collections.synchronizedList(new ArrayList<T>());
		keys = new HashSet<String>();
	}
}
