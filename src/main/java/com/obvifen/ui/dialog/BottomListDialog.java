/*
 * Shows a bottom-anchored list dialog in which each row toggles a checked state, with an optional
 * title and confirm and cancel buttons. The Builder inflates the layout, wires a RecyclerView to a
 * DialogListAdapter and hooks the buttons to the caller's listeners, then returns the dialog.
 * onCreate sizes the window the first time it is shown. Check state lives in the static selectPos
 * list, one 0 or 1 per item: the adapter resets it when built, flips an entry on each row tap and
 * passes it to the check listener, and getSelectResult returns it.
 */
package com.obvifen.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.R;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;

import java.util.ArrayList;
import java.util.List;

public class BottomListDialog extends Dialog {
    public static final String TAG="BottomListDialog";
    /**
     * Static, so every BottomListDialog and adapter read and write this one list; index i holds 1
     * when item i is checked and 0 otherwise, and creating a new adapter clears and refills it.
     */
    private static List<Integer> selectPos=new ArrayList<Integer>();
    public BottomListDialog(Context context) {
        // The QMUI bottom sheet style supplies the theme; Builder.create sets the content view
        // after constructing.
        super(context, R.style.QMUI_BottomSheet);
    }
    /**
     * Returns the live shared list rather than a copy, so it reflects taps made after the call;
     * after tapping the second of three unchecked rows it holds [0, 1, 0].
     */
    public List<Integer> getSelectResult(){
        return selectPos;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 去除边框对话框
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        // Anchors the window at the bottom centre, with its height following the content.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        int width = QMUIDisplayHelper.getScreenWidth(getContext());
        int height = QMUIDisplayHelper.getScreenHeight(getContext());
        // 宽度取两者中较小的值
        layoutParams.width = (width >= height) ? height : width;
        getWindow().setAttributes(layoutParams);
        // Touches outside the sheet do not close it, and neither button closes it on its own, so
        // closing is left to the listeners.
        setCanceledOnTouchOutside(false);

    }

    private static class DialogListAdapter extends RecyclerView.Adapter<ViewHolder>{
        List<String> items;
        private OnCheckChangeListener onCheckChangeListener;
        private OnItemClickListener onItemClickListener;
        /**
         * Resets the shared selectPos to one entry per item: all 1 when isCheckAll is true, all 0
         * otherwise. For three items and false it becomes [0, 0, 0]. Its size must match items
         * because binding reads selectPos by row position.
         */
        public DialogListAdapter(List<String> items, boolean isCheckAll) {
            this.items = items;
            //选中的位置
            selectPos.clear();
            for (int i=0;i< items.size();i++){
                if (isCheckAll){
                    selectPos.add(1);
                }else{
                    selectPos.add(0);
                }
            }
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        public void setOnCheckChangeListener(OnCheckChangeListener onCheckChangeListener) {
            this.onCheckChangeListener = onCheckChangeListener;
        }

        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            this.onItemClickListener = onItemClickListener;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            holder.tv_text.setText(items.get(position));
            boolean isCheck = (selectPos.get(position)==1);
            Log.i(TAG,items.get(position)+" "+isCheck);
            if (isCheck) {
                holder.cb.setImageResource(R.mipmap.ic_cb_check);
            } else {
                holder.cb.setImageResource(R.mipmap.ic_cb_normal);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the entry between 0 and 1, reports the whole shared list and then the
                    // tapped item and index, and finally redraws every row so the icons match. For
                    // [0, 0, 0], tapping row 2 gives [0, 0, 1].
                    selectPos.set(position,(selectPos.get(position)==1)?0:1);
                    if (onCheckChangeListener!=null){
                        onCheckChangeListener.onCheck(selectPos);
                    }
                    if (onItemClickListener!=null){
                        onItemClickListener.onClick(items.get(position),position);
                    }
                    notifyDataSetChanged();
                }
            });
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated against parent without attaching, so the row takes its layout params from
            // the RecyclerView, which adds it itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_list_dialog_item, parent, false);
            return new ViewHolder(view);
        }
    }

    /**
     * Holds the row's check icon and label, looked up once per inflated row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView cb;
        TextView tv_text;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            cb=itemView.findViewById(R.id.cb);
            tv_text=itemView.findViewById(R.id.tv_text);
        }
    }

    /**
     * Collects options through chained setters and builds the dialog in create; setters only store
     * values, so they must run before create to take effect.
     */
    public static class Builder{
        private List<String> itemList = new ArrayList<String>();
        private Context ctx;
        private CharSequence title;
        private CharSequence tipMsg;
        private CharSequence confirmButtonText;
        private CharSequence cancelButtonText;
        /**
         * Defaults used unless a color setter replaces them with a resolved color resource.
         */
        private int titleColor = Color.parseColor("#ff40a2e8");
        private int confirmButtonTextColor = Color.parseColor("#ff40a2e8");
        private int cancelButtonTextColor = Color.parseColor("#ff1e1e1e");
        private OnConfirmClickListener confirmClickListener;
        private OnCancelClickListener cancelClickListener;
        private OnCheckChangeListener checkChangeListener;
        private OnItemClickListener itemClickListener;
        private BottomListDialog dialog;
        private boolean isCheckAll=false;
        private RecyclerView rv;
        private TextView dialog_confirm_btn,dialog_cancel_btn,dialog_title;
        private View line;
        public Builder(Context ctx) {
            this.ctx = ctx;
        }
        /**
         * Copies the given items into the builder's own list, replacing earlier ones, so later
         * additions to or removals from the caller's list do not reach the dialog.
         */
        public Builder addItemList(List<String> itemList){
            this.itemList.clear();
            this.itemList.addAll(itemList);
            return this;
        }
        public Builder checkAll(boolean isCheckAll){
            this.isCheckAll = isCheckAll;
            return this;
        }
        /**
         * Each call builds a new dialog and rebinds the builder's view fields to its views. The
         * title is hidden when it is null or empty, the cancel button and divider are hidden when
         * no cancel listener is set, and the new adapter resets the shared check state.
         */
        public BottomListDialog create() {
            dialog = new BottomListDialog(ctx);
            // Final copy that the button callbacks capture and pass to the listeners.
            final BottomListDialog createdDialog = dialog;
            View view = LayoutInflater.from(ctx).inflate(R.layout.bottom_list_dialog_layout, null);
            dialog_title=view.findViewById(R.id.dialog_title);
            rv=view.findViewById(R.id.rv);
            dialog_confirm_btn=view.findViewById(R.id.dialog_confirm_btn);
            dialog_cancel_btn=view.findViewById(R.id.dialog_cancel_btn);
            line=view.findViewById(R.id.line);

            //标题
            if (TextUtils.isEmpty(title)){
                dialog_title.setVisibility(View.GONE);
            }else{
                dialog_title.setVisibility(View.VISIBLE);
                dialog_title.setText(title);
            }
            dialog_title.setTextColor(titleColor);
            dialog_confirm_btn.setTextColor(confirmButtonTextColor);
            dialog_cancel_btn.setTextColor(cancelButtonTextColor);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(ctx);
            rv.setLayoutManager(linearLayoutManager);
            DialogListAdapter dialogListAdapter ;
            if (isCheckAll){
                dialogListAdapter= new DialogListAdapter(itemList,true);
            }else{
                dialogListAdapter= new DialogListAdapter(itemList,false);
            }
            rv.setAdapter(dialogListAdapter);
            dialogListAdapter.setOnItemClickListener(itemClickListener);
            dialogListAdapter.setOnCheckChangeListener(checkChangeListener);
            // Button texts stay null, and the buttons blank, when no listener setter ran.
            dialog_confirm_btn.setText(confirmButtonText);
            dialog_cancel_btn.setText(cancelButtonText);
            if (cancelClickListener==null){
                dialog_cancel_btn.setVisibility(View.GONE);
                line.setVisibility(View.GONE);
            }

            // Neither button dismisses the dialog; the listener receives it and decides whether to
            // close it.
            dialog_confirm_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (confirmClickListener!=null){
                        confirmClickListener.onClick(createdDialog);
                    }
                }
            });
            dialog_cancel_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cancelClickListener!=null){
                        cancelClickListener.onClick(createdDialog);
                    }
                }
            });
            dialog.setContentView(view);
            return dialog;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }
        public Builder setTitleColor(int titleColor) {
            // Takes a color resource id, not a color value, and resolves it at once through the
            // context's resources.
            this.titleColor = ctx.getResources().getColor(titleColor);
            return this;
        }

        /**
         * Resolves the string resource immediately, replacing any title set by the CharSequence
         * overload.
         */
        public Builder setTitle(int title) {
            this.title = ctx.getResources().getString(title);
            return this;
        }

        public Builder setConfirmButtonTextColor(int colorRes) {
            this.confirmButtonTextColor = ctx.getResources().getColor(colorRes);
            return this;
        }

        public Builder setCancelButtonTextColor(int colorRes) {
            this.cancelButtonTextColor = ctx.getResources().getColor(colorRes);
            return this;
        }

        /**
         * Sets the text from a string resource and the listener together; a null listener leaves
         * the confirm button visible but without effect.
         */
        public Builder setConfirmClickListener(int confirmButtonTextRes, OnConfirmClickListener listener) {
            this.confirmButtonText = ctx.getResources().getString(confirmButtonTextRes);
            this.confirmClickListener = listener;
            return this;
        }

        /**
         * A null listener here makes create hide the cancel button and its divider line.
         */
        public Builder setCancelClickListener(int cancelButtonTextRes, OnCancelClickListener listener) {
            this.cancelButtonText = ctx.getResources().getString(cancelButtonTextRes);
            this.cancelClickListener = listener;
            return this;
        }

        public Builder setConfirmClickListener(CharSequence confirmButtonText, OnConfirmClickListener confirmClickListener) {
            this.confirmButtonText = confirmButtonText;
            this.confirmClickListener = confirmClickListener;
            return this;
        }

        public Builder setCancelClickListener(CharSequence cancelButtonText, OnCancelClickListener cancelClickListener) {
            this.cancelButtonText = cancelButtonText;
            this.cancelClickListener = cancelClickListener;
            return this;
        }
        public Builder setOnCheckChangeListener(OnCheckChangeListener checkChangeListener) {
            this.checkChangeListener = checkChangeListener;
            return this;
        }
        public Builder setOnItemClickListener(OnItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
            return this;
        }
    }

    public interface OnConfirmClickListener {
        void onClick(BottomListDialog dialog);
    }

    public interface OnCancelClickListener {
        void onClick(BottomListDialog dialog);
    }
    /**
     * Receives the shared selectPos list itself after every toggle.
     */
    public interface OnCheckChangeListener {
        void onCheck(List<Integer> pos);
    }
    public interface OnItemClickListener{
        /**
         * data is the tapped item's string and pos is its row index.
         */
        void onClick(Object data,int pos);
    }
}
