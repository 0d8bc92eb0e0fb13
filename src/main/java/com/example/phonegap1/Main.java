/*
 * Shows a grid of downloadable books, stores them on external storage, and downloads, unpacks and
 * updates them against a book server. At start a worker thread fetches the book list and company
 * info, caches both in private files and posts REQ_BOOKLIST, so mHandler builds the list on the UI
 * thread; offline, the cache or a bundled asset is used. Books live in parallel arrays: the *All
 * arrays hold every book, the unsuffixed ones hold the spinner's current type view, and state
 * moves between them by book ID. A download resolves a link on a worker thread, streams the
 * archive in DownloadFileAsync, then unpacks on another thread.
 */
package com.example.phonegap1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.priviVio.sj.R;
import com.norlavo.utilities.netWorks;
import com.norlavo.utilities.sysUtility;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class Main extends Activity {
	/**
	 * Company identifier read from resources; it is passed to OnlineActivity as the "erpid" extra.
	 */
	public String ERPID;
	public static final int THREAD_REZAUT = 3;
	/**
	 * Message codes for mHandler. REFRESH_DATA and MSG_DEBUG reach no action there, so the debug
	 * texts posted by the request methods are dropped.
	 */
	private static final int REFRESH_DATA = 0x00000001;
	private static final int REQ_BOOKLIST = 0x00000002;
	private static final int CHK_NEXT = 0x00000004;
	private static final int MSG_DEBUG = 0x00000005;
	private static final int UPDATE_LIST = 0x00000006;
	public static final String BOOK_DOWNLOAD_API="api/fbApi.php";
	public static final String BOOK_LIST_API="getInfoApp.php";
	public String BOOK_SERVER;
	/**
	 * A book's state is BOOK_USELESS (-1) when it is not on the device, 0 to 99 while its archive
	 * downloads, and BOOK_ISREADY (100) once unpacked; the grid adapter is given these values
	 * through bkState.
	 */
	public static final int BOOK_USELESS=-1;
	public static final int BOOK_ISREADY=100;
	/**
	 * The book being downloaded or updated. curDLPos indexes the shown arrays and is -1 when that
	 * book is outside the current view or no download is running, while curDLID stays set so the
	 * book can still be found in the *All arrays.
	 */
	public String curDLID;
	public int curDLPos = -1;
	/**
	 * Last path segment of the update archive link, set by GetUpdatepath and sent back with
	 * act=del after a successful update.
	 */
	private String dFname;
	public String App_Name,MSG_Hint,MSG_Useless,MSG_Confirm,MSG_Online,MSG_Unpack,MSG_Downloading,MSG_DLFail;
	public String MSG_CancelDownload,BTN_Cancel,BTN_Update,App_Ver,CO_FUP,BTN_ViewOnline,BTN_Download,OS_DispLan;
	private GridView bkListV;
	/**
	 * Full book list, filled by preBooklist; each filter change copies from these and first writes
	 * state and update flags back into them.
	 */
	private String[] bkFupAll, bkTitleAll, previgeAll, bkTypeAll, bkIDAll, bkPwdAll;
	private int[] bkPagesAll,bkStateAll;
	private boolean[] bkUpdateAll;
	/**
	 * Books in the current spinner view, parallel by index: entry i of every array belongs to the
	 * same book.
	 */
	private String[] bkFup, bkTitle, previge, bkType, bkID, bkPwd;
	private int[] bkPages,bkState;
	private boolean[] bkUpdate;
	public Bitmap[] bkThumbAll; 
	/**
	 * The archive download now running; replaced each time a download or update starts.
	 */
	public  DownloadFileAsync aTask;
	ProgressDialog pb;
	TextView tx,txDebug;
	/**
	 * True when external storage is mounted, even read-only; fbRoot and fbdir are only set in that
	 * case.
	 */
	boolean isSDOn;
	String fbRoot;
	File fbdir;
	/**
	 * True from onPreExecute until onPostExecute of DownloadFileAsync.
	 */
	public boolean isDownloading=false;
	JSONObject bkList;
	float dpDT;
	int dpWidth, dpHeight,cellHeight;
	/**
	 * OnLine is sampled once in onCreate. delMode is flipped by the delete button, which then
	 * redraws the grid.
	 */
	public boolean OnLine, delMode;	
	private Context _context;
	/**
	 * Index into the *All arrays of the next book to check for updates; it is only ever
	 * incremented.
	 */
	private int curCkPos=0;
	/**
	 * Called when the activity is first created.
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Strings are loaded before anything else because the worker thread started below and
		// preBooklist both read BOOK_SERVER, CO_FUP and the message texts.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);		
		App_Name=getResources().getString(R.string.app_name);		
		BTN_ViewOnline = getResources().getString(R.string.BTN_ViewOnline);
		BTN_Download = getResources().getString(R.string.BTN_Download);
		BTN_Cancel = getResources().getString(R.string.BTN_Cancel);
		BTN_Update = getResources().getString(R.string.BTN_Update);
		MSG_Hint = getResources().getString(R.string.MSG_Hint);
		MSG_Online = getResources().getString(R.string.MSG_Online);
		MSG_Confirm = getResources().getString(R.string.MSG_Confirm);
		MSG_Unpack = getResources().getString(R.string.MSG_Unpack);
		MSG_Useless = getResources().getString(R.string.MSG_Useless);
		MSG_Downloading = getResources().getString(R.string.MSG_Downloading);
		MSG_CancelDownload = getResources().getString(R.string.MSG_CancelDownload);
		MSG_DLFail = getResources().getString(R.string.MSG_DLFail);
		ERPID = getResources().getString(R.string.erpid);
		CO_FUP=getResources().getString(R.string.co_fup);
		// Country and language joined by a colon, for example "US:en" for an English locale in the
		// United States.
		OS_DispLan=Locale.getDefault().getCountry()+":"+Locale.getDefault().getLanguage();
		BOOK_SERVER=getResources().getString(R.string.app_host);
		// App_Ver stays null if the package lookup fails.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			App_Ver = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		String state = Environment.getExternalStorageState();
		isSDOn = Environment.MEDIA_MOUNTED.equals(state)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

		// Without storage, fbRoot stays null and no player files are copied.
		if (isSDOn) {
			fbRoot = Environment.getExternalStorageDirectory().getPath()
					+ "/Flipbook";
			fbdir = new File(fbRoot);
			if (!fbdir.exists()) {
				fbdir.mkdir();
			}
			copyAssets();
		}
		// Screen size and density are kept for the column count that onItemSelected and
		// onConfigurationChanged compute.
		Point size = new Point();
		sysUtility.getDeviceSize(this, size);
		dpWidth = size.x;
		dpHeight = size.y;
		dpDT = sysUtility.getDensity(this);
		ImageView btnEqry=(ImageView)findViewById(R.id.btnEnquiry);
		_context=getApplicationContext();
		OnLine = netWorks.isOnline(_context);
		// Online, the list is fetched on a worker thread and built later through REQ_BOOKLIST;
		// offline, it is built at once from the cached file or the bundled asset.
		if (OnLine) {
			Thread t = new Thread(new sendPostRunnable(CO_FUP));
			t.start();
		} else {
			setAPPTitle();
			preBooklist();
		}
		delMode=false;
		ImageView btnMode=(ImageView)findViewById(R.id.btnDel);
		// Toggling only flips delMode and redraws the grid with the adapter it already has.
		btnMode.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				delMode=!delMode;
				GridViewAdapter adapter = ((GridViewAdapter) bkListV.getAdapter());
		        adapter.notifyDataSetChanged();				
			}
		});
		
		btnEqry.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Connectivity is checked twice, first with the application context, then with the
				// activity. If the first check fails a dialog explains it; if only the second
				// fails a short toast appears; only when both pass does OnlineActivity open with
				// the company ID and locale string.
				if (netWorks.isOnline(_context)) {
					if(netWorks.isOnline(Main.this)){
						Intent it=new Intent(Main.this,OnlineActivity.class);		
					    it.putExtra("erpid", ERPID);
					    it.putExtra("lang", OS_DispLan);
					    startActivity(it);
					} else{
						Toast.makeText(Main.this, "no internet", Toast.LENGTH_SHORT).show();
					}

				} else {
					// Offline notice: a dialog whose only content is a confirm button that closes
					// it.
					Button button = new Button(Main.this);
					button.setText(MSG_Confirm);
					final Dialog dialog = new Dialog(Main.this);
					dialog.setTitle(MSG_Online);
					dialog.setContentView(button);
					dialog.show();
					button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				}
			}
		});			
	}
	/**
	 * Sets the title from the cached company info, picking the name field by the full locale:
	 * zh_TW uses com_name_tw, zh_CN uses com_name_cn, and every other locale com_name_en. Without
	 * the cache file nothing changes, and any read or JSON error is only printed.
	 */
	private void setAPPTitle() {
		try {
			if (cmpInfoExists()) {
				TextView txtTitle = (TextView) findViewById(R.id.textView1);
				txtTitle.setSelected(true);
			    Locale locale= Locale.getDefault() ;			
				InputStream in = openFileInput("cmpinfo");
				// The whole file is gathered in 256-byte chunks before decoding as UTF-8, so a
				// multibyte character split across two chunks still decodes correctly.
				byte[] buff = new byte[256];
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				int readed=0;
				while ((readed = in.read(buff)) != -1) {
					bo.write(buff, 0, readed);
				}
				in.close();
				String ct = bo.toString("UTF-8");
				
				JSONObject jsonObject = new JSONObject(ct);				
				if(locale.toString().equals("zh_TW"))txtTitle.setText(jsonObject.getString("com_name_tw"));
				else if(locale.toString().equals("zh_CN")) txtTitle.setText(jsonObject.getString("com_name_cn"));
				else txtTitle.setText(jsonObject.getString("com_name_en"));
		
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Builds the book arrays from the cached list, or from the bundled asset when none is cached
	 * yet, then sets up the type spinner, whose first selection builds the grid. Each top-level
	 * JSON value is one book whose "prvg" field is its slot, so slots are expected to run from 0
	 * to the book count minus one; an entry with a slot outside that range is dropped, since
	 * genBook swallows the index error.
	 */
	private void preBooklist() {
		try {
			InputStream in;
			if (BooklistExists()) {
				in = openFileInput("booklist");			
			} else {
				AssetManager am = getAssets();
			    in = am.open("booklist");
			}
			byte[] buff = new byte[256];
			int readed = 0;
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			while ((readed = in.read(buff)) != -1) {
				bo.write(buff, 0, readed);
			}
			in.close();
			String ct = bo.toString("UTF-8");
			bkList = new JSONObject(ct);
			Log.e("aaa", "preBooklist: "+bkList.length() );
			int nCount;
			JSONObject jsnx;
			Iterator<String> iter = bkList.keys();
			int nSize = bkList.length();
			bkPages = new int[nSize];
			bkState = new int[nSize];
			// Every slot starts as not downloaded and with no update offered, before genBook fills
			// it.
			for (int i = 0; i < nSize; i++) {
				bkState[i] = BOOK_USELESS;
			}
			bkTitle = new String[nSize];
			previge = new String[nSize];
			bkType = new String[nSize];
			bkFup = new String[nSize];
			bkID = new String[nSize];
			bkPwd = new String[nSize];
			bkUpdate = new boolean[nSize];
			for (int i = 0; i < nSize; i++) {
				bkUpdate[i] = false;
			}
			while (iter.hasNext()) {
				jsnx = bkList.getJSONObject(iter.next());
				nCount = jsnx.getInt("prvg");
				genBook(jsnx, nCount);
			}
			// Snapshot of the full list; the unsuffixed arrays are replaced by filtered copies
			// later, while these keep every book.
			bkPagesAll= Arrays.copyOf(bkPages, nSize);
			bkStateAll= Arrays.copyOf(bkState, nSize);
			bkTitleAll= Arrays.copyOf(bkTitle, nSize);
			previgeAll= Arrays.copyOf(previge, nSize);
			bkTypeAll= Arrays.copyOf(bkType, nSize);
			bkFupAll= Arrays.copyOf(bkFup, nSize);
			bkIDAll= Arrays.copyOf(bkID, nSize);
			bkPwdAll= Arrays.copyOf(bkPwd, nSize);
			bkUpdateAll= Arrays.copyOf(bkUpdate, nSize);
			
			// spinner filters the book grid by type
			Spinner spinner = (Spinner) findViewById(R.id.spinner);					
			// typeList and typeContentList are parallel: index 0 is "All" with the total count,
			// and each new type that is neither blank nor "{null}" gets a count that grows on
			// every repeat. For types A, B, A and a blank one the labels become "All (4)", "A (2)"
			// and "B (1)".
			final ArrayList<String> typeList = new ArrayList<String>(); 
			final ArrayList<Integer> typeContentList= new ArrayList<Integer>();
			typeList.add("All");
			typeContentList.add(bkType.length);
			for(String type:bkType){
				if(!type.trim().equals("") && !type.equals("{null}")){				
					if(!typeList.contains(type)) {
						typeList.add(type);				
						typeContentList.add(1);
					}
					else {
						int i = typeList.indexOf(type);
						typeContentList.set(i,typeContentList.get(i)+1);
					}
				}
			}
			String[] allType=new String[typeList.size()];
			for (int i = 0; i < allType.length; i++) {
				allType[i]=typeList.get(i)+" ("+typeContentList.get(i)+")";
			}
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,allType);
			arrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			spinner.setAdapter(arrayAdapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView adapterView, View view,int position, long id) {					
					// Before rebuilding, state and update flags from the current view are copied
					// into the full arrays by matching ID, so download progress and update marks
					// survive a filter change. The full arrays are then copied back, and for any
					// position but 0 ("All") only books whose type equals typeList at that
					// position, the label without its count, are kept.
					int i,j;					
					for (i = 0; i < bkStateAll.length; i++) {
						for (j = 0; j < bkState.length; j++) {
							if(bkID[j].equals(bkIDAll[i])){
								bkStateAll[i]=bkState[j];
								bkUpdateAll[i]=bkUpdate[j];
							}
						}
					}					
					bkPages= Arrays.copyOf(bkPagesAll, bkPagesAll.length);
					bkState= Arrays.copyOf(bkStateAll, bkStateAll.length);
					bkTitle= Arrays.copyOf(bkTitleAll, bkTitleAll.length);
					previge= Arrays.copyOf(previgeAll, previgeAll.length);
					bkType= Arrays.copyOf(bkTypeAll, bkTypeAll.length);
					bkFup= Arrays.copyOf(bkFupAll, bkFupAll.length);
					bkID= Arrays.copyOf(bkIDAll, bkIDAll.length);
					bkPwd= Arrays.copyOf(bkPwdAll, bkPwdAll.length);
					bkUpdate= Arrays.copyOf(bkUpdateAll, bkUpdateAll.length);
					if(position != 0){
						ArrayList<String> Title=new ArrayList<String>();
						ArrayList<Integer> Pages=new ArrayList<Integer>();
						ArrayList<String> Fup=new ArrayList<String>();
						ArrayList<String> ID=new ArrayList<String>();
						ArrayList<String> Pwd=new ArrayList<String>();
						ArrayList<Integer> State=new ArrayList<Integer>();
						ArrayList<Boolean> Update=new ArrayList<Boolean>();
						for (i = 0; i < bkTitle.length; i++) {
								if(bkType[i].equals(typeList.get(position))){
									Title.add(bkTitle[i]);
									Pages.add(bkPages[i]);
									Fup.add(bkFup[i]);
									ID.add(bkID[i]);
									Pwd.add(bkPwd[i]);
									State.add(bkState[i]);
									Update.add(bkUpdate[i]);
								}
							}	
						bkTitle=Title.toArray(new String[0]);
						bkPages=convertIntegers(Pages);
						bkFup=Fup.toArray(new String[0]);
						bkID=ID.toArray(new String[0]);
						bkPwd=Pwd.toArray(new String[0]);
						bkState=convertIntegers(State);						
						bkUpdate=convertBooleans(Update);
					}
					curDLPos=-1;
					for (i = 0; i < bkID.length; i++) { 
						// The position is recomputed in the new view, since indexes differ per
						// filter. It is only kept for a book that is downloading or ready (state
						// above -1), otherwise it stays -1. A download whose book the filter hides
						// goes on in the *All arrays, by curDLID.
						if(bkID[i].equals(curDLID) && bkState[i] > BOOK_USELESS){ 
							curDLPos=i;
							break;
						}
					}
					// A new adapter is made on each selection, over the freshly filtered arrays,
					// so the cells and curDLPos index the same arrays.
					GridViewAdapter adapter = new GridViewAdapter(Main.this,bkTitle, bkPages, bkFup, bkID, bkPwd, bkState,bkUpdate); 
					bkListV = (GridView) findViewById(R.id.bookLst);
					// Each column gets about 180 density units: width 1080 at density 3 gives 1080
					// / 540 = 2 columns and cellHeight 1080 * 0.8 * 2 / 2 = 864; width 720 at
					// density 1 gives 4 columns and cellHeight 720 * 0.8 / 4 = 144.
					int nCol = (int) (dpWidth / (dpDT * 180));
					if (dpDT > 1) {
						cellHeight = (int) (dpWidth * 0.8 * 2 / nCol);
					} else {
						cellHeight = (int) (dpWidth * 0.8 / nCol);
					}
					bkListV.setNumColumns(nCol);
					bkListV.setAdapter(adapter);
				}

				@Override
				public void onNothingSelected(AdapterView arg0) {
					
				}
			});


		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Unboxes the list into a new int array of the same size, in iteration order.
	 */
	public static int[] convertIntegers(List<Integer> integers)
	{
	    int[] ret = new int[integers.size()];
	    Iterator<Integer> iterator = integers.iterator();
	    for (int i = 0; i < ret.length; i++)
	    {
	        ret[i] = iterator.next().intValue();
	    }
	    return ret;
	}
	/**
	 * Unboxes the list into a new boolean array of the same size, in iteration order.
	 */
	public static boolean[] convertBooleans(List<Boolean> booleans)
	{
	    boolean[] ret = new boolean[booleans.size()];
	    Iterator<Boolean> iterator = booleans.iterator();
	    for (int i = 0; i < ret.length; i++)
	    {
	        ret[i] = iterator.next().booleanValue();
	    }
	    return ret;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and menu both return false without reaching super.onKeyDown. Back instead asks for
		// confirmation, and only the dialog's confirm button calls finish().
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder adb=new AlertDialog.Builder(Main.this)
				.setTitle(MSG_Hint)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setMessage(R.string.MSG_Req_Exit)
				.setPositiveButton(R.string.MSG_Confirm, new DialogInterface.OnClickListener(){				
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}										
				})
				.setNegativeButton(R.string.MSG_Cancel, null);
			adb.create().show();			
			return false;
		}else if (keyCode == KeyEvent.KEYCODE_MENU) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Starts a download for the book with this ID in the current view: it finds the index, builds
	 * the link request with act=dw plus the book's fup and ID, and lets GetDownloadpath run the
	 * request off the UI thread. If the ID is not in bkID, curDLPos keeps its previous value.
	 */
	public void BookDownload(String ID) {
			curDLID = ID;
			for (int i = 0; i < bkID.length; i++) { 
				if(bkID[i].equals(curDLID)){ 
					curDLPos=i;
					break;
				}
			}
			String path = BOOK_SERVER+BOOK_DOWNLOAD_API + "?act=dw&fup=" + bkFup[curDLPos] + "&bid="+bkID[curDLPos];
			Thread t = new Thread(new GetDownloadpath(path));
			t.start();
	}
	public void BookCheck() {//for update usage
		// The checks run one book at a time over the full list, which a type filter leaves as it
		// is. GetUpdateCheck advances curCkPos and posts CHK_NEXT for the next one. A ready book
		// with no local xml file is passed over like a book that is not ready.
		if (bkStateAll[curCkPos] == BOOK_ISREADY) {			
			String path =BOOK_SERVER+BOOK_DOWNLOAD_API+"?act=upc";
			// The book's local xml, at <fbRoot>/offlineplayer/<CO_FUP>/<book ID>.xml, is uploaded
			// whole as the check request.
			String fn=fbRoot+"/offlineplayer/"+CO_FUP+"/"+bkIDAll[curCkPos]+".xml";
			File f= new File(fn);
			if (f.exists()) {
				Thread t=new Thread(new GetUpdateCheck(path,fn));
				t.start();
 			} else {
				curCkPos++;
				if(curCkPos<bkList.length())BookCheck();
			}
		}
		else {
			curCkPos++;
			int nSize = bkList.length();
			if(curCkPos<nSize)BookCheck();
		}
	}

	/**
	 * Like BookDownload, but uploads the book's local xml with act=upd; GetUpdatepath reads the
	 * archive link from the answer and starts the same download path.
	 */
	public void BookUpdate(String ID) {
		curDLID = ID;
		for (int i = 0; i < bkID.length; i++) { 
			if(bkID[i].equals(curDLID)){ 
				curDLPos=i;
				break;
			}
		}	
		String path =BOOK_SERVER+BOOK_DOWNLOAD_API+"?act=upd";
		String fn=fbRoot+"/offlineplayer/"+CO_FUP+"/"+bkID[curDLPos]+".xml";
		Thread t=new Thread(new GetUpdatepath(path,fn));
		t.start();
	}

    /**
     * Posts act=bklist and the given fup to the list API and parses the body as one JSON object;
     * the result is null if the request or the parsing fails. The body is read as ISO-8859-1, one
     * char per byte, with a newline after each line.
     */
    public JSONObject getJSONFromUrl(String fup) {
        InputStream is = null;
        JSONObject jObj = null;
        // Making HTTP request
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost( BOOK_SERVER+BOOK_LIST_API );
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("act", "bklist"));
            nameValuePairs.add(new BasicNameValuePair("fup", fup));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            is = httpEntity.getContent();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    is, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();
            String json = sb.toString();
            // try parse the string to a JSON object
            jObj = new JSONObject(json);
        } catch (Exception e) {
            Log.e("Buffer Error", "Error converting result " + e.toString());
        }

        // return JSON String
        return jObj;
    }


    /**
     * Same request as getJSONFromUrl, but returns the raw text, or an empty string when anything
     * fails; sendPostRunnable then leaves the old cache as it was.
     */
    public String getFromUrl(String fup) {
		String rzt = "";
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(BOOK_SERVER+BOOK_LIST_API);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("act", "bklist"));
			nameValuePairs.add(new BasicNameValuePair("fup", fup));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			HttpEntity httpEntity = httpResponse.getEntity();
			InputStream is = httpEntity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			rzt = sb.toString();
			
		} catch (Exception e) {
			Log.e("Buffer Error", "Error converting result " + e.toString());
		}
		return rzt;
	}
	/**
	 * Same as getFromUrl with act=cmpinfo; the text is cached as the company info file that
	 * setAPPTitle reads.
	 */
	public String getCmpinfo(String fup) {
		String rzt = "";
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(BOOK_SERVER+BOOK_LIST_API);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("act", "cmpinfo"));
			nameValuePairs.add(new BasicNameValuePair("fup", fup));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			HttpEntity httpEntity = httpResponse.getEntity();
			InputStream is = httpEntity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			rzt = sb.toString();
			
		} catch (Exception e) {
			Log.e("Buffer Error", "Error converting result " + e.toString());
		}
		return rzt;
	}
	/**
	 * Expects a first line holding "error=0" and a second line with the archive path relative to
	 * BOOK_SERVER, which is returned. Any other first line makes the second line an error text
	 * that goes to the log and to mHandler as MSG_DEBUG; the result then stays empty, as it does
	 * on any exception.
	 */
	public String getDownLoadUrl(String path) {
		String rzt = "";
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(path);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			HttpEntity httpEntity = httpResponse.getEntity();
			InputStream is = httpEntity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "iso-8859-1"), 8);
			String line = reader.readLine();
			if (line != null) {
				if (line.indexOf("error=0") > -1) {
					line = reader.readLine();
					rzt = line;
					mHandler.obtainMessage(MSG_DEBUG, rzt).sendToTarget();
				} else {
					String err = reader.readLine();
					Log.i("DDD", err);
					mHandler.obtainMessage(MSG_DEBUG, err).sendToTarget();
				}

			}
			is.close();

		} catch (Exception e) {
			Log.e("Buffer Error", "Error converting result " + e.toString());
		}
		return rzt;
	}
	/**
	 * Uploads file fn as the multipart part "file1". When the first answer line holds "error=0",
	 * the second line is returned as the archive path, and a third line of the form key=a,b lists
	 * files relative to fbRoot to delete before the new archive downloads:
	 * "x=data/p.jpg,data/q.jpg" removes fbRoot/data/p.jpg and fbRoot/data/q.jpg, each only if its
	 * canonical path lies inside fbRoot. A fourth line is only posted as MSG_DEBUG.
	 */
	public String getUploadUrl(String path, String fn) {
		String rzt="";
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(path);
			MultipartEntity enty=new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			FileBody fb=new FileBody(new File(fn));
			enty.addPart("file1", fb);
			httpPost.setEntity(enty);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			HttpEntity httpEntity = httpResponse.getEntity();
			InputStream is = httpEntity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
			String line = reader.readLine();
			if (line != null) {	
				mHandler.obtainMessage(MSG_DEBUG, line).sendToTarget();
				if (line.indexOf("error=0") > -1) {
					line=reader.readLine();
					rzt=line;					
					mHandler.obtainMessage(MSG_DEBUG, rzt).sendToTarget();
					line=reader.readLine();
					if(line != null){
						mHandler.obtainMessage(MSG_DEBUG, line).sendToTarget();
						String[]ab = line.split("=")[1].split(",");
						for (String fp:ab) {
							File f=new File(fbRoot+"/"+fp);
							if(isInsideDir(new File(fbRoot), f) && f.exists())	f.delete();
						}
					}
					line=reader.readLine();
					mHandler.obtainMessage(MSG_DEBUG, line).sendToTarget();
				} else {
					String err = reader.readLine();
					Log.i("DDD", err);
					mHandler.obtainMessage(MSG_DEBUG, err).sendToTarget();
				}
			}
			is.close();
		} catch(Exception e) {
			Log.e("Error", "Upload fail "+e.toString());
		}
		return rzt;
	}

	/**
	 * Uploads the book's xml as "file1" and returns the second answer line when the first holds
	 * "error=0", for example "update=true", which GetUpdateCheck splits on "=". The result is
	 * empty on an error answer or an exception.
	 */
	public String getUpdateChk(String path, String fn) {
		String rzt="";
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(path);
			MultipartEntity enty=new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			FileBody fb=new FileBody(new File(fn));
			enty.addPart("file1", fb);
			httpPost.setEntity(enty);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			HttpEntity httpEntity = httpResponse.getEntity();
			InputStream is = httpEntity.getContent();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
			String line = reader.readLine();
			if (line != null) {	
				mHandler.obtainMessage(MSG_DEBUG, line).sendToTarget();
				if (line.indexOf("error=0") > -1) {
					line=reader.readLine();
					if(line != null){
						rzt=line;
						mHandler.obtainMessage(MSG_DEBUG, rzt).sendToTarget();
					}
					line=reader.readLine();
					mHandler.obtainMessage(MSG_DEBUG, line).sendToTarget();
				} else {
					String err = reader.readLine();
					Log.i("DDD", err);
					mHandler.obtainMessage(MSG_DEBUG, err).sendToTarget();
				}
			}
			is.close();
		} catch(Exception e) {
			Log.e("Error", "Upload fail "+e.toString());
		}
		return rzt;
	}
	/**
	 * Built with the no-argument Handler constructor while the activity is created, so it uses the
	 * main thread's looper and every case runs on the UI thread, the only thread that changes the
	 * book arrays here.
	 */
	Handler mHandler = new Handler() {  
        @Override  
        public void handleMessage(Message msg) {  
            switch (msg.what) {  
                case REFRESH_DATA:
                    break;                
                case REQ_BOOKLIST:
                	// Order matters: BookCheck reads bkStateAll and bkList, which preBooklist builds. An
                	// empty list, or one that could not be read, has no book to check.
                	setAPPTitle();
                	preBooklist();
                	if (bkStateAll != null && bkStateAll.length > 0) BookCheck();
                	break;
                case CHK_NEXT:
                	BookCheck();
                	break;
                case UPDATE_LIST:
                	// An update check's answer (obj) is set by book ID, in the full list and in the
                	// shown one, whichever type the filter shows now.
                	if (msg.obj != null) {
                		// msg.arg1 is the curCkPos value at the time of the check, an index into
                		// the *All arrays.
                		bkUpdateAll[msg.arg1] = (Boolean) msg.obj;
                		for (int i = 0; i < bkID.length; i++) {
                			if (bkIDAll[msg.arg1].equals(bkID[i])) bkUpdate[i] = bkUpdateAll[msg.arg1];
                		}
                	}
                	// An update check can answer before the first spinner selection builds the grid,
                	// which then takes the flag from bkUpdate.
                	if (bkListV == null) break;
                    GridViewAdapter adapter = ((GridViewAdapter) bkListV.getAdapter());
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }     
            super.handleMessage(msg);  
        }  

    }; 

	/**
	 * Fetches the book list and company info, overwrites each private cache file only when its
	 * answer is non-empty, then posts REQ_BOOKLIST in every case, so the UI thread builds the list
	 * from the newest data available.
	 */
	class sendPostRunnable implements Runnable {
		String _fup;
		public sendPostRunnable(String fup) {
			_fup = fup;
		}

		public void run() {
			String ct =getFromUrl(_fup);	
			String ci =getCmpinfo(_fup);				
			if(!ct.equals("")){
				try {
					FileOutputStream fo=openFileOutput("booklist", Context.MODE_PRIVATE);
					fo.write(ct.getBytes());
					fo.close();
		        } catch (IOException e) {
					e.printStackTrace();
				}				
			}
			if(!ci.equals("")){
				try {
					FileOutputStream fo=openFileOutput("cmpinfo", Context.MODE_PRIVATE);
					fo.write(ci.getBytes());
					fo.close();
		        } catch (IOException e) {
					e.printStackTrace();
				}				
			}			
			mHandler.obtainMessage(REQ_BOOKLIST).sendToTarget();
		}

	}

	/**
	 * Resolves the archive link off the UI thread and starts DownloadFileAsync on BOOK_SERVER plus
	 * that link; an empty link starts nothing, and the book stays as it was.
	 */
	class GetDownloadpath implements Runnable {
		String _path;
		public GetDownloadpath(String path) {
			_path = path;
		}

		public void run() {			
			String url=getDownLoadUrl(_path);
			if(!url.equals("")){
				String dlurl=BOOK_SERVER+url;
				aTask = new DownloadFileAsync();
				aTask.execute(dlurl);
			}
		}
	}
	/**
	 * Unpacks on a worker thread while the progress dialog shows, then clears curDLPos and posts
	 * UPDATE_LIST with no payload, which only redraws the grid.
	 */
	class unzipBookRunnable implements Runnable {
		ProgressDialog _pb;
		public unzipBookRunnable(ProgressDialog pb) {
			_pb=pb;
		}

		public void run() {
			downloadFinish();
			_pb.dismiss();			
			curDLPos=-1;
			mHandler.obtainMessage(UPDATE_LIST).sendToTarget();
		}
	}
	/**
	 * Recomputes columns and cellHeight from the new screen size with the same formula as
	 * onItemSelected; the density stays the value read in onCreate.
	 */
	public void onConfigurationChanged(Configuration newConfig){//implement orient change	
		super.onConfigurationChanged(newConfig);
		Point size = new Point();
		sysUtility.getDeviceSize(this, size);
		dpWidth = size.x;
		dpHeight = size.y;
		int nCol = (int) (dpWidth / (dpDT * 180));		
		if (dpDT > 1) {
			cellHeight = (int) (dpWidth * 0.8 * 2 / nCol);
		} else {
			cellHeight = (int) (dpWidth * 0.8 / nCol);
		}
		bkListV.setNumColumns(nCol);        
    } 
	/**
	 * Streams one archive to fbRoot/dw.zip, overwriting any earlier one, reports whole
	 * percentages, and afterwards on the UI thread either starts unpacking or shows the failure
	 * message.
	 */
	class DownloadFileAsync extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isDownloading=true;
		}
		@Override
		protected String doInBackground(String... aurl) {
			int count;
			HttpURLConnection conexion = null;
			try {
				// The length comes from this first connection, while the data is read through
				// url.openStream, which opens a second one.
				URL url = new URL(aurl[0]);
				conexion = (HttpURLConnection) url.openConnection();
				conexion.connect();
				int lenghtOfFile = conexion.getContentLength();
				InputStream input = new BufferedInputStream(url.openStream());
				OutputStream output = new FileOutputStream(fbRoot + "/dw.zip");
				byte data[] = new byte[1024 * 100];
				long total = 0;
				while ((count = input.read(data)) != -1) {
					total += count;
					output.write(data, 0, count);
					// With a 2000-byte file, 1990 bytes give 1990 * 100 / 2000 = 99 and the last
					// chunk gives 100. Chunks are up to 100 KB, so a small file may jump straight
					// to 100.
					publishProgress("" + (int) ((total * 100) / lenghtOfFile));
					// A cancel takes effect only after the current chunk; the partial file is then
					// closed, and a cancelled AsyncTask does not call onPostExecute, so nothing
					// unpacks it.
					if(isCancelled()) {
						Log.i("DDD", "isCancelled");
						break;
					}
				}
				output.flush();
				output.close();
				input.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (conexion != null) conexion.disconnect();
				conexion=null;
			}
			return null;
		}
		
		protected void onProgressUpdate(String... progress) {
			int perc=Integer.valueOf(progress[0]);
			// Runs on the UI thread. For a book in view only changed values are stored, and the
			// grid redraws below 100; for a hidden book the value goes to bkStateAll by ID with
			// the same capping.
			if(curDLPos > -1){
				if(bkState[curDLPos]!=perc){
					// 100 is held back as 99 so the cell does not read BOOK_ISREADY before
					// unpacking, and 99 shows as 98, so that only a complete download reads 99.
					// downloadFinish sets the real 100, and onPostExecute takes anything above 98
					// as a complete download.
					if(perc==100)bkState[curDLPos]=99;
					else{
						bkState[curDLPos]=Math.min(perc, 98);
						GridViewAdapter adapter = ((GridViewAdapter) bkListV.getAdapter());
				        adapter.notifyDataSetChanged();
					}
				}

			}else{
				bkStateAll[Arrays.asList(bkIDAll).indexOf(curDLID)]=perc==100 ? 99 : Math.min(perc, 98);
			}
		}
		protected void onPostExecute(String result) {               
			isDownloading=false; 
			// bkState and curDLPos, or bkStateAll for a hidden book, are read here on the UI thread.
			// A value of 99 comes only from a final progress of 100.
			if((curDLPos > -1 ? bkState[curDLPos] : bkStateAll[Arrays.asList(bkIDAll).indexOf(curDLID)])>98){
				// Indeterminate and not cancelable; unzipBookRunnable dismisses it once unpacking
				// ends.
				pb = ProgressDialog.show(Main.this, App_Name,MSG_Unpack, true);
				Thread t = new Thread(new unzipBookRunnable(pb));
				t.start();
			}else{
				AlertDialog.Builder aDlg=new AlertDialog.Builder(Main.this);
				aDlg.setTitle(MSG_Hint);
				aDlg.setMessage(MSG_DLFail);
				aDlg.show();			
			}
		}
	}
	/**
	 * Puts the bundled player files on external storage: micmath.js when it is absent, and the
	 * www/offlineplayer asset folder only when the offlineplayer folder does not exist yet, so
	 * files already there are not overwritten here. A file that fails to copy is logged and
	 * skipped.
	 */
	private void copyAssets() {
		AssetManager assetManager = getAssets();
		InputStream in;
		try {
			File outFile = new File(fbRoot, "micmath.js");
			if(!outFile.exists()){
				in = assetManager.open("www/micmath.js");
				OutputStream out = new FileOutputStream(outFile);
				copyFile(in, out);				
				in.close();
				out.flush();
				out.close();				
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		String[] files = null;
		String playerRoot="www/offlineplayer";
		File playerDir= new File(fbRoot+"/offlineplayer");
		if(!playerDir.exists()){
			playerDir.mkdir();
			try {
				files = assetManager.list(playerRoot);
			} catch (IOException e) {
				Log.e("tag", "Failed to get asset file list.", e);
			}
			for (String filename : files) {
				try {
					in = assetManager.open(playerRoot+"/" + filename);
					File outFile = new File(playerDir, filename);
					OutputStream out = new FileOutputStream(outFile);
					copyFile(in, out);
					in.close();
					out.flush();
					out.close();
				} catch (IOException e) {
					Log.e("tag", "Failed to copy asset file: " + filename, e);
				}
			}
		}

	}
	/**
	 * Copies until end of stream in 1 KB steps; closing both streams is left to the caller.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}
	/**
	 * Extracts each entry of path + zipname below path, which must end with a separator because
	 * names are joined by plain concatenation (downloadFinish passes fbRoot + "/"). Entries whose
	 * target resolves outside path are skipped, directory entries are created, and parent folders
	 * are made for each file. Returns false on the first IOException, leaving the entries written
	 * so far in place.
	 */
	private boolean unpackZip(String path, String zipname) {
		InputStream is;
		ZipInputStream zis;
		try {
			String filename;
			is = new FileInputStream(path + zipname);
			zis = new ZipInputStream(new BufferedInputStream(is));
			ZipEntry ze;
			byte[] buffer = new byte[1024];
			int count;

			File baseDir = new File(path);
			while ((ze = zis.getNextEntry()) != null) {
				filename = ze.getName();
				if (!isInsideDir(baseDir, new File(path + filename))) {
					zis.closeEntry();
					continue;
				}
				if (ze.isDirectory()) {
					File fmd = new File(path + filename);
					fmd.mkdirs();
					continue;
				}

				new File(path + filename).getParentFile().mkdirs();
				FileOutputStream fout = new FileOutputStream(path + filename);

				while ((count = zis.read(buffer)) != -1) {
					fout.write(buffer, 0, count);
				}

				fout.close();
				zis.closeEntry();
			}
			zis.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first. The base
	 * itself counts as inside, and the separator suffix keeps out a sibling with a longer name:
	 * for base /a/b, /a/b/c is inside but /a/bc is not.
	 */
	private static boolean isInsideDir(File base, File f) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = f.getCanonicalPath();
		return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
	}
	/**
	 * Looks for the cached company info file among the app's private files.
	 */
	private boolean cmpInfoExists() {
		String[] flst = fileList();
		boolean rzt = false;
		for (String s : flst) {
			if (s.equals("cmpinfo")) {
				rzt = true;
				break;
			}
		}
		return rzt;
	}
	/**
	 * Looks for the cached book list among the app's private files; preBooklist falls back to the
	 * asset without it.
	 */
	private boolean BooklistExists() {
		String[] flst = fileList();
		boolean rzt = false;
		for (String s : flst) {
			if (s.equals("booklist")) {
				rzt = true;
				break;
			}
		}
		return rzt;
	}
	/**
	 * Uploads the book's xml to get the updated archive link, keeps its last path segment in
	 * dFname ("files/b1.zip" gives "b1.zip"), and downloads it the same way as a first download.
	 */
	class GetUpdatepath implements Runnable {
		String _path;
		String _fname;
		public GetUpdatepath(String path,String fname) {
			_path = path;_fname=fname;
		}

		public void run() {
			String url=getUploadUrl(_path,_fname);
			if(!url.equals("")){
				String[] aa=url.split("/");
				dFname=aa[aa.length-1];
				String dlurl=BOOK_SERVER+url;
				aTask = new DownloadFileAsync();
				aTask.execute(dlurl);
			}
		}
	}
	/**
	 * Runs one update check off the UI thread, then advances curCkPos and posts CHK_NEXT while
	 * books remain, whatever the answer was; an empty answer leaves the book's flag unchanged.
	 */
	class GetUpdateCheck implements Runnable {
		String _path;
		String _fname;
		public GetUpdateCheck(String path,String fname) {
			_path = path;_fname=fname;
		}

		public void run() {
			String rzt=getUpdateChk(_path,_fname);
			if(!rzt.equals("")){
				String[] aa=rzt.split("=");
				// Boolean.valueOf yields true only for "true", ignoring case. Any other value
				// clears the update flag. The UI thread sets it, since it owns the arrays.
                mHandler.obtainMessage(UPDATE_LIST, curCkPos, 0, Boolean.valueOf(aa[1])).sendToTarget();
			}
			curCkPos++;
			int nSize = bkList.length();
			if(curCkPos<nSize)	mHandler.obtainMessage(CHK_NEXT).sendToTarget();
		}
	}
	/**
	 * Fills slot Position from one list entry and marks the book ready when its first page image,
	 * data/<fup>/<bkid>/<bkid>-1_A.jpg under fbRoot, exists. A missing field or a slot out of
	 * range throws and is swallowed, leaving the slot partly filled; the result is always false.
	 */
	private boolean genBook(JSONObject jo, int Position) {
		try {
			bkTitle[Position] = jo.getString("title");
			bkType[Position] = jo.getString("bkType");
			previge[Position] = jo.getString("previge");
			bkPages[Position] = jo.getInt("pages");
			bkPwd[Position] = jo.getString("openPwd");
			String fup = jo.getString("fup");
			String bid = jo.getString("bkid");
			bkFup[Position] = fup;
			bkID[Position] = bid;
			String bPath = "data/" + fup + "/" + bid + "/" + bid
					+ "-1_A.jpg";
			File aFile = new File(fbRoot + "/" + bPath);
			if (aFile.exists()) {
				bkState[Position] = BOOK_ISREADY;
			} else {
				bkState[Position] = BOOK_USELESS;
			}
		} catch (Exception e) {
		}
		return false;
	}
	private void downloadFinish() {
		// The order is unpack, delete the archive, then mark ready. The cell only shows the book
		// as ready after its files are in place; a failed unpack leaves it as it was before the
		// download (-1, or 100 with its update still offered).
		boolean unpacked = unpackZip(fbRoot + "/", "dw.zip");
		File f = new File(fbRoot, "dw.zip");
		f.delete();
			
		// A book that the type filter hides is marked in the *All arrays, found by its ID.
		int[] state = curDLPos > -1 ? bkState : bkStateAll;
		boolean[] update = curDLPos > -1 ? bkUpdate : bkUpdateAll;
		int pos = curDLPos > -1 ? curDLPos : Arrays.asList(bkIDAll).indexOf(curDLID);
		state[pos] = unpacked || update[pos] ? BOOK_ISREADY : BOOK_USELESS;
		// After a successful update, a request with act=del and dFname goes out through
		// netWorks.getUrl, the update flag is cleared so the cell stops offering it, and the
		// webview.db and webviewCache.db databases are deleted.
		if(unpacked && update[pos]){
			netWorks nw= new netWorks();
			nw.getUrl(BOOK_SERVER+BOOK_DOWNLOAD_API+"?act=del&time="+dFname,mHandler);
			update[pos]=false;
			deleteDatabase("webview.db");
			deleteDatabase("webviewCache.db");
		}		
	}
}
