/*
 * Wraps a catalog for the buyer list and turns its products into one flat list: uncategorized
 * products first, then each category's products after a header entry. The list is built on first
 * request and cached until a caller asks for a new one or clear drops it. The isProtected flag
 * chosen at construction is passed to the catalog each time products are read. One list fragment
 * is created lazily per instance and given this object.
 */
package com.velvidor.model;

import com.velvidor.fragments.BuyerListFragment;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

public class ScannedCatalog {

	private Catalog catalog;
	private BuyerListFragment fragment;
	private String tag;
	private List<Product> list;
	private boolean isProtected;	
	private Seller seller;
	private final String NO_CATEGORY = "No category";
	
	public ScannedCatalog(Catalog catalog, Seller seller, boolean isProtected){
		this.catalog = catalog;
		this.tag = catalog.Name.toLowerCase();
		this.isProtected = isProtected;
		setSeller(seller);
	}

	public ScannedCatalog(Catalog catalog, boolean isProtected){
		this.catalog = catalog;
		this.tag = catalog.Name.toLowerCase();
		this.isProtected = isProtected;
	}
	
	public Catalog getCatalog(){
		return catalog;
	}
	
	/**
	 * Passing isNew rebuilds the list from the catalog's current products even when one is cached.
	 */
	public List<Product> getList(boolean isNew){
		if (list == null || isNew){
			list = generateList();
		}
		return list;
	}
		
	public String getTag(){
		return tag;
	}
	
	/**
	 * Empties the cached list in place, so any caller holding it sees it empty. The next getList
	 * without isNew returns that same empty list.
	 */
	public void clearProductList() {
		if (list != null) {
			list.clear();
		}		
	}
	
	// Uncategorized products first, then each category header followed by its products
	private List<Product> generateList(){
		
		LinkedHashMap<String, List<Product>> map = new LinkedHashMap<String, List<Product>>();
		map.put(NO_CATEGORY, new ArrayList<Product>());
		
		// Sorting by category sort number, with uncategorized products taken as 0, sets the order
		// in which category keys enter the linked map, and so the order of the sections.
		Collections.sort(catalog.getProductList(isProtected), new Comparator<Product>() {
			@Override
			public int compare(Product o1, Product o2) {
				Integer order1 = o1.Category == null ? 0 : o1.Category.SortNumber.intValue();
				Integer order2 = o2.Category == null ? 0 :o2.Category.SortNumber.intValue();
				return order1.compareTo(order2);
			}
		});
				
		List<Product> list = new ArrayList<Product>();
		
		// Take A with no category, B in Tea with sort number 2, and C in Coffee with sort number
		// 1. They sort as A, C, B, and the result is A, a Coffee header, C, a Tea header, B.
		// Grouping is by category name, so two categories sharing a name fall into one section.
		for (Product item : catalog.getProductList(isProtected)){
			String key;
			if (item.Category == null){
				key = NO_CATEGORY;
			}else{
				key = item.Category.Name;
			}
			
			if (map.get(key) == null){
				map.put(key, new ArrayList<Product>());
			}
			
			map.get(key).add(item);			
		}
			
		list.addAll(map.get(NO_CATEGORY));
		
		for (String key : map.keySet()){
			if (key.equals(NO_CATEGORY) == false){
				// The header is built from the first product of its group.
				list.add(new ProductCategory(map.get(key).get(0)));
				list.addAll(map.get(key));
			}
		}
		
		return list;
	}
	
	public BuyerListFragment getFragment(){
		
		if (fragment == null){
			fragment = new BuyerListFragment();
			fragment.setScannedCatalog(this);
		}
		
		return fragment;
	}
	
	public void setProductList(JsonObject result) {
		
	}

	public Seller getSeller() {
		return seller;
	}

	public void setSeller(Seller seller) {
		this.seller = seller;
	}
	
	/**
	 * Clears the catalog's products and drops the cached list, so the next getList rebuilds it.
	 */
	public void clear(){
		this.getCatalog().clearProductList();
		list = null;
	}
}
