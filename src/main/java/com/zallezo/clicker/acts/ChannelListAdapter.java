/*
 * Binds a list of Channel objects to RecyclerView rows, showing each channel's name and a
 * comma-joined list of the other names the activity holds for that channel's id. A row click goes
 * from the holder's listener, as an adapter position, back to the adapter, which looks up the
 * channel and passes it to the activity's editOtherName. The adapter keeps the list it was given
 * rather than a copy, so changes the activity makes to that list show up after the adapter is
 * notified.
 */
package com.zallezo.clicker.acts;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zallezo.clicker.Channel;
import com.zallezo.clicker.R;

import java.util.List;

public class ChannelListAdapter extends RecyclerView.Adapter {

	private List<Channel> channels;
	private ChannelAct activity;

	public ChannelListAdapter(ChannelAct activity, List<Channel> channels) {
		this.activity = activity;
		this.channels = channels;
	}

	/**
	 * Joins the names with ", " and then cuts off the trailing separator. For ["A", "B"] the loop
	 * builds "A, B, " and the cut leaves "A, B". With no names the result stays empty, so the
	 * no_other_names string is shown instead.
	 */
	private String getOtherNames(String channelId) {

		List<String> names = activity.channelNamesFor(channelId);
		String result = "";

		for (String name : names) {
			result += name + ", ";
		}

		if (result.length() > 2) {
			result = result.substring(0, result.length() - 2);
		} else {
			result = activity.getString(R.string.no_other_names);
		}

		return result;
	}


	@Override
	public int getItemCount() {
		return channels.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
		return createHolder(parent, type);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItem((ChannelHolder) holder, position);
	}

	public void bindItem(ChannelHolder holder, int position) {

		Channel channel = channels.get(position);
		holder.appNameView.setText(channel.getName());
		holder.otherNamesView.setText(getOtherNames(channel.getId()));
	}

	/**
	 * The position is used as the id, so an item's id changes whenever items before it are added
	 * or removed.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}


	public ChannelHolder createHolder(ViewGroup parent, int viewType) {

		View view = LayoutInflater.from(activity).inflate(R.layout.ch_list_itm, parent, false);

		return new ChannelHolder(
				view,
				new ChannelHolder.ItemClickListener() {
					@Override
					public void onItemClick(int position) {
						// The channel is looked up when the click happens, using the position the
						// holder reports, so it matches the current list contents.
						activity.editOtherName(channels.get(position));
					}
				}
		);
	}

	public static class ChannelHolder extends RecyclerView.ViewHolder {


		public final View channelRow;

		public final TextView appNameView;
		public final TextView otherNamesView;

		public ChannelHolder(View itemView, final ItemClickListener listener) {
			super(itemView);

			channelRow = itemView.findViewById(R.id.lytChannel);

			appNameView = (TextView) itemView.findViewById(R.id.txtAppName);
			otherNamesView = (TextView) itemView.findViewById(R.id.txtOtherNames);

			channelRow.setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View view) {
							// The position is read when the click happens rather than when the
							// holder is built, because one holder is reused for many rows.
							listener.onItemClick(getAdapterPosition());
						}
					}
			);
		}


		public interface ItemClickListener {
			public void onItemClick(int position);
		}
	}
}
