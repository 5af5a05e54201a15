/*
 * Lets the user pick photos from a grid of every image ImageInfoMgr lists, or take a new one with
 * the camera, and hands the choice back through AppState.selectedImages. The caller passes a
 * maximum count and a start position in the intent; a positive start loads the existing shared
 * selection, so it stays picked and counts toward the maximum. The grid's first cell is a camera
 * tile, and each later cell maps to an image shifted by one and shows that image's 1-based place
 * in selectedImages. Confirming, reaching a limit of one, or returning from the camera all go
 * through onConfirm, which rewrites the shared list, sets RESULT_OK and finishes.
 */
package com.melbevia.act;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melbevia.conf.AppPath;
import com.melbevia.demo.R;
import com.melbevia.images.ImageInfo;
import com.melbevia.images.ImageInfoMgr;
import com.melbevia.model.Model;
import com.melbevia.util.FileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ImageSelectActivity extends BaseActivity {

	GridView imageGrid;
	ImageAdapter photoAdapter; // 多选adapter
	Button mBtConfirm;
	
	public static final String PicLimit = "pic_limit";
	public static final String PicStartPostion = "pic_start_postion";
	
	int mPicLimit = Integer.MAX_VALUE;
	int mPicStartPositon = 0;
	
	/**
	 * Holds picks in selection order. A cell's number is its index here plus one, so removing an
	 * entry renumbers every later one.
	 */
	List<ImageInfo> selectedImages = new ArrayList<ImageInfo>();
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The camera target survives a recreation while the camera app is open.
		if( savedInstanceState != null )
		{
			tmpFile = (File) savedInstanceState.getSerializable("tmpFile");
		}
		
		mPicLimit = getIntent().getIntExtra(PicLimit, Integer.MAX_VALUE);
		mPicStartPositon = getIntent().getIntExtra(PicStartPostion, 0);
		
		// Only whether the start is positive matters: any positive value loads the whole shared
		// list, not just the entries from that index on.
		if( mPicStartPositon > 0 )
		{
			for( Model.DisplayImageInfo di : AppState.selectedImages)
			{
				// An entry the image store knows by its url is kept as the store's ImageInfo. Any
				// other entry is wrapped, with the original DisplayImageInfo kept in obj, and
				// onConfirm hands that obj back unchanged.
				ImageInfo ii = ImageInfoMgr.getInstance().queryByPath(di.url);
				if( ii != null )
				{
					this.selectedImages.add(ii);
				}
				else
				{
					ii = new ImageInfo();
					ii.obj = di;
					this.selectedImages.add(ii);
				}
			}
		}
		
		
		setContentView(R.layout.act_select_photo);
		
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);  
        setSupportActionBar(toolbar);  
        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				finish();
			}
        	
        });
        
		imageGrid = (GridView) findViewById(R.id.image_grid);
		photoAdapter = new ImageAdapter(this, ImageInfoMgr.getInstance().getAllImages());
		imageGrid.setAdapter(photoAdapter);
		
		mBtConfirm = (Button)this.findViewById(R.id.confirm);
		mBtConfirm.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				onConfirm();
			}
			
		});
		mBtConfirm.setEnabled(false);
		
		// With a limit of one, the first pick confirms at once, so the button is not needed.
		if( mPicLimit == 1 )
		{
			this.mBtConfirm.setVisibility(View.GONE);
		}
	}
	
	boolean isImageSelected(ImageInfo info)
	{
		return selectedImages.contains(info);
	}
	
	/**
	 * Ignores a duplicate so the list holds each image once, and enables confirm after any add.
	 */
	void addImageInfo(ImageInfo info)
	{
		if( !selectedImages.contains(info))
		{
			selectedImages.add(info);
		}
		mBtConfirm.setEnabled(true);
	}
	
	void removeImageInfo(ImageInfo info)
	{
		selectedImages.remove(info);
	}
	
	/**
	 * Rebuilds the result in selection order. An ImageInfo with no obj becomes a new
	 * DisplayImageInfo with only url set, one with obj returns that object, and the new list
	 * replaces AppState.selectedImages whole.
	 */
	void onConfirm()
	{
		List<Model.DisplayImageInfo> sis = new ArrayList<Model.DisplayImageInfo>();
		
		for(ImageInfo ii : selectedImages)
		{
			if( ii.obj == null )
			{
				Model.DisplayImageInfo di = new Model.DisplayImageInfo();
				di.url = ii.imagePath;
				sis.add(di);
			}
			else
			{
				sis.add(ii.obj);
			}
		}
		AppState.selectedImages = sis;
		setResult(RESULT_OK);
		finish();
	}
	
	class ImageAdapter  extends BaseAdapter
	{
		Context context;
		DisplayImageOptions options = App.sDefaultOptions;
		List<ImageInfo> images;
		LayoutInflater inflater;
		View takePhoto;
		
		public ImageAdapter(Context ctx, List<ImageInfo> imageList)
		{
			this.context = ctx;
			this.images = imageList;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// One extra cell holds the camera tile at position 0, so image i sits at grid position
			// i + 1.
			return this.images.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return position == 0 ? null : images.get(position - 1);
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			// The camera tile is inflated once and reused. It never gets a tag, which is how
			// getView and rebuildIndex tell it apart from photo cells.
			if( position == 0 )
			{
				if( takePhoto == null )
				{
					takePhoto = inflater.inflate(R.layout.take_photo_item, null);
					takePhoto.findViewById(R.id.take_photo).setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View view) {
							takePhoto();
						}
						
					});
				}
				return takePhoto;
			}
			PhotoHolder holder = null;
			// A recycled view without a tag may be the camera tile, so a fresh photo cell is made
			// instead of reusing it.
			if (convertView == null || convertView.getTag() == null) {
				holder = (PhotoHolder) onCreateViewHolder(parent, 0);
				holder.itemView.setTag(holder);

				
			} else {
				holder = (PhotoHolder) convertView.getTag();
			}
			
			onBindViewHolder(holder, position - 1);
			
			return holder.itemView;
		}


		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = inflater.inflate(R.layout.select_photo_item, null);
			PhotoHolder holder = new PhotoHolder(v);
			holder.image = (ImageView) v.findViewById(R.id.image);
			holder.gou = (ImageView) v.findViewById(R.id.selected);
			holder.order = (TextView) v.findViewById(R.id.order);
			return holder;
		}


		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder,final int position) {
			PhotoHolder holder = (PhotoHolder) viewHolder;
			
			holder.gou.setVisibility(isImageSelected(this.images.get(position))?View.VISIBLE:View.GONE);
			if( selectedImages.contains(this.images.get(position)))
			{
				holder.order.setVisibility(View.VISIBLE);
				// For example, with selectedImages [A, B, C], C's cell shows 3.
				holder.order.setText(""+(selectedImages.indexOf(this.images.get(position)) + 1));
			}
			else
			{
				holder.order.setVisibility(View.GONE);
				holder.order.setText("");
			}

			// 绑定一个OnClickListener
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PhotoHolder h = (PhotoHolder) v.getTag();

					ImageInfo imageInfo = images.get(position);

					if (isImageSelected(imageInfo)) {//已经被选择
						removeImageInfo(imageInfo);
						h.gou.setVisibility(View.GONE);
						h.order.setVisibility(View.GONE);
						// Removal shifts later picks down by one, so the numbers on the other
						// visible cells are refreshed here; off-screen cells get theirs when they
						// are next bound.
						rebuildIndex();
					} else {
						// The earlier selection is already loaded into selectedImages, so it
						// counts toward the limit once. For example, with limit 9 and start 3,
						// 6 more images can be picked.
						if (selectedImages.size() < mPicLimit) {
							
							addImageInfo(imageInfo);
							// A single-photo picker returns at the first pick instead of marking
							// the cell.
							if( mPicLimit == 1 && selectedImages.size() == 1 )
							{
								onConfirm();
							}
							else
							{
								h.gou.setVisibility(View.VISIBLE);
								h.order.setVisibility(View.VISIBLE);
								h.order.setText(""+(selectedImages.indexOf(imageInfo) + 1));
							}
							
						} else {
							showToast("不能超过" + mPicLimit +"张");
						}
					}
				}
			});

			String path = this.images.get(position).thumbnailPath;
			if( TextUtils.isEmpty(path))
			{
				path = this.images.get(position).imagePath;
			}
			
			ImageLoader.getInstance().displayImage("file://" + path, holder.image, options);
		}
		
		/**
		 * Walks only the grid's on-screen children, mapping child i to grid position firstVisible
		 * + i and to the image one index lower. The untagged camera tile is skipped, so index -1
		 * is never read.
		 */
		void rebuildIndex()
		{
			//rebuild index
			int numVisibleChildren = imageGrid.getChildCount();
			int firstVisiblePosition = imageGrid.getFirstVisiblePosition();

			for( int i = 0; i < numVisibleChildren; i++ )
			{
				int positionOfView = firstVisiblePosition + i;
				final View view = imageGrid.getChildAt(i);
				
				PhotoHolder h = (PhotoHolder) view.getTag();
				if( h != null )
				{
					if( selectedImages.contains(this.images.get(positionOfView - 1))) 
					{
						h.order.setVisibility(View.VISIBLE);
						h.order.setText(""+(selectedImages.indexOf(this.images.get(positionOfView - 1)) + 1));
					}
					else
					{
						h.order.setVisibility(View.GONE);
						h.order.setText("");
					}
				}
			}
		}
	}
	
	static class PhotoHolder extends RecyclerView.ViewHolder {

		public PhotoHolder(View itemView) {
			super(itemView);
		}

		ImageView image;
		ImageView gou;
		TextView order;
		
	}
	
	
	
	public static final int TAKE_PHOTO = 2;
	
	void takePhoto()
	{
		FileUtil.mkdirs(AppPath.AppTakePhotoPath);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// A per-second timestamp names the file, and any file already at that path is deleted so
		// the camera writes a fresh one.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String path = AppPath.AppTakePhotoPath + "IMG_" + timeStamp + ".jpg";
		tmpFile = new File(path);
		if( tmpFile.exists())
		{
			tmpFile.delete();
		}
		// The camera is told to save the full image to tmpFile, which onActivityResult reads when
		// the result carries no data URI.
		intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(tmpFile));
		
		startActivityForResult(intent, TAKE_PHOTO);
	}
	
	File tmpFile;
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("tmpFile", tmpFile);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if( requestCode == TAKE_PHOTO && resultCode == RESULT_OK)
		{
			String path = "";
			// A data URI from the camera is used when present; otherwise the path given in
			// EXTRA_OUTPUT is used.
			if (data != null && data.getData() != null) {// use data
				Uri uri = data.getData();
				path = uri.getPath();
			}
			else {
				path = tmpFile.getAbsolutePath();
			} 
			// Scanning adds the new photo to the media store so it shows up in media queries.
			MediaScannerConnection.scanFile(this, 
					new String[] {path},
					null, null);
			
			ImageInfo info = new ImageInfo();
			info.imagePath = path;
			
			// The photo is added after any earlier picks, and the result is returned at once.
			addImageInfo(info);
			onConfirm();
			
		}
	}
	
	
}
