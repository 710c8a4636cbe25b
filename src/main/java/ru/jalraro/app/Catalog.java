/*
 * Maintains the live channel list. load reads the cached copy in app storage, then the bundled
 * asset, and otherwise returns an empty list. refresh downloads a page, takes the JSON held in its
 * data-live-catalog attribute and validates it through parse. It then stores the raw JSON as the
 * new cache. read bounds every stream by a byte limit.
 */
package ru.jalraro.app;

import android.content.Context;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;

final class Catalog {
    private static final String CACHE = "live-catalog.json";

    static List<Channel> load(Context context) {
        try {
            return parse(new String(read(new FileInputStream(new File(context.getFilesDir(), CACHE)), 200000), StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
        try {
            return parse(new String(read(context.getAssets().open("live_catalog.json"), 200000), StandardCharsets.UTF_8));
        } catch (Exception error) {
            return new ArrayList<>();
        }
    }

    static List<Channel> refresh(Context context) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://catalog.example/live").openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        // Redirects are not followed, so a 3xx reply fails the 200 check instead of loading from
        // another address.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", "NEWS70-Android/1.0");
        try {
            if (connection.getResponseCode() != 200) throw new IOException("Catalog unavailable");
            String page = new String(read(connection.getInputStream(), 1000000), StandardCharsets.UTF_8);
            Matcher matcher = Pattern.compile("data-live-catalog=\"([^\"]+)\"").matcher(page);
            if (!matcher.find()) throw new IOException("Catalog format changed");
            // The attribute value is HTML-escaped, so entities are decoded back into JSON quotes
            // before parsing.
            String raw = Html.fromHtml(matcher.group(1), Html.FROM_HTML_MODE_LEGACY).toString();
            List<Channel> channels = parse(raw);
            // Under 10 valid channels throws before the cache is touched, so the previous cache
            // stays in use.
            if (channels.size() < 10) throw new IOException("Incomplete catalog");
            // Writing to a .tmp file and then renaming it keeps load from reading a half-written
            // cache.
            File tempFile = new File(context.getFilesDir(), CACHE + ".tmp");
            try (FileOutputStream output = new FileOutputStream(tempFile)) {
                output.write(raw.getBytes(StandardCharsets.UTF_8));
            }
            if (!tempFile.renameTo(new File(context.getFilesDir(), CACHE))) throw new IOException("Cache unavailable");
            return channels;
        } finally {
            connection.disconnect();
        }
    }

    static List<Channel> parse(String json) throws Exception {
        JSONArray items = new JSONArray(json);
        ArrayList<Channel> result = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        // The size cap of 250 is checked before any entry is parsed.
        if (items.length() > 250) throw new IOException("Catalog too large");
        for (int index = 0; index < items.length(); index++) {
            Channel channel = new Channel(items.getJSONObject(index));
            if (!channel.id.matches("[a-z0-9_-]{1,80}") || !ids.add(channel.id)) throw new IOException("Invalid channel");
            if (!channel.stream.isEmpty() && !channel.stream.startsWith("https://")) throw new IOException("Non-HTTPS stream");
            result.add(channel);
        }
        return result;
    }

    /**
     * Reads the whole stream and closes it. Exactly limit bytes is allowed; one byte more throws.
     */
    static byte[] read(InputStream input, int limit) throws IOException {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = source.read(buffer)) != -1) {
                if (output.size() + read > limit) throw new IOException("Response too large");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }
}
