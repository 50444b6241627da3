/*
 * Lets the user crop and filter one picture, then hands a path back to the hosting activity.
 * initData reads a mode, a Uri and a path from the bundle. setListener picks the source path,
 * given directly in mode 0 or looked up in MediaStore from the Uri in mode 1. Once content_layout
 * has a width, compressed() fits the picture to it, shows it and saves a working JPEG whose path
 * lands in camera_path. Crop and filter each decode camera_path, preview in their own panel and on
 * confirm overwrite that same file, swapping rl_edit_picture, rl_crop and ll_filter so one panel
 * shows at a time.
 */
package com.elmeto.ipdvhero;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.elmeto.ipdvhero.account.BaseFragment;
import com.elmeto.ipdvhero.crop.CropImageView;
import com.elmeto.ipdvhero.filter.FilterUtils;
import com.elmeto.ipdvhero.utils.DialogUtil;
import com.elmeto.ipdvhero.utils.FileUtils;
import com.elmeto.ipdvhero.utils.PhotoUtils;
import com.elmeto.ipdvhero.utils.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class EditPictureFragment extends BaseFragment implements View.OnClickListener {

    private ImageView pictureShow;
    /**
     * Full-size decode of camera_path made when the filter panel opens; every filter starts from
     * it, so picking a second filter replaces the first instead of stacking on it.
     */
    private Bitmap pictureBitmap = null;
    /**
     * What filter confirm writes: either pictureBitmap itself or the output of the last filter
     * tapped.
     */
    private Bitmap resultImg = null;
    /**
     * Layout-fitted bitmap from compressed(); the working file is first saved from it.
     */
    private Bitmap resizeBmp;
    private Bitmap cropBitmap;

    private RadioButton nofilter;
    private RadioButton filtermaoboli;
    private RadioButton filterfudiao;
    private RadioButton filternihong;
    private RadioButton filterLOMO;
    private RadioButton filterzise;
    private RadioButton filterfanhuang;
    private RadioButton filterbaoshilan;
    private RadioButton filterbaolilai;
    private RadioButton filterfanhong;
    private RadioButton filteryingguanglv;
    private LinearLayout content_layout;
	/**
	 * Path of the working JPEG; stays null until compressed() gets a bitmap and SaveBitmap
	 * succeeds, and crop, filter and finish all read it.
	 */
	private String camera_path;
	private Uri photoUri;
    /**
     * 0 takes photoPath from the bundle, 1 resolves it from photoUri; any other value leaves
     * photoPath null and the edit panel hidden.
     */
    private int getHeadMode;
    private FragmentActivity mActivity;
    /**
     * Source path of the picture; finish checks this one for emptiness, while the result carries
     * camera_path.
     */
    private String photoPath;
    private String tempPhotoPath;
    private ImageButton ib_cancel, ib_crop, ib_filter, finish_ok, cropCancel, cropOk,
            filter_cancel, filter_ok;
    private RelativeLayout rl_crop;
    private HorizontalScrollView filtersSV;
    private CropImageView mCropImageView;
    private ImageView iv_filter;
    private LinearLayout ll_filter;
    private DialogUtil mDialogUtil;
    private RelativeLayout rl_edit_picture;
    private Bitmap cropfinishbit;
    private Bitmap hh;
    /**
     * Folder for the working file; every save goes to saveTemp.jpg inside it, so each crop or
     * filter confirm overwrites the previous result.
     */
    public static final String filePath = Environment.getExternalStorageDirectory()+"/TempPicture/";


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = getActivity();
    }

    @Override
    protected int setLayoutResouceId() {
        return R.layout.fragment_edit_picture;
    }

    @Override
    protected void initView() {
        pictureShow = (ImageView) findViewById(R.id.pictureShow);
        content_layout = (LinearLayout) findViewById(R.id.mainLayout);
        mCropImageView = (CropImageView) findViewById(R.id.cropmageView);
        rl_crop = (RelativeLayout) findViewById(R.id.rl_crop);
		
		rl_edit_picture = (RelativeLayout) findViewById(R.id.rl_edit_picture);
        
        ib_cancel = (ImageButton) findViewById(R.id.ib_cancel);
        ib_crop = (ImageButton) findViewById(R.id.ib_jianqie);
        ib_filter = (ImageButton) findViewById(R.id.bt_guolv);
        finish_ok = (ImageButton) findViewById(R.id.bt_edit_finish);
        
        cropCancel = (ImageButton) findViewById(R.id.crop_cancel);
        cropOk = (ImageButton) findViewById(R.id.crop_ok);

        ll_filter = (LinearLayout) findViewById(R.id.ll_filter);
        filter_cancel = (ImageButton) findViewById(R.id.filter_cancel);
        filter_ok = (ImageButton) findViewById(R.id.filter_ok);
        filtersSV = (HorizontalScrollView)findViewById(R.id.filtersSV);
        
        nofilter = (RadioButton)findViewById(R.id.nofilter);
        filtermaoboli = (RadioButton)findViewById(R.id.filtermaoboli);
        filterfudiao = (RadioButton)findViewById(R.id.filterfudiao);
        filternihong = (RadioButton)findViewById(R.id.filternihong);
        filterLOMO = (RadioButton)findViewById(R.id.filterLOMO);
        filterzise = (RadioButton)findViewById(R.id.filterzise);
        filterfanhuang = (RadioButton)findViewById(R.id.filterfanhuang);
        filterbaoshilan = (RadioButton)findViewById(R.id.filterbaoshilan);
        filterbaolilai = (RadioButton)findViewById(R.id.filterbaolilai);
        filterfanhong = (RadioButton)findViewById(R.id.filterfanhong);
        filteryingguanglv = (RadioButton)findViewById(R.id.filteryingguanglv);
        iv_filter = (ImageView)findViewById(R.id.iv_filter);
        
        // Progress dialog shown only around the blur filter.
        mDialogUtil = new DialogUtil(mActivity, R.string.picture_handling, true);
    }


    @Override
    protected void initData(Bundle savedInstanceState) {
        Bundle bundle = savedInstanceState;
        // A missing photoPath key gives an empty string, so in mode 0 finish then refuses with the
        // choose-picture toast.
        getHeadMode = bundle.getInt("photoMode");
        photoUri = bundle.getParcelable("photoUri");
        tempPhotoPath = bundle.getString("photoPath", "");
    }

    @Override
    protected void setListener() {
    	ib_cancel.setOnClickListener(this);
        ib_filter.setOnClickListener(this);
        finish_ok.setOnClickListener(this);
        cropCancel.setOnClickListener(this);
        ib_crop.setOnClickListener(this);
        cropOk.setOnClickListener(this);
    	filter_cancel.setOnClickListener(this);
        filter_ok.setOnClickListener(this);
        iv_filter.setOnClickListener(this);
        filtersSV.setOnClickListener(this);
        nofilter.setOnClickListener(this);
        filtermaoboli.setOnClickListener(this);
        filterfudiao.setOnClickListener(this);
        filternihong.setOnClickListener(this);
        filterLOMO.setOnClickListener(this);
        filterzise.setOnClickListener(this);
        filterfanhuang.setOnClickListener(this);
        filterbaoshilan.setOnClickListener(this);
        filterbaolilai.setOnClickListener(this);
        filterfanhong.setOnClickListener(this);
        filteryingguanglv.setOnClickListener(this);
        if (getHeadMode == 0) {
            photoPath = tempPhotoPath;
            // Before the first layout the width is 0 and compressed() can't size the picture, so
            // polling starts: first tick after 10 ms, then one every 1000 ms until handleMessage
            // sees a width.
            if (content_layout.getWidth() == 0) {
                timer.schedule(task, 10, 1000);
            } else {
                compressed();
            }
            rl_edit_picture.setVisibility(View.VISIBLE);
        } else if (getHeadMode == 1) {
        	Uri mPhotoUri = photoUri;
             
             String[] proj = {MediaStore.Images.Media.DATA};
             // 通过多媒体数据库查询所选图片的文件路径
             Cursor cursor = mActivity.getContentResolver().query(mPhotoUri, proj, null, null, null);
             if(cursor != null) {
             cursor.moveToFirst();
             // Reads the DATA column, the file path, from the first row of the result.
             photoPath = cursor.getString(cursor.getColumnIndex(proj[0]));
             cursor.close();
             }
            if (content_layout.getWidth() == 0) {
                timer.schedule(task, 10, 1000);
            } else {
                compressed();
            }
            rl_edit_picture.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_cancel:
                mActivity.finish();
                break;

            case R.id.bt_edit_finish:
                // Only the source path is checked; the extra sent back under photoPath is the
                // working copy camera_path, with filePath as its folder.
                if (TextUtils.isEmpty(photoPath)) {
                    ToastUtil.show(getString(R.string.editpicturefragment_chose_pic));
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("photoPath", camera_path);
                intent.putExtra("filePath", filePath);
                mActivity.setResult(Activity.RESULT_OK, intent);
                mActivity.finish();
                break;
            case R.id.bt_guolv:
                rl_edit_picture.setVisibility(View.GONE);
                ll_filter.setVisibility(View.VISIBLE);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 1 decodes every pixel of the working copy, which compressed()
                // has already fitted to the layout.
                options.inSampleSize = 1;
                pictureBitmap = BitmapFactory.decodeFile(camera_path, options);
                // No filter picked yet: confirming keeps the picture as it is.
                resultImg = pictureBitmap;
                iv_filter.setImageBitmap(pictureBitmap);
                break;
            case R.id.filter_ok:
                // Quality 100 rewrites the working file in place, so a later crop or filter starts
                // from this result.
                FileUtils.writeImage(resultImg,camera_path,100);
                rl_edit_picture.setVisibility(View.VISIBLE);
                ll_filter.setVisibility(View.GONE);
                pictureShow.setImageBitmap(resultImg);

                break;
            case R.id.filter_cancel:
                // Cancel only swaps panels; the working file and pictureShow keep their earlier
                // content.
                rl_edit_picture.setVisibility(View.VISIBLE);
                ll_filter.setVisibility(View.GONE);
                break;
            case R.id.nofilter:
                // Sets the preview back to the undecorated decode, so confirming now writes the
                // picture unchanged.
                resultImg = pictureBitmap;
                iv_filter.setImageBitmap(pictureBitmap);
                break;
            case R.id.filtermaoboli:
                // Blur runs synchronously on this thread between show and dismiss; it is the only
                // filter wrapped in the dialog.
                mDialogUtil.showDialog();
                resultImg = FilterUtils.Blur(pictureBitmap);
                iv_filter.setImageBitmap(resultImg);
                mDialogUtil.dismissDialog();
                break;
            case R.id.filterfudiao:
                resultImg = FilterUtils.Carving(pictureBitmap);
                iv_filter.setImageBitmap(resultImg);
                break;
            case R.id.filternihong:
                resultImg = FilterUtils.Neon(pictureBitmap);
                iv_filter.setImageBitmap(resultImg);
                break;
            case R.id.filterLOMO:
                resultImg = FilterUtils.Lomo1(pictureBitmap);
                iv_filter.setImageBitmap(resultImg);
                break;
            case R.id.filterzise:
                resultImg = FilterUtils.Purple(pictureBitmap);
                iv_filter.setImageBitmap(resultImg);
                break;
            case R.id.filterfanhuang:
                resultImg = FilterUtils.Yellow(pictureBitmap);
                iv_filter.setImageBitmap(resultImg);
                break;
            case R.id.filterbaoshilan:
                resultImg = FilterUtils.Blue(pictureBitmap);
                iv_filter.setImageBitmap(resultImg);
                break;
            case R.id.filterbaolilai:
                resultImg = FilterUtils.Polaroid(pictureBitmap);
                iv_filter.setImageBitmap(resultImg);
                break;
            case R.id.filterfanhong:
                resultImg = FilterUtils.Red(pictureBitmap);
                iv_filter.setImageBitmap(resultImg);
                break;
            case R.id.filteryingguanglv:
                resultImg = FilterUtils.Green(pictureBitmap);
                iv_filter.setImageBitmap(resultImg);
                break;
            case R.id.crop_cancel:
            	rl_edit_picture.setVisibility(View.VISIBLE);
            	rl_crop.setVisibility(View.GONE);
            	break;
            case R.id.ib_jianqie:
            	rl_edit_picture.setVisibility(View.GONE);
            	rl_crop.setVisibility(View.VISIBLE);
                 // hh is the corner-handle image drawn on the crop overlay; cropBitmap is the full
                 // working copy offered for cropping.
                 hh = BitmapFactory.decodeResource(getResources(), R.drawable.small_point);
            	mCropImageView.setCropOverlayCornerBitmap(hh);
            	cropBitmap = BitmapFactory.decodeFile(camera_path);
            	mCropImageView.setImageBitmap(cropBitmap);
            	break;
            case R.id.crop_ok:
            	// The cropped area replaces both the working file and the preview; the filter
            	// panel will decode this cropped file next time it opens.
            	cropfinishbit = mCropImageView.getCroppedImage(); 
                    FileUtils.writeImage(cropfinishbit,camera_path,100);
            		rl_edit_picture.setVisibility(View.VISIBLE);
                	rl_crop.setVisibility(View.GONE);  
                	pictureShow.setImageBitmap(cropfinishbit);
            	
                break;
            default:
                break;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // 1 is the timer task's tick; while the width is still 0 nothing happens and the timer
        // keeps ticking.
        if (msg.what == 1) {
            if (content_layout.getWidth() != 0) {
                // Cancelled before compressing so the picture loads once; a cancelled Timer can't
                // be scheduled again, so this fragment polls at most once.
                timer.cancel();
                compressed();
            }
        }
    }

    /**
     * Runs task on its own background thread; only handleMessage cancels it.
     */
    private Timer timer = new Timer();

    // 轮询直到布局宽度可用后再压缩图片
    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            // The tick runs on the Timer thread, so it goes through handler to reach handleMessage
            // instead of touching views here.
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
        }
    };

    private void compressed() {
        // A null result leaves pictureShow and camera_path untouched, so crop and filter then have
        // no working file to decode.
        resizeBmp = PhotoUtils.getInstance(mActivity).compressionFiller(photoPath, content_layout);
        if (resizeBmp == null)
            return;
        pictureShow.setImageBitmap(resizeBmp);
        // The displayed bitmap and the saved file match, which keeps the preview in step with what
        // crop and filter later load.
        camera_path = SaveBitmap(resizeBmp);
    }

    private String SaveBitmap(Bitmap bitmap) {
        // Saves only when external storage is mounted; otherwise, or on an IOException, null is
        // returned and camera_path becomes null.
        if (Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            File tempfile = new File(filePath);
            if(!tempfile.exists()) {
                // mkdir creates only the last folder of filePath.
                tempfile.mkdir();
            }
            File t = new File(filePath + "saveTemp.jpg");
            FileOutputStream fos;
            try {
                fos = new FileOutputStream(t);
                // Writes a JPEG at quality 90 to the fixed name saveTemp.jpg.
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)) {
                    fos.flush();
                    fos.close();
                }
                return t.getAbsolutePath();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void onDestroy() {
        // Frees the native memory of each bitmap the fragment holds and nulls each field so
        // nothing later draws a recycled bitmap.
        super.onDestroy();
        if (pictureBitmap != null) {
            pictureBitmap.recycle();
            pictureBitmap = null;
        }
        if (resultImg != null) {
            resultImg.recycle();
            resultImg = null;
        }
        if (resizeBmp != null){
        	resizeBmp.recycle();
        	resizeBmp = null;
        }
        if (cropBitmap != null){
        	cropBitmap.recycle();
        	cropBitmap = null;
        }
        if (cropfinishbit != null){
        	cropfinishbit.recycle();
        	cropfinishbit = null;
        }
        if (hh != null){
        	hh.recycle();
        	hh = null;
        }
    }
}
