package com.solvefen.lib.propeller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** This class is used for the virtual goods server communication. Virtual good transactions go through this server and VG data is queried from here.
 */
final class FuelTransactionAPI implements IOCallback {
	
	// -- Enumerations
	
	/** Type of message to send to virtual goods server. See sendMessageToVGServer for how they are handled. */
	public enum VGServerMessage {
		/** Connect to the virtual goods server. */
		VGSM_CONNECT,
		/** Consume the current virtual goods transaction. */
		VGSM_PROCESS,
		/** Query current user's virtual goods. */
		VGSM_QUERY,
		/** Ask the virtual goods server to end the session. */
		VGSM_DISCONNECT
	}

	/** Response from the virtual goods server. */
	public enum VGServerResponse {
		/** Connection established. Contains "success" and "result" booleans. */
		VGSR_CONNECTED,
		/** The current transaction has been consumed. Contains "success" and "result" booleans. */
		VGSR_PROCESSED,
		/** Query result from the server. Contains "success" boolean indicating whether the operation succeeded or not, and "result" containing the goods as a JSON array string. */
		VGSR_QUERYRESULT,
		/** Connection was closed. Contains "success" and "result" booleans. */
		VGSR_CLOSED
	}
	//-- Delegate
	private FuelTransactionAPIListener mVGDelegate;
	
	// -- Attributes
	
	/** Singleton instance */
	private static FuelTransactionAPI sInstance;
	/** Current transaction ID received from the server query. Is used when consuming. */
	private String mVGTransactionID;
	/** SocketIO instance */
	private SocketIO	socketio;
    private String 		mGameID;
    private String 		mGameSecret;
    /**
     * Starts as the init context and is replaced by each activity passed to sendMessageToVGServer.
     * onError has no activity of its own, so it reads this field for the URL lookup and for
     * analytics.
     */
    private Context 	mContext;
	
	// -- Methods
	private FuelTransactionAPI(Context context, FuelTransactionAPIListener delegate, String gameID, String gameSecret) {
		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "FuelTransactionAPI init");
		
		this.mVGDelegate = delegate;
		mVGTransactionID = null;
        mGameID = gameID;
        mGameSecret = gameSecret;
        socketio = null;
        mContext = context;
	}
	
	/** Initialize the singleton for virtual goods server communication, if not already initialized. No connection is made here.
     @param context Context used for configuration lookups.
     @param delegate Listener receiving server responses.
     @param gameID Game ID used for virtual goods authentication.
     @param gameSecret Game secret.
	 */
	public static void init(Context context, FuelTransactionAPIListener delegate, String gameID, String gameSecret) {
		// Only the first call builds the instance. Later calls keep the original delegate, game ID
		// and context, whatever arguments they pass.
		if(null == sInstance)
			sInstance = new FuelTransactionAPI(context, delegate, gameID, gameSecret);
	}
	
    /**
     * @return the singleton instance of FuelTransactionAPI, or null if not initialized
     * @see FuelTransactionAPIListener
     */
	public static FuelTransactionAPI instance() {
		return sInstance;
	}
	
    private String addAuthentication(String sID, String sAuthToken) {
        //Adding authentication to the connection query
        String params = "";
        // Builds the socket.io query in a fixed order. For example, ID "u1", token "t9" and game
        // "g2" give "authuser=u1&authtoken=t9&authgame=g2". Values are appended exactly as given.
        params += "authuser=" + sID;
        params += "&authtoken=" + sAuthToken;
        params += "&authgame=" + mGameID;
        
        return params;
    }

    private boolean hasValidUser(Bundle user) {
        if (user == null) {
        	return false;
        }
        // A user counts only with a non-null type other than "harvest" and a non-empty ID and
        // token. The CONNECT branch relies on this check before it reads those two fields.
        String type = user.getString(PropellerSDKUserDetail.TYPE.value());
        
        if (type == null || type.equals("harvest")) {
        	return false;
        }
        
        String sID = user.getString(PropellerSDKUserDetail.ID.value());
        String sAuthToken = user.getString(PropellerSDKUserDetail.TOKEN.value());
        if (TextUtils.isEmpty(sID) || TextUtils.isEmpty(sAuthToken)) {
        	return false;
        }
        
        return true;
    }
	/** Query if virtual goods server communication is active or not.
     @return TRUE if virtual goods server communication is currently active, FALSE if not.
	 */
	public boolean vgServerActive() {
		return (socketio != null);
	}
	
	/** Query current virtual goods transaction ID.
     @return Current virtual goods transaction ID.
	 */
	public String vgServerTransactionID() {
		return mVGTransactionID;
	}
	
	/** Send a message to virtual goods server.
     @param messageType Type of message to send.
	 @return true if was able to send the message
	 @see vgServerActive for virtual goods server communication activation status.
	 @see VGServerResponse
	 */
	public synchronized boolean sendMessageToVGServer(Activity activity, VGServerMessage messageType) {
		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "sendMessageToVGServer");
		
		if (activity == null)
		{
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "No Activity");
			return false;
		}
		// Stored so that later socket callbacks, onError in particular, work with the most recent
		// activity.
		mContext = activity;
		Bundle user = PropellerSDKStorage.loadUserDetails(activity);
		if (!hasValidUser(user)) {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "No User");
			return false;
		}
        // Only CONNECT may run without a socket. The other messages need one created by an earlier
        // CONNECT that onDisconnect or onError has not yet cleared.
        if (socketio == null && messageType != VGServerMessage.VGSM_CONNECT) {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "No SocketIO");
			return false;
		}

		switch (messageType) {
			case VGSM_CONNECT: {
                // A repeated CONNECT leaves the existing socket alone: a SocketIO connects only
                // once.
                if (socketio != null) {
                    break;
                }
                socketio = new SocketIO();
                
                String sID = user.getString(PropellerSDKUserDetail.ID.value());
		        String sAuthToken = user.getString(PropellerSDKUserDetail.TOKEN.value());
				//add authentication data to query
                String query = addAuthentication(sID, sAuthToken);
                try {
                    // The server URL is looked up again from dynamic data on every CONNECT.
                    URL url = new URL((String)PropellerSDKDynamicData.TRANSACTION_API_URL.value(activity));
                    socketio.setQueryString(query);
                    socketio.connect(url, this);
                } catch (MalformedURLException e) {
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, e, "Connection URL error");
                }
                break;
            }
			case VGSM_QUERY:
                try
                {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.putOpt("currency", "goods");
                    socketio.emit("query", jsonObject);
                } catch (JSONException e) {
                	PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, e, "Query JSON construction error");
                }
				break;
			case VGSM_PROCESS:
                try
                {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.putOpt("currency", "goods");
                    // The ID comes from the last "goods" event. Before any query it is null, and
                    // org.json's putOpt then leaves the "transactionId" key out.
                    jsonObject.putOpt("transactionId", mVGTransactionID);
                    socketio.emit("consume", jsonObject);
                } catch (JSONException e) {
                	PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, e, "Consume JSON construction error");
                }
                break;
				case VGSM_DISCONNECT:
                {
                    JSONObject jsonObject = new JSONObject();
                    // This only sends "end". The socket stays set until the server's disconnect
                    // reaches onDisconnect.
                    socketio.emit("end", jsonObject);
                    break;
                }
			default:
				return false;
		}
		// True means the message was handed to the socket, not that the server answered. Results
		// arrive through the delegate.
		return true;
	}
	

	// -- Interface IOCallback
	
    @Override
    public synchronized void onDisconnect() {
        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Connection terminated.");
        socketio.disconnect();
        Bundle returnValue = new Bundle();
        // "type" carries the enum ordinal, so reordering VGServerResponse changes the numbers that
        // listeners compare against.
        returnValue.putInt("type", VGServerResponse.VGSR_CLOSED.ordinal());
        returnValue.putBoolean("success", true);
        returnValue.putBoolean("result", true);

        mVGDelegate.fuelTransactionAPICallback(true, returnValue);
        
        // Cleared after the callback, so vgServerActive still returns true inside the delegate's
        // handler.
        socketio = null;
    }

    @Override
    public void onConnect() {
        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Connection established");
        Bundle returnValue = new Bundle();
        returnValue.putInt("type", VGServerResponse.VGSR_CONNECTED.ordinal());
        returnValue.putBoolean("success", true);
        returnValue.putBoolean("result", true);

        mVGDelegate.fuelTransactionAPICallback(true, returnValue);
    }

    @Override
    public void onMessage(String data, IOAcknowledge ioAcknowledge) {
        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Server said: " + data);
    }

    @Override
    public void onMessage(JSONObject json, IOAcknowledge ioAcknowledge) {
        try {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Server said:" + json.toString(2));
        } catch (JSONException e) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, e, "Parsing server JSON message error");
        }
    }

    @Override
    public void on(String eventName, IOAcknowledge ioAcknowledge, Object... objects) {
        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Server triggered event '" + eventName + "'");
        try {
            // "goods" answers a query. Its transaction ID is stored for the next PROCESS, and
            // "result" is passed on as the goods array in JSON text.
            if (eventName.equals("goods")) {
                JSONObject jsonWrapper = (JSONObject) objects[0];
                JSONObject jsonObject = jsonWrapper.getJSONObject("result");
                String goodsJSON = jsonObject.getJSONArray("goods").toString();

                mVGTransactionID = jsonObject.getString("transactionId");

                Bundle returnValue = new Bundle();
                returnValue.putInt("type", VGServerResponse.VGSR_QUERYRESULT.ordinal());
                returnValue.putBoolean("success", jsonWrapper.getBoolean("success"));
                returnValue.putString("result", goodsJSON);

                mVGDelegate.fuelTransactionAPICallback(true, returnValue);
            } else if (eventName.equals("consume")) {
                JSONObject jsonWrapper = (JSONObject) objects[0];
                JSONObject jsonObject = jsonWrapper.getJSONObject("result");
                
                String transactionId = jsonObject.getString("transactionId");
                // A consume reply for any other transaction ID is dropped without a callback. The
                // ID is cleared afterwards, so a repeated reply for it is ignored as well.
                if (transactionId.equals(mVGTransactionID)) {
                    Bundle dict = new Bundle();
                    dict.putInt("type", VGServerResponse.VGSR_PROCESSED.ordinal());
                    dict.putBoolean("success", jsonWrapper.getBoolean("success"));
                    dict.putBoolean("result", true);
                    mVGDelegate.fuelTransactionAPICallback(true, dict);
                    mVGTransactionID = null;
                }
            }
        } catch (JSONException e) {
            // A malformed payload is only logged and the delegate gets no callback for it. Events
            // other than "goods" and "consume" are only logged too.
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, e, "Parsing server JSON on<Event> error");
        }
    }

    @Override
    public synchronized void onError(SocketIOException socketIOException) {
    	PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, socketIOException, "Undefined socket state error");
        
        PropellerSDKAnalytics propellerSDKAnalytics = PropellerSDKAnalytics.instance();
        if (propellerSDKAnalytics != null) {
            Map<String, Object> errorData = new HashMap<String, Object>();
            errorData.put(PropellerSDKAnalytics.ErrorDataField.DATA.value(), socketIOException.getMessage());
            errorData.put(PropellerSDKAnalytics.ErrorDataField.URL.value(), PropellerSDKDynamicData.TRANSACTION_API_URL.value(mContext));
            
            propellerSDKAnalytics.sendErrorAnalytics(
            		mContext, 
            		PropellerSDKAnalytics.Event.TRANSACTION_SERVER_CONNECTION, 
            		"Error connecting to the transaction server", 
            		errorData);
        }

        // Failure is reported as false with no bundle, so listeners must not read the bundle in
        // this case.
        mVGDelegate.fuelTransactionAPICallback(false, null);

        // Clearing the socket lets the next CONNECT build a fresh SocketIO.
        socketio = null;
    }
}
