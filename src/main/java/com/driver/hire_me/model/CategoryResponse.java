package com.driver.hire_me.model;

/** The reply of the Retrofit call APIInterface.getCategories; nothing reads its content. */
public class CategoryResponse extends BaseModel {
}
