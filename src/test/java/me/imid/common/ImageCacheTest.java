/*
 * Covers the image caching library. It checks the workers that put resource, local-file and HTTP
 * images into ImageViews, the memory and disk cache keys, the shared GeneralMemoryCache,
 * ImageCache's byte-sized LRU and SimpleDiskLruCache. Each worker gets an ImageCache with its own
 * name. loadImage returns before the bitmap arrives, so awaitShown polls until every view holds
 * one. The shared memory cache is emptied before each test so bitmaps decoded in one test are not
 * returned in another.
 */
package me.imid.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.zenrivex.jobhub.TestSupport;
import com.zenrivex.jobhub.http.JobhubApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import me.imid.common.data.AppData;
import me.imid.common.utils.image.cache.GeneralMemoryCache;
import me.imid.common.utils.image.cache.ImageCache;
import me.imid.common.utils.image.cache.SimpleDiskLruCache;
import me.imid.common.utils.image.cache.imageType.HttpImage;
import me.imid.common.utils.image.cache.imageType.LocalImage;
import me.imid.common.utils.image.cache.imageType.ResourceImage;
import me.imid.common.utils.image.cache.worker.ImageFetcher;
import me.imid.common.utils.image.cache.worker.LocalImageWorker;
import me.imid.common.utils.image.cache.worker.ResImageWorker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ImageCacheTest {
    private Context c;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        // GeneralMemoryCache is static, so without this an earlier test's decodes would be
        // returned from memory.
        GeneralMemoryCache.clearGeneralMemoryCache();
        c = AppData.getContext();
    }

    private static Bitmap bmp(ImageView v) {
        // Null when there is no drawable; any drawable other than a BitmapDrawable throws
        // ClassCastException.
        return v.getDrawable() == null ? null : ((BitmapDrawable) v.getDrawable()).getBitmap();
    }

    private static Bitmap square(int side) {
        // ARGB_8888 uses 4 bytes a pixel: a 10 px square is 400 bytes, the size the LRU test
        // counts on.
        return Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
    }

    private File png(String name) throws Exception {
        // Writes an 80x80 PNG into the cache directory; PNG is lossless, so the quality of 100 has
        // no effect.
        File f = new File(c.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        square(80).compress(CompressFormat.PNG, 100, out);
        out.close();
        return f;
    }

    private static void awaitShown(final ImageView... views) throws Exception {
        TestSupport.await(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                // One view still empty keeps the wait going.
                for (ImageView v : views) {
                    if (bmp(v) == null) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    @Test
    public void workersShowResourceLocalAndHttpImagesAndOnlyTheLastAsked() throws Exception {
        final ImageView res = new ImageView(c);
        final ImageView local = new ImageView(c);
        final ImageView http = new ImageView(c);
        ResImageWorker rw = new ResImageWorker();
        rw.setImageCache(new ImageCache("t_res"));
        ResourceImage icon = new ResourceImage(R.drawable.ic_launcher, 0, 0);
        rw.loadImage(icon, res);
        LocalImageWorker lw = new LocalImageWorker();
        lw.setImageCache(new ImageCache("t_local"));
        // The 80 px file asked for at 40x30 must come back 40 wide, so it is decoded at half size.
        lw.loadImage(new LocalImage(png("p.png"), 40, 30), local);
        final ImageFetcher fw = new ImageFetcher();
        fw.setImageCache(new ImageCache("t_http"));
        String cover = JobhubApi.JOBHUB_DOMAIN + "/static/cover/";
        fw.loadImage(new HttpImage(cover + "1.png", 80, 60), http);
        awaitShown(res, local, http);
        assertEquals(40, bmp(local).getWidth());
        assertEquals(80, bmp(http).getWidth()); // 160x120 on the site, sampled by 2
        // the download stays on disk as it came: a larger request gets the full size
        ImageView large = new ImageView(c);
        fw.loadImage(new HttpImage(cover + "1.png", 160, 120), large);
        awaitShown(large);
        assertEquals(160, bmp(large).getWidth());
        // A recycled view: its stale download must not replace the image it asked for last.
        ImageView recycled = new ImageView(c);
        ImageView other = new ImageView(c);
        final HttpImage stale = new HttpImage(cover + "2.png", 80, 60);
        // The recycled view asks for a download first and then the resource icon, so the icon is
        // its last request.
        fw.loadImage(stale, recycled);
        rw.loadImage(icon, recycled);
        // Waits until the stale download has reached the memory cache, finishing while the view
        // already wants the icon.
        TestSupport.await(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return fw.getImageCache().getBitmapFromMemCache(stale) != null;
            }
        });
        // Another download, waited for, lets work still queued behind the stale one run before the
        // check.
        fw.loadImage(new HttpImage(cover + "3.png", 80, 60), other);
        awaitShown(other);
        // The same instance the resource view shows: the icon came from the shared cache, and the
        // stale download did not replace it.
        assertSame(bmp(res), bmp(recycled));
    }

    @Test
    public void memoryCacheKeysKeepAndEvictByBytes() throws Exception {
        HttpImage h = new HttpImage("https://a.example/p*.png", 100, 50);
        // The key is the URL percent-encoded with the asterisk dropped, followed by
        // "#width<w>height<h>"; 100x50 gives "#width100height50".
        assertEquals("https%3A%2F%2Fa.example%2Fp.png#width100height50", h.getMemCacheKey());
        LocalImage l = new LocalImage(new File("/d/a.b.jpg"), 100, 50);
        // The local memory key keeps the raw path; the disk key below keeps only the file name,
        // with each dot turned into a plus.
        assertEquals("/d/a.b.jpg#width100height50", l.getMemCacheKey());
        assertEquals("a+b+jpg#width100height50", l.getDiskCacheKey());
        assertEquals("res7#width100height50", new ResourceImage(7, 100, 50).getMemCacheKey());
        String path = png("g.png").getPath();
        // A path decode is stored under "$1" + path + "_$2" + width + "_$3" + height, so 40x30
        // ends in "_$240_$330", and getBitmap returns that same instance.
        assertSame(GeneralMemoryCache.decodeSampledBitmap(path, 40, 30),
                GeneralMemoryCache.getBitmap("$1" + path + "_$240_$330"));
        // Both calls decode the same resource at the same size and return one shared cached
        // bitmap.
        assertSame(GeneralMemoryCache.decodeSampledBitmap(c, R.drawable.ic_launcher, 10, 10),
                GeneralMemoryCache.decodeBitmapFromDrawableRes(c, R.drawable.ic_launcher, 10, 10));
        // A bitmap cached immutable is not handed to a caller that asks for a mutable one.
        assertFalse(GeneralMemoryCache.decodeSampledBitmap(c, R.drawable.ic_launcher, 20, 20, false).isMutable());
        // A request for a mutable bitmap gets a mutable one even though an immutable one is cached
        // for that resource and size.
        assertTrue(GeneralMemoryCache.decodeSampledBitmap(c, R.drawable.ic_launcher, 20, 20, true).isMutable());
        // ImageCache keeps the entry it has.
        ImageCache.ImageCacheParams p = new ImageCache.ImageCacheParams("t_mem");
        // With the shared cache off, only this ImageCache's own memory cache is in play.
        p.useGeneralMemoryCache = false;
        ImageCache cache = new ImageCache(p);
        Bitmap first = square(10);
        cache.addBitmapToMemoryCache(h, first);
        // A second add under an existing key is ignored, so the first bitmap stays.
        cache.addBitmapToMemoryCache(h, square(10));
        assertSame(first, cache.getBitmapFromMemCache(h));
        // Room for two 10x10 ARGB bitmaps (400 bytes each): the least recently used goes.
        ImageCache.BitmapLruCache lru = new ImageCache.BitmapLruCache(800);
        lru.put("a", square(10));
        lru.put("b", square(10));
        // Reading a makes it the most recent, so adding c evicts b.
        lru.get("a");
        lru.put("c", square(10));
        assertNull(lru.get("b"));
        assertNotNull(lru.get("a"));
        assertNotNull(lru.get("c"));
    }

    @Test
    public void diskCacheSamplesDropsLeastRecentlyUsedAndClears() throws Exception {
        ByteArrayOutputStream probe = new ByteArrayOutputStream();
        // Measures one compressed entry; a limit of 2.5 times that fits two entries, so a third
        // forces an eviction.
        square(100).compress(CompressFormat.PNG, 100, probe);
        File dir = new File(c.getCacheDir(), "t_disk");
        SimpleDiskLruCache disk = SimpleDiskLruCache.openCache(c, dir, -1, probe.size() * 5 / 2);
        disk.setCompressParams(CompressFormat.PNG, 100);
        disk.put("a", square(100));
        disk.put("b", square(100));
        // A 50x50 request returns a sampled bitmap 50 wide; reading a also leaves b as the least
        // recently used.
        assertEquals(50, disk.get("a", 50, 50).getWidth());
        disk.put("c", square(100));
        // Adding c deleted b's file from disk.
        assertFalse(new File(disk.createFilePath("b")).exists());
        // A 0x0 request returns the stored size, 100 wide.
        assertEquals(100, disk.get("c", 0, 0).getWidth());
        assertNotNull(disk.get("a", 0, 0));
        disk.clearCache();
        assertNull(disk.get("a", 0, 0));
        // clearCache leaves the directory empty.
        assertEquals(0, dir.list().length);
    }
}
