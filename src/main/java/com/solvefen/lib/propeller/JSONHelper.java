/*
 * Converts between org.json values and the SDK's Maps, Lists and Bundles in both directions,
 * recursing into nested objects and arrays. Reading goes through fromJSONValue, which turns
 * JSONObject.NULL into null and, by the asBundles flag, turns nested objects into Maps or Bundles.
 * Writing goes through toJSONValue, which turns null back into JSONObject.NULL. The parse methods
 * swallow JSONException and return null; the converters let it propagate.
 */
package com.solvefen.lib.propeller;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts between JSON and the Maps, Lists and Bundles the SDK works with, recursively. Numbers
 * keep the type JSON gives them: an integer that fits an int is an Integer, a larger one a Long.
 */
final class JSONHelper {

	private JSONHelper() {
	}

	/**
	 * Returns null for null or malformed input.
	 */
	static JSONObject parseJSONObject( String jsonString ) {
		// Both null and unparseable text return null, so callers cannot tell the two apart.
		if( jsonString == null ){
			return null;
		}
		try {
			return new JSONObject( jsonString );
		} catch( JSONException jsonException ){
			return null;
		}
	}

	/**
	 * Returns null for null or malformed input.
	 */
	static JSONArray parseJSONArray( String jsonString ) {
		if( jsonString == null ){
			return null;
		}
		try {
			return new JSONArray( jsonString );
		} catch( JSONException jsonException ){
			return null;
		}
	}

	static Map<String, Object> toMap( JSONObject json ) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = json.keys();
		while( keys.hasNext() ){
			String key = keys.next();
			// toMap always passes false, so objects at any depth below a Map become Maps, and
			// arrays become Lists of Maps.
			map.put( key, fromJSONValue( json.get( key ), false ) );
		}
		return map;
	}

	/**
	 * @param asBundles true to turn the objects in the array into Bundles, false into Maps.
	 */
	static List<Object> toList( JSONArray jsonArray, boolean asBundles ) throws JSONException {
		List<Object> list = new ArrayList<Object>();
		for( int index = 0; index < jsonArray.length(); index++ ){
			list.add( fromJSONValue( jsonArray.get( index ), asBundles ) );
		}
		return list;
	}

	static Bundle toBundle( JSONObject json ) throws JSONException {
		Bundle bundle = new Bundle();
		Iterator<String> keys = json.keys();
		while( keys.hasNext() ){
			String key = keys.next();
			// Nested values are read with asBundles true, so inner objects become Bundles. Lists
			// are stored through PropellerSDKUtil.putList and all other values through putValue.
			Object value = fromJSONValue( json.get( key ), true );
			if( value instanceof List ){
				PropellerSDKUtil.putList( bundle, key, (List<?>) value );
			} else {
				PropellerSDKUtil.putValue( bundle, key, value );
			}
		}
		return bundle;
	}

	static JSONObject toJSONObject( Map<String, Object> map ) throws JSONException {
		JSONObject json = new JSONObject();
		for( Map.Entry<String, Object> entry : map.entrySet() ){
			json.put( entry.getKey(), toJSONValue( entry.getValue() ) );
		}
		return json;
	}

	static JSONObject toJSONObject( Bundle bundle ) throws JSONException {
		JSONObject json = new JSONObject();
		for( String key : bundle.keySet() ){
			json.put( key, toJSONValue( bundle.get( key ) ) );
		}
		return json;
	}

	static JSONArray toJSONArray( List<Object> list ) throws JSONException {
		JSONArray jsonArray = new JSONArray();
		for( Object value : list ){
			jsonArray.put( toJSONValue( value ) );
		}
		return jsonArray;
	}

	private static Object fromJSONValue( Object value, boolean asBundles ) throws JSONException {
		if( value == JSONObject.NULL ){
			return null;
		}
		if( value instanceof JSONObject ){
			return asBundles ? toBundle( (JSONObject) value ) : toMap( (JSONObject) value );
		}
		if( value instanceof JSONArray ){
			return toList( (JSONArray) value, asBundles );
		}
		// Strings, numbers and booleans pass through unchanged, so an integer stays the Integer or
		// Long that org.json parsed.
		return value;
	}

	@SuppressWarnings("unchecked")
	private static Object toJSONValue( Object value ) throws JSONException {
		if( value == null ){
			// JSONObject.NULL keeps the key in the output, whereas putting a plain null would
			// remove it.
			return JSONObject.NULL;
		}
		if( value instanceof Bundle ){
			return toJSONObject( (Bundle) value );
		}
		if( value instanceof Map ){
			return toJSONObject( (Map<String, Object>) value );
		}
		if( value instanceof List ){
			return toJSONArray( (List<Object>) value );
		}
		// Object arrays are wrapped with Arrays.asList and written as JSON arrays. Primitive
		// arrays are not Object[], so they reach the final return as they are.
		if( value instanceof Object[] ){
			return toJSONArray( java.util.Arrays.asList( (Object[]) value ) );
		}
		return value;
	}
}
