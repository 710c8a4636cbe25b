/*
 * Holds one catalog entry as nine strings read from a JSON object, with missing keys becoming
 * empty strings. isRadio accepts only entries that have kind radio, player audio and an HTTPS
 * stream.
 */
package ru.jalraro.app;

import org.json.JSONObject;

final class Channel {
    final String id;
    final String title;
    final String kind;
    final String subtitle;
    final String stream;
    final String player;
    final String logo;
    final String coverage;
    final String group;

    Channel(JSONObject source) {
        id = source.optString("id");
        title = source.optString("title");
        kind = source.optString("kind");
        subtitle = source.optString("subtitle");
        stream = source.optString("stream");
        player = source.optString("player");
        logo = source.optString("logo");
        coverage = source.optString("coverage");
        group = source.optString("group");
    }

    boolean isRadio() {
        return kind.equals("radio") && player.equals("audio") && stream.startsWith("https://");
    }
}
