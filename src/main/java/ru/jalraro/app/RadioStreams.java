/*
 * Decides which catalog channels can play as radio and turns them into direct stream URLs. A radio
 * channel plays its own stream. Three specific iframe-player channels are resolved through the
 * broadcaster's player API. The result is accepted only if the API reports no authorization need,
 * returns the same channel id, and gives an https stream on an allowed host.
 */
package ru.jalraro.app;

import android.net.Uri;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class RadioStreams {
	/**
	 * && binds tighter than ||, so a channel passes if it is radio or if it meets all three iframe
	 * conditions.
	 */
	static boolean supported(Channel c){return c.isRadio()||c.kind.equals("radio")&&c.player.equals("iframe")&&c.stream.matches("https://player\\.smotrim\\.ru/iframe/channel/id/(199|81|93)/.*");}
	/**
	 * The captured channel id is used both in the API path and to check the response.
	 */
	static String resolve(Channel c)throws Exception{if(c.isRadio())return c.stream;Matcher m=Pattern.compile("/channel/id/(199|81|93)/").matcher(c.stream);if(!supported(c)||!m.find())throw new IOException("Unsupported station");
		// Redirects are off so the request stays on the named host. Timeouts are 10 s to connect
		// and 15 s to read.
		var con=(HttpsURLConnection)new URL("https://player-api.smotrim.ru/api/v1/channel/"+m.group(1)).openConnection();con.setConnectTimeout(10_000);con.setReadTimeout(15_000);con.setInstanceFollowRedirects(false);
		// The body is read with a 200 000-byte limit, and finally always disconnects.
		try{if(con.getResponseCode()!=200)throw new IOException("Station metadata unavailable");var data=new JSONObject(new String(Catalog.read(con.getInputStream(),200_000),StandardCharsets.UTF_8));
			// mp3 is preferred and m3u8 is the fallback. If both are missing, the empty string has
			// no https scheme, so it is rejected.
			var auth=data.optJSONObject("auth");if(auth==null||auth.optInt("code",-1)!=0)throw new IOException("Broadcaster requires authorization");data=data.getJSONObject("data");if(!m.group(1).equals(data.optString("id")))throw new IOException("Wrong station metadata");data=data.getJSONObject("streams");var resolved=data.optString("mp3",data.optString("m3u8",""));var uri=Uri.parse(resolved);if(!"https".equals(uri.getScheme())||uri.getHost()==null||!uri.getHost().equals("stream.smotrim.ru")&&!uri.getHost().endsWith(".rtr-vesti.ru")&&!uri.getHost().endsWith(".cdnvideo.ru"))throw new IOException("Unverified station stream");return resolved;}
		finally{con.disconnect();}}
}
