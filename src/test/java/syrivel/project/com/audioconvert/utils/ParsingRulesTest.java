/*
 * Pins down how the app reads ffmpeg probe text and formats media values, calling only static
 * helpers and comparing their results. The four probe fixtures cover bracketed and plain stream
 * ids, a video without audio and an audio-only file. Only the formatting test changes global
 * state, the default locale, and it puts it back.
 */
package syrivel.project.com.audioconvert.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import syrivel.project.com.audioconvert.model.AudioEntity;
import syrivel.project.com.audioconvert.model.AudioSave;
import syrivel.project.com.audioconvert.model.VideoEntity;
import syrivel.project.com.audioconvert.view.fragment.VideoFragment;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/** The probe parsers and MediaUtils' formatting and search rules (plain JUnit). */
public class ParsingRulesTest {
    /** An mp4 probe as ffmpeg prints it (stream ids in brackets, profile in parentheses). */
    private static final String MP4 = "  Duration: 00:00:03.00, start: 0.000000, bitrate: 299 kb/s\n"
            + "  Stream #0:0[0x1](und): Video: mpeg4 (Simple Profile) (mp4v / 0x7634706D), yuv420p, 160x120 [SAR 1:1 DAR 4:3], 219 kb/s, 25 fps, 25 tbr\n"
            + "  Stream #0:1[0x2](und): Audio: aac (LC) (mp4a / 0x6134706D), 44100 Hz, stereo, fltp, 69 kb/s (default)\n";
    /** Older style: plain stream ids. */
    private static final String WEBM = "  Stream #0:0: Video: vp9, yuv420p, 320x240, 25 fps\n  Stream #0:1: Audio: opus, 48000 Hz, mono, fltp\n";
    /**
     * An h263 video probe with a single kb/s figure and no Audio: stream.
     */
    private static final String GP3 = "  Stream #0:0[0x1](und): Video: h263 (s263 / 0x33363273), yuv420p, 176x144, 292 kb/s\n";
    private static final String MP3 = "  Duration: 00:00:03.03, start: 0.025057, bitrate: 64 kb/s\n  Stream #0:0: Audio: mp3, 44100 Hz, mono, fltp, 64 kb/s\n";

    @Test
    public void regexFinders() {
        // whole matches, not groups; "" when nothing matches
        assertEquals("Video: mpeg4", RegexUtils.findFirstMatch(MP4, "Video: ([\\w]+)"));
        // In MP4 only ", 160x120" has a comma and space before digits, x and digits; hex ids such
        // as 0x1 follow a bracket or a slash, so the whole match starts at the comma.
        assertEquals(", 160x120", RegexUtils.findFirstMatch(MP4, ", ([\\d]+)x([\\d]+)"));
        assertEquals("", RegexUtils.findFirstMatch(MP3, "Video: ([\\w]+)"));
        assertEquals("Audio: aac", RegexUtils.getAudioCodec(MP4));
        assertEquals("", RegexUtils.getAudioCodec(GP3));
        // second of three, the only one, none
        assertEquals("219 kb/s", RegexUtils.findSecondMatch(MP4, "([\\w]+) kb/s"));
        assertEquals("292 kb/s", RegexUtils.findSecondMatch(GP3, "([\\w]+) kb/s"));
        assertEquals("", RegexUtils.findSecondMatch(WEBM, "([\\w]+) kb/s"));
        // The pattern needs a comma before the figure, so "bitrate: 299 kb/s" is skipped and the
        // later of ", 219 kb/s" and ", 69 kb/s" wins.
        assertEquals(", 69 kb/s", RegexUtils.findLastMatch(MP4, ", ([\\w]+) kb/s"));
        assertEquals("", RegexUtils.findLastMatch(WEBM, ", ([\\w]+) kb/s"));
    }

    @Test
    public void probeMatchers() {
        // the audio codec needs a space after its name: "aac (LC)" matches, "mp3," does not
        assertEquals("Audio: aac ", VideoFragment.matchAudioCodec(MP4));
        assertEquals("", VideoFragment.matchAudioCodec(MP3));
        // the video codec only as the first stream in the plain "#0:0:" form
        assertEquals("Stream #0:0: Video: vp9,", VideoFragment.matchVideoCodec(WEBM));
        assertEquals("", VideoFragment.matchVideoCodec(MP4));
        // The match runs from the colon before Video to the space after h263, which comes before
        // "(s263".
        assertEquals(": Video: h263 ", VideoFragment.matchH263Video(GP3));
        assertEquals("", VideoFragment.matchH263Video(MP4));
        // the silent-video check
        assertEquals(": Audio: ", MediaUtils.extractAudioInfo(MP4));
        assertEquals("", MediaUtils.extractAudioInfo(GP3));
    }

    @Test
    public void searchIgnoresCaseAndAccents() {
        // Đ has no Unicode decomposition, so "dan bau" matching shows the search folds Đ to d as
        // well as dropping the tone marks.
        List<AudioEntity> audio = Arrays.asList(audio("Đàn Bầu"), audio("Hello"));
        assertEquals(List.of("Đàn Bầu"), titles(MediaUtils.searchAudio(audio, "dan bau")));
        assertEquals(List.of("Đàn Bầu"), titles(MediaUtils.searchAudio(audio, "ĐÀN")));
        assertEquals(List.of("Đàn Bầu", "Hello"), titles(MediaUtils.searchAudio(audio, "")));
        List<VideoEntity> video = Arrays.asList(new VideoEntity("1", "Phở ngon", "", "", "5000", "/v.mp4", "", 1),
                new VideoEntity("2", "Other", "", "", "5000", "/o.mp4", "", 1));
        assertEquals(1, MediaUtils.searchVideo(video, "PHO").size());
        assertEquals(0, MediaUtils.searchVideo(video, "xyz").size());
        AudioSave named = new AudioSave();
        named.setTitle("Tiếng Việt");
        // an empty query keeps every save, even one without a name
        List<AudioSave> saves = Arrays.asList(named, new AudioSave());
        assertEquals(2, MediaUtils.searchAudioSaves(saves, "").size());
        assertEquals(1, MediaUtils.searchAudioSaves(Arrays.asList(named), "tieng viet").size());
    }

    @Test
    public void formatting() {
        assertEquals("00:00", MediaUtils.formatDuration(999));
        assertEquals("01:05", MediaUtils.formatDuration(65_000));
        // 3,725,000 ms is 3725 s, which is 1 h 2 min 5 s; the hour field shows only from an hour
        // up and is not padded.
        assertEquals("1:02:05", MediaUtils.formatDuration(3_725_000));
        Locale locale = Locale.getDefault();
        // The expected texts use a dot as decimal separator, so US is set here and the previous
        // default is restored in finally for the tests that follow.
        Locale.setDefault(Locale.US);
        try {
            assertEquals("1.50 Kb", MediaUtils.formatFileSize(1536));
            // 3L << 20 is 3 MiB and 3L << 29 is 1.5 GiB, each scaled by powers of 1024.
            assertEquals("3.00 Mb", MediaUtils.formatFileSize(3L << 20));
            assertEquals("1.50 Gb", MediaUtils.formatFileSize(3L << 29));
            assertEquals("", MediaUtils.formatFileSize(1L << 40));
        } finally {
            Locale.setDefault(locale);
        }
        // formatSize turns to Mb at 1000 KB
        assertEquals("500.00 Kb", MediaUtils.formatSize(512_000));
        // 1000 × 1024 bytes is 1000 KB, so the unit turns to Mb: 1,024,000 / 1,048,576 ≈ 0.977,
        // shown as 0.98.
        assertEquals("0.98 Mb", MediaUtils.formatSize(1000 * 1024));
        assertEquals("1.00 Mb", MediaUtils.formatSize(1 << 20));
    }

    @Test
    public void progressTimeAndNames() {
        // 00:01:05.23 gives 65 whole seconds; the fraction is dropped.
        assertEquals(65, MediaUtils.parseProgressTime("size=  12kB time=00:01:05.23 bitrate= 1.5kbits/s speed=  12x", 100));
        assertEquals(3725, MediaUtils.parseProgressTime("time=01:02:05.00 bitrate=N/A speed=2x", 4000));
        // only progress lines (with speed) count
        assertEquals(0, MediaUtils.parseProgressTime("time=00:01:05.23 bitrate=N/A", 100));
        assertEquals(0, MediaUtils.parseProgressTime("frame=1 speed=N/A", 100));
        assertEquals(0, MediaUtils.parseProgressTime("size=N/A time=N/A bitrate=N/A speed=N/A", 100));
        assertFalse(MediaUtils.containsIllegalChar("My song 2"));
        // Dash, dot, slash, colon, question mark, percent, backslash and angle brackets each count
        // as illegal.
        for (String name : new String[]{"a-b", "a.b", "a/b", "a:b", "a?b", "50%", "a\\b", "<a>"}) {
            assertTrue(name, MediaUtils.containsIllegalChar(name));
        }
    }

    private static AudioEntity audio(String title) {
        return new AudioEntity("1", title, "", "", "5000", "/a.mp3", 0, "", "0");
    }

    private static List<String> titles(List<AudioEntity> list) {
        return list.stream().map(AudioEntity::getTitle).collect(Collectors.toList());
    }
}
