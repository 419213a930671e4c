/*
 * Runs an AI assistant chat page that reads the connected pedal's current bank, sends it with
 * recent chat turns to a cloud planning call, shows the resulting plan, and can write that plan to
 * the pedal or undo it. Button handlers on the main thread hand work to one background worker. The
 * worker reaches the pedal session and the account by posting to the main thread and blocking on a
 * future. A generation counter makes results from a closed page go stale. A config stamp recorded
 * at send time is re-checked before each device write, so changes made elsewhere abort the plan
 * instead of being overwritten.
 */
package cc.dalretra.midiumeditor;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/** AI assistant page that plans pedal configuration changes and applies or undoes them. */
final class NativeAI {
    /**
     * Body of a background task; any exception it throws is caught by run() and its message
     * becomes the reply text.
     */
    private interface Work { void run() throws Exception; }

    private final NativeEditorActivity activity;
    private final NativeEditorSession session;
    private final NativeAccount account;
    /**
     * Session requests, account calls and every view update are posted here, because the worker
     * thread must not touch them directly.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so at most one task runs at a time and tasks run in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Bumped by close(); each task captures the value when it starts, and posted results or
     * requests from a task whose value no longer matches are dropped or failed.
     */
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * Holds the running task's captured generation on the worker thread, so api(), cloud() and
     * show() called deep inside a task can recover it through workTicket().
     */
    private final ThreadLocal<Integer> taskTicket = new ThreadLocal<>();
    private NativeFormUi ui;
    private LinearLayout conversation, actions, composer;
    private EditText input;
    private TextView output;
    private Button send, apply, undo, login;
    private boolean opened;
    /**
     * Volatile because the worker clears it in run()'s finally block while the main thread reads
     * it.
     */
    private volatile boolean busy;
    /**
     * The owners are the connection id and username captured when a message is sent; api() and
     * guard() fail once either differs. stamp is the last known pedal config stamp, sent as
     * expectedStamp on writes.
     */
    private String connectionOwner = "", accountOwner = "", stamp = "";
    /**
     * history keeps every chat turn, but only the last nine are sent. pages is the bank read at
     * send time; apply and undo treat it as the original presets.
     */
    private JSONArray history = new JSONArray(), pages;
    /**
     * snapshot is the editor status read at send time, and its bank and page must still match in
     * guard(). context carries the rules output, including devices, into the next turn.
     */
    private JSONObject snapshot, context, proposal;
    /**
     * A job is added to these lists before it is written, so undo also covers a plan that failed
     * partway through.
     */
    private final List<JSONObject> attempted = new ArrayList<>(), controls = new ArrayList<>();
    /**
     * The special mode set by the last apply, or null when there is no mode change to undo.
     */
    private String modeApplied;

    NativeAI(NativeEditorActivity activity, NativeEditorSession session, NativeAccount account) {
        this.activity = activity;
        this.session = session;
        this.account = account;
    }

    /**
     * close() invalidates running work, then shutdownNow interrupts the worker; after this the
     * executor rejects any further run().
     */
    void dispose() {
        close();
        worker.shutdownNow();
    }

    /**
     * Passed to openFeaturePage as the page's close callback; bumping the generation makes any
     * in-flight task's later output and requests fail or vanish.
     */
    private void close() {
        opened = false;
        generation.incrementAndGet();
        if (busy) account.cancelRequest();
    }

    /**
     * Views are built only on the first call (while conversation is null); later calls reuse them
     * and only refresh the login button and action state.
     */
    void open(NativeWorkspace workspace) {
        opened = true;
        if (conversation == null) {
            ui = new NativeFormUi(activity);
            conversation = ui.column();
            conversation.setTag("ai-conversation");
            login = ui.button("登录", true, () -> account.open());
            login.setContentDescription(NativeLanguage.text("登录 MIDIUM 账号"));
            login.setSingleLine();
            // Added before the actions column exists, so bubble() appends it at the end; every
            // later bubble is inserted above the actions.
            bubble("MIDIUM AI", "描述你想要的踩钉或 MIDI 配置。生成后可以先查看方案，再确认应用。", false);
            actions = ui.column();
            conversation.addView(actions);
            // The apply button asks for confirmation first; only the positive button starts
            // apply() on the worker.
            apply = ui.button("应用方案", true, () -> new MaterialAlertDialogBuilder(activity)
                    .setTitle(NativeLanguage.text("应用方案"))
                    .setMessage(NativeLanguage.text("应用上述修改？切换专用模式可能重启踏板。"))
                    .setNegativeButton(NativeLanguage.text("取消"), null)
                    .setPositiveButton(NativeLanguage.text("应用"),
                            (dialog,which) -> startAction("正在应用方案…", this::apply))
                    .show());
            ui.action(actions, (MaterialButton) apply);
            undo = ui.button("撤销本次修改", false, () -> startAction("正在撤销…", this::undo));
            ui.action(actions, (MaterialButton) undo);
            composer = ui.column();
            composer.setBackgroundColor(0xff262626);
            composer.setTag("ai-composer");
            LinearLayout composerRow = new LinearLayout(activity);
            composerRow.setGravity(Gravity.BOTTOM);
            composerRow.setPadding(ui.dp(14), ui.dp(8), ui.dp(14), ui.dp(10));
            composerRow.setBackground(ui.background(0xff0d0d0d, 18));
            composer.addView(composerRow);
            input = new EditText(activity);
            input.setHint(NativeLanguage.text("描述你想要的配置…"));
            input.setContentDescription(NativeLanguage.text("AI 消息输入框"));
            input.setTextColor(Color.WHITE);
            input.setHintTextColor(0xff929292);
            input.setTextSize(16);
            input.setBackgroundColor(Color.TRANSPARENT);
            input.setPadding(0, ui.dp(6), 0, ui.dp(6));
            input.setMinLines(1);
            input.setMaxLines(4);
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            input.setGravity(Gravity.TOP);
            composerRow.addView(input, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            send = ui.button("发送", true, this::send);
            send.setContentDescription(NativeLanguage.text("发送 AI 消息"));
            send.setSingleLine();
            LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(ui.dp(72), ui.dp(44));
            sendParams.leftMargin = ui.dp(10);
            composerRow.addView(send, sendParams);
            // Re-evaluates the buttons on every edit, so send is enabled only while the input
            // holds non-blank text.
            input.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence text,int start,int count,int after) {}
                public void onTextChanged(CharSequence text,int start,int before,int count) {
                    refreshActions();
                }
                public void afterTextChanged(Editable text) {}
            });
        }
        login.setVisibility(account.username().isEmpty() ? View.VISIBLE : View.GONE);
        refreshActions();
        workspace.openFeaturePage("MIDIUM AI", conversation, composer, this::close, login);
    }

    /**
     * Builds one message card: user cards are blue and indented on the left, assistant cards are
     * dark and indented on the right. It returns the body view so callers can keep it in output
     * and later overwrite its text.
     */
    private TextView bubble(String title,String text,boolean user) {
        LinearLayout card = ui.column();
        card.setPadding(ui.dp(16), ui.dp(14), ui.dp(16), ui.dp(14));
        card.setBackground(ui.background(user ? NativeTheme.BLUE : 0xff0d0d0d, 16));
        card.addView(ui.text(title,12,0xffdddddd));
        TextView body = ui.text(text,16,Color.WHITE);
        body.setTextIsSelectable(true);
        body.setPadding(0,ui.dp(8),0,0);
        body.setLineSpacing(ui.dp(3),1);
        card.addView(body);
        LinearLayout.LayoutParams spec=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        spec.topMargin=ui.dp(14);
        if(user)spec.leftMargin=ui.dp(28); else spec.rightMargin=ui.dp(14);
        // Inserting at the actions column's index keeps the apply and undo buttons below the
        // newest message.
        conversation.addView(card,actions==null?conversation.getChildCount():conversation.indexOfChild(actions),spec);
        return body;
    }

    /**
     * Inside a task run by run(), this returns the generation captured at its start. Anywhere else
     * it returns the current value, which never looks stale.
     */
    private int workTicket(){Integer value=taskTicket.get();return value==null?generation.get():value;}

    /**
     * On screens shorter than 480dp the input grows to at most two lines instead of four.
     */
    void refreshPage() {
        if (!opened) return;
        input.setMaxLines(activity.getResources().getConfiguration().screenHeightDp < 480 ? 2 : 4);
        refreshActions();
    }

    /**
     * Returns early before open() has built the views.
     */
    private void refreshActions() {
        if (send == null) return;
        login.setVisibility(account.username().isEmpty() ? View.VISIBLE : View.GONE);
        send.setEnabled(!busy && !input.getText().toString().trim().isEmpty());
        send.setText(NativeLanguage.text(busy ? "生成中" : "发送"));
        input.setEnabled(!busy);
        // The apply button shows only when the proposal has a plan with at least one operation.
        JSONArray operations=proposal==null?null:proposal.optJSONObject("plan")==null?null:
                proposal.optJSONObject("plan").optJSONArray("operations");
        apply.setVisibility(operations!=null && operations.length()>0 ? View.VISIBLE : View.GONE);
        apply.setEnabled(!busy);
        // Undo shows while any preset job, control job or mode change is recorded from the last
        // apply.
        undo.setVisibility(!attempted.isEmpty() || !controls.isEmpty() || modeApplied!=null ? View.VISIBLE : View.GONE);
        undo.setEnabled(!busy);
    }

    /**
     * Posted so layout has run; it scrolls so the current reply card's top sits 12dp below the
     * view's top, clamped at 0. It does nothing unless the conversation's direct parent is a
     * ScrollView.
     */
    private void scrollReply() {
        conversation.post(() -> {
            if (!(conversation.getParent() instanceof ScrollView)) return;
            ScrollView scroll = (ScrollView) conversation.getParent();
            scroll.smoothScrollTo(0,Math.max(0,output==null?0:((View)output.getParent()).getTop()-ui.dp(12)));
        });
    }

    /**
     * The status bubble becomes output, so the task's later show() calls overwrite its text
     * instead of adding cards.
     */
    private void startAction(String text,Work work) {
        if (busy) return;
        output=bubble("MIDIUM AI",text,false);
        scrollReply();
        run(work);
    }

    /**
     * Returns silently when another task is running.
     */
    private void run(Work work) {
        if (busy) return;
        busy = true;
        // Captured on the main thread before queuing, so a close() between the click and the
        // task's start still marks the task stale.
        int ticket = generation.get();
        refreshActions();
        worker.execute(() -> {
            taskTicket.set(ticket);
            try {
                work.run();
            } catch (Exception error) {
                // An exception with no message falls back to a generic failure text.
                show(error.getMessage()==null?"操作失败，请重试":error.getMessage(),ticket);
            } finally {
                taskTicket.remove();
                // Cleared before the refresh is posted, so the posted refreshActions() sees the
                // buttons as idle.
                busy = false;
                main.post(() -> { if (opened) refreshActions(); });
            }
        });
    }

    /**
     * Runs on the main thread and drops the text if the ticket is stale or the page is closed;
     * otherwise it replaces the current reply's text, or creates a reply bubble if there is none.
     */
    private void show(String text,int ticket) {
        main.post(() -> {
            if (ticket != generation.get() || !opened) return;
            if (output==null) output=bubble("MIDIUM AI",text,false);
            else output.setText(NativeLanguage.text(text));
            scrollReply();
        });
    }

    /**
     * Turns the callback-based session.request into a blocking call for the worker thread. Calling
     * it on the main thread would block the very looper the posted request needs, until the
     * 130-second timeout.
     */
    private JSONObject api(String path,JSONObject body) throws Exception {
        int ticket=workTicket();
        CompletableFuture<JSONObject> done=new CompletableFuture<>();
        main.post(() -> {
            // Checked on the main thread just before sending: the ticket must be current, and the
            // session must still be connected with the same connection id captured by send().
            if(ticket!=generation.get() || !session.connected || !connectionOwner.equals(session.connectionID())){
                done.completeExceptionally(new IOException("连接已变化，请重新生成方案"));
                return;
            }
            session.request(path,body,new Reply(){public void ok(Object value){done.complete((JSONObject)value);}
                public void fail(String message){done.completeExceptionally(new IOException(message));}});
        });
        // A failed reply is rethrown as an IOException carrying the reply's message; a timeout
        // propagates as the future's own exception.
        try {
            return done.get(130,TimeUnit.SECONDS);
        } catch (ExecutionException error) {
            throw new IOException(error.getCause().getMessage());
        }
    }

    /**
     * Same blocking bridge as api(), but for the account's planning call; only the ticket is
     * checked, not the pedal connection.
     */
    private JSONObject cloud(JSONObject body) throws Exception {
        int ticket=workTicket();
        // Checked once before posting and again on the main thread, so a close() in between also
        // cancels the call.
        if(ticket!=generation.get()) throw new IOException("操作已取消");
        CompletableFuture<JSONObject> done=new CompletableFuture<>();
        main.post(()->{
            if(ticket!=generation.get()){done.completeExceptionally(new IOException("操作已取消"));return;}
            account.call("ai/plan",body,new Reply(){public void ok(Object value){done.complete((JSONObject)value);}
                public void fail(String message){done.completeExceptionally(new IOException(message));}});
        });
        try{return done.get(130,TimeUnit.SECONDS);}catch(ExecutionException error){throw new IOException(error.getCause().getMessage());}
    }

    /**
     * Throws if the account changed or the pedal now shows a different bank or page than the
     * snapshot. When required is non-null, it also throws if the stamp differs. Passing null just
     * fetches the fresh status, which writes use to pick up the stamp they changed.
     */
    private JSONObject guard(String required) throws Exception {
        if(!accountOwner.equals(account.username())) throw new IOException("账号已变化，请重新生成方案");
        JSONObject current=api("/api/editor_status",null);
        // A missing bank or page reads as 0 on both sides, so it only counts as a change if one
        // side has a value.
        if(current.optInt("bank")!=snapshot.optInt("bank") || current.optInt("page")!=snapshot.optInt("page") ||
                (required!=null && !current.optString("stamp").equals(required)))
            throw new IOException("踏板配置已变化，请重新生成方案");
        return current;
    }

    /**
     * Returns three entries in the shape original() searches, for example for bank 3: (main, page
     * 1), (main, page 2), (combo, page 1).
     */
    private JSONArray readPages(int bank) throws Exception {
        JSONArray all=new JSONArray();
        for(int page=1;page<=2;page++){
            JSONObject exported=NativePresetCodec.expand(api("/api/preset_export?scope=main&bank="+bank+"&page="+page+
                    "&encoding=compact2",null));
            JSONArray presets=exported.getJSONArray("presets");
            // Each main page must echo the requested bank and page, and hold 6 presets on MIDIUM6
            // or 4 on any other model.
            if(exported.optInt("bank")!=bank || exported.optInt("page")!=page ||
                    presets.length()!=(session.model.equals("MIDIUM6")?6:4))
                throw new IOException("Bank 数据不完整");
            // Only main pages are checked for preset count; the combo export is checked for its
            // bank alone.
            all.put(Json.object("scope","main","page",page,"presets",presets));
        }
        JSONObject combo=NativePresetCodec.expand(api("/api/preset_export?scope=combo&bank="+bank+
                "&encoding=compact2",null));
        if(combo.optInt("bank")!=bank) throw new IOException("组合键读取失败");
        all.put(Json.object("scope","combo","page",1,"presets",combo.getJSONArray("presets")));
        return all;
    }

    /**
     * The blank-input and login checks run on the main thread before anything is queued or shown
     * as the user's turn.
     */
    private void send() {
        if(busy) return;
        String text=input.getText().toString().trim();
        if(text.isEmpty()) return;
        // The message stays in the input field when login is missing, so it can be sent again
        // later.
        if(account.username().isEmpty()){
            output=bubble("MIDIUM AI",account.restoring()?"正在恢复登录，请稍后再试":"请先登录 MIDIUM 账号",false);
            scrollReply();
            return;
        }
        bubble("你",text,true);
        input.setText("");
        output=bubble("MIDIUM AI","正在读取当前配置…",false);
        scrollReply();
        // Captured on the main thread before queuing, so the checks in api() and guard() compare
        // against the state at the moment of sending.
        connectionOwner=session.connectionID();
        accountOwner=account.username();
        // Starting a new turn discards the previous proposal and the undo records of the last
        // applied plan, before anything is read.
        run(() -> {
            JSONObject previousProposal=proposal;
            String previousStamp=stamp;
            proposal=null;
            attempted.clear();
            controls.clear();
            modeApplied=null;
            // The status snapshot fixes the bank, page and stamp that every later guard() and
            // write compares against.
            snapshot=api("/api/editor_status",null);
            stamp=snapshot.optString("stamp");
            JSONObject state=api("/api/state?summary=1",null);
            // Status and state are two requests, so a bank switch between them is caught here.
            if(state.optInt("bank")!=snapshot.optInt("bank")) throw new IOException("Bank 已变化");
            pages=readPages(snapshot.getInt("bank"));
            // Devices carry over from the previous context; the first turn sends an empty list.
            JSONObject prepare=Json.object("op","context","state",state,"pages",pages,
                    "model",session.model,"firmware",session.version,
                    "devices",context==null?new JSONArray():context.optJSONArray("devices"));
            // Remote mappings are read only when the state reports MIDI remote support.
            if(state.optBoolean("midiRemoteSupport")) prepare.put("mappings",api("/api/midi_remote",null));
            context=(JSONObject)NativeRules.run(prepare);
            if(previousProposal!=null && previousProposal.getJSONObject("plan").getJSONArray("operations").length()>0){
                // An unapplied previous plan is only passed on as context while the pedal state is unchanged.
                if(!previousStamp.equals(stamp)) throw new IOException("上一方案已失效，请重新描述需求");
                context.put("summary",context.getString("summary")+"\n尚未应用的方案："+
                        previousProposal.getJSONObject("plan").getJSONArray("operations"));
            }
            // Confirms the pedal did not change during the reads, before the slow cloud call.
            guard(stamp);
            history.put(Json.object("role","user","content",text));
            JSONArray recent=new JSONArray();
            // Sends at most the last nine turns, including the message just added; with 12 entries
            // that is indices 3 to 11.
            for(int i=Math.max(0,history.length()-9);i<history.length();i++)recent.put(history.get(i));
            // The user turn is already in history, so it stays there even if the cloud call fails.
            show("正在生成方案…",workTicket());
            JSONObject answer=cloud(Json.object("context",context,"messages",recent,
                    "consent",true,"intent","auto"));
            JSONArray generated=answer.getJSONArray("operations");
            // More than 32 operations rejects the whole answer.
            if(generated.length()>32) throw new IOException("方案修改过多，请拆分需求");
            Set<Integer> devices=new HashSet<>();
            // Each message operation's device must be between 0 and 65535; the set fetches each
            // distinct device's command catalog only once.
            for(int i=0;i<generated.length();i++)if(generated.getJSONObject(i).optString("op").equals("message")){
                int device=generated.getJSONObject(i).getInt("device");if(device<0||device>65535)throw new IOException("设备编号无效");devices.add(device);}
            JSONArray catalogs=new JSONArray();
            for(int device:devices)catalogs.put(Json.object("device",device,"items",
                    api("/api/templates?level=commands&device="+device,null).getJSONArray("items")));
            JSONArray sources=new JSONArray();
            JSONArray suggestedSources=answer.optJSONArray("sources");
            // Keeps only suggested sources whose URL parses with an https scheme (in any case), a
            // host and no user info; malformed entries are skipped silently.
            if(suggestedSources!=null)for(int i=0;i<suggestedSources.length();i++){
                JSONObject source=suggestedSources.getJSONObject(i);
                try{URI url=new URI(source.getString("url"));
                    if("https".equalsIgnoreCase(url.getScheme())&&url.getHost()!=null&&url.getUserInfo()==null)sources.put(source);
                }catch(Exception ignored){}
            }
            // Checked again because the cloud call can take up to 130 seconds.
            guard(stamp);
            // The prepared proposal supplies the jobs that apply() writes, and its context
            // replaces the saved one for the next turn.
            proposal=(JSONObject)NativeRules.run(Json.object("op","ai_prepare","answer",answer,
                    "context",context,"pages",pages,"catalogs",catalogs,
                    "verifiedSources",sources));
            context=proposal.getJSONObject("context");
            JSONObject plan=proposal.getJSONObject("plan");
            history.put(Json.object("role","assistant","content",plan.optString("message")));
            // The reply is the plan message followed by numbered operations, e.g. two operations
            // give "\n\n1. …\n\n2. …".
            StringBuilder reply=new StringBuilder(plan.optString("message"));
            JSONArray operations=plan.getJSONArray("operations");
            for(int i=0;i<operations.length();i++)reply.append("\n\n").append(i+1).append(". ")
                    .append(describe(operations.getJSONObject(i)));
            show(reply.toString(),workTicket());
        });
    }

    /**
     * Main-scope labels read "Page p · X", where X is 'A' plus the foot (foot 2 gives C) and the
     * page defaults to 1; combo labels number the foot from 1. Unlisted ops fall to a generic line
     * built from mode or type (default "MIDI"), command or number, and value.
     */
    private String describe(JSONObject operation) {
        String op=operation.optString("op"),scope=operation.optString("scope").equals("combo")?
                "组合键 "+(operation.optInt("foot")+1):"Page "+operation.optInt("page",1)+" · "+
                (char)(65+operation.optInt("foot"));
        switch(op){
            case "release_single": return scope+"：单击动作移至释放";
            case "preset": return scope+"："+operation.optString("name","修改名称／颜色");
            case "bank_name": return "Bank 名称 → "+operation.optString("name");
            case "mode": return "专用模式 → "+operation.optString("mode");
            case "cycle": return scope+"：消息循环"+(operation.optBoolean("enabled")?"开启":"关闭");
            case "delay": return scope+"：消息 "+(operation.optInt("slot")+1)+" 延迟 "+operation.optInt("delayMs")+" ms";
            case "delete": return scope+"：删除消息 "+(operation.optInt("slot")+1);
            case "toggle": return operation.optString("key")+" → "+(operation.optBoolean("enabled")?"开启":"关闭");
            case "remote": return "CC "+operation.optInt("cc")+" / "+operation.optInt("value")+
                    " → Bank "+operation.optInt("bank")+" · 踩钉 "+(operation.optInt("foot")+1);
        }
        return scope+" / "+operation.optString("action")+"："+
                operation.optString("mode",operation.optString("type","MIDI"))+" 指令 "+
                operation.optInt("command",operation.optInt("number"))+"，值 "+operation.optInt("value");
    }

    /**
     * Finds the preset at job index within the captured entry with the same scope and page, where
     * combo always uses page 1 and a missing scope means main.
     */
    private JSONObject original(JSONObject job,JSONArray captured) throws Exception{
        String scope=job.optString("scope","main");
        // An index past the page's preset count makes getJSONObject throw rather than return null.
        int page=scope.equals("combo")?1:job.optInt("page",1),target=job.getInt("index");
        for(int i=0;i<captured.length();i++){
            JSONObject entry=captured.getJSONObject(i);
            if(entry.optString("scope","main").equals(scope)&&entry.optInt("page")==page)
                return entry.getJSONArray("presets").getJSONObject(target);
        }
        throw new IOException("目标踩钉不存在");
    }

    /**
     * Refuses to write when the target's global slot has any global action; a missing actionMask
     * counts as -1 and also refuses.
     */
    private void requireNoGlobalActions(JSONObject job)throws Exception{
        int global=job.optString("scope").equals("combo")?job.getInt("index")+
                (session.model.equals("MIDIUM6")?6:4):job.getInt("index");
        // Main presets use their own index, while combo presets follow the main ones; on a
        // non-MIDIUM6 model combo index 1 maps to global slot 5.
        if(api("/api/preset_export?scope=global&index="+global+"&encoding=compact2",null).optInt("actionMask",-1)!=0)
            throw new IOException("目标踩钉包含全局动作，请先手动调整");
    }

    /**
     * Writes one preset as begin, chunks, then commit. The begin request returns a token that ties
     * the chunks and commit together, and on any failure a cancel is attempted and the original
     * error is rethrown.
     */
    private void writePreset(JSONObject job,JSONObject preset)throws Exception{
        guard(stamp);requireNoGlobalActions(job);
        byte[]packet=NativePresetCodec.packet(preset);
        // Copied through its string form, so removing the preset does not alter the job still held
        // in jobs and attempted.
        JSONObject begin=new JSONObject(job.toString());begin.remove("preset");
        begin.put("op","begin").put("model",session.model).put("size",packet.length)
                .put("crc",NativePresetCodec.crc(packet)).put("viewBank",snapshot.getInt("bank"))
                .put("viewPage",snapshot.getInt("page")).put("expectedStamp",stamp);
        // Begin carries the packet size and CRC, the viewed bank and page, and the expected stamp.
        long token=NativeResponse.token(api("/api/preset_import",begin));
        try{
            // Chunks are 768 bytes when the session reports a receive window of at least 8192,
            // otherwise 64. A 1000-byte packet at 768 is sent as [0,768) and [768,1000), and the
            // pedal must report 768 then 1000 received.
            int chunkSize=session.capabilities.optInt("rxWindow")>=8192?768:64;
            for(int offset=0;offset<packet.length;offset+=chunkSize){
                guard(stamp);
                int end=Math.min(packet.length,offset+chunkSize);
                StringBuilder hex=new StringBuilder();
                // Each byte becomes two lowercase hex digits; masking with 255 stops sign
                // extension, so byte -1 prints as ff.
                for(int i=offset;i<end;i++)hex.append(String.format(Locale.ROOT,"%02x",packet[i]&255));
                if(api("/api/preset_import",Json.object("op","chunk","token",token,"offset",offset,"hex",hex.toString()))
                        .optInt("received",-1)!=end)throw new IOException("写入位置不一致");
            }
            guard(stamp);
            api("/api/preset_import",Json.object("op","commit","token",token,"viewBank",
                    snapshot.getInt("bank"),"viewPage",snapshot.getInt("page"),"expectedStamp",stamp));
            // The commit changes the pedal stamp, so the new one is recorded for the next write's
            // expectedStamp.
            stamp=guard(null).optString("stamp");
        }catch(Exception error){
            // Errors from the cancel itself are ignored so the original failure is the one
            // reported.
            try{api("/api/preset_import",Json.object("op","cancel","token",token));}catch(Exception ignored){}
            throw error;
        }
    }

    /**
     * The rules turn the job, the undo flag and the current state (plus mappings for remote jobs)
     * into one request path and data. Afterwards the rules run again with verify set on the state
     * read after the write; that result is unused, so the call's only effect is any exception it
     * throws.
     */
    private void control(JSONObject job,boolean undo)throws Exception{
        guard(stamp);
        JSONObject request=Json.object("op","control","job",job,"undo",undo,"model",
                session.model,"state",api("/api/state?summary=1",null));
        if(job.optString("kind").equals("remote"))request.put("mappings",api("/api/midi_remote",null));
        JSONObject command=(JSONObject)NativeRules.run(request);
        String path=command.getString("path");
        // Only these four endpoints may be called, whatever path the rules return.
        if(!Arrays.asList("/api/preset_import","/api/set_device_settings",
                "/api/set_midi_settings","/api/midi_remote").contains(path))
            throw new IOException("不支持的修改");
        JSONObject data=command.getJSONObject("data");
        data.put("expectedStamp",stamp);
        api(path,data);
        // The stamp is refreshed before the verification reads, so the next write expects the
        // value this write produced.
        stamp=guard(null).optString("stamp");
        request.put("state",api("/api/state?summary=1",null));
        if(job.optString("kind").equals("remote"))request.put("mappings",api("/api/midi_remote",null));
        // request is reused, so verification sees the same job and undo flag with the refreshed
        // state.
        request.put("verify",true);
        NativeRules.run(request);
    }

    /**
     * Checks everything before writing anything: rules compatibility, then that every target
     * preset is byte-identical to the captured one and has no global actions. It then writes
     * presets, control jobs and the special mode in that order.
     */
    private void apply() throws Exception {
        if(proposal==null)return;
        guard(stamp);
        JSONArray jobs=proposal.getJSONArray("jobs");
        JSONObject meta=api("/api/preset_export?scope=meta",null);
        JSONObject deviceSettings=session.state.optJSONObject("deviceSettings");
        // Pod support counts as available when the session's device settings report podSupport or
        // contain a podMode key.
        NativeRules.run(Json.object("op","compatibility","jobs",jobs,"model",session.model,"meta",meta,
                "podSupported",deviceSettings!=null&&(deviceSettings.optBoolean("podSupport")||deviceSettings.has("podMode"))));
        JSONArray current=readPages(snapshot.getInt("bank"));
        // Presets are compared through their packed bytes, so differences that pack the same are
        // ignored.
        for(int i=0;i<jobs.length();i++){
            JSONObject job=jobs.getJSONObject(i);
            requireNoGlobalActions(job);
            if(!Arrays.equals(NativePresetCodec.packet(original(job,current)),
                    NativePresetCodec.packet(original(job,pages))))
                throw new IOException("踩钉已被修改，请重新生成方案");
        }
        guard(stamp);
        // Each job is recorded before its write, so a failure partway leaves undo records for the
        // writes already attempted.
        for(int i=0;i<jobs.length();i++){JSONObject job=jobs.getJSONObject(i);attempted.add(job);writePreset(job,job.getJSONObject("preset"));}
        JSONArray controlJobs=proposal.getJSONArray("controlJobs");
        for(int i=0;i<controlJobs.length();i++){JSONObject job=controlJobs.getJSONObject(i);controls.add(job);control(job,false);}
        String status;
        JSONObject mode=proposal.optJSONObject("mode");
        // The mode is recorded as applied before the request, so undo can restore it even if the
        // response fails.
        if(mode!=null){
            guard(stamp);
            modeApplied=mode.getString("mode");
            JSONObject response=api("/api/set_device_settings",Json.object("specialMode",modeApplied,
                    "viewBank",snapshot.getInt("bank"),"viewPage",snapshot.getInt("page"),"expectedStamp",stamp));
            // A recommended restart clears every undo record and the proposal, because the
            // connection will drop; otherwise the stamp is refreshed to allow undo.
            if(response.optBoolean("restartRecommended")){
                attempted.clear();controls.clear();modeApplied=null;proposal=null;status="已保存，踏板重启后请重新连接";
            }else{
                stamp=guard(null).optString("stamp");proposal=null;status="已应用，可撤销本次配置修改";
            }
        }else{proposal=null;status="已应用，可撤销本次配置修改";}
        show(status,workTicket());
    }

    /**
     * Accepts whatever stamp the pedal now reports, but still requires the same account and viewed
     * bank and page. Each preset must still be either the written version or the captured
     * original, or nothing is undone.
     */
    private void undo() throws Exception {
        stamp=guard(null).optString("stamp");
        JSONArray current=readPages(snapshot.getInt("bank"));
        // The whole check runs before any write, so a refusal leaves the pedal untouched.
        for(JSONObject job:attempted){
            byte[]live=NativePresetCodec.packet(original(job,current));
            if(!Arrays.equals(live,NativePresetCodec.packet(job.getJSONObject("preset")))&&
                    !Arrays.equals(live,NativePresetCodec.packet(original(job,pages))))
                throw new IOException("踩钉已再次修改，不能覆盖撤销");
        }
        // Reverses in the opposite order of apply: control jobs last-first, then presets
        // last-first, each restored from the captured pages.
        for(int i=controls.size()-1;i>=0;i--)control(controls.get(i),true);
        // Presets that still hold the original are rewritten anyway, which is harmless because the
        // content is the same.
        for(int i=attempted.size()-1;i>=0;i--)writePreset(attempted.get(i),original(attempted.get(i),pages));
        if(modeApplied!=null){
            // The original mode comes from the context settings, and the current mode is worked
            // out by the rules from a fresh state; the mode is restored only if it is still the
            // applied or the original one.
            String originalMode=context.getJSONObject("settings").getString("mode");
            JSONObject statePayload=api("/api/state?summary=1",null);
            String currentMode=(String)(NativeRules.run(Json.object("op","mode","state",statePayload)));
            if(!currentMode.equals(modeApplied)&&!currentMode.equals(originalMode))
                throw new IOException("专用模式已再次修改，请手动恢复");
            api("/api/set_device_settings",Json.object("specialMode",originalMode));
        }
        // Records are cleared only after every step succeeds, so a failed undo can be retried.
        attempted.clear();controls.clear();modeApplied=null;
        show("已撤销",workTicket());
    }
}
