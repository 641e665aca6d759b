package bullseye.otpy.country;

import android.content.Context;

import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import bullseye.otpy.log.Logger;

public class CountryCodes {
    /*@param context need the context instance to access assets folder of the app
     * returns the countries as CountryCode objects, keyed by their display text
     * the data is read from a JSON file located in the assets folder
     */
    public static HashMap<String, CountryCode> loadCountryCodes(Context context) {
        HashMap<String, CountryCode> codes = new HashMap<>();
        try {
            InputStream is = context.getAssets().open("country_phone_codes.JSON");
            // Reads the whole asset in one call on the assumption that available() gives the full
            // size of this asset stream.
            int size = is.available();
            byte[] bytes = new byte[size];
            is.read(bytes);
            is.close();

            //String to JSON
            JSONArray jsonArray = new JSONArray(new String(bytes, "UTF-8"));
            int count = jsonArray.length();

            for (int i = 0; i < count; i++) {
                CountryCode code = new CountryCode();
                JSONObject object = jsonArray.getJSONObject(i);

                code.setCode(object.getString("code"));
                code.setName(object.getString("name"));
                code.setDialCode(object.getString("dial_code"));
                // The map key is the display text "name (dial_code)", so two entries with the same
                // name and dial code leave only the later one.
                codes.put(code.toString(), code);
            }
        } catch (Exception e) {
            // Any read or parse failure is only logged; the caller then gets whatever entries were
            // added before it, possibly an empty map, never null.
            Logger.log("get_phone_code excpt", "" + e.getMessage());
        }
        return codes;
    }
}
