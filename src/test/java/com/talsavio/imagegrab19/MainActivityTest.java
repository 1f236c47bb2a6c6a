/*
 * Robolectric tests that drive MainActivity and DragImageActivity against a local HTTP server. The
 * server answers from the static pages map, and /slow can be held back with a latch. Each test
 * starts with no pages and an empty download folder. Helpers start the activity, submit a query
 * and then pump the main looper until the progress dialog closes, so network callbacks posted to
 * the main thread can run. Results are read back from the activity's fields, its views, toasts,
 * dialogs and the files on disk.
 */
package com.talsavio.imagegrab19;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.z.dragimageviewapplication.DragImageActivity;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static HttpServer server;
	static String host;
	/** Pages by path; a path that is not here answers 404. */
	static final Map<String, String> pages = new HashMap<String, String>();
	/** The path /slow answers only when release is counted down. */
	static CountDownLatch release, served;

	@BeforeClass
	public static void serve() throws Exception {
		// Port 0 asks the system for any free port, which is read back below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			try {
				// Only the back test sets release, so /slow must not be requested elsewhere.
				if (path.equals("/slow")) release.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			String body = pages.get(path);
			byte[] bytes = (body == null ? "" : body).getBytes("UTF-8");
			// Length -1 tells HttpServer there is no body, which covers both a 404 and an empty
			// page.
			ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
			// Counted down only after the exchange is closed, so awaiting served means the late
			// response has gone out.
			if (path.equals("/slow")) served.countDown();
		});
		// A cached pool means a held /slow request does not block other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		host = "127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Before
	public void clear() {
		pages.clear();
		// listFiles gives null when the folder does not exist yet, which the loop condition allows
		// for.
		File[] files = new File(Constants.SAVE_DIR).listFiles();
		for (int i = 0; files != null && i < files.length; i++) files[i].delete();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls for up to about 10 seconds (500 rounds of 20 ms), idling the main looper each
		// round so that posted callbacks run; the final assert fails the test on timeout.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Starts the app and lets its fetch of the default site fail. */
	static MainActivity start() throws InterruptedException {
		final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> !a.pd.isShowing());
		return a;
	}

	static void crawl(final MainActivity a, String query) throws InterruptedException {
		// Submitting the query (second argument true) starts the crawl.
		a.sv.setQuery(query, true);
		waitFor(() -> !a.pd.isShowing());
	}

	/** Answers the "请确认" dialog with "深度抓取". */
	static void deepCrawl() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String img(String src) {
		return "<img src=\"" + src + "\">";
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** A page of three images: a.png, b.png and c.png, with a repeat and a relative src. */
	static MainActivity crawled() throws InterruptedException {
		// Four tags but three distinct URLs, since the root-relative /a.png resolves to the same
		// address as the absolute one. Only /a.png has a body ("A"), so b.png and c.png answer
		// 404.
		pages.put("/", img("http://" + host + "/a.png") + img("b.png") + img("/a.png") + img("c.png"));
		pages.put("/a.png", "A");
		MainActivity a = start();
		crawl(a, host);
		return a;
	}

	@Test
	public void startFetchesTheDefaultSiteAndToastsItsFailure() throws Exception {
		MainActivity a = start();
		assertTrue(a.findViewById(R.id.lv_main).isShown());
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// The dialog message names the default site before any query is typed.
		assertEquals("正在抓取http://moko.cc网页上的图片", shadowOf(a.pd).getMessage());
		assertTrue(toast(), toast().contains("moko.cc"));
	}

	@Test
	public void crawlFillsTheGridWithDistinctImagesAndKeepsTheQuery() throws Exception {
		MainActivity a = crawled();
		String u = "http://" + host;
		assertEquals(Arrays.asList(u + "/a.png", u + "/b.png", u + "/c.png"), a.list);
		assertEquals(3, a.lv.getAdapter().getCount());
		assertEquals("在" + u + "中总共抓到3张图片!", a.tv.getText().toString());
		// A crawled query is stored under the bare host, with the full URL as the value.
		assertEquals(u, a.getSharedPreferences(MainActivity.SP_FIlE, 0).getString(host, null));
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("请确认", dialog.getTitle());
		// After a crawl, a confirm dialog asks whether to go on with a deep crawl.
		assertTrue(dialog.getMessage().toString().startsWith(host + "的首页"));

		// A page that answers 404 toasts its path and leaves the earlier results alone.
		crawl(a, host + "/missing");
		assertTrue(toast(), toast().contains("/missing"));
		assertEquals(3, a.list.size());
	}

	@Test
	public void getImgSrcListTakesShortImageUrlsWithTheGivenEnding() {
		// Four tags: a lowercase match, an uppercase IMG/SRC with .JPG, a .png, and a URL with a
		// 100-character name. Only the first two are expected, the second lowercased, so case is
		// ignored, other endings are skipped and over-long URLs are dropped.
		String html = "<img class=\"x\" src=\"http://a.com/p/1.jpg\">\n<IMG SRC=\"http://b.com/2.JPG\">\n"
				+ "<img src=\"http://c.com/3.png\">\n<img src=\"http://d.com/" + new String(new char[100]).replace('\0', 'x') + ".jpg\">";
		assertEquals(Arrays.asList("http://a.com/p/1.jpg", "http://b.com/2.jpg"), MainActivity.getImgSrcList(html, "jpg"));
	}

	@Test
	public void deepCrawlAddsTheUnseenImagesOfEveryUsableLink() throws Exception {
		// Seven anchors: two pages, a 404, a javascript link, an empty href, a repeat of /p1 and
		// the home page itself. The test expects three of them to be fetched.
		pages.put("/", img("a.png") + img("b.png") + "<a href=\"/p1\"></a><a href=\"/p2\"></a><a href=\"/gone\"></a>"
				+ "<a href=\"javascript:void(0)\"></a><a href=\"\"></a><a href=\"/p1\"></a><a href=\"http://" + host + "\"></a>");
		pages.put("/p1", img("a.png") + img("c.png") + img("d.png"));
		pages.put("/p2", img("c.png") + img("e.png") + img("b.png"));
		final MainActivity a = start();
		crawl(a, host);
		deepCrawl();
		// The progress bar's maximum is set from the link count as soon as the deep crawl starts.
		assertEquals(3, a.pb_hor.getMax());
		waitFor(() -> a.pb_hor.getVisibility() == View.GONE);
		assertEquals(3, a.pb_hor.getProgress());
		// a and b from home, c and d from /p1, and e from /p2 give five distinct images; repeats
		// are not added twice.
		assertEquals("在http://" + host + "中总共抓到5张图片!", a.tv.getText().toString());
		assertEquals(5, new HashSet<String>(a.list).size());
		// Checks that the adapter got the same items in the same order as the activity's list.
		for (int i = 0; i < 5; i++) assertEquals(a.list.get(i), a.lv.getAdapter().getItem(i));
		// Once the deep crawl has finished, back gives the exit prompt instead of stopping a
		// crawl.
		a.onBackPressed();
		assertEquals("在按一次退出", toast());
	}

	@Test
	public void backStopsADeepCrawlAndLateResponsesAddNothing() throws Exception {
		// Fresh latches for each run, since a counted-down latch cannot be reset.
		release = new CountDownLatch(1);
		served = new CountDownLatch(1);
		pages.put("/", img("a.png") + "<a href=\"/slow\"></a>");
		pages.put("/slow", img("z.png"));
		MainActivity a = start();
		crawl(a, host);
		deepCrawl();
		// Back is pressed while /slow is still held, so the deep crawl is stopped mid-way.
		a.onBackPressed();
		assertEquals("深度抓取已经终止", toast());
		assertEquals(View.GONE, a.pb_hor.getVisibility());
		assertEquals("在http://" + host + "中总共抓到1张图片!", a.tv.getText().toString());
		release.countDown();
		served.await();
		// Gives the late response about 400 ms of looper idling to post its callback.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// z.png from the late page must not be added after the stop.
		assertEquals(1, a.list.size());
		a.onBackPressed();
		assertEquals("在按一次退出", toast());
	}

	@Test
	public void backTwiceWithinTwoSecondsLeaves() throws Exception {
		MainActivity a = start();
		a.onBackPressed();
		assertEquals("在按一次退出", toast());
		// Waits past two seconds, so the earlier press no longer counts and the next one only
		// prompts again.
		Thread.sleep(2100);
		a.onBackPressed();
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void historyCrawlsAnEarlierQueryAgain() throws Exception {
		final MainActivity a = crawled();
		// The download folder was emptied in clear(), so switching to it leaves an empty list.
		shadowOf(a).clickMenuItem(R.id.mn_down);
		assertEquals(0, a.list.size());
		shadowOf(a).clickMenuItem(R.id.mn_his);
		ShadowAlertDialog his = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("历史记录", his.getTitle());
		assertEquals(host, his.getItems()[0]);
		// Item 0 is the host crawled above; choosing it crawls that host again and switches back
		// to mode 0.
		his.clickOnItem(0);
		waitFor(() -> a.list.size() == 3);
		assertEquals(0, Constants.state);
	}

	static List<String> saved(String... names) throws Exception {
		List<String> paths = new ArrayList<String>();
		// The files are created empty; only their paths matter to the folder view.
		new File(Constants.SAVE_DIR).mkdirs();
		for (String n : names) {
			File f = new File(Constants.SAVE_DIR, n);
			f.createNewFile();
			paths.add(f.getAbsolutePath());
		}
		return paths;
	}

	static int drawable(View iv) {
		// Reads which drawable resource the view was given.
		return shadowOf(((ImageView) iv).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void downloadFolderListsItsFiles() throws Exception {
		List<String> paths = saved("x.png", "y.png");
		MainActivity a = start();
		shadowOf(a).clickMenuItem(R.id.mn_down);
		assertEquals(new HashSet<String>(paths), new HashSet<String>(a.list));
		assertEquals(1, Constants.state);
		assertEquals("在下载文件夹中共有2张图片", a.tv.getText().toString());
		// In folder mode the action button shows the delete icon.
		assertEquals(R.drawable.op_del_press, drawable(a.iv_btn));
	}

	static void tapBox(MainActivity a, int position) {
		// Builds a fresh cell for the position and clicks its box, so the adapter's listener
		// reaches the activity's ISelect without any ListView layout.
		a.adapter.getView(position, null, a.lv).findViewById(R.id.right_box).performClick();
	}

	@Test
	public void aCellsBoxTogglesItsSelection() throws Exception {
		MainActivity a = crawled();
		tapBox(a, 1);
		assertTrue(a.adapter.getCheckList().get(1));
		// A rebuilt cell takes its box state from checkList.
		assertTrue(((CheckBox) a.adapter.getView(1, null, a.lv).findViewById(R.id.right_box)).isChecked());
		assertEquals(View.VISIBLE, a.iv_btn.getVisibility());
		assertEquals(View.VISIBLE, a.iv_select.getVisibility());
		tapBox(a, 1);
		assertFalse(a.adapter.getCheckList().get(1));
		assertEquals(View.GONE, a.iv_btn.getVisibility());
		assertEquals(View.GONE, a.iv_select.getVisibility());
	}

	@Test
	public void selectAllThenNone() throws Exception {
		MainActivity a = crawled();
		a.iv_select.performClick();
		// Every entry is true, and the size check below confirms there is one entry per image.
		assertEquals(new HashSet<Boolean>(Arrays.asList(true)), new HashSet<Boolean>(a.adapter.getCheckList().values()));
		assertEquals(3, a.adapter.getCheckList().size());
		assertEquals(R.drawable.op_select_all_press, drawable(a.iv_select));
		assertEquals(View.VISIBLE, a.iv_btn.getVisibility());
		a.iv_select.performClick();
		assertFalse(a.adapter.getCheckList().containsValue(true));
		assertEquals(R.drawable.op_select_nothing_press, drawable(a.iv_select));
		assertEquals(View.GONE, a.iv_btn.getVisibility());
	}

	@Test
	public void batchDownloadSavesTheSelectedImages() throws Exception {
		final MainActivity a = crawled();
		// Selects a.png (which has a body) and b.png (which answers 404).
		tapBox(a, 0);
		tapBox(a, 1);
		a.iv_btn.performClick();
		assertEquals("批量下载", shadowOf(a.pd).getTitle());
		assertEquals(2, a.pd.getMax());
		waitFor(() -> !a.pd.isShowing());
		// Progress reaches 2 because a failed download still counts as done.
		assertEquals(2, a.pd.getProgress());
		assertTrue(ShadowToast.showedToast("图片" + a.list.get(1) + "下载失败!"));
		assertEquals("所有图片下载完毕!", toast());
		File[] files = new File(Constants.SAVE_DIR).listFiles();
		assertEquals(1, files.length);
		// The saved name is digits followed by the URL's file name, and its size is the one byte
		// of "A".
		assertTrue(files[0].getName().matches("\\d+a\\.png"));
		assertEquals(1, files[0].length());
		// Selection is cleared after the batch, which also hides the action button.
		assertFalse(a.adapter.getCheckList().containsValue(true));
		assertEquals(View.GONE, a.iv_btn.getVisibility());
	}

	@Test
	public void deleteRemovesTheSelectedFiles() throws Exception {
		saved("x.png", "y.png", "z.png");
		MainActivity a = start();
		shadowOf(a).clickMenuItem(R.id.mn_down);
		// Keeps whichever file sits in the middle position, because the test does not fix the
		// folder's listing order.
		String kept = a.list.get(1);
		tapBox(a, 0);
		tapBox(a, 2);
		a.iv_btn.performClick();
		assertEquals("所有图片删除完毕!", toast());
		assertEquals(Arrays.asList(kept), a.list);
		assertEquals(1, new File(Constants.SAVE_DIR).listFiles().length);
		assertEquals(1, a.lv.getAdapter().getCount());
		assertEquals(View.GONE, a.iv_btn.getVisibility());
	}

	/**
	 * Sends a down, five evenly spaced moves and an up over ms milliseconds, all at y 500, so the
	 * gesture is purely horizontal.
	 */
	static void swipe(DragImageActivity v, float dx, long ms) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 500, 0));
		for (int i = 1; i <= 5; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms * i / 5, MotionEvent.ACTION_MOVE, 500 + dx * i / 5, 500, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 500 + dx, 500, 0));
	}

	@Test
	public void tappingACellOpensTheViewerOnThatImage() throws Exception {
		MainActivity a = crawled();
		// Position 1 is the second image, so the viewer opens at "2/3".
		a.lv.performItemClick(null, 1, 1);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(DragImageActivity.class.getName(), intent.getComponent().getClassName());
		assertArrayEquals(a.list.toArray(), intent.getStringArrayExtra("url"));
		DragImageActivity v = Robolectric.buildActivity(DragImageActivity.class, intent).setup().get();
		TextView page = (TextView) v.findViewById(R.id.tv_pageno);
		assertEquals("2/3", page.getText().toString());
		// A 40-pixel drag over two seconds is too slow to be a fling: the image moves by -40 and
		// the page stays.
		swipe(v, -40, 2000);
		assertEquals(-40, v.findViewById(R.id.iv_big_pic).getTranslationX(), 1);
		assertEquals("2/3", page.getText().toString());
		// 300 pixels in 50 ms is a left fling, moving to the last image; the second fling is out
		// of range and ignored.
		swipe(v, -300, 50);
		assertEquals("3/3", page.getText().toString());
		swipe(v, -300, 50);
		assertEquals("3/3", page.getText().toString());
	}
}
