/*
 * Covers two image caches. The first is ImgCacheService records in the app database, matched on
 * their first three fields and holding a url. The second is AsyncImageLoader, which fetches a
 * drawable on a background thread, reports it through ImageCallback and returns the kept drawable
 * on later calls. The second test serves a generated PNG from ShopServer's download folder and
 * counts requests to tell a cached answer from a new fetch.
 */
package com.velnetia.webapp.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.velnetia.shopserver.ShopServer;
import com.velnetia.webapp.AppHost;
import com.velnetia.webapp.entity.ImageCache;
import com.velnetia.webapp.model.AsyncImageLoader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

	@Test
	public void recordsSavedFoundUpdatedDeleted() {
		ImgCacheService service = new ImgCacheService(RuntimeEnvironment.getApplication());
		service.save(new ImageCache(null, "goods7", "s", "wifi", "http://i/7.png", null));
		// select matches on the fields that are set (url null here) and returns the stored record
		// with its database id.
		ImageCache saved = service.select(new ImageCache(null, "goods7", "s", "wifi", null, null));
		assertEquals("http://i/7.png", service.find(saved.getId()).getUrl());

		// The same key, size and network again: the url is updated, no second record.
		service.save(new ImageCache(null, "goods7", "s", "wifi", "http://i/7b.png", null));
		// Saving the same first three fields again updates the url in place, so the first page of
		// up to ten records holds one entry.
		assertEquals(1, service.getScrollData(0, 10).size());
		// find by example also matches with the network field left null; select with size "m"
		// instead of "s" finds nothing.
		assertEquals("http://i/7b.png", service.find(new ImageCache(null, "goods7", "s", null, null, null)).getUrl());
		assertNull(service.select(new ImageCache(null, "goods7", "m", "wifi", null, null)));

		service.delete(saved.getId());
		assertNull(service.find(saved.getId()));
	}

	@Test
	public void drawableLoadedFromUrlAndCached() throws Exception {
		ShopServer.start();
		ShopServer.downloads().mkdirs();
		// A 4x3 PNG written on the JVM side into the folder the server answers /download/ requests
		// from.
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", new File(ShopServer.downloads(), "t6.png"));
		String url = "http://www.shop-app.example/download/t6.png";
		Context context = RuntimeEnvironment.getApplication();
		AsyncImageLoader loader = new AsyncImageLoader();
		final List<Drawable> got = new ArrayList<Drawable>();
		AsyncImageLoader.ImageCallback callback = new AsyncImageLoader.ImageCallback() {
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				got.add(imageDrawable);
			}
		};

		// The first call returns null at once because the fetch runs in the background; the
		// callback delivers the drawable later.
		assertNull(loader.loadDrawable(context, url, callback));
		assertTrue(AppHost.waitFor(() -> got.size() == 1));
		assertEquals(4, ((BitmapDrawable) got.get(0)).getBitmap().getWidth());
		// The second call returns the same object synchronously, and the server still shows one
		// request, so the cache answered it.
		assertSame(got.get(0), loader.loadDrawable(context, url, callback));
		assertEquals(1, ShopServer.requests("/download/t6.png").size());

		// A url the server does not have gives null, and null is not kept.
		String missing = "http://www.shop-app.example/download/t6-none.png";
		assertNull(loader.loadDrawable(context, missing, callback));
		assertTrue(AppHost.waitFor(() -> got.size() == 2));
		assertNull(got.get(1));
		assertNull(loader.loadDrawable(context, missing, callback));
		// The request count reaching 2 shows that the failed url was fetched again instead of
		// being answered from the cache.
		assertTrue(AppHost.waitFor(() -> ShopServer.requests("/download/t6-none.png").size() == 2));
	}
}
