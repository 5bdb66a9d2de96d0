/*
 * Callback that turns a JSONObject plus one extra object into a result.
 */
package cl.continuum.utils;

import org.json.JSONObject;

public interface JSONCallBack {
    public Object process(JSONObject jObjeto, Object uObject) throws Exception;
}
