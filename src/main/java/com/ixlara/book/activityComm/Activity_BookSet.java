/*
 * Book-list detail screen: onCreate reads the list's id, name, author, book count and type from
 * the intent extras, fills the header, applies theme drawables and colors, and then asks
 * BookStoreManager for the list, passing itself as the ActionListener. Results come back through
 * onDataResult, which always ends the pull-to-refresh first and then either reports an error, by
 * toast or by the empty view's status, or refreshes the header and fills the list. The first load
 * passes onlyLocal true, and retries from the list or the empty view pass false. A request is only
 * made when the type is 0.
 */
package com.ixlara.book.activityComm;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlara.book.activityManager.BaseActivity;
import com.ixlara.book.bookstore.BookInfo;
import com.ixlara.book.bookstore.BookStoreManager;
import com.ixlara.book.adapters.GenericListAdapter;
import com.ixlara.book.callback.ActionListener;
import com.ixlara.book.utils.AnimationCache;
import com.ixlara.book.utils.DensityUtil;
import com.ixlara.book.views.AlignedTextView;
import com.ixlara.book.views.NetRequestEmptyView;
import com.ixlara.book.views.PullToRefreshListView;
import com.ixlara.book.views.RetryListener;
import com.ixlara.book.views.ScrollableLinearLayout;
import com.fenberix.wnlljns.R;

public class Activity_BookSet extends BaseActivity implements View.OnClickListener, ActionListener, RetryListener{
	
	private ImageView backButton;
	private ImageView menuButton;
	PullToRefreshListView bookList;
	private NetRequestEmptyView emptyView;
	private AlignedTextView titleView;
	private AlignedTextView countView;
	private TextView favoriteView;
	TextView subtitleView;
	private String bookName;
	private int bookId;
	private int bookType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		Bundle bundle = getIntent().getExtras();
		// Bundle.getInt returns 0 for a missing key, so a missing id or type becomes 0, and a type
		// of 0 still triggers a request.
		bookId = bundle.getInt("default_intent_key");
		bookName = bundle.getString("default_intent_key2");
		String author = bundle.getString("default_intent_key3");
		int bookCount = bundle.getInt("default_intent_key4");
		bookType = bundle.getInt("default_intent_key5");
		
		TextView titleBar = (TextView) findViewById(R.id.TitleText);
		titleBar.setText("书单详情");
		
		backButton = (ImageView) findViewById(R.id.Button_back);
		backButton.setOnClickListener(this);
		backButton.setBackgroundDrawable(AnimationCache.getInstance().getDrawable(33, false));
		Drawable backImg = AnimationCache.getInstance().getDrawable(35, false);
		backButton.setImageDrawable(backImg);
		
		menuButton = (ImageView) findViewById(R.id.Button_other);
		menuButton.setVisibility(View.INVISIBLE);
		
		subtitleView = (TextView) findViewById(R.id.Text_subtitle);
		// Hidden, but it holds the list name so applyTheme can still set its color.
		subtitleView.setVisibility(View.INVISIBLE);
		subtitleView.setText(bookName);

		favoriteView = (TextView) findViewById(R.id.Text_favor);
		
		titleView = (AlignedTextView) findViewById(R.id.Text_title);
		titleView.setContent(bookName);
		countView = (AlignedTextView) findViewById(R.id.Text_author);
		countView.setPrefixTextColor(0xffffffff);
		countView.setPrefixBackground(0x99748538);
		
		// The prefix is styled separately from the author. For example, a count of 12 gives " 共12本
		// ", which is 6 characters, so the prefix span covers the first 6 characters of the
		// combined text.
		if(bookCount > 0){
			String count = String.format(" 共%d本 ", bookCount);
			countView.setContent(count + author);
			countView.setPrefixSpan(count.length(), DensityUtil.dpToPx(3.0F));
		}
		
		
		
		bookList = (PullToRefreshListView) findViewById(R.id.List_books);
		bookList.setRetryListener(this);
		
		emptyView = (NetRequestEmptyView) findViewById(R.id.Layout_empty);
		emptyView.setRetryListener(this);
		bookList.setEmptyView(emptyView);
		
		// Must run after the views above are found, because applyTheme colors titleView,
		// countView, favoriteView and subtitleView.
		applyTheme();
		loadBooks(true);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void applyTheme() {
		View headerView = findViewById(R.id.Layout_header);
		Drawable headerBk = AnimationCache.getInstance().getDrawable(0);
		headerView.setBackgroundDrawable(headerBk);
		
		TextView titleText = (TextView) headerView.findViewById(R.id.TitleText);
		titleText.setTextColor(AnimationCache.getInstance().colors[0]);
		
		Window window = getWindow();
		Drawable bkImg = AnimationCache.getInstance().getDrawable(1);
		window.getDecorView().setBackgroundDrawable(bkImg);
		
		((View) titleView.getParent()).setBackgroundResource(R.drawable.bg_afilter);
		favoriteView.setTextColor(0xffffffff);
		subtitleView.setTextColor(0xffffffff);
		titleView.setContentColor(AnimationCache.getInstance().colors[2]);
		countView.setContentColor(AnimationCache.getInstance().colors[2]);
		
	}

	@Override
	public boolean onDataResult(int type, int code, Object data, Object... others) {
		// Ends any pull-to-refresh in progress, whatever the result.
		bookList.onRefreshComplete();
		
		if(code != 0 ){
			// Integer.MIN_VALUE is treated as "no more data". While the empty view is visible,
			// nothing is listed yet, so the status goes on the empty view (0 here, 2 for other
			// errors); otherwise a toast is shown and the list is left alone.
			if(code == Integer.MIN_VALUE ){
				if(emptyView.getVisibility() !=View.VISIBLE){
					Toast.makeText(this, "~没有更多数据~", Toast.LENGTH_SHORT).show();
				}else{
					emptyView.setStatus(0);
				}
			}else{
			  if(emptyView.getVisibility() !=View.VISIBLE){
				  Toast.makeText(this, "获取数据失败，请重试", Toast.LENGTH_SHORT).show();
			   }else{
				   emptyView.setStatus(2);
			   }
			}
		}else{
			if(data != null){
				// A successful result is expected to carry a BookInfo; any other type would throw
				// here.
				BookInfo item = (BookInfo) data;
				
				showBookInfo(item);
				scheduleLayoutAdjust();
			}
		}
		// Returns true on every path, whatever the code.
		return true;
	}

	
	@Override
	public void onRetry(int retryType) {
		// retryType is ignored; every retry reloads with onlyLocal false.
		loadBooks(false);

	}

	
	@Override
	public void onClick(View view) {
		if(view == backButton){
			finish();
		}
	}
	
	
	private void showBookInfo(BookInfo data){
		
		// A result with no books changes nothing, including the header.
		if(data != null && data.books != null && data.books.size() > 0){
			titleView.setContent(data.name);
			
			// Without an author, the count text and favorite count keep their earlier values and
			// only the title is updated.
			if(data.author != null){
				String count = String.format(" 共%d本 ", data.bookCount);
				countView.setContent(count + data.author);
				
				countView.setPrefixSpan(count.length(), DensityUtil.dpToPx(3.0F));
				
				favoriteView.setText(String.format("收藏: %d", data.favoriteCount));
			}
			
			// The first result creates the adapter, and each later result appends its books to the
			// existing items, so a repeated load adds entries instead of replacing them.
			GenericListAdapter adapter = (GenericListAdapter) bookList.getWrappedAdapter();
			if(adapter != null){
				adapter.delegate.items.addAll(data.books);
				adapter.notifyDataSetChanged();
			}else{
				BookDetailAdapter detailAdapter = new BookDetailAdapter(this, this, data.books);
				GenericListAdapter listAdapter = new GenericListAdapter(detailAdapter, R.layout.listitem_bookbatch);
				bookList.setAdapter(listAdapter);	
			}
		}
		
	}
	


	private void scheduleLayoutAdjust(){
		ScrollableLinearLayout rootLayout = (ScrollableLinearLayout) findViewById(R.id.Layout_root_scrollbal);
		

		// The delayed runnable is only posted while the root has no scrollable child; the 500 ms
		// delay gives the list time to lay out first.
		if(rootLayout.getScrollableChild() == null){
			rootLayout.postDelayed(new LayoutReadyRunnable(this, rootLayout), 500);
		}
	}
	
	
	
	/************* 下载数据 ***************/
	private void loadBooks(boolean onlyLocal) {
		// Other book types make no request, so the list stays empty and no onDataResult arrives.
		if(bookType == 0){
			BookStoreManager.getInstance().requestBookSet(bookId, onlyLocal, this);
		}
	}

}
