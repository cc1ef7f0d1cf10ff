/*
 * Intercepts URIs handed to this activity and checks each one for '*', '#' or its percent-encoded
 * form "%23". A URI without them is forwarded straight to another dialer. A URI with them first
 * gets a warning dialog whose Call button forwards it and whose Cancel button or dismissal closes
 * the activity. Forwarding runs dialer, then find_dialer, then rundialer, then dialertry, and the
 * field u keeps the URI so the dialog listeners can reach it after onCreate returns. Without
 * intent data, an info screen and a hint dialog are shown instead.
 */
package org.pelrario.telstop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

public class TelStop extends Activity {
	
	Uri u;
	int mal;//1 = yes
	
	/**
	 * Ends the activity after a call has been forwarded or the warning was cancelled.
	 */
	public void stopme() {
		finish();
		super.onStop();
	}
	
	/**
	 * Returns the first ACTION_DIAL handler whose activity name lacks "TelStop", so a forwarded
	 * call is not routed back here. Returns null when no such handler exists, for example when
	 * this app is the only match.
	 */
	public ActivityInfo find_dialer() {
		Intent test = new Intent(Intent.ACTION_DIAL);
		PackageManager pm = this.getPackageManager();
		List<ResolveInfo> ri = pm.queryIntentActivities(test, 0);
		Iterator<ResolveInfo> it = ri.iterator();
		while (it.hasNext()) {
			ResolveInfo r = it.next();
			// skip ourselves, take the first other dialer
			if (r != null && r.activityInfo != null) {
				if (!r.activityInfo.name.contains("TelStop")) {
					return r.activityInfo;
				}
			}
		}
		return null;
	} 
	
	/**
	 * A null act passes null names, which makes dialertry fall back to a chooser.
	 */
	public int rundialer(Uri u, ActivityInfo act) {
		if (act != null) {
			return dialertry(u, act.packageName, act.name);
		} else {
			return dialertry(u, null, null);
		}
	}
	
	public int dialer(Uri u) {
		ActivityInfo act = find_dialer();
		return rundialer(u, act);
	}
	
	/**
	 * Returns 1 if startActivity did not throw and 0 if it threw, with the exception logged. An
	 * explicit component is set only when both names are non-null.
	 */
	public int dialertry(Uri u, String cn1, String cn2) {
		try {
			Intent ni = new Intent(Intent.ACTION_VIEW);
			if (cn1 != null && cn2 != null) {
				ni.setComponent(new ComponentName(cn1, cn2));
			}
			ni.setData(u);
			// NEW_TASK lets the started dialer outlive this activity, which finishes right after.
			ni.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (cn1 != null && cn2 != null) {
				startActivity(ni);
			} else {
				Intent ic = Intent.createChooser(ni, "Select Dialer to call:\n\t" + u.toString());
				startActivity(ic);
			}
			return 1;
		} catch (Exception e1) {
			Log.w("TelStop", e1.toString());
			return 0;
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        u = null;
        mal = 1;
        
		TextView t = null;
		AlertDialog alertDialog = null;
		Intent i = getIntent();
		if (i != null) {
			u = i.getData();
			if (u != null) {
				String uri = u.toString();
				// For example, "tel:*123" triggers the warning, while "tel:5551234" is forwarded
				// at once with no UI.
				if (uri.contains("*") || uri.contains("#") || uri.contains("%23")) {
					alertDialog = new AlertDialog.Builder(TelStop.this).create();
					alertDialog.setTitle("TelStop - WARNING");
					alertDialog.setIcon(R.drawable.icon);
					alertDialog.setMessage("Likely Malicious\n\t" + uri);
					
					alertDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							stopme();
						}
					});
					
					alertDialog.setCancelable(true);
					alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							stopme();
						}
					});
					
					alertDialog.setButton2("Call", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Reads the field u, assigned above, because the listener runs after
							// onCreate has returned.
							dialer(u);
							stopme();
						}
					});
					
					alertDialog.setCanceledOnTouchOutside(true);
					alertDialog.show();
				} else {
					dialer(u);
					stopme();
				}
			}
		}
		// Reached when the activity is opened without a URI, such as from the launcher.
		if (i == null || u == null) {
            setTheme(android.R.style.Theme);
            setContentView(R.layout.main);
            
            t = findViewById(R.id.textview1);
	        String info = new String(
	        		"Tel URI catcher v1.9\n" +
	        		"by Jordan Blake\n" +
	        		"http://www.telstop.example/security/telstop/\n" +
	        		"\n" +
	        		"this is the quick fix for people who can't update\n" +
	        		"\n" +
	        		"this version includes:\n" +
	        		"\tdisplay URI details\n" +
	        		"\tminimized required permissions\n" +
	        		"\tcatch apps using TEL\n" +
	        		"\ttransparent mode (user friendly)\n" +
	        		"\tHTC support\n" +
	        		"\tfind dialer\n" +
	        		"\n" +
	        		"\n" +
	        		"Greetings Sam :-)");
	        t.setText(info);
	         
            alertDialog = new AlertDialog.Builder(TelStop.this).create();
			alertDialog.setTitle("TelStop");
			alertDialog.setIcon(R.drawable.icon);
			alertDialog.setMessage("Just set TelStop as the default action " +
					"and you will only see it when it detects a malicious looking URL");
			
			// Ok only dismisses the dialog and leaves the info screen open.
			alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					//NOP
				}
			});
			alertDialog.setCanceledOnTouchOutside(true);
			alertDialog.show();
		}
    }
}
