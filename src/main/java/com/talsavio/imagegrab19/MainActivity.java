/*
 * Scrapes image URLs from a web page and shows them in a grid, with an optional deep crawl of
 * every link on that page, batch download of selected images to a save folder, and browsing or
 * deleting files already downloaded. A search or history pick runs getHttpImages, whose success
 * callback fills list and mapImages from the page's img tags and then offers deepSearch. Each
 * deep-crawl response appends its new images and calls update_final to advance the shared
 * counters. The list field is what the adapter shows, what onItemClick passes on and what
 * selection positions index into, so it is replaced together with adapter.setList; Constants.state
 * picks the scraped view (0) or the downloads view (1), which decides whether the action button
 * downloads or deletes.
 */
package com.talsavio.imagegrab19;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.talsavio.imagegrab19.util.SPUtils;
import com.z.dragimageviewapplication.DragImageActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MainActivity extends Activity implements
		SearchView.OnQueryTextListener, AdapterView.OnItemClickListener,ISelect {

	/**
	 * Preference name given to SPUtils for query history; entries are written with the typed query
	 * as key and the full URL as value, and the history menu shows only the keys.
	 */
	public static final String SP_FIlE = "history";
	ImageView iv_btn,iv_select;
	TextView tv;
	GridView lv;
	SearchView sv;
	ImageAdapter adapter;
	ProgressDialog pd;
	String html;
	/**
	 * URLs (scraped view) or absolute file paths (downloads view) currently in the grid; click and
	 * selection positions index into it.
	 */
	List<String> list;
	String currURL = "";
	String currquery = "";
	ProgressBar pb_hor;
	/**
	 * 当前首页共有多少链接数
	 */
	int numTotalLinks = 0;
	/**
	 * 正在抓哪一个链接的图片
	 */
	int numCurrLinks = 0;
	/**
	 * 用于去重,已抓到的图片地址不能再添加
	 */
	Map<String, String> mapImages = new HashMap<String, String>();
	/**
	 * True from the start of deepSearch until update_final counts every link, a back press stops
	 * it, or a new home page loads; onBackPressed uses it to choose between stopping the crawl and
	 * exiting.
	 */
	boolean inDeepSearch = false;
	/**
	 * Set by a back press during a crawl and reset at the start of each deepSearch.
	 */
	boolean stopGrab=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Keeps the display awake while this activity is showing.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_main);
		// SPUtils needs the context before any call below reads preferences or shows a toast.
		SPUtils.setContext(this);
		initView();
		updateIV_btn();
		// Loads a fixed default site at start through the same path a typed search takes.
		getHttpImages("moko.cc");
	}



	private void initView() {
		iv_btn = (ImageView) this.findViewById(R.id.iv_btn);
		iv_select = (ImageView) this.findViewById(R.id.iv_select);
		tv = (TextView) this.findViewById(R.id.tv_info);
		lv = (GridView) this.findViewById(R.id.lv_main);
		adapter = new ImageAdapter(this);
		adapter.setiSelect(this);
		list = new ArrayList<>();
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		pb_hor=(ProgressBar) findViewById(R.id.pd_hor);
	}

	/**
	 * The message depends on Constants.state, and url is only used in state 0; every call also
	 * resets the select-all toggle and its icon, though not the adapter's check flags.
	 */
	private void update_infobar(String url) {
		if (Constants.state == 0)
			tv.setText("在" + url + "中总共抓到" + list.size() + "张图片!");
		if (Constants.state == 1)
			tv.setText("在下载文件夹中共有" + list.size() + "张图片");
		this.updateIV_btn();
		Constants.selectedAll = false;
		iv_select.setImageResource(R.drawable.op_select_nothing_press);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		MenuItem mn_search = menu.findItem(R.id.mn_search);
		// sv is assigned only here, and onQueryTextSubmit calls sv.clearFocus, so a submit relies
		// on the menu having been created first.
		sv = (SearchView) mn_search.getActionView();
		sv.setSubmitButtonEnabled(true);
		sv.setQueryHint("请输入网址");
		sv.setOnQueryTextListener(this);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		if (id == R.id.mn_his) {
			Map<String, ?> surl = SPUtils.getAll(MainActivity.SP_FIlE);
			Log.i("spl","--------");
			// Keys are copied in the returned map's iteration order, so the list is not sorted by
			// when queries were made.
			String[] arr = new String[surl.size()];
			int index = 0;
			for (String key : surl.keySet()) {
				arr[index] = key;
				index++;
			}
			new AlertDialog.Builder(this)
					.setTitle("历史记录")
					.setItems(arr,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The chosen key is submitted again as a query, so the URL is
									// rebuilt from the key rather than read from the stored value.
									MainActivity.this.onQueryTextSubmit(arr[which]);
									dialog.dismiss();
								}
							}).setPositiveButton("确定", null).show();
			return true;
		}

		if (id == R.id.mn_down) {
			// Switches the grid to files in the save folder; state 1 makes the action button
			// delete instead of download.
			list = getDownloadImages(Constants.SAVE_DIR);
			adapter.setList(list);
			adapter.notifyDataSetChanged();
			Constants.state = 1;
			update_infobar("");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 得到下载目录下所有的图片文件路径列表
	 * @param dir
	 * @return
	 */
	private List<String> getDownloadImages(String dir) {

		List<String> res = new ArrayList<String>();
		
		File fdir = new File(dir);
		// listFiles gives null when the folder is missing or not a directory, which yields an
		// empty list; otherwise every entry is listed without filtering by type.
		File[] files = fdir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				res.add(files[i].getAbsolutePath());
			}
		}
		
		return res;
	}

	/**
	 * 搜索关键字的处理逻辑，搜索首页并得到图片列表
	 */
	@Override
	public boolean onQueryTextSubmit(final String query) {
		getHttpImages(query);
		sv.clearFocus();
		return true;
	}

	private void getHttpImages(final String query) {
		currquery = query;
		currURL = query;
		if (!query.startsWith("http"))
			currURL = "http://" + query;
		// Spinner dialog that both callbacks below dismiss.
		showProgressDialog("正在抓取" + currURL + "网页上的图片",false);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, currURL, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> info) {
				// 写入query/url键值对 特点,key不能重复,所以每次输入重复的只能以最后一次为准.
				SPUtils.writeData(SP_FIlE, query, currURL);
				html = info.result;
				// currURL is passed as the base URI so the "abs:" attributes below resolve
				// relative paths.
				Document doc = Jsoup.parse(html, currURL);
				Elements links = doc.select("a[href]");
				Log.i("spl", "链接总数: " + links.size());
				List<String> useLinks=getUseableLinks(links);
				Log.i("spl", "过滤后,链接总数: " + useLinks.size());
				List<Element> imgs = doc.getElementsByTag("img");
				// The list is cleared and the de-dup map replaced before the new home page fills them;
				// deep search then adds to these same collections. A deep search still running for an
				// earlier page ends here, and its late callbacks see the new map and add nothing.
				inDeepSearch = false;
				pb_hor.setVisibility(View.GONE);
				list.clear();
				mapImages = new HashMap<String, String>();
				for (Element img : imgs) {
					String src = img.attr("abs:src");
					if (!mapImages.containsKey(src)) {
						list.add(src);
						mapImages.put(src, src);
					}
				}
				Log.i("spl", "首页抓取图数:" + list.size());
				adapter.setList(list);
				adapter.notifyDataSetChanged();
				Constants.state = 0;
				update_infobar(currURL);
				pd.dismiss();
				// The raw home page html is kept in the field so deepSearch can parse it again if
				// the user accepts.
				new AlertDialog.Builder(MainActivity.this).setTitle("请确认")
						.setMessage(currquery + "的首页已经抓取完毕,是否进行深度抓取?(请确认是否有Wifi环境)")
						.setPositiveButton("深度抓取", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								deepSearch(html);
							}
						}).setNegativeButton("下回吧", null).show();
			}

			@Override
			public void onFailure(HttpException e, String s) {
				// On failure the previous grid, list and info bar stay unchanged.
				Toast.makeText(MainActivity.this, s, Toast.LENGTH_SHORT).show();
				pd.dismiss();
			}
		});
	}

	/**
	 * 去除无效或者重复的获得的网页链接
	 * @param links
	 * @return
	 */
	private List<String> getUseableLinks(Elements links) {
		// The map works as a set while lstLinks keeps the links in first-seen order.
		Map<String,String> mapLinks=new HashMap<String, String>();
		List<String> lstLinks=new ArrayList<String>();
		String home=currURL;
		for(Element link:links) {
			String href=link.attr("abs:href");
			if(href.equals("")) continue;
			// Exact string match, so only links identical to currURL are dropped.
			if(href.equals(home)) continue;
			if(href.startsWith("javascript")) continue;
			if(href.startsWith("/")) href=home+href;
			if(!mapLinks.containsKey(href)) {
				mapLinks.put(href,href);
				lstLinks.add(href);
			}
			Log.i("spl","有效链接:"+href);
		}
		return lstLinks;
	}

	/**
	 * 深度查找抓取模式
	 * @param html
	 */
	private void deepSearch(String html) {
		inDeepSearch=true;
		stopGrab=false;
		Document doc = Jsoup.parse(html, currURL);
		Elements links = doc.select("a[href]");
		Log.i("spl", "链接总数: " + links.size());
		List<String> useLinks=getUseableLinks(links);
		Log.i("spl","过滤后,链接总数: "+useLinks.size());
		// Counters and bar are reset for this crawl; each response, success or failure, advances
		// numCurrLinks by one.
		numTotalLinks =useLinks.size();
		numCurrLinks =0;
		pb_hor.setVisibility(View.VISIBLE);
		pb_hor.setMax(numTotalLinks);
		pb_hor.setProgress(numCurrLinks);
		// With no links no callback will ever call update_final, so the bar and flag are cleared
		// here.
		if (numTotalLinks == 0) {
			pb_hor.setVisibility(View.GONE);
			inDeepSearch = false;
		}
		// Captures the current map object; callbacks compare against it to tell whether a newer
		// home page has replaced it.
		final Map<String, String> images = mapImages;
		for(final String href:useLinks){
			// All link requests are sent at once, so responses arrive in any order.
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.GET, href,
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> info) {
							// After a back press sets stopGrab, or a new search replaces mapImages,
							// late responses are dropped without adding images or advancing
							// numCurrLinks.
							if(stopGrab || images != mapImages) return;
							String html = info.result;
							Document doc = Jsoup.parse(html, href);
							List<Element> imgs = doc.getElementsByTag("img");
							List<String> temp=new ArrayList<String>();
							for (Element img : imgs) {
								String src = img.attr("abs:src");
								// Shares mapImages with the home page pass, so images already in
								// the grid are skipped.
								if (!mapImages.containsKey(src)) {
									temp.add(src);
									mapImages.put(src, src);
								}
							}
							// New images go to both the adapter and list so positions used by
							// clicks and selection stay matched.
							adapter.addList(temp);
							list.addAll(temp);
							update_final(href);
						}
						@Override
						public void onFailure(HttpException e, String s) {
							if(stopGrab || images != mapImages) return;
							// Failed links still count, so the crawl completes even when some
							// pages cannot load.
							update_final(href);
						}
					});
		}
	}

	/**
	 * With 3 links, the third response makes numCurrLinks 3, which is at least numTotalLinks, so
	 * the bar hides, the info bar shows the final total and the crawl ends.
	 */
	private void update_final(final String href) {
		numCurrLinks++;
		pb_hor.setProgress(numCurrLinks);
		tv.setText("深度抓取("+numCurrLinks+"/"+numTotalLinks+")," + href + ",总数:" + list.size());
		adapter.notifyDataSetChanged();
		if (numCurrLinks>=numTotalLinks) {
			pb_hor.setVisibility(View.GONE);
			update_infobar(currURL);
			inDeepSearch = false;
		}
	}

	public void showProgressDialog(String msg,boolean isHorizon) {
		// A new dialog replaces pd on each call; download callbacks update whichever dialog pd
		// holds at that time.
		pd = new ProgressDialog(this);
		if(isHorizon){
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		}else{
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		
		pd.setTitle("提示信息");
		pd.setMessage(msg);
		pd.show();
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return true;
	}

	public static List<String> getImgSrcList(String htmlStr, String end) {
		List<String> pics = new ArrayList<String>();
		String img = "";
		Pattern p_image;
		Matcher m_image;

		String regEx_img = "<img.*?src=\"" + "http://" + "(.*?)." + end + "\"";
		p_image = Pattern.compile(regEx_img, Pattern.CASE_INSENSITIVE);
		m_image = p_image.matcher(htmlStr);
		while (m_image.find()) {
			String src = m_image.group(1);
			if (src.length() < 100) {
				img = "http://" + src + "." + end;
				pics.add(img);
			}
		}

		return pics;
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long l) {
		Intent intent = new Intent(this, DragImageActivity.class);
		// The whole list is passed as an array along with the tapped position.
		intent.putExtra("url", listToArray());
		intent.putExtra("pos", position);
		startActivity(intent);
	}

	private String[] listToArray() {
		String[] arr = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			arr[i] = list.get(i);
		}
		return arr;
	}
	
	/**
	 * 判断目前是否有选中的图片
	 * @return
	 */
	private boolean hasSelected(){
		for(Boolean flag:adapter.getCheckList().values()){
			if(flag){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 获得已选图片的总数
	 * @return
	 */
	private int getSelectedNumber(){
		int number=0;
		for(Boolean flag:adapter.getCheckList().values()){
			if(flag){
				number++;
			}
		}
		return number;
	}

	/**
	 * 选图片的监听逻辑
	 */
	@Override
	public void handleSelected(int position) {
		// Flips the tapped flag, then shows both action buttons only while at least one image is
		// checked.
		boolean temp=adapter.getCheckList().get(position);
		adapter.getCheckList().put(position,!temp);
		adapter.notifyDataSetChanged();
		if(hasSelected()){
			iv_btn.setVisibility(View.VISIBLE);
			iv_select.setVisibility(View.VISIBLE);
		}else{
			iv_btn.setVisibility(View.GONE);
			iv_select.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 更新iv_btn按钮的图标
	 */
	private void updateIV_btn(){
		if(Constants.state==0){
			iv_btn.setImageResource(R.drawable.icon_s_download_press);
		}else{
			iv_btn.setImageResource(R.drawable.op_del_press);
		}
	}
	
	public void iv_btnClick(View v){
		if(v.getId()==R.id.iv_select){
			// Toggles every flag at once; the buttons are then shown or hidden by whether anything
			// ended up checked.
			Constants.selectedAll=!Constants.selectedAll;
			adapter.setCheckList(Constants.selectedAll);
			adapter.notifyDataSetChanged();
			if(Constants.selectedAll){
				iv_select.setImageResource(R.drawable.op_select_all_press);
			}else{
				iv_select.setImageResource(R.drawable.op_select_nothing_press);
			}
			if(hasSelected()){
				iv_btn.setVisibility(View.VISIBLE);
				iv_select.setVisibility(View.VISIBLE);
			}else{
				iv_btn.setVisibility(View.GONE);
				iv_select.setVisibility(View.GONE);
			}
			return;
		}
		if(v.getId()==R.id.iv_btn){
			if(Constants.state==0){
				// The total is fixed from the checked count before any request starts; each
				// callback adds one to num_curr.
				Constants.num_max=getSelectedNumber();
				Constants.num_curr=0;
				showProgressDialog("开始批量下载", true);
				pd.setTitle("批量下载");
				pd.setMax(Constants.num_max);
				pd.setProgress(Constants.num_curr);
				for(Integer position:adapter.getCheckList().keySet()){
					if(adapter.getCheckList().get(position)){
						// The checked position indexes list, so list must match what the adapter
						// shows.
						downloadImage(list.get(position));
					}
				}
			}else{
				// In the downloads view the entries are file paths; checked files are deleted and
				// the folder is listed again.
				for(Integer position:adapter.getCheckList().keySet()){
					if(adapter.getCheckList().get(position)){
						String path=list.get(position);
						File file=new File(path);
						if(file.exists()){
							file.delete();
						}
					}
				}
				SPUtils.showToast("所有图片删除完毕!");
				list=this.getDownloadImages(Constants.SAVE_DIR);
				adapter.setList(list);
				adapter.notifyDataSetChanged();
				Constants.state=1;
				update_infobar("");
				iv_btn.setVisibility(View.GONE);
				iv_select.setVisibility(View.GONE);
			}
		}
	}
	
	public void downloadImage(final String url){
		File fdir=new File(Constants.SAVE_DIR);
		if(!fdir.exists()){
			fdir.mkdirs();
		}
		// Current milliseconds are prepended to the part returned by SPUtils.cutImagePath to form
		// the file name in the save folder.
		final String target=Constants.SAVE_DIR+"/"+System.currentTimeMillis()+SPUtils.cutImagePath(url);
		Log.i("spl","target"+target);
		HttpUtils http=new HttpUtils();
		http.download(url, target, new RequestCallBack<File>() {
			
			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				// With num_max 4, three successes and one failure bring num_curr to 4, which
				// closes the dialog and clears the selection.
				Constants.num_curr++;
				pd.setProgress(Constants.num_curr);
				if(Constants.num_curr>=Constants.num_max){
					SPUtils.showToast("所有图片下载完毕!");
					pd.dismiss();
					adapter.initCheckList();
					adapter.notifyDataSetChanged();
					iv_btn.setVisibility(View.GONE);
					iv_select.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				SPUtils.showToast("图片"+url+"下载失败!");
				// Failures count as finished too, so the batch always reaches num_max when every
				// request completes.
				Constants.num_curr++;
				pd.setProgress(Constants.num_curr);
				if(Constants.num_curr>=Constants.num_max){
					SPUtils.showToast("所有图片下载完毕!");
					pd.dismiss();
					adapter.initCheckList();
					adapter.notifyDataSetChanged();
					iv_btn.setVisibility(View.GONE);
					iv_select.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * 深度抓取进行中则终止抓取,否则连按两次返回键退出
	 */
	@Override
	public void onBackPressed() {

		// During a crawl a back press only stops it; late responses are then ignored through
		// stopGrab.
		if(inDeepSearch){
			stopGrab=true;
			adapter.notifyDataSetChanged();
			pb_hor.setVisibility(View.GONE);
			update_infobar(currURL);
			inDeepSearch=false;
			SPUtils.showToast("深度抓取已经终止");
			return;
		}
		// mExitTime starts at 0, so the first press always shows the toast; a second press within
		// 2000 ms finishes the activity.
		if ((System.currentTimeMillis() - mExitTime) > 2000) {
			Toast.makeText(this, "在按一次退出", Toast.LENGTH_SHORT).show();
			mExitTime = System.currentTimeMillis();
		} else {
			finish();
		}
	}

	/** 记录第一次按返回键的时间 */
	private long mExitTime;
}
