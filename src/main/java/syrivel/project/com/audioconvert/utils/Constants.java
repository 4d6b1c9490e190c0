/*
 * Shared string keys for intent actions, extras and bundle entries, plus folder and file-name
 * constants and two mode numbers, so that senders and receivers use the same literal values.
 */
package syrivel.project.com.audioconvert.utils;

public class Constants {
    public static final String ACTION_START_CONVERT = "action_start_convert";
    public static final String ACTION_STOP_CONVERT = "action_stop_convert";
    public static final String ACTION_FINISH_ENCODE = "action_finish_encode";
    public static final String EXTRA_STOP_ACTIVITY = "extra_stop_activity";
    public static final String EXTRA_MP4_VIDEO = "extra_mp4_video";
    public static final String EXTRA_3GP_VIDEO = "extra_3gp_video";
    public static final String EXTRA_VP9_STREAM = "extra_vp9_stream";
    public static final String EXTRA_INFO = "extra_info";
    public static final String EXTRA_TEMP_OUTPUT_PATH = "extra_temp_output_path";
    /**
     * Folder name that DatabaseHelper and StorageHelper append to storage roots to build the
     * music, temp and database directories.
     */
    public static final String FOLDER_NAME = "AudioConvert";
    public static final String TYPE_AUDIO = "audio";
    public static final String TYPE_VIDEO = "video";
    public static final String AUDIO_ENTITY = "audio_enity";
    public static final String VIDEO_ENTITY = "video_enity";
    public static final String ACTION_UPDATE_DATA = "update_data";
    public static final int MODE_TWO = 2;
    public static final int MODE_ONE = 1;
    /**
     * Holds the same value as ENTITY_KEY, so both keys address the same extra or bundle entry and
     * cannot carry different data at once.
     */
    public static final String EXTRA_ENTITY = "enity";
    public static final String EXTRA_TITLE_AUDIO = "title_audio";
    public static final String EXTRA_NEW_FILE_PATH = "new_file_path";
    public static final String EXTRA_CHECK = "CHECK";
    public static final String EXTRA_LOCAL_SAVE_FILE = "local_save_file";
    public static final String EXTRA_BUNDLE = "bundle";
    public static final String EXTRA_DIALOG_DECODE = "dialog_decode";
    public static final String EXTRA_COMMAND = "command";
    public static final String EXTRA_DATA = "DATA";

    public static final String ACTION_STOP_SERVICE = "stop_service";
    public static final String ACTION_START_SERVICE = "start_servcie";
    public static final String FLAC_EXTENSION = ".flac";
    public static final String RESULT_FAIL = "FAIL";

    public static final String ENTITY_KEY = "enity";
    public static final String AUDIO_LIST_KEY = "AUDIO_LIST";
    public static final String VIDEO_LIST_KEY = "VIDEO_LIST";
    public static final String EXTRA_LOCAL_SAVE_SD_CARD = "local_save_sd_card";
    /**
     * Fixed absolute path on primary shared storage; unlike getAudioDirectory it does not change
     * with the Android version and does not create the folder.
     */
    public static final String DEFAULT_OUTPUT_DIR  = "/storage/emulated/0/AudioConvert/";

}
