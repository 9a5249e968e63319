/*
 * Lets the user place a picture under the fixed clipview frame and saves the framed part. The
 * image view draws the bitmap through a single Matrix. fitPicture resets it to cover the frame,
 * pinches and one-finger drags add scale and translation, and rotation rebuilds the bitmap and
 * refits it. savePicture maps the frame back through the inverse matrix to bitmap pixels, crops,
 * writes the crop to the picture cache under timeStamp and returns its path.
 */
package com.velnetia.webapp.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.velnetia.webapp.R;
import com.velnetia.webapp.common.UIHelper;
import com.velnetia.webapp.model.Memory;
import com.velnetia.webapp.stickyview.ChildAdapter;
import com.velnetia.webapp.util.UtilTools;

import java.io.IOException;

/**
 * 图片裁剪：拖动、缩放、旋转图片，保存clipview框内部分，返回uploadFile；放弃返回结果码3
 */
public class ClipPictureActivity extends BaseActivity implements
		OnClickListener, OnTouchListener {
	private ImageView srcPic;
	private View clipview;
	private View explanationImg;
	private Bitmap bitmap;
	private Matrix matrix = new Matrix();
	private String timeStamp;
	private ScaleGestureDetector scaleDetector;
	private float lastX, lastY;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.crop_pic);
		Intent it = getIntent();
		timeStamp = it.getStringExtra("timeStamp");
		// With auto_cut set to 1, the picture is saved as soon as it is fitted, so the result is
		// the centred crop with no user input.
		final boolean autoCut = it.getIntExtra("auto_cut", 0) == 1;
		srcPic = (ImageView) findViewById(R.id.src_pic);
		clipview = findViewById(R.id.clipview);
		explanationImg = findViewById(R.id.explanation_img);
		findViewById(R.id.discard).setOnClickListener(this);
		findViewById(R.id.rotating).setOnClickListener(this);
		findViewById(R.id.sure).setOnClickListener(this);
		// Both sides stay at least the screen width when the file is that large, which keeps
		// memory down while leaving enough pixels for the crop.
		bitmap = ChildAdapter.decodeBitmap(it.getStringExtra("photoTempPath"),
				getResources().getDisplayMetrics().widthPixels);
		if (bitmap == null) {
			UIHelper.ToastMessage(this, "图片读取失败");
			finish();
			return;
		}
		srcPic.setScaleType(ScaleType.MATRIX);
		srcPic.setImageBitmap(bitmap);
		srcPic.setOnTouchListener(this);
		scaleDetector = new ScaleGestureDetector(this,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						matrix.postScale(detector.getScaleFactor(),
								detector.getScaleFactor(), detector.getFocusX(),
								detector.getFocusY());
						srcPic.setImageMatrix(matrix);
						return true;
					}
				});
		// Posted so it runs after layout, when getLocationInWindow and the frame's size hold real
		// values.
		srcPic.post(new Runnable() {
			@Override
			public void run() {
				fitPicture();
				if (autoCut)
					savePicture();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.discard:
			setResult(3);
			finish();
			break;
		case R.id.rotating:
			Matrix rotate = new Matrix();
			rotate.setRotate(90);
			// The rotated copy replaces bitmap, and the fitPicture call after it discards any zoom
			// or drag the user had applied.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), rotate, true);
			srcPic.setImageBitmap(bitmap);
			fitPicture();
			break;
		case R.id.sure:
			savePicture();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		explanationImg.setVisibility(View.GONE);
		// The scale detector sees every event first. Drags are applied only with one finger and no
		// scale in progress.
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				srcPic.setImageMatrix(matrix);
			}
			// lastX and lastY are updated on every move, including during a pinch, so the next
			// drag starts from the current point without a jump.
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// 抬起一指后以留下的手指继续拖动
			int i = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(i);
			lastY = event.getY(i);
			break;
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		default:
			break;
		}
		return true;
	}

	// 图片铺满裁剪框并居中
	private void fitPicture() {
		RectF clip = getClipRect();
		// Taking the larger ratio makes the picture cover the frame on both axes. Example: a
		// 2000x1000 bitmap and an 800x800 frame give max(0.4, 0.8) = 0.8, so the picture is drawn
		// at 1600x800. It is then shifted so its centre sits on the frame's centre, leaving 400 px
		// outside the frame on each side.
		float scale = Math.max(clip.width() / bitmap.getWidth(), clip.height()
				/ bitmap.getHeight());
		matrix.setScale(scale, scale);
		matrix.postTranslate(clip.centerX() - bitmap.getWidth() * scale / 2,
				clip.centerY() - bitmap.getHeight() * scale / 2);
		srcPic.setImageMatrix(matrix);
	}

	// 裁剪框在src_pic中的位置
	private RectF getClipRect() {
		int[] src = new int[2];
		int[] clip = new int[2];
		srcPic.getLocationInWindow(src);
		clipview.getLocationInWindow(clip);
		// Frame offsets are taken relative to src_pic, the space in which the image matrix places
		// the bitmap.
		float left = clip[0] - src[0];
		float top = clip[1] - src[1];
		return new RectF(left, top, left + clipview.getWidth(), top
				+ clipview.getHeight());
	}

	private void savePicture() {
		RectF clip = getClipRect();
		Matrix inverse = new Matrix();
		// The inverse matrix turns the frame from view coordinates into bitmap pixel coordinates.
		matrix.invert(inverse);
		inverse.mapRect(clip);
		Rect rect = new Rect();
		clip.round(rect);
		// intersect clamps the crop to the bitmap. When the frame lies wholly outside the bitmap,
		// the full bitmap is used.
		if (!rect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight()))
			rect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
		Bitmap clipBitmap = Bitmap.createBitmap(bitmap, rect.left, rect.top,
				rect.width(), rect.height());
		Intent data = new Intent();
		try {
			// The file is named timeStamp.jpg inside the cache folder, and that path is what
			// uploadFile carries.
			UtilTools.saveBitmapToSD(Memory.DIR_PIC_CACHE, timeStamp, clipBitmap);
			data.putExtra("uploadFile", UtilTools.getSDPath() + "/"
					+ Memory.DIR_PIC_CACHE + "/" + timeStamp + ".jpg");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If saving throws, RESULT_OK is still set, but the intent has no uploadFile extra.
		setResult(RESULT_OK, data);
		finish();
	}
}
