// Stand-in for com.microsoft.cognitiveservices.speech.audio.AudioConfig: only the WAV file output
// that app/media/SpeechSynthesisTask uses. See SpeechSynthesizer one folder up.
package com.microsoft.cognitiveservices.speech.audio;

public class AudioConfig {
    private final String fileName;

    private AudioConfig(String fileName) {
        this.fileName = fileName;
    }

    public static AudioConfig fromWavFileOutput(String fileName) {
        return new AudioConfig(fileName);
    }

    public String getFileName() {
        return fileName;
    }

    public void close() {
    }
}
