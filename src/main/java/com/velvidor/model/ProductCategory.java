/*
 * Presents a product's category as a product, taking its name and ID.
 */
package com.velvidor.model;

public class ProductCategory extends Product {
    public ProductCategory(Product product){
        this.Category = product.Category;
        this.Name = Category.Name;
        this.ID = Category.ID;
    }
}
