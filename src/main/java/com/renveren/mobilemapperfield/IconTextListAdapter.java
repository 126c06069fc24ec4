/*
 * Supplies the rows of an Android list, each showing an icon beside a text label and backed by an
 * Item that can also carry a driver name and a path. Items are only appended, so a row's position
 * equals the order in which it was added, and that position doubles as its id. When the list
 * offers no view to reuse, getView builds a new horizontal IconTextView. Otherwise it reuses the
 * offered view and rebinds its icon and text to the item at that position.
 */
package com.renveren.mobilemapperfield;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class IconTextListAdapter extends BaseAdapter
{
	private Context mContext;
	private List<Item> mItems;

	public IconTextListAdapter (Context context)
	{
		mContext = context;
		mItems = new ArrayList<Item> ();
	}

	public void addItem (Drawable icon, String text)
	{
		mItems.add (new Item (icon, text));
	}

	public void addItem (Drawable icon, String text, String driver, String fullPath)
	{
		mItems.add (new Item (icon, text, driver, fullPath));
	}
	
	/**
	 * Only the stored Item changes, so a row already on screen keeps its old drawable until
	 * getView binds that position again.
	 */
	public void setIcon (int position, Drawable icon)
	{
		mItems.get (position).setIcon (icon);
	}
	
	public int getCount ()
	{
		return mItems.size ();
	}

	public Object getItem (int position)
	{
		return mItems.get (position);
	}

	public long getItemId (int position)
	{
		// The id is the position, so ids stay meaningful only while items are not inserted or
		// removed before it.
		return position;
	}

	public boolean areAllItemsEnabled ()
	{
		return true;
	}

	public View getView (int position, View convertView, ViewGroup parent)
	{
		IconTextView itv;

		if (convertView == null)
		{
			itv = new IconTextView (mContext, mItems.get (position));
		}
		else
		{
			// The cast holds because the only views this adapter hands out are IconTextView
			// instances built in the branch above.
			itv = (IconTextView)convertView;
			final Item item = mItems.get (position);
			itv.setIcon (item.getIcon ());
			itv.setText (item.getText ());
		}

		return itv;
	}

	private static class IconTextView extends LinearLayout
	{
		private TextView mText;
		private ImageView mIcon;

		public IconTextView (Context context, IconTextListAdapter.Item item)
		{
			super (context);

			// Both children share this single WRAP_CONTENT params object.
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			setOrientation (HORIZONTAL);

			mIcon = new ImageView (context);
			mIcon.setImageDrawable (item.getIcon ());
			mIcon.setPadding (4, 16, 4, 16);
			addView (mIcon, p);

			mText = new TextView (context);
			mText.setText (item.getText ());
			// With no unit given, TextView treats 18 as scaled pixels.
			mText.setTextSize (18);
			mText.setPadding (0, 18, 0, 0);
			addView (mText, p);
		}

		public void setText (String words)
		{
			mText.setText (words);
		}

		public void setIcon (Drawable icon)
		{
			mIcon.setImageDrawable (icon);
		}
	}

	public static class Item
	{
		private Drawable mIcon;
		private String mText;
		private String mDriver;
		private String mFullPath;

		/**
		 * Rows made with this constructor have a null driver and path, so callers of getDriver or
		 * getFullPath must allow for null.
		 */
		public Item (Drawable icon, String text)
		{
			mIcon = icon;
			mText = text;
		}

		public Item (Drawable icon, String text, String driver, String fullPath)
		{
			mIcon = icon;
			mText = text;
			mDriver = driver;
			mFullPath = fullPath;
		}		

		public Drawable getIcon ()
		{
			return mIcon;
		}

		public void setIcon (Drawable icon)
		{
			mIcon = icon;
		}

		public String getText ()
		{
			return mText;
		}

		public void setText (String text)
		{
			mText = text;
		}

		public String getDriver()
		{
			return mDriver;
		}		

		public String getFullPath()
		{
			return mFullPath;
		}		
	}
}
