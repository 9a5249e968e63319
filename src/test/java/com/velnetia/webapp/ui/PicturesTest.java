/*
 * Robolectric tests of the avatar and forum-picture flows. MainActivity starts a picker, camera,
 * crop or album activity for a result; the test builds those activities itself, plays their
 * buttons, and passes their results back through receiveResult. pageCall then runs the
 * PicUploadService that main started, which uploads to ShopServer, and reads back the javascript:
 * call made on main's web view. setUp mounts external storage, where the test pictures are
 * written, and sets uid 10002, which the thread upload must carry.
 */
package com.velnetia.webapp.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;

import com.velnetia.shopserver.ShopServer;
import com.velnetia.webapp.AppContext;
import com.velnetia.webapp.AppHost;
import com.velnetia.webapp.R;
import com.velnetia.webapp.model.Memory;
import com.velnetia.webapp.service.PicUploadService;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 20 and 21: the avatar and the forum pictures a page asks for. */
@RunWith(RobolectricTestRunner.class)
public class PicturesTest {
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
		// Main asks for a gallery pick with ACTION_GET_CONTENT, for a result.
		main.showImgFromGallery();
		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		File pic = picture(new File(Environment.getExternalStorageDirectory(), "DCIM/me.jpg"), 400, 300);
		// Returning the file's URI as the pick makes main start the crop activity, checked in
		// crop().
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));

		ClipPictureActivity clip = crop(pic);
		// The sure button writes the crop and returns its path as "uploadFile".
		clip.findViewById(R.id.sure).performClick();
		String cut = shadowOf(clip).getResultIntent().getStringExtra("uploadFile");
		Bitmap square = BitmapFactory.decodeFile(cut); // the 240dp square frame over the 400x300 picture
		// The square's side equals the picture's shorter, 300-pixel side.
		assertEquals(300, square.getWidth());
		assertEquals(300, square.getHeight());
		// Passing the crop result to main starts the upload service that pageCall runs.
		answer(clip);

		JSONObject answer = new JSONObject(pageCall("uploadMyAvatar"));
		assertEquals(1, answer.getInt("status"));
		// The avatar URL from the server serves exactly the cropped file's bytes.
		assertArrayEquals(Files.readAllBytes(new File(cut).toPath()), new URL(answer.getString("avatar")).openStream().readAllBytes());
	}

	/** Camera shot, then discard in the crop: the picture popup comes back and nothing is uploaded. */
	@Test
	public void captureThenDiscard() throws Exception {
		main.showImgFromCapture();
		// The capture request appears only after the main looper has run.
		AppHost.idle();
		IntentForResult shot = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		// The camera returns no data, so the picture is written at the EXTRA_OUTPUT path that main
		// named, where main reads it back.
		File pic = picture(new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 400, 300);
		shadowOf(main).receiveResult(shot.intent, Activity.RESULT_OK, null);

		ClipPictureActivity clip = crop(pic);
		clip.findViewById(R.id.discard).performClick();
		// Discard ends the crop with result code 3.
		assertEquals(3, shadowOf(clip).getResultCode());
		answer(clip);
		// Main shows the picture-choice popup again and starts no upload.
		assertNotNull(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.pop_pic_1));
		assertNull(shadowOf(app).getNextStartedService());
	}

	private ClipPictureActivity crop(File pic) throws Exception {
		IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
		// The crop request names the picture's path as photoTempPath.
		assertEquals(pic.getPath(), crop.intent.getStringExtra("photoTempPath"));
		ClipPictureActivity clip = Robolectric.buildActivity(ClipPictureActivity.class, crop.intent).setup().get();
		AppHost.idle();
		return clip;
	}

	private void answer(Activity clip) {
		// Passes the crop's result back to main under the intent that started the crop.
		shadowOf(main).receiveResult(clip.getIntent(), shadowOf(clip).getResultCode(), shadowOf(clip).getResultIntent());
	}

	/** Album, photos (2 of 3 allowed), scaled copies within the forum limit, showForumImgs, then the H12 thread upload. */
	@Test
	public void chooseThumbnailAndSendThread() throws Exception {
		// The second argument is the number of pictures allowed, 2 here.
		main.selectForumImgs(1, 2);
		IntentForResult toAlbum = shadowOf(main).getNextStartedActivityForResult();
		AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, toAlbum.intent).setup().get();

		// The album of three pictures, as AlbumActivity passes it to PhotoActivity.
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		ArrayList<String> paths = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			paths.add(picture(new File(dir, i + ".jpg"), 1600, 1200).getPath());
		}
		Intent toPhotos = new Intent(album, PhotoActivity.class).putExtra("bucketId", "1").putStringArrayListExtra("data", paths)
				.putExtra("dir", dir.getPath()).putExtra("imgNum", toAlbum.intent.getIntExtra("imgNum", 9));
		PhotoActivity photos = Robolectric.buildActivity(PhotoActivity.class, toPhotos).setup().get();
		GridView grid = (GridView) photos.findViewById(R.id.photoGird);
		for (int i = 0; i < 3; i++) {
			// Picking all three goes past the limit: the third is refused with the limit toast.
			grid.getChildAt(i).findViewById(R.id.photoItem).performClick();
		}
		assertEquals("最多只能选择2张图片", ShadowToast.getTextOfLatestToast());
		// The photo page's selection goes to the album under request code 301, and then the
		// album's result goes to main.
		photos.doMyFinish(null);
		album.onActivityResult(301, shadowOf(photos).getResultCode(), shadowOf(photos).getResultIntent());
		shadowOf(main).receiveResult(toAlbum.intent, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());

		// The argument is a quoted JSON string, so JSONTokener first reads the string literal and
		// JSONArray then parses its text.
		JSONArray imgs = new JSONArray((String) new JSONTokener(pageCall("showForumImgs")).nextValue());
		assertEquals(2, imgs.length());
		String[] sent = new String[2];
		for (int i = 0; i < 2; i++) {
			JSONObject o = imgs.getJSONObject(i);
			sent[i] = o.getString("img");
			// Each full picture sent is within MAX_SIZE_FORUM, while the scaled copies have
			// longest sides of 150 and 400 pixels.
			assertTrue(new File(sent[i]).length() <= Memory.MAX_SIZE_FORUM);
			Bitmap s = BitmapFactory.decodeFile(o.getString("img_s"));
			Bitmap m = BitmapFactory.decodeFile(o.getString("img_m"));
			assertEquals(150, Math.max(s.getWidth(), s.getHeight()));
			assertEquals(400, Math.max(m.getWidth(), m.getHeight()));
		}

		main.sendThread(new JSONObject().put("imgs", new JSONArray(sent)).toString());
		// sendThreadResult gets two arguments; wrapping them in brackets makes a JSON array whose
		// element 1 is the server's answer as a string.
		JSONObject answer = new JSONObject(new JSONArray("[" + pageCall("sendThreadResult") + "]").getString(1));
		assertEquals("10002", answer.getString("uid"));
		assertEquals(2, answer.getJSONArray("imgs").length());
		// The second uploaded image URL serves the second file's bytes.
		assertArrayEquals(Files.readAllBytes(new File(sent[1]).toPath()),
				new URL(answer.getJSONArray("imgs").getString(1)).openStream().readAllBytes());
	}

	/** Runs the upload service the app started and gives the arguments of the page function it then called. */
	private String pageCall(final String function) throws Exception {
		// Takes the intent of the last started service and runs PicUploadService with it as start
		// id 1. It waits until the web view loads "javascript:" plus the function name.
		Intent i = shadowOf(app).getNextStartedService();
		Robolectric.buildService(PicUploadService.class, i).create().startCommand(0, 1);
		assertTrue(AppHost.waitFor(() -> String.valueOf(shadowOf(main.getmWebView()).getLastLoadedUrl()).startsWith("javascript:" + function)));
		String js = shadowOf(main.getmWebView()).getLastLoadedUrl();
		// For "javascript:f(1,'x')" this returns "1,'x'": everything after the first '(' except
		// the closing ')'.
		return js.substring(js.indexOf('(') + 1, js.length() - 1);
	}

	/** A noisy photo; at 1600x1200 it is far above the forum size limit, as it comes from the camera. */
	private File picture(File f, int w, int h) throws Exception {
		f.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// Seeding with the name's hash gives the same pixels for the same file name.
		Random r = new Random(f.getName().hashCode());
		int[] px = new int[w * h];
		for (int i = 0; i < px.length; i++) {
			// Random opaque pixels leave JPEG little to compress, which keeps the files large.
			px[i] = 0xff000000 | r.nextInt(0x1000000);
		}
		b.setPixels(px, 0, w, 0, 0, w, h);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return f;
	}
}
