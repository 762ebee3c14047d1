/*
 * Turns one JSON configuration object into sorted key/label lists, Base64-decoded HTML texts and a
 * set of per-field validation rules, then uses those rules to check values a user enters for a
 * vehicle. All state is filled once in the constructor. Each top-level section may be absent and
 * then leaves its field empty, null or zero, but inside an "editCriterias" section every rule
 * group must be present or a JSONException is thrown. The check methods read the parsed rule
 * objects directly, so they may only be called on an instance built from JSON that carried
 * "editCriterias". Each check returns null for an acceptable value, or the server-supplied error
 * text with its ${...} placeholders filled in.
 */
package tm.viking.hugo.model;

import android.content.Context;
import android.util.Base64;
import android.util.Pair;

import com.quatarex.hugo.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * No setters exist, so after construction an instance only changes through the lists that the list
 * getters hand out.
 */
public class Values {
    
    /**
     * Stays 0 when the JSON has no top-level "version" key.
     */
    private long version;
    private String language;
    /**
     * Taken from the "description" of the info item descriptor; the matching description field
     * below holds its decoded HTML body.
     */
    private String infoItemTitle;
    private String infoItemDescription;
    private String buyItemTitle;
    /**
     * Like the info item, but on a decoding failure the description keeps the raw encoded text
     * instead of falling back to built-in content.
     */
    private String noNetItemTitle;
    private String noNetItemDescription;
    
    /**
     * Stays null unless the "eula" section has both "version" and "htmlString"; getEulaVersion and
     * getEula turn null into -1 and null.
     */
    private EULA eula;
    
    /**
     * Decoded HTML, or null when the section or its "htmlString" key is missing.
     */
    private String registeredCardPaymentInfo;
    
    /**
     * Each list holds (key, label) pairs copied from one JSON object's names and values, sorted in
     * the constructor, and stays empty when its section is absent.
     */
    private ArrayList<Pair<String, String>> vehicleCategories = new ArrayList<>();
    private ArrayList<Pair<String, String>> vehicleEuroCategories = new ArrayList<>();
    private ArrayList<Pair<String, String>> countryCodes = new ArrayList<>();
    private ArrayList<Pair<String, String>> addressTypes = new ArrayList<>();
    private ArrayList<Pair<String, String>> languageCodes = new ArrayList<>();
    /**
     * Ordered by the number that follows the key prefix, not by string order.
     */
    private ArrayList<Pair<String, String>> topupTypes = new ArrayList<>();
    
    /**
     * Each criteria field stays null until an "editCriterias" section is parsed, and the matching
     * check method reads it without a null test.
     */
    private FieldCompareCriterias fieldCompareCriterias;
    private LicensePlateNumberCriterias licensePlateNumberCriterias;
    private CountryCodeCriterias countryCodeCriterias;
    private VehicleCategoryCriterias vehicleCategoryCriterias;
    private EuroCategoryCriterias euroCategoryCriterias;
    private TotalWeightCriterias totalWeightCriterias;
    private AxleWeightCriterias axleWeightCriterias;
    private LengthCriterias lengthCriterias;
    private HeightCriterias heightCriterias;
    private WidthCriterias widthCriterias;
    
    /**
     * Pairs a version number with the decoded HTML text; instances are created only in the
     * constructor, bound to the enclosing Values.
     */
    public class EULA {
        private long version;
        private String htmlString;
    }
    
    /**
     * field1 and field2 are titles matched against the title list given to
     * checkFieldCompareCriterias, criteria is the operator string tested there, and error is a
     * template using ${FIELD1_TITLE} and ${FIELD2_TITLE}.
     */
    public class FieldCompareCriterias {
        private String field1;
        private String field2;
        private String criteria;
        private String error;
    }
    
    /**
     * Each Pair keeps the rule value in first and its error template in second; the templates use
     * ${FIELD_TITLE} and, for limits, ${CRITERIA_VALUE}.
     */
    public class LicensePlateNumberCriterias {
        private Pair<Integer, String> required;
        private Pair<Integer, String> maxLength;
        private Pair<Integer, String> minLength;
        /**
         * Read from the JSON as is and handed out through getLicensePlateAllowedChars.
         */
        String allowedChars;
    }
    
    public class CountryCodeCriterias {
        private Pair<Integer, String> required;
    }
    public class VehicleCategoryCriterias {
        private Pair<Integer, String> required;
    }
    
    public class EuroCategoryCriterias
    {
        private Pair<Integer, String> required;
    }
    
    /**
     * The limits are Double, so a fractional limit such as 3.5 is kept exactly as parsed.
     */
    public class TotalWeightCriterias
    {
        private Pair<Integer, String> required;
        private Pair<Double, String> minValue;
        private Pair<Double, String> maxValue;
    }
    
    /**
     * Has no required pair because checkAxleWeightCriterias treats a missing value as acceptable.
     */
    public class AxleWeightCriterias
    {
        private Pair<Integer, String> minValue;
        private Pair<Integer, String> maxValue;
    }
    
    /**
     * Also has no required pair; a missing length passes its check.
     */
    public class LengthCriterias
    {
        private Pair<Integer, String> minValue;
        private Pair<Integer, String> maxValue;
    }
    
    /**
     * Integer limits here, so a fractional limit in the JSON would be read through getInt and lose
     * its fraction.
     */
    public class HeightCriterias
    {
        private Pair<Integer, String> required;
        private Pair<Integer, String> minValue;
        private Pair<Integer, String> maxValue;
    }
    
    public class WidthCriterias
    {
        private Pair<Integer, String> required;
        private Pair<Integer, String> minValue;
        private Pair<Integer, String> maxValue;
    }
    
    /**
     * Reads each known section independently, so their order in the JSON does not matter; any
     * section whose inner structure is incomplete makes the constructor throw, and no instance is
     * returned.
     */
    public Values(final JSONObject jsonObject) throws JSONException
    {
        // A null argument yields an object with empty lists, null texts and version 0, and with no
        // rules for the check methods.
        if (jsonObject != null)
        {
            // Scratch reference reused for each section in turn.
            JSONObject jsonObj;
            
            if (jsonObject.has("version"))
            {
                version = jsonObject.getLong("version");
            }
            
            if (jsonObject.has("language"))
            {
                language = jsonObject.getString("language");
            }
            
            if (jsonObject.has("countryCodes"))
            {
                jsonObj = jsonObject.getJSONObject("countryCodes");
                
                JSONArray jsonNamesArray;
                // names() is fetched again on every pass and returns null for an empty object,
                // which ends the loop at once and leaves the list empty.
                for (int i = 0; (jsonNamesArray=jsonObj.names()) != null && i < jsonNamesArray.length(); i++)
                {
                    String name = jsonNamesArray.getString(i);
                    countryCodes.add(new Pair<>(name, jsonObj.getString(name)));
                }
                // "H" always sorts first, the rest alphabetically by code
                Collections.sort(countryCodes, new Comparator<Pair<String, String>>()
                {
                    @Override
                    public int compare(Pair<String, String> lhs, Pair<String, String> rhs)
                    {
                        // Example: keys "D", "H", "A" come out as H, A, D; the two tests run
                        // before the plain key comparison.
                        if (lhs.first.contentEquals("H")) return -1;
                        if (rhs.first.contentEquals("H")) return 1;
                        
                        return lhs.first.compareTo(rhs.first);
                    }
                });
            }
    
            if (jsonObject.has("vehicleEuroCategories"))
            {
                jsonObj = jsonObject.getJSONObject("vehicleEuroCategories");
        
                JSONArray jsonNamesArray;
                for (int i = 0; (jsonNamesArray=jsonObj.names()) != null && i < jsonNamesArray.length(); i++)
                {
                    String name = jsonNamesArray.getString(i);
                    vehicleEuroCategories.add(new Pair<>(name, jsonObj.getString(name)));
                }
                // Plain key order by String.compareTo, so "E10" sorts before "E2".
                Collections.sort(vehicleEuroCategories, new Comparator<Pair<String, String>>()
                {
                    @Override
                    public int compare(Pair<String, String> lhs, Pair<String, String> rhs)
                    {
                        return lhs.first.compareTo(rhs.first);
                    }
                });
            }
    
            if (jsonObject.has("vehicleCategories"))
            {
                jsonObj = jsonObject.getJSONObject("vehicleCategories");
        
                JSONArray jsonNamesArray;
                // Same copy-then-sort pattern as the country codes, without a pinned first entry.
                for (int i = 0; (jsonNamesArray=jsonObj.names()) != null && i < jsonNamesArray.length(); i++)
                {
                    String name = jsonNamesArray.getString(i);
                    vehicleCategories.add(new Pair<>(name, jsonObj.getString(name)));
                }
                Collections.sort(vehicleCategories, new Comparator<Pair<String, String>>()
                {
                    @Override
                    public int compare(Pair<String, String> lhs, Pair<String, String> rhs)
                    {
                        return lhs.first.compareTo(rhs.first);
                    }
                });
            }
    
            if (jsonObject.has("addressTypes"))
            {
                jsonObj = jsonObject.getJSONObject("addressTypes");
        
                JSONArray jsonNamesArray;
                for (int i = 0; (jsonNamesArray=jsonObj.names()) != null && i < jsonNamesArray.length(); i++)
                {
                    String name = jsonNamesArray.getString(i);
                    addressTypes.add(new Pair<>(name, jsonObj.getString(name)));
                }
                Collections.sort(addressTypes, new Comparator<Pair<String, String>>()
                {
                    @Override
                    public int compare(Pair<String, String> lhs, Pair<String, String> rhs)
                    {
                        return lhs.first.compareTo(rhs.first);
                    }
                });
            }
            
            if (jsonObject.has("languageCodes"))
            {
                jsonObj = jsonObject.getJSONObject("languageCodes");
                
                JSONArray jsonNamesArray;
                for (int i = 0; (jsonNamesArray=jsonObj.names()) != null && i < jsonNamesArray.length(); i++)
                {
                    String name = jsonNamesArray.getString(i);
                    languageCodes.add(new Pair<>(name, jsonObj.getString(name)));
                }
                // Sorted by label rather than key, so the list reads alphabetically by display
                // name; for example {"en":"English","de":"Deutsch"} gives Deutsch first.
                Collections.sort(languageCodes, new Comparator<Pair<String, String>>()
                {
                    @Override
                    public int compare(Pair<String, String> lhs, Pair<String, String> rhs)
                    {
                        return lhs.second.compareTo(rhs.second);
                    }
                });
            }
            
            if (jsonObject.has("eula"))
            {
                jsonObj = jsonObject.getJSONObject("eula");
                // Both keys are required; otherwise eula stays null and getEulaVersion reports -1.
                if (jsonObj != null && jsonObj.has("version") && jsonObj.has("htmlString"))
                {
                    eula = new EULA();
                    eula.version = jsonObj.getLong("version");
                    try
                    {
                        // The value is Base64 text whose decoded bytes are read as UTF-8.
                        eula.htmlString = new String(Base64.decode(jsonObj.getString("htmlString"),
                                       Base64.DEFAULT), "UTF-8");
                    }
                    catch (UnsupportedEncodingException e){}
                }
            }
    
            if (jsonObject.has("topupTypes"))
            {
                // The keys are expected to follow the "topup_<number>" form that the comparator
                // below parses.
                jsonObj = jsonObject.getJSONObject("topupTypes");
        
                JSONArray jsonNamesArray;
                for (int i = 0; (jsonNamesArray=jsonObj.names()) != null && i < jsonNamesArray.length(); i++)
                {
                    String name = jsonNamesArray.getString(i);
                    topupTypes.add(new Pair<>(name, jsonObj.getString(name)));
                }
                // keys carry a six character prefix followed by a number; sort numerically
                Collections.sort(topupTypes, new Comparator<Pair<String, String>>()
                {
                    @Override
                    public int compare(Pair<String, String> lhs, Pair<String, String> rhs)
                    {
                        // Example: "topup_9" and "topup_10" give 9 and 10, so 9 comes first,
                        // whereas string order would put "topup_10" first; a non-numeric suffix
                        // makes parseInt throw NumberFormatException out of the sort and the
                        // constructor.
                        int v0 = Integer.parseInt(lhs.first.substring("topup_".length()));
                        int v1 = Integer.parseInt(rhs.first.substring("topup_".length()));
                        if (v0 == v1)
                        {
                            // Equal numbers compare as equal, so keys such as "topup_05" and
                            // "topup_5" keep their JSON order because Collections.sort is stable.
                            return 0;
                        }
                        else
                        {
                            return v0 < v1 ? -1 : 1;
                        }
                    }
                });
            }
            
            if (jsonObject.has("registeredCardPaymentInfo"))
            {
                jsonObj = jsonObject.getJSONObject("registeredCardPaymentInfo");
                // Only "htmlString" is needed here; there is no version for this text.
                if (jsonObj != null && jsonObj.has("htmlString"))
                {
                    try
                    {
                        registeredCardPaymentInfo = new String(Base64.decode(jsonObj.getString("htmlString"),
                                   Base64.DEFAULT), "UTF-8");
                    }
                    catch (UnsupportedEncodingException e){}
                }
            }
    
            if (jsonObject.has("mainFeedDescriptorForInfoItem"))
            {
                JSONObject mainFeedDescriptorForInfoItem = jsonObject.getJSONObject("mainFeedDescriptorForInfoItem");
                // The title comes from "description" and the body from
                // screen.parameters.htmlString; if any of these keys is missing, a JSONException
                // leaves the constructor.
                infoItemTitle = mainFeedDescriptorForInfoItem.getString("description");
                JSONObject screen = mainFeedDescriptorForInfoItem.getJSONObject("screen");
                JSONObject parameters = screen.getJSONObject("parameters");
                String strInfoItemDescription = parameters.getString("htmlString");
                
                // Catches any Exception, including the IllegalArgumentException that Base64.decode
                // throws on malformed input.
                try
                {
                    infoItemDescription = new String(Base64.decode(strInfoItemDescription, Base64.DEFAULT), "UTF-8");
                }
                catch (Exception e)
                {
                    // fall back to the built-in description
                    try
                    {
                        // The built-in text is Base64 encoded too and goes through the same decode
                        // as the server value.
                        infoItemDescription =
                           "PCFkb2N0eXBlIGh0bWw+DQo8aHRtbCB4bWxucz0iaHR0cDovL3d3dy53My5vcmcvMTk5OS94aHRtbCIgeG1sOmxhbmc9ImVuIj4NCg0KPGhlYWQ+DQoJPHRpdGxlPjwvdGl0bGU+DQo8L2hlYWQ+DQoNCjxib2R5Pg0KCTxkaXYgc3R5bGU9ImZvbnQtZmFtaWx5OlNvdXJjZVNhbnNQcm8tU2VtaWJvbGQ7Ij4NCgkJPGgxIHN0eWxlPSJmZm9udC1zaXplOjI2OyI+VGlzenRlbHQgRmVsaGFzem7DoWzDsyE8L2gxPg0KCQk8cD4NCgkJQSBOZW16ZXRpIE1vYmlsZml6ZXTDqXNpIFpydC4gw7xkdsO2emxpIMOWbnQgYSBIVS1HTyBtb2JpbGFsa2FsbWF6w6FzIGZlbGhhc3puw6Fsw7NpIGvDtnrDtnR0LiBIVS1HTyBNb2JpbCBhbGthbG1hesOhcyBoYXN6bsOhbGF0YSBrw6lueWVsbWVzZWJiZSB0ZXN6aSBtaW5kZW5uYXBpIG11bmvDoWrDoXQuDQoJCTwvcD4NCgkJPHA+DQoJCUF6IGFsa2FsbWF6w6Fzc2FsIGthcGNzb2xhdG9zIGxlZ2ZvbnRvc2FiYiB0dWRuaXZhbMOzazoNCgkJPC9wPg0KCQk8dWw+DQoJCQk8bGk+QXogYWxrYWxtYXrDoXMgaW5neWVuZXNlbiBsZXTDtmx0aGV0xZEgKGlPUyDDqXMgQW5kcm9pZCBvcGVyw6FjacOzcyByZW5kc3plcsWxIG1vYmlsdGVsZWZvbm9rcmEpLCBhIGZlbGhhc3puw6Fsw6FzIGZlbHTDqXRlbGVpdCBhIFbDqWdmZWxoYXN6bsOhbMOzaSBMaWNlbmNzemVyesWRZMOpcyBbVsOpZ2ZlbGhhc3puw6Fsw7NpIExpY2VuY3N6ZXJ6xZFkw6lzXSBoYXTDoXJvenphIG1lZy48L2xpPg0KCQkJPGxpPlTDoW1vZ2F0b3R0IG9wZXLDoWNpw7NzIHJlbmRzemVyZWs6IGlPUyA2LjEgKHZhZ3kgYW5uw6FsIMO6amFiYiksIEFuZHJvaWQgNC4wICh2YWd5IGFubsOhbCDDumphYmIpLjwvbGk+DQoJCQk8bGk+VMOhbW9nYXRvdHQga8OpcGVybnnFkSBmZWxib250w6FzOiBsZWdhbMOhYmIgMzIwIHBpeGVsIHN6w6lsZXNzw6lnIChraWZlamV6ZXR0ZW4gbmVtIGFqw6FubG90dCBhIDI0MCozMjAgcGl4ZWxlcyBmZWxib250w6FzKTwvbGk+DQoJCQk8bGk+QWrDoW5sb3R0IGvDqXBlcm55xZEgbcOpcmV0OiAgMyw1IiAtIDUsNyIgKG5hZ3lvYmIgbcOpcmV0xbEga2lqZWx6xZFuIGEgZmVsaGFzem7DoWzDs2kgw6lsbcOpbnkgY3PDtmtrZW5oZXQpPC9saT4NCgkJCTxsaT5BeiBhbGthbG1hesOhc29uIGtlcmVzenTDvGwgYmFua2vDoXJ0ecOhcyBmaXpldMOpc3NlbCB2w6FsdGhhdCB2aXN6b255bGF0aSBqZWd5ZXQgIHJlZ2lzenRyw6FjacOzIG7DqWxrw7xsLjwvbGk+DQoJCQk8bGk+QSB2aXN6b255bGF0aSBqZWd5ZXQgYXogZWd5w6liIMOpcnTDqWtlc8OtdMOpc2kgY3NhdG9ybsOha2thbCBtZWdlZ3llesWRIG3DqXJ0w6lrxbEgZMOtaiBlbGxlbsOpYmVuIHbDoXPDoXJvbGhhdGphIG1lZyBhIE5lbXpldGkgTW9iaWxmaXpldMOpc2kgWnJ0LiBtaW50IHZpc3pvbnRlbGFkw7Mga8O2enZldMOtdMOpc8OpdmVsIGEgTmVtemV0aSDDmnRkw61qZml6ZXTDqXNpIFN6b2xnw6FsdGF0w7MgWnJ0Li10xZFsLCBtaW50IGVneWV0ZW1lcyDDunRkw61qIHN6b2xnw6FsdGF0w7N0w7NsLjwvbGk+DQoJCQk8bGk+QXogYWxrYWxtYXrDoXNiYW4gdGV0c3rFkWxlZ2VzIHN6w6Ftw7ogcmVuZHN6w6FtIG1lbnRoZXTFkSBlbDwvbGk+DQoJCQk8bGk+QXogYWxrYWxtYXrDoXNiYW4gdGV0c3rFkWxlZ2VzIHN6w6Ftw7ogw7p0dm9uYWwgbWVudGhldMWRIGVsPC9saT4NCgkJCTxsaT5BIG3DoXIgbWVndsOhc8Ohcm9sdCB2aXN6b255bGF0aSBqZWd5ZWsgZWxtZW50aGV0xZFrIMOpcyB2aXNzemFuw6l6aGV0xZFrIGF6IGFsa2FsbWF6w6FzYmFuIDwvbGk+DQoJCQk8bGk+QSB2w6Fzw6FybMOhc2kgdHJhbnpha2Npw7MgZWxpbmTDrXTDoXPDoXZhbCAobWludCByw6F1dGFsw7MgbWFnYXRhcnTDoXNzYWwpIMOWbiBlc2V0aSBqZWxsZWdnZWwgw7xneWbDqWxqb2d2aXN6b255YmEgbMOpcCBhIE5lbXpldGkgTW9iaWxmaXpldMOpc2kgWnJ0Li12ZWwsIGEgam9ndmlzem9ueSBmZWx0w6l0ZWxlaXQgYSBOZW16ZXRpIE1vYmlsZml6ZXTDqXNpIFpydC4gw5x6bGV0c3phYsOhbHl6YXRhIHRhcnRhbG1henphLjwvbGk+DQoJCQk8bGk+QSB2aXN6b255bGF0aSBqZWd5IMOhbHRhbGkgw7p0aGFzem7DoWxhdGkgam9nb3N1bHRzw6FnIGlnw6lueWJlIHbDqXRlbMOpbmVrIGZlbHTDqXRlbGVpcmUgYSBOZW16ZXRpIMOadGTDrWpmaXpldMOpc2kgU3pvbGfDoWx0YXTDsyBacnQuLW5layBhIG1lZ3RldHQgw7p0dGFsIGFyw6FueW9zIGVsZWt0cm9uaWt1cyDDunRkw61qIHN6b2xnw6FsdGF0w6FzaSByZW5kc3plciBpZ8OpbnliZXbDqXRlbMOpcmUga8O2dGVuZMWRIGVneWVkaSBzemVyesWRZMOpc2VrcmUgdm9uYXRrb3rDsyDDoWx0YWzDoW5vcyBzemVyesWRZMOpc2kgZmVsdMOpdGVsZWkgaXLDoW55YWTDs2suPC9saT4NCgkJPC91bD4NCgkJPHA+DQoJCUEgSFUtR08gTW9iaWwgYWxrYWxtYXrDoXMgaGFzem7DoWxhdMOhbmFrIHLDqXN6bGV0ZXMgaXNtZXJ0ZXTFkWrDqXQgYQ0KCQk8YSBocmVmPSJodHRwOi8vd3d3Lmh1LWdvLmh1L21vYmlsYWxrYWxtYXphcyI+d3d3Lmh1LWdvLmh1L21vYmlsYWxrYWxtYXphczwvYT4gb2xkYWxvbiB0ZWtpbnRoZXRpayBtZWcuDQoJCTwvcD4NCgkJPHA+DQoJCUEgSFUtR08gTW9iaWwgYWxrYWxtYXrDoXNzYWwga2FwY3NvbGF0YmFuIGZlbG1lcsO8bMWRIGvDqXJkw6lzZWlra2VsIMOpcyDDqXN6cmV2w6l0ZWxlaWtrZWwgZm9yZHVsamFuYWsgYml6YWxvbW1hbCBrb2xsZWfDoWlua2hveiBhIDA2LTQwLTQwLTUwLTYw4oCTYXMgdGVsZWZvbnN6w6Ftb24sIHZhZ3kgZS1tYWlsYmVuIGEgPGEgaHJlZj0ibWFpbHRvOmh1Z29tb2JpbEBuZW16ZXRpbW9iaWxmaXpldGVzLmh1Ij5odWdvbW9iaWxAbmVtemV0aW1vYmlsZml6ZXRlcy5odTwvYT4gZS1tYWlsIGPDrW1lbi4NCgkJPC9wPg0KCTwvZGl2Pg0KPC9ib2R5Pg0KPC9odG1sPg0K";
            
                        // If this decode fails as well, the field keeps the encoded built-in text.
                        infoItemDescription = new String(Base64.decode(infoItemDescription, Base64.DEFAULT), "UTF-8");
                    }
                    catch (Exception ee)
                    {}
                }
            }
            
            if (jsonObject.has("mainFeedDescriptorForBuyItem"))
            {
                JSONObject mainFeedDescriptorForBuyItem = jsonObject.getJSONObject("mainFeedDescriptorForBuyItem");
                // Only a title is read for the buy item; no screen or description body.
                buyItemTitle = mainFeedDescriptorForBuyItem.getString("description");
            }
            
            if (jsonObject.has("mainFeedDescriptorForNoInetItem"))
            {
                JSONObject mainFeedDescriptorForNoInetItem = jsonObject.getJSONObject("mainFeedDescriptorForNoInetItem");
                noNetItemTitle = mainFeedDescriptorForNoInetItem.getString("description");
                JSONObject screen = mainFeedDescriptorForNoInetItem.getJSONObject("screen");
                JSONObject parameters = screen.getJSONObject("parameters");
                // The chained assignment stores the raw text in the field first, so the field
                // keeps the undecoded text rather than null if the decode below fails.
                String htmlString = noNetItemDescription = parameters.getString("htmlString");
                
                try
                {
                    noNetItemDescription = new String(Base64.decode(htmlString, Base64.DEFAULT), "UTF-8");
                }
                catch (Exception e)
                {}
            }
            
            if (jsonObject.has("editCriterias"))
            {
                JSONObject baseObj = jsonObject.getJSONObject("editCriterias");
    
                // The array itself must exist, though it may be empty.
                JSONArray fieldCompareCriteriasArray = baseObj.getJSONArray("fieldCompareCriterias");
                if (fieldCompareCriteriasArray.length() > 0)
                {
                    // Only the first element is read; any further comparison rules in the array
                    // are ignored.
                    JSONObject fieldCompareCriteria = fieldCompareCriteriasArray.getJSONObject(0);
                    fieldCompareCriterias = new FieldCompareCriterias();
                    fieldCompareCriterias.field1 = fieldCompareCriteria.getString("field1");
                    fieldCompareCriterias.field2 = fieldCompareCriteria.getString("field2");
                    fieldCompareCriterias.criteria = fieldCompareCriteria.getString("criteria");
                    fieldCompareCriterias.error = fieldCompareCriteria.getString("error");
                }
    
                // From here on every group and every sub-object is fetched with getJSONObject, so
                // each one must be present.
                jsonObj = baseObj.getJSONObject("licensePlateNumberCriterias");
                licensePlateNumberCriterias = new LicensePlateNumberCriterias();
                // Each rule object is read as a value plus an error template and stored as a Pair;
                // value and error are reused for every group.
                int value = jsonObj.getJSONObject("required").getInt("value");
                String error = jsonObj.getJSONObject("required").getString("error");
                licensePlateNumberCriterias.allowedChars = jsonObj.getString("allowedChars");
                licensePlateNumberCriterias.required = new Pair<>(value, error);
                
                value = jsonObj.getJSONObject("minLength").getInt("value");
                error = jsonObj.getJSONObject("minLength").getString("error");
                licensePlateNumberCriterias.minLength = new Pair<>(value, error);
    
                value = jsonObj.getJSONObject("maxLength").getInt("value");
                error = jsonObj.getJSONObject("maxLength").getString("error");
                licensePlateNumberCriterias.maxLength = new Pair<>(value, error);
    
                jsonObj = baseObj.getJSONObject("countryCodeCriterias");
                countryCodeCriterias = new CountryCodeCriterias();
                value = jsonObj.getJSONObject("required").getInt("value");
                error = jsonObj.getJSONObject("required").getString("error");
                countryCodeCriterias.required = new Pair<>(value, error);
    
                jsonObj = baseObj.getJSONObject("vehicleCategoryCriterias");
                vehicleCategoryCriterias = new VehicleCategoryCriterias();
                value = jsonObj.getJSONObject("required").getInt("value");
                error = jsonObj.getJSONObject("required").getString("error");
                vehicleCategoryCriterias.required = new Pair<>(value, error);
    
                jsonObj = baseObj.getJSONObject("euroCategoryCriterias");
                euroCategoryCriterias = new EuroCategoryCriterias();
                value = jsonObj.getJSONObject("required").getInt("value");
                error = jsonObj.getJSONObject("required").getString("error");
                euroCategoryCriterias.required = new Pair<>(value, error);
    
                jsonObj = baseObj.getJSONObject("totalWeightCriterias");
                totalWeightCriterias = new TotalWeightCriterias();
                value = jsonObj.getJSONObject("required").getInt("value");
                error = jsonObj.getJSONObject("required").getString("error");
                totalWeightCriterias.required = new Pair<>(value, error);
    
                // Read with getDouble, unlike the other limits; for example a value of 3.5 stays
                // 3.5 instead of being cut to 3.
                double dValue = jsonObj.getJSONObject("minValue").getDouble("value");
                error = jsonObj.getJSONObject("minValue").getString("error");
                totalWeightCriterias.minValue = new Pair<>(dValue, error);
    
                dValue = jsonObj.getJSONObject("maxValue").getDouble("value");
                error = jsonObj.getJSONObject("maxValue").getString("error");
                totalWeightCriterias.maxValue = new Pair<>(dValue, error);
    
                // No required entry is read for axle weight.
                jsonObj = baseObj.getJSONObject("axleWeightCriterias");
                axleWeightCriterias = new AxleWeightCriterias();
    
                value = jsonObj.getJSONObject("minValue").getInt("value");
                error = jsonObj.getJSONObject("minValue").getString("error");
                axleWeightCriterias.minValue = new Pair<>(value, error);
    
                value = jsonObj.getJSONObject("maxValue").getInt("value");
                error = jsonObj.getJSONObject("maxValue").getString("error");
                axleWeightCriterias.maxValue = new Pair<>(value, error);
    
                // As with axle weight, only the two limits are read for length.
                jsonObj = baseObj.getJSONObject("lengthCriterias");
                lengthCriterias = new LengthCriterias();
    
                value = jsonObj.getJSONObject("minValue").getInt("value");
                error = jsonObj.getJSONObject("minValue").getString("error");
                lengthCriterias.minValue = new Pair<>(value, error);
    
                value = jsonObj.getJSONObject("maxValue").getInt("value");
                error = jsonObj.getJSONObject("maxValue").getString("error");
                lengthCriterias.maxValue = new Pair<>(value, error);
    
                jsonObj = baseObj.getJSONObject("heightCriterias");
                heightCriterias = new HeightCriterias();
                value = jsonObj.getJSONObject("required").getInt("value");
                error = jsonObj.getJSONObject("required").getString("error");
                heightCriterias.required = new Pair<>(value, error);
    
                value = jsonObj.getJSONObject("minValue").getInt("value");
                error = jsonObj.getJSONObject("minValue").getString("error");
                heightCriterias.minValue = new Pair<>(value, error);
    
                value = jsonObj.getJSONObject("maxValue").getInt("value");
                error = jsonObj.getJSONObject("maxValue").getString("error");
                heightCriterias.maxValue = new Pair<>(value, error);
    
                jsonObj = baseObj.getJSONObject("widthCriterias");
                widthCriterias = new WidthCriterias();
                value = jsonObj.getJSONObject("required").getInt("value");
                error = jsonObj.getJSONObject("required").getString("error");
                widthCriterias.required = new Pair<>(value, error);
    
                value = jsonObj.getJSONObject("minValue").getInt("value");
                error = jsonObj.getJSONObject("minValue").getString("error");
                widthCriterias.minValue = new Pair<>(value, error);
    
                value = jsonObj.getJSONObject("maxValue").getInt("value");
                error = jsonObj.getJSONObject("maxValue").getString("error");
                widthCriterias.maxValue = new Pair<>(value, error);
            }
        }
    }
    
    /**
     * 0 when the JSON carried no version.
     */
    public long getVersion()
    {
        return version;
    }
    
    public String getLanguage()
    {
        return language;
    }
    
    public String getInfoItemTitle()
    {
        return infoItemTitle;
    }
    
    public String getInfoItemDescription()
    {
        return infoItemDescription;
    }
    
    public String getBuyItemTitle()
    {
        return buyItemTitle;
    }
    
    public String getNoNetItemTitle()
    {
        return noNetItemTitle;
    }
    
    public String getNoNetItemDescription()
    {
        return noNetItemDescription;
    }
    
    /**
     * -1 marks that no EULA was parsed.
     */
    public long getEulaVersion()
    {
        return eula == null ? -1 : eula.version;
    }
    
    public String getEula()
    {
        return eula == null ? null : eula.htmlString;
    }
    
    /**
     * The list getters return the lists held by this object, so a caller that changes one changes
     * what later callers see.
     */
    public ArrayList<Pair<String, String>> getVehicleCategories()
    {
        return vehicleCategories;
    }
    
    public ArrayList<Pair<String, String>> getVehicleEuroCategories()
    {
        return vehicleEuroCategories;
    }
    
    public ArrayList<Pair<String, String>> getCountryCodes()
    {
        return countryCodes;
    }
    
    public ArrayList<Pair<String, String>> getAddressTypes()
    {
        return addressTypes;
    }
    
    public ArrayList<Pair<String, String>> getLanguageCodes()
    {
        return languageCodes;
    }
    
    public ArrayList<Pair<String, String>> getTopupTypes()
    {
        return topupTypes;
    }
    
    /**
     * The title and value lists are parallel: the value at index i belongs to the title at i.
     * Example: titles ["A","B"], values [5,3], field1 "A", field2 "B", criteria "<": 5 >= 3, so
     * the error comes back with both titles filled in.
     */
    public String checkFieldCompareCriterias(String fieldCompareCriteriaTitle, ArrayList<String> fieldTitles,
                                             ArrayList<Float> fieldValues)
    {
        int field1Index = 0;
        int field2Index = 0;
        
        // When a title matches more than once, the last index wins; when it never matches, its
        // index stays 0, so the first value is used.
        for (int i = 0; i < fieldTitles.size(); i++)
        {
            if (fieldTitles.get(i).equals(fieldCompareCriterias.field1)) field1Index = i;
            if (fieldTitles.get(i).equals(fieldCompareCriterias.field2)) field2Index = i;
        }
        
        // Each branch tests the negation of its operator: "<" fails on >=, "<=" on >, ">" on <=,
        // and "=>" on <. An operator string matching none of these never fails, and the method
        // returns null.
        if ((fieldCompareCriterias.criteria.equals("<") &&
             fieldValues.get(field1Index).floatValue() >= fieldValues.get(field2Index).floatValue()) ||
            (fieldCompareCriterias.criteria.equals("<=") &&
             fieldValues.get(field1Index).floatValue() > fieldValues.get(field2Index).floatValue()) ||
            (fieldCompareCriterias.criteria.equals(">") &&
             fieldValues.get(field1Index).floatValue() <= fieldValues.get(field2Index).floatValue()) ||
            (fieldCompareCriterias.criteria.equals("=>") &&
             fieldValues.get(field1Index).floatValue() < fieldValues.get(field2Index).floatValue())
        )
        {
            // Both placeholders are replaced with titles from the list, not with the criterion's
            // own field names.
            return fieldCompareCriterias.error.replace("${FIELD1_TITLE}", fieldTitles.get(field1Index))
                                                      .replace("${FIELD2_TITLE}", fieldTitles.get(field2Index));
        }
        
        return null;
    }
    
    /**
     * The tests run in a fixed order (presence, minimum length, maximum length, letter), and the
     * first failing test decides the returned message.
     */
    public String checkLicensePlateNumberCriterias(String licensePlateNumber, String licensePlateNumberTitle,
                                                   Context context)
    {
        // A null or empty plate gets the required message; the limit values do not matter here.
        if (licensePlateNumber == null || licensePlateNumber.length() == 0)
        {
            return licensePlateNumberCriterias.required.second.replace("${FIELD_TITLE}", licensePlateNumberTitle);
        }
        
        // The bounds are inclusive: with a minimum of 2, a two-character plate passes, and the
        // message shows "2" in place of ${CRITERIA_VALUE}.
        if (licensePlateNumber.length() < licensePlateNumberCriterias.minLength.first)
        {
            return licensePlateNumberCriterias.minLength.second.replace("${CRITERIA_VALUE}",
                   String.valueOf(licensePlateNumberCriterias.minLength.first))
                   .replace("${FIELD_TITLE}", licensePlateNumberTitle);
        }
        
        if (licensePlateNumber.length() > licensePlateNumberCriterias.maxLength.first)
        {
            return licensePlateNumberCriterias.maxLength.second.replace("${CRITERIA_VALUE}",
                   String.valueOf(licensePlateNumberCriterias.maxLength.first))
                   .replace("${FIELD_TITLE}", licensePlateNumberTitle);
        }
        
        // the plate must contain at least one letter
        boolean containsLetter = false;
        // The loop scans the whole string without breaking early; Character.isLetter accepts any
        // Unicode letter, including accented ones.
        for (int i = 0; i < licensePlateNumber.length(); i++)
        {
            containsLetter |= Character.isLetter(licensePlateNumber.charAt(i));
        }
        if (!containsLetter)
        {
            // This message comes from the app's string resources, which is why the method needs a
            // Context; the other messages come from the server.
            return context.getString(R.string.vehicle_license_plate_error);
        }
    
        return null;
    }
    
    /**
     * The code must not be null; only emptiness is tested, and there is no length or value check.
     */
    public String checkCountryCodeCriterias(String countryCode, String countryCodeTitle)
    {
        if (countryCode.length() == 0)
        {
            return countryCodeCriterias.required.second.replace("${FIELD_TITLE}", countryCodeTitle);
        }
        return null;
    }
    
    /**
     * Same rule as the country code: an empty string gets the required message, anything else
     * passes.
     */
    public String checkVehicleCategoryCriterias(String vehicleCategory, String vehicleCategoryTitle)
    {
        if (vehicleCategory.length() == 0)
        {
            return vehicleCategoryCriterias.required.second.replace("${FIELD_TITLE}", vehicleCategoryTitle);
        }
        return null;
    }
    
    /**
     * Same empty-string rule as the other category checks.
     */
    public String checkEuroCategoryCriterias(String euroCategory, String euroCategoryTitle)
    {
        if (euroCategory.length() == 0)
        {
            return euroCategoryCriterias.required.second.replace("${FIELD_TITLE}", euroCategoryTitle);
        }
        return null;
    }
    
    /**
     * NaN stands for "no value entered", so a missing total weight is reported with the required
     * message before any limit test.
     */
    public String checkTotalWeightCriterias(double totalWeight, String totalWeightTitle)
    {
        if (Double.isNaN(totalWeight))
        {
            return totalWeightCriterias.required.second.replace("${FIELD_TITLE}", totalWeightTitle);
        }
        
        // The Double limit is printed with String.valueOf, so a limit of 3.5 shows as "3.5" and a
        // limit of 3 shows as "3.0".
        if (totalWeight < totalWeightCriterias.minValue.first)
        {
            return totalWeightCriterias.minValue.second.replace("${CRITERIA_VALUE}",
                   String.valueOf(totalWeightCriterias.minValue.first))
                   .replace("${FIELD_TITLE}", totalWeightTitle);
        }
        
        if (totalWeight > totalWeightCriterias.maxValue.first)
        {
            return totalWeightCriterias.maxValue.second.replace("${CRITERIA_VALUE}",
                   String.valueOf(totalWeightCriterias.maxValue.first))
                   .replace("${FIELD_TITLE}", totalWeightTitle);
        }
        return null;
    }
    
    /**
     * A NaN axle weight passes, so this field is optional, while an entered value must still fall
     * within the limits.
     */
    public String checkAxleWeightCriterias(double axleWeight, String axleWeightTitle)
    {
        if (Double.isNaN(axleWeight))
        {
            return null;
        }
        
        if (axleWeight < axleWeightCriterias.minValue.first)
        {
            // The limit here is an Integer, so a limit of 3 prints as "3".
            return axleWeightCriterias.minValue.second.replace("${CRITERIA_VALUE}",
                   String.valueOf(axleWeightCriterias.minValue.first))
                   .replace("${FIELD_TITLE}", axleWeightTitle);
        }
        
        if (axleWeight > axleWeightCriterias.maxValue.first)
        {
            return axleWeightCriterias.maxValue.second.replace("${CRITERIA_VALUE}",
                   String.valueOf(axleWeightCriterias.maxValue.first))
                   .replace("${FIELD_TITLE}", axleWeightTitle);
        }
        return null;
    }
    
    /**
     * Like the axle weight: a NaN length passes and only an entered length is range-checked.
     */
    public String checkLengthCriterias(double length, String lengthTitle)
    {
        if (Double.isNaN(length))
        {
            return null;
        }
        
        // The Integer limit is widened to double for the comparison, so a length of 2.5 is below a
        // minimum of 3.
        if (length < lengthCriterias.minValue.first)
        {
            return lengthCriterias.minValue.second.replace("${CRITERIA_VALUE}",
                   String.valueOf(lengthCriterias.minValue.first))
                   .replace("${FIELD_TITLE}", lengthTitle);
        }
        
        if (length > lengthCriterias.maxValue.first)
        {
            return lengthCriterias.maxValue.second.replace("${CRITERIA_VALUE}",
                   String.valueOf(lengthCriterias.maxValue.first))
                   .replace("${FIELD_TITLE}", lengthTitle);
        }
        return null;
    }
    
    /**
     * NaN gets the required message; otherwise the value must lie between the inclusive Integer
     * limits.
     */
    public String checkHeightCriterias(double height, String heightTitle)
    {
        if (Double.isNaN(height))
        {
            return heightCriterias.required.second.replace("${FIELD_TITLE}", heightTitle);
        }
        
        if (height < heightCriterias.minValue.first)
        {
            return heightCriterias.minValue.second.replace("${CRITERIA_VALUE}",
                   String.valueOf(heightCriterias.minValue.first))
                   .replace("${FIELD_TITLE}", heightTitle);
        }
    
        if (height > heightCriterias.maxValue.first)
        {
            return heightCriterias.maxValue.second.replace("${CRITERIA_VALUE}",
                   String.valueOf(heightCriterias.maxValue.first))
                   .replace("${FIELD_TITLE}", heightTitle);
        }
        return null;
    }
    
    /**
     * Same structure as the height check, using the width rules.
     */
    public String checkWidthCriterias(double width, String widthTitle)
    {
        if (Double.isNaN(width))
        {
            return widthCriterias.required.second.replace("${FIELD_TITLE}", widthTitle);
        }
        
        if (width < widthCriterias.minValue.first)
        {
            return widthCriterias.minValue.second.replace("${CRITERIA_VALUE}",
                   String.valueOf(widthCriterias.minValue.first))
                   .replace("${FIELD_TITLE}", widthTitle);
        }
        
        if (width > widthCriterias.maxValue.first)
        {
            return widthCriterias.maxValue.second.replace("${CRITERIA_VALUE}",
                   String.valueOf(widthCriterias.maxValue.first))
                   .replace("${FIELD_TITLE}", widthTitle);
        }
        return null;
    }
    
    public String getRegisteredCardPaymentInfo()
    {
        return registeredCardPaymentInfo;
    }
    
    /**
     * Returns null when no "editCriterias" section was parsed.
     */
    public String getLicensePlateAllowedChars()
    {
        return licensePlateNumberCriterias == null ? null : licensePlateNumberCriterias.allowedChars;
    }
    
}
