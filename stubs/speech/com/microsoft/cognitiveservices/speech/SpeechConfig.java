// Stand-in for com.microsoft.cognitiveservices.speech.SpeechConfig: the speech SDK's cloud cannot
// be reached here, so SpeechSynthesizer in this folder makes the audio itself. Only the members
// that app/media/SpeechSynthesisTask calls exist, and they keep nothing.
package com.microsoft.cognitiveservices.speech;

public class SpeechConfig {
    private SpeechConfig() {
    }

    public static SpeechConfig fromSubscription(String subscriptionKey, String region) {
        return new SpeechConfig();
    }

    public void setSpeechSynthesisOutputFormat(SpeechSynthesisOutputFormat format) {
    }

    public void close() {
    }
}
