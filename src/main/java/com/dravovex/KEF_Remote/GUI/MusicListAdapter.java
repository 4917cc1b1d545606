/*
 * Binds a list of string-keyed maps, each describing a track, album, artist or playlist, to rows
 * of the music_list_layout view for a list screen. getView picks a title and subtitle from each
 * map and uses the "NUM" count to tell single items from containers. It sets a default picture
 * chosen by item type and page number, then hands any album-art URI to the ImageLoader built in
 * the constructor. The viewList and bitmapList fields pair image views with bitmaps decoded from
 * files so that old bitmaps can later be recycled.
 */
package com.dravovex.KEF_Remote.GUI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravovex.KEF_Remote.R;
import com.dravovex.KEF_Remote.System.mLog;
import com.dravovex.KEF_Remote.UPNPServer.CreatTempAlbumArt;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

public class MusicListAdapter extends BaseAdapter { 
	public static boolean notifyDataSetChangedBusy = false;
	private final String Album = "Album";
	private final String AlbumArtUri = "AlbumArtUri";
	private final String Bitrate = "Bitrate";
	private final String Creator = "Creator";
	private final String Duration = "Duration";
	private final String ID = "ID";
	/**
	 * Passed to the ImageLoader constructor as its size limit.
	 */
	private int MAX_ICON_SIZE = 4096;
	private final String OriginalTrackNumber = "OriginalTrackNumber";
	private final String Size = "Size";
	private final String TAG = MusicListAdapter.class.getSimpleName();
	private final String Title = "Title";
	private final String Value = "Value";
	private ArrayList<Bitmap> bitmapList = new ArrayList();
	private ArrayList<HashMap> list;
	private ImageLoader mImageLoader;
	public Context myCon;
	/**
	 * Chooses the row style and default icon, and indexes MusicList.musicListBusyFlag, so it must
	 * be a valid index into that array.
	 */
	private int pageNum = 0;
	/**
	 * Parallel to bitmapList: the same index pairs a view with the bitmap decoded for it, and
	 * setImage and recycleMemory add and remove both together.
	 */
	private ArrayList<ImageView> viewList = new ArrayList();

	public MusicListAdapter(Context con, ArrayList<HashMap> list, int page) {
		this.myCon = con;
		this.list = list;
		this.mImageLoader = new ImageLoader(this.myCon, this.MAX_ICON_SIZE);
		this.pageNum = page;
	}

	public int getCount() {
		return this.list.size();
	}

	public Object getItem(int position) {
		// Returns the boxed position rather than the map; callers use it with their own copy of
		// the list.
		return Integer.valueOf(position);
	}

	public long getItemId(int position) {
		return (long) position;
	}

	public ImageLoader getImageLoader() {
		return this.mImageLoader;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			// Views are inflated only when no recycled row is supplied; recycled rows reuse the
			// ViewHolder stored in their tag.
			convertView = LayoutInflater.from(this.myCon).inflate(R.layout.music_list_layout, null);
			viewHolder = new ViewHolder();
			viewHolder.song_title = (TextView) convertView.findViewById(R.id.song_title);
			viewHolder.song_sub_title = (TextView) convertView.findViewById(R.id.song_sub_title);
			viewHolder.song_big_title = (TextView) convertView.findViewById(R.id.song_big_title);
			viewHolder.song_pic = (ImageView) convertView.findViewById(R.id.song_item);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		String title = null;
		String sub_title = null;
		String itemID = null;
		String albumArtUrl = null;
		String NUM = null;
		Boolean isExists = Boolean.valueOf(false);
		Boolean IsNoAlbum = Boolean.valueOf(false);
		Boolean isItem = Boolean.valueOf(false);
		URI albumArtUri = null;
		HashMap infoItems = this.list.get(position);
		if (infoItems != null) {
			// Title falls back from "Title" to "Album" to "Creator"; an entry holding only Creator
			// "X" shows "X" as both title and subtitle.
			title = (String) infoItems.get(this.Title);
			if (title == null) {
				title = (String) infoItems.get(this.Album);
				if (title == null) {
					title = (String) infoItems.get(this.Creator);
				}
			}
			sub_title = (String) infoItems.get(this.Creator);
			itemID = (String) infoItems.get(this.ID);
			albumArtUrl = (String) infoItems.get("AlbumArtUri");
			NUM = (String) infoItems.get("NUM");
			isExists = Boolean.valueOf(false);
			IsNoAlbum = Boolean.valueOf(false);
			// Any non-null value counts, so a stored "false" string still sets isExists to true.
			if (infoItems.get("isExists") != null) {
				isExists = Boolean.valueOf(true);
			}
			// Entries without a song count are single items, not containers
			if (NUM == null) {
				isItem = Boolean.valueOf(true);
				IsNoAlbum = Boolean.valueOf(true);
			} else {
				isItem = Boolean.valueOf(false);
				IsNoAlbum = Boolean.valueOf(false);
				// The count is compared as text: NUM "5" gives "(5 songs)", and "1" gives "(1
				// song)".
				if (NUM.equals("1")) {
					sub_title = "(1 song)";
				} else if (NUM.equals("0")) {
					sub_title = "(0 song)";
				} else {
					sub_title = "(" + NUM + " songs)";
				}
			}
			if (albumArtUrl != null) {
				// On a malformed URL the trace is printed and albumArtUri stays null, so no art is
				// requested and the default icon stays.
				try {
                    albumArtUri = new URI(albumArtUrl);
                }
                catch(URISyntaxException e)
                {
                    e.printStackTrace();
                }
			}
			// Containers on pages 1 and 2 show only the large title. The hidden views are
			// INVISIBLE, so they still take up layout space.
			if ((this.pageNum == 1 || this.pageNum == 2) && !isItem.booleanValue()) {
				viewHolder.song_title.setVisibility(View.INVISIBLE);
				viewHolder.song_sub_title.setVisibility(View.INVISIBLE);
				viewHolder.song_big_title.setVisibility(View.VISIBLE);
				viewHolder.song_big_title.setText(title);
			} else {
				viewHolder.song_title.setVisibility(View.VISIBLE);
				viewHolder.song_sub_title.setVisibility(View.VISIBLE);
				viewHolder.song_big_title.setVisibility(View.INVISIBLE);
				viewHolder.song_title.setText(title);
				viewHolder.song_sub_title.setText(sub_title);
			}
			// The default picture is set before any art request so a recycled row doesn't keep the
			// previous row's image; for a container on a page above 2 none is set.
			if (isItem.booleanValue()) {
				viewHolder.song_pic.setImageResource(R.drawable.album_default_item);
			} else if (this.pageNum == 0) {
				viewHolder.song_pic.setImageResource(R.drawable.album_default_item);
			} else if (this.pageNum == 1) {
				viewHolder.song_pic.setImageResource(R.drawable.artist_default_item);
			} else if (this.pageNum == 2) {
				viewHolder.song_pic.setImageResource(R.drawable.playlist_default_item);
			}
			if (albumArtUri != null) {
				// The busy flag for this page is passed through as DisplayImage's last argument.
				if (MusicList.musicListBusyFlag[this.pageNum]) {
					this.mImageLoader.DisplayImage(albumArtUri.toString(), itemID, viewHolder.song_pic, true);
				} else {
					this.mImageLoader.DisplayImage(albumArtUri.toString(), itemID, viewHolder.song_pic, false);
				}
			}
		}
		return convertView;
	}

	/**
	 * Each decoded bitmap is recorded with its view so recycleMemory can release it later.
	 */
	private void setImage(ImageView imageView, String iconFileName) {
		Bitmap b = BitmapFactory.decodeFile(iconFileName);
		imageView.setImageBitmap(b);
		this.viewList.add(imageView);
		this.bitmapList.add(b);
	}

	private void checkAndRecycleMemory() {
		// Recycling starts only once more than 20 views are held.
		if (this.viewList.size() > 20) {
			recycleMemory();
		}
	}

	/**
	 * Works from the front of both lists, where the oldest entries sit; each view is reset to the
	 * default picture before its bitmap is recycled, so the view never draws a recycled bitmap.
	 */
	private void recycleMemory() {
		int i = 0;
		while (i < this.viewList.size() - 10) {
			try {
				this.viewList.get(i).setImageResource(R.drawable.album_default_item);
			} catch (Error e) {
				mLog.e("MusicListAdapter", e.toString());
			}
			this.viewList.remove(i);
			Bitmap b = this.bitmapList.get(i);
			if (!b.isRecycled()) {
				b.recycle();
			}
			this.bitmapList.remove(i);
			i++;
		}
	}

	public String getFilePath(String ID) {
		// Builds the cached PNG path from the directory made for the current media server's UDN
		// and the item ID, e.g. ID "42" gives ".../42.png".
		return CreatTempAlbumArt.createSDCardDir(MainActivity.UPNP_PROCESSOR.getCurrentDMSUdn()) + "/" + ID + ".png";
	}

	/**
	 * Caches the looked-up child views of one row so getView avoids repeated findViewById calls.
	 */
	static class ViewHolder {
		ImageView musicAddBtn;
		TextView song_big_title;
		ImageView song_pic;
		TextView song_sub_title;
		TextView song_title;
	}
}
