/*
 * Models a seller's catalog: its identity fields, categories and a paged product list loaded from
 * the server. Constructors create the category list, then either set a name or parse a JSON
 * response, which is fetched by address when scanning; each parse replaces the product list with
 * an empty one. Further pages arrive through addProductsToList, getCatalogUrl computes the next
 * offset from how many products are already held, and isProductListFullyLoaded is set once a short
 * page arrives. getProductList hides out-of-stock items unless protected access is asked for.
 */
package com.velvidor.model;

import android.content.Context;

import com.velvidor.browser.v1.R;
import com.velvidor.enums.EntityTypes;
import com.velvidor.helpers.JSONHelper;
import com.velvidor.utils.AppSettings;
import com.velvidor.utils.JSONParser;
import com.google.gson.JsonArray;
import com.service.ServiceResponse;
import com.service.ServiceURL;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Catalog extends Entity implements Serializable{

	public Boolean IsDefault;
	public Seller Seller;
	public String Name;
	public ArrayList<CatalogCategory> Categories;
	private ArrayList<Product> ProductList;
	private int productCount;
	/**
	 * Once true it stays true for this object; nothing here resets it.
	 */
	public boolean isProductListFullyLoaded;

	public void clearProductList(){
		if(ProductList != null){
			this.ProductList.clear();
		}
	}

	/**
	 * Unprotected callers get a new list of in-stock products only, e.g. three loaded with one out
	 * of stock gives two; protected callers get the backing list itself, so their changes affect
	 * the catalog. Requires ProductList to have been set by a successful JSON parse.
	 */
	public ArrayList<Product> getProductList(Boolean isProtected) {
		ArrayList<Product> list = null;
		if(!isProtected){
			list = new ArrayList<Product>();
			for (int i = 0; i < this.ProductList.size(); i++) {
				if(this.ProductList.get(i).InStock){
					list.add(this.ProductList.get(i));
				}
			}
		} else {
			list = this.ProductList;
		}

		return list;
	}
	public int getProductCount() {
		return this.productCount;
	}
	/**
	 * A non-numeric string throws NumberFormatException, which InitFromJSON does not catch.
	 */
	public void setProductCount(String productCount) {
		this.setProductCount(Integer.parseInt(productCount));
	}
	public void setProductCount(int productCount) {
		this.productCount = productCount;
	}
	//initialize object
	private void Init()
	{
		Categories = new ArrayList<CatalogCategory>();
	}
	//constructor - new catalog
	public Catalog()
	{
		Init();
		IsDefault=false;
	}

	//constructor - new catalog by name
	public Catalog(String name)
	{
		Init();
		Name = name;
	}

	//constructor - catalog based on scanned entity
	public Catalog(Entity e, Context context)
	{
		Init();
		FillObject(e.Address, context, false);
	}
	public Catalog(JSONObject json)
	{
		Init();
		InitFromJSON(json, null);
	}
	public Catalog(JSONObject json, Boolean shouldInitSeller)
	{
		Init();
		InitFromJSON(json, null);
	}
	public Catalog(JSONObject json, Context context, Boolean shouldInitSeller)
	{
		Init();
		InitFromJSON(json, context, shouldInitSeller);
	}

	@Override
	public void Scan(String address) {
		// Scanning fetches by address with no context, so no seller context is available and
		// nothing is saved as the current catalog.
		FillObject(address, null, true);
	}
	
	private void FillObject(String address, Context context, Boolean shouldInitSeller)
	{
		JSONParser jsonParser = new JSONParser();
		JSONObject json = jsonParser.JSONObjectFromUrlGet(ServiceURL.
				getEntityByIdURL(EntityTypes.Catalog,address));
		InitFromJSON(json, context, shouldInitSeller);
	}
	private void InitFromJSON(JSONObject json, Context context)
	{
		InitFromJSON(json, context, false);
	}
	public List<Product> addProductsToList(JsonArray jsonArray){
		ArrayList<Product> products = new ArrayList<Product>();
		// Converts the Gson array to an org.json array so the Product constructor can read it.
		JSONArray json = JSONHelper.getArrayFromString(jsonArray.toString());

		try {
			for (int i = 0; i < json.length(); i++) {
				JSONObject item = json.getJSONObject(i);
				Product p = new Product(item, true);
				products.add(p);
			}


		} catch (JSONException e){
			e.printStackTrace();
		};

		// A page shorter than catalogListPageSize means the server has no more products; a full
		// page leaves the flag as it was, so another page can be requested.
		if(products.size() < AppSettings.catalogListPageSize){
			this.isProductListFullyLoaded = true;
		}

		this.ProductList.addAll(products);

		return products;
	}
	public void setProductList(JsonArray jsonArray){

		// Clears first so the list holds only the given page; requires ProductList to be non-null.
		ProductList.clear();
		addProductsToList(jsonArray);

	}

	/**
	 * Only acts when the success key equals "1". Categories, made by every constructor, is
	 * cleared rather than created here. With a context, the raw JSON is also saved as the current
	 * catalog.
	 */
	private void InitFromJSON(JSONObject json, Context context, Boolean shouldInitSeller)
	{
		//initalize from JSON object
		try {
			//check if JSON is valid
			if(json.getString(ServiceResponse.KEY_SUCCESS)!=null
					&& json.getString(ServiceResponse.KEY_SUCCESS).equals("1")){
				// A missing key makes getString throw, jumping to the catch with IsInit false and
				// error code 2, while fields read so far keep their values.
				Type = EntityTypes.fromString(json.getString("EType"));
				Address = json.getString("Address");
				Name = json.getString("Name");
				ID = Integer.parseInt(json.getString("ID"));
				this.setProductCount(json.getString("ProductCount"));
				IsInit=true;
				IsDefault = json.getBoolean("IsDefault");
				//init products list
				ProductList = new ArrayList<>();
				//init categories list
				Categories.clear();
				if(JSONHelper.IsNodeExist(json, "Categories"))
				{
					// get an array
					JSONArray json_catalog_categories = json.getJSONArray("Categories");
			        // looping through categories
			        for(int i = 0; i < json_catalog_categories.length(); i++)
					{
			        	JSONObject c = json_catalog_categories.getJSONObject(i);
			        	CatalogCategory cc = new CatalogCategory(c);
						Categories.add(cc);
					}
				}

				// The seller is parsed only when requested and when the node is present and not
				// JSON null.
				if(shouldInitSeller && json.has("Seller") && !json.isNull("Seller"))
				{
					JSONObject json_seller = json.getJSONObject("Seller");
					if (json_seller != null)
					Seller = new Seller(json_seller, context);
				}
				if(context != null) {
					CatalogGlobal.setCurrentCatalog(context, json);
				}
			}
			else
			{
				setErrorCode(R.string.error_code_3);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			IsInit=false;
			setErrorCode(R.string.error_code_2);
		}
	}
	//get categories list
	public List<String> getCategories()
	{
		List<String> ret = new ArrayList<String>();
		if(Categories!=null)
		{
			for (int i = 0; i < Categories.size(); i++) {
				ret.add(Categories.get(i).Name);
			}
		}
		return ret;
	}
	//get category object by its name
	public CatalogCategory findCategoryByName(String name)
	{
		if(Categories!=null)
		{
			for (int i = 0; i < Categories.size(); i++) {
				// Comparison ignores case and returns the first match, or null when none match.
				if(Categories.get(i).Name.equalsIgnoreCase(name))
					return Categories.get(i);
			}
		}
		return null;
	}
	//get product list
	public List<String> getProducts()
	{
		List<String> ret = new ArrayList<String>();
		if(ProductList!=null)
		{
			for (int i = 0; i < ProductList.size(); i++) {
				ret.add(ProductList.get(i).Name);
			}
		}
		return ret;
	}
	//add new category to temp array
	public void AddNewCategory(String categoryName)
	{
		if(Categories==null) Categories = new ArrayList<CatalogCategory>();
		// The duplicate check ignores case, so adding "shoes" after "Shoes" does nothing.
		if(!isCategoryExists(categoryName))
			Categories.add(new CatalogCategory(categoryName));
	}
	//checking if category exists in array
	private boolean isCategoryExists(String categoryName)
	{
		for (int i = 0; i < Categories.size(); i++) {
			if(categoryName.equalsIgnoreCase(Categories.get(i).Name))
				return true;
		}
		return false;
	}
	//remove category from temp array by its name
	public void DeleteNewCategory(String categoryNameToDelete)
	{		
		for (int i = 0; i < Categories.size(); i++) {
			if(categoryNameToDelete.equalsIgnoreCase(Categories.get(i).Name))
				Categories.remove(i);
		}
	}

	public static String getCatalogUrl(ScannedCatalog currentCatalog,
			boolean isProtected) {
		int currentRowIndex = 0;
		int pageSize = AppSettings.catalogListPageSize;

				// The offset is the number of products already loaded, so with 40 held the next
				// request starts at row 40; the page size is the same in both cases.
				if(currentCatalog.getCatalog().ProductList != null
				&& currentCatalog.getCatalog().ProductList.size() > 0){
					currentRowIndex = currentCatalog.getCatalog().ProductList.size();
					pageSize = AppSettings.catalogListPageSize;
				}

		// Produces serverURL + the Catalog type text + "/" + address + "/" + offset + "/" + page
		// size + "/" + true or false.
		String url = ServiceURL.serverURL
				.concat(EntityTypes.Catalog.getText()).concat("/")
				.concat(currentCatalog.getCatalog().Address).concat("/")
				.concat(String.valueOf(currentRowIndex)).concat("/")
				.concat(String.valueOf(pageSize)).concat("/")
				.concat(String.valueOf(isProtected));

		return url;
	}
}
