package com.garlavo.android.common.connection;

import android.content.res.Resources;

import com.garlavo.android.common.exception.ConnectionException;
import com.garlavo.android.common.exception.ParserException;

import org.json.JSONObject;

/**
 * an Utility parser class for JSON.
 *
 */
public class JSONParser {

    /**
     * Parse remote JSON data and get the JSONObject.
     *
     * @param url the url of remote JSON data.
     * @return JSONObject
     * @throws ConnectionException when something happen to fetch remote data.
     * @throws ParserException     when something happen to parse JSON.
     * @throws Resources.NotFoundException rethrown if raised while fetching or parsing.
     */
    public static JSONObject parse(String url) throws Resources.NotFoundException, ConnectionException, ParserException {
        try {
            // A 404 throws NotFoundException, which is not the Resources one caught below, so it
            // ends up in ParserException.
            return new JSONObject(HttpDataService.getRemoteData(url));
        } catch (Resources.NotFoundException nfe) {
            throw nfe;
        } catch (ConnectionException ce) {
            throw ce;
        } catch (Exception e) {
            // Every other failure, including a null or invalid JSON body, is reported as
            // ParserException.
            throw new ParserException(e);
        }
    }
}
