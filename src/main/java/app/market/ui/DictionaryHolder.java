/*
 * Wraps one Dictionary, fixed at construction, as a SpeechSynthesisTask.Listener; it declares no
 * methods beyond the constructor.
 */
package app.market.ui;

import app.media.SpeechSynthesisTask;

import com.nordetor.mjgzyytbx.main.Dictionary;

public class DictionaryHolder implements SpeechSynthesisTask.Listener {

    public final Dictionary dictionary;

    public DictionaryHolder(Dictionary dictionary) {
        this.dictionary = dictionary;
    }

}
