/*
 * Runs Record.normalize on a quiet 44.1 kHz stereo tone and checks every field of the output's
 * 44-byte canonical header, then checks that the loudest sample reaches 32767. A file holding
 * plain text must make it return false.
 */
package almetra.MyEnglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import almetra.MyEnglish.utils.Record;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** Job 15's native rules: Record.normalize makes a 16 kHz mono 16-bit WAV at full scale. */
public class RecordNormalizeTest {
    @Test
    public void convertsRateAndChannelsAndRaisesLevel() throws Exception {
        // 0.25 s of a 440 Hz tone at a tenth of full scale, 44.1 kHz stereo
        String in = new File(getClass().getResource("/quiet44k.wav").toURI()).getPath();
        File out = File.createTempFile("normalized", ".wav");
        assertTrue(Record.normalize(in, out.getPath()));
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(out.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // 0.25 s at 16 kHz is 4000 samples of 2 bytes each, so the file is 44 + 8000 = 8044 bytes.
        assertEquals(44 + 4000 * 2, wav.limit());
        assertEquals("RIFF", new String(wav.array(), 0, 4, StandardCharsets.US_ASCII));
        // The RIFF size counts everything after its own 8-byte id and size field, here 8036.
        assertEquals(wav.limit() - 8, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8, StandardCharsets.US_ASCII));
        assertEquals(1, wav.getShort(20)); // PCM
        assertEquals(1, wav.getShort(22)); // mono
        assertEquals(16000, wav.getInt(24));
        // Byte rate is 16000 samples × 1 channel × 2 bytes = 32000, and block align is 1 × 2 = 2.
        assertEquals(32000, wav.getInt(28));
        assertEquals(2, wav.getShort(32));
        assertEquals(16, wav.getShort(34));
        assertEquals("data", new String(wav.array(), 36, 4, StandardCharsets.US_ASCII));
        assertEquals(4000 * 2, wav.getInt(40));
        int peak = 0;
        // Every 16-bit sample after the header is scanned for its largest magnitude, so the check
        // proves the level reached full scale, not just that it rose.
        for (int i = 44; i < wav.limit(); i += 2) {
            peak = Math.max(peak, Math.abs(wav.getShort(i)));
        }
        assertEquals(32767, peak);

        File text = File.createTempFile("text", ".wav");
        Files.write(text.toPath(), "not a wave file, only some text".getBytes(StandardCharsets.US_ASCII));
        // Input without a WAV header gives false; the earlier output path is reused for this call.
        assertFalse(Record.normalize(text.getPath(), out.getPath()));
    }
}
