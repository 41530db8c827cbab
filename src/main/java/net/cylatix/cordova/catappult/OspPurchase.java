/*
 * Holds one purchase's product, domain, quantity and price, filled from arguments or from a JSON
 * object, and turns it back into JSON for event payloads.
 */
package net.cylatix.cordova.catappult;

import org.json.JSONException;
import org.json.JSONObject;

class OspPurchase {

    public String product;
    public int quantity;
    public String domain;
    public String price;

    OspPurchase(String product, String domain, String price, int quantity) {
        this.product = product;
        this.quantity = quantity;
        this.domain = domain;
        this.price = price;

    }

    /**
     * Missing keys become empty strings and quantity 1; when price is absent or not an object, the
     * exception is caught, price stays null and the fields read before it keep their values.
     */
    OspPurchase(JSONObject purchase){
        try {
            this.product = purchase.optString("product", "");
            this.domain = purchase.optString("domain", "");
            this.quantity = purchase.optInt("quantity", 1);
            if(purchase.getJSONObject("price").has("value")){
                this.price = purchase.getJSONObject("price").optString("price", "-1");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getJson(){
        JSONObject obj = new JSONObject();

        try {
            obj.put("product", this.product);
            obj.put("domain", this.domain);
            obj.put("quantity", this.quantity);
            // JSONObject.put with a null value removes the key, so a null price is left out of the
            // output.
            obj.put("price", this.price);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }
}
