/*
 * Shows stored notification messages as rows of the message center list and reuses row views. Each
 * row's checkbox is tagged with its position and reports clicks to the hosting screen.
 * clearSelection unchecks every message in the shared list and redraws.
 */
package app.notifications;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.screens.NotificationMessageCenterScreen;

import util.StringUtils;

import java.util.List;

public class NotificationMessageAdapter extends ArrayAdapter<NotificationMessage>
{
	private final Context context;
	private List<NotificationMessage> items;
	
	public NotificationMessageAdapter(Context context, int resource, List<NotificationMessage> list)
	{
		super(context, resource, list);
		this.context=context;
		// This is the same list object the ArrayAdapter holds, so changes to its messages show
		// after notifyDataSetChanged.
		this.items=list;
	}
	
	public void clearSelection()
	{
		for(NotificationMessage m:items)
			m.setSelected(false);
		
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view;
		if(convertView==null)
		{
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = (LinearLayout)vi.inflate(R.layout.notification_listactivity_row, parent, false);
		}
		else
			view=convertView;
		
		TextView sender=(TextView)view.findViewById(R.id.messageText);
		TextView date=(TextView)view.findViewById(R.id.messageDate);
		CheckBox selected=(CheckBox)view.findViewById(R.id.selectMessage);
		ImageView priority=(ImageView)view.findViewById(R.id.priority_icon);
		ImageView attachment=(ImageView)view.findViewById(R.id.attachIcon);
		
		// The tag lets the click listener find the row's position; the context must be a
		// NotificationMessageCenterScreen or this cast throws.
		selected.setTag(position);
		selected.setOnClickListener((NotificationMessageCenterScreen)context);
		TextView subject=(TextView)view.findViewById(R.id.messageSubject);
		NotificationMessage msg=items.get(position);
		
		// Status "U" marks unread: bold subject on white; any other status shows normal weight on
		// light gray. Each branch sets both states because a reused view keeps the previous row's
		// look.
		if(msg.getStatus().equals("U"))
		{
			subject.setTypeface(null, Typeface.BOLD);
			view.setBackgroundColor(Color.WHITE);
		}
		else
		{
			subject.setTypeface(null,Typeface.NORMAL);
			view.setBackgroundColor(Color.LTGRAY);
		}
		subject.setText(msg.getSubject());
		if(msg.isHighPriority())
			priority.setVisibility(View.VISIBLE);
		else
			priority.setVisibility(View.INVISIBLE);
			
		// The messageText view shows the message body, not the sender.
		sender.setText(msg.getText());
		date.setText(msg.getDisplayTime());
		if(StringUtils.isEmpty(msg.getAppName()))
			attachment.setVisibility(View.GONE);
		else
			attachment.setVisibility(View.VISIBLE);
		
		if(msg.isSelected())
			selected.setChecked(true);
		else
			selected.setChecked(false);
		
		return view;
	}
}
