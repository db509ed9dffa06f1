/*
 * Base model for server-side entities. Scan validates a scanned address, fetches the entity by it
 * and records its type and address. createEntity, UpdateEntity and deleteEntity send POST or
 * DELETE requests and pass successful responses to the initFromJSON hook, which subclasses fill.
 * Failures go through setErrorCode, which turns a string resource id into errorMessage using the
 * stored context; HasError and getErrorMessage read that field. Equality and hashing depend only
 * on the class and ID.
 */
package com.velvidor.model;

import android.content.Context;
import android.text.TextUtils;

import com.velvidor.browser.v1.R;
import com.velvidor.contracts.IEntity;
import com.velvidor.contracts.IScannable;
import com.velvidor.enums.EntityTypes;
import com.velvidor.helpers.StringHelper;
import com.velvidor.utils.JSONParser;
import com.service.ServiceResponse;
import com.service.ServiceURL;

import java.io.Serializable;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Entity implements IScannable, IEntity, Serializable
{
	public String Address;
	public EntityTypes Type;
	/**
	 * getErrorMessage and HasError read the package-private errorMessage, not this public field.
	 */
	public String ErrorMessage;
	public boolean IsInit;
	int errorCode;
	String errorMessage;
	public int ID;
	/**
	 * Transient, so a deserialized entity has a null context until one is set again.
	 */
	protected transient Context context;

	public Entity()
	{
	}
	
	public Entity(Context _context)
	{		
		this.context = _context;
	}

	/**
	 * Fills the entity from the server's JSON; subclasses that are built from JSON override it.
	 */
	public void InitFromJSON(JSONObject json)
	{
	}

	@Override
	public void Scan(String address)
	{
		// Scan has three failure outcomes: an address rejected here gives error_code_1, a reply
		// whose success value is not "1" gives error_code_3, and a reply missing an expected key
		// gives error_code_2.
		if (StringHelper.CheckScannedString(address))
		{
			JSONParser jsonParser = new JSONParser();
			JSONObject json = jsonParser.JSONObjectFromUrlGet(ServiceURL
					.getEntityByIdURL(EntityTypes.Entity, address));
			try
			{
				// org.json's getString throws JSONException when the key is absent, so a reply
				// without the success key ends in the catch below.
				if (json.getString(ServiceResponse.KEY_SUCCESS) != null
						&& json.getString(ServiceResponse.KEY_SUCCESS).equals(
								"1"))
				{
					{
						this.Type = EntityTypes.fromString(json
								.getString("EType"));
						this.Address = json.getString("Address");
						this.IsInit = true;
					}
				} else
				{
					// Sets the message too, so HasError reports this failure.
					setErrorCode(R.string.error_code_3);
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
				this.IsInit = false;
				setErrorCode(R.string.error_code_2);
			}
		} else
		{
			this.IsInit = false;
			setErrorCode(R.string.error_code_1);
		}

	}


	@Override
	public String getErrorMessage()
	{
		return errorMessage;
	}

	public void setErrorMessage(String value)
	{
		this.errorMessage = value;
	}

	@Override
	public Boolean HasError()
	{
		return !TextUtils.isEmpty(errorMessage);
	}

	@Override
	public void setErrorCode(int code)
	{
		errorCode = code;
		errorMessage = StringHelper.getErrorMessage(errorCode, context);
	}
	
	/**
	 * Maps the server's code text to a message resource. "9" and "15" have their own; anything
	 * else, null included, falls back to error_code_2.
	 */
	public void setErrorCode(String code)
	{
		int c = R.string.error_code_2;
		if ("9".equals(code))
		{
			c = R.string.error_code_9;
		}
		else if ("15".equals(code))
		{
			c = R.string.error_code_15;
		}
		setErrorCode(c);
	}
	
	/**
	 * An id of 0 makes UpdateEntity post to the entity URL with an empty id.
	 */
	protected void createEntity(LocalUser user, List<NameValuePair> params, EntityTypes type)
	{
		UpdateEntity(user, params, type, 0);		
	}
	
	/**
	 * A positive id posts to that entity's URL, and zero or a negative id posts with an empty id.
	 * Status 200 or 201 hands the body to initFromJSON, and 400 stores the server's error text
	 * when the key is present. Any status other than 200 or 201, 400 included, ends with IsInit
	 * false.
	 */
	protected void UpdateEntity(LocalUser user, List<NameValuePair> params, EntityTypes type, int id)
	{
		JSONParser jsonParser = new JSONParser(user);
		JSONObject json; 
		if (id > 0)
		{
			json = jsonParser.JSONObjectFromUrlPost(ServiceURL.getEntityByIdURL(type, id), params);
		}
		else
		{
			json = jsonParser.JSONObjectFromUrlPost(ServiceURL.getEntityByIdURL(type, ""), params);			
		}
		switch (jsonParser.StatusCode)
		{
		case 200:
		case 201:
			initFromJSON(json, false);
			break;
		case 400:
			try
			{
				this.setErrorMessage(json.getString(ServiceResponse.KEY_ERROR_MSG));
			} catch (JSONException e)
			{
			}
			this.IsInit = false;
		default:
			this.IsInit = false;
			break;
		}		
	}
	
	protected void deleteEntity(LocalUser user, Entity entity)
	{
		JSONParser jsonParser = new JSONParser(user);
		// Addresses the entity by its Type and Address, not its ID; the status handling matches
		// UpdateEntity.
		JSONObject json = jsonParser.JSONObjectFromUrlDeleteSecure(ServiceURL.getEntityByIdURL(entity.Type, entity.Address));
		switch (jsonParser.StatusCode)
		{
		case 200:
		case 201:
			initFromJSON(json, false);
			break;
		case 400:
			try
			{
				this.setErrorMessage(json.getString(ServiceResponse.KEY_ERROR_MSG));
			} catch (JSONException e)
			{
			}
			this.IsInit = false;
		default:
			this.IsInit = false;
			break;
		}
	}
	
	/**
	 * Empty hook for subclasses; both callers in this class pass false for the flag.
	 */
	protected void initFromJSON(JSONObject json, boolean initWithoutReserences)
	{
		
	}
	
	protected transient LocalUser user;
	
	/**
	 * Keeps the first non-null user; later calls are ignored once user is set.
	 */
	protected void setLocalUser(LocalUser localUser)
	{
		if (user == null)
		{
			this.user = localUser;
		}
	}
	
    /**
     * Two entities are equal when they have the same class and ID, so two instances of one class
     * that both have ID 0 compare equal. hashCode returns ID, which keeps it consistent with this.
     */
    @Override
    public boolean equals(Object o) 
    {
    	boolean result = true;
        if (this != o)
        {
        	if ((o == null) || (getClass() != o.getClass())) 
        	{
        		result = false;
        	}
        	else
        	{
        		Entity entity = (Entity) o;

        		if (ID != entity.ID) 
        		{
        			result = false;
        		}
        	}
        }

        return result;
    }	
    
    @Override
    public int hashCode() 
    {
        return ID;
    }   

	public static String getEntityURL(String str)
	{
		// For example, "abc" yields serverURL followed by "Entity/abc".
		return ServiceURL.serverURL.concat("Entity/" ).concat(str);
	}	
	
	protected String setPropertyValue(String val)
	{
		// Turns null or empty input into "", so callers never store null.
		return StringHelper.isNullOrEmpty(val) ? "" : val;
	}

}
