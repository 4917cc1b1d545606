/*
 * Turns a list of device maps into list rows, each with a name, an icon and a check mark. Each map
 * carries Friendly_Name, Image_Uri, Type_Urn, UDN, Type_Name and, for online servers, a Boolean
 * under "change". whichList decides whether the check mark follows the current renderer or the
 * current server held by MainActivity.UPNP_PROCESSOR, and remote icons go through ImageLoader.
 * getItem returns the position itself, so callers index the map list they passed in. StringTOByte
 * is a static helper that uses no adapter state.
 */
package com.dravovex.KEF_Remote.GUI;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravovex.KEF_Remote.UPNPServer.CreatMediaServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import org.teleal.cling.model.types.UDN;

public class DeviceListAdapter extends BaseAdapter {
	public Context myCon = null;
	private ArrayList<HashMap> deviceinfo = null;
	/**
	 * getView chooses its check-mark logic by comparing whichList with these two values.
	 */
	public int MediaRenderer = 0;
	public int MediaServer = 1;
	private int MAX_ICON_SIZE = 240 * 240;
	
	private ImageLoader mImageLoader;
	public int whichList;
	public DeviceListAdapter(Context con,ArrayList<HashMap> deviceinfo,int which){
		myCon = con;
		this.deviceinfo = deviceinfo;
		mImageLoader = new ImageLoader(myCon,MAX_ICON_SIZE);
		whichList = which;
	}
	@Override
	public int getCount() {
		return deviceinfo.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is not reused, so no image or
		// check state carries over between rows.
		View view = LayoutInflater.from(myCon).inflate(R.layout.device_list, null);
		TextView speaker_text = (TextView) view.findViewById(R.id.speaker_name);
		speaker_text.setText((String)deviceinfo.get(position).get("Friendly_Name"));

		ImageView speaker_icon = (ImageView) view.findViewById(R.id.object_list_item);
		// Both list kinds start with the same default icon, which the Image_Uri step below may
		// replace.
		if(whichList == MediaRenderer){
		    speaker_icon.setImageResource(R.drawable.device_item);
		}else if(whichList == MediaServer){
			speaker_icon.setImageResource(R.drawable.device_item);
		}

		URI Image_Uri = (URI)deviceinfo.get(position).get("Image_Uri");
		String Type_Urn = (String)deviceinfo.get(position).get("Type_Urn");

		if(Image_Uri != null){
			// A URI equal to CreatMediaServer.IconURI is shown from a bundled drawable instead of
			// being loaded through ImageLoader.
			if(Image_Uri.equals(CreatMediaServer.IconURI))
			{
				speaker_icon.setImageResource(R.drawable.kef_media_server_icon_120);
			}
			else
			mImageLoader.DisplayImage(Image_Uri.toString(), Type_Urn, speaker_icon, false);
		}
		
		ImageView chebox_pic = (ImageView) view.findViewById(R.id.chebox_pic);
		chebox_pic.setImageResource(R.drawable.checkbox_false1);

		UDN curUdn = (UDN) deviceinfo.get(position).get("UDN");

		boolean isOnlineServer = false;
		String typeName = (String) deviceinfo.get(position).get("Type_Name");
		// Type_Name is matched exactly, so any other spelling or case falls through to the
		// renderer and server branches.
		if(typeName.equals("Internet Radio") ||typeName.equals("Online Music") ){
			isOnlineServer = true;
		}
		if(isOnlineServer){
			// online servers show their own switch state
			boolean isChange = (Boolean)deviceinfo.get(position).get("change");
			if(isChange){
				chebox_pic.setImageResource(R.drawable.checkbox_ture1);
			}else{
				chebox_pic.setImageResource(R.drawable.checkbox_false1);
			}
		}else if(whichList == MediaRenderer){
			// display the current renderer
			if(MainActivity.UPNP_PROCESSOR.getCurrentDMR() == null){
				chebox_pic.setImageResource(R.drawable.checkbox_false1);
			}else{
			    UDN currentDMRUdn = MainActivity.UPNP_PROCESSOR.getCurrentDMR().getIdentity().getUdn();
			    // The check mark is set only on a UDN match, and other rows keep the unchecked
			    // image set above; with renderers A and B and B current, only B's row shows
			    // checkbox_ture1.
			    if(curUdn.equals(currentDMRUdn)){
			    	chebox_pic.setImageResource(R.drawable.checkbox_ture1);
			    }
			}
		}else if(whichList == MediaServer){
			// display the current server
			if(MainActivity.UPNP_PROCESSOR.getCurrentDMS() == null){
				chebox_pic.setImageResource(R.drawable.checkbox_false1);
			}else{
				UDN currentDMSUdn = MainActivity.UPNP_PROCESSOR.getCurrentDMS().getIdentity().getUdn();
				if(curUdn.equals(currentDMSUdn)){
					chebox_pic.setImageResource(R.drawable.checkbox_ture1);
				}
			}
		}
		return view;
	}
	/**
	 * Copies in.getBytes() in the platform default charset through streams in chunks of
	 * in.length() bytes, so the result holds the same bytes as getBytes. For "abc" the buffer is 3
	 * bytes, one read returns 3 and the next returns -1. Two characters that encode to four bytes
	 * are read as two chunks of two.
	 */
	public static byte[] StringTOByte(String in) throws IOException{
	        ByteArrayInputStream is = new ByteArrayInputStream(in.getBytes());
	        int buff = in.length();
	        byte[] data = new byte[buff];
	        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
	        int rc;
	        while((rc = is.read(data, 0, in.length())) != -1){
	        	outStream.write(data,0,rc);
	        }
	        return outStream.toByteArray();
	    }
}
