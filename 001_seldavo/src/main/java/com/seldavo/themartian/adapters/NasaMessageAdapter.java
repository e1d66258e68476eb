/*
 * Supplies the rows of a list of mission messages and shows the newest first by reversing the row
 * position. Each row shows a subject, a sender, a short preview, styling for read, unread or
 * urgent messages, and an optional image loaded with Picasso. Tapping a row restyles it as read
 * and opens ReadMissionStatusActivity with the message fields. It also saves the read flag through
 * the shared TwineStoryState and plays a sound. Two static helpers find and cancel bitmap work
 * attached to an ImageView.
 */
package com.seldavo.themartian.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldavo.storyengine.engine.TwineStoryState;
import com.seldavo.storyengine.model.Specialist;
import com.seldavo.storyengine.model.TwineMessage;
import com.seldavo.storyengine.util.MRTNGlobalDefines;
import com.seldavo.themartian.R;
import com.seldavo.themartian.activity.MainGameActivity;
import com.seldavo.themartian.activity.ReadMissionStatusActivity;
import com.seldavo.themartian.util.AsyncDrawable;
import com.seldavo.themartian.util.BitmapWorkerTask;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class NasaMessageAdapter extends BaseAdapter implements MRTNGlobalDefines {

    /**
     * Backs getCount and the row text; the constructor stores the caller's list reference in place
     * of this empty default.
     */
    private List<TwineMessage> messagesList = new ArrayList<>();
    LayoutInflater inflater;
    Context context;

    public NasaMessageAdapter(Context context, List<TwineMessage> messagesList) {
        inflater = LayoutInflater.from(context);
        this.messagesList = messagesList;
        this.context = context;
    }

    /**
     * Clears the current list in place when it has items, so a list handed to the constructor is
     * emptied too. Otherwise it installs a fresh ArrayList. It then appends the Vector's elements
     * in order, and null data leaves the list empty.
     */
    public void setData(Vector<TwineMessage> data) {
        if (messagesList != null && messagesList.size() > 0) {
            messagesList.clear();
        } else {
            messagesList = new ArrayList<>();
        }
        if (data != null) {
            for (int i = 0; i < data.size(); i++) {
                TwineMessage msg = data.elementAt(i);
                messagesList.add(msg);
            }
        }
    }

    @Override
    public int getCount() {
        return messagesList.size();
    }

    @Override
    public Object getItem(int i) {
        return messagesList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the raw position, before the reversal done in getView.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Recycled rows are reused as they are, so every branch below must reset any styling a
        // previous message may have left.
        if (view == null) {
            view = inflater.inflate(R.layout.commandcentermessage, null);
        }

        //invert ordering
        i = messagesList.size() - i - 1;

        // The index is now reversed: with 5 messages, position 0 reads index 4 and position 4
        // reads index 0. The same index is used on the story state's message vector, so that
        // vector must hold the same messages in the same order as messagesList.
        final TwineStoryState tss = TwineStoryState.sharedManager(context);
        final TwineMessage message = (TwineMessage) tss.getMessages().elementAt(i);
        LinearLayout nasaLayout = (LinearLayout) view.findViewById(R.id.nasamessagelayout);

        final ImageView mailImageForeground = (ImageView) view.findViewById(R.id.mailImageForeground);
        final ImageView mailImageBackground = (ImageView) view.findViewById(R.id.mailImageBackground);
        final TextView subjectText = (TextView) view.findViewById(R.id.status);
        final TextView titleText = (TextView) view.findViewById(R.id.title);
        final TextView contentText = (TextView) view.findViewById(R.id.message);
        final ImageView messageImg = (ImageView) view.findViewById(R.id.messageImg);
        final LinearLayout layoutMessage = (LinearLayout) view.findViewById(R.id.layoutMessage);

        subjectText.setText(messagesList.get(i).subject);
        titleText.setText(messagesList.get(i).sender);
        // The read branch sets the title colour twice, and the later literal colour is the one
        // that stays. Urgency only changes the border of unread rows.
        if (message.isRead) {
            messageImg.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_nasa_email_read));
            messageImg.setColorFilter(Color.parseColor("#88616161"));
            titleText.setTextColor(context.getResources().getColor(R.color.main_title_blue));
            subjectText.setTextColor(context.getResources().getColor(R.color.nasaMessageTitleRead));
            titleText.setTextColor(Color.parseColor("#283593"));
            contentText.setTextColor(Color.parseColor("#9E9E9E"));
            layoutMessage.setBackgroundResource(R.drawable.menu_nasa_border_read);
        } else {
            subjectText.setTextColor(context.getResources().getColor(R.color.nasaMessageTitle));
            titleText.setTextColor(context.getResources().getColor(R.color.nasaMessageSubTitle));
            contentText.setTextColor(Color.WHITE);
            messageImg.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_nasa_email_unread));
            if (message.isUrgent) {
                layoutMessage.setBackgroundResource(R.drawable.menu_nasa_border_red);
            } else {
                layoutMessage.setBackgroundResource(R.drawable.menu_nasa_border);
            }
        }
        // Newlines become spaces and at most 25 characters are kept, with "..." always appended.
        // For example, "Hi\nMark" becomes "Hi Mark...".
        String preview = messagesList.get(i).content.replace("\n", " ");
        contentText.setText(preview.substring(0, Math.min(25, preview.length())) + "...");

        // The images are hidden first so that a recycled row does not keep showing a previous
        // message's image.
        mailImageForeground.setVisibility(View.GONE);
        mailImageBackground.setVisibility(View.GONE);

        if (message.imageName != null) {
            // Drops the six-character "image:" prefix and parses the rest as a Uri, so any
            // non-null imageName must be at least that long.
            String imageName = message.imageName.substring("image:".length());
            mailImageForeground.setVisibility(View.VISIBLE);
            mailImageBackground.setVisibility(View.VISIBLE);
            Picasso.with(context).load(Uri.parse(imageName)).into(mailImageForeground);
        }

        // The listener captures this row's views and message, so the row is restyled right away
        // without waiting for a rebind.
        nasaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainGameActivity.setMusicShouldStop(false);
                Intent intent = new Intent(context, ReadMissionStatusActivity.class);
                messageImg.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_nasa_email_read));
                messageImg.setColorFilter(Color.parseColor("#88616161"));
                subjectText.setTextColor(context.getResources().getColor(R.color.nasaMessageTitleRead));
                titleText.setTextColor(Color.parseColor("#283593"));
                contentText.setTextColor(Color.parseColor("#9E9E9E"));
                layoutMessage.setBackgroundResource(R.drawable.menu_nasa_border_read);
                intent.putExtra("status", message.subject);
                // The title extra is the specialist's name looked up from the sender, not the
                // sender text itself.
                intent.putExtra("title", getSpecialistName(tss.getSpecialists(), message));
                intent.putExtra("content", message.content);
                intent.putExtra("imageUrl", message.imageName);
                context.startActivity(intent);
                // The flag is set on the shared message object, so later rebinds show it as read,
                // and it is saved by the message's tId.
                message.isRead = true;
                tss.saveMessagesReadState(message.tId, message.isRead);
                MainGameActivity.getAudioManager().playSound(kSfxOpenEmail);
            }
        });

        return view;
    }

    /**
     * Returns the task held by an AsyncDrawable on the view, or null for a null view or any other
     * drawable.
     */
    public static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * Returns true when the caller should start new work. With an existing task for data 7, a
     * request for 7 returns false, while a request for 9 cancels that task and returns true. A
     * task whose data is 0 is always cancelled.
     */
    public static boolean cancelPotentialWork(int data, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final int bitmapData = bitmapWorkerTask.data;
            // If bitmapData is not yet set or it differs from the new data
            if (bitmapData == 0 || bitmapData != data) {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was cancelled
        return true;
    }

    /**
     * Scans the values in key iteration order and returns the name of the first specialist whose
     * title equals the sender, or "" if none matches. Every value is cast to Specialist.
     */
    private String getSpecialistName(Map<String, Object> specialists, TwineMessage message) {
        Object[] keys = specialists.keySet().toArray();
        for (int i = 0; i < keys.length; i++) {
            Specialist specialist = (Specialist) specialists.get(keys[i]);
            if (specialist.title.equals(message.sender)) {
                return specialist.name;
            }
        }
        return "";
    }
}
