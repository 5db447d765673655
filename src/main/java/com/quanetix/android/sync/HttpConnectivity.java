/*
 * Static helpers that send form-encoded POST requests and either return the response body or copy
 * it into a caller's buffer, plus one helper that reads a whole URL into bytes. Each POST method
 * opens a connection with a 15-second connect timeout and builds a body of name=value pairs joined
 * by '&', with only the values passed through Uri.encode. The body is written as UTF-8, and the
 * response is read only when the status is 200. The String versions catch every IOException and
 * return an empty string, while the byte-array versions log an IOException and rethrow it. No
 * state is kept between calls.
 */
package com.quanetix.android.sync;

import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public class HttpConnectivity {
	
	/**
	 * names and values are parallel lists, so pair i is names.get(i) with values.get(i), and
	 * values needs at least as many entries as names; for example names [a, b] and values ["x y",
	 * "1"] give the body "a=x%20y&b=1".
	 */
	public static String httpPost(String urlPath, ArrayList<String> names, ArrayList<String> values) throws IllegalArgumentException
	{
		String result = "";
		try{
			URL url;
			url = new URL(urlPath);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(1000*15);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			
			if (names != null && names.size() > 0) {
				int cnt = names.size();
				String p = "";
				for(int i = 0; i < cnt; i++)				
					p += names.get(i) + "=" + Uri.encode(values.get(i)) + "&";
				// Drops the '&' left after the last pair; the loop has run at least once here, so
				// p is never empty.
				p = p.substring(0, p.length()-1);
				
				OutputStream os = 
		        	new BufferedOutputStream(urlConnection.getOutputStream());

				BufferedWriter writer = 
			        new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			    writer.write(p);
			    writer.flush();
			    writer.close();
			    os.close();


			}

			// Asking for the response code sends the request if it is still pending and blocks
			// until the reply arrives; any status other than 200, including other 2xx codes,
			// leaves result as the empty string.
			if (urlConnection.getResponseCode() == 200) {
				int unreadBytes;
				byte[] b = new byte[2048];
				InputStream in = urlConnection.getInputStream();
				ByteArrayOutputStream sb = new ByteArrayOutputStream();
				// read returns -1 at end of stream, which ends the loop. The bytes are collected
				// first and decoded once with the platform charset, so a multi-byte character
				// split across a 2048-byte boundary stays intact.
				do{
					unreadBytes = in.read(b, 0, 2048);
					if(unreadBytes > 0)
						sb.write(b, 0, unreadBytes);
				}while(unreadBytes > 0);
				in.close();
				result = sb.toString();
			    }
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		
		return result;
	}	
	
	/**
	 * Same flow as the list version, but the pairs come from params in the map's key iteration
	 * order; params must be non-null because keySet is called on it directly. An unknown host is
	 * an IOException, so it is caught below and gives an empty string like any other failure.
	 */
	public static String httpPost(String urlPath, Map<String, String> params) throws UnknownHostException
	{
		String result = "";
		try{
			URL url;
			url = new URL(urlPath);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(1000*15);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			
            Set<String> keys = params.keySet();
			if (keys != null && keys.size() > 0) {
				Iterator<String> iterator = keys.iterator();
				String key = "";
				String p = "";
				while(iterator.hasNext()) {
				    key = iterator.next();
					p += key + "=" + Uri.encode(params.get(key)) + "&";
				}
				p = p.substring(0, p.length()-1);
				
				OutputStream os = 
		        	new BufferedOutputStream(urlConnection.getOutputStream());

				BufferedWriter writer = 
			        new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			    writer.write(p);
			    writer.flush();
			    writer.close();
			    os.close();


			}

			if (urlConnection.getResponseCode() == 200) {
				int unreadBytes;
				byte[] b = new byte[2048];
				InputStream in = urlConnection.getInputStream();
				ByteArrayOutputStream sb = new ByteArrayOutputStream();
				do{
					unreadBytes = in.read(b, 0, 2048);
					if(unreadBytes > 0)
						sb.write(b, 0, unreadBytes);
				}while(unreadBytes > 0);
				in.close();
				result = sb.toString();
			    }
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		
		return result;
	}
	
	/**
	 * Fills the caller's buffer with the response body and returns nothing. The caller cannot
	 * learn how many bytes arrived; a network failure reaches it as the IOException.
	 */
	public static void httpsPost(byte[] datablock, String urlPath, Map<String, String> params) throws IOException
	{
		try
		{
			URL url;
			url = new URL(urlPath);
			// The cast needs an https URL; an http URL makes it throw ClassCastException, which
			// the catch blocks below do not handle.
			HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(1000*15);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			
            Set<String> keys = params.keySet();
			if (keys != null && keys.size() > 0) {
				Iterator<String> iterator = keys.iterator();
				String key = "";
				String p = "";
				while(iterator.hasNext()) {
				    key = iterator.next();
					p += key + "=" + Uri.encode(params.get(key)) + "&";
				}
				p = p.substring(0, p.length()-1);
				
				OutputStream os = 
		        	new BufferedOutputStream(urlConnection.getOutputStream());

				BufferedWriter writer = 
			        new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			    writer.write(p);
			    writer.flush();
			    writer.close();
			}

			// Reads into datablock from offset 0 until the stream ends or the buffer is full; once
			// origin equals datablock.length the next read asks for 0 bytes and returns 0, which
			// ends the loop. With a 10-byte buffer and reads of 6 then 4 bytes, origin goes 6, 10,
			// then the zero-length read stops it, and any further body bytes stay unread.
			if (urlConnection.getResponseCode() == 200) {
				int origin = 0;
				int unreadBytes;
				InputStream in = urlConnection.getInputStream();				
				unreadBytes = in.read(datablock, origin, datablock.length);
				while(unreadBytes > 0){
					origin += unreadBytes;
					unreadBytes = in.read(datablock, origin, datablock.length - origin);
				}
				in.close();
			    }
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} 		
	}
	
	/**
	 * Unlike httpsPost, the body is built without checking the key count, so params needs at least
	 * one entry for the trailing '&' trim to work.
	 */
	public static void httpPost(byte[] datablock, String urlPath, Map<String, String> params) throws IOException
	{
		try
		{
			URL url;
			url = new URL(urlPath);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(1000*15);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			
            Set<String> keys = params.keySet();
            Iterator<String> iterator = keys.iterator();
            String key = "";
            String p = "";
            while(iterator.hasNext()) {
                key = iterator.next();
                p += key + "=" + Uri.encode(params.get(key)) + "&";
            }
            p = p.substring(0, p.length()-1);
            
            OutputStream os = 
                    new BufferedOutputStream(urlConnection.getOutputStream());

            BufferedWriter writer = 
                    new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(p);
            writer.flush();
            writer.close();


			if (urlConnection.getResponseCode() == 200) {
				int origin = 0;
				int unreadBytes;
				InputStream in = urlConnection.getInputStream();				
				unreadBytes = in.read(datablock, origin, datablock.length);
				while(unreadBytes > 0){
					origin += unreadBytes;
					unreadBytes = in.read(datablock, origin, datablock.length - origin);
				}
				in.close();
			    }
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} 		
	}
	
	
	
	
	/**
	 * Uses URL.openStream, so no timeout is set here and any status handling is left to the
	 * connection. An IOException is printed and the bytes collected before it are returned, which
	 * gives an empty array if the stream never opened.
	 */
	public static byte[] readByteArrayFromURL(String urlString)
	  {

	      ByteArrayOutputStream baos = new ByteArrayOutputStream();

	      try
	      {
	        URL url = new URL(urlString);
	        InputStream is = url.openStream();

	        byte[] byteChunk = new byte[4096]; // Or whatever size you want to read in at a time.
	        int n;

	        // read returns -1 at end of stream; a return of 0 also ends the loop.
	        while ( (n = is.read(byteChunk)) > 0 )
	        {
	          baos.write(byteChunk, 0, n);
	        }
	        is.close();
	      }
	      catch (IOException e)
	      {
	        System.err.printf ("Failed while reading bytes from %s: %s", urlString, e.getMessage());
	        e.printStackTrace ();
	      }
	      catch (Throwable e)
	      {
	        // any other failure returns what was read so far
	        e.printStackTrace ();
	      }

	      return baos.toByteArray();
	  }	
}
