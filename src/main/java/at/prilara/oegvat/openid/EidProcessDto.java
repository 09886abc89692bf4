/*
 * Parses one JSON response of the auth handler into the fields that EidOpenIdProcessStrategy
 * branches on. Only form, with viewName and contextPath, is always required; a consent object adds
 * its own required keys. Missing optional parts become empty collections, empty strings or null,
 * so mandates, actions, uiOptions and postParams are never null. postParams is a mutable map owned
 * by the DTO, which the strategy and setSelectedMandate fill further before a POST.
 */
package at.prilara.oegvat.openid;

import at.prilara.common.OrgJsonFix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EidProcessDto {

    public final String viewName;

    public final String submitUrl;
    // Post parameters for submission
    public final Map<String, String> postParams;

    // Optional fields
    public final List<Mandate> mandates;
    /**
     * Empty when mandates are present or there is no msg; otherwise msg.noMandates, defaulting to
     * "".
     */
    public final String noMandates;
    /**
     * A challenge object is kept as its JSON text and a non-empty string as is; anything else
     * leaves it null, which disables signing.
     */
    public final String bindingChallenge;

    public final UiOptions uiOptions;
    public final List<EidProcessAction> actions;

    /**
     * Null when the response has no consent, which the strategy reads as "no consent screen".
     */
    public final Consent consent;

    /**
     * Both come from msg; they are null only when msg is absent.
     */
    public final String errorCode;
    public final String errorMessage;

    public EidProcessDto(JSONObject dto) throws JSONException {
        if (dto.has("consent")) {
            this.consent = new Consent(dto.getJSONObject("consent"));
        } else {
            this.consent = null;
        }

        if (dto.has("uiOptions")) {
            this.uiOptions = parseUiOptions(dto.getJSONObject("uiOptions"));
        } else {
            this.uiOptions = new UiOptions();
        }

        // With no mandates key, msg is read here for noMandates and again below for the error
        // fields.
        if (dto.has("mandates")) {
            this.mandates = parseMandates(dto.getJSONArray("mandates"));
            this.noMandates = "";
        } else {
            this.mandates = new ArrayList<>();
            if (dto.has("msg")) {
                this.noMandates = OrgJsonFix.optString(dto.getJSONObject("msg"), "noMandates", "");
            } else {
                this.noMandates = "";
            }
        }

        // optJSONObject is null for a missing key or a non-object value, so a plain string
        // challenge falls through to the next check.
        if (dto.optJSONObject("challenge") != null) {
            this.bindingChallenge = dto.getJSONObject("challenge").toString();
        } else if (!"".equals(OrgJsonFix.optString(dto, "challenge"))) {
            this.bindingChallenge = OrgJsonFix.optString(dto, "challenge");
        } else {
            this.bindingChallenge = null;
        }

        if (dto.has("msg")) {
            JSONObject msg = dto.getJSONObject("msg");
            this.errorCode = OrgJsonFix.optString(msg, "extErrorCode");
            this.errorMessage = OrgJsonFix.optString(msg, "errorMessage");
        } else {
            this.errorCode = null;
            this.errorMessage = null;
        }

        // A missing form or viewName throws JSONException, and handleResponse then returns false.
        JSONObject form = dto.getJSONObject("form");
        this.viewName = form.getString("viewName");
        // The endpoint is appended with no separator added, e.g. contextPath "/idp" and
        // submitEndpoint "/submit" give "/idp/submit".
        this.submitUrl = form.getString("contextPath") + OrgJsonFix.optString(form, "submitEndpoint");
        if (dto.has("params")) {
            this.postParams = toStringMap(dto.getJSONObject("params"));
        } else {
            this.postParams = new HashMap<>();
        }
        if (dto.has("actions")) {
            this.actions = parseActions(dto.getJSONArray("actions"));
        } else {
            this.actions = new ArrayList<>();
        }
    }

    /**
     * Each value is read with getString, so the map holds strings only; duplicate keys cannot
     * occur because they come from one object.
     */
    public final Map<String, String> toStringMap(JSONObject jsonObject) throws JSONException {
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, jsonObject.getString(key));
        }
        return map;
    }

    /**
     * Values are read with OrgJsonFix.optString, so non-string values do not abort parsing here.
     */
    public final UiOptions parseUiOptions(JSONObject jsonObject) {
        UiOptions uiOptions = new UiOptions();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            uiOptions.put(key, OrgJsonFix.optString(jsonObject, key));
        }
        return uiOptions;
    }

    public String getBindingChallenge() {
        return bindingChallenge;
    }

    public Consent getConsent() {
        return this.consent;
    }

    public String getErrorCode() {
        return this.errorCode;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public List<Mandate> getMandates() {
        return this.mandates;
    }

    public String getNoMandates() {
        return this.noMandates;
    }

    public Map<String, String> getPostParams() {
        return this.postParams;
    }

    public String getSpFriendlyName() {
        return getConsent() != null ? getConsent().friendlyName : null;
    }

    public UiOptions getUiOptions() {
        return uiOptions;
    }

    /**
     * Example: {"storeConsent":"TRUE"} gives true; "yes", "1" or a missing key give false.
     */
    public boolean hasUiOptionActivated(String uiOption) {
        return uiOptions.containsKey(uiOption) && Boolean.parseBoolean(uiOptions.get(uiOption));
    }

    public void setSelectedMandate(String selectedMandate) {
        // Stored in postParams, so it is sent with the next action POST for this DTO.
        postParams.put("selectionKey", selectedMandate);
    }

    /**
     * Matching ignores case, so "USEEID" maps to USE_EID; order and duplicates are kept, and any
     * unknown name such as "foo" becomes STOP.
     */
    public final List<EidProcessAction> parseActions(JSONArray json) throws JSONException {
        ArrayList<EidProcessAction> actions = new ArrayList<>(json.length());
        for (int i = 0; i < json.length(); ++i) {
            String jsonTxt = json.getString(i);
            // unknown actions are mapped to STOP
            EidProcessAction action = EidProcessAction.STOP;
            for (EidProcessAction possibleAction : EidProcessAction.values()) {
                if (possibleAction.getJsonName().equalsIgnoreCase(jsonTxt)) {
                    action = possibleAction;
                    break;
                }
            }
            actions.add(action);
        }
        return actions;
    }

    /**
     * Every element must be an object, or JSONException is thrown.
     */
    public final List<Mandate> parseMandates(JSONArray json) throws JSONException {
        List<Mandate> mandates = new ArrayList<>(json.length());
        for (int i = 0; i < json.length(); ++i) {
            JSONObject jsonObject = json.getJSONObject(i);
            mandates.add(new Mandate(jsonObject));
        }
        return mandates;
    }

    public static class UiOptions extends HashMap<String, String> {

        public String getSpFriendlyNameOrEmpty() {
            return containsKey("spFriendlyName") ? get("spFriendlyName") : "";
        }
    }

    public static class Mandate {
        public Mandate(JSONObject json) {
            OrgJsonFix.optString(json, "mandator");
            OrgJsonFix.optString(json, "selectionKey");
            OrgJsonFix.optString(json, "content");
        }
    }

    public static class Consent {
        public static class ConsentAttributes {
            public HashMap<String, AttributeDescriptor> consentAttributes;
            public HashMap<String, AttributeDescriptor> infoAttributes;
            public HashMap<String, AttributeDescriptor> technicalAttributes;

            /**
             * Accepts two layouts: an attributes object with info and consent arrays plus an
             * optional technical array, or a plain attributes array. For the array layout,
             * getJSONObject throws and the array becomes consentAttributes, leaving info and
             * technical empty. An object lacking info or consent also reaches the fallback, where
             * getJSONArray throws out of the constructor.
             */
            public ConsentAttributes(JSONObject consent) throws JSONException {
                infoAttributes = new HashMap<>();
                technicalAttributes = new HashMap<>();
                try {
                    JSONObject attributes =  consent.getJSONObject("attributes");
                    infoAttributes = parseAttributes(attributes.getJSONArray("info"));
                    consentAttributes = parseAttributes(attributes.getJSONArray("consent"));
                    technicalAttributes = parseAttributes(attributes.optJSONArray("technical"));
                } catch (JSONException e) {
                    consentAttributes = parseAttributes(consent.getJSONArray("attributes"));
                }
            }

            /**
             * A null array gives an empty map. Non-object entries and entries without urn are
             * skipped, and a repeated urn keeps the later entry.
             */
            public final HashMap<String, AttributeDescriptor> parseAttributes(JSONArray attributes) {
                HashMap<String, AttributeDescriptor> parsedData = new HashMap<>();
                for (int i = 0; attributes != null && i < attributes.length(); i++) {
                    JSONObject attributeObject = attributes.optJSONObject(i);
                    if (attributeObject == null) {
                        continue;
                    }

                    if (!attributeObject.has("urn")) {
                        continue;
                    }

                    String urn = OrgJsonFix.optString(attributeObject, "urn");
                    parsedData.put(urn, new AttributeDescriptor(attributeObject));
                }
                return parsedData;
            }
        }

        public static class AttributeDescriptor {
            public static class AttributeParameter {
                public final String fullName;
                public final String shortName;

                public AttributeParameter(JSONObject parameter) {
                    shortName = OrgJsonFix.optString(parameter, "short");
                    fullName = OrgJsonFix.optString(parameter, "full");
                }

                @Override
                public String toString() {
                    // Example: full "Given name" and short "gn" give "Given name (gn)".
                    return fullName + " (" + shortName + ")";
                }
            }

            public final String friendlyName;
            public final ArrayList<AttributeParameter> parameters;


            public AttributeDescriptor(JSONObject attributeObject) {
                friendlyName = OrgJsonFix.optString(attributeObject, "friendlyName");
                parameters = new ArrayList<>();
                JSONArray jsonParams = attributeObject.optJSONArray("parameters");
                for (int i = 0; jsonParams != null && i < jsonParams.length(); i++) {
                    JSONObject param = jsonParams.optJSONObject(i);
                    if (param == null) {
                        continue;
                    }
                    parameters.add(new AttributeParameter(param));
                }
            }

            @Override
            public String toString() {
                // Parameters are joined with "<br>", e.g. "Name<br>Given name (gn)"; a descriptor
                // without parameters yields only its friendly name.
                StringBuilder builder = new StringBuilder();
                builder.append(friendlyName);
                for (AttributeParameter parameter : parameters) {
                    builder.append("<br>");
                    builder.append(parameter.toString());
                }
                return builder.toString();
            }
        }

        public final String friendlyName;
        public final ConsentAttributes attributes;
        public final String appId;
        public final boolean publicServiceProvider;

        public Consent(JSONObject consent) throws JSONException {
            // appId, countryCode and friendlyName are required, and any of them missing throws
            // JSONException.
            appId = consent.getString("appId");
            // required field, value is not used
            consent.getString("countryCode");
            friendlyName = consent.getString("friendlyName");
            // Defaults to true when publicSp is absent.
            publicServiceProvider = consent.optBoolean("publicSp", true);
            attributes = new ConsentAttributes(consent);
        }
    }
}
