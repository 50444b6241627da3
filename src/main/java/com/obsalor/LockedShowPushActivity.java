package com.obsalor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.me.PictureInfoActivity;
import com.elmeto.ipdvhero.me.VideoInfoActivity;
import com.elmeto.ipdvhero.message.MyFriendMsgActivity;
import com.elmeto.ipdvhero.utils.LogUtils;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LockedShowPushActivity extends Activity {

    private static final String TAG = "LockedShowPushActivity";

    private List<MessageBean> data;
    private MyAdapter myAdapter;
    private PowerManager.WakeLock mWakelock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_locked_show_push);
        if (LogUtils.DEBUG) {
            Log.e(TAG, "onCreate: -------------lockedActivity");
        }
        data = new ArrayList<>();
        initView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (LogUtils.DEBUG) {
            Log.e(TAG, "onNewIntent: ----------lockedActivity");
        }
        getData(intent);
    }

    private void initView() {
        getData(null);

        RecyclerView rv = (RecyclerView) findViewById(R.id.list_view);

        myAdapter = new MyAdapter(this, data);
        myAdapter.registerItemClick(new MyAdapter.JumpItemClick() {
            @Override
            public void onItemClick(MessageBean messageBean) {
                int type = messageBean.type;
                AppRedDotUtil.getInstance().consumeRedDot(type);
                if (messageBean.jumpClass == null) {
                    return;
                }
                Intent intent = new Intent(LockedShowPushActivity.this, messageBean.jumpClass);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle bundle = new Bundle();
                switch (type) {
                    case MyReceiver.VIDEOCOMMENT:
                    case MyReceiver.LIKEVIDEO: {
                        bundle.putString("vid", messageBean.vid);
                        bundle.putInt("original", messageBean.original);
                        break;
                    }
                    case MyReceiver.PICTURECOMMENT:
                    case MyReceiver.LIKEPHOTO: {
                        bundle.putString("id", messageBean.id);
                        bundle.putString("uid", messageBean.uid);
                        break;
                    }
                }
                intent.putExtra("bundle", bundle);
                myAdapter.getList().remove(messageBean);
                myAdapter.notifyDataSetChanged();
                startActivity(intent);
            }
        });
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        rv.setLayoutManager(manager);
        rv.setHasFixedSize(true);
        rv.setAdapter(myAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        makeScreenOn();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mWakelock.release();
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            LockedShowPushActivity.this.finish();
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    private void getData(Intent data) {
        Bundle bundle;
        if (data == null) {
            bundle = this.getIntent().getBundleExtra("bundle");
        } else {
            bundle = data.getBundleExtra("bundle");
        }
        Class jumpClass = null;
        MessageBean messageBean = new MessageBean();
        messageBean.time = new SimpleDateFormat("HH:mm:ss").format(new Date(System.currentTimeMillis()));

        if (bundle != null) {
            int msgType = bundle.getInt("msgType", -1);
            String showText = bundle.getString("showText");
            String name = bundle.getString("name");
            switch (msgType) {
                case MyReceiver.VIDEOCOMMENT:
                case MyReceiver.LIKEVIDEO: {
                    String vid = bundle.getString("vid");
                    int original = bundle.getInt("original");
                    if (LogUtils.DEBUG) {
                        Log.e(TAG, "getData: showText = " + showText);
                    }
                    jumpClass = VideoInfoActivity.class;
                    messageBean.original = original;
                    messageBean.vid = vid;
                    break;
                }
                case MyReceiver.PICTURECOMMENT:
                case MyReceiver.LIKEPHOTO: {
                    String id = bundle.getString("id");
                    String uid = bundle.getString("uid");
                    jumpClass = PictureInfoActivity.class;
                    messageBean.id = id;
                    messageBean.uid = uid;
                    break;
                }
                case MyReceiver.FRIENDASK:
                case MyReceiver.FRIENDRESPOND: {
                    jumpClass = MyFriendMsgActivity.class;
                    break;
                }
            }
            messageBean.jumpClass = jumpClass;
            messageBean.type = msgType;
            messageBean.showText = showText;
            messageBean.name = name;
            addData(messageBean);
        }
    }

    private void addData(MessageBean messageBean) {
        int type = messageBean.type;
        boolean isExist = false;
        for (MessageBean bean : data) {
            if (type == MyReceiver.LIKEPHOTO || type == MyReceiver.PICTURECOMMENT) {
                if (bean.id != null && bean.id.equals(messageBean.id) && bean.type == messageBean.type) {
                    isExist = true;
                    break;
                }
            } else if (type == MyReceiver.LIKEVIDEO || type == MyReceiver.VIDEOCOMMENT) {
                if (bean.vid != null && bean.vid.equals(messageBean.vid) && bean.type == messageBean.type) {
                    isExist = true;
                    break;
                }
            } else {
                if (bean.showText.equals(messageBean.showText)) {
                    isExist = true;
                    break;
                }
            }
        }
        if (!isExist) {
            data.add(messageBean);
            if (myAdapter != null) {
                myAdapter.notifyDataSetChanged();
            }
        }
        if (LogUtils.DEBUG) {
            Log.e(TAG, "addData: data = " + data.size());
        }
    }


    @SuppressWarnings("deprecation")
    private void makeScreenOn() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            mWakelock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "SimpleTimer");
            mWakelock.acquire();
        }
    }


    private static class MyAdapter extends RecyclerView.Adapter {

        private List<MessageBean> list;
        private LayoutInflater inflater;
        private JumpItemClick jumpItemClick;

        MyAdapter(Context context, List<MessageBean> list) {
            if (list != null) {
                this.list = list;
            }
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_locked_show_push, parent, false);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (jumpItemClick == null) {
                        return;
                    }
                    int position = (Integer) v.getTag();
                    if (position >= list.size()) {
                        return;
                    }
                    MessageBean messageBean = list.get(position);
                    jumpItemClick.onItemClick(messageBean);
                }
            });
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MessageBean messageBean = list.get(position);
            ViewHolder vh = (ViewHolder) holder;
            vh.show_part_msg.setText(messageBean.showText);
            vh.show_part_time.setText(messageBean.time);
            vh.show_part_name.setText(messageBean.name);
            vh.itemView.setTag(position);
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        public List<MessageBean> getList() {
            return list;
        }

        void registerItemClick(JumpItemClick jumpItemClick) {
            this.jumpItemClick = jumpItemClick;
        }

        public interface JumpItemClick {
            void onItemClick(MessageBean messageBean);
        }

        private class ViewHolder extends RecyclerView.ViewHolder {

            private TextView show_part_msg;
            private TextView show_part_time;
            private TextView show_part_name;

            private View itemView;

            public ViewHolder(View itemView) {
                super(itemView);
                show_part_msg = (TextView) itemView.findViewById(R.id.show_part_msg);
                show_part_time = (TextView) itemView.findViewById(R.id.show_part_time);
                show_part_name = (TextView) itemView.findViewById(R.id.show_part_name);
                this.itemView = itemView;
            }
        }
    }

    private class MessageBean {

        private String uid;
        private String id;
        private String vid;
        private int original;
        private int type;
        private String showText;
        private String time;
        private String name;

        private Class jumpClass;

    }
}
