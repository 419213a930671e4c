/*
 * Shows a bottom-sheet picker over a list of strings and reports the chosen item's index in the
 * original list. A search box re-filters the rows on every text change through one shared lambda,
 * which rebuilds both the adapter and a visible-to-real index map. The click handler reads that
 * map, so a selection stays correct under a filter. The sheet height comes from the item count and
 * is capped by the screen, and an optional button hands control to a load-more callback.
 */
package cc.dalretra.midiumeditor;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Returns the dialog after it is shown. The sheet dismisses itself before calling select or
 * loadMore, so those callbacks run while it is closing. current is an index into data and is
 * highlighted only while it passes the filter.
 */
final class NativeChoiceSheet { static BottomSheetDialog show(Context context,String title,List<String> data,int current,boolean more,IntConsumer select,Runnable loadMore){
BottomSheetDialog dialog=new BottomSheetDialog(context); float density=context.getResources().getDisplayMetrics().density; int pad=Math.round(20*density); LinearLayout page=new LinearLayout(context); page.setOrientation(LinearLayout.VERTICAL); page.setPadding(pad,pad,pad,pad);
TextView heading=new TextView(context); heading.setText(NativeLanguage.text(title)); heading.setTextSize(20); heading.setTypeface(null,Typeface.BOLD); LinearLayout top=new LinearLayout(context); top.setGravity(Gravity.CENTER_VERTICAL); top.addView(heading,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); MaterialButton close=new MaterialButton(context); close.setText(NativeLanguage.text("关闭")); close.setTextSize(14); close.setTextColor(NativeTheme.BLUE); close.setSingleLine(true); close.setMinimumWidth(0); close.setMinWidth(0); close.setPadding(Math.round(8*density),0,Math.round(8*density),0); close.setInsetTop(0); close.setInsetBottom(0); close.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT)); close.setOnClickListener(view->dialog.dismiss()); top.addView(close,new LinearLayout.LayoutParams(Math.round(72*density),Math.round(44*density))); page.addView(top);
TextInputLayout filterLayout=new TextInputLayout(context); filterLayout.setHint(NativeLanguage.text("搜索")); filterLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE); TextInputEditText filter=new TextInputEditText(filterLayout.getContext()); filter.setSingleLine(true); filterLayout.addView(filter); LinearLayout.LayoutParams filterParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); filterParams.topMargin=Math.round(14*density); filterParams.bottomMargin=Math.round(8*density); page.addView(filterLayout,filterParams);
// Zero height with weight 1 gives the list whatever space the heading, the filter and the optional
// button leave inside the fixed sheet height.
ListView list=new ListView(context); list.setChoiceMode(ListView.CHOICE_MODE_SINGLE); list.setDivider(null); list.setVerticalScrollBarEnabled(false); page.addView(list,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
TextView empty=new TextView(context); empty.setText(NativeLanguage.text("没有匹配的结果")); empty.setGravity(Gravity.CENTER); empty.setPadding(0,pad,0,pad); page.addView(empty); list.setEmptyView(empty);
// Maps each visible row back to its index in data.
List<Integer> visibleToReal = new ArrayList<>(); ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, new ArrayList<>()); list.setAdapter(adapter);
// Matching is a case-insensitive substring test on the trimmed query, so a query of only spaces
// shows every row. For example, with data [Alpha, Beta, Gamma], current 2 and query "a", all three
// rows match and row 2 is checked; with query "be" only Beta remains, indexOf gives -1 and no row
// is checked.
Consumer<String> applyFilter=query->{ String lower=query.trim().toLowerCase(Locale.ROOT); visibleToReal.clear(); ArrayList<String> rows=new ArrayList<>(); for(int i=0;i<data.size();i++) if(data.get(i).toLowerCase(Locale.ROOT).contains(lower)){ visibleToReal.add(i); rows.add(data.get(i)); } adapter.clear(); adapter.addAll(rows); list.clearChoices(); int checked=visibleToReal.indexOf(current); if(checked>=0) list.setItemChecked(checked, true); };
// The empty-query pass fills the list before any typing happens. Clicks map through
// visibleToReal, so positions stay correct while a filter is active.
applyFilter.accept(""); filter.addTextChangedListener(new TextWatcher(){ @Override public void beforeTextChanged(CharSequence value,int start,int count,int after){} @Override public void onTextChanged(CharSequence value,int start,int before,int count){ applyFilter.accept(value.toString()); } @Override public void afterTextChanged(Editable value){} } ); list.setOnItemClickListener((parent,view,position,id)->{ view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP); int real = visibleToReal.get(position); dialog.dismiss(); select.accept(real); });
// Added below the list only when more is true; it accounts for the extra 48 dp in the height
// estimate.
if(more){MaterialButton moreButton=new MaterialButton(context); moreButton.setText(NativeLanguage.text("加载更多")); moreButton.setOnClickListener(view->{dialog.dismiss(); loadMore.run();}); page.addView(moreButton);}
// Allows 52 dp per row for up to seven rows plus 160 dp for the heading and filter. For example,
// 10 rows with more set give 7*52+160+48 = 572 dp, which is 1144 px at density 2, kept unless it
// passes 82% of the screen height. The height is set after setContentView because the page only
// has layout params once it is attached there. A peek height equal to that height plus the
// expanded state opens the sheet fully.
int preferred=Math.round((Math.min(data.size(),7)*52+160+(more?48:0))*density); int maximum=(int)(context.getResources().getDisplayMetrics().heightPixels*0.82); int height=Math.min(preferred,maximum); dialog.setContentView(page); page.getLayoutParams().height=height; dialog.getBehavior().setPeekHeight(height); dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED); dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); dialog.show(); return dialog; } }
