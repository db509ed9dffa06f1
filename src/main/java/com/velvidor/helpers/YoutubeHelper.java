package com.velvidor.helpers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YoutubeHelper {
    private static final Pattern VIDEO_ID_PATTERN =
            Pattern.compile("(?:youtube\\.com/(?:watch\\?(?:.*&)?v=|embed/|v/)|youtu\\.be/)([A-Za-z0-9_-]{11})");

    /**
     * Video id taken from a youtube.com or youtu.be link; any other text is returned unchanged.
     */
    public static String getYouTubeVideoId(String url) {
        Matcher matcher = VIDEO_ID_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return url;
    }
}
