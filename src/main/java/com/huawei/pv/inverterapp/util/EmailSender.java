package com.huawei.pv.inverterapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class contains method to send emails with attachments.
 */
public class EmailSender {

    /**
     * This method is to share files through intent.
     * The MIME type for all kinds of images (to send all kinds of images)
     * Or the message/rfc822 MIME type for emails (to send only via email)
     * Or the text/plain MIME type for SMS and other text-based messages
     * Or the * / * MIME type to make a generic file-sharing request ,
     * but then the user ends up filtering through every activity available
     * @param context the context.
     * @param files paths of the files to attach.
     * @param intent Intent.
     */
    public static void shareFiles(final Context context, final List<String> files,
            Intent intent) {
        // Recipient and CC are each a single empty address, so the mail client opens with none
        // prefilled.
        String[] to = {""};
        String[] cc = {""};
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
        intent.putExtra(android.content.Intent.EXTRA_CC, cc);
        intent.putExtra(Intent.EXTRA_TEXT, "");
        intent.putExtra(Intent.EXTRA_SUBJECT, "");
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            for (int i = 0; i < files.size(); i++) {
                uris.add(Uri.parse("file://" + files.get(i)));
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
            intent.setType("application/octet-stream");
            String FILE_AUTHORITY = context.getPackageName() + ".fileProvider";
            ArrayList<Uri> uris = new ArrayList<Uri>();
            for (int i = 0; i < files.size(); i++) {
                // Each file must lie under a path configured for this provider, or getUriForFile
                // throws IllegalArgumentException.
                Uri uri = FileProvider.getUriForFile(context, FILE_AUTHORITY, new File(files.get(i)));
                uris.add(uri);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
        }
        // Each setType replaces the previous one, so the intent always ends with type
        // "message/rfc822", whatever was set above.
        intent.setType("image/*");
        intent.setType("message/rfc822");
        Intent chooser = Intent.createChooser(intent, "Choose Email Client");
        chooser.addFlags(intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * This method is to sendEmailWithAttachment
     *
     * @param activity activity that starts the mail client
     * @param real_name path of the file to attach
     * @param subInform mail body
     * @param subject mail subject
     * @param recipient mail recipients
     * @param intent intent to fill
     * @param what request code
     */
    public static void sendEmailWithAttachment(final Activity activity, final String real_name,
            String subInform, String subject, String[] recipient, Intent intent,
            int what) {
        String[] cc = {""};
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, recipient);
        intent.putExtra(android.content.Intent.EXTRA_CC, cc);
        intent.putExtra(Intent.EXTRA_TEXT, subInform);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        ArrayList<Uri> uris = new ArrayList<Uri>();
        // The authority is fixed here rather than built from the package name as in shareFiles. It
        // must match the provider declared for the app.
        uris.add(FileProvider.getUriForFile(activity, "com.huawei.pv.inverterapp.fileProvider", new File(real_name)));
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.setType("image/*");
        intent.setType("message/rfc822");
        Intent chooser = Intent.createChooser(intent, "Choose Email Client");
        // The mail client's result returns to the activity's onActivityResult with request code
        // what.
        activity.startActivityForResult(chooser, what);
    }
}
