/*
 * Runs each operation of the rules script through NativeRules.run, with the script source loaded
 * once from the assets tree. Each call builds one JSON object from key-value pairs plus an op
 * name. Failures come back as IOException, and refused checks that the message contains a Chinese
 * fragment. Fixtures build pages of four presets, five combos, device state and remote-control
 * rows. These feed backup signing and validation, import jobs, AI plan preparation into preset and
 * control jobs, the control commands with their checks, compatibility and mode reading. Presets
 * the script returns are passed to NativePresetCodec.packet, so the codec must accept them.
 */
package cc.dalretra.midiumeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules script's operations, called the way NativeBackup and NativeAI call them. */
public class NativeRulesTest {
    @BeforeClass
    public static void load() throws Exception {
        // The path is relative, so the tests must run with the module directory as the working
        // directory.
        NativeRules.setTestSource(Files.readString(Path.of("src/main/assets/native/rules.js")));
    }

    private static Object run(String op, Object... pairs) throws Exception {
        // op is put last, so an "op" among the pairs would be overwritten.
        return NativeRules.run(Json.object(pairs).put("op", op));
    }

    private static void refused(String part, String op, Object... pairs) throws Exception {
        try {
            run(op, pairs);
            // fail throws AssertionError, not IOException, so an accepted call is not caught
            // below.
            fail("accepted, expected: " + part);
        } catch (IOException error) {
            // The message is used as the assertion text, so a wrong refusal shows what was said.
            assertTrue(error.getMessage(), error.getMessage().contains(part));
        }
    }

    private static String fields(JSONObject object, String... keys) {
        StringBuilder text = new StringBuilder();
        // opt gives null for a missing key, which is appended as "null".
        for (String key : keys) text.append(text.length() > 0 ? " " : "").append(object.opt(key));
        return text.toString();
    }

    /** Five actions of nine messages; the press sends one program change. */
    private static JSONObject preset(String name) throws Exception {
        JSONObject actions = new JSONObject();
        // Every slot starts disabled, so only the one message set below counts; unquoted keys and
        // values pass org.json's lenient parser.
        for (int action = 0; action < 5; action++) actions.put(NativePresetCodec.ACTIONS[action], new JSONObject("{cycleEnabled:false,messages:["
                + String.join(",", Collections.nCopies(9, "{enabled:false,type:CC,kindId:1,channel:1,number:0,value:0,cycleGroup:0}")) + "]}"));
        actions.getJSONObject("press").getJSONArray("messages").getJSONObject(0).put("enabled", true).put("type", "PC").put("kindId", 0).put("number", 3);
        return Json.object("name", name, "color", "#347dd1", "kind", "Utility", "actions", actions);
    }

    private static JSONArray presets(String prefix, int count) throws Exception {
        JSONArray result = new JSONArray();
        // Names are the prefix plus a letter: presets("C", 5) gives CA to CE, and presets("", 4)
        // gives A to D.
        for (int index = 0; index < count; index++) result.put(preset(prefix + (char) ('A' + index)));
        return result;
    }

    /** A MIDIUM4 backup of bank 1's page 1 and combos, as NativeBackup builds it before signing. */
    private static JSONObject backup() throws Exception {
        // The coverage declares bank 1, page 1, main and combo with five combos, matching what the
        // payload holds; backup_jobs checks a selection against it.
        JSONObject file = new JSONObject("{format:MIDIUM,schemaVersion:2,kind:presets,model:MIDIUM4,firmware:'1.2',createdAt:'2026-01-01',"
                + "coverage:{banks:[1],pages:[1],main:true,combo:true,extension:false,global:false,external:false,sysex:false,comboCount:5,"
                + "deviceSettings:false,credentials:false,pairings:false},payload:{banks:[{bank:1,name:Live,bpm:120,extensions:[]}],"
                + "globals:[],external:[],sysex:[]}}");
        file.getJSONObject("payload").getJSONArray("banks").getJSONObject(0).put("combos", presets("C", 5))
                .put("pages", new JSONArray().put(Json.object("page", 1, "presets", presets("", 4))));
        return file;
    }

    private static JSONObject selection(String banks, boolean combo) throws Exception {
        return new JSONObject("{main:true,extension:false,global:false,external:false,sysex:false,pages:[1],comboCount:5}")
                .put("combo", combo).put("banks", new JSONArray(banks));
    }

    @Test
    public void signedBackupValidatesAndGivesTheChosenImportJobs() throws Exception {
        // Signing returns text, not an object, because the signature covers exact bytes.
        String text = (String) run("backup_sign", "model", "MIDIUM4", "file", backup());
        JSONObject file = new JSONObject(text);
        assertEquals("MIDIUM_PRESET_BACKUP", file.getString("format"));
        // The signature is the CRC-32 of the UTF-8 text before it, as java.util.zip computes it.
        String body = text.substring(0, text.lastIndexOf(",\"signature\":")) + "}";
        assertEquals(NativePresetCodec.crc(body.getBytes(StandardCharsets.UTF_8)), file.getJSONObject("signature").getString("value"));
        run("backup_validate", "model", "MIDIUM4", "text", text);
        // Jobs for bank 1 with combos selected.
        JSONArray jobs = (JSONArray) run("backup_jobs", "file", file, "selection", selection("[1]", true));
        // 10 = 1 bank metadata job + 4 main presets + 5 combos, so job 4 is the last main preset
        // (index 3) and job 9 the last combo (index 4).
        assertEquals(10, jobs.length());
        assertEquals("{\"op\":\"bankmeta\",\"bank\":1,\"name\":\"Live\",\"bpm\":120}", jobs.getJSONObject(0).toString());
        assertEquals("main 1 1 3", fields(jobs.getJSONObject(4), "scope", "bank", "page", "index"));
        assertEquals("combo 1 4", fields(jobs.getJSONObject(9), "scope", "bank", "index"));
        // The combo preset must encode without throwing.
        NativePresetCodec.packet(jobs.getJSONObject(9).getJSONObject("preset"));
        // Without combos: 1 + 4 = 5 jobs.
        assertEquals(5, ((JSONArray) run("backup_jobs", "file", file, "selection", selection("[1]", false))).length());
    }

    @Test
    public void backupRefusals() throws Exception {
        String text = (String) run("backup_sign", "model", "MIDIUM4", "file", backup());
        // Renaming one preset changes the signed text, so the CRC no longer matches.
        refused("已被修改", "backup_validate", "model", "MIDIUM4", "text", text.replace("\"name\":\"A\"", "\"name\":\"B\""));
        // Even one added space is refused, since the signature is over the text rather than the
        // parsed content.
        refused("已被修改", "backup_validate", "model", "MIDIUM4", "text", text.replace("\"bpm\":120", "\"bpm\": 120"));
        // A file signed for one model is refused when validated for another.
        refused("型号", "backup_validate", "model", "MIDIUM6", "text", text);
        // Signing refuses a schema version that does not follow the content.
        JSONObject longRelease = backup();
        JSONObject actions = longRelease.getJSONObject("payload").getJSONArray("banks").getJSONObject(0).getJSONArray("combos")
                .getJSONObject(0).getJSONObject("actions");
        // longRelease is a sixth action key, beyond the five the fixture builds.
        actions.put("longRelease", actions.get("press"));
        refused("不符", "backup_sign", "model", "MIDIUM4", "file", longRelease);
        JSONObject file = new JSONObject(text);
        // Bank 2 is not covered by the file, and neither is external data on the next line.
        refused("不包含", "backup_jobs", "file", file, "selection", selection("[1,2]", false));
        refused("不包含", "backup_jobs", "file", file, "selection", selection("[1]", false).put("external", true));
        // A combo count of 7 does not match the five the file holds.
        refused("组合键", "backup_jobs", "file", file, "selection", selection("[1]", true).put("comboCount", 7));
    }

    private static JSONObject state(String mode) throws Exception {
        // mode sets specialMode; POD support is off, which the POD mode refusal below relies on.
        return new JSONObject("{bank:1,page:1,bankCount:2,bankNames:[Live,Two],bankBpms:[120,90],messageDelaySupport:true,"
                + "deviceSettings:{podSupport:false,footswitchFeedbackEnabled:true,specialMode:" + mode + "},midiSettings:{clockSendEnabled:false}}");
    }

    private static JSONArray pages() throws Exception {
        // Main page 1 holds A to D, main page 2 holds QA to QD, and combo page 1 holds CA to CE.
        return new JSONArray().put(Json.object("scope", "main", "page", 1, "presets", presets("", 4)))
                .put(Json.object("scope", "main", "page", 2, "presets", presets("Q", 4)))
                .put(Json.object("scope", "combo", "page", 1, "presets", presets("C", 5)));
    }

    /** Two external MIDI control rows; the second is free unless full. */
    private static JSONObject mappings(boolean full) throws Exception {
        // The stamp and row index are what the remote command echoes back.
        return new JSONObject("{stamp:'7',items:[{enabled:true,cc:64,value:127,bank:1,page:1,foot:0,action:0},"
                + "{enabled:" + full + ",cc:65,value:127,bank:1,page:1,foot:1,action:0}]}");
    }

    private static JSONObject context(boolean full) throws Exception {
        // Only the mappings change with full; the state, pages and firmware stay the same.
        return (JSONObject) run("context", "state", state("KPP"), "pages", pages(), "model", "MIDIUM4", "firmware", "1.2.0",
                "devices", new JSONArray(), "mappings", mappings(full));
    }

    /** The ai_prepare input for the operations, with one device catalog holding a CC command. */
    private static Object[] plan(JSONObject context, String operations) throws Exception {
        // Device 5's catalog has command 2, a CC on number 7 with range 0 to 127, which message
        // operations refer to.
        return new Object[] {"answer", Json.object("message", "好", "operations", new JSONArray("[" + operations + "]")), "context", context,
            "pages", pages(), "catalogs", new JSONArray("[{device:5,items:[{id:2,name:Volume,type:CC,number:7,min:0,max:127}]}]")};
    }

    private static JSONObject messageOf(JSONObject job, String action, int slot) throws Exception {
        return job.getJSONObject("preset").getJSONObject("actions").getJSONObject(action).getJSONArray("messages").getJSONObject(slot);
    }

    @Test
    public void contextAndPlanTurnOperationsIntoPresetsAndControls() throws Exception {
        JSONObject context = context(false);
        // The state's specialMode shows up as the context's settings mode.
        assertEquals("KPP", context.getJSONObject("settings").getString("mode"));
        // QD, the fourth preset of page 2, is named in the summary.
        assertTrue(context.getString("summary").contains("Live") && context.getString("summary").contains("「QD」"));
        // The ten operations give four preset jobs, three control jobs and one mode change.
        JSONObject proposal = (JSONObject) run("ai_prepare", plan(context, "{op:preset,page:1,foot:0,name:Hi},{op:message,foot:0,device:5,command:2,value:100},"
                + "{op:delay,foot:0,slot:0,delayMs:300},{op:cycle,scope:combo,foot:1,enabled:true},{op:release_single,page:2,foot:3},"
                + "{op:delete,foot:1,slot:0},{op:bank_name,name:Set},{op:mode,mode:OFF},{op:toggle,key:clockSendEnabled,enabled:true},"
                + "{op:remote,cc:70,value:127,bank:2,foot:3}"));
        assertEquals("OFF", proposal.getJSONObject("mode").getString("mode"));
        JSONArray jobs = proposal.getJSONArray("jobs");
        // The four preset jobs are foot 0 of page 1 (preset, message and delay together), combo
        // foot 1, page 2 foot 3, and page 1 foot 1.
        assertEquals(4, jobs.length());
        JSONObject first = jobs.getJSONObject(0), combo = jobs.getJSONObject(1), single = jobs.getJSONObject(2);
        // Slot 0 keeps the program change, so command 2 lands in slot 1 as CC kind 1, number 7,
        // value 100, and the 300 ms delay goes on slot 0.
        assertEquals("Hi CC 1 7 100 300", fields(first.getJSONObject("preset"), "name") + " "
                + fields(messageOf(first, "press", 1), "type", "kindId", "number", "value") + " " + fields(messageOf(first, "press", 0), "delayMs"));
        assertEquals("combo 1 1", fields(combo, "scope", "page", "index"));
        assertTrue(combo.getJSONObject("preset").getJSONObject("actions").getJSONObject("press").getBoolean("cycleEnabled"));
        // Page 2 D's press moved to its release; B's first message deleted.
        assertTrue(messageOf(single, "release", 0).getBoolean("enabled") && !messageOf(single, "press", 0).getBoolean("enabled"));
        assertFalse(messageOf(jobs.getJSONObject(3), "press", 0).getBoolean("enabled"));
        // Every prepared preset must encode.
        for (int index = 0; index < jobs.length(); index++) NativePresetCodec.packet(jobs.getJSONObject(index).getJSONObject("preset"));
        JSONArray controls = proposal.getJSONArray("controlJobs");
        // Control jobs follow the operation order and record the values they replace: bank name
        // Live, and clock send false.
        assertEquals("bank_name Live", fields(controls.getJSONObject(0), "kind", "previous"));
        assertEquals("toggle false", fields(controls.getJSONObject(1), "kind", "previous"));
        // The remote goes to row 1, the disabled row in mappings(false).
        assertEquals("remote 1", fields(controls.getJSONObject(2), "kind", "row"));
    }

    @Test
    public void planRefusals() throws Exception {
        JSONObject context = context(true);
        // The cases are: an unknown op; foot 4 past 0 to 3; a ten-letter name; command 9 not in
        // the catalog; POD mode without POD support; no free remote row; a delay on disabled slot
        // 1; and two bank name ops.
        String[][] cases = {
            {"不支持的操作", "{op:reboot}"}, {"踩钉无效", "{op:preset,foot:4,name:X}"}, {"名称", "{op:preset,foot:0,name:ABCDEFGHIJ}"},
            {"指令", "{op:message,foot:0,device:5,command:9,value:1}"},
            {"专用模式", "{op:mode,mode:POD_BLACK}"}, {"已满", "{op:remote,cc:70,value:1,bank:1,foot:0}"},
            {"未启用", "{op:delay,foot:0,slot:1,delayMs:10}"}, {"重复", "{op:bank_name,name:A},{op:bank_name,name:B}"}};
        for (String[] item : cases) refused(item[0], "ai_prepare", plan(context, item[1]));
    }

    @Test
    public void controlRequestsAndTheirChecks() throws Exception {
        // In this order the controls are the toggle, then the bank name, then the remote.
        JSONArray controls = ((JSONObject) run("ai_prepare", plan(context(false), "{op:toggle,key:clockSendEnabled,enabled:true},"
                + "{op:bank_name,name:Set},{op:remote,cc:70,value:127,bank:2,foot:3}"))).getJSONArray("controlJobs");
        JSONObject before = state("KPP"), after = state("KPP");
        after.getJSONObject("midiSettings").put("clockSendEnabled", true);
        Object job = controls.get(0);
        // The clock is still off, so the command turns it on.
        JSONObject command = (JSONObject) run("control", "job", job, "undo", false, "state", before);
        assertEquals("/api/set_midi_settings {\"clockSendEnabled\":true}", fields(command, "path", "data"));
        // With verify, the state must already show the change; below, the old state is refused as
        // unconfirmed.
        run("control", "job", job, "undo", false, "state", after, "verify", true);
        refused("未确认", "control", "job", job, "undo", false, "state", before, "verify", true);
        // Without verify, a state that no longer holds the recorded previous value is refused as
        // changed.
        refused("已变化", "control", "job", job, "undo", false, "state", after);
        // Undo against the changed state writes back the previous false.
        assertEquals("{\"clockSendEnabled\":false}", fields((JSONObject) run("control", "job", job, "undo", true, "state", after), "data"));
        command = (JSONObject) run("control", "job", controls.get(1), "undo", false, "model", "MIDIUM4", "state", before);
        // The bank name command carries the model and keeps the current bpm, 120.
        assertEquals("bankmeta MIDIUM4 Set 120", fields(command.getJSONObject("data"), "op", "model", "name", "bpm"));
        command = (JSONObject) run("control", "job", controls.get(2), "undo", false, "state", before, "mappings", mappings(false));
        // The remote fills free row 1 and carries the mappings' stamp 7.
        assertEquals("/api/midi_remote 1 7 true 70 2 3", command.get("path") + " "
                + fields(command.getJSONObject("data"), "row", "stamp", "enabled", "cc", "bank", "foot"));
        // With both rows now enabled, the row the job chose is taken and the command is refused.
        refused("已变化", "control", "job", controls.get(2), "undo", false, "state", before, "mappings", mappings(true));
    }

    @Test
    public void compatibilityAndMode() throws Exception {
        JSONObject meta = new JSONObject("{model:MIDIUM4,switchCount:4,comboCount:5}");
        JSONArray jobs = new JSONArray().put(Json.object("scope", "main", "page", 1, "index", 3, "preset", preset("A")));
        // Setting kindId 22 on press slot 1 makes the job need POD support.
        messageOf(jobs.getJSONObject(0), "press", 1).put("kindId", 22);
        refused("POD", "compatibility", "jobs", jobs, "model", "MIDIUM4", "meta", meta, "podSupported", false);
        run("compatibility", "jobs", jobs, "model", "MIDIUM4", "meta", meta, "podSupported", true);
        refused("型号", "compatibility", "jobs", jobs, "model", "MIDIUM6", "meta", meta, "podSupported", true);
        // Index 4 is past the meta's four switches, which are numbered 0 to 3.
        jobs.getJSONObject(0).put("index", 4);
        refused("踩钉", "compatibility", "jobs", jobs, "model", "MIDIUM4", "meta", meta, "podSupported", true);
        assertEquals("NANO", run("mode", "state", state("NANO")));
        // A state with no device settings reads as OFF.
        assertEquals("OFF", run("mode", "state", new JSONObject()));
        // An op the script does not know is refused.
        refused("不支持", "unknown");
    }
}
