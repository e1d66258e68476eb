package com.seldavo.storyengine.sync.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

/**
 * An AsyncTask that handles sending a "Message" style message to the Wear device,
 * using the Wearable MessageApi.
 *
 * This task is able to send multiple payloads to multiple nodes connected with the Wear
 * device.
 *
 * An example transmission would be as follows:
 * <code>
 *     String   path         = "/wear/message";
 *     new SendMessageTask(context, path).execute(payloadObject1, payloadObject2);
 * </code>
 */
public class SendMessageTask extends AsyncTask<String, Void, Boolean> {
	private final Context context;
	private final String  path;

	/**
	 * Create a new instance of this task with the necessary data to handoff to other
	 * nodes.
	 *
	 * @param context The {@link Context} that kicked off this {@link AsyncTask}.
	 * @param path A {@link String} path matching up with an element on the receiving side.
	 */
	public SendMessageTask(Context context, String path){
		this.context = context;
		this.path = path;
	}

	@Override
	protected Boolean doInBackground(String... params){
		Boolean result;
		// A null, empty or whitespace-only path, or a null context, aborts before connecting.
		if(path == null || "".equals(path.trim()) || context == null){
			Log.d(getClass().getSimpleName(), "Failed to run " + getClass().getSimpleName() + " with path [" + (path != null ? path : "null")
					+ "] and context ["
					+ (context != null ? context.toString() : "null") + "]; aborting.");
			result = false;
		}else if(params == null){
			// Only a null array is rejected. A zero-length array still connects, sends nothing and
			// returns true.
			Log.d(getClass().getSimpleName(), "Failed to run " + getClass().getSimpleName() + ", no payloads were provided; aborting.");
			result = false;
		}else{
			Log.d(getClass().getSimpleName(), "Attempting to connect to Google Message API...");
			final GoogleApiClient mGoogleAPIClient = (new GoogleApiClient.Builder(context))
					.addApi(Wearable.API)
					.build();
			// Blocks the calling thread, so this must only run in the background.
			final ConnectionResult connectionResult = mGoogleAPIClient.blockingConnect();
			if(!connectionResult.isSuccess()){
				Log.d(getClass().getSimpleName(), "Failed to connect to Google Message API; aborting.");
				result = false;
			}else{
				Log.d(getClass().getSimpleName(), "Successfully started " + getClass().getSimpleName() + " for path [" + path + "]");
				int payloadCount = 0;
				for(String item : params){
					payloadCount++;
					// Nodes are re-queried per payload, so a late-connecting node only gets the
					// later payloads.
					final NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleAPIClient).await();
					int nodeCount = 0;
					for(Node node : nodes.getNodes()){
						nodeCount++;
						// getBytes uses the platform default charset, so the receiver must decode
						// with the same one. The awaited result is not checked, so failed sends
						// still count.
						MessageApi.SendMessageResult messageResult =
								Wearable.MessageApi.sendMessage(mGoogleAPIClient, node.getId(), path, item.getBytes()).await();
					}
					Log.d(getClass().getSimpleName(), "Sent payload #[" + payloadCount + "] to [" + nodeCount + "] nodes.");
				}
				Log.d(getClass().getSimpleName(), "Sent a total of [" + payloadCount + "] payloads.");
				mGoogleAPIClient.disconnect();
				// True means every send was attempted, not that any node received one.
				result = true;
			}
		}
		return(result);
	}
}
