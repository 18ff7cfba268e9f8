package com.huawei.pv.inverterapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.base.BitmapLoader;
import com.huawei.pv.inverterapp.util.BaseActivity;

import java.util.ArrayList;

/**
 * Shows photos full size, one page each, and lets the user drop the one shown. The picture picker
 * passes its selection as "imageSelect" and reads what is left as "phoShowList"; the feedback
 * screen passes its photos as "itemImageList" with the start page "pos" and reads "advShowList".
 */
public class PhotoShowActivity extends BaseActivity {
    private ArrayList<String> photos;

    private String resultKey;

    private ViewPager pager;

    private PhotoAdapter adapter;

    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_show);
        Intent intent = getIntent();
        int position = 0;
        if (intent.hasExtra("itemImageList")) {
            photos = intent.getStringArrayListExtra("itemImageList");
            position = intent.getIntExtra("pos", 0);
            resultKey = "advShowList";
        } else {
            photos = intent.getStringArrayListExtra("imageSelect");
            resultKey = "phoShowList";
        }
        if (photos == null) {
            photos = new ArrayList<String>();
        }
        View head = findViewById(R.id.head_layout_id);
        titleView = (TextView) head.findViewById(R.id.title_view);
        head.findViewById(R.id.back_bt).setOnClickListener(this);
        TextView deleteText = (TextView) head.findViewById(R.id.txt_skip_layout);
        deleteText.setVisibility(View.VISIBLE);
        deleteText.setText(getString(R.string.batch_delete));
        deleteText.setOnClickListener(this);
        pager = (ViewPager) findViewById(R.id.photo_pager);
        adapter = new PhotoAdapter();
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                showTitle();
            }
        });
        if (position > 0 && position < photos.size()) {
            pager.setCurrentItem(position);
        }
        showTitle();
    }

    private void showTitle() {
        titleView.setText(photos.isEmpty() ? "" : (pager.getCurrentItem() + 1) + "/" + photos.size());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_bt) {
            finishWithPhotos();
        } else if (v.getId() == R.id.txt_skip_layout) {
            // Dropping the last photo leaves nothing to show, so the screen closes.
            if (!photos.isEmpty()) {
                photos.remove(pager.getCurrentItem());
                adapter.notifyDataSetChanged();
                showTitle();
            }
            if (photos.isEmpty()) {
                finishWithPhotos();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finishWithPhotos();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Both callers replace their list with the one returned, so it is returned on every exit.
     */
    private void finishWithPhotos() {
        Intent data = new Intent();
        data.putStringArrayListExtra(resultKey, photos);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * One ImageView per photo, decoded when its page is built.
     */
    private class PhotoAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(PhotoShowActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageBitmap(BitmapLoader.decodeSampledBitmap(photos.get(position)));
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are built again after a photo is dropped.
            return POSITION_NONE;
        }
    }
}
