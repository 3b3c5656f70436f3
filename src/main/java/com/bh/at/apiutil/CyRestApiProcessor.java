/*
 * Turns a versioned JSON description of a REST API into the data for one call. The static
 * getProcessor methods read the JSON, accept only version 2, check it against a schema resource
 * and return a V2Api, or null when that check fails. processApiData splits the top-level keys into
 * metaInfo, apiInfo and apiData and resolves metaInfo, so it must run before getAPIData; otherwise
 * apiData stays empty and no request entry is found. Each getAPIData call picks one request entry,
 * then resolves # expressions, jsonp edits, {{...}} substitutions and the URL, in that order,
 * through replacementData and the tokenizer fields held on the instance.
 */
package com.bh.at.apiutil;

import com.bh.at.iapiutilinternal.IRestAPIProcessor;
import com.bh.commonutil.CyBaseRuntimeException;
import com.bh.icommonallutil.IJSONA;
import com.bh.icommonallutil.IJSONO;
import com.bh.jsonutil.CyJsonUtilFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CyRestApiProcessor implements IRestAPIProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(CyRestApiProcessor.class);
    /**
     * A request key must split on ':' into exactly this many parts, verb and name, as in
     * "get:default".
     */
    private static final int VERB_KEY_LEN = 2;
    /**
     * Cursor and token total for the expression being parsed; tokenize resets both, and evalExpr
     * raises tokenCount when it inserts a token.
     */
    private int currToken = 0, tokenCount = 0;
    private List<Token> tokens;
    protected final IJSONO origJson, apiInfo;
    /**
     * Lookup source for identifiers, jsonp keys and {{...}} keys; processMetaInfo and every
     * getAPIData call replace the whole map rather than merging into it.
     */
    protected Map<String, Object> replacementData = new HashMap<>();
    protected IJSONO metaInfo, apiData;
    /**
     * currRepeatCount rises at the start of each getAPIData call, so calls that later throw are
     * counted too.
     */
    protected int version, currRepeatCount;
    static final String DOUBLE_OPEN_BRACES = "{{";
    static final String DOUBLE_CLOSE_BRACES = "}}";

    /**
     * The constant order must match the capture-group order in tokenize's regex, because a token's
     * type is found as group ordinal() + 1.
     */
    enum TokenType {
        STRING, ID, COMMA, OPENP, CLOSEP, NUM, INT;
    }

    /**
     * metaInfo and apiData start as empty objects, so lookups still work when the JSON lacks those
     * keys.
     */
    CyRestApiProcessor(IJSONO origJson) {
        this.origJson = origJson;
        apiInfo = CyJsonUtilFactory.juf.getJSONO();
        apiData = CyJsonUtilFactory.juf.getJSONO();
        metaInfo = CyJsonUtilFactory.juf.getJSONO();
    }

    /**
     * Known keys are routed here and any other key goes to processApiDataHelper; metaInfo is
     * resolved only after every key is routed, so it already holds the JSON's metaInfo object.
     */
    @Override
    public void processApiData(final Map<String, Object> metaInfoReplacementData) {
        this.origJson.getKeys().forEachRemaining(key -> {
            Object value = this.origJson.get(key);
            switch (key) {
                case "metaInfo" -> metaInfo = (IJSONO) value;
                case "url", "endPoint", "apiName" -> apiInfo.put(key, value);
                case "testData" -> processTestData((IJSONO) value);
                default -> processApiDataHelper(key, value);
            }
        });
        processMetaInfo(metaInfoReplacementData);
    }

    /**
     * Copies of the chosen entry's request, response and cyborg objects are merged in so later
     * steps never alter apiData; only url and endPoint are kept from a resolved copy of apiInfo.
     */
    @Override
    public IJSONO getAPIData(Map<String, Object> inputData) {
        ++currRepeatCount;
        this.replacementData = null == inputData ? new HashMap<>() : inputData;
        IJSONO specificApiData = CyJsonUtilFactory.juf.getJSONO();
        IJSONO reqObj = this.getSpecificApiData(specificApiData);
        specificApiData.putMerge("request", reqObj.getJSONO("request").getACopy());
        specificApiData.putMerge("response", reqObj.getJSONO("response").getACopy());
        specificApiData.putMerge("cyborg", reqObj.getJSONO("cyborg").getACopy());

        IJSONO resolvedApiInfo = resolveJson(this.apiInfo.getACopy());
        specificApiData.put("url", resolvedApiInfo.getString("url", null));
        specificApiData.put("endPoint", resolvedApiInfo.getString("endPoint", ""));
        // The order matters: # expressions first, then jsonp edits, then text substitution on the
        // serialized JSON, and last the URL join, which still needs endPoint present.
        return resolveUrl(resolveBraces(resolveJsonP(resolveJson(specificApiData))));
    }

    /**
     * Each overload parses its source and hands it to Util.preProcess, so each can throw for an
     * unknown version or return null when validation fails.
     */
    static IRestAPIProcessor getProcessor(String fileName) {
        IJSONO jsonObj = CyJsonUtilFactory.juf.getJSONOFromFile(fileName);
        return Util.preProcess(jsonObj);
    }

    static IRestAPIProcessor getProcessor(InputStream stream) {
        IJSONO jsonObj = CyJsonUtilFactory.juf.getJSONOFromInputStream(stream);
        return Util.preProcess(jsonObj);
    }

    static IRestAPIProcessor getProcessor(IJSONO jsonObj) {
        return Util.preProcess(jsonObj);
    }

    protected void processApiDataHelper(String key, Object value) {
    }

    /**
     * A null map leaves metaInfo as read; otherwise resolveJsonP edits the resolved copy using the
     * jsonp keys of the metaInfo read from the JSON.
     */
    protected void processMetaInfo(final Map<String, Object> metaInfoReplacementData) {
        if (null != metaInfoReplacementData) {
            this.replacementData = metaInfoReplacementData;
            this.metaInfo = resolveJsonP(resolveJson(this.metaInfo));
        }
    }

    protected void processTestData(final IJSONO testData) {
    }


    /**
     * Does nothing unless some key is wrapped in {{ }}; then every entry, braced or not, is
     * replaced as literal text in the serialized JSON and the text is parsed again. Key "{{id}}"
     * with value 7 turns "/users/{{id}}" into "/users/7".
     */
    private IJSONO resolveBraces(IJSONO jObjToResolve) {
        boolean isBraceReplacementRequired = false;
        for (Map.Entry<String, Object> entry : replacementData.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith(DOUBLE_OPEN_BRACES) && key.endsWith(DOUBLE_CLOSE_BRACES)) {
                isBraceReplacementRequired = true;
                break;
            }
        }
        if (isBraceReplacementRequired) {
            String jsonStr = jObjToResolve.toString();
            for (Map.Entry<String, Object> entry : replacementData.entrySet()) {
                jsonStr = jsonStr.replace(entry.getKey(), entry.getValue().toString());
            }
            jObjToResolve = CyJsonUtilFactory.juf.getJSONOFromString(jsonStr);
        }
        return jObjToResolve;
    }

    /**
     * Each part defaults to "", so url "base", endPoint "/v1" and a request "/urlExt" of "/x" give
     * "base/v1/x". An empty result throws; otherwise the parts are removed and only the joined url
     * stays.
     */
    private IJSONO resolveUrl(IJSONO jsono) {
        IJSONO req = jsono.getJSONO("request", CyJsonUtilFactory.juf.getJSONO());
        String url = jsono.get("url", "") + jsono.get("endPoint", "") + jsono.get("/urlExt", "") + req.get("/urlExt", "");
        if (url.isEmpty()) {
            throw new CyBaseRuntimeException("Invalid url." + url);
        }
        jsono.remove("endPoint");
        jsono.remove("/urlExt");
        req.remove("/urlExt");
        jsono.put("url", url);
        return jsono;
    }

    /**
     * The "_" entry of apiData is merged in first as shared defaults. "post:create" sets
     * requestType "post" and returns the "post:create" entry; a missing entry, or a key like "get"
     * or "a:b:c", throws.
     */
    private IJSONO getSpecificApiData(IJSONO specificApiData) {
        Object reqNameObj = replacementData.get("cyborg:reqName");
        String reqKey = reqNameObj == null ? "get:default" : String.valueOf(reqNameObj);
        specificApiData.merge(this.apiData.get("_", null));
        String[] keyParts = reqKey.split(":");
        if (keyParts.length == VERB_KEY_LEN) {
            IJSONO retVal = this.apiData.get(reqKey);
            if (null != retVal) {
                specificApiData.put("requestType", keyParts[0]);
                storeApiName(specificApiData, reqKey);
                return retVal;
            }
            String errStr = String.format("Could not locate api data for %s.", reqKey);
            LOG.error(errStr);
            throw new CyBaseRuntimeException(errStr);
        }
        String errStr = String.format("Should be a two part key as in get:default, but found %s.", reqKey);
        LOG.error(errStr);
        throw new CyBaseRuntimeException(errStr);
    }

    /**
     * An explicit name in replacementData is used as is; otherwise apiInfo's name gets the request
     * key appended, so "users" with "get:default" gives "users:get:default". A missing or blank
     * name leaves apiName unset.
     */
    private void storeApiName(IJSONO apiData, String reqKey) {
        String apiName = null;
        if (this.replacementData.containsKey("cyborg:apiName")) {
            apiName = this.replacementData.get("cyborg:apiName").toString();
        } else if (this.apiInfo.hasKey("cyborg:apiName")) {
            apiName = this.apiInfo.get("cyborg:apiName").toString() + ":" + reqKey;
        }

        if (null != apiName && !apiName.isBlank()) {
            apiData.put("apiName", apiName);
        }
    }

    /**
     * Returns a new object. A key starting with # loses the #, and a string value under it is
     * replaced by the evaluated expression; nested objects and arrays are rebuilt recursively and
     * other values copied. Each # key logs an error with a stack trace.
     */
    private IJSONO resolveJson(IJSONO jsonObj) {
        Iterator<String> keys = jsonObj.getKeys();
        IJSONO resolvedJsonObj = CyJsonUtilFactory.juf.getJSONO();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = jsonObj.get(key);
            boolean replace = key.startsWith("#");
            if (replace) {
                key = key.substring("#".length());
                LOG.error("# replacement is deprecated please use the jsonp form - for key #{}.", key, new Throwable());
            }
            if (value instanceof String && replace) {
                resolvedJsonObj.put(key, replaceInString(value.toString()));
            } else if (value instanceof IJSONO obj) {
                resolvedJsonObj.put(key, resolveJson(obj));
            } else if (value instanceof IJSONA arr) {
                resolvedJsonObj.put(key, resolveJson(arr));
            } else {
                resolvedJsonObj.put(key, value);
            }
        }
        return resolvedJsonObj;
    }

    // Keys have the form jsonp:<order>:<add|delete|move>:<path>, applied in sorted order
    private IJSONO resolveJsonP(IJSONO jObjToResolve) {
        // A key present in both maps is listed twice and applied twice, both times with the
        // replacementData value.
        List<String> keys = new ArrayList<>();
        for (String key : replacementData.keySet()) {
            if (key.startsWith("jsonp")) {
                keys.add(key);
            }
        }
        for (String key : metaInfo.keySet()) {
            if (key.startsWith("jsonp")) {
                keys.add(key);
            }
        }

        // Sorting is by string, so "jsonp:10:add:a" runs before "jsonp:2:add:b".
        Collections.sort(keys);
        for (String key : keys) {
            // Group 1 is the command and group 2 the rest of the key; keys starting with jsonp
            // that do not fit the pattern are skipped.
            Pattern tknPattern = Pattern.compile("^jsonp:\\d+:(\\w+):(.*)$");
            Matcher m = tknPattern.matcher(key);
            if (m.find()) {
                String cmd = m.group(1);
                String actKey = m.group(2);
                // Values for add and move come from replacementData, else from metaInfo.
                Object value = replacementData.containsKey(key) ? replacementData.get(key) : metaInfo.get(key);
                switch (cmd) {
                    case "add" -> jObjToResolve.put(actKey, value);
                    case "delete" -> jObjToResolve.remove(actKey);
                    case "move" -> jObjToResolve.move(actKey, value.toString());
                    default -> throw new CyBaseRuntimeException("Invalid jsonp command \"" + cmd + "\" for \"" + key + "\".");
                }
            }
        }
        return jObjToResolve;
    }

    /**
     * A string element starting with "$#" is evaluated after the prefix is cut, so "$#count"
     * becomes the value of count; other strings are kept unchanged.
     */
    private IJSONA resolveJson(IJSONA jsonArray) {
        IJSONA resolvedJsonA = CyJsonUtilFactory.juf.getJSONA();
        for (int i = 0; i < jsonArray.length(); ++i) {
            Object value = jsonArray.get(i);
            if (value instanceof String && value.toString().startsWith("$#")) {
                resolvedJsonA.append(replaceInString(value.toString().substring("$#".length())));
                LOG.error("$#$ replacement is deprecated please use the jsonp form - for $#${}.", value, new Throwable());
            } else if (value instanceof IJSONO obj) {
                resolvedJsonA.append(resolveJson(obj));
            } else if (value instanceof IJSONA arr) {
                resolvedJsonA.append(resolveJson(arr));
            } else {
                resolvedJsonA.append(value);
            }
        }
        return resolvedJsonA;
    }

    /**
     * With a leading quoted string, the comma-led expressions after it become String.format
     * arguments, so "\"id-%s\", userId" yields "id-" plus userId's value. Otherwise the text is
     * one expression and the result may be a number, a string or a looked-up object.
     */
    private Object replaceInString(String value) {
        tokens = tokenize(value);
        Token token = tokens.get(currToken++);
        Object retVal;
        if (token.typ == TokenType.STRING) {
            String fmtStr = token.tkn;
            Object[] params = evalExprList().toArray();
            retVal = String.format(fmtStr, params);
        } else {
            // Steps back so evalExpr reads the first token itself.
            currToken--;
            retVal = evalExpr();
            LOG.info("replaced with {}.", retVal);
        }
        return retVal;
    }

    /**
     * Whitespace matches with no group set and adds no token, and find skips characters that match
     * nothing. NUM is tried before INT, so "3.5" is one NUM, while "-3.5" gives INT -3 then INT 5,
     * since NUM takes no sign and the dot is skipped.
     */
    private List<Token> tokenize(String str) {
        String tokenRegex = "(\"[^\"]+\")|\\s+|([_a-zA-Z]\\w*)|(,)|(\\()|(\\))|(\\d+(?:\\.|[eE][+-]?)\\d*)|([+-]?\\d+)";
        Pattern tknPattern = Pattern.compile(tokenRegex);
        List<Token> tokensTemp = new ArrayList<>();
        Matcher m = tknPattern.matcher(str);
        currToken = 0;
        tokenCount = 0;
        while (m.find()) {
            for (TokenType tknTyp : TokenType.values()) {
                String token = m.group(tknTyp.ordinal() + 1);
                if (token != null) {
                    if (tknTyp == TokenType.STRING) {
                        // Cuts the closing quote and keeps the text from index
                        // CONST.STRIP_FIRST_CHAR.
                        token = token.substring(CONST.STRIP_FIRST_CHAR, token.length() - 1);
                    }
                    tokensTemp.add(new Token(token, tknTyp));
                    break;
                }
            }
        }
        tokenCount = tokensTemp.size();
        return tokensTemp;
    }

    //expr_list : expr (',' expr)*
    private ArrayList<Object> evalExprList() {
        ArrayList<Object> evalObj = new ArrayList<>();
        while (currToken < tokenCount && TokenType.COMMA == tokens.get(currToken).typ) {
            currToken++;
            Object o = evalExpr();
            evalObj.add(o);
        }
        return evalObj;
    }

    //expr: INT | NUM | STRING | ID '(' expr_list ')' | ID
    private Object evalExpr() {
        Object retVal = null;
        Token tkn = tokens.get(currToken++);
        switch (tkn.typ) {
            case INT -> retVal = Integer.parseInt(tkn.tkn);
            case NUM -> retVal = Double.parseDouble(tkn.tkn);
            case STRING -> retVal = tkn.tkn;
            case ID -> {
                if (currToken >= tokens.size()) {
                    retVal = replace(tkn.tkn);
                    break;
                }
                Token nextTkn = tokens.get(currToken);
                if (nextTkn.typ == TokenType.COMMA || nextTkn.typ == TokenType.CLOSEP) {
                    retVal = replace(tkn.tkn);
                } else if (nextTkn.typ == TokenType.OPENP) {
                    currToken++;
                    // The inserted comma lets the first argument fit evalExprList's comma-led
                    // loop, so "rnd(1, 5)" yields [1, 5] and then needs ')'; "rnd()" throws, since
                    // ')' follows the comma.
                    tokens.add(currToken, new Token(",", TokenType.COMMA));
                    tokenCount++;
                    Object[] funcParams = evalExprList().toArray();
                    retVal = Func.evalFunc(tkn.tkn, funcParams);
                    nextTkn = tokens.get(currToken++);
                    if (nextTkn.typ != TokenType.CLOSEP) {
                        LOG.error("Invalid expression expected ')' but found {}.", nextTkn);
                    }
                } else {
                    LOG.error("Invalid expression expected ',' but found {}.", nextTkn);
                }
            }
            default -> throw new CyBaseRuntimeException(String.format("Unexpected expression %s.%n", tkn.typ));
        }
        return retVal;
    }

    /**
     * _quote in any case yields a double quote; otherwise replacementData is checked before
     * metaInfo. A missing key or a null value logs an error and returns null.
     */
    private Object replace(String key) {
        final String QUOTE = "\"";
        Object retVal = null;
        if ("_quote".equalsIgnoreCase(key)) {
            retVal = QUOTE;
        } else if (replacementData.containsKey(key)) {
            retVal = replacementData.get(key);
        } else if (metaInfo.hasKey(key)) {
            retVal = metaInfo.get(key);
        } else {
            LOG.error("possibly misplaced #", new Throwable());
        }
        if (null == retVal) {
            LOG.error("No replacement value found for key {}.", key, new Throwable());
        }
        return retVal;
    }

    record Token(String tkn, TokenType typ) {
    }

    /**
     * The no-argument processApiData passes an empty map, so metaInfo is always resolved; the
     * helper stores "apiData" as apiData and puts every other unrouted key into apiInfo.
     */
    static class V2Api extends CyRestApiProcessor {
        V2Api(IJSONO origJson) {
            super(origJson);
            this.version = 2;
        }

        @Override
        public void processApiData() {
            processApiData(new HashMap<>());
        }

        @Override
        protected void processApiDataHelper(String key, Object value) {
            if ("apiData".equals(key)) {
                apiData = (IJSONO) value;
            } else {
                apiInfo.put(key, value);
            }
        }
    }

    private static class Util {
        /**
         * The version defaults to CONST.DEFAULT_VERSION; any value but 2 throws, while version 2
         * failing validation returns null.
         */
        public static IRestAPIProcessor preProcess(IJSONO jsonObj) {
            final int V2 = 2;
            CyRestApiProcessor retVal = null;
            final int version = jsonObj.getInt("version", CONST.DEFAULT_VERSION);
            if(version == V2) {
                if (validate(version, jsonObj)) {
                    retVal = new V2Api(jsonObj);
                }
                return retVal;
            }
            String errStr = String.format("Unknown version for the given API data, provided version is %s.", version);
            LOG.error(errStr);
            throw new CyBaseRuntimeException(errStr);
        }

        /**
         * Reads schemaV<version>.json from the classpath, logging each message; error becomes
         * false only when the schema was found and validateJson returned no messages.
         */
        private static boolean validate(@SuppressWarnings({"SameParameterValue"}) final int version, final IJSONO origJson) {
            final String schemaFile = "schemaV" + version + ".json";
            List<String> validationExceptions = new ArrayList<>();
            boolean error = true;
            try(InputStream schemaStream = CyRestApiProcessor.class.getClassLoader().getResourceAsStream(schemaFile)) {
                if(null != schemaStream) {
                    validationExceptions = origJson.validateJson(schemaStream);
                    error = !validationExceptions.isEmpty();
                } else {
                    validationExceptions = new ArrayList<>();
                    validationExceptions.add("Version " + version + " not supported");
                }
            } catch (IOException ex) {
                validationExceptions.add("Encountered an exception " + ex.getMessage());
            }

            for(String validationException : validationExceptions) {
                LOG.error(validationException);
            }
            if(error) {
                LOG.error("Validation against version {} failed due to errors listed above.", version);
            }
            return !error;
        }
    }
}
