/*
 * Serializable title and value pair, so one product fits an Intent extra.
 */
package com.lge.b2b.businesscard.result.product;

import java.io.Serializable;

public class ProductData implements Serializable {
    public String title = "";
    public String value = "";
}
