package com.velnetia.webapp.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.velnetia.shopserver.ShopServer;
import com.velnetia.webapp.AppContext;
import com.velnetia.webapp.AppHost;
import com.velnetia.webapp.R;
import com.velnetia.webapp.service.PicUploadService;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AvatarTest {
	private Application app;
	private MainActivity main;

	@Before
	public void setUp() {
		ShopServer.start();
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppContext.uid = "10002";
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Gallery pick, crop, H11 upload; the page gets uploadMyAvatar with the server's answer. */
	@Test
	public void galleryCropUpload() throws Exception {
		main.showImgFromGallery();
		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		File pic = picture(new File(Environment.getExternalStorageDirectory(), "DCIM/me.jpg"));
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));

		ClipPictureActivity clip = crop(pic);
		clip.findViewById(R.id.sure).performClick();
		String cut = shadowOf(clip).getResultIntent().getStringExtra("uploadFile");
		Bitmap square = BitmapFactory.decodeFile(cut); // the 240dp square frame over the 400x300 picture
		assertEquals(300, square.getWidth());
		assertEquals(300, square.getHeight());
		answer(clip);

		Intent upload = shadowOf(app).getNextStartedService();
		Robolectric.buildService(PicUploadService.class, upload).create().startCommand(0, 1);
		assertTrue(AppHost.waitFor(() -> String.valueOf(shadowOf(main.getmWebView()).getLastLoadedUrl()).startsWith("javascript:uploadMyAvatar(")));
		String js = shadowOf(main.getmWebView()).getLastLoadedUrl();
		JSONObject answer = new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
		assertEquals(1, answer.getInt("status"));
		assertArrayEquals(Files.readAllBytes(new File(cut).toPath()), new URL(answer.getString("avatar")).openStream().readAllBytes());
	}

	/** Camera shot, then discard in the crop: the picture popup comes back and nothing is uploaded. */
	@Test
	public void captureThenDiscard() throws Exception {
		main.showImgFromCapture();
		AppHost.idle();
		IntentForResult shot = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		File pic = picture(new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(main).receiveResult(shot.intent, Activity.RESULT_OK, null);

		ClipPictureActivity clip = crop(pic);
		clip.findViewById(R.id.discard).performClick();
		assertEquals(3, shadowOf(clip).getResultCode());
		answer(clip);
		assertNotNull(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.pop_pic_1));
		assertNull(shadowOf(app).getNextStartedService());
	}

	private ClipPictureActivity crop(File pic) throws Exception {
		IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(pic.getPath(), crop.intent.getStringExtra("photoTempPath"));
		ClipPictureActivity clip = Robolectric.buildActivity(ClipPictureActivity.class, crop.intent).setup().get();
		AppHost.idle();
		return clip;
	}

	private void answer(Activity clip) {
		shadowOf(main).receiveResult(clip.getIntent(), shadowOf(clip).getResultCode(), shadowOf(clip).getResultIntent());
	}

	private File picture(File f) throws Exception {
		f.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f;
	}
}
