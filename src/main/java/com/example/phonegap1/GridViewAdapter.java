/*
 * Backs a grid of books held in parallel arrays indexed by position: titles, page counts, folder
 * names, ids, passwords, a per-book state and an update flag. getView recycles each cell's views
 * through a gridItem holder. It then loads a thumbnail, in color from external storage or in
 * grayscale from bundled assets, and if both throw and the device is online, from the host on a
 * worker thread. It also shows or hides the download pane by state. Clicks go back to the Main
 * activity to read, view online, start or cancel a download, or delete a book's folder, and the
 * adapter redraws with notifyDataSetChanged.
 */
package com.example.phonegap1;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priviVio.sj.R;
import com.norlavo.utilities.fileUtility;
import com.norlavo.utilities.imageUtility;
import com.norlavo.utilities.netWorks;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class GridViewAdapter extends BaseAdapter {

	/**
	 * Every array passed to the constructor is read with the same position, so they must share a
	 * length; getCount uses only mBookTtl's length.
	 */
	private String[] mBookTtl;
	private int[]    mBookPgs;	
	private String[] mBookFup;
	private String[] mBookID;
	private String[] mBookPwd;
	/**
	 * Compared against Main.BOOK_USELESS and Main.BOOK_ISREADY; any other value takes the progress
	 * branch in getView and sets the bar height.
	 */
	private int[] mBkState; // -1:未下載 , 100:已下載,可讀取 , 其它:下載百分比
	/**
	 * True when a downloaded book can be updated: the button reads Update, doDownload calls
	 * BookUpdate instead of BookDownload, and a cancel falls back to ready instead of not
	 * downloaded.
	 */
	private boolean[] mBookUpdate;
	/**
	 * Shared by every delete dialog: written when a delete icon is clicked and read later when
	 * that dialog's confirm button runs.
	 */
	private int selPos; // position (index) selected for delBook
	/**
	 * Lets the anonymous listeners call notifyDataSetChanged on this adapter.
	 */
	private GridViewAdapter self;
	private LayoutInflater mFlater;
	private Main mContext;
	/**
	 * Keys are passwords typed correctly this session, with the position where each was entered as
	 * the value; any book whose password is already a key downloads without a prompt, so books
	 * sharing a password unlock together.
	 */
	private HashMap<String , Integer> PwdLst;

	private Bitmap[] mImgAry;

	/**
	 * View holder kept as the cell's tag so a recycled cell skips the findViewById lookups.
	 */
	class gridItem {
		ImageView thumbV;
		TextView title;
		TextView pages;
		TextView pbtext;
		Button btnOL;
		Button btnDL;
		LinearLayout pbbar2;
		LinearLayout lyPane;
		ImageView imgLine;

		public gridItem(ImageView t, TextView tt, TextView tp, Button bbOnline, Button btnDL , LinearLayout pb2, LinearLayout lyPane, TextView pbtext, ImageView imgLine) {
			thumbV = t;
			title= tt;			
			pages = tp;
			this.pbtext =pbtext;
			btnOL = bbOnline;
			this.btnDL = btnDL;
			pbbar2 = pb2;
			this.lyPane = lyPane; 
			this.imgLine = imgLine;
		}
	}

	/**
	 * The context must be a Main, or the cast throws ClassCastException; the arrays are kept by
	 * reference, so Main's later writes to them show on the next redraw.
	 */
	public GridViewAdapter(Context context , String[] BookTtl, int[] BookPgs, String[] BookFup, String[] BookID, String[] BookPwd, int[] BookState, boolean[] BookUpdate) {
		mContext = (Main)context;
		mBookTtl = BookTtl;
		mBookPgs = BookPgs;
		mBookFup = BookFup;		
		mBookID  = BookID;
		mBookPwd  = BookPwd;
		mBkState = BookState;
		mBookUpdate = BookUpdate;
		mFlater = LayoutInflater.from(context);
		self = this;
		PwdLst =  new HashMap<String , Integer>();
	}	

	@Override
	public int getCount() {
		return mBookTtl.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not a book object.
		return position;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		gridItem item;
		// A null convertView means a new cell, so inflate it and cache the holder; otherwise reuse
		// the holder stored in the tag.
		if (convertView==null) {
			convertView = mFlater.inflate(R.layout.grid_item, null);
			item = new gridItem(
					(ImageView) convertView.findViewById(R.id.image), 
					(TextView)  convertView.findViewById(R.id.text),
					(TextView) convertView.findViewById(R.id.textView1),
					(Button) convertView.findViewById(R.id.btnOnline),
					(Button) convertView.findViewById(R.id.btnDL),
					(LinearLayout)convertView.findViewById(R.id.linearLayout1),
					(LinearLayout)convertView.findViewById(R.id.linearLayout2),
					(TextView)convertView.findViewById(R.id.pbText),
					(ImageView)convertView.findViewById(R.id.imgLine));
			convertView.setTag(item);
		} else {
			item = (gridItem) convertView.getTag();
		}
		
		// The delete icon is not in the holder, so it is found on every bind, and its tag is reset
		// because the cell may be recycled from another position.
		ImageView delBtn = (ImageView)convertView.findViewById(R.id.delBook);
		delBtn.setTag(position);
		delBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selPos = (Integer) v.getTag();				
				new AlertDialog.Builder(mContext)
				.setTitle(mContext.MSG_Hint)
				.setIconAttribute(android.R.attr.alertDialogIcon) 
				.setMessage(R.string.MSG_DelBook)
				.setPositiveButton(R.string.MSG_Confirm , new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 刪除書籍資料夾
						String bid = mBookID[selPos];
						// Removes the book's whole folder under Main's root and CO_FUP, then marks
						// the book not downloaded so the redraw shows the download pane again.
						String uri = mContext.fbRoot + "/data/" + mContext.CO_FUP + "/" + bid;
						File dir = new File(uri);
						fileUtility.deleteDir(dir);
						mBkState[selPos] = Main.BOOK_USELESS;
						self.notifyDataSetChanged();
					}
				})
				.setNegativeButton(R.string.MSG_Cancel, null)
				.create()
				.show();
			}// end onClick
		});
		
		// Hidden by default; only the ready branch below shows it, and only in delete mode.
		delBtn.setVisibility(View.GONE);
		
		LinearLayout lycell = (LinearLayout)convertView.findViewById(R.id.lyCell);
		LinearLayout.LayoutParams lyPrm = (LinearLayout.LayoutParams) lycell.getLayoutParams();
		// Every cell takes the height computed by Main.
		lyPrm.height = mContext.cellHeight;		
		lycell.setLayoutParams(lyPrm);
		lycell.requestLayout();
		
		// The thumbnail is the first page image, <id>-1_A.jpg inside data/<fup>/<id>/; the same
		// relative path is tried on storage, in assets under www/ and on the host.
		String bPath= "data/"+mBookFup[position] + "/" + mBookID[position] + "/" + mBookID[position] + "-1_A.jpg";
		String fbRoot = Environment.getExternalStorageDirectory().getPath() + "/Flipbook";
		File aFile = new File(fbRoot+"/"+bPath);
		String tbPath;
		try {
			// A missing asset makes open throw IOException, and an unreadable storage file throws
			// FileNotFoundException; both fall to the network branch.
			if (aFile.exists()) {
				tbPath = fbRoot+"/"+bPath;
				item.thumbV.setImageBitmap(getBitmapFromFile(tbPath));
			} else {
				tbPath = "www/"+bPath;
				Bitmap bitmap = getBitmapFromAsset(tbPath);
				item.thumbV.setImageBitmap(imageUtility.toGrayscale(bitmap));
			}
		} catch (IOException e) {
			// 圖片檔不存在時 , 開一個 thread 從伺服器下載縮圖
			if (netWorks.isOnline(mContext)) {
				// bPath is appended with no separator, so the host string supplies any slash
				// between them.
				tbPath = mContext.getResources().getString(R.string.app_host)+bPath;
				// The tag is set after the thread starts, but the result is posted to the UI
				// thread, so this bind finishes first and the tag check in getUrlRunnable sees the
				// current position.
				new Thread(new getUrlRunnable(tbPath , position , item.thumbV)).start();
			}
		} 
		
		item.thumbV.setTag(position);
		item.thumbV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int pos = (Integer) v.getTag();
				// Only a ready book opens the reader; a book still downloading ignores the click.
				switch(mBkState[pos]) {
				case Main.BOOK_USELESS: Toast.makeText(mContext, mContext.MSG_Useless,Toast.LENGTH_SHORT).show();
					break;
				// The fup extra comes from Main's CO_FUP, not from mBookFup.
				case Main.BOOK_ISREADY: Intent it = new Intent(mContext , MainActivity.class);
						  it.putExtra("bid", mBookID[pos]);
						  it.putExtra("fup", mContext.CO_FUP);
						  mContext.startActivity(it);
					break;
				default:
				}
			}
		});

		item.title.setText(mBookTtl[position]);
		item.title.setSelected(true);		
		item.pages.setText("Pages:" + String.valueOf(mBookPgs[position]));
		// mBkState -1:未下載 , 100:已下載(可讀取) , 其它:下載百分比
		switch (mBkState[position]) {
		case Main.BOOK_USELESS: // 未下載
			item.pbbar2.setVisibility(View.INVISIBLE);
			item.pbtext.setVisibility(View.GONE);
			// With no connection the whole pane is hidden but still takes up its space.
			if (mContext.OnLine) {
				item.btnOL.setVisibility(View.VISIBLE);
				item.imgLine.setVisibility(View.VISIBLE);
				item.btnDL.setVisibility(View.VISIBLE);
				item.lyPane.setVisibility(View.VISIBLE);
			} else {
				item.lyPane.setVisibility(View.INVISIBLE);
			}
			item.btnDL.setText(mContext.BTN_Download);
			break;
		case Main.BOOK_ISREADY: // 已下載
			item.pbbar2.setVisibility(View.GONE);
			item.pbtext.setVisibility(View.GONE);
			if (mBookUpdate[position]) {
				item.btnOL.setVisibility(View.GONE);
				item.imgLine.setVisibility(View.GONE);
				item.btnDL.setVisibility(View.VISIBLE);
				item.lyPane.setVisibility(View.VISIBLE);
				item.btnDL.setText(mContext.BTN_Update);
			} else { // 書籍已下載但不需要更新時 , 就隱藏下載面板
				item.lyPane.setVisibility(View.GONE);
			}
			// 刪除模式時顯示刪除按鈕
			if (mContext.delMode) {
				delBtn.setVisibility(View.VISIBLE);
			}
			break;
		default: // 書籍下載中
			item.pbbar2.setVisibility(View.VISIBLE);
			item.pbtext.bringToFront();
			item.pbtext.setVisibility(View.VISIBLE);
			// Example: state 40 shows "40 %" and a bar 40 * 2.1 = 84 units tall, multiplied by
			// Main's dpDT.
			item.pbtext.setText(String.valueOf(mBkState[position])+" %");
			RelativeLayout.LayoutParams lyParam = (RelativeLayout.LayoutParams) item.pbbar2.getLayoutParams();
	        lyParam.height = (int)(mBkState[position] * 2.1 * mContext.dpDT);
	        item.pbbar2.setLayoutParams(lyParam);
	        item.pbbar2.requestLayout();

			item.btnOL.setVisibility(View.GONE);
			item.imgLine.setVisibility(View.GONE);
			item.btnDL.setVisibility(View.VISIBLE);
			// Only the cell Main records as the active download is relabeled Cancel.
			if (mContext.curDLPos==position) {
				item.btnDL.setText(mContext.BTN_Cancel);
			}
			break;
		} // end of switch (mBkState[position])
		
		
		item.btnDL.setTag(position);
		// A new listener on each bind; it reads the position from the button's tag when clicked.
		item.btnDL.setOnClickListener(new btnDLClickListener());
		
		item.btnOL.setTag(position);
		item.btnOL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!netWorks.isOnline(mContext)) {
					AlertDialog.Builder aDlg = new AlertDialog.Builder(mContext);
					aDlg.setTitle(mContext.MSG_Hint);
					aDlg.setMessage(mContext.MSG_Online);
					aDlg.show();
				} else {
					int pos = (Integer) v.getTag();
					Intent it = new Intent(mContext , OnlineActivity.class);
					it.putExtra("bid", mBookID[pos]);
					mContext.startActivity(it);
				}
			}
		});
		
		return convertView;
	}
	
	/**
	 * Keeps the clicked view and position in fields so the password dialog's confirm handler,
	 * which runs later, can start the download.
	 */
	class btnDLClickListener implements View.OnClickListener {
		private EditText userInp;
		private View curV;
		private int pos;
		@Override
		public void onClick(View v) {
			// 沒網路時直接顯示出訊息且回傳
			if (!netWorks.isOnline(mContext)) {
				AlertDialog.Builder aDlg = new AlertDialog.Builder(mContext);
				aDlg.setTitle(mContext.MSG_Hint);
				aDlg.setMessage(mContext.MSG_Online);
				aDlg.show();
				return;
			}
			curV = v;
			pos = (Integer) v.getTag();
			// One download at a time: when Main is idle a click starts one, after a password check
			// if needed; while busy, a click cancels only on the active book.
			if (!mContext.isDownloading) {
				// An empty password means no prompt; a password already in PwdLst was entered
				// earlier for this or another book.
				if (mBookPwd[pos].equals("")) {
					doDownload(curV , pos);
				} else if (PwdLst.get(mBookPwd[pos]) != null) {
					doDownload(curV , pos);
				} else {
					// 跳出一個對話方塊讓使用者輸入密碼
					// build AlertDialog
					LayoutInflater linf = LayoutInflater.from(mContext);
					View promptsV = linf.inflate(R.layout.prompts, null);
					userInp = (EditText) promptsV.findViewById(R.id.editTextDialogUserInput);
					AlertDialog.Builder aDiag = new AlertDialog.Builder(mContext);
					aDiag.setView(promptsV);
					aDiag.setCancelable(false)
					.setPositiveButton(R.string.MSG_Confirm , new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String tmp = userInp.getText().toString();
							// Only an exact match starts the download; a wrong entry shows a toast
							// and closes the dialog.
							if (tmp.equals(mBookPwd[pos])) {
								PwdLst.put(tmp,pos);
								doDownload(curV,pos);
							}else{
								Toast.makeText(mContext, R.string.MSG_PwdCheckError, Toast.LENGTH_SHORT).show();	
							}
						}})
					.setNegativeButton(R.string.MSG_Cancel, null)
					.create()
					.show();
				}
			} else {
				// Cancels only if this button's book is the active download and its state is above
				// not downloaded.
				if ((pos == mContext.curDLPos)&&(mBkState[pos]>Main.BOOK_USELESS)) {
					mContext.aTask.cancel(false);
					mContext.isDownloading=false;
					// A cancelled update returns the book to ready; a cancelled first download
					// returns it to not downloaded.
					if (mBookUpdate[pos]) { // 更新時取消更新
						mBkState[pos]=Main.BOOK_ISREADY;
						((Button) v).setText(mContext.BTN_Update);
					} else {
						mBkState[pos]=Main.BOOK_USELESS;
						((Button) v).setText(mContext.BTN_Download);
					}
					// -1 matches no position, marking that no download is active.
					mContext.curDLPos=-1;
					self.notifyDataSetChanged();
					Toast.makeText(mContext, mContext.MSG_CancelDownload, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext, mContext.MSG_Downloading, Toast.LENGTH_SHORT).show();
				}
			}
		}
		
		/**
		 * Relabels the button, scrolls the grid to the cell, then asks Main by book id for an
		 * update or a first download.
		 */
		private void doDownload(View v , int pos) {
			// 更改按鈕文字
			((Button) v).setText(mContext.BTN_Cancel);
			// Four getParent steps climb from the button to the cell root, whose parent is the
			// GridView; this depends on the nesting depth of the grid_item layout.
			View vp = (View)v.getParent().getParent().getParent().getParent();
			((GridView)vp.getParent()).smoothScrollToPosition(pos);
			// 通知主視窗啟動下載
			if(mBookUpdate[pos]) {
				mContext.BookUpdate(mBookID[pos]);
			}
			else{
				mContext.BookDownload(mBookID[pos]);	
			}

		}
	}
	
	/**
	 * Decodes as RGB_565 and passes the result through imageUtility.halfBitmap; throws IOException
	 * when the asset cannot be opened.
	 */
	private Bitmap getBitmapFromAsset(String strName) throws IOException {
        AssetManager assetManager = mContext.getAssets();
        InputStream istr = assetManager.open(strName);
        BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeStream(istr, null, opts);
        istr.close();
        return imageUtility.halfBitmap(bitmap);
    }
	/**
	 * Same decoding as the asset version; a missing file makes FileInputStream throw
	 * FileNotFoundException, an IOException.
	 */
	private Bitmap getBitmapFromFile(String strName) throws IOException {
		File f = new File(strName);
        BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		FileInputStream istr = new FileInputStream(f);
		Bitmap bitmap = BitmapFactory.decodeStream(istr , null , opts);        
		istr.close();
		return imageUtility.halfBitmap(bitmap);
	}
	
	/**
	 * Catches any IOException and returns null instead of throwing.
	 */
	private Bitmap getBitmapFromURL(String src) {
		Bitmap bitmap=null;
		try {
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input= connection.getInputStream();
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			Bitmap bitmap1 = BitmapFactory.decodeStream(input ,null , opts);
			input.close();
			connection.disconnect();
			bitmap = imageUtility.halfBitmap(bitmap1);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	
	/**
	 * Fetches and grays one thumbnail on a worker thread for the cell that showed position _pos
	 * when the request began.
	 */
	class getUrlRunnable implements Runnable {
		String _path; int _pos; ImageView _imageView; Bitmap bitmap;
		public getUrlRunnable(String path, int pos, ImageView imageView) {
			_path = path;	_pos = pos;	_imageView = imageView;
		}
		@Override
		public void run() {
			bitmap = getBitmapFromURL(_path);
			bitmap = imageUtility.toGrayscale(bitmap);
			// ImageView may only be changed on the UI thread, and only while the cell still shows
			// this position: a recycled cell's tag holds its new position.
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// equals boxes _pos into an Integer, matching the Integer tag that getView
					// sets.
					if (_imageView.getTag().equals(_pos)) _imageView.setImageBitmap(bitmap);
				}
			});
		}
	}
	

}
