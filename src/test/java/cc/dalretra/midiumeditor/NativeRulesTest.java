package cc.dalretra.midiumeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules script's operations, run as NativeBackup and NativeAI run them. */
public class NativeRulesTest {
    @BeforeClass
    public static void load() throws Exception {
        NativeRules.setTestSource(Files.readString(Path.of("src/main/assets/native/rules.js")));
    }

    private static Object run(Object... pairs) throws Exception {
        return NativeRules.run(Json.object(pairs));
    }

    private static void refused(String part, Object... pairs) throws Exception {
        try {
            run(pairs);
            fail("accepted, expected: " + part);
        } catch (IOException error) {
            assertTrue(error.getMessage(), error.getMessage().contains(part));
        }
    }

    private static JSONObject message(boolean enabled, String type, int kind, int number) {
        return Json.object("enabled", enabled, "type", type, "kindId", kind, "channel", 1, "number", number, "value", 0,
                "cycleGroup", 0, "triggerColor", 0, "triggerName", "");
    }

    /** Five actions of nine messages; the press sends one program change. */
    private static JSONObject preset(String name) throws Exception {
        JSONObject actions = new JSONObject();
        for (int action = 0; action < 5; action++) {
            JSONArray messages = new JSONArray();
            for (int slot = 0; slot < 9; slot++) messages.put(action == 0 && slot == 0 ? message(true, "PC", 0, 3) : message(false, "CC", 1, 0));
            actions.put(NativePresetCodec.ACTIONS[action], Json.object("cycleEnabled", false, "messages", messages));
        }
        return Json.object("name", name, "color", "#347dd1", "kind", "Utility", "actions", actions);
    }

    private static JSONArray presets(String prefix, int count) throws Exception {
        JSONArray result = new JSONArray();
        for (int index = 0; index < count; index++) result.put(preset(prefix + (char) ('A' + index)));
        return result;
    }

    /** A MIDIUM4 backup of bank 1, page 1 and the combos, as NativeBackup builds it before signing. */
    private static JSONObject backup() throws Exception {
        JSONObject bank = Json.object("bank", 1, "name", "Live", "bpm", 120, "extensions", new JSONArray(), "combos", presets("C", 5),
                "pages", new JSONArray().put(Json.object("page", 1, "presets", presets("", 4))));
        JSONObject coverage = Json.object("banks", new JSONArray("[1]"), "pages", new JSONArray("[1]"), "main", true, "combo", true,
                "extension", false, "global", false, "external", false, "sysex", false, "comboCount", 5, "deviceSettings", false,
                "credentials", false, "pairings", false);
        return Json.object("format", "MIDIUM", "schemaVersion", 2, "kind", "presets", "model", "MIDIUM4", "firmware", "1.2.0",
                "createdAt", "2026-01-01T00:00:00Z", "coverage", coverage, "payload", Json.object("banks", new JSONArray().put(bank),
                "globals", new JSONArray(), "external", new JSONArray(), "sysex", new JSONArray()));
    }

    private static JSONObject selection(String banks, boolean combo) throws Exception {
        return Json.object("main", true, "combo", combo, "extension", false, "global", false, "external", false, "sysex", false,
                "banks", new JSONArray(banks), "pages", new JSONArray("[1]"), "comboCount", 5);
    }

    @Test
    public void signedBackupValidatesAndGivesTheChosenImportJobs() throws Exception {
        String text = (String) run("op", "backup_sign", "model", "MIDIUM4", "file", backup());
        JSONObject file = new JSONObject(text);
        assertEquals("MIDIUM_PRESET_BACKUP", file.getString("format"));
        // The signature is the CRC-32 of the UTF-8 text before it, the one java.util.zip computes.
        String body = text.substring(0, text.lastIndexOf(",\"signature\":")) + "}";
        assertEquals(NativePresetCodec.crc(body.getBytes(StandardCharsets.UTF_8)), file.getJSONObject("signature").getString("value"));
        run("op", "backup_validate", "model", "MIDIUM4", "text", text);
        JSONArray jobs = (JSONArray) run("op", "backup_jobs", "file", file, "selection", selection("[1]", true));
        assertEquals(10, jobs.length());
        assertEquals("{\"op\":\"bankmeta\",\"bank\":1,\"name\":\"Live\",\"bpm\":120}", jobs.getJSONObject(0).toString());
        JSONObject main = jobs.getJSONObject(4), combo = jobs.getJSONObject(9);
        assertEquals("main 1 1 3 D", main.getString("scope") + " " + main.getInt("bank") + " " + main.getInt("page") + " "
                + main.getInt("index") + " " + main.getJSONObject("preset").getString("name"));
        assertEquals("combo 4 CE", combo.getString("scope") + " " + combo.getInt("index") + " " + combo.getJSONObject("preset").getString("name"));
        NativePresetCodec.packet(combo.getJSONObject("preset"));
        assertEquals(5, ((JSONArray) run("op", "backup_jobs", "file", file, "selection", selection("[1]", false))).length());
    }

    @Test
    public void backupRefusals() throws Exception {
        String text = (String) run("op", "backup_sign", "model", "MIDIUM4", "file", backup());
        refused("已被修改", "op", "backup_validate", "model", "MIDIUM4", "text", text.replace("\"name\":\"A\"", "\"name\":\"B\""));
        refused("已被修改", "op", "backup_validate", "model", "MIDIUM4", "text", text.replace("\"bpm\":120", "\"bpm\": 120"));
        refused("型号", "op", "backup_validate", "model", "MIDIUM6", "text", text);
        refused("校验信息", "op", "backup_validate", "model", "MIDIUM4", "text", text.substring(0, text.lastIndexOf(",\"signature\":")) + "}");
        refused("无效", "op", "backup_validate", "model", "MIDIUM4", "text", text.substring(1));
        // Signing refuses what NativeBackup would not build: a version or coverage that does not
        // follow the content, or another model.
        refused("不符", "op", "backup_sign", "model", "MIDIUM4", "file", backup().put("schemaVersion", 4));
        JSONObject twoPages = backup();
        twoPages.getJSONObject("coverage").put("pages", new JSONArray("[1,2]"));
        refused("不符", "op", "backup_sign", "model", "MIDIUM4", "file", twoPages);
        JSONObject longRelease = backup();
        JSONObject first = longRelease.getJSONObject("payload").getJSONArray("banks").getJSONObject(0).getJSONArray("combos").getJSONObject(0);
        first.getJSONObject("actions").put("longRelease", first.getJSONObject("actions").get("press"));
        refused("不符", "op", "backup_sign", "model", "MIDIUM4", "file", longRelease);
        refused("型号", "op", "backup_sign", "model", "MIDIUM6", "file", backup());
        JSONObject file = new JSONObject(text);
        refused("不包含", "op", "backup_jobs", "file", file, "selection", selection("[1,2]", false));
        refused("不包含", "op", "backup_jobs", "file", file, "selection", selection("[1]", false).put("external", true));
        refused("组合键", "op", "backup_jobs", "file", file, "selection", selection("[1]", true).put("comboCount", 7));
    }

    private static JSONObject state(String mode) throws Exception {
        return Json.object("bank", 1, "page", 1, "bankCount", 2, "bankNames", new JSONArray("[\"Live\",\"Two\"]"),
                "bankBpms", new JSONArray("[120,90]"), "messageDelaySupport", true,
                "deviceSettings", Json.object("specialMode", mode, "podSupport", false, "footswitchFeedbackEnabled", true),
                "midiSettings", Json.object("clockSendEnabled", false));
    }

    private static JSONArray pages() throws Exception {
        return new JSONArray().put(Json.object("scope", "main", "page", 1, "presets", presets("", 4)))
                .put(Json.object("scope", "main", "page", 2, "presets", presets("Q", 4)))
                .put(Json.object("scope", "combo", "page", 1, "presets", presets("C", 5)));
    }

    private static JSONObject mappings(boolean full) throws Exception {
        return Json.object("stamp", "7", "items", new JSONArray().put(Json.object("enabled", true, "cc", 64, "value", 127, "bank", 1,
                "page", 1, "foot", 0, "action", 0)).put(Json.object("enabled", full, "cc", 65, "value", 127, "bank", 1, "page", 1,
                "foot", 1, "action", 0)));
    }

    private static JSONObject context(boolean full) throws Exception {
        return (JSONObject) run("op", "context", "state", state("KPP"), "pages", pages(), "model", "MIDIUM4", "firmware", "1.2.0",
                "devices", new JSONArray(), "mappings", mappings(full));
    }

    private static JSONObject prepare(JSONObject context, String operations) throws Exception {
        JSONArray catalogs = new JSONArray().put(Json.object("device", 5, "items", new JSONArray()
                .put(Json.object("id", 2, "name", "Volume", "type", "CC", "number", 7, "min", 0, "max", 127))));
        return (JSONObject) run("op", "ai_prepare", "answer", Json.object("message", "好", "operations", new JSONArray(operations)),
                "context", context, "pages", pages(), "catalogs", catalogs, "verifiedSources", new JSONArray());
    }

    @Test
    public void contextAndPlanTurnOperationsIntoPresetsAndControls() throws Exception {
        JSONObject context = context(false), settings = context.getJSONObject("settings");
        assertEquals("KPP", settings.getString("mode"));
        assertFalse(settings.getJSONArray("modes").toString().contains("POD_BLACK"));
        assertTrue(context.getString("summary").contains("Live") && context.getString("summary").contains("「QD」"));
        JSONObject proposal = prepare(context, "[{op:preset,page:1,foot:0,name:Hi},"
                + "{op:message,foot:0,action:press,device:5,command:2,value:100},{op:delay,foot:0,slot:0,delayMs:300},"
                + "{op:cycle,scope:combo,foot:1,enabled:true},{op:release_single,page:2,foot:3},{op:delete,foot:1,slot:0},"
                + "{op:bank_name,name:Set},{op:mode,mode:OFF},{op:toggle,key:clockSendEnabled,enabled:true},"
                + "{op:remote,cc:70,value:127,bank:2,foot:3}]");
        assertEquals(10, proposal.getJSONObject("plan").getJSONArray("operations").length());
        assertEquals("OFF", proposal.getJSONObject("mode").getString("mode"));
        JSONArray jobs = proposal.getJSONArray("jobs");
        assertEquals(4, jobs.length());
        JSONObject first = jobs.getJSONObject(0).getJSONObject("preset");
        JSONArray press = first.getJSONObject("actions").getJSONObject("press").getJSONArray("messages");
        assertEquals("Hi", first.getString("name"));
        assertEquals("CC 1 7 100 300", press.getJSONObject(1).getString("type") + " " + press.getJSONObject(1).getInt("kindId") + " "
                + press.getJSONObject(1).getInt("number") + " " + press.getJSONObject(1).getInt("value") + " " + press.getJSONObject(0).getInt("delayMs"));
        JSONObject combo = jobs.getJSONObject(1), single = jobs.getJSONObject(2).getJSONObject("preset").getJSONObject("actions");
        assertEquals("combo 1 1", combo.getString("scope") + " " + combo.getInt("page") + " " + combo.getInt("index"));
        assertTrue(combo.getJSONObject("preset").getJSONObject("actions").getJSONObject("press").getBoolean("cycleEnabled"));
        assertTrue(single.getJSONObject("release").getJSONArray("messages").getJSONObject(0).getBoolean("enabled"));
        assertFalse(single.getJSONObject("press").getJSONArray("messages").getJSONObject(0).getBoolean("enabled"));
        assertFalse(jobs.getJSONObject(3).getJSONObject("preset").getJSONObject("actions").getJSONObject("press").getJSONArray("messages")
                .getJSONObject(0).getBoolean("enabled"));
        for (int index = 0; index < jobs.length(); index++) NativePresetCodec.packet(jobs.getJSONObject(index).getJSONObject("preset"));
        JSONArray controls = proposal.getJSONArray("controlJobs");
        assertEquals("bank_name Live", controls.getJSONObject(0).getString("kind") + " " + controls.getJSONObject(0).getString("previous"));
        assertEquals("toggle false", controls.getJSONObject(1).getString("kind") + " " + controls.getJSONObject(1).getBoolean("previous"));
        assertEquals("remote 1", controls.getJSONObject(2).getString("kind") + " " + controls.getJSONObject(2).getInt("row"));
    }

    @Test
    public void planRefusals() throws Exception {
        JSONObject context = context(true);
        String[][] cases = {
            {"不支持的操作", "{op:reboot}"}, {"踩钉无效", "{op:preset,foot:4,name:X}"}, {"名称", "{op:preset,foot:0,name:ABCDEFGHIJ}"},
            {"指令", "{op:message,foot:0,device:5,command:9,value:1}"}, {"超出范围", "{op:message,foot:0,device:5,command:2,value:128}"},
            {"专用模式", "{op:mode,mode:POD_BLACK}"}, {"开关", "{op:toggle,key:wifi,enabled:true}"}, {"已满", "{op:remote,cc:70,value:1,bank:1,foot:0}"},
            {"未启用", "{op:delay,foot:0,slot:1,delayMs:10}"}, {"重复", "{op:bank_name,name:A},{op:bank_name,name:B}"},
            {"没有消息", "{op:release_single,foot:0},{op:release_single,foot:0}"}};
        for (String[] item : cases) {
            try {
                prepare(context, "[" + item[1] + "]");
                fail("accepted " + item[1]);
            } catch (IOException error) {
                assertTrue(item[1] + ": " + error.getMessage(), error.getMessage().startsWith("方案第 ") && error.getMessage().contains(item[0]));
            }
        }
    }

    @Test
    public void controlRequestsAndTheirChecks() throws Exception {
        JSONArray controls = prepare(context(false), "[{op:toggle,key:clockSendEnabled,enabled:true},{op:bank_name,name:Set},"
                + "{op:remote,cc:70,value:127,bank:2,foot:3}]").getJSONArray("controlJobs");
        JSONObject toggle = controls.getJSONObject(0), before = state("KPP"), after = state("KPP");
        after.getJSONObject("midiSettings").put("clockSendEnabled", true);
        JSONObject command = (JSONObject) run("op", "control", "job", toggle, "undo", false, "model", "MIDIUM4", "state", before);
        assertEquals("/api/set_midi_settings {\"clockSendEnabled\":true}", command.getString("path") + " " + command.getJSONObject("data"));
        run("op", "control", "job", toggle, "undo", false, "model", "MIDIUM4", "state", after, "verify", true);
        refused("未确认", "op", "control", "job", toggle, "undo", false, "model", "MIDIUM4", "state", before, "verify", true);
        refused("已变化", "op", "control", "job", toggle, "undo", false, "model", "MIDIUM4", "state", after);
        command = (JSONObject) run("op", "control", "job", toggle, "undo", true, "model", "MIDIUM4", "state", after);
        assertEquals("{\"clockSendEnabled\":false}", command.getJSONObject("data").toString());
        command = (JSONObject) run("op", "control", "job", controls.getJSONObject(1), "undo", false, "model", "MIDIUM4", "state", before);
        assertEquals("/api/preset_import bankmeta Set 120", command.getString("path") + " " + command.getJSONObject("data").getString("op")
                + " " + command.getJSONObject("data").getString("name") + " " + command.getJSONObject("data").getInt("bpm"));
        command = (JSONObject) run("op", "control", "job", controls.getJSONObject(2), "undo", false, "model", "MIDIUM4", "state", before,
                "mappings", mappings(false));
        JSONObject data = command.getJSONObject("data");
        assertEquals("/api/midi_remote 1 7 true 70 2 3", command.getString("path") + " " + data.getInt("row") + " " + data.getString("stamp")
                + " " + data.getBoolean("enabled") + " " + data.getInt("cc") + " " + data.getInt("bank") + " " + data.getInt("foot"));
        refused("已变化", "op", "control", "job", controls.getJSONObject(2), "undo", false, "model", "MIDIUM4", "state", before,
                "mappings", mappings(true));
    }

    @Test
    public void compatibilityAndMode() throws Exception {
        JSONObject meta = Json.object("model", "MIDIUM4", "switchCount", 4, "comboCount", 5);
        JSONObject job = Json.object("scope", "main", "page", 1, "index", 3, "preset", preset("A"));
        run("op", "compatibility", "jobs", new JSONArray().put(job), "model", "MIDIUM4", "meta", meta, "podSupported", false);
        refused("型号", "op", "compatibility", "jobs", new JSONArray().put(job), "model", "MIDIUM6", "meta", meta, "podSupported", true);
        JSONObject outside = new JSONObject(job.toString()).put("index", 4);
        refused("踩钉", "op", "compatibility", "jobs", new JSONArray().put(outside), "model", "MIDIUM4", "meta", meta, "podSupported", true);
        JSONObject pod = new JSONObject(job.toString());
        pod.getJSONObject("preset").getJSONObject("actions").getJSONObject("press").getJSONArray("messages").put(1, message(true, "POD_BLACK", 22, 1));
        refused("POD", "op", "compatibility", "jobs", new JSONArray().put(pod), "model", "MIDIUM4", "meta", meta, "podSupported", false);
        run("op", "compatibility", "jobs", new JSONArray().put(pod), "model", "MIDIUM4", "meta", meta, "podSupported", true);
        assertEquals("NANO", run("op", "mode", "state", state("NANO")));
        assertEquals("OFF", run("op", "mode", "state", new JSONObject()));
        refused("不支持", "op", "unknown");
    }
}
