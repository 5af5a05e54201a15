/*
 * Lets the user write a new progress entry for a story, or edit a stored one, as a text brief plus
 * an ordered list of images. onCreate loads the story, and in edit mode the stored progress, from
 * keys in the intent. It then shows the images in a RecyclerView whose footer row holds the brief
 * field and the add-picture button. The images live in selectedInfos, which the adapter shares;
 * dragging, removing and picking images change that list and set isImageChanged. sendProgress
 * reads the brief through the footer holder, and it rewrites the image fields only when
 * isImageChanged is set.
 */
package com.melbevia.act;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melbevia.business.ProgressAction;
import com.melbevia.business.StoryAction;
import com.melbevia.business.UserAction;
import com.melbevia.conf.ViewConf;
import com.melbevia.demo.R;
import com.melbevia.model.LocalKey;
import com.melbevia.model.Model;
import com.melbevia.model.Progress;
import com.melbevia.model.Story;
import com.melbevia.util.SLog;
import com.melbevia.util.ViewUtil;
import com.melbevia.widget.DragSortRecycler;
import com.melbevia.widget.HeaderRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 发布/修改进展
 */
public class CreateProgressActivity extends BaseActivity {
	
	RecyclerView recyclerView;
	Story story;
	/**
	 * Intent extra holding the order value given to a new progress; it is 0 when absent, and edit
	 * mode does not use it.
	 */
	public static final String Param_SOrder = "param_sorder";
	/**
	 * Stored progress being edited; it stays null outside edit mode, and the footer checks for
	 * null to decide whether to prefill the brief.
	 */
	Progress mTempProgress;
	boolean editMode = false;
	
	long sOrder;
	ImageAdapter mAdapter;
	/**
	 * Set by any reorder, removal or new pick; while false, sending leaves the progress's stored
	 * image fields untouched.
	 */
	boolean isImageChanged = false;
	
	/**
	 * The same list object the adapter holds, so changing it here changes what the list shows once
	 * the adapter is notified.
	 */
	List<Model.DisplayImageInfo> selectedInfos;
	
	Calendar selCal = Calendar.getInstance();
	
	static final int Request_Select = 2;
	static final int Request_Crop = 3;
	
	/**
	 * Subscribes this screen to the progress create-or-update event; onEvent below only hands it
	 * to the base class.
	 */
	@Override
	protected String[] getMonitorEvent() {
		return new String[]{
				ProgressCreateOrUpdate
		};
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocalKey key = (LocalKey)getIntent().getSerializableExtra(Story.class.getCanonicalName());
		story = StoryAction.getInstance().queryByKey(key);
		editMode = getIntent().getBooleanExtra("EditMode", false);
		sOrder = getIntent().getLongExtra(Param_SOrder, 0);
		if(editMode){
			// In edit mode a second key picks the progress inside the loaded story.
			LocalKey keyP = (LocalKey)getIntent().getSerializableExtra(Progress.class.getCanonicalName());
			mTempProgress = ProgressAction.getInstance().getProgress(story, keyP);
		}
		setContentView(R.layout.act_create_progress);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setTitle(getString(R.string.create_progress_title));
		toolbar.setNavigationIcon(R.drawable.ic_action_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		recyclerView = (RecyclerView)findViewById(R.id.pic_list);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendProgress();
			}
		});
		
		if(mTempProgress == null){
			selectedInfos = new ArrayList<>();
		}else{
			// Edit mode copies the stored image list, so drags and removals do not touch the
			// stored progress before send; a null list leaves it empty.
			selectedInfos = new ArrayList<Model.DisplayImageInfo>();
			List<Model.DisplayImageInfo> infos = mTempProgress.getImageText().getDisplayImageInfos();
			if(infos!=null){
				selectedInfos = new ArrayList<>(infos);
			}
		}
		
		mAdapter = new ImageAdapter(this,selectedInfos);
		recyclerView.setAdapter(new HeaderRecyclerViewAdapter(mAdapter));
		
		// Images take positions 0 to size-1 and the footer comes right after, so with 3 images the
		// footer at position 3 can be neither dragged nor dropped onto.
		DragSortRecycler dragSortRecycler = new DragSortRecycler(recyclerView){
			@Override
			protected boolean canDragOver(int position) {
				if(position >= selectedInfos.size()){
					return false;
				}
				return super.canDragOver(position);
			}
			@Override
			protected boolean canDrag(int position) {
				if(position >= mAdapter.getItemCount()){
					return false;
				}
				return super.canDrag(position);
			}
		};
		dragSortRecycler.setOnItemMovedListener(new DragSortRecycler.OnItemMovedListener() {
			@Override
			public void onItemMoved(int from, int to) {
				SLog.logd("drag", "onItemMoved "+from+" to "+to);
				// Drops past the last image fall on the footer row, so they are ignored and the
				// list keeps its order. A new order is an image change, so it is saved on send.
				if(to<selectedInfos.size()){
					// Removing first and then inserting shifts the later items: with [A,B,C],
					// moving from 0 to 2 gives [B,C] and then [B,C,A].
					selectedInfos.add(to, selectedInfos.remove(from));
					mAdapter.notifyItemMoved(from, to);
					isImageChanged = true;
				}
			}
		});
		
		recyclerView.addItemDecoration(dragSortRecycler);
		recyclerView.addOnItemTouchListener(dragSortRecycler);
		recyclerView.setOnScrollListener(dragSortRecycler.getScrollListener());
		
	}
	
	
	/**
	 * Builds the progress from the footer's brief and the image list, saves it through
	 * ProgressAction and closes the screen; an empty brief only shows a toast, and nothing is
	 * saved.
	 */
	void sendProgress(){
		String brief = mhh.edBrief.getEditableText().toString();
		if(TextUtils.isEmpty(brief)){
			showToast("描述不能为空");
		}else{
			Progress nPro ;
			// Edit mode changes the loaded progress object itself, while a new progress gets the
			// order passed in the intent.
			if(editMode){
				nPro = mTempProgress;
			}else{
				nPro = new Progress();
				nPro.sorder = sOrder;
			}
			
			nPro.getImageText().text = mhh.edBrief.getEditableText().toString();
			nPro.cuid = UserAction.getInstance().getLoginUser().id;
			
			// When the images changed, the list is kept both as objects and as JSON, and the old
			// image value is cleared and marked not synced.
			if(isImageChanged){
				nPro.getImageText().imgInfos = selectedInfos;
				if(selectedInfos != null){
					nPro.getImageText().localImgs = gson.toJson(selectedInfos);
				}else{
					nPro.getImageText().localImgs = "";
				}
				nPro.getImageText().imgs = null;
				nPro.getImageText().imgsSynced = false;
			}
			
			ProgressAction.getInstance().createOrUpdateProgress(story, nPro);
			finish();
		}
	}
	
	/**
	 * Set when the adapter creates the footer row; sendProgress reads the brief through it.
	 */
	HeaderViewHolder mhh;
	
	static class HeaderViewHolder extends RecyclerView.ViewHolder{

		public HeaderViewHolder(View itemView) {
			super(itemView);
		}
		public EditText edBrief;
		public Button btAddPic;
		
	}
	
	static class ViewHolder extends RecyclerView.ViewHolder{
		ImageView image;
		View remove;
		public ViewHolder(View itemView) {
			super(itemView);
		}
	}
	
	/**
	 * Tells onActivityResult whether a finished pick must go on to the crop screen; the long press
	 * sets it and the short press clears it.
	 */
	boolean crop = false;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == Request_Select){
			if(resultCode == RESULT_OK){
				if(crop){
					Intent intent = new Intent(this,ImageCropActivity.class);
					intent.putExtra(ImageCropActivity.Param_CropWidth, ViewConf.cover_width);
					intent.putExtra(ImageCropActivity.Param_CropHeight, ViewConf.cover_height);
					startActivityForResult(intent, Request_Crop, null);
					return ;
				}
				isImageChanged = true;
				// The picked list replaces selectedInfos, and updateImages gives the adapter the
				// same list, so the two stay one object.
				selectedInfos = AppState.selectedImages;
				mAdapter.updateImages(selectedInfos);
				return ;
			}
		}else if(Request_Crop == requestCode){
			if(resultCode == RESULT_OK){
				isImageChanged = true;
				selectedInfos = AppState.selectedImages;
				mAdapter.updateImages(selectedInfos);
				return ;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * Adapter for the image rows, with the brief and buttons as a footer added by
	 * HeaderRecyclerViewAdapter; getItemCount counts only images.
	 */
	class ImageAdapter extends RecyclerView.Adapter implements HeaderRecyclerViewAdapter.FooterRecyclerView{
		
		Context context;
		List<Model.DisplayImageInfo> images;
		LayoutInflater inflater;
		
		public ImageAdapter(Context context, List<Model.DisplayImageInfo> images) {
			super();
			this.context = context;
			this.images = images;
			inflater = LayoutInflater.from(context);
		}
		
		public void updateImages(List<Model.DisplayImageInfo> images){
			this.images = images;
			notifyDataSetChanged();
		}
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inf = LayoutInflater.from(parent.getContext());
			View v = inf.inflate(R.layout.selected_photo_item, parent,false);
			ViewHolder vh = new ViewHolder(v);
			vh.image = (ImageView)v.findViewById(R.id.image);
			vh.remove = v.findViewById(R.id.remove);
			return vh;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			ViewHolder vh = (ViewHolder)holder;
			final Model.DisplayImageInfo info = images.get(position);
			ImageLoader.getInstance().displayImage(ViewUtil.getDisplayUrl(info),
					vh.image, App.sDefaultOptions);
			vh.remove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The index is looked up when the remove button is tapped, not when the row is
					// bound, because earlier drags and removals shift positions; the first entry
					// equal to this image is removed.
					int index = selectedInfos.indexOf(info);
					if(index>=0){
						selectedInfos.remove(index);
						ImageAdapter.this.notifyItemRemoved(index);
						isImageChanged = true;
					}
				}
			});
		}

		@Override
		public long getItemId(int position) {
			// Ids are just positions, so they change when rows move.
			return position;
		}

		@Override
		public int getItemCount() {
			return images.size();
		}


		@Override
		public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inf = LayoutInflater.from(parent.getContext());
			View v = inf.inflate(R.layout.act_create_progress_header, parent,false);
			HeaderViewHolder hh = new HeaderViewHolder(v);
			hh.edBrief = (EditText)v.findViewById(R.id.brief);
			hh.btAddPic = (Button)v.findViewById(R.id.add_pic);
			mhh = hh;
			// Only edit mode fills the brief from the stored progress, and only here, once, so a
			// rebind after the images change keeps what the user typed.
			if(mTempProgress!=null){
				bindProgress(hh,mTempProgress);
			}
			hh.btAddPic.setOnClickListener(new View.OnClickListener() {
				

				@Override
				public void onClick(View v) {
					crop = false;
					Intent in = new Intent(CreateProgressActivity.this,ImageSelectActivity.class);
					// A short press allows up to 9 images, passes the current list through
					// AppState, and passes its size as the start position; with 4 images already
					// chosen, the start position is 4.
					in.putExtra(ImageSelectActivity.PicLimit, 9);
					AppState.selectedImages = selectedInfos;
					in.putExtra(ImageSelectActivity.PicStartPostion, selectedInfos.size());
					startActivityForResult(in, Request_Select);
				}
			});
			
			hh.btAddPic.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					// A long press asks for a single image and then crops it to the cover width
					// and height.
					crop = true;
					Intent in = new Intent(CreateProgressActivity.this,ImageSelectActivity.class);
					in.putExtra(ImageSelectActivity.PicLimit, 1);
					startActivityForResult(in, Request_Select);
					return true;
				}
			});
			return hh;
		}

		@Override
		public void onBindFooterView(RecyclerView.ViewHolder holder, int position) {
			// The brief keeps what the user typed; the stored one is filled in when the footer is
			// created.
		}

	}
	
	@Override
	public void onEvent(String name, boolean success, Object[] data) {
		super.onEvent(name, success, data);
	}
	
	/**
	 * Copies the stored progress text into the brief field.
	 */
	void bindProgress(HeaderViewHolder holder,Progress progress){
		ViewUtil.setText(holder.edBrief, progress.getImageText().text,"");
	}
}
