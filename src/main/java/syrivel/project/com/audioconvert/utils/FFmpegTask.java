/*
 * Runs one FFmpeg command off the main thread and passes its return code and the last command
 * output to the callback on the main thread.
 */
package syrivel.project.com.audioconvert.utils;

import android.os.AsyncTask;

import com.arthenica.mobileffmpeg.Config;

public class FFmpegTask extends AsyncTask<String, Integer, Integer> {

    private final String[] commandArray;
    private final com.arthenica.mobileffmpeg.util.SingleExecuteCallback callback;

    public FFmpegTask(String[] commandArray, com.arthenica.mobileffmpeg.util.SingleExecuteCallback callback) {
        this.commandArray = commandArray;
        this.callback = callback;
    }


    @Override
    protected Integer doInBackground(String... strings) {
        // Arguments given to execute() are ignored; the command always comes from the constructor.
        return com.arthenica.mobileffmpeg.FFmpeg.execute(commandArray);
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (callback != null) {
            callback.apply(result, Config.getLastCommandOutput());
        }
    }
}
