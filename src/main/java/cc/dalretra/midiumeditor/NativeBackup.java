/*
 * Builds a page where the user picks which preset categories, pages and banks to back up or
 * restore, then runs an export or an import against the connected device through session requests.
 * Export fetches metadata, queues one read per category, bank, page, profile or index, and fetches
 * them in order into a backup object. It then lowers the schema version to fit the features used,
 * signs the result and saves it. Import reads and validates a file, shows the same picker limited
 * by the file's coverage, turns the choice into jobs, checks device capabilities and uploads each
 * packet in hex chunks with begin, chunk and commit calls. A shared epoch counter lets cancel drop
 * stale replies, and currentToken holds the open device import session so cancel can close it.
 */
package cc.dalretra.midiumeditor;

import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * open must run before any other method, because it creates ui and form, which choose and
 * exportFile use.
 */
final class NativeBackup {
    /**
     * KEYS and LABELS are parallel: index i of each describes the same category toggle, and the
     * key is both the toggle's tag and the field name in the selection and coverage objects.
     */
    private static final String[] KEYS = {"main", "combo", "extension", "global", "external", "sysex"};
    private static final String[] LABELS = {"踩钉", "组合键", "扩展踏板", "全局动作", "EXT", "SysEx"};
    private final NativeEditorActivity activity;
    private final NativeEditorSession session;
    private NativeFormUi ui;
    private LinearLayout form;
    private LinearLayout selectionForm;
    private LinearLayout progressPanel;
    private TextView status;
    private Button submit;
    /**
     * Raised by each export or import start and by each cancel; every async step captures the
     * value it started with and ignores replies once the two differ.
     */
    private int epoch;
    /**
     * Device-side import session token, or 0 when none is open.
     */
    private long currentToken;

    NativeBackup(NativeEditorActivity activity, NativeEditorSession session) { this.activity = activity; this.session = session; }

    /**
     * Starts in export mode and hands cancel to the workspace together with the page.
     */
    void open(NativeWorkspace workspace) {
        ui = new NativeFormUi(activity);
        form = ui.column();
        choose(null, this::exportStart);
        workspace.openFeaturePage("预设备份", form, null, this::cancel);
    }

    /**
     * Closes any open device import session without waiting for its reply, raises epoch so pending
     * callbacks become no-ops, hides the progress panel and re-enables the picker.
     */
    void cancel() {
        if (currentToken > 0) {
            long token = currentToken;
            // Cleared before sending, so a second cancel does not send the same cancel op again.
            currentToken = 0;
            session.request("/api/preset_import", Json.object("op", "cancel", "token", token), new Reply() {
                public void ok(Object value) {}
                public void fail(String message) {}
            });
        }
        // This increment is what makes the epoch checks in request, exportNext, importNext and
        // importChunk drop replies from the run that was just stopped.
        epoch++;
        if (progressPanel != null) progressPanel.setVisibility(View.GONE);
        // selectionForm is null only until choose has run once.
        if (selectionForm != null) ui.enabled(selectionForm, true);
    }

    /**
     * Also shows the completion message; it writes to the status line when a picker exists, uses a
     * toast otherwise, and does nothing while the activity is not in the foreground.
     */
    private void error(String message) {
        if (!activity.foreground()) return;
        if (status != null) {
            status.setText(NativeLanguage.text(message));
            status.setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(activity, NativeLanguage.text(message), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Needs choose to have run first, since status, progressPanel and selectionForm are created
     * there.
     */
    private void progress(String message) {
        ui.enabled(selectionForm, false);
        status.setText(NativeLanguage.text(message));
        status.setVisibility(View.VISIBLE);
        progressPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Checks the epoch both before sending and when the reply arrives. For example, exportStart
     * sets epoch to 5 and the user then cancels, raising it to 6; the meta reply still carries
     * owner 5 and is discarded. Failures and exceptions thrown by next both cancel the run and
     * show the message.
     */
    private void request(String path, JSONObject body, int owner, Consumer<JSONObject> next) {
        if (owner != epoch) return;
        session.request(path, body, new Reply() {
            public void ok(Object value) {
                if (owner != epoch) return;
                try { next.accept((JSONObject) value); } catch (Exception error) { cancel(); error(error.getMessage()); }
            }
            public void fail(String message) { if (owner == epoch) { cancel(); error(message); } }
        });
    }

    /**
     * Rebuilds the whole form. With a null backup it is export mode and lists all six categories,
     * pages 1 to 2 and banks 1 to 16; with a backup, the toggles are limited by the file's
     * coverage. confirm receives the selection object.
     */
    private void choose(JSONObject backup, Consumer<JSONObject> confirm) {
        form.removeAllViews();
        selectionForm = ui.column();
        form.addView(selectionForm);
        JSONObject coverage = backup == null ? null : backup.optJSONObject("coverage");
        List<CompoundButton> categories = new ArrayList<>(), banks = new ArrayList<>(), pages = new ArrayList<>();
        if (backup != null) {
            ui.section(selectionForm, "已读取备份，请选择要恢复的内容");
            ui.action(selectionForm, ui.button("重新选择文件", false, this::importFile));
            ui.action(selectionForm, ui.button("返回导出", false, () -> choose(null, this::exportStart)));
        }
        ui.section(selectionForm, "备份内容");
        LinearLayout contentCard = ui.card(selectionForm);
        for (int i = 0; i < KEYS.length; i++) {
            // Categories are filtered only when coverage has a banks array; for example, coverage
            // {"banks":[1],"main":true} shows the main toggle and hides every category whose flag
            // is absent or false.
            if (coverage != null && coverage.opt("banks") instanceof JSONArray && !coverage.optBoolean(KEYS[i])) continue;
            MaterialSwitch item = ui.toggle(contentCard, LABELS[i], true);
            item.setTag(KEYS[i]);
            categories.add(item);
        }
        LinearLayout pageGroup = ui.column();
        selectionForm.addView(pageGroup);
        ui.section(pageGroup, "页面");
        LinearLayout pageCard = ui.card(pageGroup);
        for (int page = 1; page <= 2; page++) {
            // As with banks below, pages are filtered only when coverage holds a pages array;
            // otherwise both pages are offered.
            if (coverage != null && coverage.opt("pages") instanceof JSONArray && !contains(coverage.optJSONArray("pages"), page)) continue;
            MaterialSwitch toggle = ui.toggle(pageCard, "Page " + page, true);
            toggle.setTag(page);
            pages.add(toggle);
        }
        LinearLayout bankGroup = ui.column();
        selectionForm.addView(bankGroup);
        ui.section(bankGroup, "Bank");
        LinearLayout bankCard = ui.card(bankGroup);
        for (int bank = 1; bank <= 16; bank++) {
            if (coverage != null && coverage.opt("banks") instanceof JSONArray && !contains(coverage.optJSONArray("banks"), bank)) continue;
            MaterialSwitch toggle = ui.toggle(bankCard, "Bank " + bank, true);
            toggle.setTag(bank);
            banks.add(toggle);
        }
        // Recomputes the selection on click; an invalid one only shows its message, although
        // update normally keeps the button disabled in that case.
        submit = ui.button(backup == null ? "导出所选内容" : "恢复所选内容", true, () -> {
            try { confirm.accept(selection(categories, banks, pages, coverage)); } catch (Exception error) { error(error.getMessage()); }
        });
        ui.action(selectionForm, (MaterialButton) submit);
        if (backup == null) ui.action(selectionForm, ui.button("导入 .MIDIUM 文件", false, this::importFile));
        // status and progressPanel are recreated on every choose call, replacing the fields used
        // by progress, error and the import and export loops.
        status = ui.text("", 14, -2236963);
        status.setPadding(0, ui.dp(14), 0, ui.dp(8));
        status.setVisibility(View.GONE);
        form.addView(status);
        progressPanel = ui.column();
        progressPanel.addView(new ProgressBar(activity));
        ui.action(progressPanel, ui.button("取消", false, this::cancel));
        progressPanel.setVisibility(View.GONE);
        form.addView(progressPanel);
        // Shows page/bank pickers only when a category needs them and enables submit for a valid selection.
        Runnable update = () -> {
            boolean mainSelected = false;
            boolean bankSelected = false;
            for (CompoundButton item : categories) if (item.isChecked()) {
                mainSelected |= "main".equals(item.getTag());
                // main, combo and extension are the categories stored per bank; selection uses the
                // same list.
                bankSelected |= List.of("main", "combo", "extension").contains(item.getTag());
            }
            pageGroup.setVisibility(mainSelected ? View.VISIBLE : View.GONE);
            bankGroup.setVisibility(bankSelected ? View.VISIBLE : View.GONE);
            // selection doubles as the validator here: an exception disables submit, and success
            // enables it.
            try { selection(categories, banks, pages, coverage); submit.setEnabled(true); } catch (Exception ignored) { submit.setEnabled(false); }
        };
        // Every toggle reruns update, so picker visibility and the submit state follow each
        // change.
        for (List<CompoundButton> group : List.of(categories, banks, pages)) {
            for (CompoundButton item : group) item.setOnCheckedChangeListener((button, checked) -> update.run());
        }
        update.run();
    }

    /**
     * Produces one boolean per shown category tag, plus banks, pages and comboCount. For example,
     * with main on, banks 1 and 3 checked, page 2 checked, no coverage and model MIDIUM6, it gives
     * main true, banks [1,3], pages [2] and comboCount 7. It throws when no category is on, or
     * when a category that needs banks or pages has none checked.
     */
    private JSONObject selection(List<CompoundButton> categories, List<CompoundButton> banks, List<CompoundButton> pages, JSONObject coverage) throws Exception {
        JSONObject out = new JSONObject();
        boolean anyCategory = false;
        boolean bankCategory = false;
        for (CompoundButton item : categories) {
            out.put((String) item.getTag(), item.isChecked());
            anyCategory |= item.isChecked();
            if (List.of("main", "combo", "extension").contains(item.getTag())) bankCategory |= item.isChecked();
        }
        JSONArray selectedBanks = new JSONArray();
        JSONArray selectedPages = new JSONArray();
        if (bankCategory) for (CompoundButton item : banks) if (item.isChecked()) selectedBanks.put(item.getTag());
        // Pages are collected only when main is on, and banks only when some per-bank category is
        // on, so hidden pickers add nothing.
        if (out.optBoolean("main")) for (CompoundButton item : pages) if (item.isChecked()) selectedPages.put(item.getTag());
        if (!anyCategory || bankCategory && selectedBanks.length() == 0 || out.optBoolean("main") && selectedPages.length() == 0) {
            throw new IOException("请选择内容及对应 Bank、页面");
        }
        // Without coverage, comboCount is 7 for MIDIUM6 and 5 for other models; with coverage, it
        // is the file's value, defaulting to 1.
        return out.put("banks", selectedBanks).put("pages", selectedPages)
                .put("comboCount", coverage == null ? (session.model.equals("MIDIUM6") ? 7 : 5) : coverage.optInt("comboCount", 1));
    }

    /**
     * Uses optInt, so a non-numeric entry reads as 0 and never matches a bank or page number,
     * which start at 1; a null array never contains anything.
     */
    private static boolean contains(JSONArray values, int target) {
        if (values == null) return false;
        for (int i = 0; i < values.length(); i++) if (values.optInt(i) == target) return true;
        return false;
    }

    void exportFile() { choose(null, this::exportStart); }

    /**
     * Starts a new epoch, loads device metadata, checks it, builds the read queue and the backup
     * skeleton, then hands off to exportNext.
     */
    private void exportStart(JSONObject selection) {
        int token = ++epoch;
        progress("导出预设");
        request("/api/preset_export?scope=meta", null, token, meta -> {
            try {
                // Both the device model and the reported format must match exactly, otherwise the
                // export stops before any preset is read.
                if (!meta.optString("model").equals(session.model) || !meta.optString("format").equals("MIDIUM_PRESET_BACKUP")) {
                    throw new IOException("备份格式不兼容");
                }
                JSONArray banks = new JSONArray();
                JSONArray bankNumbers = new JSONArray();
                JSONArray globals = new JSONArray();
                List<Read> reads = new ArrayList<>();
                // Queue order is, for each selected bank in ascending order, its main pages, then
                // its combo, then four extension profiles; globals and external come after all
                // banks. For example, bank 1 with pages 1 and 2 and combo and extension on gives 2
                // + 1 + 4 = 7 reads.
                for (int bank = 1; bank <= 16; bank++) {
                    if (contains(selection.optJSONArray("banks"), bank)) {
                        bankNumbers.put(bank);
                        banks.put(Json.object("bank", bank, "pages", new JSONArray(), "combos", new JSONArray(), "extensions", new JSONArray()));
                        for (int page = 1; page <= 2; page++) if (contains(selection.optJSONArray("pages"), page)) {
                            reads.add(new Read("/api/preset_export?scope=main&bank=" + bank + "&page=" + page, "main", bank, page, 0, 0));
                        }
                        if (selection.optBoolean("combo")) reads.add(new Read("/api/preset_export?scope=combo&bank=" + bank, "combo", bank, 0, 0, 0));
                        for (int profile = 0; profile < 4; profile++) {
                            if (selection.optBoolean("extension")) reads.add(new Read("/api/preset_export?scope=extension&bank=" + bank + "&profile=" + profile, "extension", bank, 0, profile, 0));
                        }
                    }
                }
                // Global indices cover switches and combos together; 6 switches and 5 combos give
                // indices 0 to 10.
                for (int index = 0; index < meta.optInt("switchCount") + meta.optInt("comboCount"); index++) {
                    if (selection.optBoolean("global")) reads.add(new Read("/api/preset_export?scope=global&index=" + index, "global", 0, 0, 0, index));
                }
                if (selection.optBoolean("external")) reads.add(new Read("/api/preset_export?scope=external", "external", 0, 0, 0, 0));
                // Coverage records exactly what was chosen so import can limit its picker; device
                // settings, credentials and pairings are always marked absent.
                JSONObject coverage = Json.object("banks", bankNumbers, "pages", selection.getJSONArray("pages"), "main", selection.optBoolean("main"), "combo", selection.optBoolean("combo"), "extension", selection.optBoolean("extension"), "global", selection.optBoolean("global"), "external", selection.optBoolean("external"), "sysex", selection.optBoolean("sysex"),
                        "comboCount", meta.optInt("comboCount"), "deviceSettings", false, "credentials", false, "pairings", false, "layout", "partial");
                // exportNext overwrites schemaVersion and requires once all reads are in. SysEx
                // comes straight from the meta reply and needs no read of its own.
                exportNext(reads, 0, Json.object("format", "MIDIUM", "schemaVersion", 4, "kind", "presets", "model", session.model,
                        "firmware", session.version, "createdAt", Instant.now().toString(), "coverage", coverage,
                        "requires", Json.object("messageDelay", 1, "longRelease", 1, "expRestore", 1),
                        "payload", Json.object("banks", banks, "globals", globals, "external", new JSONArray(), "sysex", selection.optBoolean("sysex") ? meta.getJSONArray("sysex") : new JSONArray())), meta, token);
            } catch (Exception error) { cancel(); error(error.getMessage()); }
        });
    }

    /**
     * One queued export request; fields that do not apply to its scope are 0, so global and
     * external reads have bank 0.
     */
    private record Read(String path, String scope, int bank, int page, int profile, int index) {}

    /**
     * Walks the queue one read at a time, with each reply starting the next step, and builds,
     * signs and saves the file after the last one.
     */
    private void exportNext(List<Read> reads, int index, JSONObject backup, JSONObject meta, int token) {
        if (token != epoch) return;
        if (index == reads.size()) {
            try {
                // The schema version is lowered to the oldest one that can hold the features actually used.
                Set<String> features = NativePresetCodec.features(backup.opt("payload"));
                // For example, features {expRestore} give version 3 and requires {expRestore:1};
                // features {longRelease} give version 4 and requires {messageDelay:1,
                // longRelease:1}; no features give version 2, and then requires and the coverage
                // layout are removed.
                int version = features.contains("longRelease") || features.contains("messageDelay") ? 4 : features.contains("expRestore") ? 3 : 2;
                JSONObject requires = new JSONObject();
                if (version == 4) requires.put("messageDelay", 1);
                for (String feature : List.of("longRelease", "expRestore")) if (features.contains(feature)) requires.put(feature, 1);
                backup.put("schemaVersion", version);
                if (version >= 3) backup.put("requires", requires);
                else {
                    backup.remove("requires");
                    backup.getJSONObject("coverage").remove("layout");
                }
                // The backup_sign result is cast to String and saved as UTF-8 bytes.
                byte[] bytes = ((String) NativeRules.run(Json.object("op", "backup_sign", "model", session.model, "file", backup)))
                        .getBytes(StandardCharsets.UTF_8);
                // cancel before saving hides progress and raises the epoch, ending this run.
                cancel();
                activity.saveFile(session.model + "-Presets.MIDIUM", bytes);
            } catch (Exception error) { cancel(); error(error.getMessage()); }
            return;
        }
        // The counter is 1-based, so the first of 7 reads shows 1 / 7.
        status.setText(NativeLanguage.text("正在读取 " + (index + 1) + " / " + reads.size()));
        Read read = reads.get(index);
        String exportEncoding = meta.optString("exportEncoding");
        // Every queued path already has a query string, so the encoding is appended with an
        // ampersand, and only when the meta exportEncoding starts with compact.
        request(read.path + (exportEncoding.startsWith("compact") ? "&encoding=" + exportEncoding : ""), null, token, data -> {
            try {
                JSONObject detail = NativePresetCodec.expand(data);
                JSONObject payload = backup.getJSONObject("payload");
                if (!detail.optString("scope").equals(read.scope)) throw new IOException("备份范围不匹配");
                JSONArray banks = payload.getJSONArray("banks");
                JSONObject bank = null;
                // Finds the bank entry created in exportStart, the last match winning; for global
                // and external reads it stays null and is not used.
                for (int i = 0; i < banks.length(); i++) if (banks.getJSONObject(i).optInt("bank") == read.bank) bank = banks.getJSONObject(i);
                if (read.bank > 0 && detail.optInt("bank") != read.bank) throw new IOException("备份 Bank 不匹配");
                if (read.scope.equals("global")) {
                    // A global entry needs its own index echoed back and an actionMask from 0 to
                    // 63 inclusive.
                    if (detail.optInt("index", -1) != read.index || detail.optInt("actionMask", -1) < 0 || detail.optInt("actionMask") > 63) throw new IOException("全局动作不完整");
                    payload.getJSONArray("globals").put(Json.object("index", read.index, "actionMask", detail.get("actionMask"), "preset", detail.getJSONObject("preset")));
                } else {
                    JSONArray presets = detail.getJSONArray("presets");
                    // Expected preset counts are switchCount for main, comboCount for combo, 2 for
                    // external, 4 for extension profiles 0 and 1, and 6 for profiles 2 and 3.
                    int expected = read.scope.equals("main") ? meta.optInt("switchCount")
                            : read.scope.equals("combo") ? meta.optInt("comboCount")
                            : read.scope.equals("external") ? 2 : read.profile < 2 ? 4 : 6;
                    if (presets.length() != expected) throw new IOException("预设数据不完整");
                    switch (read.scope) {
                        case "main" -> {
                            if (detail.optInt("page") != read.page) throw new IOException("备份页面不匹配");
                            // Both page reads of a bank write name and bpm, so the later page's
                            // values are kept.
                            bank.put("name", detail.get("name"));
                            bank.put("bpm", detail.get("bpm"));
                            bank.getJSONArray("pages").put(Json.object("page", read.page, "presets", presets));
                        }
                        // Replaces the empty combos array that exportStart put in the bank entry.
                        case "combo" -> bank.put("combos", presets);
                        case "extension" -> {
                            if (detail.optInt("profile", -1) != read.profile) throw new IOException("扩展组不匹配");
                            bank.getJSONArray("extensions").put(Json.object("profile", read.profile, "presets", presets));
                        }
                        case "external" -> payload.put("external", presets);
                    }
                }
                // The queue advances only after a read is stored; any failure cancels the whole
                // export.
                exportNext(reads, index + 1, backup, meta, token);
            } catch (Exception error) { cancel(); error(error.getMessage()); }
        });
    }

    /**
     * Rejects input over 33554432 bytes (32 MiB) before decoding; the text is parsed only if
     * backup_validate returns without throwing.
     */
    static JSONObject verify(byte[] bytes, String model) throws Exception {
        if (bytes.length > 33554432) throw new IOException("文件过大");
        String text = new String(bytes, StandardCharsets.UTF_8);
        NativeRules.run(Json.object("op", "backup_validate", "model", model, "text", text));
        return new JSONObject(text);
    }

    /**
     * Picks a file, reads it fully, verifies it and shows the picker in restore mode; confirming
     * builds jobs and asks before overwriting, and the positive button leads to preflight.
     */
    void importFile() {
        activity.pick("application/octet-stream", uri -> {
            try {
                byte[] bytes;
                try (InputStream input = activity.getContentResolver().openInputStream(uri); ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[8192];
                    int read;
                    while ((read = input.read(chunk)) != -1) {
                        // The cap is enforced during the copy, so an oversized file stops as soon
                        // as one more chunk would pass 33554432 bytes.
                        if (buffer.size() + read > 33554432) throw new IOException("文件过大");
                        buffer.write(chunk, 0, read);
                    }
                    bytes = buffer.toByteArray();
                }
                JSONObject backup = verify(bytes, session.model);
                choose(backup, selection -> {
                    try {
                        // Jobs are built before the dialog, so a selection the rules reject
                        // reports its error without asking first.
                        List<Job> jobs = selectedJobs(backup, selection);
                        new MaterialAlertDialogBuilder(activity).setTitle(NativeLanguage.text("恢复备份"))
                                .setMessage(NativeLanguage.text("覆盖所选内容？"))
                                .setNegativeButton(NativeLanguage.text("取消"), null)
                                .setPositiveButton(NativeLanguage.text("恢复"), (dialog, which) -> preflight(backup, selection, jobs)).show();
                    } catch (Exception error) { error(error.getMessage()); }
                });
            } catch (Exception error) { error(error.getMessage()); }
        });
    }

    /**
     * Request fields for one import step without the preset, plus the encoded preset packet, or
     * null when the step carries no preset.
     */
    private record Job(JSONObject fields, byte[] packet) {}

    private static List<Job> selectedJobs(JSONObject backup, JSONObject selection) throws Exception {
        JSONArray values = (JSONArray) NativeRules.run(Json.object("op", "backup_jobs", "file", backup, "selection", selection));
        List<Job> jobs = new ArrayList<>();
        for (int index = 0; index < values.length(); index++) {
            // Reparsing from text gives a separate object, so removing preset does not touch the
            // rules result.
            JSONObject fields = new JSONObject(values.getJSONObject(index).toString());
            JSONObject preset = fields.optJSONObject("preset");
            fields.remove("preset");
            jobs.add(new Job(fields, preset == null ? null : NativePresetCodec.packet(preset)));
        }
        return jobs;
    }

    /**
     * Checks the model, starts a new epoch, loads meta and then capabilities, validates the jobs
     * against them and starts importNext.
     */
    private void preflight(JSONObject backup, JSONObject selection, List<Job> jobs) {
        if (!backup.optString("model").equals(session.model)) {
            error("备份型号与当前连接不一致");
            return;
        }
        int token = ++epoch;
        progress("导入预设");
        request("/api/preset_export?scope=meta", null, token, meta ->
                request("/api/preset_import", Json.object("op", "capabilities"), token, capabilities -> {
            try {
                if (!capabilities.optString("model").equals(session.model) || capabilities.optInt("presetImport") != 1) throw new IOException("固件不支持导入");
                JSONObject deviceSettings = session.state.optJSONObject("deviceSettings");
                // Runs backup_jobs again to scan the raw presets; if any uses POD, the device
                // settings must report podSupport or have a podMode key.
                if (NativePresetCodec.features(NativeRules.run(Json.object("op", "backup_jobs", "file", backup, "selection", selection))).contains("pod") && (deviceSettings == null || (!deviceSettings.optBoolean("podSupport") && !deviceSettings.has("podMode")))) throw new IOException("所选预设包含 POD 消息，请先更新固件");
                JSONObject requires = backup.optJSONObject("requires");
                // A requirement counts as supported when the capability is boolean true or the
                // integer 1.
                if (requires != null) for (String requirement : List.of("messageDelay", "expRestore")) {
                    if (requires.optInt(requirement) == 1 && !capabilities.optBoolean(requirement) && capabilities.optInt(requirement) != 1) throw new IOException("请更新支持此备份的固件");
                }
                for (Job job : jobs) {
                    String scope = job.fields.optString("scope");
                    if (scope.isEmpty()) continue;
                    // Same per-scope sizes as export, with globals spanning switches plus combos;
                    // with 6 switches, main index 6 is rejected. Jobs without a scope skip this
                    // check.
                    int limit = scope.equals("main") ? meta.optInt("switchCount") : scope.equals("combo") ? meta.optInt("comboCount")
                            : scope.equals("global") ? meta.optInt("switchCount") + meta.optInt("comboCount")
                            : scope.equals("external") ? 2 : job.fields.optInt("profile") < 2 ? 4 : 6;
                    int index = job.fields.optInt("index", -1);
                    if (index < 0 || index >= limit) throw new IOException("备份包含不支持的踩钉");
                }
                // When capabilities don't report long-release support, probe a preset detail for the field instead.
                if (jobs.stream().anyMatch(job -> job.packet != null && job.packet[3] == 0x33) && !capabilities.optBoolean("longRelease")) {
                    // The probe reads index 0 of the current bank and page from session state,
                    // each defaulting to 1.
                    request("/api/preset_detail?scope=main&index=0&profile=0&bank=" + session.state.optInt("bank", 1)
                            + "&page=" + session.state.optInt("page", 1), null, token, detail -> {
                        JSONObject preset = detail.optJSONObject("preset");
                        JSONObject actions = preset == null ? null : preset.optJSONObject("actions");
                        if (actions == null || !actions.has("longRelease")) {
                            cancel();
                            error("请更新支持长按释放的固件");
                        } else importNext(jobs, 0, token);
                    });
                    return;
                }
                importNext(jobs, 0, token);
            } catch (Exception error) { cancel(); error(error.getMessage()); }
        }));
    }

    /**
     * Runs jobs one at a time; after the last, it cancels to reset the UI, refreshes the session
     * and reports completion through error.
     */
    private void importNext(List<Job> jobs, int index, int token) {
        if (token != epoch) return;
        if (index == jobs.size()) {
            cancel();
            session.refresh();
            error("导入完成");
            return;
        }
        status.setText(NativeLanguage.text("正在导入 " + (index + 1) + " / " + jobs.size()));
        Job job = jobs.get(index);
        try {
            // Works on a copy, so added keys such as model and op never change job.fields.
            JSONObject base = new JSONObject(job.fields.toString());
            base.put("model", session.model);
            // A job without a packet is sent as a single request, then the next job starts.
            if (job.packet == null) {
                request("/api/preset_import", base, token, ignored -> importNext(jobs, index + 1, token));
                return;
            }
            // begin announces the packet size and CRC; a token of 1 or more in the reply opens the
            // device session used by the chunks.
            base.put("op", "begin");
            base.put("size", job.packet.length);
            base.put("crc", NativePresetCodec.crc(job.packet));
            // A begin reply that comes after a cancel still reaches importChunk, which closes the
            // session it opened.
            session.request("/api/preset_import", base, new Reply() {
                public void ok(Object value) {
                    long importToken = ((JSONObject) value).optLong("token");
                    if (importToken < 1) {
                        if (token == epoch) { cancel(); error("导入初始化失败"); }
                    } else {
                        // Recording the token lets cancel close this device session while chunks
                        // are in flight.
                        if (token == epoch) currentToken = importToken;
                        importChunk(jobs, index, job.packet, 0, importToken, token);
                    }
                }
                public void fail(String message) { if (token == epoch) { cancel(); error(message); } }
            });
        } catch (Exception error) { cancel(); error(error.getMessage()); }
    }

    /**
     * Sends the packet in hex chunks one after another, checking each acknowledgement, and commits
     * when the offset reaches the end.
     */
    private void importChunk(List<Job> jobs, int index, byte[] packet, int offset, long importToken, int requestToken) {
        if (requestToken != epoch) {
            // A stale run closes its own device session here, because cancel only knows
            // currentToken.
            session.request("/api/preset_import", Json.object("op", "cancel", "token", importToken), new Reply() {
                public void ok(Object value) {}
                public void fail(String message) {}
            });
            return;
        }
        // This also holds for a zero-length packet, which goes straight to commit.
        if (offset == packet.length) {
            request("/api/preset_import", Json.object("op", "commit", "token", importToken), requestToken, data -> {
                // The commit reply clears currentToken before the next job, so a later cancel does
                // not target a finished session.
                currentToken = 0;
                importNext(jobs, index + 1, requestToken);
            });
            return;
        }
        // Larger chunks when the device reports a big receive window.
        int chunkSize = session.capabilities.optInt("rxWindow") >= 8192 ? 768 : 64;
        // For example, a 2000-byte packet with 768-byte chunks is sent at offsets 0, 768 and 1536,
        // with ends 768, 1536 and 2000.
        int end = Math.min(offset + chunkSize, packet.length);
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte; masking with 0xff keeps negative bytes in the range 0
        // to 255.
        for (int i = offset; i < end; i++) hex.append(String.format(Locale.ROOT, "%02x", packet[i] & 0xff));
        request("/api/preset_import", Json.object("op", "chunk", "token", importToken, "offset", offset, "hex", hex.toString()), requestToken, data -> {
            // The device's received count must equal this chunk's end; any mismatch stops the
            // import and does not retry.
            if (data.optInt("received", -1) != end) {
                cancel();
                error("导入位置不一致，已停止");
                return;
            }
            importChunk(jobs, index, packet, end, importToken, requestToken);
        });
    }

}
