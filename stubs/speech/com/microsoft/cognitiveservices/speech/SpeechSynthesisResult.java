// Stand-in for com.microsoft.cognitiveservices.speech.SpeechSynthesisResult: what the stand-in
// SpeechSynthesizer.SpeakSsml returns. It holds nothing, so close() has nothing to free.
package com.microsoft.cognitiveservices.speech;

public class SpeechSynthesisResult {
    public void close() {
    }
}
