/*
 * Shows the photo paths from the intent's data list as a grid through ChildAdapter, which also
 * receives the directory and imgNum (9 by default). The finish button maps the selected positions
 * to a JSON array of PhotoAlbum entries and returns it as the imgs extra with result code 301.
 * finish clears the adapter's cache on every exit.
 */
package com.velnetia.webapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.GridView;

import com.velnetia.webapp.R;
import com.velnetia.webapp.entity.PhotoAlbum;
import com.velnetia.webapp.stickyview.ChildAdapter;

import java.util.List;

import org.json.JSONArray;

public class PhotoActivity extends BaseActivity {
    GridView mGridView;
    private ChildAdapter adapter;
    private List<String> list;
    private String mDir;
    private String bucketId = "";
    private SparseArray<PhotoAlbum> photoAlbums = null;
    private int imgNum = 9;
    /**
     * 初始化主控布局
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Intent it = getIntent();
        bucketId = it.getStringExtra("bucketId");
        setContentView(R.layout.list_photos);
        mGridView = (GridView) findViewById(R.id.photoGird);
        list = it.getStringArrayListExtra("data");
        mDir = it.getStringExtra("dir");
        imgNum = it.getIntExtra("imgNum", 9);
        adapter = new ChildAdapter(this, list, mDir, mGridView,imgNum);
        mGridView.setAdapter(adapter);
    }

    /**
     * 完成按钮
     *
     * @param view
     */
    public void doMyFinish(View view) {
        Intent data = null;
        // Positions index into list, so it must be the same list the adapter was given. Selections
        // [2, 0] yield entries for list[2] and then list[0]. With no selection, data stays null
        // and the caller still receives 301, but with no imgs extra.
        List<Integer> selectIntegers = adapter.getSelectItems();
        if (selectIntegers.size() > 0) {
            data = new Intent();
            JSONArray array = new JSONArray();
            int nn = selectIntegers.size();
            for (int i = 0; i < nn; i++) {
                PhotoAlbum album = new PhotoAlbum(0, list.get(selectIntegers.get(i)), "");
                array.put(album.convertToJson());
            }
            String img = array.toString();
            data.putExtra("imgs", img);
        }
        setResult(301, data);
        finish();
    }

    @Override
    public void finish() {
        // Back goes through toKeyEventBack to finish as well, so every exit clears the cache.
        // adapter is always set by onCreate.
        adapter.clearCache();
        super.finish();
    }

    @Override
    public void toKeyEventBack() {
        finish();
    }
}
