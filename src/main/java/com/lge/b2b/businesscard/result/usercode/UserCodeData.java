/*
 * Serializable title and code pair, so one entry fits an Intent extra.
 */
package com.lge.b2b.businesscard.result.usercode;

import java.io.Serializable;

public class UserCodeData implements Serializable {
    public String title = "";
    public String value = "";
}
