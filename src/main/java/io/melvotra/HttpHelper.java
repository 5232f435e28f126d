/*
 * Sends an HTTP POST with either a JSON object or raw bytes as the body and parses the reply as
 * one JSON object. Each call creates its own DefaultHttpClient, so calls share no state and need
 * no setup order.
 */
package io.melvotra;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HttpHelper {

	public static JSONObject httpPost(String url, JSONObject body)
			throws ParseException, IOException, JSONException {
		
		HttpPost httpPost = new HttpPost(url);
		httpPost.addHeader("content-type", "application/json");
		
		// The body is sent as the JSON text from toString, encoded as UTF-8.
		StringEntity params = new StringEntity(body.toString(), "utf-8");
		httpPost.setEntity(params);
		
		HttpClient client = new DefaultHttpClient();
		HttpResponse responsePOST = client.execute(httpPost);
		
		// The whole reply entity is read into a string; a reply that is not a JSON object makes
		// the JSONObject constructor throw JSONException.
		String result = EntityUtils.toString(responsePOST.getEntity());
		JSONTokener tokener = new JSONTokener(result);
		return new JSONObject(tokener);
	}
	
	/**
	 * Unlike the JSON overload, no content-type header is set on this request.
	 */
	public static JSONObject httpPost(String url, byte[] data)
			throws ClientProtocolException, IOException, JSONException {

		HttpPost httpPost = new HttpPost(url);

		ByteArrayEntity byteEntity = new ByteArrayEntity(data);
		httpPost.setEntity(byteEntity);

		HttpClient client = new DefaultHttpClient();
		HttpResponse responsePOST = client.execute(httpPost);

		String result = EntityUtils.toString(responsePOST.getEntity());
		JSONTokener tokener = new JSONTokener(result);
		return new JSONObject(tokener);
	}
}
