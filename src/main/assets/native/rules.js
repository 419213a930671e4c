// The app's own rules, run by NativeRules in Rhino. NativeRules.run takes the JSON text of a
// request {op, ...} and returns {"ok":true,"result":...} or {"ok":false,"error":"..."}.
// Written for Rhino 1.7.15: no class syntax, no default parameters, and no const inside loops
// (Rhino keeps the first value of a const declared in a loop body).
var NativeRules = (function () {
  const FORMAT = "MIDIUM_PRESET_BACKUP";
  const ACTIONS = ["press", "release", "long", "double", "disengage", "longRelease"];
  const CATEGORIES = ["main", "combo", "extension", "global", "external", "sysex"];
  const MODES = ["OFF", "KPP", "NANO", "POD_BLACK", "GP", "POCKET", "SMART", "TONEX", "SPARK", "ZOOM", "QC"];
  // Kind ids of the message types a device template can hold.
  const KINDS = { PC: 0, CC: 1, CC_TOGGLE: 2 };
  // The boolean settings the AI may switch, and the state object each lives in.
  const TOGGLES = {
    footswitchFeedbackEnabled: "deviceSettings", tapTileFlashEnabled: "deviceSettings",
    espNowEnabled: "deviceSettings", dynamicColorEnabled: "deviceSettings",
    resetOtherFootswitchCycles: "deviceSettings", loopView: "deviceSettings",
    clockSendEnabled: "midiSettings", tapFlashEnabled: "midiSettings"
  };
  const SETTING_PATHS = { deviceSettings: "/api/set_device_settings", midiSettings: "/api/set_midi_settings" };
  const REMOTE_FIELDS = ["enabled", "cc", "value", "bank", "page", "foot", "action"];
  const INVALID = "备份文件无效";
  const ALTERED = "备份文件已被修改";
  const MISMATCH = "备份内容与声明不符";

  // A refusal carries its user-facing message; any other exception reads as invalid input.
  function fail(message) {
    throw { rule: message };
  }

  function isObject(value) {
    return value !== null && typeof value === "object" && !Array.isArray(value);
  }

  function object(value, message) {
    if (!isObject(value)) fail(message);
    return value;
  }

  function list(value, message) {
    if (!Array.isArray(value)) fail(message);
    return value;
  }

  function whole(value, min, max, message) {
    if (typeof value !== "number" || value % 1 !== 0 || value < min || value > max) fail(message);
    return value;
  }

  function copy(value) {
    return JSON.parse(JSON.stringify(value));
  }

  // Like org.json's optInt: numbers and numeric strings are truncated, anything else is the fallback.
  function integer(value, fallback) {
    let number = typeof value === "number" || typeof value === "string" && value.trim() !== "" ? Number(value) : NaN;
    return isFinite(number) ? Math.trunc(number) : fallback;
  }

  function flag(value) {
    return value === true || value === 1 || value === "1" || value === "true";
  }

  function switchCount(model) {
    return model === "MIDIUM6" ? 6 : 4;
  }

  // A name of at most max UTF-8 bytes without control characters.
  function name(value, max, message) {
    if (typeof value !== "string" || value === "" || /[\x00-\x1f\x7f]/.test(value)) fail(message);
    if (unescape(encodeURIComponent(value)).length > max) fail(message);
    return value;
  }

  // CRC-32 (as java.util.zip.CRC32) of the UTF-8 bytes of text. Rhino's interpreter takes
  // microseconds per character, too slow for a backup of megabytes, so the text is taken in
  // pieces of 64 characters: a backup repeats few distinct pieces, and the CRC of each is kept
  // with its byte length. Since CRC-32 is linear, carrying the register over a piece of L bytes
  // is the register run through L zero bytes (a table per L) xor the piece's own CRC from zero.
  const CRC_TABLE = [];
  for (let n = 0; n < 256; n++) {
    let c = n;
    for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ c >>> 1 : c >>> 1;
    CRC_TABLE.push(c);
  }

  // One table of 4 x 256 entries that takes a register through length zero bytes, a quarter
  // for each byte of the register.
  function zeroTable(length) {
    let basis = [], table = [];
    for (let bit = 0; bit < 32; bit++) {
      let crc = 1 << bit;
      for (let i = 0; i < length; i++) crc = CRC_TABLE[crc & 255] ^ crc >>> 8;
      basis.push(crc);
    }
    for (let part = 0; part < 4; part++) {
      table.push(0);
      for (let j = 1; j < 256; j++) table.push(table[part * 256 + (j & j - 1)] ^ basis[part * 8 + 31 - Math.clz32(j & -j)]);
    }
    return table;
  }

  function crc32(text) {
    let pieces = new Map(), zeros = [], crc = -1, length = text.length, end;
    for (let start = 0; start < length; start = end) {
      end = start + 64 < length ? start + 64 : length;
      // A surrogate pair stays in one piece.
      if (end < length && (text.charCodeAt(end - 1) & 0xfc00) === 0xd800) end++;
      let piece = text.substring(start, end), known = pieces.get(piece);
      if (!known) {
        let bytes = unescape(encodeURIComponent(piece)), own = 0;
        for (let i = 0; i < bytes.length; i++) own = CRC_TABLE[(own ^ bytes.charCodeAt(i)) & 255] ^ own >>> 8;
        known = { crc: own, zeros: zeros[bytes.length] || (zeros[bytes.length] = zeroTable(bytes.length)) };
        pieces.set(piece, known);
      }
      let table = known.zeros;
      crc = table[crc & 255] ^ table[256 + (crc >>> 8 & 255)] ^ table[512 + (crc >>> 16 & 255)] ^ table[768 + (crc >>> 24)] ^ known.crc;
    }
    return ("0000000" + ((crc ^ -1) >>> 0).toString(16)).slice(-8);
  }

  // The features NativePresetCodec.features finds in value, looked for in its JSON text, where
  // a key cannot be mistaken for string contents (a quote inside a string is escaped). Only an
  // expression restore needs its message read. A backup's requires holds "longRelease":1,
  // never an object, so the text of the whole file can be given.
  function features(text, value) {
    let found = {};
    if (/"longRelease":\{/.test(text)) found.longRelease = true;
    if (/"delayMs":[1-9]/.test(text)) found.messageDelay = true;
    if (/"kindId":22[,}]/.test(text)) found.pod = true;
    if (/"kindId":21[,}]/.test(text) && restores(value)) found.expRestore = true;
    return found;
  }

  function restores(value) {
    if (Array.isArray(value)) return value.some(restores);
    if (!isObject(value)) return false;
    if (integer(value.kindId, -1) === 21 && (integer(value.channel, 0) & 192) === 128) return true;
    return Object.keys(value).some(key => restores(value[key]));
  }

  function sameNumbers(values, expected) {
    return Array.isArray(values) && values.length === expected.length && values.every((value, index) => value === expected[index]);
  }

  function ascending(values, max) {
    list(values, MISMATCH).forEach((value, index) => {
      whole(value, 1, max, MISMATCH);
      if (index > 0 && value <= values[index - 1]) fail(MISMATCH);
    });
    return values;
  }

  function presets(value, count) {
    if (!Array.isArray(value) || value.length !== count || !value.every(isObject)) fail(MISMATCH);
  }

  // Checks that a backup is what NativeBackup builds: its schema version and requires follow the
  // features used, and its coverage matches the payload.
  function checkBackup(file, model, text) {
    object(file, INVALID);
    if (file.format !== FORMAT || file.kind !== "presets") fail("不是 MIDIUM 预设备份");
    if (file.model !== model) fail("备份型号与当前连接不一致");
    if ([2, 3, 4].indexOf(file.schemaVersion) < 0) fail("备份版本不受支持");
    if (typeof file.firmware !== "string" || typeof file.createdAt !== "string") fail(INVALID);
    let coverage = object(file.coverage, INVALID), payload = object(file.payload, INVALID);
    let found = features(text, payload);
    let version = found.longRelease || found.messageDelay ? 4 : found.expRestore ? 3 : 2;
    let requires = {};
    if (version === 4) requires.messageDelay = 1;
    if (found.longRelease) requires.longRelease = 1;
    if (found.expRestore) requires.expRestore = 1;
    if (file.schemaVersion !== version) fail(MISMATCH);
    if (version >= 3 ? !sameKeys(file.requires, requires) : "requires" in file) fail(MISMATCH);
    let keys = CATEGORIES.concat(["banks", "pages", "comboCount", "deviceSettings", "credentials", "pairings"]);
    if (version >= 3) keys.push("layout");
    if (!sameKeys(coverage, keys) || version >= 3 && coverage.layout !== "partial") fail(MISMATCH);
    if (coverage.deviceSettings !== false || coverage.credentials !== false || coverage.pairings !== false) fail(MISMATCH);
    CATEGORIES.forEach(key => { if (typeof coverage[key] !== "boolean") fail(MISMATCH); });
    if (!CATEGORIES.some(key => coverage[key])) fail(MISMATCH);
    let banks = ascending(coverage.banks, 16), pages = ascending(coverage.pages, 2);
    let combos = whole(coverage.comboCount, 0, 16, MISMATCH), switches = switchCount(model);
    if ((coverage.main || coverage.combo || coverage.extension) !== banks.length > 0) fail(MISMATCH);
    if (coverage.main !== pages.length > 0) fail(MISMATCH);
    let items = list(payload.banks, MISMATCH);
    if (!sameNumbers(items.map(item => isObject(item) ? item.bank : null), banks)) fail(MISMATCH);
    items.forEach(item => {
      if (!sameNumbers(list(item.pages, MISMATCH).map(page => isObject(page) ? page.page : null), coverage.main ? pages : [])) fail(MISMATCH);
      item.pages.forEach(page => presets(page.presets, switches));
      if (coverage.main && (typeof item.name !== "string" || typeof item.bpm !== "number")) fail(MISMATCH);
      presets(item.combos, coverage.combo ? combos : 0);
      let profiles = list(item.extensions, MISMATCH);
      if (!sameNumbers(profiles.map(group => isObject(group) ? group.profile : null), coverage.extension ? [0, 1, 2, 3] : [])) fail(MISMATCH);
      profiles.forEach(group => presets(group.presets, group.profile < 2 ? 4 : 6));
    });
    let globals = list(payload.globals, MISMATCH);
    if (globals.length !== (coverage.global ? switches + combos : 0)) fail(MISMATCH);
    globals.forEach((item, index) => {
      if (!isObject(item) || item.index !== index || !isObject(item.preset)) fail(MISMATCH);
      whole(item.actionMask, 0, 63, MISMATCH);
    });
    presets(payload.external, coverage.external ? 2 : 0);
    if (list(payload.sysex, MISMATCH).length > 0 && !coverage.sysex) fail(MISMATCH);
  }

  // Whether value is an object with exactly the given keys (an array of names, or the keys and
  // values of an object).
  function sameKeys(value, expected) {
    if (!isObject(value)) return false;
    let names = Array.isArray(expected) ? expected : Object.keys(expected);
    let keys = Object.keys(value);
    return keys.length === names.length && names.every(key => key in value && (Array.isArray(expected) || value[key] === expected[key]));
  }

  // The signed file is the JSON text of the backup with one more key at the end, signature,
  // holding the CRC-32 of the JSON text without it.
  function backupSign(input) {
    let file = object(input.file, INVALID);
    if (file.format === "MIDIUM") file.format = FORMAT;
    delete file.signature;
    let body = JSON.stringify(file);
    checkBackup(file, input.model, body);
    return body.slice(0, -1) + ',"signature":' + JSON.stringify({ algorithm: "CRC-32", value: crc32(body) }) + "}";
  }

  function backupValidate(input) {
    let text = input.text, file;
    if (typeof text !== "string") fail(INVALID);
    try {
      file = JSON.parse(text);
    } catch (error) {
      fail(INVALID);
    }
    object(file, INVALID);
    if (file.format !== FORMAT) fail("不是 MIDIUM 预设备份");
    if (file.model !== input.model) fail("备份型号与当前连接不一致");
    let signature = file.signature, tail = ',"signature":' + JSON.stringify(signature) + "}";
    if (!isObject(signature) || signature.algorithm !== "CRC-32" || !text.endsWith(tail)) fail("备份缺少校验信息");
    // Any text the JSON form does not give back exactly (spacing, order, escapes) is a change.
    if (JSON.stringify(file) !== text || crc32(text.slice(0, -tail.length) + "}") !== signature.value) fail(ALTERED);
    delete file.signature;
    checkBackup(file, input.model, text);
    return true;
  }

  // The preset_import requests that restore the chosen part of a validated backup, bank by bank,
  // then the shared actions, the EXT presets and the SysEx slots.
  function backupJobs(input) {
    let file = object(input.file, INVALID), selection = object(input.selection, INVALID);
    let coverage = object(file.coverage, INVALID), payload = object(file.payload, INVALID);
    let banks = list(selection.banks, INVALID), pages = list(selection.pages, INVALID);
    CATEGORIES.forEach(key => { if (selection[key] && !coverage[key]) fail("备份不包含所选内容"); });
    if (!banks.every(bank => coverage.banks.indexOf(bank) >= 0) || !pages.every(page => coverage.pages.indexOf(page) >= 0)) fail("备份不包含所选内容");
    if (selection.comboCount !== coverage.comboCount) fail("备份组合键数量不符");
    let jobs = [];
    payload.banks.forEach(item => {
      if (banks.indexOf(item.bank) < 0) return;
      if (selection.main) {
        jobs.push({ op: "bankmeta", bank: item.bank, name: item.name, bpm: item.bpm });
        item.pages.forEach(page => {
          if (pages.indexOf(page.page) < 0) return;
          page.presets.forEach((preset, index) => jobs.push({ scope: "main", bank: item.bank, page: page.page, index: index, preset: preset }));
        });
      }
      if (selection.combo) item.combos.forEach((preset, index) => jobs.push({ scope: "combo", bank: item.bank, index: index, preset: preset }));
      if (selection.extension) item.extensions.forEach(group => group.presets.forEach((preset, index) =>
        jobs.push({ scope: "extension", bank: item.bank, profile: group.profile, index: index, preset: preset })));
    });
    if (selection.global) payload.globals.forEach(item => jobs.push({ scope: "global", index: item.index, actionMask: item.actionMask, preset: item.preset }));
    if (selection.external) payload.external.forEach((preset, index) => jobs.push({ scope: "external", index: index, preset: preset }));
    if (selection.sysex) payload.sysex.forEach((slot, index) => jobs.push(Object.assign({}, slot, { op: "sysex", index: index })));
    if (jobs.length === 0) fail("没有可恢复的内容");
    return jobs;
  }

  function currentMode(state) {
    let settings = isObject(state.deviceSettings) ? state.deviceSettings : {};
    return typeof settings.specialMode === "string" && settings.specialMode !== "" ? settings.specialMode : "OFF";
  }

  // The special modes offered, as the processor menu offers them.
  function modes(settings) {
    let supported = Array.isArray(settings.processorModes) ? settings.processorModes : null;
    return MODES.filter(mode => mode === "OFF" || (supported ? supported.indexOf(mode) >= 0 : mode !== "POD_BLACK" || settings.podSupport === true));
  }

  function remoteRow(row) {
    let result = {};
    REMOTE_FIELDS.forEach(key => { result[key] = key === "enabled" ? flag(row[key]) : integer(row[key], 0); });
    return result;
  }

  function describeMessage(message) {
    let text = `${message.type} ${message.channel}/${message.number}/${message.value}`;
    return message.delayMs > 0 ? `${text} 延迟${message.delayMs}ms` : text;
  }

  function describePreset(label, preset) {
    let parts = [];
    ACTIONS.forEach(action => {
      let item = isObject(preset.actions) ? preset.actions[action] : null;
      if (!isObject(item) || !Array.isArray(item.messages)) return;
      let used = item.messages.map((message, slot) => isObject(message) && message.enabled ? `#${slot + 1} ${describeMessage(message)}` : null).filter(text => text);
      if (used.length > 0) parts.push(`${action}${item.cycleEnabled ? "(循环)" : ""}: ${used.join("，")}`);
    });
    return ` ${label}「${preset.name}」${preset.color}${parts.length > 0 ? " " + parts.join("；") : ""}`;
  }

  // What the AI is told about the pedal, and the settings ai_prepare checks against.
  function context(input) {
    let state = object(input.state, "踏板状态无效"), pages = list(input.pages, "踏板状态无效");
    let device = isObject(state.deviceSettings) ? state.deviceSettings : {};
    let midi = isObject(state.midiSettings) ? state.midiSettings : {};
    let bank = integer(state.bank, 1);
    let names = Array.isArray(state.bankNames) ? state.bankNames : [], bpms = Array.isArray(state.bankBpms) ? state.bankBpms : [];
    let toggles = {};
    Object.keys(TOGGLES).forEach(key => {
      let group = TOGGLES[key] === "midiSettings" ? midi : device;
      if (typeof group[key] === "boolean") toggles[key] = group[key];
    });
    let settings = {
      mode: currentMode(state), modes: modes(device), model: input.model, bank: bank,
      bankName: typeof names[bank - 1] === "string" ? names[bank - 1] : String(state.bankName || ""),
      bpm: integer(bpms[bank - 1], 0), bankCount: integer(state.bankCount, bank), page: integer(state.page, 1),
      messageDelay: state.messageDelaySupport === true, toggles: toggles
    };
    if (isObject(input.mappings)) settings.remote = list(input.mappings.items, "外部 MIDI 控制无效").map(remoteRow);
    let lines = [`型号 ${input.model}，固件 ${input.firmware}，Bank ${bank}「${settings.bankName}」，BPM ${settings.bpm}，当前 Page ${settings.page}`,
      `专用模式：${settings.mode}（可选：${settings.modes.join("、")}）`];
    pages.forEach(entry => {
      lines.push(entry.scope === "combo" ? "组合键：" : `Page ${entry.page}：`);
      entry.presets.forEach((preset, index) => lines.push(describePreset(entry.scope === "combo" ? String(index + 1) : String.fromCharCode(65 + index), preset)));
    });
    lines.push("开关：" + Object.keys(toggles).map(key => `${key} ${toggles[key] ? "开" : "关"}`).join("，"));
    if (settings.remote) {
      lines.push("外部 MIDI 控制：" + settings.remote.map((row, index) => row.enabled
        ? `${index + 1}. CC ${row.cc}/${row.value} → Bank ${row.bank} · Page ${row.page} · 踩钉 ${row.foot + 1} · 动作 ${row.action}`
        : `${index + 1}. 未启用`).join("；"));
    }
    let devices = Array.isArray(input.devices) ? input.devices : [];
    if (devices.length > 0) lines.push("已用设备模板：" + devices.join("、"));
    return { summary: lines.join("\n"), devices: devices, settings: settings };
  }

  function emptySlot(message, slot) {
    if (!isObject(message) || message.enabled) return false;
    if (["delayMs", "cycleGroup", "triggerColor"].some(key => integer(message[key], 0) !== 0)) return false;
    if (["triggerName", "title", "heading"].some(key => typeof message[key] === "string" && message[key] !== "")) return false;
    return integer(message.channel, 1) === 1 && integer(message.value, 0) === 0
      && (message.type === "CC" && integer(message.number, 0) === 0 || message.type === "PC" && integer(message.number, 0) === slot + 1);
  }

  function blankMessage() {
    return { enabled: false, type: "CC", kindId: 1, channel: 1, number: 0, value: 0, cycleGroup: 0, delayMs: 0, triggerName: "", triggerColor: 0 };
  }

  // Checks the AI's operations against the context and the device catalogs, and turns them into
  // whole presets to write, control requests and an optional special mode.
  function prepare(input) {
    let answer = object(input.answer, "AI 方案无效"), context = object(input.context, "AI 方案无效");
    let settings = object(context.settings, "AI 方案无效"), pages = list(input.pages, "AI 方案无效");
    let operations = list(answer.operations, "AI 方案无效");
    let catalogs = Array.isArray(input.catalogs) ? input.catalogs : [];
    let sources = Array.isArray(input.verifiedSources) ? input.verifiedSources : [];
    let edits = {}, order = [], controlJobs = [], planned = [], seen = {}, rows = {}, mode = null;

    // The preset an operation edits, copied once per foot so several operations add up.
    function target(op) {
      let scope = op.scope === undefined ? "main" : op.scope;
      if (scope !== "main" && scope !== "combo") fail("范围无效");
      let page = scope === "combo" || op.page === undefined ? 1 : whole(op.page, 1, 2, "页面无效");
      let entry = pages.find(item => (item.scope || "main") === scope && item.page === page);
      if (!entry) fail("页面无效");
      let foot = whole(op.foot, 0, entry.presets.length - 1, "踩钉无效");
      let key = `${scope}/${page}/${foot}`;
      if (!edits[key]) {
        edits[key] = { scope: scope, bank: settings.bank, page: page, index: foot, preset: copy(entry.presets[foot]) };
        order.push(key);
      }
      return { op: op.op, scope: scope, page: page, foot: foot, job: edits[key] };
    }

    function action(op, job) {
      let name = op.action === undefined ? "press" : op.action;
      if (ACTIONS.indexOf(name) < 0 || !isObject(job.preset.actions[name])) fail("动作无效");
      return job.preset.actions[name];
    }

    function slot(op, item) {
      whole(op.slot, 0, item.messages.length - 1, "消息位置无效");
      return op.slot;
    }

    function once(key) {
      if (seen[key]) fail("重复的修改");
      seen[key] = true;
    }

    function check(op) {
      let edit, item, result;
      switch (op.op) {
        case "release_single": {
          edit = target(op);
          let press = action({ action: "press" }, edit.job), release = action({ action: "release" }, edit.job);
          if (!press.messages.some(message => message.enabled)) fail("单击动作没有消息");
          if (release.messages.some(message => message.enabled)) fail("释放动作已有消息");
          release.messages = press.messages;
          release.cycleEnabled = press.cycleEnabled;
          press.messages = press.messages.map(() => blankMessage());
          press.cycleEnabled = false;
          return strip(edit);
        }
        case "preset": {
          edit = target(op);
          if (op.name === undefined && op.color === undefined) fail("没有要修改的名称或颜色");
          result = strip(edit);
          if (op.name !== undefined) edit.job.preset.name = result.name = name(op.name, 9, "名称过长或包含无效字符");
          if (op.color !== undefined) {
            if (typeof op.color !== "string" || !/^#[0-9a-fA-F]{6}$/.test(op.color)) fail("颜色格式无效");
            edit.job.preset.color = result.color = op.color;
          }
          return result;
        }
        case "cycle":
          edit = target(op);
          item = action(op, edit.job);
          if (typeof op.enabled !== "boolean") fail("开关无效");
          item.cycleEnabled = op.enabled;
          return Object.assign(strip(edit), { action: op.action || "press", enabled: op.enabled });
        case "delay": {
          edit = target(op);
          item = action(op, edit.job);
          let index = slot(op, item);
          if (!settings.messageDelay) fail("固件不支持消息延迟");
          whole(op.delayMs, 0, 60000, "延迟范围为 0–60000 ms");
          if (!item.messages[index].enabled) fail("消息未启用");
          item.messages[index].delayMs = op.delayMs;
          return Object.assign(strip(edit), { action: op.action || "press", slot: index, delayMs: op.delayMs });
        }
        case "delete": {
          edit = target(op);
          item = action(op, edit.job);
          let index = slot(op, item);
          item.messages.splice(index, 1);
          item.messages.push(blankMessage());
          return Object.assign(strip(edit), { action: op.action || "press", slot: index });
        }
        case "message":
          return message(op);
        case "bank_name":
          once("bank_name");
          controlJobs.push({ kind: "bank_name", bank: settings.bank, name: name(op.name, 21, "名称过长或包含无效字符"), previous: settings.bankName });
          return { op: op.op, name: op.name };
        case "mode":
          once("mode");
          if (settings.modes.indexOf(op.mode) < 0) fail("专用模式不可用");
          if (op.mode !== settings.mode) mode = { mode: op.mode };
          return { op: op.op, mode: op.mode };
        case "toggle":
          if (typeof op.key !== "string" || !(op.key in settings.toggles)) fail("不支持的开关");
          if (typeof op.enabled !== "boolean") fail("开关无效");
          once("toggle/" + op.key);
          controlJobs.push({ kind: "toggle", key: op.key, enabled: op.enabled, previous: settings.toggles[op.key] });
          return { op: op.op, key: op.key, enabled: op.enabled };
        case "remote":
          return remote(op);
      }
      fail("不支持的操作");
    }

    function strip(edit) {
      return { op: edit.op, scope: edit.scope, page: edit.page, foot: edit.foot };
    }

    // A device template command written into the first empty message slot, or a given slot.
    function message(op) {
      let edit = target(op), item = action(op, edit.job);
      whole(op.device, 0, 65535, "设备编号无效");
      let catalog = catalogs.find(entry => entry.device === op.device);
      let command = catalog && Array.isArray(catalog.items) ? catalog.items.find(entry => isObject(entry) && entry.id === op.command) : null;
      if (!command) fail("设备模板中没有此指令");
      if (!(command.type in KINDS)) fail("模板类型不支持");
      let value = whole(op.value, integer(command.min, 0), integer(command.max, 127), "指令数值超出范围");
      let channel = op.channel === undefined ? 1 : whole(op.channel, 1, 16, "MIDI 通道无效");
      let index = op.slot === undefined ? item.messages.findIndex((entry, position) => emptySlot(entry, position)) : slot(op, item);
      if (index < 0) fail("没有空闲的消息位置");
      let pc = command.type === "PC";
      let written = { enabled: true, type: command.type, kindId: KINDS[command.type], channel: channel,
        number: pc ? value : integer(command.number, 0), value: pc ? 0 : value, cycleGroup: 0, delayMs: 0 };
      if (edit.scope === "main") {
        written.triggerName = "";
        written.triggerColor = 0;
      }
      item.messages[index] = written;
      return Object.assign(strip(edit), { action: op.action || "press", slot: index, device: op.device, command: op.command,
        type: command.type, number: written.number, value: written.value, channel: channel });
    }

    // An external MIDI control row: the enabled row with the same CC and value, else the first
    // unused one.
    function remote(op) {
      if (!Array.isArray(settings.remote)) fail("踏板不支持外部 MIDI 控制");
      let row = {
        enabled: true, cc: whole(op.cc, 0, 127, "CC 无效"), value: whole(op.value, 0, 127, "触发值无效"),
        bank: whole(op.bank, 1, Math.max(1, settings.bankCount), "Bank 无效"),
        page: op.page === undefined ? 1 : whole(op.page, 1, 2, "页面无效"),
        foot: whole(op.foot, 0, switchCount(settings.model) - 1, "踩钉无效"),
        action: op.action === undefined ? 0 : whole(op.action, 0, 5, "动作无效")
      };
      if (settings.model === "MIDIUM6" && (row.cc === 20 || row.cc === 21)) fail("CC20 / CC21 已保留给音频 Loop");
      let index = settings.remote.findIndex((entry, position) => !rows[position] && entry.enabled && entry.cc === row.cc && entry.value === row.value);
      if (index < 0) index = settings.remote.findIndex((entry, position) => !rows[position] && !entry.enabled);
      if (index < 0) fail("外部 MIDI 控制已满");
      rows[index] = true;
      controlJobs.push(Object.assign({ kind: "remote", row: index, previous: settings.remote[index] }, row));
      return Object.assign({ op: op.op }, row);
    }

    operations.forEach((op, index) => {
      try {
        planned.push(check(object(op, "不支持的操作")));
      } catch (error) {
        if (error && error.rule) fail(`方案第 ${index + 1} 项：${error.rule}`);
        throw error;
      }
    });
    let devices = Array.isArray(context.devices) ? context.devices.slice() : [];
    catalogs.forEach(entry => { if (devices.indexOf(entry.device) < 0) devices.push(entry.device); });
    let next = Object.assign({}, context, { devices: devices });
    let text = typeof answer.message === "string" && answer.message !== "" ? answer.message : "已生成方案";
    let links = sources.filter(source => isObject(source) && typeof source.url === "string")
      .map(source => typeof source.title === "string" && source.title !== "" ? `${source.title} ${source.url}` : source.url);
    if (links.length > 0) text += "\n参考：" + links.join("\n");
    let result = { context: next, plan: { message: text, operations: planned }, jobs: order.map(key => edits[key]), controlJobs: controlJobs };
    if (mode) result.mode = mode;
    return result;
  }

  // The request for one control job, its undo, or with verify a check that the state shows it.
  function control(input) {
    let job = object(input.job, "修改无效"), state = object(input.state, "踏板状态无效");
    let undo = input.undo === true, path, data, current, applied, target;
    switch (job.kind) {
      case "bank_name": {
        let names = Array.isArray(state.bankNames) ? state.bankNames : [];
        current = names[job.bank - 1];
        applied = job.name;
        target = undo ? job.previous : job.name;
        path = "/api/preset_import";
        data = { op: "bankmeta", model: input.model, bank: job.bank, name: target };
        if (Array.isArray(state.bankBpms) && typeof state.bankBpms[job.bank - 1] === "number") data.bpm = state.bankBpms[job.bank - 1];
        break;
      }
      case "toggle": {
        let group = TOGGLES[job.key];
        if (!group) fail("不支持的开关");
        current = isObject(state[group]) ? flag(state[group][job.key]) : null;
        applied = job.enabled;
        target = undo ? job.previous : job.enabled;
        path = SETTING_PATHS[group];
        data = {};
        data[job.key] = target;
        break;
      }
      case "remote": {
        let mappings = object(input.mappings, "外部 MIDI 控制无效"), items = list(mappings.items, "外部 MIDI 控制无效");
        if (!isObject(items[job.row])) fail("外部 MIDI 控制无效");
        current = JSON.stringify(remoteRow(items[job.row]));
        applied = JSON.stringify(remoteRow(job));
        target = undo ? JSON.stringify(remoteRow(job.previous)) : applied;
        path = "/api/midi_remote";
        data = Object.assign({ row: job.row, stamp: mappings.stamp }, JSON.parse(target));
        break;
      }
      default:
        fail("不支持的修改");
    }
    let previous = job.kind === "remote" ? JSON.stringify(remoteRow(job.previous)) : job.previous;
    if (input.verify === true) {
      if (current !== target) fail("踏板未确认修改，请重新读取");
    } else if (undo ? current !== applied && current !== previous : current !== previous) {
      fail(undo ? "设置已再次修改，不能撤销" : "设置已变化，请重新生成方案");
    }
    return { path: path, data: data };
  }

  // Refuses preset jobs the connected pedal cannot take.
  function compatibility(input) {
    let jobs = list(input.jobs, "方案无效"), meta = object(input.meta, "踏板信息无效");
    if (meta.model !== input.model) fail("踏板型号与方案不一致");
    jobs.forEach(job => {
      let limit = job.scope === "main" ? integer(meta.switchCount, 0) : job.scope === "combo" ? integer(meta.comboCount, 0) : 0;
      if (typeof job.index !== "number" || job.index < 0 || job.index >= limit || job.scope === "main" && [1, 2].indexOf(job.page) < 0) fail("方案包含不支持的踩钉");
      let found = features(JSON.stringify(job.preset), job.preset);
      if (found.pod && input.podSupported !== true) fail("方案包含 POD 消息，请先更新固件");
    });
    return true;
  }

  const OPERATIONS = {
    backup_sign: backupSign,
    backup_validate: backupValidate,
    backup_jobs: backupJobs,
    context: context,
    ai_prepare: prepare,
    control: control,
    compatibility: compatibility,
    mode: input => currentMode(object(input.state, "踏板状态无效"))
  };

  function run(text) {
    try {
      let input = JSON.parse(text);
      if (!isObject(input) || !OPERATIONS.hasOwnProperty(input.op)) fail("不支持的校验操作");
      return JSON.stringify({ ok: true, result: OPERATIONS[input.op](input) });
    } catch (error) {
      return JSON.stringify({ ok: false, error: error && typeof error.rule === "string" ? error.rule : "配置数据无效" });
    }
  }

  return { run: run };
})();
