/*
 * Serializable record of one business card's fields, including product and user code objects, held
 * as public mutable fields with no logic.
 */
package com.lge.b2b.businesscard.main;

import com.lge.b2b.businesscard.result.product.ProductData;
import com.lge.b2b.businesscard.result.usercode.UserCodeData;

import java.io.Serializable;

public class CardData implements Serializable {
    /**
     * db_id starts at 0 and every other field at null until assigned.
     */
    public int db_id = 0;
    public String etc2;
    public String etc1;
    public String rank;
    public String cart_image_path;
    public String company;
    public String firstName;
    public String lastName;
    public ProductData productData;
    public ProductData customerProduct;
    public UserCodeData userCodeData;
    public String krMkt;
    public String addr1;
    public String addr2;
    public String campaignName;
    public String campaignDate;
    public String hompage;
    public String tel;
    public String fax;
    public String hp;
    public String email;
    public String country;
    public String reg_date;
}
