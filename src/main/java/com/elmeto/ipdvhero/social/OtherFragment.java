/*
 * Shows another user's profile page: it loads their profile from the server, fills in the avatar,
 * remark, gender, home town and signature, and holds a video tab and a picture tab for that user
 * in a pager. A menu under the title bar lets the viewer add or delete the friend, set a remark
 * name, and shield or unshield the user; each choice calls the server and updates shared flags
 * (isFriend, isRequisting, isRequestFriendFinish, shieldStatus) that showDownMenu reads the next
 * time it builds its labels. EventBus links it to other screens: it receives friend-accept push
 * events and posts refresh events for remarks, friends and shield state. setListener uses views
 * found in initView, so initView must run first.
 */
package com.elmeto.ipdvhero.social;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mikepenz.iconics.view.IconicsImageView;
import com.squareup.picasso.Picasso;
import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.account.BaseFragment;
import com.elmeto.ipdvhero.common.OpenActivityUtil;
import com.elmeto.ipdvhero.retrofit.bean.LoginResBean;
import com.elmeto.ipdvhero.retrofit.bean.ResBean;
import com.elmeto.ipdvhero.retrofit.core.ApiException;
import com.elmeto.ipdvhero.retrofit.core.HttpPackaging;
import com.elmeto.ipdvhero.retrofit.core.MyObserver;
import com.elmeto.ipdvhero.utils.CommentUtil;
import com.elmeto.ipdvhero.utils.CommonTitleBar;
import com.elmeto.ipdvhero.utils.EventBusEvent;
import com.elmeto.ipdvhero.utils.PhoneUntil;
import com.elmeto.ipdvhero.utils.PreferencesUtil;
import com.elmeto.ipdvhero.utils.ToastUtil;
import com.elmeto.ipdvhero.view.ImageCircleView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.android.schedulers.AndroidSchedulers;

public class OtherFragment extends BaseFragment implements View.OnClickListener {
    private ImageCircleView icv_other;
    private TextView tv_other_gender, tv_other_home_town, tv_other_signature;
    private IconicsImageView iv_shield_other;
    private TextView tv_shield_other;
    private LinearLayout home_part;
    private LinearLayout signature_part;
    private LinearLayout friend_part;
    private LinearLayout remark_part;
    private LinearLayout down_remark_part;
    private LinearLayout gender_part;
    private ViewPager mViewPager;
    private ArrayList<Fragment> mFragments;

    private OtherPictureFragment otherPictureFragment;
    private OtherVideoFragment otherVideoFragment;

    private CommonTitleBar ct_other;
    private String uid;
    private String icon;
    private ImageView iv_other_addfriend;
    private TextView tv_other_addfriend;
    private View popView;
    private Context mContext;
    private PopupWindow mDownMenuPopupWindow;
    private TextView tv_other_remark;
    /**
     * False while an add or delete request is in flight. It goes back to true in onCompleted or
     * onError, and clicks on the friend item are ignored until then.
     */
    private boolean isRequestFriendFinish = true;
    /**
     * Set from the profile response, from the friend push event and by a successful delete. It
     * decides whether the friend item deletes or adds, and whether the remark parts are shown.
     */
    private boolean isFriend = false;
    //添加好友请求，请求成功后变成true：正在发送好友请求
    private boolean isRequisting = false;
    /**
     * True when the viewed uid is the logged-in user's own id; showDownMenu then hides the friend
     * item.
     */
    private boolean isMySelf = false;
    //    0：没有屏蔽该用户，1：屏蔽了该用户，2：默认状态
    private int shieldStatus = 2;
    /**
     * Holds shieldStatus across onStop/onStart, because onStop posts the status and then resets it
     * to 2.
     */
    private int stoppedShieldStatus = 2;
    private View remark_line;

    @Override
    protected void initView() {
        // The application context is used for Picasso and the status bar height; the activity is
        // still used for dialogs, menus and resources.
        mContext = MainApplication.getContext();
        // EventBus.register throws if this subscriber is already registered, so the check lets
        // initView run again safely; onDestroyView unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        mFragments = new ArrayList<>();

        icv_other = findViewById(R.id.icv_other);
        tv_other_gender = findViewById(R.id.tv_other_gender);
        tv_other_home_town = findViewById(R.id.tv_other_home_town);
        tv_other_signature = findViewById(R.id.tv_other_signature);

        mViewPager = findViewById(R.id.vp_other);
        TabLayout tab = findViewById(R.id.tablayout_other);
        remark_part = findViewById(R.id.remark_part);
        tv_other_remark = findViewById(R.id.tv_other_remark);
        gender_part = findViewById(R.id.gender_part);
        signature_part = findViewById(R.id.signature_part);
        home_part = findViewById(R.id.home_part);
        ct_other = findViewById(R.id.title_bar);
        ct_other.setLeftButtonImg(R.drawable.left);
        // A first press only closes an open comment panel; the activity is finished only when no
        // panel is shown.
        ct_other.setLeftBtnOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommentUtil.isShown) {
                    CommentUtil.hideComment();
                    return;
                }
                mActivity.finish();
            }
        });


        // The viewed user's id comes from the "fid" entry in the "bundle" extra. Both child
        // fragments and the profile request need it, so they are only set up when the bundle
        // exists.
        Intent intent = mActivity.getIntent();
        Bundle bundle = intent.getBundleExtra("bundle");
        if (bundle != null) {
            uid = bundle.getString("fid");
            otherVideoFragment = new OtherVideoFragment();
            otherVideoFragment.setFid(uid);
            // The video fragment keeps a reference back to this fragment; the picture fragment
            // only receives the id.
            otherVideoFragment.setOtherFragment(this);
            otherPictureFragment = new OtherPictureFragment();
            otherPictureFragment.setFid(uid);
//            加载用户信息
            getUserInfo();
            showAddFriendSendLetter();
        }

        // The order fixes the pages: index 0 is video and index 1 is picture. Tab texts and
        // onPageSelected in setListener rely on this order.
        mFragments.add(otherVideoFragment);
        mFragments.add(otherPictureFragment);
        FragAdapter mAdapter = new FragAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);
        tab.setupWithViewPager(mViewPager);
        // setupWithViewPager builds the tabs from the adapter's page titles, which FragAdapter
        // does not supply, so the texts are set after that call.
        TabLayout.Tab tabAt = tab.getTabAt(0);
        if (tabAt != null) {
            tabAt.setText(R.string.video);
        }
        TabLayout.Tab tabAt1 = tab.getTabAt(1);
        if (tabAt1 != null) {
            tabAt1.setText(R.string.picture);
        }
    }


    /**
     * Compares the viewed uid with the stored user id. The result is used by showDownMenu to
     * decide whether to show the friend item.
     */
    private void showAddFriendSendLetter() {
        String userId = PreferencesUtil.getUserId();
        if (uid.equals(userId)) {
            isMySelf = true;
        } else {
            isMySelf = false;
        }

    }

    @Subscribe
    public void onServiceEvent(EventBusEvent event) {
        // Only the friend-receive push event is handled; other event strings fall through the
        // switch unchanged.
        String string = event.getEvent();
        switch (string) {
            case "com.elmeto.ipdvhero.jpush.friend.receive":
                // The push answers an earlier add request, so the pending flag is cleared. The
                // extra is read as an int, where any nonzero value means the two users are now
                // friends.
                isRequisting = false;
                // This local shadows the field, which is why the field is assigned through
                // this.isFriend.
                int isFriend = (int) event.getExtra();
                this.isFriend = isFriend != 0;
                break;
        }
    }

    /**
     * Gives false in both branches, so the pager state never changes the result.
     */
    public boolean onBackPressed() {
        if (mViewPager == null) {
            return false;
        }
        return false;

    }

    /**
     * Requests the profile for uid and fills the page on the main thread; the request is bound to
     * this fragment's lifecycle. It also sets isFriend and shieldStatus, which later menu clicks
     * rely on.
     */
    private void getUserInfo() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("uid", uid);
        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).getUserInfo(map).compose(this.<LoginResBean>bindToLifecycle()).
                observeOn(AndroidSchedulers.mainThread()).subscribe(new MyObserver<LoginResBean>() {
            @Override
            protected void onError(ApiException e) {
                // The same event is posted on failure as on success, so subscribers are notified
                // whether or not the profile loaded.
                EventBus.getDefault().post(new EventBusEvent("OTHERVIDEOFRAGMENT_USERNAME_COMING"));
            }

            @Override
            public void onCompleted() {


            }

            @Override
            public void onNext(LoginResBean loginResBean) {
                LoginResBean.UserInfo data = loginResBean.getData();
                String id = data.id;
                String myUserId = PreferencesUtil.getUserId();
                // The menu button is added only when the profile belongs to someone else, so a
                // user never gets a friend or shield menu on their own page.
                if (!id.equals(myUserId)) {
                    ct_other.setRightButtonImg(R.drawable.add);
                    ct_other.setRightBtnOnclickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (CommentUtil.isShown) {
                                CommentUtil.hideComment();
                            }
                            showDownMenu();
                        }
                    });
                }
                String country = data.province;
                String city = data.city;
                String remark = data.remark;
                isFriend = data.friend;
                boolean blocked = data.blocked;
                // Turns the server's blocked flag into status 1 or 0; status 2 is used only before
                // this response or after a failed shield call.
                if (blocked) {
                    shieldStatus = 1;
                } else {
                    shieldStatus = 0;
                }
                String name = data.name;
                // Friends see the remark row and the gender row sits 3 px below it; for others the
                // remark row is hidden and the gender row gets an 80 px top margin to fill the
                // gap.
                if (isFriend) {
                    if (remark_part != null && gender_part != null) {
                        remark_part.setVisibility(View.VISIBLE);
                        gender_part.setVisibility(View.VISIBLE);
                        home_part.setVisibility(View.VISIBLE);
                        signature_part.setVisibility(View.VISIBLE);
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) gender_part.getLayoutParams();
                        layoutParams.topMargin = 3;
                        gender_part.setLayoutParams(layoutParams);
                    }
                } else {
                    if (remark_part != null && gender_part != null) {
                        remark_part.setVisibility(View.GONE);
                        gender_part.setVisibility(View.VISIBLE);
                        home_part.setVisibility(View.VISIBLE);
                        signature_part.setVisibility(View.VISIBLE);
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) gender_part.getLayoutParams();
                        layoutParams.topMargin = 80;
                        gender_part.setLayoutParams(layoutParams);
                    }
                }

                // With no remark, the remark row shows "--" while the title uses the user's name
                // instead.
                if (!TextUtils.isEmpty(remark)) {
                    tv_other_remark.setText(remark);
                } else {
                    tv_other_remark.setText("--");
                    remark = name;
                }


                String home;
                // Both parts are needed: province "Hubei" and city "Wuhan" give "Hubei-Wuhan", but
                // if either is empty the row shows "--".
                if (!TextUtils.isEmpty(city) && !TextUtils.isEmpty(country)) {
                    home = country + "-" + city;
                } else {
                    home = "--";
                }
                String signature = data.description;
                if (TextUtils.isEmpty(signature)) {
                    signature = "--";
                }
                icon = data.icon_url;
                int sex = data.sex;
                EventBus.getDefault().post(new EventBusEvent("OTHERVIDEOFRAGMENT_USERNAME_COMING"));
                ct_other.setTitleTxt(remark);
                // -1 and 2 show "--"; 0 shows male, and every other value, such as 1, shows
                // female.
                if (sex != -1 && sex != 2) {
                    tv_other_gender.setText(sex == 0 ? getString(R.string.male) : getString(R.string.female));
                } else {
                    tv_other_gender.setText("--");
                }
                tv_other_home_town.setText(home);
                tv_other_signature.setText(signature);
                if (icon == null) {
                    icv_other.setImageResource(R.drawable.def_head);
                } else {
                    // Adding a random query, for example "?-41273", makes each load use a
                    // different URL, so Picasso does not serve a cached copy of an earlier avatar
                    // at the same address.
                    int randomUrl = new Random().nextInt();
                    Picasso.with(mContext).load(icon + "?" + randomUrl).error(R.drawable.def_head).into(icv_other);
                }
            }
        });
    }

    /**
     * Clears isRequestFriendFinish so that friend-item clicks are ignored until this call ends;
     * onCompleted or onError sets it back to true.
     */
    private void deleteFriend() {
        isRequestFriendFinish = false;
        HashMap<String, Object> map = new HashMap<>();
        map.put("fuid", uid);

        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).removeFriend(map).compose(this.<ResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<ResBean>() {
                    @Override
                    public void onCompleted() {
                        isRequestFriendFinish = true;
                    }

                    @Override
                    public void onNext(ResBean resBean) {
                        ToastUtil.show(getString(R.string.deletefrisuc));
                        // Once isFriend is false, the next menu shows "add friend" and hides the
                        // remark item; the posted event lets other screens update their friend
                        // lists.
                        isFriend = false;
                        if (mDownMenuPopupWindow != null && mDownMenuPopupWindow.isShowing()) {
                            mDownMenuPopupWindow.dismiss();
                        }
                        EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.friend.add.delete"));
                    }

                    @Override
                    protected void onError(ApiException e) {
                        isRequestFriendFinish = true;
                        ToastUtil.show(e.getDisplayMessage());
                        if (mDownMenuPopupWindow != null && mDownMenuPopupWindow.isShowing()) {
                            mDownMenuPopupWindow.dismiss();
                        }
                    }
                });
    }

    /**
     * A successful call only sends a request. isFriend stays false until the friend push event
     * arrives, and isRequisting marks the wait.
     */
    private void addFriend() {
        isRequestFriendFinish = false;
        HashMap<String, Object> map = new HashMap<>();
        map.put("fuid", uid);
        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).addFriend(map).compose(this.<ResBean>bindToLifecycle()).
                observeOn(AndroidSchedulers.mainThread()).subscribe(new MyObserver<ResBean>() {
            @Override
            public void onCompleted() {
                isRequestFriendFinish = true;
            }

            @Override
            protected void onError(ApiException e) {
                // Clearing isRequisting on failure lets the user try the add again.
                isRequestFriendFinish = true;
                ToastUtil.show(e.getDisplayMessage());
                isRequisting = false;
                if (mDownMenuPopupWindow != null && mDownMenuPopupWindow.isShowing()) {
                    mDownMenuPopupWindow.dismiss();
                }
            }

            @Override
            public void onNext(ResBean resBean) {
                ToastUtil.show(getString(R.string.requestfriendsuc));
                // While this is true, tapping the friend item again shows a "request pending"
                // toast instead of sending another request.
                isRequisting = true;
                if (mDownMenuPopupWindow != null && mDownMenuPopupWindow.isShowing()) {
                    mDownMenuPopupWindow.dismiss();
                }
            }
        });
    }

    /**
     * Marks uid as shielded on the server. The menu is closed in onCompleted, or in onError on
     * failure.
     */
    private void shieldSomeone() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("uid", uid);
        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).shieldUser(map).compose(this.<ResBean>bindToLifecycle()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new MyObserver<ResBean>() {
                    @Override
                    public void onCompleted() {
                        if (mDownMenuPopupWindow != null && mDownMenuPopupWindow.isShowing()) {
                            mDownMenuPopupWindow.dismiss();
                        }
                    }

                    @Override
                    protected void onError(ApiException e) {
                        // Status 2 matches no case in onClick or showDownMenu, so after a failure
                        // the shield item does nothing and keeps its old label.
                        shieldStatus = 2;
                        ToastUtil.show(e.getDisplayMessage());
                        if (mDownMenuPopupWindow != null && mDownMenuPopupWindow.isShowing()) {
                            mDownMenuPopupWindow.dismiss();
                        }
                    }

                    @Override
                    public void onNext(ResBean resBean) {
                        // Status 1 makes the next menu offer "cancel shield", and onStop posts
                        // SHIELD_NEED_REFRESH for this uid.
                        shieldStatus = 1;
                        ToastUtil.show(R.string.shiled_success);
                    }
                });
    }

    /**
     * Unlike shielding, this runs straight from the menu click with no confirmation dialog.
     * Success sets status 0, and onStop then posts CANCEL_SHIELD_NEED_REFRESH.
     */
    private void cancelShield() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("uid", uid);
        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).cancelShield(map).compose(this.<ResBean>bindToLifecycle()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new MyObserver<ResBean>() {
                    @Override
                    public void onCompleted() {
                        if (mDownMenuPopupWindow != null && mDownMenuPopupWindow.isShowing()) {
                            mDownMenuPopupWindow.dismiss();
                        }
                    }

                    @Override
                    protected void onError(ApiException e) {
                        ToastUtil.show(e.getDisplayMessage());
                        shieldStatus = 2;
                        if (mDownMenuPopupWindow != null && mDownMenuPopupWindow.isShowing()) {
                            mDownMenuPopupWindow.dismiss();
                        }
                    }

                    @Override
                    public void onNext(ResBean resBean) {
                        shieldStatus = 0;
                        ToastUtil.show(R.string.cancel_shiled_success);
                    }
                });
    }


    /**
     * Sends the new remark name for uid. On success the remark row, the video fragment and the
     * title all show it, so they match without reloading the profile.
     */
    private void remarkFriend(final String remarkName) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("fuid", uid);
        map.put("remark", remarkName);
        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).remarkFriend(map).compose(this.<ResBean>bindToLifecycle()).observeOn(AndroidSchedulers.mainThread()).subscribe(new MyObserver<ResBean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            protected void onError(ApiException e) {
                ToastUtil.show(e.getDisplayMessage());
                if (mDownMenuPopupWindow != null && mDownMenuPopupWindow.isShowing()) {
                    mDownMenuPopupWindow.dismiss();
                }
            }

            @Override
            public void onNext(ResBean resBean) {
                // The local views are only updated when both the remark text and the video
                // fragment exist; the title is also checked separately.
                if (tv_other_remark != null && otherVideoFragment != null) {
                    tv_other_remark.setText(remarkName);
                    otherVideoFragment.refreshRemark(uid, remarkName);
                    if (ct_other != null) {
                        ct_other.setTitleTxt(remarkName);
                    }


                }
                // Posted in every successful case, carrying uid and the new name so other screens
                // can update their copies.
                EventBus.getDefault().post(new EventBusEvent("REMARK_NEED_REFRESH", uid, remarkName));
                if (mDownMenuPopupWindow != null && mDownMenuPopupWindow.isShowing()) {
                    mDownMenuPopupWindow.dismiss();
                }
            }
        });
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void setListener() {
        // The avatar click opens the full image. onClick also serves the menu items, which
        // showDownMenu registers when it first inflates the menu.
        icv_other.setOnClickListener(this);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                // Index 1 is the picture page (see the order set in initView), so the picture
                // fragment is told each time it becomes selected.
                if (position == 1) {
                    otherPictureFragment.onPageChanged();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });


    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.icv_other:
                // With no avatar URL loaded, tapping the avatar does nothing.
                if (icon != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("url", icon);
                    OpenActivityUtil.openActivity(mActivity, bundle, HeadActivity.class);
                }

                break;
            case R.id.down_remark_part:
                // Opens an input dialog for the remark name. Its buttons use controlDialog so that
                // invalid input keeps the dialog open.
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                View v1 = View.inflate(mActivity, R.layout.remark_edit, null);
                final EditText et_remark_name = v1.findViewById(R.id.et_remark_name);
                AlertDialog mAlertDialog = builder.setPositiveButton(R.string.lable_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Input is trimmed first: "  Tom  " becomes "Tom" (3 characters) and is
                        // sent; blank input or more than 10 characters shows a toast and leaves
                        // the dialog open for another try.
                        String temp = et_remark_name.getText().toString().trim();
                        if (temp.length() == 0) {
                            ToastUtil.show(R.string.remark_name_not_null);
                            controlDialog(dialogInterface, false);
                        } else if (temp.length() > 10) {
                            ToastUtil.show(R.string.remark_name_too_much);
                            controlDialog(dialogInterface, false);
                        } else {
                            remarkFriend(temp);
                            // Passing true is needed because an earlier failed try left the flag
                            // false, and without it the dialog would not close.
                            controlDialog(dialogInterface, true);
                        }
                    }
                }).setNegativeButton(getString(R.string.lable_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        controlDialog(dialogInterface, true);
                    }
                }).create();
                // The custom view is set with zero padding on all four sides.
                mAlertDialog.setView(v1, 0, 0, 0, 0);
                mAlertDialog.show();
                break;
            case R.id.friend_part:
                // The menu is closed first, then the click is dropped while an add or delete
                // request is still running, so two requests never overlap.
                if (mDownMenuPopupWindow != null && mDownMenuPopupWindow.isShowing()) {
                    mDownMenuPopupWindow.dismiss();
                }

                if (!isRequestFriendFinish) {
                    return;
                }
                if (isFriend) {
                    deleteFriend();
                } else {
                    if (isRequisting) {
                        ToastUtil.show(getString(R.string.add_friend_loading));
                    } else {
                        addFriend();
                    }
                }
                break;
            case R.id.shield_part:
                // Status 0 asks for confirmation before shielding; both dialog buttons close the
                // menu and the dialog. Status 2 matches no case and does nothing.
                switch (shieldStatus) {
                    case 0:
                        showDialog(null, getString(R.string.shield_user_message), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                shieldSomeone();
                                if (mDownMenuPopupWindow != null && mDownMenuPopupWindow.isShowing()) {
                                    mDownMenuPopupWindow.dismiss();
                                }
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (mDownMenuPopupWindow != null && mDownMenuPopupWindow.isShowing()) {
                                    mDownMenuPopupWindow.dismiss();
                                }
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        });

                        break;
                    case 1:
                        cancelShield();
                        break;
                }

                break;
        }

    }

    private void showDownMenu() {
        // The menu view is inflated and its listeners attached only once; later calls reuse it and
        // only refresh labels and visibility.
        if (popView == null) {
            popView = LayoutInflater.from(getActivity()).inflate(R.layout.other_info_user_load_pop_layout, null);
            friend_part = popView.findViewById(R.id.friend_part);
            iv_other_addfriend = popView.findViewById(R.id.iv_other_addfriend);
            tv_other_addfriend = popView.findViewById(R.id.tv_other_addfriend);
            iv_shield_other = (IconicsImageView) popView.findViewById(R.id.iv_shield_other);
            LinearLayout shield_part = popView.findViewById(R.id.shield_part);
            tv_shield_other = popView.findViewById(R.id.tv_shield_other);
            down_remark_part = popView.findViewById(R.id.down_remark_part);
            remark_line = popView.findViewById(R.id.remark_line);

            friend_part.setOnClickListener(this);
            shield_part.setOnClickListener(this);
            down_remark_part.setOnClickListener(this);
        }

        // For the user's own page the friend item is hidden and the shield labels are left as they
        // are.
        if (isMySelf) {
            friend_part.setVisibility(View.GONE);
        } else {
            friend_part.setVisibility(View.VISIBLE);
            if (isFriend) {
                iv_other_addfriend.setImageResource(R.drawable.deletefriend);
                tv_other_addfriend.setText(getString(R.string.deletefri));
                down_remark_part.setVisibility(View.VISIBLE);
                remark_line.setVisibility(View.VISIBLE);
            } else {
                iv_other_addfriend.setImageResource(R.drawable.addfriend);
                tv_other_addfriend.setText(getString(R.string.add_friend));
                down_remark_part.setVisibility(View.GONE);
                remark_line.setVisibility(View.GONE);
            }
            // Status 0 offers "shield" with the visible-eye icon, and 1 offers "cancel shield"
            // with the crossed-out eye; status 2 leaves the previous label.
            switch (shieldStatus) {
                case 0:
                    tv_shield_other.setText(getString(R.string.shiled));
                    iv_shield_other.setIcon(getString(R.string.gmd_visibility));
                    break;
                case 1:
                    tv_shield_other.setText(getString(R.string.shiled_cancel));
                    iv_shield_other.setIcon(getString(R.string.gmd_visibility_off));
                    break;
            }
        }

        // A new PopupWindow is made on every call around the same view. A background together with
        // focus and outside-touch lets a tap outside close it.
        mDownMenuPopupWindow = new PopupWindow(popView,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        mDownMenuPopupWindow.setAnimationStyle(R.style.videoinfo_popup_window_anim);
        mDownMenuPopupWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(mActivity, R.color.transparent)));
        mDownMenuPopupWindow.setFocusable(true);
        mDownMenuPopupWindow.setOutsideTouchable(true);
        // The menu's left edge is placed 500 px from the right of the screen, below the title and
        // status bars: a 1080 px wide screen, a 144 px title bar and a 72 px status bar give x =
        // 580 and y = 144 + 72 + 5 = 221.
        int width = mActivity.getResources().getDisplayMetrics().widthPixels;
        ct_other.measure(0, 0);
        int titleBarHeight = ct_other.getHeight();
        int statusBarHeight = PhoneUntil.getStatusBarHeight(mContext);
        mDownMenuPopupWindow.showAtLocation(mRootView, Gravity.START | Gravity.TOP, width - 500, titleBarHeight + statusBarHeight + 5);
    }


    // Sets the dialog's hidden "mShowing" flag so a button click can keep the dialog open
    private void controlDialog(DialogInterface dialogInterface, boolean bool) {
        try {
            // The field is looked up on the direct superclass of the dialog's runtime class. Any
            // failure is only printed, and the dialog then closes on every click as usual.
            Field field = dialogInterface.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialogInterface, bool);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // The final shield state is posted with uid when the screen stops, so other screens can
        // refresh. The status is then reset to 2 until onStart restores it.
        if (shieldStatus == 1) {
            EventBus.getDefault().post(new EventBusEvent("SHIELD_NEED_REFRESH", uid));
        } else if (shieldStatus == 0) {
            EventBus.getDefault().post(new EventBusEvent("CANCEL_SHIELD_NEED_REFRESH", uid));
        }
        stoppedShieldStatus = shieldStatus;
        shieldStatus = 2;
    }

    @Override
    public void onStart() {
        super.onStart();
        // If the status is no longer 2, something changed it after onStop, and that newer value is
        // kept instead of the saved one.
        if (shieldStatus == 2) {
            shieldStatus = stoppedShieldStatus;
        }
    }

    @Override
    protected int setLayoutResouceId() {
        return R.layout.fragment_other;
    }

    /**
     * Serves the child fragments straight from mFragments, so the page count and order follow that
     * list.
     */
    class FragAdapter extends FragmentPagerAdapter {

        FragAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }


    }
}
