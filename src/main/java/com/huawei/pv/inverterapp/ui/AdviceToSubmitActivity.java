/*
 * Builds a feedback submission from typed text, up to 20 images taken with the camera or picked
 * from the phone, and imported log files, and sends it as one zip attached to an e-mail. Images
 * live as BitmapHolder entries in imageHolders and logs as FileInfo entries in logItems. The two
 * adapters show these same list objects, so every change mutates a list in place, calls
 * notifyDataSetChanged and recounts checked entries to switch the delete icons. Submitting starts
 * zipAndSend on a worker thread, which zips every image and log and posts message 7 or 8 to
 * messageHandler depending on a 20 MB limit; message 8 leads through two confirmations to
 * sendEmail. Results from the viewer, picker, camera, log list and mail screens return through
 * onActivityResult under request codes 14, 3, 33, 2 and 35, and permission results 124 and 123
 * lead to capturing or picking.
 */
package com.huawei.pv.inverterapp.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.FileInfo;
import com.huawei.pv.inverterapp.ui.base.BitmapHolder;
import com.huawei.pv.inverterapp.ui.base.BitmapLoader;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.ui.dialog.TwoButtonDialog;
import com.huawei.pv.inverterapp.ui.widget.DelayedDismissPopupWindow;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.EmailSender;
import com.huawei.pv.inverterapp.util.FileUtils;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 意见提交
 *
 */
public class AdviceToSubmitActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Set to this in onCreate before initViews, so listeners, adapters, popups and dialogs built
     * afterwards can use it as their Context.
     */
    private Activity activity;

    private EditText inputEditText = null;

    private ImageView addImageButton;

    private ImageView deleteImageButton;

    private TextView textCountView;

    private TextView imageCountView;

    private LinearLayout successLayout;

    private TextView logSizeView;

    private LinearLayout successSubmitLayout;

    /**
     * Bound to the same view id as nullImageView; refreshImageArea shows it instead of
     * imageScrollView when the image list is empty.
     */
    private LinearLayout nullImageLayout;

    private LinearLayout nullImageView = null;

    private LinearLayout inputLayout;

    private LinearLayout mainAdviceLayout;

    private ImageView addLogButton;

    private ImageView deleteLogButton = null;

    private HorizontalScrollView imageScrollView = null;

    private ListView logListView = null;

    /**
     * Logs attached to the submission. logAdapter holds this same list object, so it is only added
     * to, removed from or cleared, never reassigned.
     */
    private List<FileInfo> logItems = new ArrayList<FileInfo>();

    private TextView submitButton = null;

    private GridView imageGridView = null;

    private ImageAdapter imageAdapter = null;

    private List<FileInfo> selectedLogs = new ArrayList<FileInfo>();

    private RelativeLayout logLayout;

    /**
     * Byte total of logItems, rebuilt from their formatted size strings by computeLogListSize and
     * then formatted again for logSizeView.
     */
    double totalSize = 0;

    long tempSize = 0;

    /**
     * Number of selected logs; countLog only adds to it, so every caller zeroes it first.
     */
    int logCount = 0;

    int imageCount = 0;

    private LinearLayout headLayout = null;

    /**
     * File the camera writes to, set in captureImage; request 33 loads it into a new image and
     * message 0 passes it to the media scanner.
     */
    private String capturePath = "";

    /**
     * Rebuilt on the zip worker thread from imageHolders and logItems just before zipping.
     */
    private List<File> fileList = new ArrayList<File>();

    /**
     * Shared by the exit prompt and the send prompt; any showing instance is dismissed before a
     * new one replaces it.
     */
    private TipDialog exitDialog = null;

    /**
     * Created in initData and refilled from imageHolders each time an image in the grid is tapped.
     */
    private ArrayList<String> photoPaths = null;

    /**
     * Images of the submission. imageAdapter holds this same list object, which is why results
     * from other screens clear and refill it instead of replacing it.
     */
    private List<BitmapHolder> imageHolders = null;

    private int maxTextLength = 200;

    private TextView titleView;

    private ImageView backButton;

    ArrayList<String> pathList = new ArrayList<String>();

    /**
     * Set once in initData, so every submission writes to the same zip file and overwrites the
     * previous one.
     */
    private String zipPath = null;

    private String feedbackDir = null;

    /**
     * Copy of the input text, updated after each edit; submit needs it non-empty, the exit checks
     * treat it as pending content and sendEmail sets it back to null.
     */
    private String adviceText = null;

    private LogAdapter logAdapter;

    /**
     * Created during construction on the main thread, so its messages run there; the zip worker
     * posts codes here instead of touching views. Code 0 rebuilds the image grid, 1 only refreshes
     * the adapter, 7 reports an oversized zip and 8 asks whether to send.
     */
    Handler messageHandler = new Handler() {
        // 接收数据，进行界面更新
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // 图片
                case 0:
                    // Sizes the grid to hold exactly one row: n columns of scaleWidth(90) plus n-1
                    // gaps of scaleWidth(5). Before scaling, 3 images give 3*90 + 2*5 = 280, and
                    // the HorizontalScrollView scrolls this row sideways.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            imageHolders.size() * themeHelper.scaleWidth(90) + (imageHolders.size() - 1) * themeHelper.scaleWidth(5),
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    imageGridView.setLayoutParams(params); // 重新布局
                    imageGridView.setColumnWidth(themeHelper.scaleWidth(90)); // 设置列表项宽
                    imageGridView.setHorizontalSpacing(themeHelper.scaleWidth(5)); // 设置列表项水平间距
                    imageGridView.setStretchMode(GridView.NO_STRETCH);
                    // One column per image keeps every image in the single row whose width was
                    // just set.
                    imageGridView.setNumColumns(imageHolders.size()); // 设置列数
                    refreshImageArea();
                    imageAdapter.notifyDataSetChanged();
                    // imageCount accumulates inside countImage, so it must be zeroed before each
                    // recount.
                    imageCount = 0;
                    countImage(imageHolders);
                    // The delete icon shows whether any image is checked, so the recount runs
                    // after every change to the list.
                    if (imageCount == 0)
                    {
                        deleteImageButton.setImageResource(R.drawable.delete_ima_fou);
                    }
                    else
                    {
                        deleteImageButton.setImageResource(R.drawable.delete_ima_normal);
                    }
                    // Shown against the fixed cap of 20 that onClick checks before opening the add
                    // popup.
                    imageCountView.setText(imageHolders.size() + "/" + 20);
                    
                    // Registers the last captured photo with the media store so it also appears in
                    // the gallery.
                    MediaScannerConnection.scanFile(activity, new String[]{capturePath}, null,
                        null);
                    break;
                case 1:
                    if (imageAdapter != null)
                    {
                        imageAdapter.notifyDataSetChanged();
                    }
                    break;
                // Posted by zipAndSend when the finished zip is larger than 20 MB; nothing is sent
                // and the user is told.
                case 7:
                    ProgressUtil.hideProgress();
                    ToastUtil.showToast(getResources().getString(R.string.can_not_send));
                    break;
                // Posted when the zip fits. Two confirmations follow, whether to submit and then a
                // notice about sending over the public network, and only the positive button of
                // the second calls sendEmail.
                case 8:
                    ProgressUtil.hideProgress();
                    
                    if (exitDialog != null && exitDialog.isShowing())
                    {
                        exitDialog.dismiss();
                    }
                    exitDialog = new TipDialog(activity,
                            getResources().getString(R.string.whether_submit), true, true) {
                        @Override
                        public void onPositiveClick() {
                            // Fixed recipient list handed unchanged to sendEmail and then to
                            // EmailSender.
                            final String[] reciver = new String[] {"support@mail.example"};
                            if (zipPath != null)
                            {
                                TipDialog tt = new TipDialog(AdviceToSubmitActivity.this,
                                        AdviceToSubmitActivity.this.getResources().getString(R.string.e_mail_send_public_net_tips), true, true) {
                                    
                                    @Override
                                    public void onPositiveClick() {
                                        super.onPositiveClick();
                                        // Cleared right before the mail app is started; onStop
                                        // sets it again if that app covers this screen, and
                                        // request 35 reads it on return.
                                        isEmailSent = false;
                                        sendEmail(reciver);
                                    }
                                };
                                
                                tt.setCanceledOnTouchOutside(false);
                                tt.show();
                            }
                            // Dismisses the first prompt after the network notice has been shown
                            // on top of it.
                            exitDialog.dismiss();
                        }
                        
                    };
                    exitDialog.setCanceledOnTouchOutside(true);
                    exitDialog.setCancelable(false);
                    exitDialog.show();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    
    /**
     * Set in onStop, cleared in onResume and before each send; case 35 in onActivityResult
     * finishes the activity when it is true.
     */
    private boolean isEmailSent = false;
    
    /**
     * Hands zipPath, the text and the recipients to EmailSender with request code 35, which
     * matches case 35 in onActivityResult. When anything had been entered, the text copy and both
     * lists are then emptied so the next submit starts from nothing.
     */
    private void sendEmail(final String[] reciver)
    {
        Intent intentSend = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // 发送邮件
        EmailSender.sendEmailWithAttachment(activity, zipPath, adviceText,
                getResources().getString(R.string.advice_submit), reciver, intentSend, 35);
        // && binds tighter than ||, so this holds when any one of text, images or logs is
        // non-empty.
        if (adviceText != null && !"".equals(adviceText) || (imageHolders != null) && imageHolders.size() != 0
                || (logItems != null) && logItems.size() != 0)
        {
            adviceText = null;
            imageHolders.clear();
            logItems.clear();
            if (imageAdapter != null)
            {
                imageAdapter.notifyDataSetChanged();
            }
            if (logAdapter != null)
            {
                logAdapter.notifyDataSetChanged();
            }
        }
        
    }

    /**
     * initViews must run before initData, because initData sets the grid adapter and calls
     * showImportedLogs, which use views and logAdapter created in initViews.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advice_submit);
        activity = this;
        initViews();
        initData();
    }

    /**
     * 初始化界面控件
     */
    private void initViews()
    {
        // Binds views, scales them through themeHelper and routes every clickable view to onClick;
        // logAdapter is created over logItems here, while imageAdapter waits for initData to
        // create imageHolders.
        inputEditText = (EditText)findViewById(R.id.ed_input);
        mainAdviceLayout = (LinearLayout)findViewById(R.id.ll_main_advice);
        headLayout = (LinearLayout)findViewById(R.id.licence_head_layout_id);
        addImageButton = (ImageView)findViewById(R.id.image_add);
        addLogButton = (ImageView)findViewById(R.id.log_add);
        imageLayout = (RelativeLayout)findViewById(R.id.rl_image);
        logLayout = (RelativeLayout)findViewById(R.id.rl_log);
        numTextLayout = (LinearLayout)findViewById(R.id.num_text);
        successSubmitLayout = (LinearLayout)findViewById(R.id.success_submit);
        nullImageView = (LinearLayout)findViewById(R.id.null_image);
        
        themeHelper.adjustView(successSubmitLayout);
        themeHelper.adjustView(numTextLayout);
        themeHelper.adjustView(logLayout);
        themeHelper.adjustView(imageLayout);
        themeHelper.adjustView(inputEditText);
        themeHelper.adjustView(nullImageView);
        
        successLayout = (LinearLayout)findViewById(R.id.success_submit);
        submitButton = (TextView)findViewById(R.id.to_submit);
        submitButton.setOnClickListener(this);
        themeHelper.adjustView(submitButton);
        imageCountView = (TextView)findViewById(R.id.num_image);
        imageCountView.setText("0/20");
        logSizeView = (TextView)findViewById(R.id.size_log);
        // The 20 MB shown here is the same limit zipAndSend applies to the whole zip.
        logSizeView.setText("0B/20MB");
        titleView = (TextView)findViewById(R.id.licence_head_layout_id).findViewById(R.id.title_view);
        titleView.setText(getResources().getString(R.string.advice_submit));
        deleteImageButton = (ImageView)findViewById(R.id.image_delete);
        deleteImageButton.setOnClickListener(this);
        deleteLogButton = (ImageView)findViewById(R.id.log_delete);
        deleteLogButton.setOnClickListener(this);
        backButton = (ImageView)findViewById(R.id.licence_head_layout_id).findViewById(R.id.back_bt);
        backButton.setOnClickListener(this);
        logListView = (ListView)findViewById(R.id.log_list);
        logAdapter = new LogAdapter(activity, logItems);
        logListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                // Tapping a row only flips its selection, which marks it for deleteSelectedLogs.
                // Selection does not decide what is sent, because zipAndSend zips every entry of
                // logItems.
                if (logItems.get(position).getSelected())
                {
                    logItems.get(position).setSelected(false);
                }
                else
                {
                    logItems.get(position).setSelected(true);
                }
                // logCount accumulates inside countLog, so it must be zeroed before each recount.
                logCount = 0;
                countLog(logItems);
                if (logCount != 0)
                {
                    deleteLogButton.setImageResource(R.drawable.delete_ima_normal);
                }
                else
                {
                    deleteLogButton.setImageResource(R.drawable.delete_ima_fou);
                }
                if (logAdapter != null)
                {
                    logAdapter.notifyDataSetChanged();
                }
            }
        });
        logListView.setAdapter(logAdapter);
        
        imageScrollView = (HorizontalScrollView)findViewById(R.id.image_list);
        imageGridView = (GridView)findViewById(R.id.grid);
        inputLayout = (LinearLayout)findViewById(R.id.ll_input);
        themeHelper.adjustView(inputLayout);
        nullImageLayout = (LinearLayout)findViewById(R.id.null_image);
        themeHelper.adjustView(headLayout);
        // Tapping an image opens PhotoShowActivity at that position with every image path; the
        // list it returns on request 14 replaces imageHolders.
        imageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String msg = getResources().getString(R.string.mylistview_header_hint_loading);
                ProgressUtil.showProgress(msg, false);
                // Cleared first so paths from an earlier tap are not sent twice.
                photoPaths.clear();
                if (imageHolders != null && imageHolders.size() > 0)
                {
                    for (int i = 0; i < imageHolders.size(); i++)
                    {
                        photoPaths.add(imageHolders.get(i).name);
                    }
                }
                Intent intent = new Intent(activity, PhotoShowActivity.class);
                intent.putStringArrayListExtra("itemImageList", photoPaths);
                intent.putExtra("pos", position);
                startActivityForResult(intent, 14);
            }
        });
        
        textCountView = (TextView)findViewById(R.id.tv_num);
        addImageButton.setOnClickListener(this);
        addLogButton.setOnClickListener(this);
        nullImageView.setOnClickListener(this);
        
        inputEditText.setHintTextColor(ContextCompat.getColor(this, R.color.ed_hint));

        // 监听editText的文字变化
        inputEditText.addTextChangedListener(new TextWatcher() {
            private CharSequence beforeStr;
            
            private int editStart;
            
            private int editEnd;
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeStr = s;
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // textCountView shows the length before any trimming below.
                int num = s.length();
                adviceText = s.toString();
                
                // 设置提示文字，显示输入框已输入文字的长度
                textCountView.setText(String.valueOf(num));
                
                // 设定编辑框内容的最大长度
                editStart = inputEditText.getSelectionStart();
                editEnd = inputEditText.getSelectionEnd();
                
                // 利用编辑框的长度与允许输入的最大的字长度
                if (beforeStr.length() > maxTextLength)
                {
                    // 删除多余输入的字（不会显示出来）
                    s.delete(editStart - 1, editEnd);
                    int tempSelection = editStart - 1;
                    inputEditText.setText(s);
                    inputEditText.setSelection(tempSelection);
                }
            }
        });
    }

    /**
     * 刷新显示图片界面
     */
    private void refreshImageArea() {
        // Only an existing empty list switches to the placeholder, which is itself clickable and
        // opens the add popup; a null list leaves the scroll view shown.
        if (imageHolders != null && imageHolders.size() == 0)
        {
            nullImageLayout.setVisibility(View.VISIBLE);
            imageScrollView.setVisibility(View.GONE);
        }
        else
        {
            nullImageLayout.setVisibility(View.GONE);
            imageScrollView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds the number of checked images to imageCount without resetting it. Callers zero imageCount first.
     */
    private void countImage(List<BitmapHolder> imageHolders2) {
        // The parameter shadows the field name; callers pass either imageHolders or the adapter's
        // images, and these are the same list object.
        for (int i = 0; i < imageHolders2.size(); i++)
        {
            if (imageHolders2.get(i).checked)
            {
                imageCount += 1;
            }
        }
    }

    /**
     * Creates the image lists, takes logs handed over by the launching screen, fixes the zip
     * location and shows the privacy notice.
     */
    private void initData() {
        imageHolders = new ArrayList<BitmapHolder>();
        photoPaths = new ArrayList<String>();
        Intent intent = getIntent();
        if (intent != null)
        {
            // PhoneLogSelectActivity sends its whole list; the files selected there become the logs.
            Bundle bundle = intent.getBundleExtra("data");
            if (bundle != null)
            {
                // Unchecked cast: the bundle is expected to hold a List of FileInfo. Only entries
                // that are both selected and have getFileFlag() true are kept, and
                // showImportedLogs then clears their selection.
                for (FileInfo logItem : (List<FileInfo>)bundle.get("logSelectList"))
                {
                    if (logItem.getSelected() && logItem.getFileFlag())
                    {
                        logItems.add(logItem);
                    }
                }
                showImportedLogs();
            }
        }
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String date = sDateFormat.format(new Date(System.currentTimeMillis()));
        feedbackDir = LogUtils.operateLogDir;
        // feedbackDir is joined without adding a separator, so a directory string such as /logs/
        // gives /logs/feedback.zip.
        zipPath = new StringBuffer().append(feedbackDir).append("feedback").append(".zip").toString();
        refreshImageArea();
        if (imageHolders != null)
        {
            // The adapter keeps a reference to imageHolders, so later changes to the list show
            // once notifyDataSetChanged is called.
            imageAdapter = new ImageAdapter(activity, imageHolders);
            imageGridView.setAdapter(imageAdapter);
        }
        // Shown every time the screen is created, before anything can be added.
        showSecretDialog();
    }

    private void showSecretDialog() {
        // Cannot be dismissed by touch or back; only the right button handler is overridden here,
        // and it just closes the dialog.
        TwoButtonDialog mSetDialog = new TwoButtonDialog(this, getString(R.string.dialog_title),
                getResources().getString(R.string.secret_data_tip), getResources().getString(R.string.cancel),
                getString(R.string.set_str), false, true) {
            @Override
            public void onRightClick() {
                dismiss();
            }
        };
        mSetDialog.setCanceledOnTouchOutside(false);
        mSetDialog.setCancelable(false);
        mSetDialog.show();
    }

    @Override
    public void onClick(View v) {
        // BaseActivity gets the click first; the id checks below then pick the action.
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.log_add)
        {
            // 添加日志
            openLogList();
        }
        else if (id == R.id.null_image)
        {
            // 添加图片
            if (imageHolders != null && imageHolders.size() >= 20)
            {
                ToastUtil.showToast(getResources().getString(R.string.enable_add));
            }
            else
            {
                showAddPopup();
            }
        }
        else if (id == R.id.image_add)
        {
            if (imageHolders != null && imageHolders.size() >= 20)
            {
                ToastUtil.showToast(getResources().getString(R.string.enable_add));
            }
            else
            {
                showAddPopup();
            }
        }
        else if (id == R.id.to_submit)
        {
            submit();
        }
        else if (id == R.id.image_delete)
        {
            deleteSelectedImages();
        }
        else if (id == R.id.log_delete)
        {
            LogUtils.logInfo("++++++++++++" + selectedLogs.size());
            deleteSelectedLogs();
        }
        else if (id == R.id.back_bt)
        {
            // The title bar back button and the hardware back key in onKeyDown both run the same
            // empty-or-ask exit check.
            exitPage();
        }
        
    }

    /**
     * 屏幕颜色渐变
     */
    public void setWindowAlpha(float alpha) {
        // Dims or restores the whole activity window; showAddPopup sets 0.4 and the popup's
        // dismiss listener puts it back to 1.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = alpha;
        getWindow().setAttributes(lp);
    }

    /**
     * 弹框
     */
    private DelayedDismissPopupWindow popupWindow = null;

    /**
     * Shows a popup under the add-picture label with two choices. Each choice only requests
     * permissions and closes the popup; onRequestPermissionsResult goes on to capture (124) or
     * picking (123) once every requested permission is granted.
     */
    private void showAddPopup() {
        LinearLayout mLayout = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.advice_image_popuwindow,
                null);
        
        LinearLayout popuMainLayout = (LinearLayout)mLayout.findViewById(R.id.popu_main);
        
        themeHelper.adjustView(popuMainLayout);
        TextView photographText = (TextView)mLayout.findViewById(R.id.tv_photo);
        TextView selectImageText = (TextView)mLayout.findViewById(R.id.tv_image_select);
        themeHelper.adjustView(photographText);
        themeHelper.adjustView(selectImageText);
        
        selectImageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking needs storage only; the request code 123 selects openImagePreview once
                // the result arrives.
                ActivityCompat.requestPermissions(AdviceToSubmitActivity.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
                if (popupWindow != null)
                {
                    popupWindow.dismiss();
                }
            }
        });
        photographText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Capturing needs both camera and storage under request code 124.
                ActivityCompat.requestPermissions(AdviceToSubmitActivity.this,
                        new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        124);
                if (popupWindow != null)
                {
                    popupWindow.dismiss();
                }
            }
        });
        
        popupWindow = new DelayedDismissPopupWindow(activity);
        // A background drawable is set so that outside touches dismiss the popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(mLayout);
        setWindowAlpha(0.4f);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        final TextView tv_add = (TextView)findViewById(R.id.tv_add_pic);
        // Offsets of -10 and -3 scaled units move the popup left of and above the label's
        // lower-left corner.
        popupWindow.showAsDropDown(tv_add, themeHelper.scaleWidth(-10), themeHelper.scaleHeight(-3));
        popupWindow.update();
        
        // Restores full brightness however the popup closes, whether by a choice or by an outside
        // touch.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1f);
            }
        });
    }

    /**
     * 跳转到照相程序进行照相
     */
    private void captureImage() {
        // Starts the camera only if some app handles ACTION_IMAGE_CAPTURE. The photo goes to a
        // file from FileUtils.createImageFile, and its path is kept in capturePath for request 33.
        File imageFile = null;
        Intent intentPhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intentPhoto.resolveActivity(activity.getPackageManager()) != null)
        {
            // This path under /myimage/ is only a default; createImageFile replaces it on success,
            // and if that throws, the default stays and the existence check below decides whether
            // the camera starts.
            imageFile = new File(Environment.getExternalStorageDirectory() + "/myimage/",
                    String.valueOf(System.currentTimeMillis()) + ".jpg");
            try
            {
                imageFile = FileUtils.createImageFile(activity);
            }
            catch (IOException e1)
            {
                LogUtils.logInfo(e1.toString());
            }
            capturePath = imageFile.getPath();
            if (imageFile != null && imageFile.exists())
            {
                int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                LogUtils.logInfo(currentapiVersion + "====> currentapiVersion");
                if (currentapiVersion < 24)
                {
                    intentPhoto.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile)); // 将拍取的照片保存到指定URI
                    startActivityForResult(intentPhoto, 33);
                }
                else
                {
                    ContentValues contentValues = new ContentValues(1);
                    
                    try
                    {
                        contentValues.put(MediaStore.Images.ImageColumns.DATA, imageFile.getCanonicalPath());
                    }
                    catch (IOException e)
                    {
                        LogUtils.logInfo("getCanonicalPath IOException e:" + e.toString());
                    }
                    
                    intentPhoto
                            .putExtra(MediaStore.EXTRA_OUTPUT, activity.getContentResolver()
                                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                            contentValues));
                    startActivityForResult(intentPhoto, 33);
                }
            }

        }
    }

    /**
     * Leaves at once when there is no text, no images and no logs; otherwise asks for confirmation
     * before finishing.
     */
    private void exitPage() {
        if (exitDialog != null && exitDialog.isShowing())
        {
            exitDialog.dismiss();
        }
        if ((adviceText == null || "".equals(adviceText)) && imageHolders != null && imageHolders.size() == 0
                && logItems != null && logItems.size() == 0)
        {
            finish();
        }
        else
        {
            exitDialog = new TipDialog(activity, getResources().getString(R.string.whether_exit), true, true) {
                
                @Override
                public void onPositiveClick() {
                    finish();
                    exitDialog.dismiss();
                }
            };
            exitDialog.setCanceledOnTouchOutside(true);
            exitDialog.setCancelable(false);
            exitDialog.show();
        }
    }

    /**
     * 删除已选日志
     */
    private void deleteSelectedLogs()
    {
        // Removes every selected log, recounts selection, recomputes the size label and refreshes
        // the list; with an empty list only the refresh happens.
        List<FileInfo> list = new ArrayList();
        if (logItems != null && logItems.size() > 0)
        {
            for (int i = 0; i < logItems.size(); i++)
            {
                if (logItems.get(i).getSelected())
                {
                    list.add(logItems.get(i));
                }
            }
            // Entries are collected first and removed together, so indices do not shift under the
            // loop above.
            logItems.removeAll(list);
            logCount = 0;
            countLog(logItems);
            if (logCount != 0)
            {
                deleteLogButton.setImageResource(R.drawable.delete_ima_normal);
            }
            else
            {
                deleteLogButton.setImageResource(R.drawable.delete_ima_fou);
            }
            computeLogListSize(logItems);
            String size = FileUtils.formatFileSize((long)totalSize);
            // A formatted size that ends in a bare B, and is not 0B, loses its last four
            // characters before B is added back. If the value read 512.00B, the label would become
            // 512B/20MB.
            if (size.endsWith("B") && !size.endsWith("KB") && !size.endsWith("MB") && !size.endsWith("GB")
                    && !"0B".equals(size))
            {
                size = size.substring(0, size.length() - 4);
                logSizeView.setText(size + "B/20MB");
            }
            else if ("0B".equals(size))
            {
                logSizeView.setText("0B/20MB");
            }
            else
            {
                logSizeView.setText(size + "/20MB");
            }
        }
        if (logAdapter != null)
        {
            logAdapter.notifyDataSetChanged();
        }
        
    }
    
    /**
     * 删除已选图片
     */
    private void deleteSelectedImages() {
        // Removes checked images, then rebuilds the grid the same way as message 0.
        List<BitmapHolder> list = new ArrayList();
        if (imageHolders != null && imageHolders.size() > 0)
        {
            // 删除已选择图片
            for (int i = 0; i < imageHolders.size(); i++)
            {
                if (imageHolders.get(i).checked)
                {
                    list.add(imageHolders.get(i));
                }
            }
            imageHolders.removeAll(list);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    imageHolders.size() * themeHelper.scaleWidth(90) + (imageHolders.size() - 1) * themeHelper.scaleWidth(5),
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            imageGridView.setLayoutParams(params); // 重新布局
            imageGridView.setColumnWidth(themeHelper.scaleWidth(90)); // 设置列表项宽
            imageGridView.setHorizontalSpacing(themeHelper.scaleWidth(5)); // 设置列表项水平间距
            imageGridView.setStretchMode(GridView.NO_STRETCH);
            imageGridView.setNumColumns(imageHolders.size()); // 设置列数
            refreshImageArea();
            if (imageAdapter != null)
            {
                imageAdapter.notifyDataSetChanged();
            }
            
            imageCountView.setText(imageHolders.size() + "/" + 20);
            // Every checked image was just removed, so the icon goes to its nothing-checked state
            // without a recount.
            deleteImageButton.setImageResource(R.drawable.delete_ima_fou);
        }
    }

    /**
     * 提交
     */
    private void submit() {
        // Text is required, while images and logs are optional. The progress shown here is hidden
        // when the worker posts 7 or 8.
        if (adviceText == null || "".equals(adviceText))
        {
            ToastUtil.showToast(getResources().getString(R.string.advice_pls));
        }
        else
        {
            String msg = getResources().getString(R.string.loading_data);
            ProgressUtil.showProgress(msg, false);
            zipAndSend();
        }
    }

    /**
     * 打开图片选择界面
     */
    private void openImagePreview() {
        // Sends the current image paths to ImageShowActivity; the paths chosen there come back on
        // request 3 under imageSelect and are appended without duplicates.
        List<String> list = new ArrayList<String>();
        if (imageHolders != null)
        {
            for (int i = 0; i < imageHolders.size(); i++)
            {
                String imagePath = imageHolders.get(i).getName();
                list.add(imagePath);
            }
        }
        Intent intent = new Intent(activity, ImageShowActivity.class);
        intent.putStringArrayListExtra("showwingList", (ArrayList<String>)list);
        startActivityForResult(intent, 3);
    }

    /**
     * 打开日志列表
     */
    private void openLogList() {
        // ArrayList is Serializable, so logItems fits in the extra. The logs chosen in
        // ShowLogActivity come back on request 2 and are appended, then deduplicated by path.
        Intent intent = new Intent(activity, ShowLogActivity.class);
        if (logItems != null)
        {
            intent.putExtra("showwingLogList", (Serializable)logItems);
        }
        startActivityForResult(intent, 2);
    }

    /**
     * 压缩并发送文件路径
     */
    private void zipAndSend()
    {
        // Runs off the main thread and reports only through messageHandler, because views must be
        // updated on the main thread.
        new Thread() {
            @Override
            public void run() {
                if (imageHolders != null && logItems != null && fileList != null)
                {
                    // Rebuilt on each run so repeated submits do not zip the same files twice.
                    fileList.clear();
                    for (int j = 0; j < imageHolders.size(); j++)
                    {
                        fileList.add(new File(imageHolders.get(j).getName()));
                    }
                    for (int j = 0; j < logItems.size(); j++)
                    {
                        fileList.add(new File(logItems.get(j).getFilePath()));
                    }
                }
                
                if (fileList != null)
                {
                    File zipFile = new File(zipPath);
                    File feedbackDirFile = new File(feedbackDir);
                    if (!feedbackDirFile.exists())
                    {
                        FileUtils.makeDirs(feedbackDirFile);
                    }
                    zipFiles(fileList, zipFile);
                    if (zipFile != null)
                    {
                        long size = FileUtils.getFileSize(zipFile);
                        // 附件上限 20MB
                        if (size > 20971520L)
                        {
                            if (messageHandler != null)
                            {
                                messageHandler.sendEmptyMessage(7);
                            }
                        }
                        else
                        {
                            if (messageHandler != null)
                            {
                                messageHandler.sendEmptyMessage(8);
                            }
                        }
                    }
                }
            };
        }.start();
    }

    /**
     * Adds the number of selected logs to logCount without resetting it. Callers zero logCount first.
     */
    private void countLog(List<FileInfo> logItems2) {
        // A null or empty list leaves logCount as it was.
        if (logItems2 != null && logItems2.size() > 0)
        {
            for (int i = 0; i < logItems2.size(); i++)
            {
                if (logItems2.get(i).getSelected())
                {
                    logCount += 1;
                }
            }
        }
    }

    private RelativeLayout imageLayout;

    private LinearLayout numTextLayout = null;

    /**
     * After sendEmail, the mail app covering this screen triggers onStop, and request 35 uses this
     * flag to finish the activity.
     */
    @Override
    protected void onStop() {
        super.onStop();
        LogUtils.logInfo("onStop");
        isEmailSent = true;
    }

    /**
     * onActivityResult runs before onResume, so case 35 still sees the value set in onStop before
     * it is cleared here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.logInfo("onResume");
        isEmailSent = false;
    }

    /**
     * Dispatches on request code. Image results end by posting message 0 so the grid is rebuilt on
     * the handler, and log results end in showImportedLogs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.logInfo("requestCode :" + requestCode);
        switch (requestCode)
        {
            // The viewer returns the full list to keep under advShowList. Each path is decoded
            // into a sampled bitmap, and imageHolders is cleared and refilled in place because the
            // adapter holds the same list.
            case 14:
                List<String> showList = new ArrayList<String>();
                List<BitmapHolder> holders = new ArrayList<BitmapHolder>();
                if (data != null)
                {
                    showList = data.getStringArrayListExtra("advShowList");
                }
                for (int i = 0; i < showList.size(); i++)
                {
                    Bitmap bitmap = BitmapLoader.decodeSampledBitmap(showList.get(i));
                    BitmapHolder holder = new BitmapHolder();
                    holder.setBitmap(bitmap);
                    holder.setName(showList.get(i));
                    holders.add(holder);
                }
                if (imageHolders != null)
                {
                    imageHolders.clear();
                    imageHolders.addAll(holders);
                }
                if (messageHandler != null)
                {
                    messageHandler.sendEmptyMessage(0);
                }
                break;
            case 33:

                // A cancelled capture adds nothing, but the grid is still rebuilt below.
                if (resultCode == RESULT_OK)
                {
                    if (imageHolders != null && capturePath != null)
                    {
                        // Fully qualified because this BitmapLoader in the util package is a
                        // different class from the ui.base one imported above.
                        Bitmap bitmap = com.huawei.pv.inverterapp.util.BitmapLoader.loadBitmap(capturePath);
                        BitmapHolder holder = new BitmapHolder();
                        holder.setBitmap(bitmap);
                        holder.setName(capturePath);
                        imageHolders.add(holder);
                    }
                    
                }
                if (messageHandler != null)
                {
                    messageHandler.sendEmptyMessage(0);
                }
                break;
            case 3:
                List<String> lists = new ArrayList<String>();
                if (data != null)
                {
                    lists = data.getStringArrayListExtra("imageSelect");
                }
                for (int i = 0; i < lists.size(); i++)
                {
                    Bitmap bitmap = BitmapLoader.decodeSampledBitmap(lists.get(i));
                    BitmapHolder holder = new BitmapHolder();
                    holder.setBitmap(bitmap);
                    holder.setName(lists.get(i));
                    imageHolders.add(holder);
                }

                if (imageHolders != null)
                {
                    // For each index l, later entries with the same name are removed, scanning
                    // from the end so removals do not move positions still to be checked. For
                    // example, A,B,A,B is reduced to A,B.
                    for (int l = 0; l < imageHolders.size(); l++)
                    {
                        String str = imageHolders.get(l).getName();
                        for (int m = imageHolders.size() - 1; m > l; m--)
                        {
                            if (str.equals(imageHolders.get(m).getName()))
                            {
                                imageHolders.remove(m);
                            }
                        }
                    }
                    LogUtils.logInfo("aaa" + imageHolders.size());
                }
                
                Message msg = new Message();
                msg.what = 0;
                messageHandler.sendMessage(msg);
                break;
            
            // Return from the mail app started by sendEmail; the activity finishes only if onStop
            // ran while that app was in front.
            case 35:
                LogUtils.logInfo("mIsSendEmail :" + isEmailSent);
                if (isEmailSent)
                {
                    finish();
                }
                break;
            // Logs chosen in ShowLogActivity come back in the bundle under selectSize and are
            // appended; showImportedLogs then removes duplicates and clears their selection.
            case 2:
                List<FileInfo> tempList = new ArrayList<FileInfo>();
                List<FileInfo> dateList = new ArrayList<FileInfo>();
                if (data != null)
                {
                    Bundle bundle = data.getBundleExtra("data");
                    if (bundle != null && tempList != null)
                    {
                        dateList.clear();
                        dateList = (List<FileInfo>)bundle.get("selectSize");
                    }
                    // 导入的日志列表
                    for (FileInfo logItem : dateList)
                    {
                        logItems.add(logItem);
                    }
                }
                showImportedLogs();
                break;
            default:
                break;
        }
        
    }

    /**
     * Shows the logs after an import: keeps one entry per file path, unselects them all and shows
     * their total size.
     */
    private void showImportedLogs()
    {
        if (logItems != null && logItems.size() > 0)
        {
            // Same backward scan as for images, keyed on file path, so a log imported twice keeps
            // its first entry.
            for (int l = 0; l < logItems.size(); l++)
            {
                String str = logItems.get(l).getFilePath();
                for (int m = logItems.size() - 1; m > l; m--)
                {
                    if (logItems.get(m).getFilePath().equals(str))
                    {
                        logItems.remove(m);
                    }
                }
            }
            
            // All imported logs start unselected, so nothing is marked for deletion after an
            // import.
            for (int m = 0; m < logItems.size(); m++)
            {
                logItems.get(m).setSelected(false);
            }
            computeLogListSize(logItems);
            String size = FileUtils.formatFileSize((long)totalSize);
            // Unlike deleteSelectedLogs, 0B has no branch of its own here, but the else branch
            // produces the same 0B/20MB text.
            if (size.endsWith("B") && !size.endsWith("KB") && !size.endsWith("MB") && !size.endsWith("GB")
                    && !"0B".equals(size))
            {
                size = size.substring(0, size.length() - 4);
                
                logSizeView.setText(size + "B/20MB");
            }
            else
            {
                logSizeView.setText(size + "/20MB");
            }
            if (logAdapter != null)
            {
                logAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Turns each entry's display size back into bytes with 1024 steps: a bare B suffix counts as
     * bytes, KB as ×1024, MB as ×1024² and GB as ×1024³. For example, 1.5KB adds 1536 and 2MB adds
     * 2097152. The total restarts at zero on each call.
     */
    private void computeLogListSize(List<FileInfo> logItems2) {
        totalSize = 0;
        for (int i = 0; i < logItems2.size(); i++)
        {
            
            // KB, MB and GB also end in B, so they are excluded before the string is treated as
            // plain bytes.
            if (logItems2.get(i).getSize().endsWith("B") && !logItems2.get(i).getSize().endsWith("KB")
                    && !logItems2.get(i).getSize().endsWith("MB") && !logItems2.get(i).getSize().endsWith("GB"))
            {
                String size = logItems2.get(i).getSize().substring(0, logItems2.get(i).getSize().length() - 1);
                totalSize = totalSize + Double.parseDouble(size);
            }
            else if (logItems2.get(i)
                    .getSize()
                    .substring(logItems2.get(i).getSize().length() - 2, logItems2.get(i).getSize().length())
                    .equals("KB"))
            {
                String size = logItems2.get(i).getSize().substring(0, logItems2.get(i).getSize().length() - 2);
                totalSize = totalSize + Double.parseDouble(size) * 1024;
            }
            else if (logItems2.get(i)
                    .getSize()
                    .substring(logItems2.get(i).getSize().length() - 2, logItems2.get(i).getSize().length())
                    .equals("MB"))
            {
                String size = logItems2.get(i).getSize().substring(0, logItems2.get(i).getSize().length() - 2);
                totalSize = totalSize + Double.parseDouble(size) * 1024 * 1024;
            }
            else if (logItems2.get(i)
                    .getSize()
                    .substring(logItems2.get(i).getSize().length() - 2, logItems2.get(i).getSize().length())
                    .equals("GB"))
            {
                String size = logItems2.get(i).getSize().substring(0, logItems2.get(i).getSize().length() - 2);
                totalSize = totalSize + Double.parseDouble(size) * 1024 * 1024 * 1024;
            }
            
        }
        
    }

    /**
     * Shows the activity's logItems list by reference, one row per log with name, size text and a
     * selection mark; taps are handled by the ListView item listener in initViews.
     */
    public class LogAdapter extends BaseAdapter {
        
        /**
         * Shadows the activity's field of the same name, but both refer to the same list object.
         */
        private List<FileInfo> logItems = null;
        
        private Context context;
        
        public LogAdapter(Context context, List<FileInfo> logItems) {
            this.context = context;
            this.logItems = logItems;
        }
        
        /**
         * Returns the number of items in the Adapter
         *
         * @return int Number of items available
         */
        @Override
        public int getCount() {
            return logItems.size();
        }
        
        /**
         * Returns the item at a specifies Adapter's position
         *
         * @param position Position of item whose data we want
         * @return Object Item at the position
         */
        @Override
        public Object getItem(int position) {
            return logItems.get(position);
        }
        
        /**
         * Returns the id ofan item in the adapter at a specified position
         *
         * @param position Position of item whose id we want
         * @return long Id of the requested item
         */
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        /**
         * Returns the row view for the item at the given position
         *
         * @param position position of the item whose data we want within the adapter's data set
         * @param convertView View to recycle,if not null
         * @param parent ViewGroup the view will be attached to
         * @return View the row view to show
         */
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater mInflater = LayoutInflater.from(context);
            LogHolder holder;
            // New rows are inflated once and their child views kept in a LogHolder tag, so
            // recycled rows skip the lookups.
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.activity_phone_log, null);
                holder = new LogHolder();
                holder.nameText = (TextView)convertView.findViewById(R.id.tv_log_name);
                themeHelper.adjustView(holder.nameText);
                
                holder.sizeText = (TextView)convertView.findViewById(R.id.tv_log_size);
                holder.checkBox = (CheckBox)convertView.findViewById(R.id.log_select);
              
                themeHelper.adjustView(holder.sizeText);
                themeHelper.adjustView(holder.checkBox);
                
                convertView.setTag(holder);
            }
            else
            {
                holder = (LogHolder)convertView.getTag();
            }
            holder.nameText.setText(logItems.get(position).getName());
            holder.sizeText.setText(logItems.get(position).getSize());
            // Selection is shown only through the checkbox background; the CheckBox's own checked
            // state is not used.
            if (logItems.get(position).getSelected())
            {
                holder.checkBox.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_select));
            }
            else
            {
                holder.checkBox.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_unselected));
            }
            return convertView;
        }
        
        /**
         * Class containing the view items for each list in the ListView. These aren't constantly refreshed on each call
         */
        private class LogHolder {
            private TextView nameText;
            
            private TextView sizeText;
            
            private CheckBox checkBox;
        }
        
    }
    
    /**
     * Caches the image and checkbox of one grid cell in the cell's tag.
     */
    public class ImageHolder {
        public ImageView image;
        
        public CheckBox checkBox;
    }
    
    /**
     * Grid adapter over the same list as imageHolders. getItem returns null, so entries are always
     * read by position from images.
     */
    class ImageAdapter extends BaseAdapter {
        
        private int selectedPosition = -1;
        
        private List<BitmapHolder> images = null;
        
        private LayoutInflater inflater;
        
        public ImageAdapter(Context context, List<BitmapHolder> stringArrayList) {
            this.inflater = LayoutInflater.from(context);
            this.images = stringArrayList;
        }
        
        @Override
        public int getCount() {
            return images.size();
        }
        
        @Override
        public Object getItem(int i) {
            return null;
        }
        
        @Override
        public long getItemId(int i) {
            return i;
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            final ImageHolder holder;
            
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.item_published_grida, viewGroup, false);
                holder = new ImageHolder();
                holder.image = (ImageView)convertView.findViewById(R.id.item_grida_image);
                holder.checkBox = (CheckBox)convertView.findViewById(R.id.image_select);
                
                themeHelper.adjustView(holder.image);
                themeHelper.adjustView(holder.checkBox);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ImageHolder)convertView.getTag();
            }
            
            holder.image.setImageBitmap(images.get(position).getBitmap());
            // A new listener is attached on every bind and captures this position, so a recycled
            // cell toggles the image it currently shows.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    if (images.get(position).checked)
                    {
                        images.get(position).setChecked(false);
                    }
                    else
                    {
                        images.get(position).setChecked(true);
                    }
                    
                    // imageCount accumulates inside countImage, so it must be zeroed before each
                    // recount.
                    imageCount = 0;
                    // images is the same list as imageHolders, so this recount matches what
                    // message 0 and deleteSelectedImages see.
                    countImage(images);
                    if (imageCount == 0)
                    {
                        deleteImageButton.setImageResource(R.drawable.delete_ima_fou);
                    }
                    else
                    {
                        deleteImageButton.setImageResource(R.drawable.delete_ima_normal);
                    }
                    notifyDataSetChanged();
                }
            });
            // The checked state is drawn through the background only: icon_select when checked and
            // image_select_1 otherwise.
            if (images.get(position).checked)
            {
                holder.checkBox.setBackground(ContextCompat.getDrawable(AdviceToSubmitActivity.this, R.drawable.icon_select));
            }
            else
            {
                holder.checkBox.setBackground(ContextCompat.getDrawable(AdviceToSubmitActivity.this, R.drawable.image_select_1));
            }
            
            return convertView;
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hides any progress still showing, for example one opened by submit, when the screen goes
        // away.
        ProgressUtil.hideProgress();
    }

    /**
     * 压缩采集日志和现场照片
     */
    public void zipFiles(List<File> files, File zipFile) {
        ZipOutputStream zipos = null;
        OutputStream out = null;
        try {
            // 获取文件输出流
            out = new FileOutputStream(zipFile);
            // 获取压缩输出流
            zipos = new ZipOutputStream(new BufferedOutputStream(out, 1048576));
            // 遍历需要压缩的文件
            for (File f : files) {
                // 添加文件到压缩文件中
                addFileToZip(f, zipos, "");
            }
            if (zipos != null)
            {
                zipos.flush();
                zipos.close();
            }
        }
        catch (IOException e)
        {
            // A failure part-way leaves a shorter zip, which zipAndSend still measures and may
            // offer to send.
            if (zipos != null)
            {
                try
                {
                    zipos.flush();
                    zipos.close();
                }
                catch (IOException e1)
                {
                    LogUtils.logInfo("#######+IOException" + e1.getMessage());
                }
                
            }
        }
    }
    
    /**
     * 将文件或目录（递归）写入压缩流
     *
     * @param file 要压缩的文件或目录
     * @param zipOutputStream 压缩输出流
     * @param path 压缩包内的父路径
     * @throws IOException 关闭流或结束条目失败时抛出
     */
    private void addFileToZip(File file, ZipOutputStream zipOutputStream, String path) throws IOException {
        BufferedInputStream bufferedInputStream = null;
        // An empty or blank path means top level: log.txt under "" stays log.txt, and under logs
        // it becomes logs/log.txt where the separator is /.
        String tempName = path + (path.trim().length() == 0 ? "" : File.separator) + file.getName();
        if (file.isDirectory())
        {
            File[] fileList = file.listFiles();
            // listFiles returns null for an unreadable directory, which is then skipped;
            // directories get no entry of their own, only their files do.
            if (fileList != null)
            {
                for (File file2 : fileList) {
                    addFileToZip(file2, zipOutputStream, tempName);
                }
            }
            
        }
        else
        {
            try
            {
                byte[] buf = new byte[1048576];
                int len = 0;
                bufferedInputStream = new BufferedInputStream(new FileInputStream(file), 1048576);
                
                // The entry must be opened before any data for it is written to the stream.
                zipOutputStream.putNextEntry(new ZipEntry(tempName));
                
                while ((len = bufferedInputStream.read(buf)) != -1) {
                    zipOutputStream.write(buf, 0, len);
                }
                
                if (bufferedInputStream != null)
                {
                    bufferedInputStream.close();
                }
                
                zipOutputStream.flush();
                zipOutputStream.closeEntry();
                
            }
            catch (IOException e)
            {
                if (bufferedInputStream != null)
                {
                    bufferedInputStream.close();
                }
                
                zipOutputStream.flush();
                zipOutputStream.closeEntry();
            }
            finally
            {
                // The finally block runs after both the try and the catch, so the input stream is
                // closed and the entry ended on every path.
                if (bufferedInputStream != null)
                {
                    bufferedInputStream.close();
                }
                zipOutputStream.flush();
                zipOutputStream.closeEntry();
            }
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press runs the exit check; held-key repeats are ignored.
        if (KeyEvent.KEYCODE_BACK == keyCode)
        {
            /* 动作：ACTION_DOWN按下； ACTION_UP放开； 第二个参数：只在ACTION_DOWN时有用，表示共按下多少次 */
            if (event.getRepeatCount() == 0)
            {
                if (exitDialog != null && exitDialog.isShowing())
                {
                    exitDialog.dismiss();
                }
                if ((adviceText == null || "".equals(adviceText))
                        && !((imageHolders != null) && imageHolders.size() != 0)
                        && !((logItems != null) && logItems.size() != 0))
                {
                    finish();
                }
                else
                {
                    exitDialog = new TipDialog(activity, getResources().getString(R.string.whether_exit), true, true) {
                        @Override
                        public void onPositiveClick() {
                            finish();
                            exitDialog.dismiss();
                        }
                        
                    };
                    exitDialog.setCanceledOnTouchOutside(true);
                    exitDialog.setCancelable(false);
                    exitDialog.show();
                }
            }
        }
        // Returns true for the back key in every case, so the system never closes the screen by
        // itself; other keys go to the superclass.
        return KeyEvent.KEYCODE_BACK == keyCode || super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // A denied request does nothing beyond the logging in checkGrantedPermissions.
        if (124 == requestCode && checkGrantedPermissions(permissions, grantResults))
        {
            // 拍照
            captureImage();
        }
        else if(123 == requestCode && checkGrantedPermissions(permissions, grantResults))
        {
            // 选择手机照片
            openImagePreview();
        }
    }
    
    /**
     * Returns true only if every requested permission was granted (0 is PERMISSION_GRANTED). Each
     * result is logged. With empty arrays false is returned.
     */
    private boolean checkGrantedPermissions(String[] permissions, int[] grantResults)
    {
        boolean allGranted = grantResults.length > 0;
        // Walks the permissions and pairs each with grantResults at the same index.
        for(int i=0;i<permissions.length;i++)
        {
            if(grantResults[i] != PackageManager.PERMISSION_GRANTED)
            {
                allGranted = false;
            }
            String errMsg = grantResults[i] == PackageManager.PERMISSION_GRANTED ? "grant " : "deny ";
            LogUtils.reportSuccess(errMsg + permissions[i]);
        }
        
        return allGranted;
    }
}
