/*
 * Lists the device's photo albums and opens the chosen one in PhotoActivity. onCreate loads the
 * buckets through PhotoAlbumUtil and shows them with AlbumAdapter, whose rows decode and cache
 * each cover once. A tap gathers that bucket's image paths and starts PhotoActivity with request
 * code 301. When PhotoActivity answers with 301, its intent is passed up unchanged and this screen
 * closes.
 */
package com.velnetia.webapp.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnetia.webapp.R;
import com.velnetia.webapp.entity.PhotoAlbum;
import com.velnetia.webapp.stickyview.ChildAdapter;
import com.velnetia.webapp.util.PhotoAlbumUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 相册列表，选中的图片由PhotoActivity返回（结果码301，imgs）
 */
public class AlbumActivity extends BaseActivity {
	private List<PhotoAlbum> albums;
	private int imgNum = 9;
	// 封面缩略图
	private Map<String, Bitmap> covers = new HashMap<String, Bitmap>();

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.album);
		// The cap on selectable images is 9 unless the caller sets imgNum; it is passed on to
		// PhotoActivity.
		imgNum = getIntent().getIntExtra("imgNum", 9);
		albums = PhotoAlbumUtil.getPhotoBuckets(this);
		// A null result is shown as an empty list, so the adapter never sees null.
		if (albums == null)
			albums = new ArrayList<PhotoAlbum>();
		ListView listView = (ListView) findViewById(R.id.listview_album);
		listView.setAdapter(new AlbumAdapter());
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				openAlbum(albums.get(position));
			}
		});
	}

	/**
	 * 打开相册下的图片
	 */
	private void openAlbum(PhotoAlbum album) {
		List<PhotoAlbum> photos = PhotoAlbumUtil.getPhotosOfBucket(this,
				album.getBucketId());
		ArrayList<String> paths = new ArrayList<String>();
		if (photos != null) {
			for (PhotoAlbum photo : photos)
				paths.add(photo.getImg());
		}
		Intent intent = new Intent(this, PhotoActivity.class);
		intent.putExtra("bucketId", album.getBucketId());
		intent.putStringArrayListExtra("data", paths);
		// The folder is taken from the parent of the album's cover image path.
		intent.putExtra("dir", new File(album.getImg()).getParent());
		intent.putExtra("imgNum", imgNum);
		startActivityForResult(intent, 301);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 选择完成，结果交给打开相册的界面（不走BaseActivity的301处理）
		if (requestCode == 301 && resultCode == 301) {
			// Any other request or result code is ignored, so backing out of PhotoActivity leaves
			// this list open.
			setResult(301, data);
			finish();
		}
	}

	@Override
	public void toKeyEventBack() {
		// Back closes the list without setting a result.
		finish();
	}

	class AlbumAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return albums.size();
		}

		@Override
		public Object getItem(int position) {
			return albums.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.list_album,
						parent, false);
			PhotoAlbum album = albums.get(position);
			String img = album.getImg();
			// Each cover is decoded on the main thread the first time its row is bound. A failed
			// decode is cached as null too, so it is not retried and the placeholder is shown.
			if (!covers.containsKey(img))
				covers.put(img, ChildAdapter.decodeBitmap(img, getResources()
						.getDisplayMetrics().widthPixels / 4));
			ImageView cover = (ImageView) convertView
					.findViewById(R.id.albumCoverView);
			Bitmap bitmap = covers.get(img);
			if (bitmap != null)
				cover.setImageBitmap(bitmap);
			else
				cover.setImageResource(R.drawable.pictures_no);
			((TextView) convertView.findViewById(R.id.albumView)).setText(album
					.getName());
			((TextView) convertView.findViewById(R.id.textView)).setText(album
					.getCount() + "张");
			return convertView;
		}
	}
}
