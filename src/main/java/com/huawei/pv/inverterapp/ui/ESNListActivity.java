/*
 * Shows the device list held in MyApplication as a scrollable list and keeps it mirrored in a CSV
 * file. onCreate builds the directory, name and path of that file from the app store path and the
 * caller's fileName extra. Entries come back from ESNResultActivity through onActivityResult
 * (request code 1) and are added or replaced there, or deleted by a long press; after each of
 * these changes writeEsnCsv rewrites the whole file. All screen updates go through the handler:
 * message 2 shows the list, 3 reports a finished save, and 4 shows the empty state. The static
 * path fields are shared by every instance and must be set before writeEsnCsv runs.
 */
package com.huawei.pv.inverterapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.EsnInfo;
import com.huawei.pv.inverterapp.csv.CsvWriter;
import com.huawei.pv.inverterapp.ui.adapter.EsnAdapter;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.FileUtils;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * The list data lives in the application object rather than in this activity, so every listener
 * here reads and changes that one shared list.
 */
public class ESNListActivity extends BaseActivity
{
    /**
     * esnAdapter
     */
    private EsnAdapter esnAdapter = null;

    /**
     * addButton
     */
    private Button addButton;

    /**
     * hiddenDangerBack
     */
    private ImageView hiddenDangerBack;

    /**
     * 文件夹
     */
    private static String dirPath = "";

    /**
     * 生成文件的名词
     */
    private static String fileName;

    /**
     * 生成文件的绝对路径
     */
    private static String filePath = "";

    /**
     * 生成文件的绝对路径
     */
    private String savedPath = "";

    /**
     * esnListView
     */
    private ListView esnListView;

    /**
     * emptyTextView
     */
    private TextView emptyTextView;

    /**
     * manualInputButton
     */
    private Button manualInputButton;

    /**
     * completeTextView
     */
    private TextView completeTextView;

    /**
     * countTextView
     */
    private TextView countTextView;

    /**
     * 设置文件夹名称
     *
     * @param dirName dirName
     */
    public static void setDirPath(String dirName)
    {
        // No separator is inserted when filePath is built, so the directory string is used exactly
        // as given as the prefix of the file name.
        dirPath = dirName;
    }

    /**
     * 设置文件名称
     *
     * @param name name
     */
    public static void setFileName(String name)
    {
        fileName = name;
    }

    /**
     * 设置文件路径
     *
     * @param path 文件路径
     */
    public static void setFilePath(String path)
    {
        // filePath is the only target that writeEsnCsv writes to, and it is the file passed to
        // scanMediaFile after a save.
        filePath = path;
    }

    /**
     * 获取文件名称
     *
     * @return fileName
     */
    public static String getFileName()
    {
        return fileName;
    }

    /**
     * onCreate
     *
     * @param savedInstanceState savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.esn_list_activity);
        RelativeLayout mainLayout = findViewById(R.id.main_layout);
        LayoutUtil.adaptLayout(mainLayout);

        addButton = findViewById(R.id.add_item_bt);
        manualInputButton = findViewById(R.id.manual_input_bt);
        // The back button and the title sit inside the included header layout, so they are looked
        // up through that layout.
        hiddenDangerBack = findViewById(R.id.esn_list_heand_layout)
                .findViewById(R.id.back_bt);
        esnListView = findViewById(R.id.esn_list);

        TextView titleTextView = findViewById(R.id.esn_list_heand_layout)
                .findViewById(R.id.title_view);
        titleTextView.setText(getResources().getString(R.string.esn_list_title));
        titleTextView.setPadding(0, 0, 30, 0);
        completeTextView = findViewById(R.id.esn_list_heand_layout)
                .findViewById(R.id.txt_skip_layout);
        // The header's skip text view is reused here as the complete action, which calls
        // saveEsnList.
        completeTextView.setVisibility(View.VISIBLE);

        completeTextView.setText(getResources().getString(R.string.esn_complete));

        emptyTextView = findViewById(R.id.none_text);

        countTextView = findViewById(R.id.scann_count_tv);

        // ButtonClickListener keeps no state and dispatches on the view id, so a separate instance
        // per view behaves the same as a shared one.
        addButton.setOnClickListener(new ButtonClickListener());
        hiddenDangerBack.setOnClickListener(new ButtonClickListener());
        completeTextView.setOnClickListener(new ButtonClickListener());
        esnListView.setOnItemClickListener(new ItemClickListener());
        manualInputButton.setOnClickListener(new ButtonClickListener());
        esnListView.setOnItemLongClickListener(new ItemLongClickListener());

        // 设置文件路径
        setDirPath(MyApplication.getFileStorePath(this, true, false));
        // 设置保存路径
        savedPath = MyApplication.getFileStorePath(this, true, false);

        // Without an intent the screen closes at once instead of building paths.
        Intent nowIntent = this.getIntent();
        if (nowIntent != null)
        {
            boolean isExists = nowIntent.getBooleanExtra("isExists", false);
            setFileName(nowIntent.getStringExtra("fileName"));
            // Example: with a store path of "/x/" and a fileName extra of "site1", filePath
            // becomes "/x/site1.csv", and savedPath gets the same suffix for the save message.
            setFilePath(dirPath + getFileName() + ".csv");
            // 设置保存路径
            savedPath += getFileName() + ".csv";
            File f = new File(filePath);

            // The file is loaded when the caller says it exists, or when the screen is created
            // again (e.g. turned): onDestroy cleared the list, and every change is in the file.
            // Only a file really on disk is loaded. Otherwise the empty state (message 4) is shown.
            if ((isExists || savedInstanceState != null) && f.exists())
            {
                // loadEsnFile appends the rows into the shared list, which onDestroy left empty.
                loadEsnFile(filePath);
            }
            else
            {
                // The message is queued on the main looper, so the empty view is set after
                // onCreate returns.
                handler.sendEmptyMessage(4);
                LogUtils.logInfo("get ESN file not find:" + filePath);
                LogUtils.reportSuccess("get ESN file not find:" + filePath);
            }
        }
        else
        {
            LogUtils.logInfo("ESNListActivity isExists param is null");
            finish();
        }
    }

    /**
     * onResume
     */
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * onPause
     */
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * onDestroy
     */
    protected void onDestroy()
    {
        // Empties the application-wide list, so the next list screen starts empty and fills itself
        // only from its own CSV file.
        MyApplication.getInstance().getDeviceList().clear();
        super.onDestroy();
    }

    /**
     * [处理activity]
     *
     * @param requestCode requestCode
     * @param resultCode resultCode
     * @param data data
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 结果返回码
        if (1 == requestCode && resultCode == RESULT_OK)
        {
            Bundle bundle = data.getExtras();
            if (bundle != null)
            {
                // For a batch result no entry is read from the bundle, but the list is still
                // written to the file and redrawn below.
                if (!bundle.getBoolean("isBatch", false))
                {
                    EsnInfo esnInfo = (EsnInfo)bundle.getSerializable("result");
                    // A missing isMod flag reads as false, so the entry is treated as new and
                    // appended.
                    boolean isMod = bundle.getBoolean("isMod");
                    if (esnInfo != null && !isMod)
                    {
                        LogUtils.logInfo("esnInfo ------" + esnInfo.getEsnNo());
                        // A new entry gets the next model number, so a later edit can find it
                        // again by model.
                        esnInfo.setEsnModel(nextEsnModel());
                        MyApplication.getInstance().getDeviceList().add(esnInfo);
                    }
                    else if (esnInfo != null)
                    {
                        LogUtils.logInfo("esnInfo ======" + esnInfo.getEsnNo());
                        String esnModel = esnInfo.getEsnModel();
                        // The replacement is matched by model; removing and then adding at the
                        // same index keeps the entry's place. Example: for models 1, 2 and 3, an
                        // edited entry with model "2" replaces index 1.
                        for (int i = 0; i < MyApplication.getInstance()
                                .getDeviceList()
                                .size(); i++)
                        {
                            if (MyApplication.getInstance().getDeviceList().get(i).getEsnModel().equals(
                                    esnModel))
                            {
                                MyApplication.getInstance().getDeviceList().remove(i);
                                MyApplication.getInstance().getDeviceList().add(i, esnInfo);
                            }
                        }
                    }

                }
                // The file is written on the main thread here, so every accepted result is saved
                // before the list is redrawn.
                writeEsnCsv(MyApplication.getInstance().getDeviceList(), fileName + ".csv");

                if (MyApplication.getInstance().getDeviceList().size() <= 0)
                {
                    handler.sendEmptyMessage(4);
                }
                else
                {
                    handler.sendEmptyMessage(2);
                }
            }
        }
    }

    /**
     * Handler
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            String msgAlert;

            switch (msg.what)
            {
                // Message 2: shows the list, building the adapter only on first use.
                case 2:
                    if (null == esnAdapter)
                    {
                        // The adapter wraps the shared list itself, so later changes to the list
                        // need only notifyDataSetChanged.
                        esnAdapter = new EsnAdapter(ESNListActivity.this,
                                MyApplication.getInstance().getDeviceList());
                    }
                    if (MyApplication.getInstance().getDeviceList().size() == 0)
                    {
                        emptyTextView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        emptyTextView.setVisibility(View.GONE);
                    }
                    esnListView.setVisibility(View.VISIBLE);
                    esnListView.setAdapter(esnAdapter);
                    esnAdapter.notifyDataSetChanged();
                    // Selecting the position equal to the size scrolls the list toward the newest
                    // entry at the end.
                    esnListView.setSelection(MyApplication.getInstance().getDeviceList().size());
                    countTextView.setText(MyApplication.getInstance().getDeviceList().size() + "");
                    break;
                // Message 3: sent by saveEsnList once the background write is done; it hides the
                // progress shown there.
                case 3:
                    ProgressUtil.hideProgress();
                    // Shortens the displayed path so it starts at the inverterapp folder. Example:
                    // "/storage/x/inverterapp/esn/a.csv" splits into "/storage/x/" and
                    // "/esn/a.csv", giving "inverterapp/esn/a.csv". Because savedPath is
                    // overwritten, a second save splits the shortened form the same way.
                    if (savedPath.contains("inverterapp"))
                    {
                        savedPath = "inverterapp" + savedPath.split("inverterapp")[1];
                    }
                    msgAlert = getResources().getString(R.string.esn_save_msg) + savedPath;
                    LogUtils.reportSuccess("ESN Scan Save Success." + savedPath);
                    TipDialog dlg = new TipDialog(ESNListActivity.this, msgAlert, false, false)
                    {
                        @Override
                        public void onPositiveClick()
                        {
                            dismiss();
                        }
                    };
                    // The dialog can be closed only with its button.
                    dlg.setCanceledOnTouchOutside(false);
                    dlg.setCancelable(false);
                    dlg.show();
                    LogUtils.scanMediaFile(filePath);
                    break;
                // Message 4: the count still reads the list size, so it shows 0 only when the list
                // is really empty.
                case 4:
                    emptyTextView.setVisibility(View.VISIBLE);
                    esnListView.setVisibility(View.GONE);
                    countTextView.setText(MyApplication.getInstance().getDeviceList().size() + "");
                    break;
            }
        }
    };

    /**
     * 捕获返回键
     *
     * @param keyCode keyCode
     * @param event event
     * @return true
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key closes the screen without saving, and a held key's repeats are ignored.
        // Returning true for any key consumes every other key as well.
        if (KeyEvent.KEYCODE_BACK == keyCode && event.getRepeatCount() == 0)
        {
            finish();
        }
        return true;
    }

    /**
     * saveEsnList
     */
    public void saveEsnList()
    {
        // The progress indicator stays up until message 3 hides it; the write runs on a new thread
        // so the UI does not block.
        ProgressUtil.showProgress(getResources().getString(R.string.loading_data), false);
        new Thread()
        {
            public void run()
            {
                // 写入Essn
                writeEsnCsv(MyApplication.getInstance().getDeviceList(), fileName + ".csv");

                handler.sendEmptyMessage(3);
            }
        }.start();
    }

    /**
     * The model for a new entry: one more than the highest model in the list, so it stays unique
     * after deletions. It is the key the replace branch matches on.
     *
     * @return the new entry's model
     */
    public static String nextEsnModel()
    {
        int lastModel = 0;
        for (EsnInfo listed : MyApplication.getInstance().getDeviceList())
        {
            // Example: models "1" and "3" give "4", and an empty list gives "1". Each model must
            // be an integer string, or parseInt throws.
            lastModel = Math.max(lastModel, Integer.parseInt(listed.getEsnModel()));
        }
        return (lastModel + 1) + "";
    }

    /**
     * writeEsnCsv
     * 
     * @param arrayList arrayList
     * @param fileName fileName
     */
    public static void writeEsnCsv(ArrayList<EsnInfo> arrayList, String fileName)
    {
        List<String[]> list = new ArrayList<>();
        // The first row is the fixed header, and each entry adds one row in the same column order.
        String[] esnStr = new String[3];
        esnStr[0] = "SN";
        esnStr[1] = "Location no";
        esnStr[2] = "Device name";
        list.add(esnStr);
        if (arrayList != null)
        {
            for (int i = 0; i < arrayList.size(); i++)
            {
                // A new array is needed for each row because the list keeps references; reusing
                // esnStr would make every row show the last entry.
                esnStr = new String[3];
                esnStr[0] = arrayList.get(i).getEsnNo(); // SN码
                esnStr[1] = arrayList.get(i).getEsnVersion(); // 位置号
                esnStr[2] = arrayList.get(i).getDeviceName(); // 设备名称

                list.add(esnStr);
            }
        }
        String csvString;
        StringWriter stringWriter = new StringWriter();
        CsvWriter csvWriter = new CsvWriter(stringWriter, ',', '\0');
        csvWriter.writeAll(list);
        // The whole CSV is built in memory before the file is touched.
        csvString = stringWriter.toString();

        File dirFile = null;
        boolean dirCreated = false;
        dirFile = new File(dirPath);
        // A failed mkdirs is only logged; the write below then fails and is logged in turn.
        if (!dirFile.exists())
        {
            try
            {
                dirCreated = dirFile.mkdirs();
                if (!dirCreated)
                {
                    LogUtils.logInfo("ESNListActivity mkdirs fail!");
                    LogUtils.reportSuccess("ESNListActivity mkdirs fail!");
                }
            }
            catch (Exception e)
            {
                LogUtils.logInfo("tempFlag:" + e.getMessage());
            }
        }
        // The target is the static filePath set in onCreate.
        writeTextFile(filePath, csvString);
    }

    /**
     * 将text内容写入file文件
     *
     * @param file 写入文件
     * @param text String
     */
    public static void writeTextFile(String file, String text)
    {
        BufferedWriter fileWriter = null;
        FileOutputStream out = null;
        try
        {
            // Opening a FileOutputStream truncates an existing file, so each call replaces the
            // whole content rather than appending.
            out = new FileOutputStream(new File(file));
            // The text is encoded as UTF-8 whatever the platform default is.
            fileWriter = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
            out.flush();
            fileWriter.write(text);
            fileWriter.flush();
        }
        catch (FileNotFoundException e)
        {
            // Failures are only logged, and callers get no signal that the file was not written.
            LogUtils.logInfo("fileWriter fail!");
        }
        catch (IOException e)
        {
            LogUtils.logInfo("fileWriter fail: " + e.getMessage());
        }
        finally
        {
            // Closing the writer also closes out; closing out again does nothing more, and it
            // still closes the stream when the writer was never built.
            if (null != fileWriter)
            {
                try
                {
                    fileWriter.close();
                }
                catch (IOException e)
                {
                    LogUtils.logInfo("ESNlistActivity" + e.getMessage());
                }
            }
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                    LogUtils.logInfo("ESNlistActivity" + e.getMessage());
                }
            }
        }
    }

    /**
     * [自定义类，设备单击监听]
     */
    private class ButtonClickListener implements View.OnClickListener
    {
        /**
         * [处理点击事件行为]
         * 
         * @param view view
         */
        public void onClick(View view)
        {
            int id = view.getId();
            if (R.id.back_bt == id)
            {
                finish();
            }
            else if (R.id.add_item_bt == id)
            {
                // The positive action starts a single scan (batch false) and the negative action
                // starts a batch scan. Both use request code 1, so the result reaches
                // onActivityResult.
                final TipDialog dlg = new TipDialog(ESNListActivity.this,
                        getResources().getString(R.string.esn_scan_mode), true, true,
                        getResources().getString(R.string.esn_batch_bt),
                        getResources().getString(R.string.esn_single_bt), true)
                        {
                            @Override
                            public void onPositiveClick()
                            {
                                // 跳转到结果Activity
                                Intent intent = new Intent(ESNListActivity.this,
                                        ESNResultActivity.class);
                                intent.putExtra("manualInput", false);
                                intent.putExtra("batch", false);
                                startActivityForResult(intent, 1);
                                dismiss();
                            }

                            @Override
                            public void onNegativeClick()
                            {
                                // 跳转到结果Activity
                                Intent intent = new Intent(ESNListActivity.this,
                                        ESNResultActivity.class);
                                intent.putExtra("manualInput", false);
                                intent.putExtra("batch", true);
                                startActivityForResult(intent, 1);
                                dismiss();
                            }
                        };
                dlg.setCanceledOnTouchOutside(false);
                dlg.setCancelable(false);
                dlg.show();
            }
            else if (R.id.txt_skip_layout == id)
            {
                // 保存文件
                saveEsnList();
            }
            else if (R.id.manual_input_bt == id)
            {
                // 跳转到结果Activity
                Intent intent = new Intent(ESNListActivity.this, ESNResultActivity.class);
                // Manual input sets no batch extra.
                intent.putExtra("manualInput", true);
                startActivityForResult(intent, 1);
            }
        }
    }

    /**
     * [自定义类，单个listView的监听]
     */
    private class ItemClickListener implements AdapterView.OnItemClickListener
    {
        /**
         * [处理列表点击事件行为]
         * 
         * @param parent AdapterView<?>
         * @param view View
         * @param position int
         * @param id long
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Taps that come too quickly after the last one are dropped, so the result screen is
            // not opened twice.
            if (ClickDebouncer.isRapidClick())
            {
                return;
            }
            Intent intent = new Intent(ESNListActivity.this, ESNResultActivity.class);
            EsnInfo esnInfo = (EsnInfo)esnListView.getItemAtPosition(position);
            // The entry carries its model, which onActivityResult later uses to find the entry to
            // replace.
            intent.putExtra("esnInfo", esnInfo);
            intent.putExtra("manualInput", false);

            startActivityForResult(intent, 1);
        }
    }

    /**
     * [自定义类，单个listView的监听]
     */
    private class ItemLongClickListener implements AdapterView.OnItemLongClickListener
    {
        /**
         * [处理长按事件行为]
         * 
         * @param parent AdapterView<>
         * @param view View
         * @param position int
         * @param id long
         * @return boolean
         */
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
        {
            TipDialog dlg = new TipDialog(ESNListActivity.this,
                    getResources().getString(R.string.esn_del_msg), true, true)
            {
                @Override
                public void onPositiveClick()
                {
                    // position was captured at the long press; the entry found at that index when
                    // the user confirms is the one removed.
                    EsnInfo esnInfo = MyApplication.getInstance().getDeviceList().get(position);
                    LogUtils.reportSuccess("Esn Delete: " + esnInfo.getEsnVersion() + " : "
                            + esnInfo.getEsnNo() + " : " + esnInfo.getDeviceName());

                    MyApplication.getInstance().getDeviceList().remove(position);
                    if (esnAdapter != null)
                    {
                        esnAdapter.notifyDataSetChanged();
                        countTextView.setText(MyApplication.getInstance().getDeviceList().size()
                                + "");
                    }
                    // An empty list only shows the empty message here; the list view stays
                    // visible.
                    if (MyApplication.getInstance().getDeviceList().size() == 0)
                    {
                        emptyTextView.setVisibility(View.VISIBLE);
                    }
                    // The file is rewritten at once, so the deletion still holds after the screen
                    // is recreated.
                    writeEsnCsv(MyApplication.getInstance().getDeviceList(), fileName + ".csv");
                    dismiss();
                }
            };
            dlg.setCanceledOnTouchOutside(false);
            dlg.setCancelable(false);
            dlg.show();
            // Returning true consumes the long press, so no item click follows it.
            return true;
        }
    }

    /**
     * [读取文件获得esn注意文件名称规则]
     * 
     * @param filePaths String
     */
    public void loadEsnFile(String filePaths)
    {
        boolean isReadEsn = FileUtils.loadCsvRows(filePaths,
                MyApplication.getInstance().getDeviceList());
        // If loading fails, no message is sent, and neither the list nor the empty view is
        // updated.
        if (isReadEsn)
        {
            handler.sendEmptyMessage(2);
        }
    }
}
