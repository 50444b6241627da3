/*
 * Feeds a RecyclerView with PictureFile thumbnails loaded by Picasso from each file's small image.
 * Each cell is one third of the screen width wide, with a height that keeps the picture's stored
 * aspect ratio. The isEdit flag switches a per-item selection overlay. Taps and long presses go to
 * one registered listener, and a tap also passes the whole backing list. refreshData puts new
 * items before the existing ones, addData appends them, and both redraw every row.
 */
package com.elmeto.ipdvhero.social;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.elmeto.ipdvhero.R;

import java.util.List;

public class MyWaterFallAdapter extends
        RecyclerView.Adapter<RecyclerView.ViewHolder>
{

    public static final int LOADING = 1;
    private List<PictureFile> data;
    private Context mContext;
    private OnItemClickListener mOnItemClickListener;
    private boolean isEdit=false;
    private int screenWidth;
    private ImageView imageView;
    private static final String TAG="MyWaterFallAdapter";
    /**
     * The passed list is kept as is, not copied, so later changes the caller makes to it show up
     * here; a null list leaves data null, and getItemCount then returns 0.
     */
    public MyWaterFallAdapter(Activity activity, List<PictureFile> strs) {
        this.mContext = activity.getApplicationContext();
        if (strs != null)
        {
            data = strs;
        }
        final WindowManager wm = activity.getWindowManager();
        final Display display = wm.getDefaultDisplay();
        final Point size = new Point();
        // getSize reports the display size in pixels; only the width is kept, for sizing cells.
        display.getSize(size);
        this.screenWidth = size.x;
    }

    /**
     * Puts the new items first: the current items are appended to the caller's list, the backing
     * list is emptied and then refilled from it. Example: data [A,B] and strs [C] end with both
     * lists holding [C,A,B]. The caller's list is modified too.
     */
    public void refreshData(List<PictureFile> strs)
    {
        strs.addAll(data);
        data.removeAll(data);
        data.addAll(strs);
        notifyDataSetChanged();
    }

    /**
     * Appends strs after the current items and redraws all rows; refreshOrAdd is not read.
     */
    public void addData(List<PictureFile> strs, int refreshOrAdd)
    {
        data.addAll(strs);
        notifyDataSetChanged();
    }

    public List<PictureFile> getData()
    {
        return data;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      final int viewType)
    {
        return new OneViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.one, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                 final int position)
    {
        final PictureFile mPictureFile =data.get(position);
        int srcWidth=mPictureFile.getWidth();
        int srcHeight=mPictureFile.getHeight();
        final OneViewHolder oneViewHolder = (OneViewHolder) holder;
        ViewGroup.LayoutParams layoutParams = oneViewHolder.ivImage.getLayoutParams();
        layoutParams.width = screenWidth / 3;
        // Integer math runs left to right. Example: screenWidth 1080 and a 400x600 picture give
        // width 360 and height 360*600/400 = 540. A stored width of 0 throws ArithmeticException.
        layoutParams.height = screenWidth / 3 * srcHeight/srcWidth;
        oneViewHolder.ivImage.setLayoutParams(layoutParams);
        // Remembers the most recently bound image view; the transformation below reads its width.
        imageView=oneViewHolder.ivImage;
        if (data != null)
        {
            Picasso.with(mContext).load(mPictureFile.getSmall())
                    .into(oneViewHolder.ivImage);
        }

        // In edit mode the overlay reflects each file's selected flag; otherwise it is hidden and
        // takes no space.
        if(isEdit)
        {
            oneViewHolder.iv_select.setVisibility(View.VISIBLE);
            if(mPictureFile.isSelected())
            {
                oneViewHolder.iv_select.setImageResource(R.drawable.all_select);
            }
            else
            {
                oneViewHolder.iv_select.setImageResource(R.drawable.no_select);
            }
        }
        else
        {
            oneViewHolder.iv_select.setVisibility(View.GONE);
        }
        // Listeners are attached only if one was registered before this bind. The tap reports the
        // position captured at bind time.
        if (mOnItemClickListener != null)
        {
                oneViewHolder.ivImage.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        mOnItemClickListener.onItemClick(v, position, data);
                    }
                });
            oneViewHolder.ivImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mOnItemClickListener.onItemLongClick();
                    // Returning false leaves the long press unconsumed, so the framework may still
                    // deliver the ordinary click afterwards.
                    return false;
                }
            });
        }
    }

    @Override
    public int getItemCount()
    {
        return data == null ? 0 : data.size();
    }

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener)
    {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    public interface OnItemClickListener
    {
        void onItemClick(View view, int newpos,List<PictureFile> strings);

        void onItemLongClick();


    }

    /**
     * Caches the picture view and the selection overlay of the R.layout.one cell so binding avoids
     * repeated lookups.
     */
    public class OneViewHolder extends RecyclerView.ViewHolder
    {
        public ImageView ivImage,iv_select;
        public OneViewHolder(View itemView)
        {
            super(itemView);
            ivImage = (ImageView) itemView.findViewById(R.id.ivImage);
            iv_select=(ImageView)itemView.findViewById(R.id.iv_select);
        }
    }

    /**
     * Scales a bitmap to the width of the last bound image view while keeping its aspect ratio.
     * Example: an 800x600 source with target width 400 gives 400x300. The source is returned
     * untouched when its width is 0, when it already matches, or when the target width or computed
     * height is 0.
     */
    Transformation transformation = new Transformation()
    {
        @Override
        public Bitmap transform(Bitmap source)
        {
            int  targetWidth = imageView.getWidth();
            if( source.getWidth() == 0 ){
                return source;
            }
            if(source.getWidth()==targetWidth){

                return source;
            }
            //按目标宽度等比缩放
            double aspectRatio = (double)source.getHeight() / (double) source.getWidth();
            int targetHeight = (int) (targetWidth * aspectRatio);
            if(targetHeight != 0 && targetWidth != 0){
                Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
                // Picasso expects a transformation that returns a new bitmap to recycle its input,
                // but the input must not be recycled when it is itself the result.
                if(result != source){
                    // Same bitmap is returned if sizes are the same
                    source.recycle();
                }
                return result;
            }else{
                return source;
            }
        }

        @Override
        public String key() {
            // Picasso adds this string to the request's cache key to tell transformed images
            // apart.
            return "transformation" + " desiredWidth";
        }
    };
}
