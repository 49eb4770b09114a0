/*
 * Maps the action names used as lookup strings to enum constants, and back through value().
 * findByValue does an exact, case-sensitive lookup in a static map and returns null for an unknown
 * name.
 */
package com.solvefen.lib.propeller;

import java.util.HashMap;
import java.util.Map;

enum PropellerSDKAction {
	
	LAUNCH 				("launch"), 				
	RESULT				("result"),
	RELOAD				("reload"), 
	LOGOUT				("logout"), 
	DISMISS 			("dismiss"), 
	RESPOND				("respond"), 
	FAILED 				("failed"), 
	SET_USER_DETAIL 	("setuserdetail"), 
	PLAY_SOUND			("playsound"), 
	LOADED				("loaded"),
	READY 				("ready"),
	WHITELIST 			("whitelist"),
	WEBSITE 			("website"),
	EMAIL 				("email"),
	LOG 				("log"),
	INTERRUPTABLE 		("interruptable"), 
	/**
	 * Both spellings are separate constants with separate strings, so each one is found.
	 */
	INTERRUPTIBLE		("interruptible"), 
	CREDENTIALS 		("getCredentials"), 
	SOCIAL_LOGIN		("sociallogin"), 
	SOCIAL_INVITE		("socialinvite"), 
	SOCIAL_SHARE		("socialshare"),
	MEMORY_DUMP			("memoryDump"),
	CHALLENGE_COUNT		("challengecount"),
	RESULT_POST			("resultpost"),
	SPLASH				("splash"),
	LOAD_UPDATE			("loadedamount"),
	CONFIGURATION		("configuration");
	


	private static Map<String, PropellerSDKAction> mValueEnumMap = new HashMap<String, PropellerSDKAction>();      	
	private String mValue;

	PropellerSDKAction( String value ) {
		mValue = value;   		
	}   	

	public String value() {    	
		return mValue;    	
	}
	
	public static PropellerSDKAction findByValue( String value ) {
		       
		return mValueEnumMap.get( value );
		
    }
	
	static{
		// The map is filled here rather than in the constructor. An enum constructor may not read
		// a non-constant static field, and the constants are built before any static field after
		// them.
		for( PropellerSDKAction action : PropellerSDKAction.values() ){        	
			mValueEnumMap.put( action.value(), action );        	
		}    
	}    
}
