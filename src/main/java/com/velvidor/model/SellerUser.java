/*
 * Represents a seller user: account fields, a role, and the sellers the account manages, filled
 * from the service's user reply. The three initUser overloads turn a Gson object or a JSON string
 * into an org.json object for the main version. That version checks the success flag before
 * replacing the fields and rebuilding the seller list. Static helpers build the user, login,
 * password-reset, code-check and password-change URLs, encoding each caller-supplied path segment
 * with Uri.encode.
 */
package com.velvidor.model;

import android.content.Context;
import android.net.Uri;

import com.velvidor.browser.v1.R;
import com.velvidor.enums.EntityTypes;
import com.velvidor.enums.UserRoles;
import com.velvidor.helpers.JSONHelper;
import com.google.gson.JsonObject;
import com.service.ServiceResponse;
import com.service.ServiceURL;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SellerUser extends Entity implements Serializable{

	public String userName;
	public String email;
	public String password;
	public UserRoles role;
	
	/**
	 * Returns a seller only when the account has exactly one; with none or several it returns
	 * null.
	 */
	public Seller getUserSeller(){
		return (Sellers != null && Sellers.size() == 1) ? Sellers.get(0) : null;
	}
	
	/**
	 * Replaces the list with this one seller. Requires Sellers to exist, which only the context
	 * constructors guarantee.
	 */
	public void setSeller(Seller seller){
		Sellers.clear();
		Sellers.add(seller);
	}
	
	public boolean IsInRole(UserRoles r){
		return role == r;
	}
	
	public boolean isNotInRole(UserRoles r){
		return role != r;
	}
	
	public ArrayList<Seller> Sellers;
	
	public SellerUser(Context context){
		this.context = context;
		Sellers = new ArrayList<Seller>();
	}
	
	public SellerUser(JSONObject json, Context context){
		this(context);
		initUser(json);
	}
	
	public SellerUser(){}

	/**
	 * Needs the context constructor, since Sellers is cleared and each Seller is built with the
	 * stored context. A reply whose success flag is not "1" marks the user uninitialized without
	 * an error code. Malformed JSON sets error_code_2.
	 */
	public void initUser(JSONObject json){
		try {	
			if (json.getString(ServiceResponse.KEY_SUCCESS) != null && json.getString(ServiceResponse.KEY_SUCCESS).equals("1") ){
			    
				Address = json.getString("Address");
				userName =  json.getString("UserName");
				email =  json.getString("Email");
				ID = Integer.parseInt(json.getString("ID"));
				Type = EntityTypes.fromString(json.getString("EType"));
				role = UserRoles.fromString(json.getString("Role"));
				// The list is rebuilt rather than appended to, so repeated initialization never
				// duplicates sellers. With no Sellers node it ends up empty.
				Sellers.clear();
				
				if (JSONHelper.IsNodeExist(json,"Sellers") ){
					JSONArray json_sellers = json.getJSONArray("Sellers");
					for (int i = 0; i < json_sellers.length(); i++) {
						JSONObject item = json_sellers.getJSONObject(i);
						Seller seller = new Seller(item, context);
						Sellers.add(seller);
				    }
				}
				IsInit = true;
			}
			else{
				IsInit = false;								
			}			
		} catch (JSONException e) {
			e.printStackTrace();
			IsInit = false;
			setErrorCode(R.string.error_code_2);			
		}
	}
	
	public Seller getSellerById(int id){
		if(Sellers != null){
			for(Seller seller : Sellers){
				if(seller.ID == id){
						return seller;
				}				
			}
		}

		return null;
	}

	/**
	 * An unparsable string is only logged and leaves the user unchanged.
	 */
	public void initUser(String jsonString){
		JSONObject json;
		try {
			json = new JSONObject(jsonString);
			initUser(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
				
	}
		
	public String getUserUrl(){
		return ServiceURL.serverURL.concat(EntityTypes.SellerUser.getText()).concat("/").concat(String.valueOf(this.ID));		
	}

	public void initUser(JsonObject result) {
		initUser(result.toString());		
	}

	/**
	 * Sets the context only once; a later call never replaces an existing one.
	 */
	public void setContext(Context _context){
		if (context == null){
			context = _context;
		}				
	}
	
	public static String getUrl(){
		return ServiceURL.serverURL.concat(EntityTypes.SellerUser.getText()).concat("/");
	}
	
	public static String[] getUserRoles() {
		String[] roles = new String[] { UserRoles.Admin.getName(), UserRoles.Orders_Only.getName(),
				UserRoles.Products_Only.getName() };
		return roles;
	}
	//find order by order address;
	public Order findOrder(String address){
		// Precondition: the user has exactly one seller; otherwise getUserSeller returns null and
		// this throws. Returns the first order whose address matches, or null.
		List<Order> orders = getUserSeller().getOrdersAll();
		for(Order order : orders){
			if(order.Address.equals(address)){
				return order;
			}
		}
		return null;
	}
	
	public static String getLoginUrl(){
		return ServiceURL.serverURL.concat("login").concat("/");
	}
	
	/**
	 * Uri.encode keeps a login such as "a b/c" inside one path segment as a%20b%2Fc.
	 */
	public static String getPasswordResetUrl(String login){
		return ServiceURL.serverURL.concat(EntityTypes.SellerUser.getText()).concat("/").concat(Uri.encode(login)).concat("/ResetPassword/");
	}
	
	public static String getCheckCodeUrl(String code, String login){
		return ServiceURL.serverURL.concat(EntityTypes.SellerUser.getText()).concat("/").concat(Uri.encode(login)).concat("/CheckCode/").concat(Uri.encode(code)).concat("/");
	}
	
	/**
	 * The token and new password are encoded like the login, so characters such as / or ? cannot
	 * change the path.
	 */
	public static String getChangePasswordUrl(String token, String login, String newPassword){
		return ServiceURL.serverURL.concat(EntityTypes.SellerUser.getText()).concat("/").concat(Uri.encode(login)).concat("/ChangePassword/").concat(Uri.encode(token)).concat("/NewPassword/").concat(Uri.encode(newPassword)).concat("/");
				
	}
}
