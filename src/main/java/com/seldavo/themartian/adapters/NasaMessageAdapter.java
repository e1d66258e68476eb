/*
 * Feeds a list view with message rows, showing the last element of the list at the top. Each row's
 * subject and sender come from the adapter's own list. Read state, urgency, image and click data
 * come from the shared TwineStoryState message vector at the same reversed index, so both must
 * hold the same messages in the same order. Tapping a row restyles it as read, opens
 * ReadMissionStatusActivity with the message fields, saves the read state through TwineStoryState
 * and plays an open-mail sound. The two static helpers find and cancel a BitmapWorkerTask attached
 * to an ImageView through an AsyncDrawable.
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
import com.seldavo.themartian.audio.LLAudioManager;
import com.seldavo.themartian.util.AsyncDrawable;
import com.seldavo.themartian.util.BitmapWorkerTask;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Adapter that shows the NASA messages of the twine story engine,
 * newest message first.
 */
public class NasaMessageAdapter extends BaseAdapter implements MRTNGlobalDefines {   
    //==============================================================================
    /* Private properties */

    private List<TwineMessage> messagesList = new ArrayList<TwineMessage>();
    /**
     * Created once from the constructor's context and used to inflate a row whenever the list view
     * supplies no recycled view.
     */
    LayoutInflater    inflater;
    Context context;


    //==============================================================================
    /* Lifecycle */
    public NasaMessageAdapter(Context c, List<TwineMessage> msgList) {
        this.inflater = LayoutInflater.from(c);
        // The caller's list is kept by reference, not copied, so setData may clear and refill that
        // same list object.
        this.messagesList = msgList;
        this.context = c;
    }
        
    /**
     * Replaces the rows with the vector's elements in order, and a null vector leaves the list
     * empty. The view only redraws after notifyDataSetChanged, which this method does not call.
     */
    public void setData(Vector<TwineMessage> data){
    	if(this.messagesList != null && this.messagesList.size() > 0)
    	{
    		//just clear current data based on whatever is going to come in
    		this.messagesList.clear();
    	}
    	else{
    		// Also reached when the list is null or empty, so an empty caller list is swapped for
    		// a new one and the adapter no longer shares it.
    		this.messagesList = new ArrayList<TwineMessage>();
    	}
    	if(data != null){
	    	for(int i = 0; i<data.size();i++){
	    		messagesList.add(data.elementAt(i));
	    	}
    	}
    }
    @Override
    public int getCount() {
        return messagesList.size();
    }

    @Override
    public Object getItem(int position) {
        return messagesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the raw position, taken before the reversal done in getView.
        return position;
    }
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ImageView mailImageForeground,
		 				mailImageBackground,
		 				messageIcon;
		final TextView  emailSubject,
						emailFrom,
						emailContent;
		final LinearLayout layoutMessage;
        // Only a freshly inflated row gets new views; a recycled row keeps its old styling, which
        // is why every branch below sets the icon, colours, background and image visibility again.
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.commandcentermessage, null);
        }
        
        /*
         * Reverse the index so the newest message is shown first.
         */
        int listSize = messagesList.size();
        // With 3 messages, position 0 maps to index 2 and position 2 maps to index 0, so the
        // last-added message is on top.
        position = listSize - position - 1;
        final TwineStoryState tss = TwineStoryState.sharedManager(context);
        // The engine's vector is indexed with the same reversed position, so it must be at least
        // as long as the adapter's list.
        final TwineMessage message = tss.getMessages().elementAt(position);
        final LinearLayout  nasaLayout = (LinearLayout)convertView.findViewById(R.id.nasamessagelayout);
        mailImageForeground = (ImageView) convertView.findViewById(R.id.mailImageForeground);
        mailImageBackground = (ImageView) convertView.findViewById(R.id.mailImageBackground);
        emailSubject = (TextView) convertView.findViewById(R.id.status);
        emailFrom = (TextView) convertView.findViewById(R.id.title);
        emailContent = (TextView) convertView.findViewById(R.id.message);
        messageIcon = (ImageView) convertView.findViewById(R.id.messageImg);
		layoutMessage = (LinearLayout) convertView.findViewById(R.id.layoutMessage);

        emailSubject.setText(messagesList.get(position).subject);
        emailFrom.setText(messagesList.get(position).sender);
        // Read rows get the read icon with a tint, muted text and the read border; the click
        // handler applies the same styling so the row changes as soon as it is tapped.
        if(message.isRead) {
			messageIcon.setImageDrawable(context.getResources().getDrawable(
					R.drawable.icon_nasa_email_read));
			messageIcon.setColorFilter(Color.parseColor("#88616161"));
			emailFrom.setTextColor(context.getResources().getColor(R.color.main_title_blue));
			emailSubject.setTextColor(context.getResources().getColor(R.color.nasaMessageTitleRead));
			emailFrom.setTextColor(Color.parseColor("#283593"));
			emailContent.setTextColor(Color.parseColor("#9E9E9E"));
			layoutMessage.setBackgroundResource(R.drawable.menu_nasa_border_read);
        } else {
            // reset coloring
            emailSubject.setTextColor(context.getResources().getColor(R.color.nasaMessageTitle));
            emailFrom.setTextColor(context.getResources().getColor(R.color.nasaMessageSubTitle));
            emailContent.setTextColor(Color.WHITE);
			messageIcon.setImageDrawable(context.getResources().getDrawable(
					R.drawable.icon_nasa_email_unread));
			// The filter must be cleared because a recycled row may still carry the tint from a
			// read message.
			messageIcon.clearColorFilter();
			// Urgency only changes the border of unread rows, and every read row gets the same
			// read border.
			if(message.isUrgent){
				layoutMessage.setBackgroundResource(R.drawable.menu_nasa_border_red);
			}else{
				layoutMessage.setBackgroundResource(R.drawable.menu_nasa_border);
			}
        }
        // Newlines become spaces, the text is cut to at most 25 characters and three dots are
        // always added, so a 10-character content shows all 10 characters followed by the dots.
        String preview = messagesList.get(position).content.replace("\n", " ");
        emailContent.setText(preview.substring(0, Math.min(25, preview.length()))+"...");
		
		// Hidden first so a recycled row doesn't keep showing the image of a message that has
		// none.
		mailImageForeground.setVisibility(View.GONE);
		mailImageBackground.setVisibility(View.GONE);

    	if(message.imageName != null) {
			// Strips the first six characters, the length of the image: prefix, so a name shorter
			// than that throws; the intent extra below still gets the full name.
			String link = message.imageName.substring("image:".length());
    		
    		mailImageForeground.setVisibility(View.VISIBLE);
    		mailImageBackground.setVisibility(View.VISIBLE);
    		// Picasso loads the remaining text as a URI into the foreground view asynchronously,
    		// while the background view is only made visible.
    		Picasso.with(context)
    			.load(Uri.parse(link))
    				.into(mailImageForeground);
    	}
        
        // A new listener replaces the old one each time the row is bound, so it captures this
        // row's views, this message and the engine.
        nasaLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// Opening another screen of the game, so the music should not be stopped
            	MainGameActivity.setMusicShouldStop(false);
                Intent nasaMessageIntent = new Intent(context, ReadMissionStatusActivity.class);
				messageIcon.setImageDrawable(context.getResources().getDrawable(
						R.drawable.icon_nasa_email_read));
				messageIcon.setColorFilter(Color.parseColor("#88616161"));
				emailSubject.setTextColor(context.getResources()
						.getColor(R.color.nasaMessageTitleRead));
				emailFrom.setTextColor(Color.parseColor("#283593"));
				emailContent.setTextColor(Color.parseColor("#9E9E9E"));
				layoutMessage.setBackgroundResource(R.drawable.menu_nasa_border_read);
                // The extras carry the subject as status, the sender's specialist name as title,
                // the full content and the image name with its prefix.
                nasaMessageIntent.putExtra("status", message.subject);
                nasaMessageIntent.putExtra("title", getSpecialistName(tss.getSpecialists(), message));
                nasaMessageIntent.putExtra("content", message.content);
                nasaMessageIntent.putExtra("imageUrl", message.imageName);
                context.startActivity(nasaMessageIntent);
                // The flag is set on the shared TwineMessage object, so the next bind of this row
                // takes the read branch; the engine also saves it under the message's tId.
                message.isRead = true;
                tss.saveMessagesReadState(message.tId, message.isRead);
				LLAudioManager audio_manager = MainGameActivity.getAudioManager();
				// The audio manager may not exist yet, in which case no sound is played.
				if(audio_manager != null) {
					audio_manager.playSound(kSfxOpenEmail);
				}
            }
        });
		return convertView;
	}
    // Gets the bitmap worker task from the image view
    public static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
    	// Returns null for a null view or for any drawable that isn't an AsyncDrawable, so only
    	// views loaded through a BitmapWorkerTask report a task.
    	if (imageView != null) {
    		Drawable drawable = imageView.getDrawable();
    		if (drawable instanceof AsyncDrawable) {
    			AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
    			return asyncDrawable.getBitmapWorkerTask();
    		}
    	}
    	return null;
    }

    // Checks to see if there is already a image loading task in progress
    public static boolean cancelPotentialWork(int data, ImageView imageView) {
    	final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

    	if (bitmapWorkerTask != null) {
    		final int bitmapData = bitmapWorkerTask.data;
    		// For requested data 5, a running task with 5 makes this return false so no duplicate
    		// load starts, while a task with 7 or 0 is cancelled and true tells the caller to
    		// start a new load.
    		if (bitmapData == 0 || bitmapData != data) {
    			// Cancel previous task
    			bitmapWorkerTask.cancel(true);
    		} else {
    			// The same work is already in progress
    			return false;
    		}
    	}
    	// No task associated with the ImageView, or an existing task was
    	// cancelled
    	return true;
    }

  
    //==============================================================================
    /* Private methods */
    private String getSpecialistName(Map<String, Object>  specialists, TwineMessage message){
    	// Returns the name of the first specialist, in key set order, whose title equals the
    	// sender, or an empty string when nothing matches or the map is empty; every value is cast
    	// to Specialist.
    	Object[] keys = specialists.keySet().toArray();

    	for(int i=0;i < keys.length; i++)
        {
			Specialist specialist = (Specialist)specialists.get(keys[i]);

    		if(specialist.title.equals(message.sender)){
    			return specialist.name;
    		}
        }
    	return "";
    }

}
