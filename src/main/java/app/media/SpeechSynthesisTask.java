/*
 * Turns a text into speech with the Azure Speech SDK on a worker thread and writes the audio to a
 * file. When done, unless the dictionary is paused, it asks the listener's dictionary on the UI
 * thread to show the current book's word result. The output format is 16 kHz 32 kbit mono MP3,
 * though it is written through a WAV-file audio config. An empty output file is deleted. The task
 * returns "FAIL DELFILE" if that delete fails, else null.
 */
package app.media;

import android.os.AsyncTask;

import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisOutputFormat;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisResult;
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.main.Dictionary;

import app.market.ui.DictionaryHolder;
import app.util.AppUtils;

import java.io.File;

public class SpeechSynthesisTask extends AsyncTask<String, Integer, String> {
    public final Listener listener;
    public interface Listener {
    }

    @Override
    public String doInBackground(String ...params) {
        // params must hold at least four entries, in this order: key, region, output path,
        // message.
        String m_subscriptionKey = params[0];
        String m_subscriptionKeyServiceRegion = params[1];
        String m_audioDestPath = params[2];
        String message = params[3];

        SpeechConfig config = SpeechConfig.fromSubscription(m_subscriptionKey, m_subscriptionKeyServiceRegion);
        config.setSpeechSynthesisOutputFormat(SpeechSynthesisOutputFormat.Audio16Khz32KBitRateMonoMp3);
        AudioConfig audioConfig = AudioConfig.fromWavFileOutput(m_audioDestPath);
        String ssmlLeading = "<speak version=\"1.0\" xmlns=\"http://www.w3.org/2001/10/synthesis\" xmlns:mstts=\"https://www.w3.org/2001/mstts\" xml:lang=\"en-US\">"
                + "<voice name=\"en-US-GuyNeural\"><mstts:express-as style=\"newscast\"><prosody rate=\"-20%\" pitch=\"-8%\">";
        String ssmlTailing = "</prosody></mstts:express-as></voice></speak>";
        // message goes into the SSML without escaping, so any markup characters in it must already
        // be escaped. The voice, newscast style, rate (-20%) and pitch (-8%) are fixed.
        String ssml = AppUtils.concatThree(ssmlLeading,message,ssmlTailing);

        SpeechSynthesizer synth = new SpeechSynthesizer(config, audioConfig);
        SpeechSynthesisResult result = synth.SpeakSsml(ssml);
        // The result, synthesizer and both configs are closed in the reverse order of their
        // creation.
        result.close();
        synth.close();
        audioConfig.close();
        config.close();

        File f = new File(m_audioDestPath);
        // A zero-length file is taken as a failed synthesis and removed so that no empty audio
        // stays behind.
        if(f.isFile() && 0==f.length())
            if (f.exists())
                if(!f.delete())
                    return "FAIL DELFILE";

        return null;
    }

    @Override
    public void onProgressUpdate(Integer ...progress) {
        super.onProgressUpdate(progress);
        if(null != listener) {
            // The listener must be a DictionaryHolder, or this cast throws ClassCastException.
            DictionaryHolder holder = (DictionaryHolder) listener;
        }
    }

    @Override
    public void onPostExecute(String message) {
        // The message argument is ignored. What is shown comes from
        // MainApp.currentBook.dictionaryRef, not from this task.
        if(null != listener) {
            Dictionary dict = ((DictionaryHolder) listener).dictionary;
            if(!dict.paused) {
                Dictionary.WordResult wordResult = MainApp.currentBook.dictionaryRef;
                dict.showResult(wordResult);
            }
        }
    }

    public SpeechSynthesisTask(Listener listener) {
        super();
        this.listener = listener;
    }
}
