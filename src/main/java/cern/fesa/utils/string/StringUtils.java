/*
 * Substitutes named placeholders in a string from a map, and returns a StringBuilder's text with a
 * given suffix trimmed. Substitution applies each non-null entry in map iteration order, so a
 * value that itself contains a placeholder may be replaced by a later entry.
 */
package cern.fesa.utils.string;

import java.util.Map;

public class StringUtils {
	/**
	 * Replaces ${param_name} by param_value. If a value is null, it is ignored (left as it is)
	 */
	public static String replaceParameters(String originalPath, Map<String, String> parameters){
		if(originalPath == null){
			throw new IllegalArgumentException("originalPath cannot be null");
		}
		String result = originalPath;
		if(parameters != null){
			for(String key: parameters.keySet()){
				String value = parameters.get(key);
				if(value != null){
					// Replaces every literal occurrence, not a regex: with key "a" and value "x",
					// "${a}/${a}" becomes "x/x".
					result = result.replace("${" + key + "}", value);
				}
			}
		}
		return result;
	}
	/**
	 * Replaces $ + startingBracket + param_name + endingBracket by param_value.
	 * If a value is null, it is ignored (left as it is)
	 */
	public static String replaceParameters(String originalPath, Map<String, String> parameters, String startingBracket, String endingBracket){
		if(originalPath == null){
			throw new IllegalArgumentException("originalPath cannot be null");
		}
		String result = originalPath;
		if(parameters != null){
			for(String key: parameters.keySet()){
				String value = parameters.get(key);
				if(value != null){
					// Passing "{" and "}" behaves like the two-argument overload; passing "(" and
					// ")" matches "$(dir)".
					result = result.replace("$" + startingBracket + key + endingBracket, value);
				}
			}
		}
		return result;
	}
	
	public static String finalize(StringBuilder stringBuilder, String endingToRemove){
		if(stringBuilder == null){
			throw new IllegalArgumentException("stringBuilder cannot be null");
		} else if(endingToRemove == null){
			throw new IllegalArgumentException("endingToRemove cannot be null");
		}
			
		final int length = stringBuilder.length();
		final int endingLength = endingToRemove.length();
		
		// The comparison is strict, so a builder holding only "," with ending "," is returned
		// unchanged rather than as an empty string.
		if(length > endingLength){
			if(stringBuilder.substring(length-endingLength).equals(endingToRemove)){
				return stringBuilder.substring(0, length-endingLength);
			}
		}
		
		return stringBuilder.toString();
			
	}
}
