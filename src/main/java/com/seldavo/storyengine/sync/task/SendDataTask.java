package com.seldavo.storyengine.sync.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * An AsyncTask that handles sending a "Data" style message to the Wear device, using
 * the Wearable DataApi rather than the <b>sendMessage()</b> interface.
 *
 * This task is able to send multiple payloads, each a <b>Map<String, String></b>, for every
 * connected node.  Each payload is written as a {@link com.google.android.gms.wearable.DataMap}
 * under the path passed to the constructor, together with the payloads before it, since each
 * data item at that path replaces the last.
 *
 * An example transmission would be as follows:
 * <code>
 *     String             path          = "/wear/entity";
 *     Map<String,String> payloadObject = new HashMap<>();
 *     payloadObject.put("key", "value");
 *     new SendDataTask(context, path).execute(payloadObject);
 * </code>
 */
public class SendDataTask extends AsyncTask<Map<String,String>, Void, Boolean> {
	private final Context context;
	private final String  path;

	/**
	 * Create a new instance of this task with the necessary data to handoff to other
	 * nodes.
	 *
	 * @param context The {@link Context} that kicked off this {@link AsyncTask}.
	 * @param path A {@link String} path matching up with an element on the receiving side.
	 */
	public SendDataTask(Context context, String path){
		this.context = context;
		this.path = path;
	}

	@SafeVarargs
	@Override
	protected final Boolean doInBackground(Map<String,String>... params){
		Boolean result;
		// A null, empty or whitespace-only path, or a null context, aborts before any connection
		// is attempted.
		if(path == null || "".equals(path.trim()) || context == null){
			Log.d(getClass().getSimpleName(), "Failed to run " + getClass().getSimpleName() + " with path [" + (path != null ? path : "null")
					+ "] and context ["
					+ (context != null ? context.toString() : "null") + "]; aborting.");
			result = false;
		}else if(params == null || params.length <= 0){
			// Both a null array and a zero-length array are rejected here.
			Log.d(getClass().getSimpleName(), "Failed to run " + getClass().getSimpleName() + ", no payloads were provided; aborting.");
			result = false;
		}else{
			Log.d(getClass().getSimpleName(), "Attempting to connect to Google Message API...");
			final GoogleApiClient mGoogleAPIClient = (new GoogleApiClient.Builder(context))
					.addApi(Wearable.API)
					.build();
			// blockingConnect blocks the calling thread. This is only acceptable because
			// doInBackground runs off the main thread.
			final ConnectionResult connectionResult = mGoogleAPIClient.blockingConnect();
			if(!connectionResult.isSuccess()){
				Log.d(getClass().getSimpleName(), "Failed to connect to Google Message API; aborting.");
				result = false;
			}else{
				Log.d(getClass().getSimpleName(), "Successfully started " + getClass().getSimpleName() + " for path [" + path + "]");
				int payloadCount = 0;
				final Map<String,String> written = new HashMap<>();
				for(Map<String,String> item : params){
					payloadCount++;
					written.putAll(item);
					// Connected nodes are queried again for every payload. A node that connects
					// during the task only receives the later payloads.
					final NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleAPIClient).await();
					int nodeCount = 0;
					for(Node node : nodes.getNodes()){
						nodeCount++;
						// Every payload and every node write to the same path given to the
						// constructor.
						PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(path);
						final DataMap      data             = putDataMapRequest.getDataMap();

						Set<String> keys = written.keySet();
						for(String key : keys){
							data.putString(key, written.get(key));
						}
						PutDataRequest put = putDataMapRequest.asPutDataRequest();
						// The pending result is not awaited, so a true result means the requests
						// were issued, not delivered.
						Wearable.DataApi.putDataItem(mGoogleAPIClient, put);
					}
					Log.d(getClass().getSimpleName(), "Sent payload #[" + payloadCount + "] to [" + nodeCount + "] nodes.");
				}
				Log.d(getClass().getSimpleName(), "Sent a total of [" + payloadCount + "] payloads.");
				mGoogleAPIClient.disconnect();
				// Returns true even when no nodes were connected and nothing was written.
				result = true;
			}
		}
		return(result);
	}
}
