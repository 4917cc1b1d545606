/*
 * Builds two dialogs once at construction: an about dialog showing the app version, a privacy
 * link, a licenses button and a tap counter, and a licenses dialog with a back button and a link
 * to the Cling project page. show() and show2() open them, and the licenses button on the first
 * dialog calls show2() so the second appears over it. Both show methods reset the shared
 * crash_btn_count. destoryDialog dismisses both dialogs and drops the references this object
 * holds.
 */
package com.dravovex.KEF_Remote.GUI;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class AboutDialog{
	private Context myCon;

	private Dialog About_Dialog = null;
	private Button about_dialog_back_button = null;
	private Button about_dialog_privacy_button = null;
	private Button about_dialog_licenses_button = null;

	private Dialog About_Dialog1 = null;
	private Button about_dialog_back_button1 = null;

	private Button crash_btn = null;
	private int crash_btn_count = 0;

	/**
	 * Style codes handed to ButtonChanged.setButtonFocusChanged to pick the style applied to a
	 * button there.
	 */
	private int BTN_CHANGE_STYLE_1 = 1;
	private int BTN_CHANGE_STYLE_2 = 2;
	private int BTN_CHANGE_STYLE_3 = 3;

	public AboutDialog(Context con)
	{
		myCon = con;
		crash_btn_count = 0;
		initDialog1();
		initDialog2();
	}

	public void initDialog1()
	{
		About_Dialog = new Dialog(myCon,R.style.about_dialog_style);
		About_Dialog.setContentView(R.layout.about_dialog);
		About_Dialog.setCanceledOnTouchOutside(false);

		PackageInfo pinfo = getPackageInfo(myCon);
        // When getPackageInfo falls back to an empty PackageInfo, versionName is null and the text
        // reads "Version null".
        final String ver = "Version"+" "+pinfo.versionName;

        TextView about_dialog_text3 = (TextView) About_Dialog.findViewById(R.id.about_dialog_text3);
        about_dialog_text3.setText(ver);

		about_dialog_back_button = (Button)About_Dialog.findViewById(R.id.title_back_btn);
		ButtonChanged.setButtonFocusChanged(about_dialog_back_button, BTN_CHANGE_STYLE_1);
		about_dialog_back_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				About_Dialog.dismiss();
			}
		});
		
		about_dialog_privacy_button = (Button)About_Dialog.findViewById(R.id.about_dialog_privacy_btn);
		// setFlags replaces all paint flags with the underline flag alone, so these buttons are
		// drawn as underlined text.
		about_dialog_privacy_button.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		about_dialog_privacy_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String uri = "http://international.vendor.example/app_dmc";
		        // ACTION_VIEW with an http URI hands the page to whichever activity handles web
		        // links.
		        Intent intent =  new Intent(Intent.ACTION_VIEW, Uri.parse(uri));    
		        myCon.startActivity(intent);
			}
		});
		
		about_dialog_licenses_button = (Button)About_Dialog.findViewById(R.id.about_dialog_licenses_btn);
		about_dialog_licenses_button.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		about_dialog_licenses_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				show2();
			}
		});
		// Taps are counted in crash_btn_count, which show() and show2() reset, so the count starts
		// over each time a dialog opens.
		crash_btn = (Button)About_Dialog.findViewById(R.id.crash_btn);
		crash_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				crash_btn_count++;
				// the tenth click deliberately crashes the app
				if(crash_btn_count == 10){
					crash_btn_count = 0;
					Toast.makeText(myCon, "make by J_Doe/ABC/XYZ hahahahahahahahahahaha!!!!!!!", Toast.LENGTH_LONG).show();
					String a = null;
					a.equals("a");
				}
			}
		});

		// The dialog has not been shown yet; this leaves it hidden until show() is called.
		About_Dialog.dismiss();
	}

	public void initDialog2()
	{
		About_Dialog1 = new Dialog(myCon,R.style.about_dialog_style);
		About_Dialog1.setContentView(R.layout.about_dialog1);
		About_Dialog1.setCanceledOnTouchOutside(false);

		// title_back_btn is looked up in this dialog's own layout, so it is a different button
		// from the one in About_Dialog.
		about_dialog_back_button1 = (Button)About_Dialog1.findViewById(R.id.title_back_btn);
		ButtonChanged.setButtonFocusChanged(about_dialog_back_button1, BTN_CHANGE_STYLE_1);
		about_dialog_back_button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				About_Dialog1.dismiss();
			}
		});
		
		Button about_dialog_cling_click = (Button)About_Dialog1.findViewById(R.id.about_dialog_cling_click);
		ButtonChanged.setButtonFocusChanged(about_dialog_cling_click, BTN_CHANGE_STYLE_3);
		about_dialog_cling_click.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "http://4thline.org/projects/cling/"; 
		        Intent i = new Intent(Intent.ACTION_VIEW); 
		        i.setData(Uri.parse(url)); 
		        myCon.startActivity(i);
			}
		});

		About_Dialog1.dismiss();
	}
	
	public void show()
	{
		// The isShowing check stops a second show() call from re-showing a visible dialog and
		// resetting the tap count partway through.
		if(About_Dialog == null || !About_Dialog.isShowing())
		{
			crash_btn_count = 0;
			About_Dialog.show();
		}
	}

	public void show2()
	{
		if(About_Dialog1 == null || !About_Dialog1.isShowing()) {
			// Resetting here too means opening the licenses dialog restarts the count toward ten.
			crash_btn_count = 0;
			About_Dialog1.show();
		}
	}

	public void destoryDialog()
	{
		if(About_Dialog != null)
		{
			About_Dialog.dismiss();
		}
		if(About_Dialog1 != null)
		{
			About_Dialog1.dismiss();
		}
		// Clearing these fields and myCon drops this object's references to the Context and views
		// once the dialogs are dismissed.
		About_Dialog = null;
		about_dialog_back_button = null; 
		about_dialog_licenses_button = null; 
		About_Dialog1 = null;
		about_dialog_back_button1 = null; 
		myCon = null;
	}
	
	private PackageInfo getPackageInfo(Context context) {
		// Flag 0 asks only for basic package info; NameNotFoundException is swallowed and an empty
		// PackageInfo is returned, so callers never get null.
		PackageInfo info = null;   
        try {   
        	info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);   
        } catch (PackageManager.NameNotFoundException e){       
        }
        if(info == null) info = new PackageInfo();
        return info;
	}

}
