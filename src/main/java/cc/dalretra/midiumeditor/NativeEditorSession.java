/*
 * Runs one editor session with a pedal over a BLE link. Requests are validated, queued and turned
 * into a single text frame, or a binary header plus raw bytes for firmware data. Jobs are written
 * one at a time and matched to reply frames by sequence number. The epoch, token, pending job and
 * queue are shared by all of this, and most asynchronous callbacks capture the epoch so they drop
 * their result once stop or a new connection has bumped it. After connecting, /hello is checked,
 * any interrupted OTA or upload is cleaned up, and then a state refresh and 800 ms status polling
 * keep state current; preview mode answers requests locally instead.
 */
package cc.dalretra.midiumeditor;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeEditorSession {
  final BleLink link;
  /**
   * When true, request answers through previewRequest and startPolling schedules nothing.
   */
  boolean preview;
  boolean connected;
  /**
   * Set for the whole of beginConnection; it blocks overlapping connection attempts and stops
   * suspend from tearing the session down mid-connect.
   */
  boolean working;
  String message = "";
  String model = "";
  String version = "";
  /**
   * Latest /api/state summary; refresh replaces it, stop empties it, and preview reads and mutates
   * it directly.
   */
  JSONObject state = new JSONObject();
  /**
   * The whole /hello reply; pump reads its bleFastWrite and rxWindow entries when choosing the
   * write mode.
   */
  JSONObject capabilities = new JSONObject();
  Runnable changed = () -> {};
  Runnable expressionChanged = () -> {};
  private final Handler main = new Handler(Looper.getMainLooper());
  private final EditorFrameDecoder decoder = new EditorFrameDecoder();
  private final ArrayDeque<Job> queue = new ArrayDeque<>();
  /**
   * Maps "epoch:readRevision:path" to every caller waiting on the one GET for that key.
   */
  private final Map<String, List<Reply>> reads = new HashMap<>();
  /**
   * Holds "epoch:readRevision" keys that already have a state refresh queued, so repeated refresh
   * calls collapse into one.
   */
  private final Set<String> refreshing = new HashSet<>();
  /**
   * Link handle from the open reply; while empty, pump sends nothing, request fails and event
   * ignores input.
   */
  private String token = "";
  /**
   * Request number written into each frame and matched against reply frame ids; wraps from
   * 0xffffffff back to 1, so 0 is never used.
   */
  private long sequence;
  /**
   * The single job written and still awaiting its reply frame; its id is the sequence it was sent
   * with.
   */
  private Job pending;
  private Runnable statusPoll;
  /**
   * Per-packet size handed to link.write; recomputed after /hello and kept within 20..244.
   */
  private int packetLimit = 20;
  private int linkMaxWrite = 20;
  private boolean linkWithoutResponse;
  /**
   * True until link.write reports on the current job; pump needs both this false and pending null
   * before sending another.
   */
  private boolean sending;
  private Runnable timeout;
  /**
   * Generation counter, bumped by stop and beginConnection.
   */
  private long epoch;
  /**
   * Bumped on every write so that reads issued after it never join a GET that was queued before
   * it.
   */
  private long readRevision;

  /**
   * Queued jobs carry id 0; pump sends a copy that carries the real sequence. Only binary firmware
   * jobs have binary set.
   */
  private record Job(String path, JSONObject fields, Reply reply, long id, byte[] binary) {
    Job(String path, JSONObject fields, Reply reply, long id) {
      this(path, fields, reply, id, null);
    }
  }

  /**
   * Device-list updates from the link are forwarded to changed, and link events go to event.
   */
  NativeEditorSession(Context context) {
    NativeDiagnostics.initialize(context);
    link = new BleLink(context);
    link.onDevices = () -> changed.run();
    link.onEvent = this::event;
  }

  /**
   * This value is stamped into _nativeOwner; after a reconnect changes the token, request rejects
   * writes that still carry the old owner.
   */
  String connectionID() {
    return preview ? "preview" : token;
  }

  /**
   * Resume intent and the device list are cleared before rescanning; a scan exception becomes
   * message instead of propagating.
   */
  void scan() {
    resumeRequested = false;
    link.forgetResume();
    link.stopScan();
    link.devices.clear();
    message = "";
    try { link.scan(); } catch (Exception e) { message = e.getMessage(); }
    changed.run();
  }

  void connect(BleLink.Device device) {
    resumeRequested = false;
    beginConnection(reply -> link.connect(device, reply), null);
  }

  /**
   * The timeout removed here is rearmed by resumeIfNeeded, and pump arms none while backgrounded.
   * An idle session is stopped outright; otherwise the link is put into the background.
   */
  void suspend() {
    backgrounded = true;
    if (statusPoll != null) main.removeCallbacks(statusPoll);
    statusPoll = null;
    if (timeout != null) main.removeCallbacks(timeout);
    if (!connected && !working) {
      stop("");
      return;
    }
    link.background();
  }

  /**
   * The pending timeout restarts at full length: 120 s for OTA and bank delete, 30 s otherwise. A
   * connected session resumes polling and refreshes. A requested resume waits 1.2 s and runs only
   * if epoch is unchanged and the link is idle and resumable; it also requires the same model as
   * before.
   */
  void resumeIfNeeded() {
    backgrounded = false;
    link.foreground();
    if (pending != null && timeout != null) {
      main.postDelayed(
        timeout,
        pending.path.startsWith("/api/ota_") || pending.path.equals("/api/bank_delete")
          ? 120_000 : 30_000
      );
    }
    if (connected) {
      link.forgetResume();
      startPolling();
      refresh();
      return;
    }
    if (resumeRequested && !working) {
      resumeRequested = false;
      String expected = model;
      long generation = epoch;
      main.postDelayed(() -> {
        if (generation == epoch && link.idle() && link.canResume()) {
          beginConnection(link::resume, expected);
        }
      }, 1_200);
    }
  }

  String previewLastPath = "";
  JSONObject previewLastFields;
  private JSONObject previewTemplates = new JSONObject();
  private JSONObject previewProcessor;

  /**
   * The path is parsed against a placeholder host only so that Uri can split out the query
   * parameters.
   */
  private JSONObject previewRequest(String path, JSONObject fields) throws Exception {
    Uri uri = Uri.parse("https://preview.invalid" + path);
    String scope = uri.getQueryParameter("scope");
    if (uri.getPath().equals("/api/templates")) {
      String level = uri.getQueryParameter("level");
      // The key is level alone for "brands", otherwise level plus the brand or device parameter:
      // level=products&brand=B gives "products-B", and level=models&device=D gives "models-D".
      String key = level + ("brands".equals(level)
        ? "" : "-" + uri.getQueryParameter("products".equals(level)
        ? "brand" : "device"));
      JSONArray items = previewTemplates.optJSONArray(key);
      return Json.object("items", items == null ? new JSONArray() : items);
    }
    if (uri.getPath().equals("/api/state")) return state;
    if (uri.getPath().equals("/api/preset_detail")) {
      // Scope combo reads comboPresets, external reads externalPresets, anything else reads
      // presets; a non-numeric index or profile makes parseInt throw, which reaches the caller as
      // a failed reply.
      int index = Integer.parseInt(uri.getQueryParameter("index"));
      String key = "combo".equals(scope)
        ? "comboPresets" : "external".equals(scope) ? "externalPresets" : "presets";
      return Json.object(
        "scope", scope,
        "index", index,
        "profile", Integer.parseInt(uri.getQueryParameter("profile")),
        "bank", state.optInt("bank"),
        "page", state.optInt("page"),
        "preset", state.getJSONArray(key).getJSONObject(index),
        "stamp", 1,
        "globalActionMask", 0
      );
    }
    if (uri.getPath().equals("/api/aux_presets")) {
      return Json.object(
        "scope", scope,
        "bank", 1,
        "page", 1,
        "presets", state.getJSONArray("combo".equals(scope) ? "comboPresets" : "externalPresets")
      );
    }
    if (uri.getPath().equals("/api/processor_state")) {
      // Copied through toString so the slot-specific edits below leave previewProcessor untouched.
      // Slot 3 keeps the stored parameters, slot 0 gets one fixed sample and other slots get an
      // empty list.
      JSONObject value = new JSONObject(previewProcessor.toString());
      String slot = uri.getQueryParameter("slot");
      if (!"3".equals(slot)) {
        value.put("parameters", "0".equals(slot) ? new JSONArray()
          .put(Json.object("id", 0, "name", "Noise Reduction",
            "value", 3.2, "min", 0, "max", 10, "step", 0.1, "unit", "")) : new JSONArray());
      }
      return value;
    }
    if (uri.getPath().equals("/api/processor_set")) {
      // Parameter edits update the stored list, so later slot 3 reads show the new value.
      if (fields.optString("op").equals("parameter")) {
        JSONArray parameters = previewProcessor.getJSONArray("parameters");
        for (int index = 0; index < parameters.length(); index++) {
          if (parameters.getJSONObject(index).optInt("id") == fields.optInt("parameter")) {
            parameters.getJSONObject(index).put("value", fields.get("value"));
          }
        }
      }
      return Json.object("ok", true);
    }
    if (uri.getPath().equals("/api/processor_models")
      || uri.getPath().equals("/api/processor_presets")) {
      return Json.object("total", 2, "items", new JSONArray()
        .put(Json.object("value", 0, "label", "Clean"))
        .put(Json.object("value", 1, "label", "Lead")));
    }
    if (uri.getPath().equals("/api/set_bank")) {
      state.put("bank", fields.optInt("bank", 1));
      state.put("page", fields.optInt("page", 1));
      return Json.object("ok", true);
    }
    if (uri.getPath().equals("/api/background")) {
      return Json.object("width", 320, "height", 240,
        "colorOrder", "le", "custom", false);
    }
    // Unmatched writes answer ok with a stamp, and unmatched reads answer an empty item list.
    return fields != null ? Json.object("ok", true, "stamp", 1)
      : Json.object("items", new JSONArray(), "stamp", 1);
  }

  /**
   * UTF-8 is always available on Java, so the checked exception cannot actually occur.
   */
  private static String encode(String value) {
    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (UnsupportedEncodingException error) {
      throw new AssertionError(error);
    }
  }

  void enablePreview(Context context) {
  }

  /**
   * Only writes are validated. Combo-scope edits of messages, actions and presets need
   * nativeEditorApi 1 in state. The owner marker is removed from a copy, so the caller's object is
   * left unchanged and the marker is never sent.
   */
  void request(String path, JSONObject fields, Reply reply) {
    if (fields != null) {
      try {
        NativeEditValidation.validate(path, fields, model);
      } catch (Exception error) {
        reply.fail(error.getMessage());
        return;
      }
    }
    if ((Arrays.asList("/api/set_message", "/api/set_action", "/api/set_preset").contains(path)
      && fields != null && fields.optString("scope").equals("combo")
      && state.optInt("nativeEditorApi") != 1)) {
      reply.fail("请更新踏板固件以编辑组合键");
      return;
    }
    if (fields != null && fields.has("_nativeOwner")) {
      if (!fields.optString("_nativeOwner").equals(connectionID())) {
        reply.fail("连接已变化，请重新进入编辑页面");
        return;
      }
      try {
        JSONObject clean = new JSONObject(fields.toString());
        clean.remove("_nativeOwner");
        fields = clean;
      } catch (JSONException error) {
        reply.fail("请求格式无效");
        return;
      }
    }
    // The last write is kept as a copy, and the reply is posted so it arrives asynchronously like
    // a device reply.
    if (preview) {
      if (fields != null) {
        previewLastPath = path;
        try { previewLastFields = new JSONObject(fields.toString()); } catch (JSONException ignored) {}
      }
      String previewPath = path;
      JSONObject previewFields = fields;
      Reply previewReply = reply;
      main.post(() -> {
        try { previewReply.ok(previewRequest(previewPath, previewFields)); }
        catch (Exception error) { previewReply.fail(error.getMessage()); }
      });
      return;
    }
    // Whitespace in the path would break the space-separated request line. At most 32 jobs may
    // wait in the queue.
    if (token.isEmpty() || !path.startsWith("/") || path.matches(".*\\s.*") || queue.size() >= 32) {
      reply.fail("连接不可用或设备忙");
      return;
    }
    // Preset detail is requested in compact2 form, and event expands it back through
    // NativePresetCodec before replying.
    if (path.startsWith("/api/preset_detail?") && !path.contains("encoding=")) path += "&encoding=compact2";
    if (fields == null) {
      // Identical reads in flight share one request; any write starts a new revision.
      String key = epoch + ":" + readRevision + ":" + path;
      List<Reply> waiting = reads.get(key);
      if (waiting != null) { waiting.add(reply); return; }
      waiting = new ArrayList<>();
      waiting.add(reply);
      reads.put(key, waiting);
      reply = new Reply() {
        public void ok(Object value) {
          List<Reply> replies = reads.remove(key);
          if (replies == null) return;
          for (Reply item : replies) {
            try { item.ok(new JSONObject(value.toString())); }
            catch (JSONException error) { item.fail("设备回复无效"); }
          }
        }
        public void fail(String value) {
          List<Reply> replies = reads.remove(key);
          if (replies != null) for (Reply item : replies) item.fail(value);
        }
      };
    } else readRevision++;
    queue.add(new Job(path, fields, reply, 0));
    pump();
  }

  /**
   * Needs a live connection and 1 to 4096 bytes. The data is cloned, so later changes by the
   * caller don't alter the queued bytes.
   */
  void requestBinary(int offset, byte[] data, Reply reply) {
    if (!connected || offset < 0 || data.length < 1 || data.length > 4096 || queue.size() >= 32) {
      reply.fail("固件数据无效或连接不可用");
      return;
    }
    queue.add(new Job("/api/ota_binary",
      Json.object("offset", offset), reply, 0, data.clone()));
    pump();
  }

  private void pump() {
    if (sending || pending != null || queue.isEmpty() || token.isEmpty()) return;
    Job next = queue.remove();
    sequence = sequence == 0xffff_ffffL ? 1 : sequence + 1;
    // Fields are form-encoded, with booleans sent as 1 or 0: {"bank":2,"on":true} becomes
    // bank=2&on=1, in the order keys() yields.
    StringBuilder body = new StringBuilder();
    if (next.fields != null) {
      Iterator<String> keys = next.fields.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        if (body.length() > 0) body.append('&');
        body.append(encode(key)).append('=').append(encode(
          next.fields.opt(key) instanceof Boolean
            ? (Boolean) next.fields.opt(key) ? "1" : "0" : next.fields.optString(key)
        ));
      }
    }
    // For example, "MIDIUM-USB/1 7 POST /api/set_bank\tbank=2&page=1\n"; a tab separates the path
    // from the body.
    byte[] payload = ("MIDIUM-USB/1 " + sequence + " " + (next.fields == null ? "GET" : "POST")
      + " " + next.path + "\t" + body + "\n").getBytes(StandardCharsets.UTF_8);
    // Binary jobs replace the text line entirely. For example, 100 bytes at offset 4096 with
    // sequence 9 become "MIDIUM-BIN/1 9 4096 100 <crc32>\n" followed by the raw bytes.
    if (next.binary != null) {
      CRC32 crc = new CRC32();
      crc.update(next.binary);
      byte[] header = ("MIDIUM-BIN/1 " + sequence + " " + next.fields.optInt("offset")
        + " " + next.binary.length + " " + crc.getValue() + "\n")
        .getBytes(StandardCharsets.UTF_8);
      payload = new byte[header.length + next.binary.length];
      System.arraycopy(header, 0, payload, 0, header.length);
      System.arraycopy(next.binary, 0, payload, header.length, next.binary.length);
    }
    // An oversized job fails on its own, and the recursive pump call moves on to the next job.
    if (payload.length > 8192) { next.reply.fail("请求过大"); pump(); return; }
    pending = new Job(next.path, next.fields, next.reply, sequence);
    // This flag makes polling pause and makes a later reconnect send /api/ota_abort.
    if (next.path.equals("/api/ota_begin")) otaActive = true;
    sending = true;
    long generation = epoch;
    // The timeout captures the epoch, so one left over from an earlier connection cannot stop a
    // newer one.
    timeout = () -> { if (generation == epoch) stop("连接超时，请重试"); };
    if (!backgrounded) {
      main.postDelayed(timeout, next.path.startsWith("/api/ota_")
        || next.path.equals("/api/bank_delete") ? 120_000 : 30_000);
    }
    link.write(
      token, payload,
      linkWithoutResponse && capabilities.optBoolean("bleFastWrite")
        && capabilities.optInt("rxWindow") >= 8_192
        && (next.path.equals("/api/ota_chunk") || next.path.equals("/api/ota_binary")
          || (next.fields != null && next.fields.optString("op").equals("chunk")
          && (next.path.equals("/api/preset_import")
          || next.path.equals("/api/background")))),
      packetLimit,
      new Reply() {
        public void ok(Object ignored) {
          if (generation != epoch) return;
          // If the reply frame came first, pending is already null and this pump sends the next
          // job; otherwise pump waits for the reply.
          sending = false;
          pump();
        }
        public void fail(String error) {
          NativeDiagnostics.write("Native connection: " + error);
          if (generation == epoch) stop("连接失败，请重试");
        }
      }
    );
  }

  /**
   * Events from another token are ignored. Frames whose id doesn't match the pending job are
   * skipped, and any decode or JSON error stops the session.
   */
  private void event(JSONObject event) {
    if (token.isEmpty() || !event.optString("token").equals(token)) return;
    if (event.optString("type").equals("disconnected")) {
      stop("连接已断开，请重试");
      return;
    }
    if (!event.optString("type").equals("data")) return;
    try {
      byte[] bytes = Base64.decode(event.getString("base64"), Base64.DEFAULT);
      for (EditorFrameDecoder.Frame frame : decoder.push(bytes)) {
        if (pending == null || pending.id != frame.id()) continue;
        JSONObject response = new JSONObject(frame.body());
        Job finished = pending;
        if (frame.status() >= 200 && frame.status() < 300) {
          if (finished.path.equals("/api/ota_finish") || finished.path.equals("/api/ota_abort")) {
            otaActive = false;
          }
          if ((finished.path.equals("/api/background")
            || finished.path.equals("/api/preset_import"))
            && finished.fields != null) {
            String op = finished.fields.optString("op");
            // A begun upload with a positive token records a cancel request to send after a
            // reconnect; commit or cancel clears it.
            if (op.equals("begin") && response.optLong("token") > 0) {
              cleanupPath = finished.path;
              cleanupFields = Json.object("op", "cancel", "token", response.optLong("token"));
            } else if (op.equals("commit") || op.equals("cancel")) {
              cleanupPath = null;
              cleanupFields = null;
            }
          }
        }
        // Pending and its timeout are cleared before the reply runs, so requests queued by the
        // reply handler can be sent by the pump call below.
        pending = null;
        main.removeCallbacks(timeout);
        if (frame.status() >= 200 && frame.status() < 300) finished.reply.ok(finished.path
          .startsWith("/api/preset_detail?") ? NativePresetCodec.expand(response) : response);
        else finished.reply.fail(response.optString("error", "操作失败，请重试"));
        pump();
      }
    } catch (Exception ignored) {
      stop("设备回复无效，请重新连接");
    }
  }

  /**
   * The cleanup request and otaActive survive stop only when it is called with backgrounding set.
   */
  private String cleanupPath;
  private JSONObject cleanupFields;
  private boolean otaActive;
  private boolean resumeRequested;
  private boolean backgrounded;

  /**
   * Ignored while another attempt is working. The opened reply supplies the token, maxWrite and
   * withoutResponse, and /hello then travels through the normal queue. The reply is rejected on a
   * model change during resume, a protocol other than 1, an unknown model, or a version not shaped
   * like 1.2 or 1.2.3.
   */
  private void beginConnection(Consumer<Reply> operation, String expectedModel) {
    if (working) return;
    working = true;
    message = "";
    long generation = ++epoch;
    changed.run();
    operation.accept(new Reply() {
      public void ok(Object value) {
        if (generation != epoch) return;
        JSONObject opened = (JSONObject) value;
        token = opened.optString("token");
        linkMaxWrite = opened.optInt("maxWrite", 20);
        linkWithoutResponse = opened.optBoolean("withoutResponse");
        request("/hello", null, new Reply() {
          public void ok(Object hello) {
            if (generation != epoch) return;
            JSONObject helloValue = (JSONObject) hello;
            String deviceModel = helloValue.optString("model");
            String deviceVersion = helloValue.optString("version");
            if (expectedModel != null && !expectedModel.equals(deviceModel)
              || helloValue.optInt("protocol") != 1
              || !Arrays.asList("MIDIUM4", "MIDIUM6").contains(deviceModel)
              || !deviceVersion.matches("\\d+\\.\\d+(?:\\.\\d+)?")) {
              stop("连接失败，请重试");
              return;
            }
            capabilities = helloValue;
            // Example: maxWrite 185 with blePayload 244 gives 185; maxWrite 512 with no blePayload
            // gives 20.
            packetLimit = Math.max(20, Math.min(244, Math.min(linkMaxWrite,
              helloValue.optInt("blePayload", 20))));
            model = deviceModel;
            version = deviceVersion;
            working = false;
            connected = true;
            // An interrupted OTA is aborted before anything else; otherwise a recorded upload
            // cancel is replayed. Both paths refresh when they finish.
            if (otaActive) {
              otaActive = false;
              request("/api/ota_abort", new JSONObject(), new Reply() {
                public void ok(Object ignored) { refresh(); }
                public void fail(String reason) { message = reason; refresh(); }
              });
            } else if (cleanupPath != null) {
              String path = cleanupPath;
              JSONObject fields = cleanupFields;
              cleanupPath = null;
              cleanupFields = null;
              request(path, fields, new Reply() {
                public void ok(Object ignored) { refresh(); }
                public void fail(String reason) { message = reason; refresh(); }
              });
            } else refresh();
            startPolling();
            changed.run();
          }
          public void fail(String reason) {
            NativeDiagnostics.write("Native connection: " + reason);
            if (generation == epoch) stop("连接失败，请重试");
          }
        });
      }
      public void fail(String error) {
        NativeDiagnostics.write("Native connection: " + error);
        if (generation == epoch) stop("连接失败，请重试");
      }
    });
  }

  /**
   * Polls every 800 ms, deferring while jobs are queued, pending or sending, or while OTA or
   * cleanup is outstanding. Expression fields are merged into state and only expressionChanged
   * runs; a full refresh happens only when bank, page or stamp differ. Rescheduling stops once
   * stop nulls statusPoll.
   */
  private void startPolling() {
    if (statusPoll != null) main.removeCallbacks(statusPoll);
    if (preview || backgrounded) return;
    long generation = epoch;
    statusPoll = () -> {
      if (generation != epoch || !connected) return;
      if (pending != null || !queue.isEmpty() || sending || otaActive || cleanupPath != null) {
        main.postDelayed(statusPoll, 800);
        return;
      }
      request("/api/editor_status", null, new Reply() {
        public void ok(Object value) {
          if (generation != epoch) return;
          JSONObject observed = (JSONObject) value;
          JSONObject exp = observed.optJSONObject("exp");
          JSONObject internalExp = state.optJSONObject("exp");
          if (exp != null && internalExp != null) {
            for (String key : List.of("connected", "value", "raw")) {
              try { if (exp.has(key)) internalExp.put(key, exp.get(key)); }
              catch (JSONException ignored) {}
            }
            expressionChanged.run();
          }
          if (observed.optInt("bank") != state.optInt("bank")
            || observed.optInt("page") != state.optInt("page")
            || !observed.optString("stamp").equals(state.optString("stamp"))) refresh();
          if (statusPoll != null) main.postDelayed(statusPoll, 800);
        }
        public void fail(String reason) {
          if (generation == epoch && statusPoll != null) main.postDelayed(statusPoll, 800);
        }
      });
    };
    main.postDelayed(statusPoll, 800);
  }

  /**
   * Keying on readRevision lets a refresh that follows a write go out, even if an earlier refresh
   * is still queued.
   */
  void refresh() {
    if (!connected) return;
    String key = epoch + ":" + readRevision;
    if (!refreshing.add(key)) return;
    request("/api/state?summary=1", null, new Reply() {
      public void ok(Object value) {
        refreshing.remove(key);
        state = (JSONObject) value;
        changed.run();
      }
      public void fail(String reason) {
        refreshing.remove(key);
        message = reason;
        changed.run();
      }
    });
  }

  void stop(String reason) {
    stop(reason, false);
  }

  /**
   * The epoch and token change before any reply fails, so callbacks see the session as ended and
   * any new requests fail immediately. The queue is copied and cleared first, for the same reason.
   * message is set again at the end because failure handlers such as refresh's may overwrite it.
   */
  private void stop(String reason, boolean backgrounding) {
    NativeDiagnostics.write(
      "Session stop connected=" + connected + " working=" + working
        + " pending=" + (pending == null ? "none" : pending.path)
        + " reason=" + reason
    );
    if (statusPoll != null) main.removeCallbacks(statusPoll);
    statusPoll = null;
    epoch++;
    token = "";
    if (timeout != null) main.removeCallbacks(timeout);
    decoder.reset();
    sending = false;
    Job failed = pending;
    pending = null;
    ArrayList<Job> queued = new ArrayList<>(queue);
    queue.clear();
    working = false;
    connected = false;
    state = new JSONObject();
    link.devices.clear();
    message = reason;
    link.stopScan();
    if (!backgrounding) {
      resumeRequested = false;
      otaActive = false;
      cleanupPath = null;
      cleanupFields = null;
      link.forgetResume();
    }
    link.close();
    if (failed != null) failed.reply.fail("连接已结束");
    for (Job item : queued) item.reply.fail("连接已结束");
    message = reason;
    changed.run();
  }
}
