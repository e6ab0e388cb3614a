// Stand-in for com.microsoft.cognitiveservices.speech.SpeechSynthesizer: the speech SDK's cloud
// cannot be reached here. SpeakSsml writes a real WAV file (16 kHz, mono, 16-bit) of a 440 Hz
// tone to the AudioConfig's file instead of speech: 300 ms plus 80 ms for each character of the
// text between the SSML tags. Only the members app/media/SpeechSynthesisTask calls exist.
package com.microsoft.cognitiveservices.speech;

import com.microsoft.cognitiveservices.speech.audio.AudioConfig;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SpeechSynthesizer {
    private final AudioConfig audioConfig;

    public SpeechSynthesizer(SpeechConfig speechConfig, AudioConfig audioConfig) {
        this.audioConfig = audioConfig;
    }

    public SpeechSynthesisResult SpeakSsml(String ssml) {
        String text = ssml.replaceAll("<[^>]*>", "").trim();
        int sampleRate = 16000;
        int samples = sampleRate * (300 + 80 * text.length()) / 1000;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / sampleRate)));
        }
        try (FileOutputStream out = new FileOutputStream(audioConfig.getFileName())) {
            out.write(wav.array());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new SpeechSynthesisResult();
    }

    public void close() {
    }
}
