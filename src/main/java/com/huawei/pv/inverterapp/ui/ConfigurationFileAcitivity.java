/*
 * Exports the device configuration to a file in the app's storage directory, and imports one
 * picked from a popup list of matching files. Export and import run through ConfigFileManager on
 * worker threads and report to msgHandler with what 101 or 102. The handler hides the progress
 * dialog, toasts, and after an export offers to share the file. Import opens the popup first, then
 * recursively scans the storage directory on a thread for names containing "ConfigurationFile".
 * Each match is added to a synchronized list and a refresh message is posted, and the UI thread
 * copies that list into the adapter's list.
 */
package com.huawei.pv.inverterapp.ui;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.FileShareHelper;
import com.huawei.pv.inverterapp.util.FileUtils;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigurationFileAcitivity extends BaseActivity{
	private final int exportMsgWhat = 101;
	private final int importMsgWhat = 102;
	
	private LinearLayout mianLayout4 = null;
	private Button exportBtn = null;
	private Button importBtn = null;
	private ImageView backImg = null;
	private TextView titleTxv = null;
	private ConfigFileManager configFM = null;

	public final int refreshMsgWhat = 6;
	/**
	 * Written by the scan thread. displayList backs the adapter and changes only in the refresh
	 * branch of the handler, so the adapter's data is never changed off the UI thread.
	 */
	private List<Map<String, String>> availableDirList = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private List<Map<String, String>> displayList = new ArrayList<Map<String, String>>();
	private PopupWindow popupWindow = null;
	private RelativeLayout mianLayout4_pop = null;
	private SimpleAdapter fileAdapter = null;

	/**
	 * Name returned by exportConfigFile, written on the worker thread before the export message is
	 * posted. The handler appends it to defaultDir.
	 */
	private String file = null;
	private String fullPath = null;
	private String tempFile = null;
	/**
	 * Set in onCreate and reset before each scan. Export writes into it and import searches it.
	 */
	private String defaultDir = "";

	private Handler msgHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // 导出成功
            if(msg.what == exportMsgWhat)
            {
            	ProgressUtil.hideProgress();
            	ToastUtil.showToast(getResources().getString(R.string.export_success));
            	fullPath = defaultDir + file;
            	// Keeps the path from "inverterapp" onward for the message. For example,
            	// "/storage/x/inverterapp/cfg/a.xml" splits to "/cfg/a.xml", giving
            	// "inverterapp/cfg/a.xml". It is only updated when the path contains that text.
            	if (fullPath.contains("inverterapp")) {
					tempFile = "inverterapp" + fullPath.split("inverterapp")[1];
				}
            	FileShareHelper.create(ConfigurationFileAcitivity.this, 
            			getString(R.string.app_export_success)+tempFile,
            			defaultDir, fullPath, false).showDialog();
            }
            else if(msg.what == importMsgWhat)
            {
            	ProgressUtil.hideProgress();
            	// 导入成功
            	if((Boolean)msg.obj)
            	{
            		ToastUtil.showToast(getResources().getString(R.string.import_success));
            	}
            }else if(msg.what == refreshMsgWhat){
            	// Rebuilds the adapter list from a fresh copy of everything the scan has found so
            	// far.
            	displayList.clear();
            	displayList.addAll(availableDirList);
            	if (null != fileAdapter) {
					fileAdapter.notifyDataSetChanged();
				}
            }
        }
    };
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.configurationfile);
		initView();
		configFM = new ConfigFileManager();
		bindAction();
		defaultDir = MyApplication.getFileStorePath(this, true, false);
	}

	private void initView()
	{
		mianLayout4 = (LinearLayout)this.findViewById(R.id.configurationfile);
		LayoutUtil.adaptLayout(mianLayout4);
		backImg = (ImageView)findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
		backImg.setOnClickListener(new View.OnClickListener()
		{
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        titleTxv = (TextView)findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        titleTxv.setText(getString(R.string.file_export_import));
        exportBtn = (Button)this.findViewById(R.id.configurationfile_export);
        importBtn = (Button)this.findViewById(R.id.configurationfile_import);
	}
	
	private void bindAction()
	{
		exportBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				export();
			}
		});
		
		importBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				importConfigFile();
			}
		});
	}
	
    /**
     * Shows a progress dialog that the export message hides.
     */
    private void export()
    {
    	ProgressUtil.showProgress(getResources().getString(R.string.exportting),false);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				file = 	configFM.exportConfigFile(ConfigurationFileAcitivity.this, ConfigurationFileAcitivity.this,defaultDir);
				if(msgHandler != null)
                {
                    Message msg = new Message();
                    msg.what = exportMsgWhat;
                    msgHandler.sendMessage(msg);
                }
			}
		}).start();
    	
    	
    }
    
    private void importFile(final String path)
    {
		ProgressUtil.showProgress(getResources().getString(R.string.importting),false);
    	new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				boolean successFlag = configFM.importConfigFile(ConfigurationFileAcitivity.this, ConfigurationFileAcitivity.this, path);
				if(msgHandler != null)
                {
                    Message msg = new Message();
                    msg.what = importMsgWhat;
                    msg.obj = successFlag;
                    msgHandler.sendMessage(msg);
                }
			}
		}).start();
    }
    
    /**
     * The popup opens before the scan. The list is cleared and refreshed first so entries from an
     * earlier scan vanish, then matches appear one by one. Without external storage, a toast is
     * shown on the UI thread instead.
     */
    private void importConfigFile()
    {
    	showFileListPopup();
    	new Thread(){
    		public void run() {
    			boolean exist = FileUtils.isExternalStorageMounted();
    			if (exist) {
    				availableDirList.clear();
    				msgHandler.sendEmptyMessage(refreshMsgWhat);
    				defaultDir = MyApplication.getFileStorePath(ConfigurationFileAcitivity.this, true, false);
    				scanConfigFiles(defaultDir, null);
    			} else {
					// 无SDcard
    				runOnUiThread(new Runnable() {
						public void run() {
							ToastUtil.showLongToast(getResources().getString(R.string.nosdcard));
							ProgressUtil.hideProgress();
						}
					});
				}
    			
    		};
    	}.start();
    	
    }
    
	private void showFileListPopup() {
		// 加载布局文件
		LayoutInflater inflater = LayoutInflater.from(this);
		View sub = inflater.inflate(R.layout.fowardconfige_filelist, null);

		// 点击空白透明区域popupwindo关闭
		popupWindow = new PopupWindow(sub, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE && !popupWindow.isFocusable()) {
					return false;
				}
				return false;
			}
		});

		initPopupViews(sub);
		popupWindow.showAtLocation(mianLayout4, Gravity.CENTER, 0, 0);

		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		// Dims the activity to 0.4 while the popup is open. The dismiss listener below restores
		// 1.0.
		setWindowAlpha(0.4f);
		// 输入法弹出窗口问题
		popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		// 退出操作
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// 解决点x关闭popwindow屏幕变暗
				setWindowAlpha(1.0f);
			}
		});
	}

	private void initPopupViews(View view) {

		mianLayout4_pop = (RelativeLayout) view.findViewById(R.id.mian_ll);
		ListView listview = (ListView) view.findViewById(R.id.reactivepower_pop_listView);
		Button submit = (Button) view.findViewById(R.id.reactivepower_pop_submit);
		LayoutUtil.adaptLayout(mianLayout4_pop);
		// These fixed 400×200 params are replaced just below by a screen-relative size: width is
		// the screen width minus the scaled 50, and height is two thirds of the screen height. For
		// example, on a 1920-pixel-high screen the height is 1920 / 3 * 2 = 1280.
		mianLayout4_pop.setLayoutParams(new LinearLayout.LayoutParams(400, 200));

		// 设置弹出窗口大小
		DisplayMetrics dm = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(dm);
		int dWidth = dm.widthPixels;
		int dHeight = dm.heightPixels;
		ViewGroup.LayoutParams params = mianLayout4_pop.getLayoutParams();
		params.width = dWidth - LayoutUtil.scaleSize(50);
		params.height = dHeight / 3 * 2;
		mianLayout4_pop.setLayoutParams(params);
		String[] keys = new String[] { "name", "path" };
		int[] viewIds = new int[] { R.id.name, R.id.path };
		// Binds each map's "name" and "path" entries to the R.id.name and R.id.path views of
		// dialog_item.
		fileAdapter = new SimpleAdapter(this, displayList, R.layout.dialog_item, keys, viewIds);
		listview.setAdapter(fileAdapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int i, long l) {
				LogUtils.logInfo("begin to send sigel");
				// The position indexes displayList, which is the adapter's own list, so the tapped
				// row and the path match.
				importFile(displayList.get(i).get("path"));
				popupWindow.dismiss();
			}
		});

		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
	}

	/**
	 * 改变窗口alpha状态显示效果
	 * 
	 * @param alpha
	 */
	public void setWindowAlpha(float alpha) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = alpha;
		getWindow().setAttributes(lp);
	}
	
	private void scanConfigFiles(String dir, String type) {
		File sdFile = new File(dir);
		scanUpdata(sdFile, type);
	}

	/**
	 * Descends depth-first and passes each regular file to checkUpdata. A directory whose
	 * listFiles returns null or empty is skipped, and any exception is logged and ends the scan.
	 */
	private void scanUpdata(File file, String type) {
		
		try {
			if (file != null && file.exists() && file.isDirectory()) {
				File[] files = file.listFiles();
				if (files == null || files.length == 0) {
					return;
				}
				for (int i = 0; i < files.length; i++) {
					scanUpdata(files[i], type);
				}
			} else if (file != null && file.exists()) {
				checkUpdata(file, type);
			}
		} catch (Exception e) {
			LogUtils.logInfo("search update package exception:" + e.getMessage());
		}

	}

	private void checkUpdata(File file, String type) {
		// Case-sensitive substring match on the file name only, so "old_ConfigurationFile.bak" is
		// listed too, but the same text in a directory name is not.
		if (file.getName().contains("ConfigurationFile")) {
			addMaps(file.getName(), file.getPath());
		}
	}

	private void addMaps(String name, String path) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("name", name);
		map.put("path", path);
		availableDirList.add(map);

		// One refresh message is posted per match, so the list grows while the scan is still
		// running.
		msgHandler.sendEmptyMessage(refreshMsgWhat);
	}
}
