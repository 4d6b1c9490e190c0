/*
 * Small regex helpers over text such as FFmpeg output; each returns an empty string when nothing
 * matches.
 */
package syrivel.project.com.audioconvert.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtils {

    //Get codec of audio
    public static String getAudioCodec(String input) {
        // group(0) is the whole match, so the result keeps the prefix, e.g. "Audio: aac" rather
        // than "aac".
        Pattern p = Pattern.compile("Audio: ([\\w]+)");
        Matcher m = p.matcher(input);
        if (m.find()) {
            return m.group(0);
        }
        return "";
    }

    //Get sample rate
    public static String getSampleRate(String input) {
        // The whole match includes the leading space and the unit, e.g. " 44100 Hz".
        Pattern p = Pattern.compile(" ([\\d]+) Hz");
        Matcher m = p.matcher(input);
        if (m.find()) {
            return m.group(0);
        }
        return "";
    }

    public static String findFirstMatch(String input, String regexPattern) {
        Pattern p = Pattern.compile(regexPattern);
        Matcher m = p.matcher(input);
        if (m.find()) {
            return m.group(0);
        }
        return "";
    }

    public static String findLastMatch(String input, String regexPattern) {
        Pattern p = Pattern.compile(regexPattern);
        Matcher m = p.matcher(input);
        String result = "";
        while (m.find()) {
            // Each match overwrites the previous one, so the final match is what remains.
            result = m.group();
        }
        return result;
    }

    public static String findSecondMatch(String input, String regexPattern) {
        List<String> results = new ArrayList<>();
        Pattern p = Pattern.compile(regexPattern);
        Matcher m = p.matcher(input);
        while (m.find()) {
            results.add(m.group());
        }
        // With exactly one match, that first match is returned instead of an empty string.
        if (results.size() == 0) {
            return "";
        } else if (results.size() >= 2) {
            return results.get(1);
        } else {
            return results.get(0);
        }
    }
}
