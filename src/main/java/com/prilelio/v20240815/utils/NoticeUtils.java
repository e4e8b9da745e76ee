/*
 * Builds a red full-width banner view bound to one Activity, attaching it to that Activity's decor
 * view once at creation and toggling it between shown and gone. The singleton stays tied to the
 * first Activity until destroy detaches it and clears the instance. A static helper also shows a
 * non-cancelable two-button dialog built from that instance's context, where confirm exits the
 * process and cancel only hides its own button.
 */
package com.prilelio.v20240815.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NoticeUtils extends LinearLayout {

    private static volatile NoticeUtils instance;
    private TextView tvNoticeContent;
    private Activity mActivity;

    private NoticeUtils(Activity activity) {
        super(activity);
        this.mActivity = activity;
        initView();
    }

    /**
     * Double-checked locking; the Activity passed after creation is ignored until destroy resets
     * the instance.
     */
    public static NoticeUtils getInstance(Activity activity) {
        if (instance == null) {
            synchronized (NoticeUtils.class) {
                if (instance == null) {
                    instance = new NoticeUtils(activity);
                }
            }
        }
        return instance;
    }

    /**
     * Padding is in raw pixels and text size in sp; the view starts GONE, so nothing shows until
     * showNotice.
     */
    private void initView() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.parseColor("#FF3333")); // 红色背景
        setPadding(20, 15, 20, 15);

        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP;
        setLayoutParams(params);

        tvNoticeContent = new TextView(mActivity);
        tvNoticeContent.setTextColor(Color.WHITE);
        tvNoticeContent.setTextSize(16);
        tvNoticeContent.setGravity(Gravity.CENTER);
        addView(tvNoticeContent);

        // 添加到Activity的顶层布局
        ViewGroup rootView = (ViewGroup) mActivity.getWindow().getDecorView();
        rootView.addView(this);
        setVisibility(GONE); // 默认隐藏
    }

    /**
     * Text is replaced, not appended; the banner stays visible until hideNotice or destroy.
     */
    public void showNotice(String content) {
        tvNoticeContent.setText(content);
        setVisibility(VISIBLE);
    }

    public void hideNotice() {
        setVisibility(GONE);
    }

    /**
     * Does nothing when the view is not attached, in which case the singleton and Activity
     * reference are kept.
     */
    public void destroy() {
        if (instance != null && getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
            instance = null;
            mActivity = null;
        }
    }

    /**
     * Needs a live instance because its context builds the dialog. Placeholder listeners make the
     * builder create both buttons, and show() runs first since getButton returns null until the
     * dialog is shown.
     */
    private static void setDialogLayer(String noticeContent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(instance.getContext());
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.setCustomTitle(getMsgView(noticeContent));
        dialog.show();
        initNegativeBtn(dialog);
        initPositiveBtn(dialog);
    }

    private static TextView getMsgView(String noticeContent) {
        TextView tvMsg = new TextView(instance.getContext());
        tvMsg.setText(noticeContent);
        tvMsg.setPadding(10, 10, 5, 5);
        tvMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        tvMsg.setTextSize(18);
        tvMsg.setTextColor(Color.BLACK);
        return tvMsg;
    }

    /**
     * Replacing the listener after show bypasses the default dismiss: tapping confirm calls
     * System.exit(0) and ends the process.
     */
    private static void initPositiveBtn(AlertDialog dialog) {
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
        positiveButtonLL.weight = 1;
        positiveButtonLL.gravity = Gravity.CENTER_HORIZONTAL;
        positiveButtonLL.setMargins(0, 0, 0, 0);
        positiveButton.setText("确认");
        positiveButton.setTextSize(18);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                System.exit(0);
            }
        });
    }

    /**
     * Weight 1 on both buttons splits the row evenly. Cancel hides only its own button; the dialog
     * stays up because it is not cancelable.
     */
    private static void initNegativeBtn(AlertDialog dialog) {
        final Button negativeBtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        LinearLayout.LayoutParams negativeButtonLL = (LinearLayout.LayoutParams) negativeBtn.getLayoutParams();
        negativeButtonLL.weight = 1;
        negativeButtonLL.gravity = Gravity.CENTER_HORIZONTAL;
        negativeButtonLL.setMargins(0, 0, 0, 0);
        negativeBtn.setText("取消");
        negativeBtn.setTextSize(18);
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setVisibility(GONE);
            }
        });
    }
}
