package com.melvarex.model;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Contains a tag information, and a list of key,value pair parameters
 * 
 */
public class AnalyticTag {
	/**
	 * Holds string values only, since addParameter is the only method that writes to it.
	 */
	private Bundle params;
	private String tagName;
	
	/**
	 * Creates and returns an instance of AnalyticTag initialized
	 * with the given tag name and an empty parameters list.
	 */
	public static AnalyticTag newInstance(String tagName) {
		AnalyticTag tag = new AnalyticTag();
		tag.tagName = tagName;
		tag.params = new Bundle();
		
		return tag;
	}
	
	/**
	 * Private so every tag is built through newInstance and starts with a non-null bundle.
	 */
	private AnalyticTag() {
		
	}
	
	/**
	 * Adds a key,value pair to the parameters list
	 * @return this tag, for chaining
	 */
	public AnalyticTag addParameter(String name, String value) {
		params.putString(name, value);
		return this;
	}
	
	public String getTagName() {
		return tagName;
	}
	
	/**
	 * Returns the live bundle rather than a copy, so caller changes show up in the tag.
	 */
	public Bundle getTagParametersBundle() {
		return params;
	}
	
	/**
	 * Builds a new map on each call, so parameters added later do not appear in a map already
	 * returned.
	 */
	public Map<String, String> getTagParametersMap() {
		return convertResourceBundleToMap(params);
	}
	
	/** Converts given bundle to Map 
	 * @return new {@link Map} object containing the bundle's elements.
	 */
	private Map<String, String> convertResourceBundleToMap(Bundle resource) {
		Map<String,String> out = new HashMap<String, String>(); 

	    Set<String> keys = resource.keySet();
	    
	    for (String key : keys) {
	    	out.put(key, resource.getString(key));
	    }

	    return out;
	}
}
