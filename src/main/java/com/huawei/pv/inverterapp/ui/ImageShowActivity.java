/*
 * Shows the images that MediaImageLoader finds in a grid, newest first, and lets the user pick
 * images up to a limit of twenty, counting the ones the caller already shows. onCreate builds the
 * views, then loadImages gathers items from the image buckets, drops duplicate paths, clears old
 * checks and sorts the list on a worker thread. The handler then hides the progress dialog and
 * attaches the ImageGridAdapter. Taps toggle each FileItem's checked flag and selectedCount
 * together, preview sends the checked paths to PhotoShowActivity and applies the list it returns,
 * and confirm hands the paths back with result code 3.
 */
package com.huawei.pv.inverterapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.base.BitmapCache;
import com.huawei.pv.inverterapp.ui.base.BitmapLoader;
import com.huawei.pv.inverterapp.ui.base.FileGroup;
import com.huawei.pv.inverterapp.ui.base.FileItem;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.MediaImageLoader;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.StoragePathManager;
import com.huawei.pv.inverterapp.util.ToastUtil;
import com.huawei.pv.inverterapp.util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Image selection screen
 */
public class ImageShowActivity extends BaseActivity implements View.OnClickListener
{
  private ImageView backView;
  
  private TextView titleView;
  
  /**
   * Holds this instance for building intents and inflating grid cells from inner classes.
   */
  private Activity activity;
  
  private TextView confirmView;
  
  private LinearLayout imageLayout;
  
  private TextView firstLookView;
  
  /**
   * Deduplicated, sorted list that the adapter wraps by reference, so later changes to it show
   * after notifyDataSetChanged.
   */
  private ArrayList<FileItem>imageItems;
  
  private GridView gridView = null;
  
  ImageGridAdapter adapter = null;
  
  /**
   * Number of items whose checked flag is set; the confirm button shows it as "(n)" and it must
   * change whenever a checked flag is toggled.
   */
  private int selectedCount = 0;
  
  private LinearLayout containerLayout = null;
  
  private String emptyTextA = "";
  
  private String emptyTextB = "";
  
  private StoragePathManager imageLoader = null;
  
  private String pendingPath = null;

  private MediaImageLoader imageManager = null;
  
  /**
   * Paths the caller already displays, read from the "showwingList" extra; its size counts toward
   * the limit of twenty.
   */
  List<String> showingList = new ArrayList<String>();
  
  private int index = 0;
  
  private List<String>bitmapPaths = new ArrayList<String>();
  
  private ArrayList<String> selectedImages = new ArrayList<String>();
  
  // Activity state
  private boolean isAlive = true;
  
  // Image folders found on the device
  public static List<FileGroup> imageGroups;
  
  /**
   * Created on the main thread with the no-argument constructor, so handleMessage runs on the UI
   * thread even when the sort thread posts to it.
   */
  private Handler handler = new Handler()
  {
      public void handleMessage(Message msg)
      {
          super.handleMessage(msg);
          switch (msg.what)
          {
          
              // Pictures sorted, show the thumbnails
              case 200:
                  // The sort has finished, so the progress dialog opened in onCreate can close,
                  // and the grid is filled for the first time.
                  ProgressUtil.hideProgress();
                  refreshGrid();
                  break;
              
              // Show the pictures if any were found
              case 201:
                  {
                      if (bitmapPaths != null)
                      {
                          if(imageItems != null && imageItems.size() != 0) 
                          {
                              refreshGrid();
                          }else 
                          {
                              //No more image files
                              ToastUtil.showToast(getString(R.string.no_select));
                              ProgressUtil.hideProgress();
                          }
                          ProgressUtil.hideProgress();
                      }
                      
                  }
                  break;
              default:
                  break;
          }
      }
  };
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // initViews must run before loadImages, because loadImages writes to confirmView.
    setContentView(R.layout.activity_image_grid);
    activity = this;    
    // Not cancelable; it stays up until the sort thread posts message 200.
    ProgressUtil.showProgress(getResources().getString(R.string.loading_data), false);
    initViews();
    loadImages();
  }

  private void loadImages()
  {
    // Get the list of pictures already shown by the caller
    Intent intent = getIntent();
    if (intent != null)
    {
        if (showingList != null)
        {
            showingList = intent.getStringArrayListExtra("showwingList");
        }
    }
    imageManager = MediaImageLoader.getInstance();
    imageManager.init(getApplicationContext());
    // Every FileItem from every bucket is flattened into one list for the grid.
    imageGroups = imageManager.getImageBuckets(false);
    
    imageItems = new ArrayList<FileItem>();
    for (int i = 0; i < imageGroups.size(); i++) 
      imageItems.addAll(imageGroups.get(i).items);
    
    // Remove duplicate paths
    if (imageItems != null && imageItems.size() > 0)
    {
        // Keeps the first item for each path; the inner loop walks backward from the end, so
        // removing index k never shifts an index still to be checked. Example: paths [a,b,a,c,a]
        // lose indices 4 and 2 at h=0, which leaves [a,b,c].
        for (int h = 0; h < imageItems.size(); h++)
        {
            String path = imageItems.get(h).getPath();
            for (int k = imageItems.size() - 1; k > h; k--)
            {
                if (imageItems.get(k).getPath().equals(path))
                {
                    imageItems.remove(k);
                }
            }
        }
    }
    
    if (imageItems != null && imageItems.size() > 0)
    {
        // Clears any checked flag the items already carry, so the selection starts empty and
        // matches selectedCount of 0.
        for (int k = 0; k < imageItems.size(); k++)
        {
            if (imageItems.get(k).checked)
            {
                imageItems.get(k).setChecked(false);
            }
        }
    }
    
    confirmView.setText(getResources().getString(R.string.upgrade_yes)
        + "(" + selectedCount + ")");
    sortInBackground();
  }
  
  /**
   * Sorts the pictures by modification time in the background
   */
  private void sortInBackground()
  {
      new Thread() 
      {
          @Override
        public void run()
          {
              // Sorts the same list in place; this is safe from the grid's point of view only
              // because the adapter is created after message 200 arrives.
              Collections.sort(imageItems, new ModifiedTimeComparator());              
              if (handler != null)
              {
                  handler.sendEmptyMessage(200);
              }
          }
          
      }.start();
  }
  
  /**
   * Orders items newest first by file modification time. Example: lastModified 100 for file1 and
   * 200 for file2 returns 1, so file1 sorts after file2.
   */
  private class ModifiedTimeComparator implements Comparator
  {
      @Override
    public int compare(Object m, Object n)
      {
          return compareByModifiedTime((FileItem) m, (
                  FileItem) n);
      }
      
      public int compareByModifiedTime(FileItem file1, FileItem file2)
      {
          
          File file01 = new File(file1.getPath());
          File file02 = new File(file2.getPath());
          
          // Files whose times cannot be read compare as equal in this step, since
          // File.lastModified returns 0 for them.
          if (file01.lastModified() < file02.lastModified())
              return 1;
          else if (file01.lastModified() > file02.lastModified())
              return -1;
          else
              return 0;
      }
  }
  
  private void initViews()
  {
    titleView = (TextView) findViewById(R.id.head_layout_id).findViewById(
            R.id.title_view);
    titleView.setText(getResources().getString(R.string.select_image));
    confirmView = (TextView) findViewById(R.id.confirm);
    confirmView.setText(getResources().getString(R.string.upgrade_yes)
        + "(" + selectedCount + ")");
    confirmView.setOnClickListener(this);
    backView = (ImageView) findViewById(R.id.head_layout_id).findViewById(
            R.id.back_bt);
    backView.setOnClickListener(this);
    imageLayout = (LinearLayout) findViewById(R.id.image_ll);
    firstLookView = (TextView) findViewById(R.id.first_look);
    firstLookView.setOnClickListener(this);
    containerLayout = (LinearLayout) findViewById(R.id.image_ll);
    LayoutUtil.adaptLayout(containerLayout);
    gridView = (GridView) findViewById(R.id.gridview);
    
    // Select or Cancel the picture
    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id)
        {   
            
            // The pictures already shown plus the selected ones reach the limit of 20
            // At the limit, a click only unselects and a hint shows how many more can be selected
            if (showingList.size() + selectedCount > 19)
            {
                if (!imageItems.get(position).checked)
                {
                    // The clicked picture is not selected: keep it unselected
                    imageItems.get(position).setChecked(false);
                }
                else
                {
                    // The clicked picture is selected: unselect it
                    imageItems.get(position).setChecked(false);
                    selectedCount = selectedCount -1;
                }
                // Remaining allowance after the tap. Example: 5 shown and 15 selected, and a
                // checked item is tapped: selectedCount becomes 14, so num = 20 - 19 = 1.
                int num = 20 - (showingList.size() + selectedCount);
                // The string's "%%" placeholder is replaced with the remaining count.
                ToastUtil.showToast(getString(R.string.can_select).replaceAll("%%", num +""));
            }else
            {
                if (imageItems.get(position).checked)
                {
                    // If the selected is cancelled 
                    selectedCount = selectedCount - 1;
                    imageItems.get(position).setChecked(false);
                }else
                {
                    // If not selected
                    selectedCount = selectedCount + 1;
                    imageItems.get(position).setChecked(true);
                }
            }
            // Rebinding the cells also refreshes the enabled state of the footer buttons in
            // getView.
            if (adapter != null) 
                adapter.notifyDataSetChanged();
            
            confirmView.setText(getResources().getString(R.string.upgrade_yes)
                + "(" + selectedCount + ")");
        }
    });
  }

  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
        // Preview the selected pictures
        case R.id.first_look:
            // Rebuilt from the checked flags on each tap, in grid order.
            selectedImages.clear();
            // List was selected
            for (int i = 0; i < imageItems.size(); i++)
            {
                if (imageItems.get(i).checked)
                {
                    selectedImages.add(imageItems.get(i).path);
                }
            }
            Intent intent = new Intent(activity, PhotoShowActivity.class);
            intent.putStringArrayListExtra("imageSelect", selectedImages);
            // Request code 2; the preview's answer is applied in onActivityResult under the
            // "phoShowList" key.
            startActivityForResult(intent, 2);
            break;
        case R.id.back_bt:
            finish();
            break;
        
        // Submit the selected image
        case R.id.confirm:
            selectedImages.clear();
            // Submit all the selected pictures to the previous activity
            for (int i = 0; i < imageItems.size(); i++)
            {
                // Each chosen item is also unchecked, so the items do not carry the selection into
                // a later load.
                if ((imageItems.get(i).checked))
                {
                    selectedImages.add(imageItems.get(i).path);
                    imageItems.get(i).setChecked(false);
                }
            }
            Intent resultIntent = new Intent(activity, AdviceToSubmitActivity.class);
            resultIntent.putStringArrayListExtra("imageSelect", selectedImages);
            // Result code 3 with the chosen paths under "imageSelect" goes back to the calling
            // screen.
            setResult(3, resultIntent);
            finish();
            break;
    }
    super.onClick(v);
  }
  
  /**
   * Caches a cell's child views in the view tag, so recycled cells skip findViewById.
   */
  class ViewHolder
  {
    private ImageView selectIcon;

    private TextView titleText;

    private ImageView thumbnail;
  }
  
   /**
    * Binds each FileItem to a grid cell: thumbnail, check icon, and the state of the footer
    * buttons.
    */
   class ImageGridAdapter extends BaseAdapter
   {  
       private List<FileItem> items = null;
       
       BitmapCache bitmapCache;
       
       public ImageGridAdapter(List<FileItem> items)
       {
           this.items = items;
           bitmapCache = new BitmapCache();           
       }
       
       public int getCount()
       {
           return items.size();
       }
       
       public Object getItem(int position)
       {
           return null;
       }

       public long getItemId(int position)
       {
           // Uses the position itself as the stable id.
           return position;
       }
       
       @Override
    public View getView(int position, View convertView, ViewGroup parent)
       {
           View view = null;
           ViewHolder holder = null;
           // A recycled convertView already holds its ViewHolder in its tag; a new cell is
           // inflated only when there is none to reuse.
           if (convertView == null)
           {
               holder = new ViewHolder();
               view = LayoutInflater.from(activity).inflate(R.layout.item_image_grid, null);              
               holder.thumbnail = (ImageView)view.findViewById(R.id.image);
               holder.selectIcon = (ImageView)view.findViewById(R.id.isselected);
               holder.titleText = (TextView)view.findViewById(R.id.item_image_grid_text);
               view.setTag(holder);
           }else
           {
               holder = (ViewHolder) convertView.getTag();   
               view = convertView;
           }
           
           if (imageItems != null && imageItems.size() > position)
           {
               String path = imageItems.get(position).path;
           }
           
           final FileItem item = items.get(position);
           // The path tag tells the async bitmap callback whether this ImageView still shows the
           // same item when the load finishes.
           holder.thumbnail.setTag(item.path);
           
           bitmapCache.displayBitmap(holder.thumbnail, item.label, item.path, thumbnailCallback);
           
           if (item.checked)
           {
               holder.selectIcon.setImageResource(R.drawable.icon_data_select);
           }else
           {
               holder.selectIcon.setImageResource(R.drawable.icon_data_unselect);
           }
           // The footer buttons are enabled only while at least one item is checked; because every
           // tap triggers a rebind, they stay in step with selectedCount.
           if (selectedCount > 0 )
           {
               firstLookView.setTextColor(getResources().getColor(R.color.color_blue));
               confirmView.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_confir));
               firstLookView.setClickable(true);
                confirmView.setClickable(true);
           } else
           {
               firstLookView.setTextColor(getResources().getColor(R.color.color_light_blue_d));
               confirmView.setBackgroundDrawable(getResources().getDrawable(R.drawable.image_confirm));
               firstLookView.setClickable(false);
               confirmView.setClickable(false);
           }
           return view;
       }
   }
   
   /**
    * Static and shared by every cell; it reads all it needs from its arguments.
    */
   static BitmapCache.BitmapCallback thumbnailCallback = new BitmapCache.BitmapCallback()
   {      
       @Override
    public void onBitmapLoaded(ImageView imageView, Bitmap bitmap, Object... params)
       {          
           boolean result = (imageView != null && bitmap != null);
           if (result)
           {
               // The first extra parameter is treated as the image path.
               String path = (String)params[0];
               setBitmapIfTagMatches(path, imageView, bitmap);
           }
           else
           {
               LogUtils.logInfo("bmp null");
           }
       }
       
       private void setBitmapIfTagMatches(String path, ImageView imageView, Bitmap bitmap)
       {
           // A recycled cell may have been rebound to another path before the load finished; in
           // that case the stale bitmap is dropped.
           boolean result = path != null && path.equals(imageView.getTag());
           if (result)
           {
               imageView.setImageBitmap(bitmap);
           }
           else
           {
               LogUtils.logInfo("bmp not match");
           }
       }
   };
  
   /**
    * Refresh grid
    */
  private void refreshGrid() 
  {
      // The first call creates the adapter around imageItems, and later calls only notify it of
      // changes.
      if (adapter != null)
      {
          adapter.notifyDataSetChanged();
      } else
      {
          adapter = new ImageGridAdapter(imageItems);
          gridView.setAdapter(adapter);
      }
  }
  
  /**
   * Applies the selection returned from the preview screen
   */
  protected void onActivityResult(int requestCode0, int resultCode0, Intent data0)
  {
      ArrayList <String> list = new ArrayList <String>();
      if (data0 != null)
      {
          list = data0.getStringArrayListExtra("phoShowList");
      }
      
      // Resets every flag first, so the preview's list fully replaces the current selection.
      for (int i=0;i<imageItems.size();i++) 
      {
          imageItems.get(i).setChecked(false);
      } 
      
      int selects = 0;
      // List of pictures selected
      for (int i=0;i<imageItems.size();i++)
      {
          for (int j = 0; j < list.size(); j++)
          {
              if (imageItems.get(i).getPath().equals(list.get(j)))
              {
                  imageItems.get(i).setChecked(true);
                  selects=selects+1;
              }
          }
      }
      confirmView.setText(getResources().getString(R.string.upgrade_yes)
          + "(" + selects + ")");
      // selectedCount is set to match the rebuilt flags before the rebind, so getView enables the
      // buttons correctly.
      selectedCount = selects;
      adapter.notifyDataSetChanged();
      super.onActivityResult(requestCode0, resultCode0, data0);
  }
  
  public boolean onKeyDown(int keyCode, KeyEvent event) 
  {
      // Only the first back press finishes the screen; the method returns true for every key, so
      // each key event counts as handled here.
      if((KeyEvent.KEYCODE_BACK == keyCode) && event.getRepeatCount() == 0)
      {
          finish(); 
      }
      return true;
  }
  protected void onDestroy()
  {
      if (bitmapPaths != null && bitmapPaths.size() > 0)
      {
          for (int i = 0; i < bitmapPaths.size(); i++)
          {
              if (!BitmapLoader.decodeSampledBitmap(bitmapPaths.get(i)).isRecycled())
              {
                  BitmapLoader.decodeSampledBitmap(bitmapPaths.get(i)).recycle();
              }
          }
      }
      bitmapPaths.clear();
      // Empties the list the adapter wraps.
      imageItems.clear();
      isAlive = false;
      super.onDestroy();
  }
}
