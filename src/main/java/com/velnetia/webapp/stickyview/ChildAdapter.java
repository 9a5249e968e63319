/*
 * Backs a grid of image file paths with checkable thumbnails. getView shows a cached thumbnail or
 * a placeholder and queues a background decode. The decoded bitmap comes back to the main thread
 * through the handler, fills the cache and updates the cell found by its path tag. Selections are
 * kept as positions in the order picked, capped at max, and are read through getSelectItems.
 * clearCache stops all further loading.
 */
package com.velnetia.webapp.stickyview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.velnetia.webapp.R;
import com.velnetia.webapp.common.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 相册图片表格，最多选择max张
 */
public class ChildAdapter extends BaseAdapter {
	private Context context;
	private List<String> list;
	private GridView mGridView;
	private int max;
	private int thumbSize;
	// 选中的位置，按选择顺序
	private List<Integer> selectItems = new ArrayList<Integer>();
	// 缩略图缓存，值为null表示正在读取或读取失败
	private Map<String, Bitmap> cache = new HashMap<String, Bitmap>();
	/**
	 * One worker thread, so thumbnails decode one at a time in request order.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Bound to the Looper of the thread that builds the adapter. Results are posted back to it, so
	 * the cache and the views are touched only there.
	 */
	private Handler handler = new Handler();

	public ChildAdapter(Context context, List<String> list, String dir,
			GridView mGridView, int max) {
		this.context = context;
		this.list = list;
		this.mGridView = mGridView;
		this.max = max;
		// Thumbnails target a quarter of the screen width, for example 270 px on a screen 1080 px
		// wide.
		thumbSize = context.getResources().getDisplayMetrics().widthPixels / 4;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(
					R.layout.photo_view, parent, false);
		String path = list.get(position);
		ImageView photoView = (ImageView) convertView
				.findViewById(R.id.photoView);
		final CheckBox checkBox = (CheckBox) convertView
				.findViewById(R.id.photo_checkbox);
		// The path tag lets loadThumb find this cell later. A recycled view gets the new path, so
		// a late result for its old path no longer matches it.
		photoView.setTag(path);
		Bitmap bitmap = cache.get(path);
		if (bitmap != null) {
			photoView.setImageBitmap(bitmap);
		} else {
			photoView.setImageResource(R.drawable.pictures_no);
			// A key with a null value means a load is pending or has failed, so no second load is
			// started for that path.
			if (!cache.containsKey(path))
				loadThumb(path);
		}
		checkBox.setChecked(selectItems.contains(position));
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				select(position, checkBox);
			}
		};
		// Listeners are set on every bind because a recycled view now stands for a different
		// position.
		convertView.findViewById(R.id.photoItem).setOnClickListener(listener);
		checkBox.setOnClickListener(listener);
		return convertView;
	}

	private void select(int position, CheckBox checkBox) {
		// Boxing to Integer makes remove take the object instead of treating position as a list
		// index.
		Integer item = Integer.valueOf(position);
		if (selectItems.contains(item))
			selectItems.remove(item);
		else if (selectItems.size() < max)
			selectItems.add(item);
		else
			UIHelper.ToastMessage(context, "最多只能选择" + max + "张图片");
		checkBox.setChecked(selectItems.contains(item));
	}

	public List<Integer> getSelectItems() {
		return selectItems;
	}

	public void clearCache() {
		executor.shutdownNow();
		cache.clear();
	}

	private void loadThumb(final String path) {
		// The null entry marks the path as in progress before the task runs.
		cache.put(path, null);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = decodeBitmap(path, thumbSize);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Once clearCache has shut the executor down, late results are dropped
						// instead of refilling the cleared cache.
						if (executor.isShutdown())
							return;
						cache.put(path, bitmap);
						ImageView photoView = (ImageView) mGridView
								.findViewWithTag(path);
						if (photoView != null && bitmap != null)
							photoView.setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	/**
	 * 按2的倍数缩小读取图片，宽高都不小于size(size须大于0)
	 */
	public static Bitmap decodeBitmap(String path, int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this only reads the size into outWidth and outHeight; no
		// pixels are decoded.
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Example: a 4000x3000 image with size 270 doubles sample through 2 and 4 to 8, giving
		// 500x375. A sample of 16 would give 250 px wide, under 270, so the loop stops at 8.
		while (options.outWidth / (sample * 2) >= size
				&& options.outHeight / (sample * 2) >= size)
			sample *= 2;
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
