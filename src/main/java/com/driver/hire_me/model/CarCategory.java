package com.driver.hire_me.model;

/** A car category as a spinner row: a name and the category id. */
public class CarCategory extends BaseModel {

    /**
     * Both fields are final and set only by the constructor.
     */
    private final String cat_name;
    private final String category_id;

    public CarCategory(String catName, String categoryId) {
        this.cat_name = catName;
        this.category_id = categoryId;
    }

    public String getCategory_id() {
        return category_id;
    }
}
