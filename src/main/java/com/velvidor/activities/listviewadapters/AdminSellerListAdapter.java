/*
 * Renders the admin list of sellers. Each row shows the seller's name, how long ago the user was
 * last active, a pair of buttons that toggle the seller's ad flag, and a blinking report-abuse
 * button when the seller has an active abuse report. A tap on either ad button changes the Seller
 * object in place, swaps which button is shown, and then calls saveSeller. saveSeller posts the
 * updated seller to the server with the local user's credentials and shows progress while the
 * request runs.
 */
package com.velvidor.activities.listviewadapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.velvidor.browser.v1.R;
import com.velvidor.helpers.ControlHelper;
import com.velvidor.helpers.DateTimeHelper;
import com.velvidor.helpers.DialogHelper;
import com.velvidor.helpers.HttpResponseHelper;
import com.velvidor.model.LocalUser;
import com.velvidor.model.Seller;
import com.velvidor.utils.SecurityHelper;
import com.velvidor.utils.Utils;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.libcore.RawHeaders;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.List;

public class AdminSellerListAdapter extends ArrayAdapter<Seller>
{

	Context 			context;
	int 				resource;
	List<Seller> 		values;
	/**
	 * The user whose login and password go into the Authorization header of each save request; it
	 * is also passed to the abuse-report dialog.
	 */
	LocalUser localUser;
	
    /**
     * Holds the row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    static class ViewHolder 
    {
        TextView tvBusinessName;
        Button btnSetAdOn, btnSetAdOff;
        Button btnReportAbuse;
        TextView tvLastActivity;
    }		
 	
	public AdminSellerListAdapter(Context cntx, int resource_id, List<Seller> list, LocalUser user)
	{
		super (cntx, resource_id, list);
		context = cntx;
		resource = resource_id;
		values = list;
		localUser = user;
	}
      
  @Override
   public View getView(int position, View convertView, ViewGroup parent) 
  {
    
	View rowView = convertView;
	ViewHolder holder;
	
	// A null convertView means there is no row to recycle, so one is inflated and its holder is
	// attached. Otherwise the holder stored earlier by setTag is reused.
	if(rowView == null)
	{
		LayoutInflater inflater = 
			      (LayoutInflater)	context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rowView = inflater.inflate(resource, parent, false);
					
		holder = new ViewHolder();
		holder.tvBusinessName = (TextView) rowView.findViewById(R.id.tvBusinessName);
		holder.btnSetAdOn = (Button) rowView.findViewById(R.id.btnSetAdOn);
		holder.btnSetAdOff = (Button) rowView.findViewById(R.id.btnSetAdOff);
		holder.btnReportAbuse = (Button) rowView.findViewById(R.id.btnReportAbuse);
		holder.tvLastActivity = (TextView) rowView.findViewById(R.id.tvLastActivity);
		rowView.setTag(holder);
	}
	else
	{
		holder = (ViewHolder) rowView.getTag();
	}

    
    final Seller seller = values.get(position);
    
    holder.tvBusinessName.setText(seller.Name);
    holder.tvLastActivity.setText(DateTimeHelper.getRelatedDays(seller.getLastUserActivity()));
    
    // Only one of the two ad buttons is visible at a time: On when the seller is an ad, Off
    // otherwise.
    holder.btnSetAdOff.setVisibility(seller.getIsAd() ? View.GONE : View.VISIBLE);
	holder.btnSetAdOn.setVisibility(seller.getIsAd() ? View.VISIBLE : View.GONE);
	
	// The click listeners below need a final reference to the holder, so it is copied here.
	final ViewHolder finalHolder = holder;
	
    // Listeners are attached again on every bind because rows are recycled, and each one captures
    // the seller at this position. A tap on On clears the ad flag, swaps the buttons and saves, so
    // the row changes before the request is sent.
    holder.btnSetAdOn.setOnClickListener(new View.OnClickListener() 
    {    				
	public void onClick(View v) {
			seller.setIsAd(false);
			finalHolder.btnSetAdOn.setVisibility(View.GONE);
			finalHolder.btnSetAdOff.setVisibility(View.VISIBLE);
			saveSeller(seller);
		}
	});

    // The report button blinks: alpha fades from 1 to 0 and back, 500 ms each way, until the
    // animation is cleared.
    if (seller.hasActiveReportAbuse())
    {
		Animation animation = new AlphaAnimation(1, 0); // Change alpha from fully visible to invisible
	    animation.setDuration(500); // duration - half a second
	    animation.setInterpolator(new LinearInterpolator()); // do not alter animation rate
	    animation.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
	    animation.setRepeatMode(Animation.REVERSE); // Reverse animation at the end so the button will fade back in     
	    holder.btnReportAbuse.startAnimation(animation);
    	holder.btnReportAbuse.setVisibility(View.VISIBLE);
    	holder.btnReportAbuse.setOnClickListener(new View.OnClickListener() 
	    {    				
		public  void onClick(View v) {
			DialogHelper.showReportAbuseList(context, seller, localUser);
    		}
    	});
    }
    else
    {
    	// Clearing the animation stops a recycled row from blinking if it last showed a seller
    	// with an active report.
    	holder.btnReportAbuse.setVisibility(View.GONE);
    	holder.btnReportAbuse.clearAnimation();
    }    

    
    // A tap on Off sets the ad flag, swaps the buttons and saves, the reverse of the On listener.
    holder.btnSetAdOff.setOnClickListener(new View.OnClickListener() {
		
		public void onClick(View v) {			
			seller.setIsAd(true);			
			finalHolder.btnSetAdOff.setVisibility(View.GONE);
			finalHolder.btnSetAdOn.setVisibility(View.VISIBLE);
			saveSeller(seller);
			}
		});        
   
    // The row is white when the privacy switch is off and pale green otherwise.
    rowView.setBackgroundColor(seller.PrivacySwitchOff ? Color.WHITE : 
    		context.getResources().getColor(R.color.PALEGREEN));
    
    
    return rowView;
    
  }
  
  	/**
  	 * Sends the whole seller as a JSON body in a POST to its update URL, with an Authorization
  	 * header that SecurityHelper builds from the local user's login and password. With no network
  	 * it only shows the network error message.
  	 */
  	private void saveSeller(Seller seller)
	{
		if (Utils.isNetworkAvailable(context))
		{
			final ProgressDialog progressDialog = ControlHelper.showCustomDialog(context, R.string.updating);						

			Ion.with(context)
			.load("POST", seller.getSellerUpdateUrl())
			.setHeader("Authorization", SecurityHelper.getB64Auth(localUser.Login, localUser.Password))
			.setJsonObjectBody(seller)
			.asJsonObject()
			.withResponse()
			.setCallback(new FutureCallback<Response<JsonObject>>()
			{							
					public void onCompleted(Exception e,
							Response<JsonObject> result)
					{	
						
					// The dialog is dismissed before the result is checked, so it closes on
					// success and on failure alike.
					progressDialog.dismiss();
					// A transport error shows a toast; otherwise the response headers go to
					// HttpResponseHelper to handle the status.
					if (e != null )
					{
						ControlHelper.getToast(context, R.string.error_code_10);
					}
					else
					{
						RawHeaders status = result.getHeaders();
						HttpResponseHelper.checkUserResponseCode(status, context);
					}
					}
			});
		}
		else
		{
			Utils.showMessage(context, context.getResources().getString(R.string.err_network));
		}
}  

  
  
}
