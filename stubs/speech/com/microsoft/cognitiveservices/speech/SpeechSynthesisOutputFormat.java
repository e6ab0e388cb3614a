// Stand-in for com.microsoft.cognitiveservices.speech.SpeechSynthesisOutputFormat, with the one
// value app/media/SpeechSynthesisTask names. The stand-in SpeechSynthesizer writes WAV whatever
// the format, as the real SDK does for a WAV file output.
package com.microsoft.cognitiveservices.speech;

public enum SpeechSynthesisOutputFormat {
    Audio16Khz32KBitRateMonoMp3
}
