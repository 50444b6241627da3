/*
 * Lists a user's emergency and family contacts from the server in a two-group expandable list, and
 * lets the user add one from the phone's contact book or delete rows. initView builds the adapter
 * with the emergency group at index 0 and the family group at index 1, then getFamilyList fetches
 * page 1; createNewData and passShowNum convert the records, and handleData sorts them into the
 * groups by type. Adding runs from the type dialog through the permission request, the contact
 * picker, onActivityResult, getContacts and getContactFromPhone, then the limit and duplicate
 * checks in addContacts, and finally addFamily. The fields contactType, mDelList and numChecked
 * are shared across these callbacks, so their values at reply time matter. Deleting sends the ids
 * held in mDelList with a contact type, and on reply removes the matching rows from that type's
 * group.
 */
package com.elmeto.ipdvhero.setting;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.mikepenz.iconics.view.IconicsImageView;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.account.BaseFragment;
import com.elmeto.ipdvhero.device.scanfile.PinnedHeaderExpandableListView;
import com.elmeto.ipdvhero.retrofit.bean.AddContactsResBean;
import com.elmeto.ipdvhero.retrofit.bean.FamilyListResBean;
import com.elmeto.ipdvhero.retrofit.core.ApiException;
import com.elmeto.ipdvhero.retrofit.core.HttpPackaging;
import com.elmeto.ipdvhero.retrofit.core.MyObserver;
import com.elmeto.ipdvhero.utils.CommonTitleBar;
import com.elmeto.ipdvhero.utils.LogUtils;
import com.elmeto.ipdvhero.utils.PermissionRequestCode;
import com.elmeto.ipdvhero.utils.PhoneUntil;
import com.elmeto.ipdvhero.utils.ToastUtil;
import com.elmeto.ipdvhero.view.MyLoadingView;
import com.yanzhenjie.alertdialog.AlertDialog;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.android.schedulers.AndroidSchedulers;

//紧急和家庭联系人功能模块
public class FamilyAndEmergencyFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "FamilyAndEmergencyFragm";
    private SwipeRefreshLayout mRefreshLayout;
    private PinnedHeaderExpandableListView mListView;
    private TextView mSelectNum;
    private Button mBtDelete;
    private PinnedHeaderFamilyExpandableAdapter mAdapter;
    private CommonTitleBar mTitleBar;
    /**
     * Compared with the number of distinct phone strings across both groups, not with the row
     * count. For example, with 13800000000 in the emergency group and 13900000000 in the family
     * group the set holds 2, so any further add is refused, even the same number under the other
     * type.
     */
    private static final int FAMILY_MAX_COUNT = 2; //已有联系人号码最多只能有两个
    private MyLoadingView mLoadingView;
    /**
     * Sent as "page-size" together with page 1; no later page is ever requested.
     */
    private static final int PAGESIZE = 20;
    /**
     * Set by a swipe refresh. It stops getFamilyList from showing the loading view and makes
     * handleData merge new rows instead of rebuilding. Both the reply path and the error path of
     * the refresh reset it to false.
     */
    private boolean isRefresh = false;
    /**
     * Checkbox state of the add-type dialog. It is cleared on both cancel and confirm, so each new
     * dialog starts with nothing checked.
     */
    private boolean isEmergencyType = false;  //是否是紧急联系人
    private boolean isFamilyType = false; //是否是家庭联系人
    /**
     * Read again after the dialog closes: getContactFromPhone copies it into the picked contact,
     * addContacts(bean) sends it, and the add reply uses it to choose the group. The value that
     * counts is the one held when each of these runs.
     */
    private int contactType = -1; //联系人类型:1是紧急，2是家庭，0是都是，-1是未选
    /**
     * Request code for the picker intent; onActivityResult ignores results that carry any other
     * code.
     */
    private static final int PICK_CONTACT_CODE = 1400;
    private ViewStub mBottomViewStub;
    private TextView mTvSelectAll;
    /**
     * Kept in step with mDelList by the selection handlers. A non-zero value enables the delete
     * button through changeBtnBackground.
     */
    private int numChecked = 0; //选中的数量
    /**
     * Shared by swipe delete, row selection, select all and the batch delete. deleteFamily builds
     * its id list from whatever this holds when it is called.
     */
    private List<SimpleContact> mDelList; //删除家庭联系人的集合

    /**
     * Group labels are added emergency first and family second. deleteFamily and the batch delete
     * depend on that order, because they map group index 0 to type 1 and index 1 to type 2.
     */
    @Override
    protected void initView() {
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_family);
        mListView = (PinnedHeaderExpandableListView) findViewById(R.id.expandable_family);
        mTitleBar = (CommonTitleBar) findViewById(R.id.ct_family_num);
        mTitleBar.setRightButtonImg(R.drawable.add); // 添加联系人
        mLoadingView = (MyLoadingView) findViewById(R.id.my_loading_view);
        mBottomViewStub = (ViewStub) findViewById(R.id.bottom_view_stub);

        List<String> groupData = new ArrayList<>();
        mDelList = new ArrayList<>();//删除家庭联系人的集合
        groupData.add(getString(R.string.family_emergency_num));
        groupData.add(getString(R.string.family_share_num));
        List<List<SimpleContact>> allChildData = new ArrayList<>();
        mAdapter = new PinnedHeaderFamilyExpandableAdapter(mActivity, groupData, allChildData, mListView);
        // The pinned header is inflated from the same layout used for group rows, so it looks like
        // the group it stands for.
        mListView.setHeaderView(mActivity.getLayoutInflater().inflate(R.layout.family_group, mListView, false));
        mListView.setAdapter(mAdapter);
        // Every group is expanded here, and the group click listener below consumes clicks, so the
        // groups stay open.
        for (int i = 0; i < groupData.size(); i++) {
            mListView.expandGroup(i);
        }
        // isRefresh is still false at this point, so this first load shows the full loading view
        // instead of the refresh spinner.
        getFamilyList();
    }

    //判断返回键是否应该被拦截
    boolean isCutBackPressed() {
        // In edit mode the back press is consumed and edit mode is left.
        if (mAdapter.getEditStatus()) {
            updateEditView(false);
            return true;
        }
        return false;
    }

    @Override
    protected void setListener() {
        // In edit mode the left button only leaves edit mode; otherwise it closes the hosting
        // activity.
        mTitleBar.setLeftBtnOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdapter.getEditStatus()) { //编辑状态时退出编辑状态
                    updateEditView(false);
                } else {
                    mActivity.finish();
                }
            }
        });

        //添加联系人
        mTitleBar.setRightBtnOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new dialog is built on each click. Its custom layout is set after show(),
                // because showing runs the dialog's own setup, which installs the standard alert
                // layout. A layout set before that would be replaced.
                final android.support.v7.app.AlertDialog builder = new android.support.v7.app.AlertDialog.Builder(mActivity).create();
                builder.show();
                Window window = builder.getWindow();
                if (window == null) {
                    return;
                }
                window.setContentView(R.layout.dialog_family_add_type);
                TextView view1 = (TextView) builder.findViewById(R.id.tv_msg);
                RelativeLayout relativeLayout = (RelativeLayout) builder.findViewById(R.id.emergnecy_part);
                RelativeLayout familyPart = (RelativeLayout) builder.findViewById(R.id.family_part);
                final IconicsImageView emergency_image = (IconicsImageView) builder.findViewById(R.id.emergency_image);
                final IconicsImageView family_image = (IconicsImageView) builder.findViewById(R.id.family_image);

                Button btn_cancle = (Button) builder.findViewById(R.id.btn_cancle);
                Button btn_sure = (Button) builder.findViewById(R.id.btn_sure);
                // Every view must be found before any handler is attached; at the first missing
                // view the listener returns.
                if (view1 == null) {
                    return;
                }
                if (relativeLayout == null) {
                    return;
                }
                if (familyPart == null) {
                    return;
                }
                if (emergency_image == null) {
                    return;
                }
                if (family_image == null) {
                    return;
                }
                if (btn_cancle == null) {
                    return;
                }
                if (btn_sure == null) {
                    return;
                }

                view1.setText(getString(R.string.family_add_type));
                // Checking emergency sets type 1 whatever the family box shows. Unchecking falls
                // back to 2 if family is still checked, or to -1 if nothing is. So checking
                // emergency and then family leaves 2, because the last box checked wins.
                relativeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isEmergencyType) {
                            emergency_image.setIcon(getString(R.string.gmd_check_box_outline_blank));
                            if (isFamilyType) {
                                contactType = 2;
                            } else {
                                contactType = -1;
                            }
                            isEmergencyType = false;
                        } else {
                            emergency_image.setIcon(getString(R.string.gmd_check_box));
                            contactType = 1;
                            isEmergencyType = true;
                        }
                        if (LogUtils.DEBUG) {
                            Log.e(TAG, "emergnecy_part onClick: isFamilyType = " + isFamilyType + " contactType = "
                                    + contactType + " isEmergencyType = " + isEmergencyType);
                        }
                    }
                });

                // Mirror of the emergency handler: checking sets 2, and unchecking falls back to 1
                // or -1 depending on the emergency box.
                familyPart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isFamilyType) {
                            isFamilyType = false;
                            if (isEmergencyType) {
                                contactType = 1;
                            } else {
                                contactType = -1;
                            }
                            family_image.setIcon(getString(R.string.gmd_check_box_outline_blank));
                        } else {
                            family_image.setIcon(getString(R.string.gmd_check_box));
                            contactType = 2;
                            isFamilyType = true;
                        }
                        if (LogUtils.DEBUG) {
                            Log.e(TAG, "family_part onClick: isFamilyType = " + isFamilyType + " contactType = "
                                    + contactType + " isEmergencyType = " + isEmergencyType);
                        }
                    }
                });

                //取消
                btn_cancle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Resetting contactType to -1 means a type picked in a cancelled dialog
                        // cannot carry over into a later add.
                        isFamilyType = false;
                        isEmergencyType = false;
                        builder.dismiss();
                        contactType = -1;
                    }
                });

                //确定
                btn_sure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (contactType == -1) { //未选择
                            ToastUtil.show(R.string.check_one_type_family_num);
                            return;
                        }

                        if (LogUtils.DEBUG) {
                            Log.e(TAG, "onClick: isFamilyType = " + isFamilyType + " isEmergencyType = " + isEmergencyType);
                        }

                        // Both types can be added at once (type 0) only while the adapter holds no
                        // rows. With existing rows and both boxes checked, contactType keeps the
                        // value of the box checked last, for example 2 after checking emergency
                        // and then family.
                        if (isFamilyType && isEmergencyType) { //如果没有添加任何联系人，则可以同时添加两种类型
                            if (mAdapter.getDataSize() == 0) {
                                isFamilyType = false;
                                isEmergencyType = false;
                                contactType = 0;
                            }
                        }
                        // Only the checkbox flags are cleared. contactType stays set, because the
                        // add that follows the picker still reads it.
                        isFamilyType = false;
                        isEmergencyType = false;
                        builder.dismiss();
                        // The contact picker opens only after the contacts permission is confirmed
                        // or granted.
                        requestContactsPermission();
                    }
                });
            }
        });

        // Setting isRefresh before the request makes getFamilyList keep the list visible and makes
        // handleData append only ids not yet shown.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                isRefresh = true;
                getFamilyList();
            }
        });

        // Returning true consumes the click, so the groups expanded in initView cannot be
        // collapsed.
        mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() { //禁用分组的展开或折叠功能
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });

        mAdapter.setOnItemClickListener(new PinnedHeaderFamilyExpandableAdapter.OnItemClickListener() {
            @Override
            public void OnItemDelete(SimpleContact bean, int groupPosition) {
                // A swipe delete replaces any pending selection with this single row, because
                // deleteFamily sends every id in mDelList.
                mDelList.clear(); //每次只能删除一条数据，删除时要先清空
                mDelList.add(bean);
                // Group 0 is the emergency group, so its deletes go out as type 1; group 1 deletes
                // go out as type 2. The type tells the server which membership to remove.
                if (groupPosition == 0) {//删除紧急联系人
                    deleteFamily(1);
                } else {//删除家庭联系人
                    deleteFamily(2);
                }
            }

            @Override
            public void onItemLongClick() { //长按事件
            }

            @Override
            public void onItemSelectedClick(SimpleContact bean) { //选择事件
                // The checked flag, the counter and mDelList are updated together. A type-0
                // contact is the same object in both groups, so checking it in one group also
                // shows it checked in the other.
                if (bean.isChecked()) {
                    bean.setChecked(false);
                    numChecked--;
                    mDelList.remove(bean);
                } else {
                    bean.setChecked(true);
                    numChecked++;
                    mDelList.add(bean);
                }

                mSelectNum.setText("" + numChecked);
                changeBtnBackground();
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    //切换编辑状态
    private void updateEditView(boolean isEdit) {
        if (mAdapter == null) {
            return;
        }
        // Edit mode disables swipe refresh and shows the bottom bar with the counter, select-all
        // and delete controls.
        if (isEdit) {
            mRefreshLayout.setEnabled(false); //设置为不可用
            // Only the first entry inflates the stub and captures the bar's views. On later
            // entries inflate throws, and the catch shows the already inflated bar instead; after
            // inflation, ViewStub.setVisibility is applied to the inflated view.
            try {//ViewStub只能inflate一次，再次inflate会抛出异常
                View view = mBottomViewStub.inflate(); //注意这句在ViewStub.setVisibility(View.Visible )之前调用。
                view.findViewById(R.id.btn_upload).setVisibility(View.GONE);//隐藏上传按钮
                mSelectNum = (TextView) view.findViewById(R.id.tv_select_num);
                mBtDelete = (Button) view.findViewById(R.id.btn_delete);
                mTvSelectAll = (TextView) view.findViewById(R.id.select_all);
                mBtDelete.setOnClickListener(this);
                mTvSelectAll.setOnClickListener(this);
            } catch (Exception e) {
                mBottomViewStub.setVisibility(View.VISIBLE);//显示底部视图
            } finally {
                // Runs on every entry, so the toggle always starts in "select all" mode whichever
                // label it had when edit mode was last left.
                mTvSelectAll.setText(getString(R.string.all_selected));
            }

            //进入编辑状态时全部设置为不选中，确保状态的正确性
            List<List<SimpleContact>> list1;
            // Leaving edit mode clears the counter and mDelList but not the rows' checked flags,
            // which is why they are cleared here on entry.
            list1 = mAdapter.getChild();
            for (List<SimpleContact> list : list1) {
                for (SimpleContact bean : list) {
                    if (bean.isChecked()) { //只有被勾选的才去除掉
                        bean.setChecked(false);
                    }
                }
            }
            // numChecked was zeroed when edit mode was last left, so this normally shows 0 and
            // disables the delete button.
            mSelectNum.setText("" + numChecked);
            changeBtnBackground();

        } else {
            // The bottom bar is only hidden, not removed, so the catch branch above can show it
            // again next time.
            numChecked = 0;
            mDelList.clear();
            mRefreshLayout.setEnabled(true);
            mBottomViewStub.setVisibility(View.GONE);
        }

        // The adapter's edit flag is what isCutBackPressed, the left button and the delete reply
        // check to decide whether the app is in edit mode.
        mAdapter.setEditStatus(isEdit);
        mAdapter.notifyDataSetChanged();
    }

    //动态改变按钮背景
    private void changeBtnBackground() {
        // mBtDelete exists only after updateEditView has inflated the bottom stub, so this must
        // not run before edit mode has been entered once.
        if (numChecked != 0) {
            mBtDelete.setBackgroundResource(R.drawable.button_shape);
            mBtDelete.setEnabled(true);
            mBtDelete.setTextColor(Color.WHITE);
        } else {
            mBtDelete.setBackgroundResource(R.drawable.button_noclickable_shape);
            mBtDelete.setEnabled(false);
            mBtDelete.setTextColor(ContextCompat.getColor(mActivity, R.color.color_b7b8bd));
        }
    }

    //请求通讯录权限
    private void requestContactsPermission() {
        // Runtime permission requests apply from Android 6.0 (M); on earlier versions the
        // permission is granted at install, so the picker opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!AndPermission.hasPermission(mActivity, Permission.CONTACTS)) {
                AndPermission.with(mActivity)
                        .permission(Permission.CONTACTS)
                        .requestCode(PermissionRequestCode.CONTACTS)
                        .rationale(rationaleListener)
                        .callback(listener)
                        .start();
            } else {
                toSystemContacts();
            }
        } else {
            toSystemContacts();
        }
    }

    /**
     * Shown when the user has refused before. resume() asks the system again, and cancel() ends
     * the request.
     */
    private RationaleListener rationaleListener = new RationaleListener() {
        @Override
        public void showRequestPermissionRationale(int requestCode, final Rationale rationale) {

            switch (requestCode) {
                case PermissionRequestCode.CONTACTS:
                    AlertDialog.newBuilder(mActivity)
                            .setTitle(R.string.apply_contact_fail)
                            .setMessage(R.string.refuse_contact_right)
                            .setPositiveButton(R.string.again_apply, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    rationale.resume(); //再次回调请求事件
                                }
                            })
                            .setNegativeButton(R.string.lable_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    rationale.cancel();
                                }
                            }).show();
                    break;
            }

        }
    };

    /**
     * On grant the picker opens. On a denial marked "never ask again", the dialog offers to open
     * app settings with the SETTING_CONTACTS request code. Any other denial ends without further
     * action.
     */
    private PermissionListener listener = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
            switch (requestCode) {
                case PermissionRequestCode.CONTACTS:
                    toSystemContacts();
                    break;
            }

        }

        @Override
        public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
            switch (requestCode) {
                case PermissionRequestCode.CONTACTS:
                    if (AndPermission.hasAlwaysDeniedPermission(mActivity, deniedPermissions)) {
                        AndPermission.defaultSettingDialog(mActivity, PermissionRequestCode.SETTING_CONTACTS)
                                .setTitle(R.string.hint)
                                .setMessage(R.string.no_contact_right)
                                .setPositiveButton(R.string.to_setting)
                                .setNegativeButton(R.string.lable_cancel, null)
                                .show();
                    }

                    break;
            }
        }
    };

    //跳转到手机系统通信录界面
    private void toSystemContacts() {
        Intent intent = new Intent();
        // ACTION_PICK on the Contacts URI returns the chosen contact's URI in the result intent's
        // data.
        intent.setAction(Intent.ACTION_PICK);
        intent.setData(ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, PICK_CONTACT_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick (any result other than RESULT_OK) is ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PICK_CONTACT_CODE) {

                // Access is checked again because reading the phone rows needs it. If it is
                // missing, a grant only reopens the picker through the listener, so the contact
                // just picked is dropped and the user picks again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!AndPermission.hasPermission(mActivity, Permission.CONTACTS)) {
                        AndPermission.with(mActivity)
                                .permission(Permission.CONTACTS)
                                .requestCode(PermissionRequestCode.CONTACTS)
                                .rationale(rationaleListener)
                                .callback(listener)
                                .start();
                    } else {
                        getContacts(data);
                    }
                } else {
                    getContacts(data);
                }
            }
        }
    }

    /**
     * Reads the picked contact's display name and id. If the cursor is empty both stay null and
     * addContacts still runs; getContactFromPhone then queries with "contact_id=null", which
     * matches no row in SQL, and the empty cursor leads to the no-phone toast.
     */
    private void getContacts(Intent data) {
        Cursor contactData = null;
        Uri contactUri = data.getData();
        String contactId = null;
        String contactName = null;
        if (contactUri != null) {
            //这个Cursor对象存放了查询结果，可通过moveToFirst()、getString()、getColumnIndex()等方法获得联系人姓名和号码
            contactData = getActivity().getContentResolver().query(contactUri, null, null, null, null);
        }
        // The cursor is null when the intent carries no URI or the query fails; the pick is then
        // dropped without any message.
        if (contactData == null) {
            return;
        }
        if (contactData.moveToFirst()) {
            contactName = contactData.getString(contactData.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            contactId = contactData.getString(contactData.getColumnIndex(ContactsContract.Contacts._ID));
        }
        // Closed before the phone query and the network request that follow.
        contactData.close();
        addContacts(contactName, contactId);
    }

    //手机联系人添加
    private void addContacts(String contactName, String contactId) {

        if (mAdapter == null) {
            return;
        }

        // Null means the contact had no readable number or the number failed validation.
        // getContactFromPhone has already shown its own toast in those cases.
        SimpleContact bean = getContactFromPhone(contactName, contactId);
        if (bean == null) {
            ToastUtil.show(R.string.family_add_error);
        } else {
            // With no rows yet, the limit and duplicate checks are skipped.
            if (mAdapter.getDataSize() == 0) { //如果之前没有数据,则可以直接添加
                addContacts(bean);
            } else { //如果之前有数据
                //已有号码去重后达到上限则提示；同号码同类型不能重复添加
                Set<String> familySet = new TreeSet<>(); //用TreeSet对已有的联系人电话号码去重

                List<List<SimpleContact>> fathers = mAdapter.getChild();
                for (List<SimpleContact> contactsList : fathers) {
                    for (SimpleContact contact : contactsList) {
                        familySet.add(contact.getPhone());
                    }
                }

                if (familySet.size() >= FAMILY_MAX_COUNT) {
                    ToastUtil.show(R.string.family_contacts_over_num);
                } else {
                    // The digits are compared as longs, so leading zeros do not matter: "0138" and
                    // "138" are equal.
                    long phoneNum = Long.parseLong(bean.getPhone().replaceAll(" ", ""));
                    boolean numberExists = false;
                    for (List<SimpleContact> contactsList : fathers) {
                        for (SimpleContact contact : contactsList) {
                            //同号码同类型不能重复添加,简单判断号码+类型
                            if (Long.parseLong(contact.getPhone().replaceAll(" ", "")) == phoneNum) {
                                if (contact.getType() == bean.getType()) {
                                    // bean is non-null in this branch, so this sets the flag to
                                    // true.
                                    numberExists = bean != null;
                                }
                            }
                        }
                    }

                    if (numberExists) {
                        ToastUtil.show(R.string.family_num_exist);
                    } else { //不重复可继续向下添加
                        addContacts(bean);
                    }
                }
            }
        }
    }

    //手机联系人添加
    private void addContacts(SimpleContact bean) {
        // The request carries the national number as a long and the country code separately; the
        // type is the current contactType, which is also copied into bean.
        long phoneNum = Long.parseLong(bean.getPhone().replaceAll(" ", ""));
        List<FamilyBean> list = new ArrayList<>();
        FamilyBean params = new FamilyBean();
        params.setName(bean.getName());
        params.setMobile(phoneNum);
        params.setCountryCode(bean.getCountryCode());
        params.setType(contactType);
        list.add(params);
        // The local bean is passed along so the add reply can attach the server id to it and
        // insert it into the list.
        addFamily(list, bean); //添加到服务器
    }

    /**
     * Takes the first phone row of the contact and returns a contact holding its digits and
     * country code. No sort order is given, so the provider decides which number comes first when
     * there are several.
     */
    private SimpleContact getContactFromPhone(String contactName, String contactId) {
        //得到ContentResolver对象
        ContentResolver cr = getActivity().getContentResolver();
        String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                + "=" + contactId;
        //根据contactId查询对应的电话号码
        Cursor phoneCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null, selection, null, null);
        if (phoneCursor == null) {
            return null;
        }

        // The result of moveToFirst is ignored. With no phone rows, getString at the invalid
        // position throws, and the catch below reports "no phone number".
        phoneCursor.moveToFirst();
        int phoneColumn = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
        // 取得电话手机号码
        String phone = "";
        int countryCode = 0;
        try {
            phone = phoneCursor.getString(phoneColumn);
            //去掉非数字类型
            Pattern p = Pattern.compile("[^0-9]");
            Matcher m = p.matcher(phone);
            phone = m.replaceAll("").trim();
            //解析号码并取得国家号CountryCode
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber number = PhoneUntil.getStructedNumber(phoneUtil, phone);
            // The number must pass libphonenumber's validity check; otherwise num_error is shown
            // and nothing is added.
            if (!phoneUtil.isValidNumber(number)) {
                ToastUtil.show(R.string.num_error);
                phoneCursor.close();
                return null;
            }
            if (number != null) {
                // countryCode stays 0 when no number object was produced.
                countryCode = number.getCountryCode();
            }
        } catch (Exception e) {
            //没有手机号码
            ToastUtil.show(getString(R.string.contactfragment_no_phone_num));
            phoneCursor.close();
            return null;
        }

        SimpleContact bean = new SimpleContact();
        bean.setName(contactName);
        bean.setPhone(phone);
        bean.setCountryCode(countryCode);
        // The type is taken from the dialog's contactType, which the duplicate check in
        // addContacts compares with stored rows.
        bean.setType(contactType);
        // The phone cursor is closed here on the success path.
        phoneCursor.close(); //注意关闭Cursor
        return bean;
    }

    //显示loading视图，并开始加载动画
    private void showLoading(String msg) {
        // The list is hidden while the loading view is showing, and hideLoadingView restores both.
        mRefreshLayout.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.showLoadingView(msg);
    }

    //隐藏loading视图,并结束加载动画
    private void hideLoadingView() {
        mRefreshLayout.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.GONE);
    }

    //解析列表家族数据
    private List<SimpleContact> createNewData(List<FamilyListResBean.FamilyInfo> params) {
        // Each server record becomes an unchecked row. Its server id is what deleteFamily sends
        // and what the refresh merge uses to recognise rows already shown.
        List<SimpleContact> list = new ArrayList<>();
        String name;
        long mobile;
        int id;
        int type;
        for (FamilyListResBean.FamilyInfo infos : params) {
            name = infos.name;
            mobile = infos.mobile;
            id = infos.id;
            type = infos.type;
            if (LogUtils.DEBUG) {
                Log.e(TAG, "createNewData: FamilyInfo = " + name + mobile + "--" + id + " type = " + type);
            }

            // The server's mobile is a long, so any leading zero is already gone before the
            // country code is stripped.
            String newNum = passShowNum(Long.toString(mobile));
            SimpleContact bean = new SimpleContact();
            bean.setName(name);
            bean.setPhone(newNum);
            bean.setChecked(false);
            bean.setShow(false);
            bean.setId(id);
            bean.setType(type);
            list.add(bean);
        }

        return list;
    }

    //得到展示的电话号码，去掉国家号码
    private String passShowNum(String orgPhone) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber number = PhoneUntil.getStructedNumber(phoneUtil, orgPhone);
        int countryCode = 0;
        if (number != null) {
            countryCode = number.getCountryCode();
        }

        String compareStr = Integer.toString(countryCode);
        String newStr = "";
        if (orgPhone.startsWith(compareStr)) {
            // Only a number that begins with the code loses it. For example, 8613800000000 with
            // country code 86 gives "13800000000", while 2015550147 with country code 1 stays.
            // If no number is parsed, the code is 0 and compareStr is "0".
            newStr = orgPhone.substring(compareStr.length(), orgPhone.length());
        } else {
            newStr = orgPhone;
        }

        // The result is the string stored as the row's phone; addContacts collects it for the
        // limit check and parses it for the duplicate check.
        newStr = newStr.replace(" ", "");
        return newStr;
    }

    /**
     * @param paramsList:
     * @return void
     * @method 数据处理，并赋值给Adapter
     */
    private void  handleData(List<SimpleContact> paramsList) {
        if (LogUtils.DEBUG) {
            Log.e(TAG, "handleData: size = " + paramsList.size());
        }

        // A full load rebuilds both groups. A type-0 row is added to both lists as the same
        // object, so checking it or deleting it by id affects that one object wherever it appears.
        if (isRefresh == false) {//非刷新时清空后按类型重新填充
            List<SimpleContact> firstParents = new ArrayList<>();  //第一条 紧急联系人
            List<SimpleContact> secondParents = new ArrayList<>(); //第二条 家庭联系人
            for (SimpleContact param : paramsList) {
                int type = param.getType();
                if (type == 1) {//紧急
                    firstParents.add(param);
                } else if (type == 2) {//家庭
                    secondParents.add(param);
                } else if (type == 0) {//都是
                    secondParents.add(param);
                    firstParents.add(param);
                }
            }
            // The emergency list is added before the family list to match the group order set in
            // initView.
            mAdapter.getChild().clear();
            mAdapter.addContact(firstParents);
            mAdapter.addContact(secondParents);
            mAdapter.notifyDataSetChanged();
        } else { //做一轮去重后下拉刷新
            // Existing rows are left as they are; only records whose id is not yet shown are
            // appended. For example, with ids 5 and 7 shown and a reply of 5, 7 and 9 (type 0),
            // only 9 is added, to both groups.
            List<List<SimpleContact>> adapterParents = mAdapter.getChild();
            List<SimpleContact> delparams = new ArrayList<>();
            for (List<SimpleContact> contacts : adapterParents) {
                for (SimpleContact bean : contacts) {
                    int oldId = bean.getId();
                    for (SimpleContact newBean : paramsList) {
                        int newId = newBean.getId();
                        if (oldId == newId) {
                            delparams.add(newBean);
                            break;
                        }
                    }
                }
            }
            // delparams holds the very objects taken from paramsList, so removeAll finds them.
            paramsList.removeAll(delparams);//通过去重后再添加到适配器里
            for (SimpleContact newParam : paramsList) {
                List<SimpleContact> firstParents = mAdapter.getEmergencyNums();
                List<SimpleContact> secondParents = mAdapter.getFamilyNums();
                int type = newParam.getType();
                if (type == 1) {//紧急
                    firstParents.add(newParam);
                } else if (type == 2) {//家庭
                    secondParents.add(newParam);
                } else if (type == 0) {//都是
                    secondParents.add(newParam);
                    firstParents.add(newParam);
                }
            }
            mAdapter.notifyDataSetChanged();
        }

    }

    //获取家庭联系人列表
    private void getFamilyList() {
        // A refresh shows its own spinner, so the full loading view is only used for the first
        // load.
        if (isRefresh == false) {
            showLoading(getString(R.string.loading));
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("page", 1);
        params.put("page-size", PAGESIZE);
        // The subscription is bound to the fragment's lifecycle, and replies are delivered on the
        // main thread because they update views.
        HttpPackaging
                .getInstance(0)
                .getFamilyList(params)
                .compose(this.<FamilyListResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<FamilyListResBean>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(FamilyListResBean bean1) {
                        if (LogUtils.DEBUG) {
                            Log.e(TAG, "getFamilyList onNext: FamilyListResBean = " + bean1.toString());
                        }
                        // An empty reply leaves the current rows unchanged, on the first load and
                        // on a refresh alike.
                        hideLoadingView();
                        List<SimpleContact> paramsList = createNewData(bean1.data);
                        int count = paramsList.size();
                        if (isRefresh == false) { //第一次加载
                            if (count != 0) {
                                handleData(paramsList);
                            }
                        } else { //下拉刷新
                            if (count != 0) {
                                handleData(paramsList);
                            }
                            // The spinner is stopped and the flag reset even when no new rows
                            // arrived.
                            mRefreshLayout.setRefreshing(false); //数据更新完成关闭下拉刷新控件
                            isRefresh = false;
                        }
                    }

                    @Override
                    protected void onError(ApiException e) {
                        // A failed load only restores the views; no message is shown.
                        hideLoadingView();
                        if (isRefresh) {
                            mRefreshLayout.setRefreshing(false);
                            isRefresh = false;
                        }
                    }
                });
    }

    //添加家庭
    private void addFamily(List<FamilyBean> paramsList, final SimpleContact bean) {
        final HashMap<String, Object> params = new HashMap<>();
        if (LogUtils.DEBUG) {
            Log.e(TAG, "addFamily: params = " + paramsList);
        }

        // The request body holds one entry under "contacts".
        params.put("contacts", paramsList);
        HttpPackaging
                .getInstance(0)
                .addFamily(params)
                .compose(this.<AddContactsResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<AddContactsResBean>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(AddContactsResBean bean1) {
                        if (LogUtils.DEBUG) {
                            Log.e(TAG, "addFamily onNext: AddContactsResBean = " + bean1.toString());
                        }
                        // One contact was sent, so the first id in the reply is taken as its id;
                        // deletes need it later.
                        int id = bean1.data.get(0);//获取服务器返回的联系人id
                        bean.setId(id);
                        // contactType is read when the reply arrives, not when the request was
                        // sent.
                        mAdapter.addContact(bean, contactType);
                    }

                    @Override
                    protected void onError(ApiException e) {
                        ToastUtil.show(e.getDisplayMessage());
                    }
                });
    }

    //删除家庭
    private void deleteFamily(final int contactType) {
        // With nothing pending, no request is sent; the batch delete relies on this for a group
        // with no checked rows.
        if (mDelList == null || mDelList.size() == 0) {
            return;
        }

        final HashMap<String, Object> params = new HashMap<>();
        // The reply removes the rows of this request, whatever mDelList holds by then.
        final List<SimpleContact> delList = new ArrayList<>(mDelList);
        List<Integer> idList = new ArrayList<>();
        for (SimpleContact bean : mDelList) {
            idList.add(bean.getId());
        }
        params.put("ids", idList);
        // The parameter contactType hides the field of the same name, so this request and its
        // reply use the type passed in, not the dialog's current value.
        params.put("contact-type", contactType); //1：紧急联系人；2：家庭联系人；
        HttpPackaging
                .getInstance(0)
                .deleteFamily(params)
                .compose(this.<AddContactsResBean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<AddContactsResBean>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(AddContactsResBean bean1) {
                        if (mAdapter == null) {
                            return;
                        }
                        List<List<SimpleContact>> list = mAdapter.getChild();
                        List<SimpleContact> adapterList = null;
                        // Types 1 and 2 map to group indexes 0 and 1. Any other value updates no
                        // group, and mDelList is left as it is.
                        if (contactType == 1) { //更新第一数据源
                            adapterList = list.get(0);
                        } else if (contactType == 2) { //更新第二数据源
                            adapterList = list.get(1);
                        }
                        if (adapterList != null) {
                            List<SimpleContact> delParentList = new ArrayList<>();
                            for (SimpleContact adapterParam : adapterList) {
                                for (SimpleContact delParam : delList) {
                                    // Rows are matched by server id. A type-0 object shared by
                                    // both groups is removed only from the group of this request's
                                    // type.
                                    if (adapterParam.getId() == delParam.getId()) {
                                        delParentList.add(adapterParam);
                                    }
                                }
                            }
                            adapterList.removeAll(delParentList);
                            // Clears whatever is pending when the reply arrives, including a
                            // selection made after the request was sent.
                            mDelList.clear(); //清空待删除集合
                            mAdapter.notifyDataSetChanged();
                            // The counter is not recalculated here. The batch delete zeroes it
                            // before sending, and a swipe delete does not change it.
                            if (mAdapter.getEditStatus()) { //编辑状态下删除后更新选中数量和按钮
                                mSelectNum.setText("" + numChecked);
                                changeBtnBackground();
                            }
                        }
                    }

                    @Override
                    protected void onError(ApiException e) {
                        ToastUtil.show(e.getDisplayMessage());
                        //删除失败时清空待删除集合
                        if (mDelList != null) {
                            mDelList.clear();
                        }
                    }
                });
    }

    /**
     * Handles the two controls of the bottom bar: the select-all toggle and the delete button.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.select_all) {
            String txt = mTvSelectAll.getText().toString();
            List<List<SimpleContact>> list = null;
            list = mAdapter.getChild();
            // The toggle's mode is read from its current label text.
            if (txt.equals(getString(R.string.all_selected))) {//全选
                mDelList.clear();
                // Every row in both groups is added. A type-0 row appears in both groups and is
                // added twice, so with A (type 0) and B (type 2) the count becomes 3.
                for (List<SimpleContact> contactsList : list) {
                    for (SimpleContact bean : contactsList) {
                        if (!bean.isChecked()) {
                            bean.setChecked(true);
                        }
                        mDelList.add(bean);
                    }
                }
                numChecked = mDelList.size();
                mTvSelectAll.setText(getString(R.string.cancel_all_selected));
            } else if (txt.equals(getString(R.string.cancel_all_selected))) { //全不选
                for (List<SimpleContact> contactsList : list) {
                    for (SimpleContact bean : contactsList) {
                        if (bean.isChecked()) { //只有被勾选的才去除掉
                            bean.setChecked(false);
                        }
                    }
                }
                mDelList.clear();
                numChecked = 0;
                mTvSelectAll.setText(getString(R.string.all_selected));
            }

            mSelectNum.setText("" + numChecked);
            changeBtnBackground();
            mAdapter.notifyDataSetChanged();
        } else if (v.getId() == R.id.btn_delete) {
            // Each group's checked rows go in a request of their own, with that group's contact
            // type, as a swipe delete sends one row; all checked rows are on their way.
            List<SimpleContact> checked = new ArrayList<>(mDelList);
            numChecked = 0;
            // Group 0 is sent as type 1 and group 1 as type 2. deleteFamily copies mDelList before
            // each request, so clearing it for the second group does not change the first
            // request's rows.
            for (int group = 0; group < 2; group++) {
                mDelList.clear();
                for (SimpleContact bean : mAdapter.getChild().get(group)) {
                    // A type-0 row checked once is found in both groups, so it is sent in both
                    // requests.
                    if (checked.contains(bean)) {
                        mDelList.add(bean);
                    }
                }
                deleteFamily(group + 1);
            }
        }
    }

    @Override
    protected int setLayoutResouceId() {
        // Layout that holds the refresh layout, the expandable list, the title bar, the loading
        // view and the bottom stub.
        return R.layout.fragment_family_and_emergency_phone;
    }
}
