/*
 * Binds a conversation's letters into chat rows for a RecyclerView. Each row shows the letter on
 * the left or the right, depending on who sent it, with an optional time header above it.
 * onBindViewHolder compares each letter's creation time with the item above it to decide whether
 * the header appears. getTime and getDay turn "yyyy-MM-dd HH:mm:ss" strings into a time, with a
 * day prefix when the letter is older than a day. The list given to the constructor is kept and
 * refilled in place by refreshData and addData, and a tap on any row goes to the listener set
 * through setOutSideListener.
 */
package com.elmeto.ipdvhero.private_letter.letter_list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.BelnoVia.bean.LetterInfo;
import com.squareup.picasso.Picasso;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.utils.TimeUtils;
import com.elmeto.ipdvhero.view.ImageCircleView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class LetterAdapter extends RecyclerView.Adapter {

    private static final String TAG = "LetterAdapter";

    /**
     * Held by reference. refreshData and addData clear and refill this same list object, so the
     * list passed to the constructor changes with it.
     */
    private List<LetterInfo> mList;

    public static final int LOADING = 0;
    private Context mContext;

    private MyOutSideClickListener listener;

    public LetterAdapter(Context mContext, List<LetterInfo> mList) {
        this.mList = mList;
        this.mContext = mContext;
    }

    /**
     * Must be set before any row can be tapped, because every row's click handler from
     * onCreateViewHolder calls this listener.
     */
    public void setOutSideListener(MyOutSideClickListener l) {
        this.listener = l;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(mContext).inflate(R.layout.letter_msg_item, parent, false);
        // A tap anywhere on the inflated row is forwarded to the listener; the row does nothing
        // else with it.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onOutSideClick();
            }
        });
        return new MyMsgShowHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        LetterInfo letterInfo = mList.get(position);
        long isMeSend = letterInfo.isMeSend();
        String talkUserIcon = letterInfo.getUserIcon();
        String talkUserName = letterInfo.getUserName();
        long letterCreated = letterInfo.getCreated();
        String currentTime;
        // The header depends on the gap to the letter above. The first item has no letter above,
        // so getTime always gives it a time.
        if (position != 0) {
            currentTime = getTime(TimeUtils.time(letterCreated), TimeUtils.time(mList.get(position - 1).getCreated()));
        } else {
            currentTime = getTime(TimeUtils.time(letterCreated), null);
        }
        // Null means the gap was under 30 minutes or the times could not be parsed. Setting GONE
        // explicitly matters because holders are recycled and may still show an older header.
        if (currentTime != null) {
            ((MyMsgShowHolder) holder).show_time.setVisibility(View.VISIBLE);
            ((MyMsgShowHolder) holder).show_time.setText(currentTime);
        } else {
            ((MyMsgShowHolder) holder).show_time.setVisibility(View.GONE);
        }
        String letterContent = letterInfo.getLetterContent();

        // 0 puts the letter on the left with the other user's name and icon, and 1 puts it on the
        // right. For any other value neither branch runs, and the recycled row keeps whatever it
        // last showed.
        if (isMeSend == 0) {
            ((MyMsgShowHolder) holder).right_part.setVisibility(View.GONE);
            ((MyMsgShowHolder) holder).left_part.setVisibility(View.VISIBLE);
            ((MyMsgShowHolder) holder).left_msg.setText(letterContent);
            ((MyMsgShowHolder) holder).left_name.setText(talkUserName);
            // A null icon URL loads the bundled default head. Otherwise the URL is loaded, and the
            // same default replaces it if loading fails.
            if (talkUserIcon == null) {
                Picasso.with(mContext).load(R.drawable.def_head).into(((MyMsgShowHolder) holder).left_icon);
            } else {
                Picasso.with(mContext)
                        .load(talkUserIcon)
                        .error(R.drawable.def_head)
                        .into(((MyMsgShowHolder) holder).left_icon);
            }
        } else if (isMeSend == 1) {
            ((MyMsgShowHolder) holder).right_part.setVisibility(View.VISIBLE);
            ((MyMsgShowHolder) holder).left_part.setVisibility(View.GONE);
            ((MyMsgShowHolder) holder).right_msg.setText(letterContent);
            ((MyMsgShowHolder) holder).right_name.setText(talkUserName);
            if (talkUserIcon == null) {
                Picasso.with(mContext).load(R.drawable.def_head).into(((MyMsgShowHolder) holder).right_icon);
            } else {
                Picasso.with(mContext)
                        .load(talkUserIcon)
                        .error(R.drawable.def_head)
                        .into(((MyMsgShowHolder) holder).right_icon);
            }
        }
    }

    /**
     * currentTime is this letter's time and nextTime the letter above it, both in the "yyyy-MM-dd
     * HH:mm:ss" pattern. Returns the characters from index 11 on ("HH:mm:ss") when nextTime is
     * null or at least 30 minutes earlier, prefixed by getDay's date part when the letter is a day
     * or more old. Otherwise it returns null, including when parsing fails.
     */
    private String getTime(String currentTime, String nextTime) {
        String time = null;
        if (nextTime != null) {
            try {
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date currentDate = df.parse(currentTime);
                Date nextDate = df.parse(nextTime);
                // A negative gap, where the letter above is newer, gives negative minutes and so
                // no header.
                long diff = currentDate.getTime() - nextDate.getTime();
                long minutes = diff / (1000 * 60);
                // A gap of 30 minutes or more, e.g. 45m or 3h10m, gets a header.
                if (minutes >= 30) {
                    time = currentTime.substring(11);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            time = currentTime.substring(11);
        }

        String day = getDay(currentTime);
        // Example: a letter 40 hours old at the top of the list gives "MM-dd HH:mm:ss", while one
        // 3 hours old gives just "HH:mm:ss" because getDay returns null.
        if (time != null && day != null) {
            time = day + " " + time;
        }
        return time;
    }

    /**
     * 通过NowDate和currentTime的差值来获取显示的日期
     */
    public String getDay(String currentTime) {
        // Days are whole 24-hour periods from integer division. For example, 40 hours is
        // 144,000,000 ms / 86,400,000 = 1 day, which gives indexes 5 to 9 ("MM-dd"). 365 days or
        // more gives the full "yyyy-MM-dd". Under one day, a future time or a parse failure
        // returns null.
        String time = null;
        String nowTime = returnTime();
        try {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date nowDate = df.parse(nowTime);
            Date currentDate = df.parse(currentTime);
            long diff = nowDate.getTime() - currentDate.getTime();
            long days = diff / (1000 * 60 * 60 * 24);
            if (days >= 365){
                time = currentTime.substring(0, 10);
            }else if (days >= 1 && days < 365){
                time = currentTime.substring(5, 10);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * Formats the device's current time in the same pattern that getDay parses, so the two can be
     * subtracted. Seconds are the finest unit kept.
     */
    public static String returnTime() {
        String time = null;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        time = format.format(new Date());
        return time;
    }

    /**
     * Puts the given items first and the current ones after them, then copies the result back into
     * mList. The argument list is modified too. Example: mList [C, D] and list [A, B] leave both
     * holding [A, B, C, D].
     */
    public void refreshData(List<LetterInfo> list) {
        list.addAll(mList);
        // removeAll with itself empties mList. Its old items were already copied into list, so
        // none are lost.
        mList.removeAll(mList);
        mList.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Same merge as refreshData: the given items go before the existing ones.
     */
    public void addData(List<LetterInfo> list, int letter) {
        list.addAll(mList);
        mList.removeAll(mList);
        mList.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Holds both halves of the chat row; onBindViewHolder shows one half and hides the other.
     */
    class MyMsgShowHolder extends RecyclerView.ViewHolder {

        private LinearLayout left_part;
        private LinearLayout right_part;
        private TextView left_msg;
        private TextView right_msg;
        private ImageCircleView left_icon;
        private ImageCircleView right_icon;
        private TextView left_name;
        private TextView right_name;
        private TextView show_time;

        public MyMsgShowHolder(View itemView) {
            super(itemView);
            left_part = (LinearLayout) itemView.findViewById(R.id.left_part);
            right_part = (LinearLayout) itemView.findViewById(R.id.right_part);
            left_msg = (TextView) itemView.findViewById(R.id.left_msg);
            right_msg = (TextView) itemView.findViewById(R.id.right_msg);
            left_icon = (ImageCircleView) itemView.findViewById(R.id.left_icon);
            right_icon = (ImageCircleView) itemView.findViewById(R.id.right_icon);
            left_name = (TextView) itemView.findViewById(R.id.left_name);
            right_name = (TextView) itemView.findViewById(R.id.right_name);
            show_time = (TextView) itemView.findViewById(R.id.show_time);
        }
    }

    /**
     * Receives every tap on a row.
     */
    interface MyOutSideClickListener {
        void onOutSideClick();
    }
}
