/*
 * Sends JSON or form data over HTTP with the Apache client and returns the response body as text.
 * Each of the four request methods builds a fresh client, attaches headers and a body, and
 * executes synchronously. It then hands the response stream to convertStreamToString, which
 * decodes it line by line. An I/O failure or a response without an entity gives null. The HTTP
 * status is never read, so error responses come back as ordinary strings. getClient supplies a
 * pooled, thread-safe client used on platforms below API 8 and for every GET.
 */
package com.pribenix.iriveron.utils;

import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class HTTPConnection {

	/**
	 * Posts jsonParam as UTF-8 bytes with a phone_unique header carrying u_id. Below API level 8
	 * the pooled client from getClient is used, otherwise a plain DefaultHttpClient; either way a
	 * new client is made per call.
	 */
	public static String executePostType(String u_id, JSONObject jsonParam, String URL) {
		HttpClient httpClient; 

		if(Build.VERSION.SDK_INT < 8){
			httpClient = getClient();
		}
		else{
			httpClient = new DefaultHttpClient();
		}

        HttpPost httpPost = new HttpPost(URL);
        String strResult = null;
        
        try {
        	httpPost.setHeader("Content-type",  "application/json");
        	
        	httpPost.setHeader("phone_unique", u_id);

            // "UTF8" is a charset alias Java accepts; ByteArrayEntity carries no content type of
            // its own, so the request header set above is what declares JSON.
            httpPost.setEntity(new ByteArrayEntity(jsonParam.toString().getBytes("UTF8")));

            HttpResponse response = httpClient.execute(httpPost);
            
            HttpEntity entity = response.getEntity();
            if (entity != null) {

                InputStream instream = entity.getContent();
                // The reply is read as UTF-8 regardless of any charset the server declares.
                strResult = convertStreamToString(instream,"UTF-8");

                instream.close();
            }

        } 
        catch(UnsupportedEncodingException e) {
        	// UnsupportedEncodingException is a subclass of IOException, so it must be caught
        	// first; it is dropped without printing, while other I/O errors are printed.
        	strResult = null;
        }
        catch (IOException e) {
			strResult = null;
			e.printStackTrace();
		}
        return (strResult);
    }
	
	/**
	 * Same flow as the JSON POST with u_id, but it uses PUT and a StringEntity encoded as UTF-8,
	 * and it adds the phone_unique header after the entity.
	 */
	public static String executePutType(String u_id, JSONObject jsonParam, String URL) {
		HttpClient httpClient; 

		if(Build.VERSION.SDK_INT < 8){
			httpClient = getClient();
		}
		else{
			httpClient = new DefaultHttpClient();
		}

		HttpPut httpPut = new HttpPut(URL);
        String strResult = null;
        
        try {
        	httpPut.setHeader("Content-type",  "application/json");
        	StringEntity send_sentity = new StringEntity(jsonParam.toString(), HTTP.UTF_8);
        	send_sentity.setContentEncoding (new BasicHeader("Content-Type", "application/json"));
        	
        	httpPut.setEntity(send_sentity);
        	
        	httpPut.setHeader("phone_unique", u_id);

            HttpResponse response = httpClient.execute(httpPut);
            
            HttpEntity entity = response.getEntity();
            if (entity != null) {

                InputStream instream = entity.getContent();
                strResult = convertStreamToString(instream,"UTF-8");

                instream.close();
            }

        } 
        catch(UnsupportedEncodingException e) {
        	strResult = null;
        }
        catch (IOException e) {
			strResult = null;
			e.printStackTrace();
		}
        return (strResult);
    }

	/**
	 * Sends the map as an application/x-www-form-urlencoded body encoded in UTF-8, without a
	 * phone_unique header.
	 */
	public static String executePostType(HashMap<String, String> data,String URL) {
		HttpClient httpClient; 

		if(Build.VERSION.SDK_INT < 8){
			httpClient = getClient();
		}
		else{
			httpClient = new DefaultHttpClient();
		}

        HttpPost httpPost = new HttpPost(URL);
        String strResult = null;

        
        try {
        	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        	// Pairs follow HashMap iteration order, so the field order in the body is not fixed;
        	// an empty map sends an empty body.
        	Set<String> keys = data.keySet();
        	
        	if(keys != null){
        		Iterator<String> it = keys.iterator();
        		
        		while(it.hasNext())
        		{
        			String name = it.next();
        			String value = data.get(name);
        			
        			nameValuePairs.add(new BasicNameValuePair(name, value));

        		}
        	}
        	
        	UrlEncodedFormEntity param = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
        	
        	httpPost.setEntity(param);
        	
        	// Copies the entity's form content type onto the request so that the header matches
        	// the body.
        	httpPost.setHeader(param.getContentType());
        	
            HttpResponse response = httpClient.execute(httpPost);
            
            HttpEntity entity = response.getEntity();
            if (entity != null) {

                InputStream instream = entity.getContent();
                // Unlike the other methods, this reply is decoded with ks_c_5601-1987 rather than
                // UTF-8, which decides how non-ASCII text in it is read.
                strResult = convertStreamToString(instream,"ks_c_5601-1987");

                instream.close();
            }

        } 
        catch(UnsupportedEncodingException e) {
        	strResult = null;
        }
        catch (IOException e) {
			strResult = null;
			e.printStackTrace();
		}
        return (strResult);
    }


	/**
	 * JSON POST without the phone_unique header; the body that goes out is the UTF-8 bytes of
	 * jsonParam.
	 */
	public static String executePostType(JSONObject jsonParam, String URL) {
		HttpClient httpClient; 

		if(Build.VERSION.SDK_INT < 8){
			httpClient = getClient();
		}
		else{
			httpClient = new DefaultHttpClient();
		}

        HttpPost httpPost = new HttpPost(URL);
        String strResult = null;

        try {
        	httpPost.setHeader("Content-type",  "application/json");
        	
        	StringEntity send_sentity = new StringEntity(jsonParam.toString());
        	send_sentity.setContentEncoding (new BasicHeader("Content-Type", "application/json"));
        	
        	httpPost.setEntity(send_sentity);
        	
            httpPost.setEntity(new ByteArrayEntity(jsonParam.toString().getBytes("UTF8")));

            HttpResponse response = httpClient.execute(httpPost);
            
            HttpEntity entity = response.getEntity();
            if (entity != null) {

                InputStream instream = entity.getContent();
                strResult = convertStreamToString(instream,"UTF-8");

                instream.close();
            }

        } 
        catch(UnsupportedEncodingException e) {
        	strResult = null;
        }
        catch (IOException e) {
			strResult = null;
			e.printStackTrace();
		}
        return (strResult);
    }
	
	/**
	 * GETs URL with the pooled client from getClient on every platform version. Only IOException
	 * is caught, and it is not printed, so failures return null silently.
	 */
	public static String executeGetType(String URL){

		HttpClient httpClient = getClient();
		
		// GET
		
        String strResult = null;
        
		try
		{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			        	 
	        // Builds an optional suffix. A single pair becomes "/" plus its trimmed, URL-encoded
	        // value with the name dropped, and several pairs become a query such as "?a=1&b=2".
	        // The list is created empty in this method, so the suffix stays empty and URL is
	        // requested as given.
	        StringBuilder combinedParams = new StringBuilder();  
	        if (!nameValuePairs.isEmpty()) {  
	            if (nameValuePairs.size() == 1) {  
	                combinedParams.append("/" + URLEncoder.encode(nameValuePairs.get(0).getValue().trim(), HTTP.UTF_8));  
	            }  
	            else {  
	                combinedParams.append("?");  
	                     
	                for (NameValuePair p : nameValuePairs)  
	                {  
	                    String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue().trim(), HTTP.UTF_8);  
	                    // A length above 1 means something already follows the leading "?", so
	                    // later parameters need an "&" separator while the first does not.
	                    if (combinedParams.length() > 1) {  
	                        combinedParams.append( "&" + paramString);  
	                    }  
	                    else {  
	                        combinedParams.append(paramString);  
	                    }  
	                }  
	            }  
	        }  
			
			HttpGet Get = new HttpGet(URL + combinedParams);

			Get.setHeader("Content-type", "application/json");
						
			HttpResponse response = httpClient.execute(Get);
			
			HttpEntity entity = response.getEntity();
            if (entity != null) {

                InputStream instream = entity.getContent();
                strResult = convertStreamToString(instream,"UTF-8");

                instream.close();
            }
		}
		catch (IOException e)
		{
			strResult = null;
		}
		

		return strResult;
		
	}

    /**
     * Reads the whole stream with the given charset and appends "\n" after each line. Any
     * non-empty result therefore ends with a newline, and "\r\n" endings become "\n". It closes
     * the stream itself, so the callers' own close is a second close. Read errors are printed, and
     * whatever was read so far is returned.
     */
    private static String convertStreamToString(InputStream is,String encoding) {
        /*
         * To convert the InputStream to String we use the BufferedReader.readLine()
         * method. We iterate until the BufferedReader return null which means
         * there's no more data to read. Each line will appended to a StringBuilder
         * and returned as String.
         */
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(is, encoding));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
        StringBuilder sb = new StringBuilder();
 
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    } 
    
    /**
     * Builds a client on a ThreadSafeClientConnManager so that one instance can serve requests
     * from several threads. It uses HTTP/1.1, a UTF-8 default content charset, and schemes for
     * http on port 80 and https on port 443. Each call returns a new client and manager.
     */
    public static DefaultHttpClient getClient() { 

    	HttpParams params = new BasicHttpParams();

    	HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
    	HttpProtocolParams.setContentCharset(params, "utf-8");
    	// Turns off the Expect: 100-continue handshake, so request bodies are sent at once without
    	// waiting for an interim reply from the server.
    	params.setBooleanParameter("http.protocol.expect-continue", false);

    	// 스켐결정
    	SchemeRegistry registry = new SchemeRegistry();
    	registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    	registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));  



    	ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry); 

    	DefaultHttpClient ret = new DefaultHttpClient(manager, params);

    	return ret;
    }
        
}
