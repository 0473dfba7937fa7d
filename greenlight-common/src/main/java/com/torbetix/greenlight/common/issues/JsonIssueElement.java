package com.torbetix.greenlight.common.issues;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.json.JsonArray;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

/**
 * Read-only view over one JSON object; missing fields come back as null, empty string, a default
 * or an empty list rather than throwing.
 */
public class JsonIssueElement {
    
    private final JsonObject object;
    
    JsonIssueElement(JsonObject obj) {
        this.object = obj;
    }
    
    public JsonIssueElement getElement(String field) {
        JsonIssueElement ret = null;
        JsonObject child = this.object.getJsonObject(field);
        if (child != null) {
            ret = new JsonIssueElement(child);
        }
        return ret;
    }
    
    /**
     * A missing or non-string field yields "", so callers never get null from here.
     */
    public String getValue(String field) {
        String ret = "";
        JsonValue jsonValue = this.object.get(field);
        if (jsonValue instanceof JsonString) {
            ret = ((JsonString)jsonValue).getString();
        }
        return ret;
    }
    
    public int getIntValue(String field, int def) {
        String strValue = getValue(field);
        int ret;
        try {
            ret = Integer.parseInt(strValue);
        }
        catch (Exception ex) {
            // Reached when the field is absent or not a decimal string, so a JSON number such as 7
            // still parses; a value of any other type gives def.
            ret = this.object.getInt(field, def);
        }
        return ret;
    }
    
    public long getUnsignedValue(String field, int def) {
        String strValue = getValue(field);
        long ret;
        try {
            // Hashes are 64-bit values; a value past Long.MAX_VALUE is kept as its two's
            // complement long.
            ret = new BigInteger(strValue).longValue();
        }
        catch (Exception ex) {
            // Reached when the field is absent, not a decimal string or a JSON number.
            JsonValue jsonValue = this.object.get(field);
            ret = jsonValue instanceof JsonNumber ? ((JsonNumber)jsonValue).bigIntegerValue().longValue() : def;
        }
        return ret;
    }
    
    public List<JsonIssueElement> getElementsByName(String name) {
        List<JsonIssueElement> children = new ArrayList<>();
        JsonArray array = this.object.getJsonArray(name);
        if (array != null) {
            // Every array entry must be an object; any other entry type fails the cast.
            for (JsonObject value : array.getValuesAs(JsonObject.class)) {
                children.add(new JsonIssueElement(value));
            }
        }
        return children;
    }
}
