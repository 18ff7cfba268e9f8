/*
 * Shows a result dialog for a finished file operation that lets the user open the result or send
 * it by e-mail. create() builds a helper holding a title, a path, a file name and a log flag, and
 * showDialog() wires the dialog buttons to them. The path is used only to open a non-log result
 * and the file name only for sharing, which needs a second confirmation before shareFile() hands
 * the file to EmailSender.
 */
package com.huawei.pv.inverterapp.util;

import android.content.Context;
import android.content.Intent;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.FileManagerActivity;
import com.huawei.pv.inverterapp.ui.ShowLogActivity;
import com.huawei.pv.inverterapp.ui.dialog.ResultDialog;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;

import java.util.ArrayList;
import java.util.List;

public class FileShareHelper {
    String title = "";
    String path = "";
    String fileName = "";
    Context context;
    private static FileShareHelper instance;
    private boolean isLogFile = false;

    public FileShareHelper(Context context, String title, String path, String fileName, boolean isLogFile) {
        this.context = context;
        this.title = title;
        this.path = path;
        this.fileName = fileName;
        this.isLogFile = isLogFile;
    }

    public static FileShareHelper create(Context context, String title, String path, String fileName,
            boolean isLogFile) {
        // Each call replaces the static instance, so only the most recently created helper is kept
        // there.
        instance = null;
        instance = new FileShareHelper(context, title, path, fileName, isLogFile);
        return instance;
    }

    public void showDialog() {
        // Log results open ShowLogActivity with the isFileManger extra set, and other results open
        // FileManagerActivity at the stored path.
        ResultDialog resultDialog = new ResultDialog(context, title, isLogFile) {
            @Override
            public void onOpenClick() {
                Intent intent;
                if (isLogFile) {
                    intent = new Intent(context, ShowLogActivity.class);
                    intent.putExtra("isFileManger", true);
                    context.startActivity(intent);
                } else {
                    intent = FileManagerActivity.createIntent(context, path, true, true, -1);
                    context.startActivity(intent);
                }
                dismiss();
            }

            @Override
            public void onShareClick() {
                TipDialog dialog = new TipDialog(context,
                        context.getResources().getString(R.string.e_mail_send_public_net_tips), true, true) {
                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        shareFile();
                    }
                };
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                // The result dialog closes as soon as the confirmation appears, so the share goes
                // ahead only if the user accepts that confirmation.
                dismiss();
            }
        };
        // With both flags off, the buttons are the only way to close the dialog.
        resultDialog.setCanceledOnTouchOutside(false);
        resultDialog.setCancelable(false);
        resultDialog.show();
    }

    private void shareFile() {
        // The list passed with the ACTION_SEND_MULTIPLE intent holds exactly one entry, the stored
        // file name.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        List<String> listFile = new ArrayList<String>();
        listFile.add(fileName); // 这里面是分享的文件链表

        EmailSender.shareFiles(context, listFile, intent); // 手机邮箱分享文件
    }

}
