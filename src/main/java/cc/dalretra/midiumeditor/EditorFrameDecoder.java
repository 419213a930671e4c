package cc.dalretra.midiumeditor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits the TX notification stream into reply frames. A frame is one line,
 * "MIDIUM-USB/1 <seq> <status>\t<json>\n"; notifications may split or join frames anywhere.
 */
final class EditorFrameDecoder {
    record Frame(long id, int status, String body) {}

    private static final Pattern LINE = Pattern.compile("MIDIUM-USB/1 (\\d{1,10}) (\\d{3})\t(.*)", Pattern.DOTALL);

    private final ByteArrayOutputStream partial = new ByteArrayOutputStream();

    /**
     * Returns the frames completed by these bytes; an unfinished line waits for the next push.
     * A malformed line throws, and the stream is then out of step until reset().
     */
    List<Frame> push(byte[] bytes) throws Exception {
        List<Frame> frames = new ArrayList<>();
        for (byte value : bytes) {
            if (value != '\n') {
                partial.write(value);
                continue;
            }
            String line = partial.toString(StandardCharsets.UTF_8.name());
            partial.reset();
            if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
            Matcher match = LINE.matcher(line);
            if (!match.matches()) throw new Exception("设备回复格式无效");
            frames.add(new Frame(Long.parseLong(match.group(1)), Integer.parseInt(match.group(2)), match.group(3)));
        }
        return frames;
    }

    void reset() { partial.reset(); }
}
