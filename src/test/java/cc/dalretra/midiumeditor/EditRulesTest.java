package cc.dalretra.midiumeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules the Edit tab rests on: preset packets and compact details, edit validation, empty slots. */
public class EditRulesTest {
    private static JSONObject preset(int actions) throws Exception {
        JSONObject all = new JSONObject();
        for (int action = 0; action < actions; action++) {
            JSONArray messages = new JSONArray();
            for (int slot = 0; slot < 9; slot++) messages.put(new JSONObject().put("enabled", slot == 0).put("kindId", 1)
                    .put("channel", 1).put("number", 7).put("value", 0).put("cycleGroup", 0));
            all.put(NativePresetCodec.ACTIONS[action], new JSONObject().put("cycleEnabled", false).put("messages", messages));
        }
        return new JSONObject().put("name", "Verse").put("color", "#347dd1").put("kind", "Drive").put("actions", all);
    }

    private static JSONObject first(JSONObject preset) throws Exception {
        return preset.getJSONObject("actions").getJSONObject("press").getJSONArray("messages").getJSONObject(0);
    }

    private static void refusedPacket(JSONObject preset, String message) {
        try {
            NativePresetCodec.packet(preset);
            fail("accepted " + message);
        } catch (Exception error) {
            assertEquals(message, error.getMessage());
        }
    }

    @Test
    public void packetVersionFollowsLongReleaseAndDelays() throws Exception {
        byte[] plain = NativePresetCodec.packet(preset(5));
        // "MP0" + version, kind (Drive = 1), colour, name, then five actions of nine 10-byte messages.
        assertEquals("MP01", new String(plain, 0, 4, StandardCharsets.US_ASCII));
        assertEquals(4 + 1 + 3 + 6 + 5 * (1 + 9 * 10), plain.length);
        assertEquals(1, plain[4]);
        assertEquals(0x7d, plain[6]);
        JSONObject delayed = preset(5);
        first(delayed).put("delayMs", 300);
        byte[] two = NativePresetCodec.packet(delayed);
        assertEquals('2', two[3]);
        assertEquals(4 + 1 + 3 + 6 + 5 * (1 + 9 * 12), two.length);
        byte[] three = NativePresetCodec.packet(preset(6));
        assertEquals('3', three[3]);
        assertEquals(4 + 1 + 3 + 6 + 6 * (1 + 9 * 12), three.length);
        assertEquals("cbf43926", NativePresetCodec.crc("123456789".getBytes(StandardCharsets.US_ASCII)));
        JSONObject special = preset(6);
        first(special).put("delayMs", 5).put("kindId", 21).put("channel", 0x80);
        assertEquals(Set.of("longRelease", "messageDelay", "expRestore"), NativePresetCodec.features(special));
        first(special).put("kindId", 22);
        assertTrue(NativePresetCodec.features(new JSONArray().put(special)).contains("pod"));
    }

    @Test
    public void packetRefusesWhatThePedalCannotHold() throws Exception {
        refusedPacket(preset(5).put("color", "#FFF"), "预设颜色无效");
        refusedPacket(preset(5).put("name", "Verse12345"), "预设文字过长");
        refusedPacket(preset(5).put("name", "a\u0000"), "预设文字无效");
        JSONObject bad = preset(5);
        bad.getJSONObject("actions").getJSONObject("press").put("cycleEnabled", 1);
        refusedPacket(bad, "循环开关无效");
        bad = preset(5);
        first(bad).put("enabled", 1);
        refusedPacket(bad, "消息开关无效");
        bad = preset(5);
        bad.getJSONObject("actions").getJSONObject("press").getJSONArray("messages").remove(8);
        refusedPacket(bad, "动作消息不完整");
        bad = preset(5);
        first(bad).put("number", "7");
        refusedPacket(bad, "预设数值无效");
        first(bad).put("number", 7).put("kindId", 23);
        refusedPacket(bad, "预设数值超出范围");
        first(bad).put("kindId", 20).put("channel", 0).put("title", "T").put("heading", "");
        refusedPacket(bad, "标题模式无效");
        // A restore of a MIDI CC (mode 0) holds at most parameter 2047; this one packs 4095.
        first(bad).put("kindId", 21).put("channel", 0x87).put("number", 0xff).put("value", 0x80);
        refusedPacket(bad, "恢复参数无效");
    }

    private static JSONObject compact(String encoding, String scope, JSONArray row) throws Exception {
        JSONArray messages = new JSONArray().put(row);
        for (int slot = 1; slot < 9; slot++) {
            JSONArray empty = new JSONArray().put(0).put("CC").put(1).put(1).put(0).put(0).put(0).put(0).put("").put("").put("");
            messages.put(encoding.equals("compact2") ? empty.put(0) : empty);
        }
        JSONObject actions = new JSONObject();
        for (int action = 0; action < 5; action++) actions.put(NativePresetCodec.ACTIONS[action], new JSONObject().put("cycleEnabled", false).put("messages", messages));
        return new JSONObject().put("encoding", encoding).put("scope", scope)
                .put("preset", new JSONObject().put("name", "A").put("color", "#347dd1").put("kind", "Utility").put("actions", actions));
    }

    @Test
    public void expandReadsCompactRowsAndChecksThem() throws Exception {
        JSONObject title = first(NativePresetCodec.expand(compact("compact2", "main",
                new JSONArray("[1,\"TITLE\",20,2,0,0,3,5,\"Hi\",\"Top\",\"Sub\",250]"))).getJSONObject("preset"));
        assertEquals("{\"enabled\":true,\"type\":\"TITLE\",\"kindId\":20,\"channel\":2,\"number\":0,\"value\":0,\"cycleGroup\":3,"
                + "\"triggerColor\":5,\"triggerName\":\"Hi\",\"title\":\"Top\",\"heading\":\"Sub\",\"delayMs\":250}", title.toString());
        // Outside the main scope the trigger fields stay out; compact1 has no delay column.
        JSONObject combo = first(NativePresetCodec.expand(compact("compact1", "combo",
                new JSONArray("[0,\"PC\",0,1,4,0,0,7,\"x\",\"\",\"\"]"))).getJSONObject("preset"));
        assertFalse(combo.has("triggerColor") || combo.has("triggerName") || combo.has("title") || combo.has("delayMs"));
        JSONObject plain = new JSONObject().put("preset", new JSONObject());
        assertSame(plain, NativePresetCodec.expand(plain));
        for (Object[] bad : new Object[][] {{compact("compact1", "main", new JSONArray("[0,\"PC\",0,1,4,0,0,0,\"\",\"\",\"\",0]")), "消息格式不兼容"},
                {compact("compact2", "main", new JSONArray("[1,\"CC\",1,1,4,0,10,0,\"\",\"\",\"\",0]")), "预设数值超出范围"}}) {
            try {
                NativePresetCodec.expand((JSONObject) bad[0]);
                fail();
            } catch (Exception error) {
                assertEquals(bad[1], error.getMessage());
            }
        }
        JSONObject short8 = compact("compact2", "main", new JSONArray("[1,\"CC\",1,1,4,0,0,0,\"\",\"\",\"\",0]"));
        short8.getJSONObject("preset").getJSONObject("actions").getJSONObject("press").getJSONArray("messages").remove(0);
        try {
            NativePresetCodec.expand(short8);
            fail();
        } catch (Exception error) {
            assertEquals("消息数据不完整", error.getMessage());
        }
    }

    private static void refused(String path, String body, String model, String message) throws Exception {
        try {
            NativeEditValidation.validate(path, new JSONObject(body), model);
            fail("accepted " + body);
        } catch (Exception error) {
            assertEquals(message, error.getMessage());
        }
    }

    @Test
    public void validationRangesDependOnPathAndType() throws Exception {
        refused("/api/set_message", "{type:CC,channel:0}", "MIDIUM6", "channel 必须在 1–16 之间");
        refused("/api/set_message", "{type:PC,number:128}", "MIDIUM6", "number 必须在 0–127 之间");
        NativeEditValidation.validate("/api/set_message", new JSONObject("{type:KPP,channel:200,number:23}"), "MIDIUM6");
        refused("/api/set_message", "{type:CLOCK,bpm:20}", "MIDIUM6", "bpm 必须在 30–300 之间");
        refused("/api/set_message", "{type:RELAY,relayAction:6,value:4}", "MIDIUM6", "value 必须在 0–3 之间");
        refused("/api/set_message", "{type:WAVEFORM,number:4}", "MIDIUM6", "number 必须在 0–3 之间");
        refused("/api/set_message", "{dm:1.5}", "MIDIUM6", "dm 必须为整数");
        refused("/api/set_bank", "{bank:17}", "MIDIUM6", "bank 必须在 1–16 之间");
        refused("/api/set_external", "{type:SYSEX,number:50}", "MIDIUM6", "number 必须在 0–49 之间");
        refused("/api/midi_remote", "{foot:4}", "MIDIUM4", "foot 必须在 0–3 之间");
        refused("/api/midi_remote", "{enabled:1,cc:20}", "MIDIUM6", "CC20 / CC21 已保留给音频 Loop");
        NativeEditValidation.validate("/api/midi_remote", new JSONObject("{enabled:1,cc:20}"), "MIDIUM4");
        refused("/api/set_waveform", "{minimum:90,maximum:10}", "MIDIUM6", "最小值不能大于最大值");
        refused("/api/processor_set", "{op:tunerSettings,value:460}", "MIDIUM6", "参考音高范围为 425–455 Hz");
    }

    @Test
    public void validationChecksNamesColoursAndSysEx() throws Exception {
        refused("/api/set_preset", "{name:Verse12345}", "MIDIUM6", "名称过长或包含无效字符（最多 9 字节）");
        NativeEditValidation.validate("/api/set_sysex", new JSONObject("{name:'12345678901234567'}"), "MIDIUM6");
        refused("/api/set_sysex", "{name:'123456789012345678'}", "MIDIUM6", "名称过长或包含无效字符（最多 17 字节）");
        refused("/api/set_bank", "{name:'a\\tb'}", "MIDIUM6", "名称过长或包含无效字符（最多 21 字节）");
        NativeEditValidation.validate("/api/set_message", new JSONObject("{type:TITLE,channel:2,title:'a\\nb'}"), "MIDIUM6");
        refused("/api/set_preset", "{color:'#12345'}", "MIDIUM6", "颜色格式无效");
        refused("/api/set_sysex", "{hex:'0a0b'}", "MIDIUM6", "SysEx 必须为不超过 128 字节的十六进制数据");
        NativeEditValidation.validate("/api/set_sysex", new JSONObject("{hex:'F0 01 F7'}"), "MIDIUM6");
        refused("/api/set_converter", "{type:7,inputSysEx:'0102'}", "MIDIUM6", "SysEx 必须包含 F0 和 F7，最多 128 字节");
        refused("/api/set_converter", "{type:7,inputSysEx:'F0 80 F7'}", "MIDIUM6", "SysEx 格式无效");
        refused("/api/set_converter", "{type:8,outputChannels:0}", "MIDIUM6", "outputChannels 必须在 1–65535 之间");
    }

    @Test
    public void aMessageSlotIsEmptyOnlyWithDefaults() throws Exception {
        assertTrue(NativeMessageSlots.empty(new JSONObject("{enabled:false,type:CC,channel:1,number:0,value:0}"), 4));
        assertTrue(NativeMessageSlots.empty(new JSONObject("{enabled:false,type:PC,number:5}"), 4));
        for (String taken : new String[] {"{enabled:true,type:CC}", "{type:PC,number:4}", "{type:CC,number:1}", "{type:CC,channel:2}",
                "{type:CC,triggerName:x}", "{type:CC,delayMs:5}", "{type:NOTE}"}) {
            assertFalse(taken, NativeMessageSlots.empty(new JSONObject(taken), 4));
        }
        assertFalse(NativeMessageSlots.empty(null, 0));
    }
}
