/*
 * Copies and pastes presets and single messages through the system clipboard as JSON envelopes
 * tagged with a format name and the session's model. A pasted preset is written to the device as a
 * begin, chunk and commit sequence on the import route. Every device call goes through request,
 * which checks that the same connection is still active and compares an epoch counter to drop
 * replies from before the latest cancel. Before uploading, a paste or apply checks firmware
 * feature flags and, for main and combo targets, that the slot has no global actions.
 */
package cc.dalretra.midiumeditor;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * epoch rises on every cancel so that older in-flight replies are ignored. activeToken is the
 * device's import token and is zero when no import is open. notice is the toast text shown after a
 * commit and also selects the progress title.
 */
final class NativeClipboard { private final NativeEditorActivity activity; private final NativeEditorSession session; private int epoch; private long activeToken; private AlertDialog progress; private String notice="踩钉已粘贴"; NativeClipboard(NativeEditorActivity activity,NativeEditorSession session){this.activity=activity;this.session=session;}
private ClipboardManager clipboard(){return (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);}
void copyMessage(JSONObject message){clipboard().setPrimaryClip(ClipData.newPlainText("MIDIUM 消息",Json.object("format","MIDIUM_NATIVE_MESSAGE","version",1,"model",session.model,"message",message).toString())); Toast.makeText(activity,NativeLanguage.text("消息已复制"),Toast.LENGTH_SHORT).show();}
/**
 * Each of channel, number and value must be present and lie between 0 and 255 inclusive; otherwise
 * getInt or the range check throws and the exception reaches the caller.
 */
JSONObject message()throws Exception{JSONObject source=read("MIDIUM_NATIVE_MESSAGE",32768).getJSONObject("message"); for(String key:Arrays.asList("channel","number","value")){int value=source.getInt(key); if(value<0||value>255) throw new IOException("消息参数无效");} return source;}
/**
 * Reads only the first clip item, coerced to text and capped at limit characters before parsing. A
 * clip with the wrong format, or with another model's data, is rejected with an IOException.
 */
private JSONObject read(String format,int limit)throws Exception{ClipData data=clipboard().getPrimaryClip(); if(data==null||data.getItemCount()<1) throw new IOException("剪贴板为空"); String text=data.getItemAt(0).coerceToText(activity).toString(); if(text.length()>limit) throw new IOException("剪贴板内容过大"); JSONObject root=new JSONObject(text); if(!root.optString("format").equals(format)||!root.optString("model").equals(session.model)) throw new IOException("剪贴板不是此型号的配置"); return root;}
/**
 * Also dismisses any progress dialog. When an import token is open it asks the device to cancel
 * it, and the result of that cancel is ignored.
 */
void cancel(){epoch++; long token=activeToken; activeToken=0; if(progress!=null){progress.dismiss(); progress=null;} if(token>0) session.request("/api/preset_import",Json.object("op","cancel","token",token),new Reply(){public void ok(Object value){} public void fail(String error){}});}
private void error(String message){cancel(); if(activity.foreground()) new MaterialAlertDialogBuilder(activity).setMessage(NativeLanguage.text(message)).setPositiveButton(NativeLanguage.text("好"),null).show();}
// Replies from an older epoch are dropped; a stale "begin" still has its import token cancelled.
private void request(String route,JSONObject body,String owner,Consumer<JSONObject> next){if(!session.connected||!owner.equals(session.connectionID())){error("连接已变化，请重新打开编辑");return;}int requestEpoch=epoch;
// A failure from an older epoch is dropped as well. next runs only if the connection ID still
// matches the one the request was made under.
session.request(route,body,new Reply(){public void ok(Object value){if(requestEpoch!=epoch){if(body!=null&&body.optString("op").equals("begin")){long token=((JSONObject)value).optLong("token"); if(token>0) session.request("/api/preset_import",Json.object("op","cancel","token",token),new Reply(){public void ok(Object ignored){} public void fail(String ignored){}});} return;} if(owner.equals(session.connectionID())) next.accept((JSONObject)value);} public void fail(String message){if(requestEpoch==epoch) error(message);}});}
void copyPreset(JSONObject actionRef){String owner=session.connectionID(); String scope=actionRef.optString("scope","main"); int bank=actionRef.optInt("bank"), page=actionRef.optInt("page"), profile=actionRef.optInt("profile"), index=actionRef.optInt("index");
// Runs three requests in sequence: status, export, then status again. The preset is encoded once
// as a check before copying. The second status must have the same stamp, bank and page as the
// first, so a preset that changed between the reads is not copied.
request("/api/editor_status",null,owner,status->{if(status.optInt("bank")!=bank||status.optInt("page")!=page){error("踏板已切换，请重新打开编辑");return;} request("/api/preset_export?scope="+scope+"&bank="+bank+"&page="+page+"&profile="+profile+"&encoding=compact2"+(Arrays.asList("main","combo").contains(scope)?"&view=effective":""),null,owner,exported->{try{JSONObject data=NativePresetCodec.expand(exported).getJSONArray("presets").getJSONObject(index); NativePresetCodec.packet(data); request("/api/editor_status",null,owner,after->{if(!status.optString("stamp").equals(after.optString("stamp"))||after.optInt("bank")!=bank||after.optInt("page")!=page){error("配置已改变，请重新复制");return;} clipboard().setPrimaryClip(ClipData.newPlainText("MIDIUM 踩钉",Json.object("format","MIDIUM_NATIVE_PRESET","version",1,"model",session.model,"preset",data).toString())); Toast.makeText(activity,NativeLanguage.text("踩钉已复制"),Toast.LENGTH_SHORT).show();});} catch(Exception ex){error(ex.getMessage());}});});}
void pastePreset(JSONObject target){notice="踩钉已粘贴"; try{JSONObject data=read("MIDIUM_NATIVE_PRESET",131072).getJSONObject("preset"); NativePresetCodec.packet(data); new MaterialAlertDialogBuilder(activity).setTitle(NativeLanguage.text("粘贴踩钉")).setMessage(NativeLanguage.text("替换此踩钉的名称、颜色及全部动作？")).setNegativeButton(NativeLanguage.text("取消"),null).setPositiveButton(NativeLanguage.text("粘贴"),(d,w)->start(target,data)).show();}catch(Exception ex){error(ex.getMessage());}}
void applyPreset(JSONObject target,JSONObject data){notice="已保存"; start(target,data);} private void start(JSONObject target,JSONObject data){cancel(); progress=new MaterialAlertDialogBuilder(activity).setTitle(NativeLanguage.text(notice.equals("已保存")?"正在保存消息":"正在粘贴踩钉")).setMessage(NativeLanguage.text("请保持蓝牙连接")).setNegativeButton(NativeLanguage.text("取消"),(d,w)->cancel()).setCancelable(false).show(); String owner=session.connectionID(); String scope=target.optString("scope"); Set<String> features=NativePresetCodec.features(data); JSONObject settings=session.state.optJSONObject("deviceSettings");
// The POD check passes when deviceSettings has podSupport set or has a podMode key. The
// messageDelay and expRestore features each need their own support flag in the session state.
if(features.contains("pod")&&(settings==null||!settings.optBoolean("podSupport")&&!settings.has("podMode"))){error("请先更新支持 POD 消息的固件");return;} if(features.contains("messageDelay")&&!session.state.optBoolean("messageDelaySupport")||features.contains("expRestore")&&!session.state.optBoolean("expRestoreSupport")){error("请先更新支持此消息的固件");return;}
// Combo targets map to global indexes placed after the main slots: combo index 1 becomes 7 on
// MIDIUM6 and 5 on other models. A missing actionMask reads as -1 and blocks the paste just like a
// nonzero mask.
if(Arrays.asList("main","combo").contains(scope)){int index=target.optInt("index")+(scope.equals("combo")?(session.model.equals("MIDIUM6")?6:4):0); request("/api/preset_export?scope=global&index="+index,null,owner,mask->{if(mask.optInt("actionMask",-1)!=0){error("目标有全局动作，请先关闭再粘贴");return;} begin(target,data,owner);});} else begin(target,data,owner);}
/**
 * Works on a deep copy, so the caller's preset is left as it was. For any scope other than main,
 * the trigger name and colour of every message are cleared before encoding.
 */
private void begin(JSONObject target,JSONObject data,String owner){try{JSONObject copy=new JSONObject(data.toString()); if(!target.optString("scope").equals("main")){JSONObject actions=copy.getJSONObject("actions"); for(String name:NativePresetCodec.ACTIONS){JSONObject action=actions.optJSONObject(name); if(action==null)continue; JSONArray messages=action.getJSONArray("messages"); for(int i=0;i<messages.length();i++)messages.getJSONObject(i).put("triggerName","").put("triggerColor",0);}}
// size and crc describe the whole encoded packet. The token from the begin reply becomes
// activeToken so that a later cancel can release it.
byte[] packet=NativePresetCodec.packet(copy); JSONObject beginBody=new JSONObject(target.toString()); beginBody.put("op","begin").put("model",session.model).put("size",packet.length).put("crc",NativePresetCodec.crc(packet)).put("viewBank",target.optInt("bank")).put("viewPage",target.optInt("page")).put("_nativeOwner",owner); request("/api/preset_import",beginBody,owner,result->{try{activeToken=NativeResponse.token(result); chunk(target,packet,0,activeToken,owner);}catch(Exception ex){error(ex.getMessage());}});}catch(Exception ex){error(ex.getMessage());}}
/**
 * Clearing activeToken before cancel means the committed import is not cancelled, while the epoch
 * is still raised and the progress dialog is closed. An empty packet reaches this branch at offset
 * 0 and commits at once.
 */
private void chunk(JSONObject target,byte[] packet,int offset,long token,String owner){if(offset==packet.length){JSONObject commit=Json.object("op","commit","token",token,"viewBank",target.optInt("bank"),"viewPage",target.optInt("page"),"_nativeOwner",owner); try{if(target.has("expectedStamp"))commit.put("expectedStamp",target.get("expectedStamp"));}catch(Exception ignored){} request("/api/preset_import",commit,owner,done->{activeToken=0; cancel(); Toast.makeText(activity,NativeLanguage.text(notice),Toast.LENGTH_SHORT).show(); session.refresh();}); return;}
// Larger chunks when the device reports a big receive window.
int maxLength=session.capabilities.optInt("rxWindow")>=8192?768:64, end=Math.min(packet.length,offset+maxLength); StringBuilder hex=new StringBuilder(); for(int index=offset;index<end;index++)hex.append(String.format(Locale.ROOT,"%02x",packet[index]&0xff));
// The device must confirm exactly end bytes received before the next chunk is sent. Each byte
// becomes two lowercase hex digits; with 64-byte chunks, a 1000-byte packet takes 16 requests, and
// the last covers bytes 960 to 999.
request("/api/preset_import",Json.object("op","chunk","token",token,"offset",offset,"hex",hex.toString(),"_nativeOwner",owner),owner,value->{if(value.optInt("received",-1)!=end){session.request("/api/preset_import",Json.object("op","cancel","token",token),new Reply(){public void ok(Object ignored){} public void fail(String ignored){}}); error("粘贴接收不完整"); return;} chunk(target,packet,end,token,owner);}); }}
